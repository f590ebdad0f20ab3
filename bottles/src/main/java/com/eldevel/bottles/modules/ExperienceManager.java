package com.eldevel.bottles.modules;

import org.bukkit.entity.Player;

/**
 * Reads and changes a player's experience in points, from level and progress, on the game's curve.
 */
public class ExperienceManager {

    private final Player player;

    public ExperienceManager(Player player) {
        this.player = player;
    }

    public int getCurrentExp() {
        int level = player.getLevel();
        int exp = 0;
        for (int x = 0; x < level; x++) {
            exp += getExpToLevelUp(x);
        }
        return exp + Math.round(player.getExp() * getExpToLevelUp(level));
    }

    /**
     * Adds the amount, or removes it when negative, down to no experience at all.
     */
    public void changeExp(int amount) {
        int total = Math.max(0, getCurrentExp() + amount);
        int level = 0;
        int rest = total;
        while (rest >= getExpToLevelUp(level)) {
            rest -= getExpToLevelUp(level);
            level++;
        }
        player.setLevel(level);
        player.setExp((float) rest / getExpToLevelUp(level));
        player.setTotalExperience(total);
    }

    private static int getExpToLevelUp(int level) {
        if (level <= 15) {
            return 2 * level + 7;
        } else if (level <= 30) {
            return 5 * level - 38;
        }
        return 9 * level - 158;
    }
}
