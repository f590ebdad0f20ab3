// Stand-in for the Bukkit API: players of the stand-in server have no position, so a place is only a token.
package org.bukkit;

public class Location {
}
