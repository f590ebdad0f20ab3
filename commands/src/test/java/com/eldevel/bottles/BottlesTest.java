/*
 * Drives the plug-in end to end: each test starts a fresh server in a temporary plugins folder and
 * joins players with a chosen level and number of glass bottles. It types commands through run and
 * checks the printed text, experience points, inventory counts, bottle lore, world drops and bank
 * balances. Settings change through edit, which rewrites the config.yml the plug-in wrote on
 * start, and config, which also reloads the plug-in so the next command sees the change. Records
 * of the Bottles logger are gathered in log for the update-check tests.
 */
package com.eldevel.bottles;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldevel.bottles.Items.BottleItem;
import com.eldevel.bottles.Modules.CheckVersion;
import com.eldevel.bottles.commands.BottleCommand;
import com.eldevel.bottles.modules.ExperienceManager;

import host.Bank;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in from plugin.yml on the stand-in server, as a server does, and types commands.
 */
class BottlesTest {

    /**
     * A new folder for each test, so no test sees another's config edits; start reuses it, so a
     * restarted server reads the edited file.
     */
    @TempDir
    File plugins;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Each entry is the level name, a space and the message, such as "INFO Bottles is up to
     * date.", so tests can compare whole lists.
     */
    private final List<String> log = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;
    private Bottles plugin;

    @BeforeEach
    void setUp() throws Exception {
        Logger.getLogger("Bottles").addHandler(logHandler);
        // Every test begins with no Economy service; the economy test calls start again with a
        // Bank.
        start(null);
    }

    @AfterEach
    void tearDown() {
        // The named logger lives for the whole JVM, so without removal each earlier test's handler
        // would stay attached and keep receiving records.
        Logger.getLogger("Bottles").removeHandler(logHandler);
    }

    /**
     * Builds a new server on the same plugins folder, so a config edited on disk before this call
     * stays in force; any economy is registered before the plug-in is loaded.
     */
    private void start(Economy economy) throws Exception {
        server = new Server(plugins, new PrintStream(out, true, UTF_8));
        if (economy != null) {
            server.getServicesManager().register(Economy.class, economy);
        }
        plugin = (Bottles) server.loadPlugin(getClass().getClassLoader());
    }

    /**
     * The level is whole with no progress; a glassBottles of zero leaves the inventory empty.
     */
    private Player player(String name, int level, int glassBottles) {
        Player player = server.join(name);
        player.setLevel(level);
        if (glassBottles > 0) {
            player.getInventory().addItem(new ItemStack(Material.GLASS_BOTTLE, glassBottles));
        }
        return player;
    }

    private String run(CommandSender sender, String line) {
        // Emptied first so the returned text holds only this command's output.
        out.reset();
        server.dispatchCommand(sender, line);
        // Decoded as UTF-8 to match the print stream, since messages carry the § colour sign.
        return out.toString(UTF_8);
    }

