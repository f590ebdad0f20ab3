// Stand-in for the Bukkit API: a player on the stand-in server, with experience, an inventory and permissions.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean op;
    private int level;
    private float exp;
    private int totalExperience;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A node set here wins; otherwise the node's default from the plug-ins' plugin.yml applies. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node);
        if (value != null) {
            return value;
        }
        String byDefault = server.getPermissionDefault(node);
        // Only true, op and not op grant here; Bukkit also accepts spellings such as notop or !op.
        return byDefault.equals("true") || byDefault.equals(op ? "op" : "not op");
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing here; Bukkit resends the inventory to the player's client.
     */
    public void updateInventory() {
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Progress towards the next level, from 0 to 1. */
    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }
}
