/*
 * Checks whether the running plugin matches the version published in a remote plugin.yml and logs
 * the result. The URL defaults to a fixed address but can be overridden with the
 * bottles.update-url system property. Returns true only on an exact, case-insensitive match.
 */
package com.eldevel.bottles.Modules;

import com.eldevel.bottles.Bottles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class CheckVersion {

    /**
     * Shared across calls and overwritten by each check.
     */
    public static String latestVersion;

    private final Bottles plugin;

    public CheckVersion(Bottles plugin) {
        this.plugin = plugin;
    }

    public static boolean checkVersion(JavaPlugin plugin) {
        boolean isUpToDate;
        try (BufferedReader file = new BufferedReader(new InputStreamReader(new URL(System.getProperty(
                "bottles.update-url",
                "https://raw.githubusercontent.com/example-dev/Bottles/master/src/plugin.yml")).openStream()))) {
            // The version is expected on the second line of the remote plugin.yml
            for (int x = 0; x < 2; x++) {
                // Each pass overwrites the value, so it ends holding the second line, e.g.
                // "version: 1.2".
                latestVersion = file.readLine();
            }
            // Turns "version: 1.2" into "1.2".
            latestVersion = latestVersion.replace("version: ", "");
            // "1.2" matches "1.2", but "1.2.0" does not.
            if (latestVersion.equalsIgnoreCase(plugin.getDescription().getVersion())) {
                isUpToDate = true;
            } else {
                isUpToDate = false;
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Unable to check for updates!");
            plugin.getLogger().log(Level.WARNING, "Please make sure, you're online!");
            // Callers get the same false here as for an outdated version.
            return false;
        }
        if (isUpToDate) {
            plugin.getLogger().log(Level.INFO, "Bottles is up to date.");
            return true;
        }
        plugin.getLogger().log(Level.INFO, "Bottles is not up to date, latest version: Bottles v" + latestVersion);
        plugin.getLogger().log(Level.INFO, "Download latest version of Bottles from: http://plugin-author.example/bottles");
        return false;
    }
}