    /**
     * Plain text replacement in the file on disk; if from is absent nothing changes and no error
     * is raised, and the running plug-in keeps its loaded values until a reload.
     */
    private void edit(String from, String to) throws IOException {
        Path file = plugins.toPath().resolve("Bottles/config.yml");
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private void config(String from, String to) throws IOException {
        edit(from, to);
        plugin.reloadConfig();
    }

    /**
     * Counts level and progress together as total points, for example 55 at level 5 and 1395 at
     * level 30.
     */
    private static int points(Player player) {
        return new ExperienceManager(player).getCurrentExp();
    }

    /**
     * Sums over all slots, since one material may be split across several stacks.
     */
    private static int count(Player player, Material material) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            count += stack != null && stack.getType() == material ? stack.getAmount() : 0;
        }
        return count;
    }

    /**
     * Lore of the first experience bottle found, after checking its green name; null when the
     * player holds none.
     */
    private static List<String> bottleLore(Player player) {
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == Material.EXP_BOTTLE) {
                assertEquals("§aBottle of Experience", stack.getItemMeta().getDisplayName());
                return stack.getItemMeta().getLore();
            }
        }
        return null;
    }

    @Test
    void startWritesConfigRegistersCommandAndChecksForUpdates() {
        assertTrue(new File(plugins, "Bottles/config.yml").isFile());
        assertTrue(server.getPluginCommand("bottle").getExecutor() instanceof BottleCommand);
        // The update check runs during start and logs exactly one line.
        assertEquals(List.of("INFO Bottles is up to date."), log);
    }

    @Test
    void bottleAmount() {
        Player alex = player("alex", 30, 2);
        // Level 30 holds 1395 points; bottling 100 leaves 1295 and uses one of the two glass
        // bottles.
        assertTrue(run(alex, "/bottle 100").contains("[alex] §aYou bottled 100 experience."));
        assertEquals(List.of("§7Experience: 100"), bottleLore(alex));
        assertEquals(1295, points(alex));
        assertEquals(1, count(alex, Material.GLASS_BOTTLE));
    }

    @Test
    void bottleMax() {
        Player alex = player("alex", 30, 1);
        run(alex, "/bottle max");
        // All 1395 points go into one bottle, and the lore groups the digits with a comma.
        assertEquals(List.of("§7Experience: 1,395"), bottleLore(alex));
        assertEquals(0, points(alex));
        assertEquals(0, count(alex, Material.GLASS_BOTTLE));
    }

    @Test
    void helpShowsTheLinesThatThePlayerMayUse() throws IOException {
        Player plain = player("plain", 0, 0);
        Player op = player("op", 0, 0);
        op.setOp(true);
        Player giver = player("giver", 0, 0);
        giver.setPermission("bottles.give", true);

        // A plain player sees only the amount line and the usage line; an op sees give and reload,
        // a bottles.give holder sees give alone, and "?" works like help.
        assertEquals("[plain] §e/bottle <amount|max> §7- Bottle your experience.\n"
                + "[plain] /bottle [amount|max|give|reload]\n", run(plain, "/bottle"));
        String help = run(op, "/bottle help");
        assertTrue(help.contains("/bottle give") && help.contains("/bottle reload"));
        help = run(giver, "/bottle ?");
        assertTrue(help.contains("/bottle give") && !help.contains("/bottle reload"));

        // The alias only changes the name shown in help; the command is still typed as /bottle.
        config("alias: bottle", "alias: xp");
        assertTrue(run(plain, "/bottle").contains("[plain] §e/xp <amount|max>"));
    }

    @Test
    void reloadReadsTheConfigAgainForThoseAllowed() throws IOException {
        Player plain = player("plain", 0, 0);
        Player op = player("op", 0, 0);
        op.setOp(true);
        run(plain, "/bottle");
        // Changed on disk only, so the old text is shown until a reload.
        edit("Bottle your experience.", "Fill a bottle.");

        // Without permission, reload is read as an amount and refused as one.
        assertTrue(run(plain, "/bottle reload").contains("§creload is not a valid amount."));
        assertTrue(run(plain, "/bottle").contains("Bottle your experience."));
        assertTrue(run(op, "/bottle reload").contains("§aConfig reloaded."));
        assertTrue(run(plain, "/bottle").contains("Fill a bottle."));
    }

    @Test
    void refusesBadAmountsAndTooLittleExperienceTakingNothing() throws IOException {
        // Level 2 holds 16 points, so 17 is too much; with min-exp 16, bottling all 16 is refused
        // because more than the minimum must be held. Refusals take nothing.
        Player alex = player("alex", 2, 1);
        assertTrue(run(alex, "/bottle abc").contains("§cabc is not a valid amount."));
        assertTrue(run(alex, "/bottle -5").contains("§c-5 is not a valid amount."));
        assertTrue(run(alex, "/bottle 17").contains("You do not have that much experience."));
        config("min-exp: 0", "min-exp: 16");
        assertTrue(run(alex, "/bottle 16").contains("You need more than 16 experience"));
        assertEquals(16, points(alex));
        assertEquals(1, count(alex, Material.GLASS_BOTTLE));
    }

    @Test
    void glassBottleIsNeededAndUsedUnlessExempt() throws IOException {
        Player none = player("none", 5, 0);
        // With no glass bottle the request fails and the 55 points of level 5 are kept.
        assertTrue(run(none, "/bottle 10").contains("You need a glass bottle"));
        assertEquals(55, points(none));

        Player exempt = player("exempt", 5, 1);
        exempt.setPermission("bottles.exempt", true);
        run(exempt, "/bottle 10");
        assertEquals(1, count(exempt, Material.GLASS_BOTTLE));

        // An op still uses a bottle while op-exempt is false; once it is true the count stays at
        // 1, and the two requests take 10 points each, so 55 - 20 = 35.
        Player op = player("op", 5, 2);
        op.setOp(true);
        run(op, "/bottle 10");
        assertEquals(1, count(op, Material.GLASS_BOTTLE));
        config("op-exempt: false", "op-exempt: true");
        run(op, "/bottle 10");
        assertEquals(1, count(op, Material.GLASS_BOTTLE));
        assertEquals(35, points(op));
    }

    @Test
    void economyChargesAfterDeliveryUnlessExempt() throws Exception {
        // With economy enabled but no Economy service registered, bottling still succeeds.
        config("enable: false", "enable: true");
        Player unbanked = player("unbanked", 5, 1);
        assertTrue(run(unbanked, "/bottle 10").contains("You bottled 10"));

        Bank bank = new Bank();
        // A new server in the same folder, so the enable: true written above still applies.
        start(bank);
        Player poor = player("poor", 5, 1);
        // 9.99 is one cent short of the $10.00 asked for 10 experience, so points, bottle and
        // balance all stay as they were.
        bank.setBalance("poor", 9.99);
        assertTrue(run(poor, "/bottle 10").contains("§cBottling costs $10.00"));
        assertEquals(55, points(poor));
        assertEquals(1, count(poor, Material.GLASS_BOTTLE));
        assertEquals(9.99, bank.getBalance("poor"));

        Player rich = player("rich", 5, 1);
        bank.setBalance("rich", 25);
        run(rich, "/bottle 10");
        // 25 - 10 = 15, the same $10.00 shown to the poor player.
        assertEquals(15, bank.getBalance("rich"));
        assertEquals(List.of("§7Experience: 10"), bottleLore(rich));

        Player exempt = player("exempt", 5, 1);
        exempt.setPermission("bottles.exempt", true);
        bank.setBalance("exempt", 25);
        run(exempt, "/bottle 10");
        // bottles.exempt also skips the charge.
        assertEquals(25, bank.getBalance("exempt"));
    }

    @Test
    void fullInventoryDropsTheBottleOrRefuses() throws IOException {
        // 36 full stacks of 64 glass bottles; using one leaves a stack of 63 but no empty slot, so
        // the experience bottle is dropped in the world.
        Player alex = player("alex", 5, 36 * 64);
        assertTrue(run(alex, "/bottle 10").contains("dropped at your feet"));
        assertEquals(List.of("§7Experience: 10"), server.getWorld().getDrops().get(0).getItemMeta().getLore());
        assertEquals(45, points(alex));
        assertEquals(36 * 64 - 1, count(alex, Material.GLASS_BOTTLE));

        // With dropping turned off, the request is refused before anything is taken, and no second
        // drop appears.
        config("drop-bottle: true", "drop-bottle: false");
        assertTrue(run(alex, "/bottle 10").contains("§cYour inventory is full."));
        assertEquals(45, points(alex));
        assertEquals(36 * 64 - 1, count(alex, Material.GLASS_BOTTLE));
        assertEquals(1, server.getWorld().getDrops().size());
    }

    @Test
    void soundAndPlayerLore() throws IOException {
        config("use-player-lore: false", "use-player-lore: true");
        Player alex = player("alex", 5, 1);
        assertTrue(run(alex, "/bottle 10").contains("[alex] sound ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertEquals(List.of("§7Experience: 10", "§7Bottled by alex"), bottleLore(alex));
    }

    @Test
    void experienceFollowsTheGameCurveAcrossLevels() {
        // Total points at whole levels: 352 at 16, 1395 at 30, 1628 at 32.
        int[][] levelsAndPoints = {{16, 352}, {30, 1395}, {32, 1628}};
        for (int[] pair : levelsAndPoints) {
            assertEquals(pair[1], points(player("p" + pair[0], pair[0], 0)));
        }
        Player alex = player("alex", 17, 1);
        // Taking 50 leaves 344 points, below the 352 of level 16, so the level drops to 15.
        run(alex, "/bottle 50");
        assertEquals(15, alex.getLevel());
        assertEquals(344, points(alex));
    }

    @Test
    void give() {
        Player op = player("op", 0, 0);
        op.setOp(true);
        Player giver = player("giver", 0, 0);
        giver.setPermission("bottles.give", true);
        assertTrue(run(op, "/bottle give").contains("[op] §e/bottle give [player] <amount>"));
        assertTrue(run(giver, "/bottle give").contains("[giver] §e/bottle give [player] <amount>"));

        // Give takes experience from no one: the op stays at level 0 after giving itself 500.
        assertTrue(run(op, "/bottle give 500").contains("§aGave a bottle of 500 experience to yourself."));
        assertEquals(List.of("§7Experience: 500"), bottleLore(op));
        assertEquals(0, op.getLevel());

        // A bottles.give holder may give to another player, who then holds two experience bottles.
        assertTrue(run(giver, "/bottle give op 1234").contains("§aGave a bottle of 1,234 experience to op."));
        assertEquals(2, count(op, Material.EXP_BOTTLE));
        assertTrue(run(op, "/bottle give ghost 5").contains("§cThat player is not online."));
        assertTrue(run(op, "/bottle give giver x").contains("§cx is not a valid amount."));
    }

    @Test
    void refusesTheConsoleAndPlayersWithoutPermission() {
        // The console is refused before any amount is read.
        assertTrue(run(server.getConsoleSender(), "/bottle").contains("[console] §cOnly players can bottle"));
        Player alex = player("alex", 5, 1);
        // Plain players may bottle, so bottles.use is denied explicitly to reach the refusal.
        alex.setPermission("bottles.use", false);
        assertTrue(run(alex, "/bottle 10").contains("[alex] §cYou do not have permission"));
        assertEquals(55, points(alex));
    }

    @Test
    void updateCheckComparesTheVersionAtTheAddress(@TempDir Path dir) throws IOException {
        // The update address comes from this system property; the test points it at local files
        // and puts the old value back afterwards.
        String address = System.getProperty("bottles.update-url");
        // A plugin.yml at a file URL, whose version 2.0 counts as newer.
        Path newer = Files.writeString(dir.resolve("plugin.yml"), "name: Bottles\nversion: 2.0\n");
        try {
            assertTrue(CheckVersion.checkVersion(plugin));
            System.setProperty("bottles.update-url", newer.toUri().toString());
            assertFalse(CheckVersion.checkVersion(plugin));
            assertTrue(log.contains("INFO Bottles is not up to date, latest version: Bottles v2.0"));
            // A missing file makes the check return false and log two warnings.
            System.setProperty("bottles.update-url", dir.resolve("missing.yml").toUri().toString());
            log.clear();
            assertFalse(CheckVersion.checkVersion(plugin));
            assertEquals(List.of("WARNING Unable to check for updates!", "WARNING Please make sure, you're online!"), log);
        } finally {
            System.setProperty("bottles.update-url", address);
        }
    }

    @Test
    void xpBottleIsANewGreenExperienceBottleEachCall() {
        ItemStack bottle = BottleItem.xpBottle();
        assertEquals(Material.EXP_BOTTLE, bottle.getType());
        // A different name from the "Bottle of Experience" given to bottled items; each call
        // builds a new stack.
        assertEquals("§aExperience Bottle", bottle.getItemMeta().getDisplayName());
        assertNotSame(bottle, BottleItem.xpBottle());
    }
}
