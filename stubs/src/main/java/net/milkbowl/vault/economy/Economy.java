// Stand-in for Vault's economy API: what a plug-in asks of whichever economy the server runs.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {

    boolean has(Player player, double amount);

    /** The amount as the economy writes money, such as "$10.00". */
    String format(double amount);

    void withdrawPlayer(Player player, double amount);
}
