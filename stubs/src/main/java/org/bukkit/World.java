// Stand-in for the Bukkit API: the stand-in server's one world, which records what is dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    private final List<ItemStack> drops = new ArrayList<>();

    public World(Server server) {
        this.server = server;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        server.print("[world] dropped " + item);
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
