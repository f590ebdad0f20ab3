/*
 * Handles the bottle command. A player turns some of their experience, or all of it, into an
 * experience-bottle item whose lore records the amount. Holders of the give permission can create
 * such bottles for themselves or for an online player without spending experience. onCommand reads
 * every message and setting from the plugin config on each call, builds a fresh bottle item and
 * branches on the argument count. When bottling, it fills the lore and passes the item to
 * checkInventory, which applies the minimum-experience rule and the glass-bottle and money costs
 * and then delivers the item. Only when that returns true does onCommand remove the experience
 * through ExperienceManager, and checkEconomy depends on the cost and message that checkInventory
 * has just loaded.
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
   * The owning plugin, used to read and reload its configuration on every command.
   */
  private final Bottles plugin;

  public BottleCommand(Bottles plugin) {
    this.plugin = plugin;
  }

  /**
   * One instance serves every call, so these fields hold per-run scratch values. onCommand and
   * checkInventory load them again from config at the start of each run, and the placeholder
   * replacements below overwrite the loaded templates in place.
   */
  private FileConfiguration config;
  private String msgCommandBottle, msgCommandReload, msgCommandGive;
  private String msgReloadSuccess, msgInvalidAmount, msgInsufficientXp, msgInsufficientMon;
  private String msgCorrectUsage, msgNeedPermission, msgConsoleError, msgPlayerNotFound;
  private String msgBottleNeeded, msgInventoryFull, msgDroppedBottle;
  private String msgBottleSuccess, msgGiveSuccess, msgMinExp;
  private String expDisplayName, expValueLore, expPlayerLore;
  /**
   * These permission nodes are tested below. Ops pass the use, give and reload checks through isOp
   * without holding the node.
   */
  private String permUse = "bottles.use";
  private String permGive = "bottles.give";
  private String permReload = "bottles.reload";
  private String permExempt = "bottles.exempt";
  private String strPlayerExp, strInput, cmdAlias;
  private boolean boolPlayerLore, boolUseBottle, boolOpExempt, boolDropBottle;
  private boolean boolPlaySounds, boolUseEconomy, isOp;
  private double dblEconCost;
  private int intPlayerExp, intMinExp;
  private ItemStack bottle, itemCost;
  private ItemMeta itemMeta;
  private List<String> itemLore;
  private Player player, target;
  private ExperienceManager exp;

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    // Everything is read again on each command, so edits take effect after a reload without
    // rebuilding the executor. Each run also starts from unmodified templates, because later
    // replacements overwrite these fields.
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

    // A new item and an empty lore list are built on every call, so lore lines never pile up from
    // earlier commands.
    bottle = new ItemStack(Material.EXP_BOTTLE);
    itemMeta = bottle.getItemMeta();
    itemMeta.setDisplayName(Bottles.colorize(expDisplayName));
    itemLore = new ArrayList<>();
    // This single glass bottle is the unit removed per bottling when the bottle cost applies.
    // checkInventory also builds its own stack of the same kind.
    itemCost = new ItemStack(Material.GLASS_BOTTLE, 1);

    // {cmd} in the three help lines is filled with mechanics.alias.
    if (msgCommandBottle.contains("{cmd}")) {
      msgCommandBottle = msgCommandBottle.replace("{cmd}", cmdAlias);
    }
    if (msgCommandReload.contains("{cmd}")) {
      msgCommandReload = msgCommandReload.replace("{cmd}", cmdAlias);
    }
    if (msgCommandGive.contains("{cmd}")) {
      msgCommandGive = msgCommandGive.replace("{cmd}", cmdAlias);
    }

    if (sender instanceof Player) {
      player = (Player) sender;
      isOp = player.isOp();
      exp = new ExperienceManager(player);
      if (!isOp && !player.hasPermission(permUse)) {
        player.sendMessage(Bottles.colorize(msgNeedPermission));
      } else if (args.length == 0) {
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
        } else if (args[0].equalsIgnoreCase("reload")
            && (isOp || player.hasPermission(permReload))) {
          // msgReloadSuccess was read before this reload, so the message comes from the old
          // settings, while the next command sees the new ones.
          plugin.reloadConfig();
          player.sendMessage(Bottles.colorize(msgReloadSuccess));
        } else if (args[0].equalsIgnoreCase("max") || args[0].equalsIgnoreCase("all")
                || args[0].equalsIgnoreCase("*")) {
          // The whole current total is bottled. ExperienceManager sums the cost of every level
          // below the current one and adds the rounded progress. For example, level 2 at half
          // progress gives 7 + 9 + round(0.5 × 11) = 16 + 6 = 22.
          intPlayerExp = exp.getCurrentExp();
          // US grouping turns 12345 into "12,345" in the lore and messages.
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

          // Experience leaves the player only when checkInventory reports that the bottle was
          // placed or dropped. Any refusal there leaves the experience untouched.
          if (checkInventory(player, bottle, itemCost, intPlayerExp)) {
            exp.changeExp(-intPlayerExp);
          }
          // updateInventory resends the inventory to the client, so added or removed items show at
          // once.
          player.updateInventory();
          return true;
        } else if (args[0].equalsIgnoreCase("give")) {
          // A bare "give" only shows its usage line to ops and give holders, and the permission
          // message to everyone else.
          if (!isOp && !player.hasPermission(permGive)) {
            player.sendMessage(Bottles.colorize(msgNeedPermission));
          }
          if (isOp || player.hasPermission(permGive)) {
            player.sendMessage(Bottles.colorize(msgCommandGive));
          }
        } else {
          // Any other single word is treated as an amount. This includes "reload" from a player
          // without reload permission, which fails isInteger and receives the invalid-amount
          // message.
          strInput = args[0];
          // Negatives are refused because changeExp with the negated amount would add experience
          // instead of removing it. The rejected input is echoed back through {exp}.
          if (!Bottles.isInteger(strInput) || Integer.parseInt(strInput) < 0) {
            if (msgInvalidAmount.contains("{exp}")) {
              msgInvalidAmount = msgInvalidAmount.replace("{exp}", strInput);
            }
            player.sendMessage(Bottles.colorize(msgInvalidAmount));
            return false;
          }
          intPlayerExp = Integer.parseInt(strInput);

          // The int total is widened to double, so with whole numbers this is the same as current
          // >= requested. For example, 100 + 0.1 >= 100 passes and 99 + 0.1 >= 100 fails, so a
          // player can bottle exactly what they have. Min-exp is checked later, in checkInventory.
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

            if (checkInventory(player, bottle, itemCost, intPlayerExp)) {
              exp.changeExp(-intPlayerExp);
            }
            player.updateInventory();
            return true;
          } else {
            player.sendMessage(Bottles.colorize(msgInsufficientXp));
            return false;
          }
        }
      } else if (args.length >= 2) {
        // Every form with two or more arguments is a give command. args[0] is not inspected, so
        // only the argument count chooses between giving to oneself and giving to a named player.
        if (!isOp && !player.hasPermission(permGive)) {
          player.sendMessage(Bottles.colorize(msgNeedPermission));
        } else if (args.length == 2) {
          // args[1] is the amount. Text that does not parse as an int is echoed back in {exp}.
          if (!Bottles.isInteger(args[1])) {
            if (msgInvalidAmount.contains("{exp}")) {
              msgInvalidAmount = msgInvalidAmount.replace("{exp}", args[1]);
            }
            player.sendMessage(Bottles.colorize(msgInvalidAmount));
            return false;
          }
          // In the self-give path the bottle is created outright. It takes no experience and never
          // reaches checkInventory, so min-exp, the glass bottle and the economy do not apply.
          target = player;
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
            // For a self-give, {player} reads "yourself" instead of the sender's name.
            msgGiveSuccess = msgGiveSuccess.replace("{player}", "yourself");
          }
          // addItem returns the stacks it could not fit. Each one is dropped at the target's
          // location, so a full inventory still receives the bottle.
          for (ItemStack left : target.getInventory().addItem(bottle).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), left);
          }
          player.sendMessage(Bottles.colorize(msgGiveSuccess));
          player.updateInventory();
          return true;
        } else if (args.length == 3) {
          // The lookup resolves an online player from args[1] and yields null when none matches.
          target = Bukkit.getPlayer(args[1]);
          if (target == null) {
            player.sendMessage(Bottles.colorize(msgPlayerNotFound));
            return false;
          }
          if (!Bottles.isInteger(args[2])) {
            if (msgInvalidAmount.contains("{exp}")) {
              msgInvalidAmount = msgInvalidAmount.replace("{exp}", args[2]);
            }
            player.sendMessage(Bottles.colorize(msgInvalidAmount));
            return false;
          }
          // args[2] is the amount here, after the player name.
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
            // {player} becomes the target's name, but the message goes only to the sender. The
            // target receives the item without any message.
            msgGiveSuccess = msgGiveSuccess.replace("{player}", target.getName());
          }
          for (ItemStack left : target.getInventory().addItem(bottle).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), left);
          }
          player.sendMessage(Bottles.colorize(msgGiveSuccess));
          player.updateInventory();
          return true;
        }
      } else {
        player.sendMessage(Bottles.colorize(msgCorrectUsage));
        player.sendMessage(Bottles.colorize(msgCommandBottle));
      }
    } else {
      // Non-player senders such as the console only get an error, because every path needs a
      // player's inventory and experience.
      sender.sendMessage(Bottles.colorize(msgConsoleError));
    }
    // Help, usage, reload and every refusal reach this false, so Bukkit also shows the command's
    // registered usage text. The successful bottling and give paths return true earlier.
    return false;
  }

  /**
   * Applies the bottling rules in order: minimum experience, holding a glass bottle, then having
   * enough money. It then delivers the bottle and takes the costs. It returns true only when the
   * bottle was added or dropped, and it never changes experience, which is the caller's job. The
   * itemCost parameter is replaced below by a fresh one-bottle stack.
   */
  public boolean checkInventory(Player player, ItemStack bottle, ItemStack itemCost,
                                int intPlayerExp) {

    // Settings are read again here, so this method does not depend on onCommand having loaded
    // them. checkEconomy relies on dblEconCost and msgInsufficientMon loaded just below.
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
    exp = new ExperienceManager(player);
    itemCost = new ItemStack(Material.GLASS_BOTTLE, 1);

    boolean useBottle = false;
    boolean chargePlayer = false;

    // The test uses the total before bottling, not what would remain, and a total equal to the
    // minimum is refused. With min-exp 10, a player holding exactly 10 is refused, while one
    // holding 50 may bottle all 50. Here {exp} shows the minimum, not the request.
    if (exp.getCurrentExp() <= intMinExp) {
      if (msgMinExp.contains("{exp}")) {
        msgMinExp = msgMinExp.replace("{exp}", String.valueOf(intMinExp));
      }
      player.sendMessage(Bottles.colorize(msgMinExp));
      return false;
    }

    // When use-bottle is on, a glass bottle must be held even by players exempt from spending it.
    if (boolUseBottle) {
      if (!player.getInventory().contains(Material.GLASS_BOTTLE, 1)) {
        player.sendMessage(Bottles.colorize(msgBottleNeeded));
        return false;
      } else {
        // bottles.exempt waives the bottle cost. An op without that node pays unless op-exempt is
        // on, and any other player without it pays.
        if (!player.hasPermission(permExempt)) {
          if (isOp) {
            if (!boolOpExempt) {
              useBottle = true;
            }
          } else {
            useBottle = true;
          }
        }
      }
    }

    // The balance is checked before any item moves, so a player who cannot pay loses nothing.
    // Exempt players must still hold the amount, even though they are not charged.
    if (boolUseEconomy) {
      if (!checkEconomy(player)) {
        return false;
      } else {
        // Money exemption follows the same rule as the glass bottle.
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
    }

    if (useBottle) {
      // Free space is tested before the glass bottle is removed, so a slot that removing it would
      // empty does not count as free. With drop-bottle on, the bottle falls at the player's feet
      // instead. Otherwise the attempt is refused and nothing is taken.
      if (player.getInventory().firstEmpty() != -1) {
        // One glass bottle is taken from whatever stack holds it.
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
      // This is the same delivery, but no glass bottle is taken.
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

    // Money is withdrawn only after delivery, so every earlier refusal costs nothing. With no
    // economy provider nothing is charged, just as checkEconomy lets every player through.
    if (chargePlayer) {
      if (Bottles.economy != null) {
        Bottles.economy.withdrawPlayer(player, dblEconCost);
      }
    }

    // The success message shows the amount bottled, with US grouping.
    strPlayerExp = NumberFormat.getNumberInstance(Locale.US).format(intPlayerExp);

    if (msgBottleSuccess.contains("{exp}")) {
      msgBottleSuccess = msgBottleSuccess.replace("{exp}", strPlayerExp);
    }
    if (msgBottleSuccess.contains("{player}")) {
      msgBottleSuccess = msgBottleSuccess.replace("{player}", player.getName());
    }

    if (boolPlaySounds) {
      // Volume and pitch are both 1.
      player.playSound(player.getLocation(), Sound.ORB_PICKUP, 1, 1);
    }
    player.sendMessage(Bottles.colorize(msgBottleSuccess));
    return true;
  }

  /**
   * Returns true when no economy provider is registered. Otherwise it asks the provider whether
   * the player holds dblEconCost, which must have been loaded by checkInventory first.
   */
  private boolean checkEconomy(Player player) {
    if (Bottles.economy == null) {
      return true;
    } else if (!Bottles.economy.has(player, dblEconCost)) {
      // The provider's own currency format fills {cost}. replace leaves the message unchanged when
      // the placeholder is absent.
      String strEconCost = Bottles.economy.format(dblEconCost);
      msgInsufficientMon = msgInsufficientMon.replace("{cost}", strEconCost);
      player.sendMessage(Bottles.colorize(msgInsufficientMon));
      return false;
    }
    return true;
  }
}
