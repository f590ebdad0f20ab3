/*
 * Bukkit plugin entry point. On enable it writes the default config if none exists, binds the
 * bottle command to a BottleCommand, looks up a Vault economy provider and runs a version check.
 * It also holds two static text helpers that the command uses.
 */
package com.eldevel.bottles;

import com.eldevel.bottles.Modules.CheckVersion;
import com.eldevel.bottles.commands.BottleCommand;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class Bottles extends JavaPlugin {

    /**
     * The server's economy provider through Vault, or null when none is registered.
     */
    public static Economy economy;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getCommand("bottle").setExecutor(new BottleCommand(this));
        // The services manager lookup yields null when no provider is registered, and the
        // command's economy checks treat that as no economy.
        economy = getServer().getServicesManager().load(Economy.class);
        CheckVersion.checkVersion(this);
    }

    public static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Only the parse outcome is used, so callers parse again to get the value. A value outside int
     * range, such as 3000000000, counts as not an integer.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
