/*
 * Builds an experience bottle item stack with a green display name, via a static factory that
 * needs no instance.
 */
package com.eldevel.bottles.Items;

import com.eldevel.bottles.Bottles;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BottleItem {

    private final Bottles plugin;

    public BottleItem(Bottles plugin) {
        this.plugin = plugin;
    }

    public static ItemStack xpBottle() {

        ItemStack bottle = new ItemStack(Material.EXP_BOTTLE);
        ItemMeta meta = bottle.getItemMeta();

        meta.setDisplayName(ChatColor.GREEN + "Experience Bottle");

        // Bukkit hands back a copy of the meta, so the rename only takes effect once it is written
        // back.
        bottle.setItemMeta(meta);

        return bottle;
    }

}
