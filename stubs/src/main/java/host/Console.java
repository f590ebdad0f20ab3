// Stand-in for a Minecraft server's console: loads one plug-in jar, then takes lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Console {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(new File("plugins"), System.out);
        Bank bank = new Bank();
        server.getServicesManager().register(Economy.class, bank);
        URL jar = new File(args[0]).toURI().toURL();
        server.loadPlugin(new URLClassLoader(new URL[] {jar}, Console.class.getClassLoader()));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                // Unlike a real server console, which runs any typed line as a command, only lines
                // starting with "/" are commands here. Other lines script the test world: join
                // adds a player, and a player's name followed by a command runs it as that player.
                // Other lines have the form keyword, name and values.
                if (words[0].startsWith("/")) {
                    server.dispatchCommand(server.getConsoleSender(), line);
                } else if (words[0].equals("join")) {
                    server.join(words[1]);
                } else if (words.length > 1 && words[1].startsWith("/")) {
                    server.dispatchCommand(player(server, words[0]), line.trim().substring(words[0].length()));
                } else if (words.length > 1) {
                    Player player = player(server, words[1]);
                    switch (words[0]) {
                        case "op" -> player.setOp(true);
                        case "perm" -> player.setPermission(words[2].replaceFirst("^-", ""), !words[2].startsWith("-"));
                        case "level" -> {
                            player.setLevel(Integer.parseInt(words[2]));
                            player.setExp(0);
                        }
                        case "item" -> player.getInventory().addItem(
                                new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
                        case "money" -> bank.setBalance(player.getName(), Double.parseDouble(words[2]));
                        case "show" -> show(player, bank);
                        default -> System.out.println("Unknown line: " + line);
                    }
                } else if (!words[0].isEmpty()) {
                    System.out.println("Unknown line: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("Cannot read \"" + line + "\": " + e);
            }
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online; type join " + name + " first");
        }
        return player;
    }

    private static void show(Player player, Bank bank) {
        System.out.printf("%s: level %d, progress %.3f, balance %s%n", player.getName(), player.getLevel(),
                player.getExp(), bank.format(bank.getBalance(player.getName())));
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null) {
                System.out.println("  " + stack);
            }
        }
    }
}
