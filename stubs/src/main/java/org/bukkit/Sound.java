// Stand-in for the Bukkit API: the sounds that the plug-in plays (the old and the new name).
package org.bukkit;

public enum Sound {
    ORB_PICKUP,
    ENTITY_EXPERIENCE_ORB_PICKUP
}
