// Stand-in for a Minecraft server: loads plug-ins, keeps the players who joined and runs their commands.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final World world = new World(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<PluginDescriptionFile> plugins = new ArrayList<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** What players and the console are sent goes to out, a line each. */
    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the loader, creates the main class, registers its commands and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugins.add(description);
        description.getCommands().forEach((name, settings) ->
                commands.put(name, new PluginCommand(String.valueOf(settings.getOrDefault("usage", "")))));
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name) {
        Player player = new Player(this, name);
        players.put(name.toLowerCase(), player);
        return player;
    }

    /** An online player, by name in any case, or null. */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a typed line such as "/bottle 100"; a false answer also shows the command's usage. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        CommandExecutor executor = command == null ? null : command.getExecutor();
        if (executor == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!executor.onCommand(sender, command, words[0], args) && !command.getUsage().isEmpty()) {
            for (String line : command.getUsage().replace("<command>", words[0]).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return true;
    }

    /** A permission's default from the loaded plugin.yml files: true, false, op or not op; op when none says. */
    public String getPermissionDefault(String node) {
        for (PluginDescriptionFile plugin : plugins) {
            Map<String, Object> permission = plugin.getPermissions().get(node);
            if (permission != null && permission.containsKey("default")) {
                return String.valueOf(permission.get("default"));
            }
        }
        return "op";
    }

    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public World getWorld() {
        return world;
    }

    public void print(String line) {
        out.println(line);
    }
}
