// Stand-in server part (not CraftBukkit): the console program.
//
//   java -jar bukkit-standin-1.8.8-server.jar <plugin.jar>      (the current folder is the server folder)
//
// Creates the server, Bukkit.setServer, loads and enables the plug-in, then reads stdin, one action a
// line, and prints what happens. Players' messages are printed as "[name] text", colour codes stripped.
// Clock: with a terminal (System.console() != null) the server also runs 20 ticks a second between
// lines; with piped input time moves only on "tick". End of input acts as "stop".
//
//   join <name> | quit <name> | op <name>
//   give <name> <MATERIAL> [amount] [data]       hold <name> <0-8>   (choose the held hotbar slot)
//   cmd <name> <command line, with or without />  (PlayerCommandPreprocessEvent, then the command)
//   console <command line>                       tab <name> <command line>   (tab completion)
//   click <name> <raw slot> [left|right|shift]   (InventoryClickEvent on the open view; a plain move if allowed)
//   close <name>                                 use <name> [right|left]     (held item in the air)
//   clickblock <name> <x> <y> <z> [right|left]   place <name> <x> <y> <z>    break <name> <x> <y> <z>
//   (a right clickblock with a water/lava bucket or flint and steel then empties/ignites onto the block above)
//   move <name> <x> <y> <z> [yaw pitch]          tp <name> <world> <x> <y> <z>
//   hit <attacker> <victim name or entity id> [damage]     interact <name> <entity id>
//   chat <name> <text>                           tick [n]    (default 20)
//   state <name>                                 entities <world>
//   setblock <world> <x> <y> <z> <MATERIAL> [data]          help | stop
//   hunger <name> <food level>                   achievement <name> <ACHIEVEMENT>   (as the server fires them)
//   sneak <name> [on|off]                        (sets the sneaking flag, default on)
//   world <world>  (time, weather, game rules)   unload <world> <chunk x> <chunk z>  (as a real server may)
package org.bukkit.standin.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Achievement;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAchievementAwardedEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

public final class Main {

    private static final String HELP = "lines: join <name> | quit <name> | op <name> | give <name> <MATERIAL> [amount] [data]"
            + " | hold <name> <0-8> | cmd <name> </command ...> | console <command ...> | tab <name> <command ...>"
            + " | click <name> <raw slot> [left|right|shift] | close <name> | use <name> [right|left]"
            + " | clickblock <name> <x> <y> <z> [right|left] | place <name> <x> <y> <z> | break <name> <x> <y> <z>"
            + " | move <name> <x> <y> <z> [yaw pitch] | tp <name> <world> <x> <y> <z> | hit <attacker> <victim|entity id> [damage]"
            + " | interact <name> <entity id> | chat <name> <text> | tick [n] | state <name> | entities <world>"
            + " | setblock <world> <x> <y> <z> <MATERIAL> [data] | hunger <name> <level> | achievement <name> <ACHIEVEMENT>"
            + " | sneak <name> [on|off] | world <world> | unload <world> <chunk x> <chunk z> | help | stop";

    private final StandInServer server;

