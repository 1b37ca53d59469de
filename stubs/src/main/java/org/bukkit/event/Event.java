// Stand-in for the Paper/Bukkit API: the base class of events.
package org.bukkit.event;

public abstract class Event {
}
