// Stand-in for an economy plug-in that serves Vault's Economy: a balance per player name, in dollars.
package host;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.entity.Player;

public class Bank implements Economy {

    private final Map<String, Double> balances = new HashMap<>();

    public double getBalance(String name) {
        return balances.getOrDefault(name.toLowerCase(), 0.0);
    }

    public void setBalance(String name, double amount) {
        balances.put(name.toLowerCase(), amount);
    }

    @Override
    public boolean has(Player player, double amount) {
        return getBalance(player.getName()) >= amount;
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.US, "$%,.2f", amount);
    }

    @Override
    public void withdrawPlayer(Player player, double amount) {
        setBalance(player.getName(), getBalance(player.getName()) - amount);
    }
}
