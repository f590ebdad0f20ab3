// Stand-in for the Bukkit API: a player's 36 slots, stacks of up to 64.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

public class PlayerInventory {

    /**
     * One limit for every material, whereas Bukkit uses each material's own maximum stack size;
     * both materials here stack to 64.
     */
    private static final int MAX_STACK = 64;

    private final ItemStack[] contents = new ItemStack[36];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /** The first empty slot, or -1 when every slot holds something. */
    public int firstEmpty() {
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what does not fit, by index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int amount = item.getAmount();
            for (boolean emptySlots : new boolean[] {false, true}) {
                for (int slot = 0; slot < contents.length && amount > 0; slot++) {
                    if (emptySlots ? contents[slot] == null : item.isSimilar(contents[slot])) {
                        if (contents[slot] == null) {
                            contents[slot] = item.clone();
                            contents[slot].setAmount(0);
                        }
                        int added = Math.min(MAX_STACK - contents[slot].getAmount(), amount);
                        contents[slot].setAmount(contents[slot].getAmount() + added);
                        amount -= added;
                    }
                }
            }
            if (amount > 0) {
                leftovers.put(index, item.clone());
                leftovers.get(index).setAmount(amount);
            }
        }
        return leftovers;
    }

    /**
     * Returns nothing here, whereas Bukkit's removeItem returns what it could not remove, by
     * index, so a shortfall goes unreported.
     */
    public void removeItem(ItemStack... items) {
        for (ItemStack item : items) {
            int amount = item.getAmount();
            for (int slot = 0; slot < contents.length && amount > 0; slot++) {
                if (item.isSimilar(contents[slot])) {
                    int taken = Math.min(contents[slot].getAmount(), amount);
                    contents[slot].setAmount(contents[slot].getAmount() - taken);
                    amount -= taken;
                    if (contents[slot].getAmount() == 0) {
                        contents[slot] = null;
                    }
                }
            }
        }
    }

    /** True when at least amount items of that material are held, over all stacks. */
    public boolean contains(Material material, int amount) {
        int held = 0;
        for (ItemStack stack : contents) {
            if (stack != null && stack.getType() == material) {
                held += stack.getAmount();
            }
        }
        return held >= amount;
    }
}