    public Main(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin-1.8.8-server.jar <plugin jar or classes folder>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        Bukkit.setServer(server);
        try {
            server.loadPlugin(new File(args[0]));
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println("[stand-in] could not load " + args[0]);
            System.exit(1);
        }
        Main main = new Main(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean clock = System.console() != null;
        System.out.println("[stand-in] ready, type help" + (clock ? " (20 ticks a second)" : " (time moves on tick)"));
        long next = System.nanoTime();
        while (true) {
            if (clock && !in.ready()) {
                long now = System.nanoTime();
                if (now >= next) {
                    server.tick(1);
                    next = Math.max(next + 50000000L, now - 1000000000L);
                } else {
                    Thread.sleep(Math.max(1, (next - now) / 1000000L));
                }
                continue;
            }
            String line = in.readLine();
            // only leading blanks go: a trailing space matters to "tab"
            if (line == null || !main.run(line.replaceFirst("^\\s+", ""))) break;
        }
        server.shutdown();
        System.out.println("[stand-in] stopped");
        System.exit(0);
    }

    /** Runs one console line (tests may drive the server this way too); false on stop. */
    public boolean run(String line) {
        if (line.trim().isEmpty() || line.startsWith("#")) return true;
        String[] w = line.split("\\s+");
        try {
            return run(w, line);
        } catch (RuntimeException e) {
            if (e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().startsWith("!")) {
                System.out.println("[stand-in] " + e.getMessage().substring(1));
            } else {
                e.printStackTrace(System.out);
            }
        }
        return true;
    }

    private static IllegalArgumentException usage(String message) {
        return new IllegalArgumentException("!" + message);
    }

    private boolean run(String[] w, String line) {
        String cmd = w[0].toLowerCase();
        if (cmd.equals("stop")) return false;
        if (cmd.equals("help")) {
            System.out.println(HELP);
        } else if (cmd.equals("tick")) {
            int n = w.length > 1 ? Integer.parseInt(w[1]) : 20;
            server.tick(n);
            System.out.println("[stand-in] ticked " + n + " (tick " + server.getScheduler().getCurrentTick() + ")");
        } else if (cmd.equals("join")) {
            need(w, 2);
            server.addPlayer(w[1]);
        } else if (cmd.equals("console")) {
            need(w, 2);
            server.dispatchCommand(server.getConsoleSender(), rest(line, 1).replaceFirst("^/", ""));
        } else if (cmd.equals("op")) {
            need(w, 2);
            server.setOp(StandInPlayer.offlineUuid(w[1]), true);
            System.out.println("[stand-in] " + w[1] + " is op");
        } else if (cmd.equals("entities")) {
            need(w, 2);
            for (Entity e : world(w[1]).getEntities()) System.out.println("  " + e);
        } else if (cmd.equals("setblock")) {
            need(w, 6);
            World world = world(w[1]);
            ((StandInBlock) world.getBlockAt(loc(world, w, 2))).setTypeAndData(material(w[5]), w.length > 6 ? Byte.parseByte(w[6]) : 0);
        } else if (cmd.equals("world")) {
            need(w, 2);
            World world = world(w[1]);
            System.out.println("[world] " + world.getName() + " time " + world.getTime() + ", full time " + world.getFullTime()
                    + ", storm " + world.hasStorm() + ", thundering " + world.isThundering()
                    + ", doDaylightCycle " + world.getGameRuleValue("doDaylightCycle") + ", doMobSpawning " + world.getGameRuleValue("doMobSpawning"));
        } else if (cmd.equals("unload")) {
            need(w, 4);
            boolean done = ((StandInWorld) world(w[1])).getChunkAt(Integer.parseInt(w[2]), Integer.parseInt(w[3])).unload();
            System.out.println("[stand-in] unload " + (done ? "done" : "refused, a player is near"));
        } else {
            if (w.length < 2) throw usage("unknown line or missing arguments, type help");
            return runForPlayer(cmd, player(w[1]), w, line);
        }
        return true;
    }

    private boolean runForPlayer(String cmd, StandInPlayer p, String[] w, String line) {
        if (cmd.equals("quit")) {
            server.removePlayer(p);
        } else if (cmd.equals("give")) {
            need(w, 3);
            ItemStack item = new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1,
                    w.length > 4 ? Short.parseShort(w[4]) : 0);
            Map<Integer, ItemStack> left = p.getInventory().addItem(item);
            System.out.println("[stand-in] gave " + describe(item) + (left.isEmpty() ? "" : ", no room for " + describe(left.get(0))));
        } else if (cmd.equals("hold")) {
            need(w, 3);
            ((StandInInventory.StandInPlayerInventory) p.getInventory()).setHeldItemSlot(Integer.parseInt(w[2]));
        } else if (cmd.equals("cmd")) {
            need(w, 3);
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + rest(line, 2).replaceFirst("^/", ""));
            server.callEvent(event);
            if (event.isCancelled()) {
                System.out.println("[stand-in] command cancelled by the plug-in");
            } else {
                server.dispatchCommand(p, event.getMessage().substring(1));
            }
        } else if (cmd.equals("tab")) {
            need(w, 3);
            System.out.println("[stand-in] " + server.tabComplete(p, rest(line, 2).replaceFirst("^/", "")));
        } else if (cmd.equals("click")) {
            need(w, 3);
            click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3].toLowerCase() : "left");
        } else if (cmd.equals("close")) {
            p.closeInventory();
        } else if (cmd.equals("use")) {
            boolean right = w.length < 3 || w[2].equalsIgnoreCase("right");
            if (right && p.getItemInHand() == null) {
                System.out.println("[stand-in] empty hand: a right click in the air fires nothing");
                return true;
            }
            interact(p, right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR, null);
        } else if (cmd.equals("clickblock")) {
            need(w, 5);
            boolean right = w.length < 6 || w[5].equalsIgnoreCase("right");
            interact(p, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK, p.getWorld().getBlockAt(loc(p.getWorld(), w, 2)));
        } else if (cmd.equals("place")) {
            need(w, 5);
            place(p, (StandInBlock) p.getWorld().getBlockAt(loc(p.getWorld(), w, 2)));
        } else if (cmd.equals("break")) {
            need(w, 5);
            Block block = p.getWorld().getBlockAt(loc(p.getWorld(), w, 2));
            if (block.getType() == Material.AIR) throw usage("there is no block there");
            BlockBreakEvent event = new BlockBreakEvent(block, p);
            server.callEvent(event);
            // Only the block type changes, so no items or experience drop. The server, unlike
            // this, drops the block's items for a player not in creative unless the event is
            // cancelled.
            if (!event.isCancelled()) block.setType(Material.AIR);
            System.out.println("[stand-in] break " + (event.isCancelled() ? "cancelled" : "done"));
        } else if (cmd.equals("move")) {
            need(w, 5);
            Location to = loc(p.getWorld(), w, 2);
            to.setYaw(w.length > 6 ? Float.parseFloat(w[5]) : p.getLocation().getYaw());
            to.setPitch(w.length > 6 ? Float.parseFloat(w[6]) : p.getLocation().getPitch());
            int teleports = p.teleports;
            PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
            server.callEvent(event);
            if (event.isCancelled() || event.getTo() == null) {
                System.out.println("[stand-in] move cancelled");
            } else if (p.teleports != teleports) {
                // as CraftBukkit: a plug-in teleported the player during the event, so that teleport stands
                System.out.println("[stand-in] move replaced by a teleport");
            } else {
                p.moveTo(event.getTo());
                p.onGround = event.getTo().clone().add(0, -0.1, 0).getBlock().getType() != Material.AIR;
            }
        } else if (cmd.equals("tp")) {
            need(w, 6);
            World world = world(w[2]);
            boolean done = p.teleport(loc(world, w, 3), PlayerTeleportEvent.TeleportCause.COMMAND);
            System.out.println("[stand-in] teleport " + (done ? "done" : "cancelled"));
        } else if (cmd.equals("hit")) {
            need(w, 3);
            hit(p, w[2], w.length > 3 ? Double.parseDouble(w[3]) : 1.0);
        } else if (cmd.equals("interact")) {
            need(w, 3);
            Entity target = entity(w[2]);
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(p, target);
            server.callEvent(event);
            if (!event.isCancelled() && target instanceof ArmorStand) {
                // The armour stand's item and the slot are null here. CraftBukkit fills both from
                // the stand and from the spot the player clicked.
                event = new PlayerArmorStandManipulateEvent(p, (ArmorStand) target, p.getItemInHand(), null, null);
                server.callEvent(event);
            }
            System.out.println("[stand-in] interact " + (event.isCancelled() ? "cancelled" : "done"));
        } else if (cmd.equals("chat")) {
            need(w, 3);
            chat(p, rest(line, 2));
        } else if (cmd.equals("state")) {
            state(p);
        } else if (cmd.equals("sneak")) {
            p.setSneaking(w.length < 3 || !w[2].equalsIgnoreCase("off"));
            System.out.println("[stand-in] " + p.getName() + (p.isSneaking() ? " is sneaking" : " is not sneaking"));
        } else if (cmd.equals("hunger")) {
            need(w, 3);
            // as the server when the food level changes: the event first, the new level unless cancelled
            FoodLevelChangeEvent event = new FoodLevelChangeEvent(p, Integer.parseInt(w[2]));
            server.callEvent(event);
            if (!event.isCancelled()) p.setFoodLevel(event.getFoodLevel());
            System.out.println("[stand-in] hunger " + (event.isCancelled() ? "cancelled" : "done") + ", food " + p.getFoodLevel());
        } else if (cmd.equals("achievement")) {
            need(w, 3);
            // Only the event is fired, and nothing is recorded on the player whether or not it is
            // cancelled. The server awards the achievement unless the event is cancelled.
            PlayerAchievementAwardedEvent event = new PlayerAchievementAwardedEvent(p, Achievement.valueOf(w[2].toUpperCase(Locale.ROOT)));
            server.callEvent(event);
            System.out.println("[stand-in] achievement " + (event.isCancelled() ? "cancelled" : "awarded"));
        } else {
            throw usage("unknown line, type help");
        }
        return true;
    }

    // ---- actions ----

    private void interact(StandInPlayer p, Action action, Block block) {
        // The clicked face is always UP here. The server reports the face the player actually
        // clicked.
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, p.getItemInHand(), block, block == null ? null : BlockFace.UP);
        server.callEvent(event);
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            server.callEvent(new PlayerAnimationEvent(p));
        }
        System.out.println("[stand-in] interact " + action + ": use block " + event.useInteractedBlock()
                + ", use item " + event.useItemInHand());
        // As in the server: a used water/lava bucket or flint and steel then acts on the block above.
        Material item = p.getItemInHand() == null ? Material.AIR : p.getItemInHand().getType();
        if (action != Action.RIGHT_CLICK_BLOCK || event.useItemInHand() == Event.Result.DENY) return;
        Block above = block.getRelative(BlockFace.UP);
        if (item == Material.WATER_BUCKET || item == Material.LAVA_BUCKET) {
            PlayerBucketEmptyEvent bucket = new PlayerBucketEmptyEvent(p, block, BlockFace.UP, item, p.getItemInHand());
            server.callEvent(bucket);
            if (!bucket.isCancelled()) {
                above.setType(item == Material.WATER_BUCKET ? Material.STATIONARY_WATER : Material.STATIONARY_LAVA);
                p.setItemInHand(new ItemStack(Material.BUCKET));
            }
            System.out.println("[stand-in] bucket " + (bucket.isCancelled() ? "cancelled" : "emptied"));
        } else if (item == Material.FLINT_AND_STEEL) {
            BlockIgniteEvent ignite = new BlockIgniteEvent(above, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p);
            server.callEvent(ignite);
            if (!ignite.isCancelled()) above.setType(Material.FIRE);
            System.out.println("[stand-in] ignite " + (ignite.isCancelled() ? "cancelled" : "done"));
        }
    }

    /** The held item as a block: set first, then BlockPlaceEvent; put back if cancelled, else one item used. */
    private void place(StandInPlayer p, StandInBlock block) {
        ItemStack held = p.getItemInHand();
        if (held == null || !held.getType().isBlock()) throw usage("the held item is not a block");
        Material oldType = block.getType();
        byte oldData = block.getData();
        block.setTypeAndData(held.getType(), (byte) held.getDurability());
        // Here the replaced block state is null and canBuild is always true. CraftBukkit passes
        // the block's state from before the placement and a canBuild value worked out from spawn
        // protection.
        BlockPlaceEvent event = new BlockPlaceEvent(block, null, block.getRelative(BlockFace.DOWN), held, p, true);
        server.callEvent(event);
        if (event.isCancelled()) {
            block.setTypeAndData(oldType, oldData);
        } else if (p.getGameMode() != GameMode.CREATIVE && p.getItemInHand() != null) {
            ItemStack hand = p.getItemInHand();
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) p.setItemInHand(null);
        }
        System.out.println("[stand-in] place " + (event.isCancelled() ? "cancelled" : "done") + ", block is " + block.getType());
    }

    private void hit(StandInPlayer attacker, String victimName, double damage) {
        Entity victim = server.getPlayerExact(victimName);
        if (victim == null) victim = entity(victimName);
        if (!(victim instanceof StandInEntity.Living)) throw usage(victimName + " cannot be hit");
        server.callEvent(new PlayerAnimationEvent(attacker));
        StandInEntity.Living living = (StandInEntity.Living) victim;
        boolean done = living.applyDamage(new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
        System.out.println("[stand-in] hit " + (done ? "done, health " + living.getHealth() : "cancelled"));
    }

    /** AsyncPlayerChatEvent on its own thread (as chat is in Bukkit), then the formatted line to the recipients. */
    private void chat(final StandInPlayer p, String text) {
        final AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, new HashSet<Player>(server.getOnlinePlayers()));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                server.callEvent(event);
            }
        }, "Async Chat Thread - " + p.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (event.isCancelled()) {
            System.out.println("[stand-in] chat cancelled by the plug-in");
            return;
        }
        String formatted = String.format(event.getFormat(), p.getDisplayName(), event.getMessage());
        System.out.println("[chat] " + ChatColor.stripColor(formatted));
        for (Player r : event.getRecipients()) r.sendMessage(formatted);
    }

    /** InventoryClickEvent on the open view; if not cancelled, a plain pick up / put down / swap / shift move. */
    private void click(StandInPlayer p, int raw, String how) {
        StandInInventory.StandInView view = (StandInInventory.StandInView) p.getOpenInventory();
        if (raw < 0 || raw >= view.countSlots()) throw usage("raw slot must be 0 to " + (view.countSlots() - 1));
        // Only left, right and shift-left clicks are modelled, and any word not starting with r or
        // s counts as left. The game also has number-key, drop, double and middle clicks.
        ClickType click = how.startsWith("r") ? ClickType.RIGHT : how.startsWith("s") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        ItemStack current = view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        InventoryAction action;
        if (click == ClickType.SHIFT_LEFT) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (current == null) {
            action = cursor == null ? InventoryAction.NOTHING : click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else if (cursor == null) {
            action = click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        } else if (cursor.isSimilar(current)) {
            action = click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slotType(view, raw), raw, click, action);
        server.callEvent(event);
        if (event.isCancelled()) {
            System.out.println("[stand-in] click cancelled");
            return;
        }
        if (p.getOpenInventory() != view) {
            System.out.println("[stand-in] click done (another inventory is open now)");
            return;
        }
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            Inventory to = view.inventoryAt(raw) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            // After an uncancelled shift-click in the player's own inventory view, nothing moves
            // here. The game shifts the stack between main storage and the hotbar, or onto armour.
            if (view.isCrafting() || to.getSize() == 0) return;
            Map<Integer, ItemStack> left = to.addItem(current);
            view.setItem(raw, left.isEmpty() ? null : left.get(0));
        } else if (action == InventoryAction.PICKUP_ALL) {
            p.setItemOnCursor(current);
            view.setItem(raw, null);
        } else if (action == InventoryAction.PICKUP_HALF) {
            ItemStack half = current.clone();
            half.setAmount((current.getAmount() + 1) / 2);
            current.setAmount(current.getAmount() - half.getAmount());
            p.setItemOnCursor(half);
            if (current.getAmount() <= 0) view.setItem(raw, null);
        } else if (action == InventoryAction.PLACE_ALL || action == InventoryAction.PLACE_ONE) {
            int move = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
            if (current == null) {
                current = cursor.clone();
                current.setAmount(0);
                view.setItem(raw, current);
            }
            move = Math.min(move, Math.max(0, cursor.getMaxStackSize() - current.getAmount()));
            current.setAmount(current.getAmount() + move);
            cursor.setAmount(cursor.getAmount() - move);
            if (cursor.getAmount() <= 0) p.setItemOnCursor(null);
        } else if (action == InventoryAction.SWAP_WITH_CURSOR) {
            view.setItem(raw, cursor);
            p.setItemOnCursor(current);
        }
        System.out.println("[stand-in] click done: slot " + raw + " " + describe(view.getItem(raw)) + ", cursor " + describe(p.getItemOnCursor()));
    }

    private static InventoryType.SlotType slotType(StandInInventory.StandInView view, int raw) {
        if (view.isCrafting() && raw == 0) return InventoryType.SlotType.RESULT;
        if (view.isCrafting() && raw <= 4) return InventoryType.SlotType.CRAFTING;
        if (view.isCrafting() && raw <= 8) return InventoryType.SlotType.ARMOR;
        if (view.inventoryAt(raw) == view.getBottomInventory() && view.convertSlot(raw) < 9) return InventoryType.SlotType.QUICKBAR;
        return InventoryType.SlotType.CONTAINER;
    }

    private void state(StandInPlayer p) {
        Location l = p.getLocation();
        System.out.println("[state] " + p.getName() + (p.isOp() ? " (op)" : "") + (p.isDead() ? " DEAD" : "")
                + " at " + StandInEntity.describeLocation(l) + String.format(" yaw %.0f pitch %.0f", l.getYaw(), l.getPitch()));
        System.out.println("  " + p.getGameMode() + ", health " + p.getHealth() + "/" + p.getMaxHealth() + ", food " + p.getFoodLevel()
                + ", level " + p.getLevel() + ", exp " + p.getExp() + ", flight " + p.getAllowFlight() + "/" + p.isFlying()
                + ", walk speed " + p.getWalkSpeed() + String.format(", velocity %.2f %.2f %.2f", p.getVelocity().getX(), p.getVelocity().getY(), p.getVelocity().getZ()));
        ItemStack[] contents = p.getInventory().getContents();
        StringBuilder inv = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) inv.append(" ").append(i).append("=").append(describe(contents[i]));
        }
        System.out.println("  inventory (held slot " + ((StandInInventory.StandInPlayerInventory) p.getInventory()).getHeldItemSlot() + "):" + inv);
        ItemStack[] armour = p.getInventory().getArmorContents();
        System.out.println("  armour: boots " + describe(armour[0]) + ", legs " + describe(armour[1]) + ", chest " + describe(armour[2])
                + ", helmet " + describe(armour[3]));
        StandInInventory.StandInView view = (StandInInventory.StandInView) p.getOpenInventory();
        if (view.isCrafting()) {
            System.out.println("  open: nothing (own inventory)");
        } else {
            Inventory top = view.getTopInventory();
            System.out.println("  open: \"" + ChatColor.stripColor(view.getTitle()) + "\" (" + top.getSize() + " slots)");
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item == null) continue;
                System.out.println("    " + i + ": " + describe(item));
                if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
                    for (String lore : item.getItemMeta().getLore()) System.out.println("        " + ChatColor.stripColor(lore));
                }
            }
        }
        if (p.getItemOnCursor() != null) System.out.println("  cursor: " + describe(p.getItemOnCursor()));
        List<String> sidebar = ((StandInScoreboard) p.getScoreboard()).sidebarLines();
        for (int i = 0; i < sidebar.size(); i++) {
            System.out.println((i == 0 ? "  sidebar: " : "    | ") + ChatColor.stripColor(sidebar.get(i)));
        }
        for (PotionEffect effect : p.getActivePotionEffects()) {
            System.out.println("  effect: " + effect.getType().getName() + " " + (effect.getAmplifier() + 1));
        }
        StringBuilder hidden = new StringBuilder();
        for (Player other : server.getOnlinePlayers()) {
            if (other != p && !p.canSee(other)) hidden.append(" ").append(other.getName());
        }
        org.bukkit.scoreboard.Team tag = p.getScoreboard().getEntryTeam(p.getName());
        System.out.println("  list name " + ChatColor.stripColor(p.getPlayerListName()) + ", nametag prefix "
                + (tag == null ? "-" : "\"" + tag.getPrefix().replace('\u00a7', '&') + "\"") + ", cannot see:" + hidden);
    }

    // ---- parsing helpers ----

    private static void need(String[] w, int n) {
        if (w.length < n) throw usage("missing arguments, type help");
    }

    /** The line from word `from` on, spacing kept. */
    private static String rest(String line, int from) {
        String s = line;
        for (int i = 0; i < from; i++) s = s.replaceFirst("^\\S+\\s*", "");
        return s;
    }

    private StandInPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw usage("no player online named " + name);
        return (StandInPlayer) p;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        for (World each : server.getWorlds()) {
            // a match world may be named by its prefix, e.g. rnbw_partida_a1
            if (world == null && each.getName().startsWith(name + "_")) world = each;
        }
        if (world == null) throw usage("no world named " + name);
        return world;
    }

    private Entity entity(String id) {
        for (World world : server.getWorlds()) {
            for (Entity e : world.getEntities()) {
                if (String.valueOf(e.getEntityId()).equals(id)) return e;
            }
        }
        throw usage("no entity with id " + id + " (see: entities <world>)");
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name.toUpperCase());
        if (m == null) throw usage("no material " + name);
        return m;
    }

    private static Location loc(World world, String[] w, int at) {
        return new Location(world, Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
    }

    static String describe(ItemStack item) {
        if (item == null) return "-";
        StringBuilder s = new StringBuilder(item.getType().name());
        if (item.getDurability() != 0) s.append(":").append(item.getDurability());
        s.append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) s.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append("\"");
        }
        return s.toString();
    }
}
