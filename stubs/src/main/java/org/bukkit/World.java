// Stand-in for the Paper/Bukkit API: a world (only its clock).
package org.bukkit;

public interface World {
    long getFullTime();
    void setFullTime(long time);
}
