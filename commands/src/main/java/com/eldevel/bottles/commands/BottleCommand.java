/*
 * Handles the bottling command, which turns a player's experience into a named experience-bottle
 * item whose lore shows the amount and optionally the player. onCommand re-reads messages and
 * switches from the plugin config on each call. It then sorts the arguments into help, reload,
 * bottling an amount or all experience, and giving bottles without taking experience. Bottling
 * goes through checkInventory, which applies the minimum-experience rule, the optional
 * glass-bottle and money costs and the delivery of the item. Experience is removed only after that
 * check succeeds. Both methods share this instance's fields, and checkInventory overwrites several
 * that onCommand already set.
 */
package com.eldevel.bottles.commands;

import com.eldevel.bottles.Bottles;
import com.eldevel.bottles.modules.ExperienceManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BottleCommand implements CommandExecutor {

    /**
     * Owning plugin, used for its live config and for reloading it.
     */
    private final Bottles plugin;

    /**
     * Reassigned from the plugin at the start of onCommand and of checkInventory, so edits loaded
     * by a reload apply on the next command.
     */
    private FileConfiguration config;

    /**
     * Message templates; placeholders such as {cmd}, {exp}, {player} and {cost} are replaced into
     * these same fields, which is why they are re-read from config on every command.
     */
    private String msgCommandBottle;
    private String msgCommandReload;
    private String msgCommandGive;
    private String msgReloadSuccess;
    private String msgInvalidAmount;
    private String msgInsufficientXp;
    private String msgInsufficientMon;
    private String msgCorrectUsage;
    private String msgNeedPermission;
    private String msgConsoleError;
    private String msgPlayerNotFound;
    private String msgBottleNeeded;
    private String msgInventoryFull;
    private String msgDroppedBottle;
    private String msgBottleSuccess;
    private String msgGiveSuccess;
    private String msgMinExp;

    /**
     * Bottle display name and the two lore templates; value-lore takes {exp}, player-lore takes
     * {player}.
     */
    private String expDisplayName;
    private String expValueLore;
    private String expPlayerLore;

    public BottleCommand(Bottles plugin) {
        this.plugin = plugin;
    }

    /**
     * Permission nodes; an op passes the use, give and reload checks in onCommand whatever these
     * nodes grant.
     */
    private String permUse = "bottles.use";
    private String permGive = "bottles.give";
    private String permReload = "bottles.reload";
    /**
     * Holders skip the glass-bottle cost and the money charge in checkInventory.
     */
    private String permExempt = "bottles.exempt";

    /**
     * strInput keeps the raw first argument so the invalid-amount message can echo it.
     */
    private String strPlayerExp,
            strInput,
            cmdAlias;

    private boolean boolPlayerLore,
            boolUseBottle,
            boolOpExempt,
            boolDropBottle,
            boolPlaySounds,
            boolUseEconomy,
            isOp;

    /**
     * Money charged per bottling when economy.enable is set.
     */
    private double dblEconCost;

    /**
     * intPlayerExp is the amount being bottled or given; intMinExp is the level the player's
     * current experience must exceed before any bottling.
     */
    private int intPlayerExp,
            intMinExp;

    /**
     * bottle is rebuilt per command; itemCost is one glass bottle, the quantity removeItem takes.
     */
    private ItemStack bottle,
            itemCost;

    private ItemMeta itemMeta;

    private List<String> itemLore;

    private Player player,
            target;

    /**
     * Experience helper bound to the sender; replaced again inside checkInventory for the player
     * passed in.
     */
    private ExperienceManager exp;

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every setting is read fresh here, so the replace calls below work on unmodified
        // templates each time.
        config = plugin.getConfig();
        msgCommandBottle = config.getString("messages.command-bottle");
        msgCommandReload = config.getString("messages.command-reload");
        msgCommandGive = config.getString("messages.command-give");
        msgReloadSuccess = config.getString("messages.reload-success");
        msgInvalidAmount = config.getString("messages.invalid-amount");
        msgInsufficientXp = config.getString("messages.insufficient-xp");
        msgInsufficientMon = config.getString("messages.insufficient-money");
        msgCorrectUsage = config.getString("messages.correct-usage");
        msgNeedPermission = config.getString("messages.need-permission");
        msgConsoleError = config.getString("messages.console-error");
        msgPlayerNotFound = config.getString("messages.player-not-found");
        msgBottleNeeded = config.getString("messages.bottle-needed");
        msgInventoryFull = config.getString("messages.inventory-full");
        msgDroppedBottle = config.getString("messages.dropped-bottle");
        msgBottleSuccess = config.getString("messages.bottle-success");
        msgGiveSuccess = config.getString("messages.give-success");

        expDisplayName = config.getString("exp-bottle.display-name");
        expValueLore = config.getString("exp-bottle.value-lore");
        expPlayerLore = config.getString("exp-bottle.player-lore");

        cmdAlias = config.getString("mechanics.alias");

        boolPlayerLore = config.getBoolean("exp-bottle.use-player-lore");
        boolUseBottle = config.getBoolean("mechanics.use-bottle");
        boolOpExempt = config.getBoolean("mechanics.op-exempt");
        boolDropBottle = config.getBoolean("mechanics.drop-bottle");
        boolPlaySounds = config.getBoolean("mechanics.play-sounds");
        boolUseEconomy = config.getBoolean("economy.enable");

        dblEconCost = config.getDouble("economy.cost");

        // A new bottle and an empty lore list per call, so lore lines from an earlier command do
        // not carry over.
        bottle = new ItemStack(Material.EXP_BOTTLE);
        itemMeta = bottle.getItemMeta();
        itemMeta.setDisplayName(Bottles.colorize(expDisplayName));
        itemLore = new ArrayList<>();

        itemCost = new ItemStack(Material.GLASS_BOTTLE, 1);

        // {cmd} becomes the configured alias in the three help lines.
        if (msgCommandBottle.contains("{cmd}")) {
            msgCommandBottle = msgCommandBottle.replace("{cmd}", cmdAlias);
        }
        if (msgCommandReload.contains("{cmd}")) {
            msgCommandReload = msgCommandReload.replace("{cmd}", cmdAlias);
        }
        if (msgCommandGive.contains("{cmd}")) {
            msgCommandGive = msgCommandGive.replace("{cmd}", cmdAlias);
        }

        // Only players can use the command; any other sender gets the console-error message.
        if (sender instanceof Player) {
            player = (Player) sender;
            isOp = player.isOp();
            // Experience is read and changed through this helper for the sending player.
            exp = new ExperienceManager(player);
            if (isOp || player.hasPermission(permUse)) {
                // With no arguments the help is shown, with the give and reload lines only for
                // those allowed to use them.
                if (args.length == 0) {
                    player.sendMessage(Bottles.colorize(msgCommandBottle));
                    if (isOp || player.hasPermission(permGive)) {
                        player.sendMessage(Bottles.colorize(msgCommandGive));
                    }
                    if (isOp || player.hasPermission(permReload)) {
                        player.sendMessage(Bottles.colorize(msgCommandReload));
                    }
                } else if (args.length == 1) {
                    if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("?")) {
                        player.sendMessage(Bottles.colorize(msgCommandBottle));
                        if (isOp || player.hasPermission(permGive)) {
                            player.sendMessage(Bottles.colorize(msgCommandGive));
                        }
                        if (isOp || player.hasPermission(permReload)) {
                            player.sendMessage(Bottles.colorize(msgCommandReload));
                        }
                    } else if (args[0].equalsIgnoreCase("reload") && (isOp || player.hasPermission(permReload))) {
                        plugin.reloadConfig();
                        player.sendMessage(Bottles.colorize(msgReloadSuccess));
                    } else {
                        // max, all and * bottle the player's entire current experience.
                        if (args[0].equalsIgnoreCase("max") || args[0].equalsIgnoreCase("all") || args[0].equalsIgnoreCase("*")) {
                            intPlayerExp = exp.getCurrentExp();
                            // Locale.US grouping, so 1500 shows as "1,500" in the lore.
                            strPlayerExp = NumberFormat.getNumberInstance(Locale.US).format(intPlayerExp);
                            if (expValueLore.contains("{exp}")) {
                                expValueLore = expValueLore.replace("{exp}", strPlayerExp);
                            }
                            if (expPlayerLore.contains("{player}")) {
                                expPlayerLore = expPlayerLore.replace("{player}", player.getName());
                            }

                            // The value line comes first; the player line is added only when
                            // use-player-lore is on.
                            itemLore.add(Bottles.colorize(expValueLore));
                            if (boolPlayerLore) {
                                itemLore.add(Bottles.colorize(expPlayerLore));
                            }

                            itemMeta.setLore(itemLore);

                            bottle.setItemMeta(itemMeta);
                            // Experience is taken only after checkInventory returns true, so a
                            // missing glass bottle, lack of money, full inventory or too little
                            // experience leaves it unchanged.
                            if (checkInventory(player, bottle, itemCost, intPlayerExp)) {
                                exp.changeExp(-intPlayerExp);
                            }
                            // Resends the inventory so the client shows the added bottle and any
                            // removed glass bottle.
                            player.updateInventory();
                            return true;
                        } else if (args[0].equalsIgnoreCase("give")) {
                            // The bare "give" argument only shows usage, to ops and holders of
                            // bottles.give.
                            if (!isOp && !player.hasPermission(permGive)) {
                                player.sendMessage(Bottles.colorize(msgNeedPermission));
                            }
                            if (isOp || player.hasPermission(permGive)) {
                                player.sendMessage(Bottles.colorize(msgCommandGive));
                            }
                        } else {
                            // Any other single argument is read as an amount to bottle.
                            strInput = args[0];
                            // A negative amount would add experience instead of bottling it
                            if (Bottles.isInteger(strInput) && Integer.parseInt(strInput) >= 0) {
                                intPlayerExp = Integer.parseInt(strInput);
                                // The amount may equal current experience: with 100 stored and 100
                                // asked, 100.1 >= 100 passes; 101 asked fails and shows
                                // insufficient-xp.
                                if (exp.getCurrentExp() + 0.1 >= intPlayerExp) {
                                    strPlayerExp = NumberFormat.getNumberInstance(Locale.US).format(intPlayerExp);
                                    if (expValueLore.contains("{exp}")) {
                                        expValueLore = expValueLore.replace("{exp}", strPlayerExp);
                                    }
                                    if (expPlayerLore.contains("{player}")) {
                                        expPlayerLore = expPlayerLore.replace("{player}", player.getName());
                                    }

                                    itemLore.add(Bottles.colorize(expValueLore));
                                    if (boolPlayerLore) {
                                        itemLore.add(Bottles.colorize(expPlayerLore));
                                    }

                                    itemMeta.setLore(itemLore);

                                    bottle.setItemMeta(itemMeta);
                                    // Same flow as the max branch: checkInventory delivers the
                                    // bottle and experience is removed only on success.
                                    if (checkInventory(player, bottle, itemCost, intPlayerExp)) {
                                        exp.changeExp(-intPlayerExp);
                                    }
                                    player.updateInventory();
                                    return true;
                                } else {
                                    player.sendMessage(Bottles.colorize(msgInsufficientXp));
                                    return false;
                                }
                            } else {
                                // {exp} in the invalid-amount message is replaced with the text
                                // the player typed.
                                if (msgInvalidAmount.contains("{exp}")) {
                                    msgInvalidAmount = msgInvalidAmount.replace("{exp}", strInput);
                                }
                                player.sendMessage(Bottles.colorize(msgInvalidAmount));
                                return false;

                            }
                        }
                    }
                } else if (args.length >= 2) {
                    // Two or more arguments always mean a give, so give permission is checked
                    // before parsing.
                    if (!isOp && !player.hasPermission(permGive)) {
                        player.sendMessage(Bottles.colorize(msgNeedPermission));
                        return false;
                    }
                    // With two arguments the sender receives the bottle; args[0] is not read, so
                    // any word works before the amount.
                    if (args.length == 2) {
                        if (Bottles.isInteger(args[1])) {
                            target = player;

                            // No experience is taken from anyone on the give paths; the bottle is
                            // created outright.
                            intPlayerExp = Integer.parseInt(args[1]);
                            strPlayerExp = NumberFormat.getNumberInstance(Locale.US).format(intPlayerExp);
                            if (expValueLore.contains("{exp}")) {
                                expValueLore = expValueLore.replace("{exp}", strPlayerExp);
                            }
                            if (expPlayerLore.contains("{player}")) {
                                expPlayerLore = expPlayerLore.replace("{player}", target.getName());
                            }

                            itemLore.add(Bottles.colorize(expValueLore));
                            if (boolPlayerLore) {
                                itemLore.add(Bottles.colorize(expPlayerLore));
                            }

                            itemMeta.setLore(itemLore);
                            bottle.setItemMeta(itemMeta);

                            if (msgGiveSuccess.contains("{exp}")) {
                                msgGiveSuccess = msgGiveSuccess.replace("{exp}", strPlayerExp);
                            }
                            if (msgGiveSuccess.contains("{player}")) {
                                // For a self-give, {player} in the confirmation reads "yourself".
                                msgGiveSuccess = msgGiveSuccess.replace("{player}", "yourself");
                            }

                            // addItem returns the stacks that did not fit; each is dropped at the
                            // target's feet instead of being lost.
                            for (ItemStack left : target.getInventory().addItem(bottle).values()) {
                                target.getWorld().dropItemNaturally(target.getLocation(), left);
                            }

                            player.sendMessage(Bottles.colorize(msgGiveSuccess));
                            player.updateInventory();
                            return true;
                        } else {
                            if (msgInvalidAmount.contains("{exp}")) {
                                msgInvalidAmount = msgInvalidAmount.replace("{exp}", args[1]);
                            }
                            player.sendMessage(Bottles.colorize(msgInvalidAmount));
                            return false;
                        }
                    } else if (args.length == 3) {
                        // Bukkit.getPlayer yields null when no online player matches the name.
                        target = Bukkit.getPlayer(args[1]);
                        if (target == null) {
                            player.sendMessage(Bottles.colorize(msgPlayerNotFound));
                            return false;
                        } else if (Bottles.isInteger(args[2])) {
                            intPlayerExp = Integer.parseInt(args[2]);
                            strPlayerExp = NumberFormat.getNumberInstance(Locale.US).format(intPlayerExp);
                            if (expValueLore.contains("{exp}")) {
                                expValueLore = expValueLore.replace("{exp}", strPlayerExp);
                            }
                            if (expPlayerLore.contains("{player}")) {
                                expPlayerLore = expPlayerLore.replace("{player}", target.getName());
                            }

                            itemLore.add(Bottles.colorize(expValueLore));
                            if (boolPlayerLore) {
                                itemLore.add(Bottles.colorize(expPlayerLore));
                            }

                            itemMeta.setLore(itemLore);
                            bottle.setItemMeta(itemMeta);

                            if (msgGiveSuccess.contains("{exp}")) {
                                msgGiveSuccess = msgGiveSuccess.replace("{exp}", strPlayerExp);
                            }
                            if (msgGiveSuccess.contains("{player}")) {
                                // The confirmation names the receiving player and goes to the
                                // sender, not the target.
                                msgGiveSuccess = msgGiveSuccess.replace("{player}", target.getName());
                            }

                            for (ItemStack left : target.getInventory().addItem(bottle).values()) {
                                target.getWorld().dropItemNaturally(target.getLocation(), left);
                            }

                            player.sendMessage(Bottles.colorize(msgGiveSuccess));
                            player.updateInventory();
                            return true;
                        } else {
                            if (msgInvalidAmount.contains("{exp}")) {
                                msgInvalidAmount = msgInvalidAmount.replace("{exp}", args[2]);
                            }
                            player.sendMessage(Bottles.colorize(msgInvalidAmount));
                            return false;
                        }
                    }
                } else {
                    player.sendMessage(Bottles.colorize(msgCorrectUsage));
                    player.sendMessage(Bottles.colorize(msgCommandBottle));
                }
            } else {
                player.sendMessage(Bottles.colorize(msgNeedPermission));
            }
        } else {
            sender.sendMessage(Bottles.colorize(msgConsoleError));
        }
        // Returning false makes Bukkit also print the command's registered usage text. The
        // bottling and give paths return true before this.
        return false;
    }

    /**
     * Charges the bottling costs and hands over the bottle, returning true only when the item was
     * delivered; the caller then removes intPlayerExp, which here is used only in the success
     * message.
     */
    public boolean checkInventory(Player player, ItemStack bottle, ItemStack itemCost, int intPlayerExp) {
        // Re-reads its own settings so it works the same whether or not onCommand has just loaded
        // them.
        config = plugin.getConfig();
        isOp = player.isOp();
        msgInsufficientMon = config.getString("messages.insufficient-money");
        msgBottleNeeded = config.getString("messages.bottle-needed");
        msgInventoryFull = config.getString("messages.inventory-full");
        msgDroppedBottle = config.getString("messages.dropped-bottle");
        msgBottleSuccess = config.getString("messages.bottle-success");
        msgMinExp = config.getString("messages.min-exp");

        boolUseBottle = config.getBoolean("mechanics.use-bottle");
        boolOpExempt = config.getBoolean("mechanics.op-exempt");
        boolDropBottle = config.getBoolean("mechanics.drop-bottle");
        boolPlaySounds = config.getBoolean("mechanics.play-sounds");
        boolUseEconomy = config.getBoolean("economy.enable");

        dblEconCost = config.getDouble("economy.cost");

        intMinExp = config.getInt("mechanics.min-exp");

        // Built for the player passed in, so the minimum check reads that player's experience.
        exp = new ExperienceManager(player);

        // Replaces the itemCost argument with a fresh single glass bottle.
        itemCost = new ItemStack(Material.GLASS_BOTTLE, 1);
        // Both flags start false and are set only for players who must pay; exemptions leave them
        // false.
        boolean useBottle = false;
        boolean chargePlayer = false;

        // Current experience must be strictly above min-exp: with min-exp 10, a player holding 10
        // is refused and the message shows 10.
        if (exp.getCurrentExp() > intMinExp) {
            if (boolUseBottle) {
                // Needs at least one glass bottle in the inventory; exempt players still need one,
                // they just keep it.
                if (player.getInventory().contains(Material.GLASS_BOTTLE, 1)) {
                    // Ops are only exempt from the bottle cost when op-exempt is enabled
                    if (!player.hasPermission(permExempt)) {
                        if (isOp) {
                            if (!boolOpExempt) {
                                useBottle = true;
                            }
                        } else {
                            useBottle = true;
                        }
                    }

                } else {
                    player.sendMessage(Bottles.colorize(msgBottleNeeded));
                    return false;
                }
            }
            // The balance is checked before exemption is decided, so a player without enough money
            // is stopped even if exempt from the charge.
            if (boolUseEconomy) {
                if (!checkEconomy(player)) {
                    return false;
                }
                if (!player.hasPermission(permExempt)) {
                    if (isOp) {
                        if (!boolOpExempt) {
                            chargePlayer = true;
                        }
                    } else {
                        chargePlayer = true;
                    }
                }
            }
            // Delivery happens before any money is taken, so a full inventory with dropping
            // disabled ends here with nothing spent.
            if (useBottle) {
                // firstEmpty is -1 when no slot is empty; a partly filled stack with room does not
                // count as free space here.
                if (player.getInventory().firstEmpty() != -1) {
                    // The glass bottle is removed before the new bottle is added, in both the slot
                    // and drop cases.
                    player.getInventory().removeItem(itemCost);
                    player.getInventory().addItem(bottle);
                } else if (boolDropBottle) {
                    player.getInventory().removeItem(itemCost);
                    player.getWorld().dropItemNaturally(player.getLocation(), bottle);
                    player.sendMessage(Bottles.colorize(msgDroppedBottle));
                } else {
                    player.sendMessage(Bottles.colorize(msgInventoryFull));
                    return false;
                }
            } else {
                if (player.getInventory().firstEmpty() != -1) {
                    player.getInventory().addItem(bottle);
                } else if (boolDropBottle) {
                    player.getWorld().dropItemNaturally(player.getLocation(), bottle);
                    player.sendMessage(Bottles.colorize(msgDroppedBottle));
                } else {
                    player.sendMessage(Bottles.colorize(msgInventoryFull));
                    return false;
                }
            }
            // Money is withdrawn only after the bottle was delivered, and only when an economy
            // hook is present.
            if (chargePlayer) {
                if (Bottles.economy != null) {
                    Bottles.economy.withdrawPlayer(player, dblEconCost);
                }
            }
            // The amount is formatted with US grouping for the bottle-success message.
            strPlayerExp = NumberFormat.getNumberInstance(Locale.US).format(intPlayerExp);
            if (msgBottleSuccess.contains("{exp}")) {
                msgBottleSuccess = msgBottleSuccess.replace("{exp}", strPlayerExp);
            }
            if (msgBottleSuccess.contains("{player}")) {
                msgBottleSuccess = msgBottleSuccess.replace("{player}", player.getName());
            }
            // Experience-orb pickup sound at volume and pitch 1, only when play-sounds is enabled.
            if (boolPlaySounds) {
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1);
            }
            player.sendMessage(Bottles.colorize(msgBottleSuccess));
            return true;
        } else {
            // {exp} in min-exp shows the configured minimum, not the player's experience.
            if (msgMinExp.contains("{exp}")) {
                msgMinExp = msgMinExp.replace("{exp}", String.valueOf(intMinExp));
            }
            player.sendMessage(Bottles.colorize(msgMinExp));
            return false;
        }
    }

    /**
     * Returns true when no economy hook is present, so bottling goes ahead at no cost; otherwise
     * true only when the balance covers economy.cost.
     */
    private boolean checkEconomy(Player player) {
        if (Bottles.economy == null) {
            return true;
        } else {
            if (Bottles.economy.has(player, dblEconCost)) {
                return true;
            } else {
                // The cost is formatted by the economy hook and put in place of {cost} before the
                // message is sent.
                String strEconCost = Bottles.economy.format(dblEconCost);
                msgInsufficientMon = msgInsufficientMon.replace("{cost}", strEconCost);
                player.sendMessage(Bottles.colorize(msgInsufficientMon));
                return false;
            }
        }
    }
}
