// Stand-in for the Paper/Bukkit API: how much a service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
