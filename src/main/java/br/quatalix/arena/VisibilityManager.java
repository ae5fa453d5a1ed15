/*
 * Decides for each ordered pair of online players whether one may see the other, applying show or
 * hide only when the result changes. It also blanks the equipment of invisible arena players by
 * sending equipment packets built through server internals via reflection. updateVisibility
 * resolves pairs for viewers in a lobby or arena scene, restores viewers outside it, prunes stale
 * cache entries, and then blanks or restores equipment. The result cache and the blanked-player
 * set persist between passes, and reset clears both.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class VisibilityManager {

    // Versioned CraftBukkit package segment, e.g. "v1_8_R3".
    private static final String nmsVersion =
            Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];

    private final ArenaManager arenaManager;
    /**
     * Players whose equipment was sent as empty in the previous pass, so they get their real
     * equipment back once invisibility ends.
     */
    private final Set<UUID> equipmentSentPlayers = new HashSet<>();
    /**
     * Last applied show or hide result per "viewer->target" key, so unchanged pairs send no calls;
     * each direction is stored separately.
     */
    private final Map<String, Boolean> visibilityCache = new HashMap<>();

    public VisibilityManager(ArenaManager arenaManager) {
        this.arenaManager = arenaManager;
    }

    public void updateVisibility() {
        Set<UUID> invisiblePlayers = new HashSet<>();
        List<Player> online = new ArrayList<Player>(Bukkit.getOnlinePlayers());
        // Keys evaluated in this pass; cached keys missing from here, for example after a player
        // logs out, are dropped after the loop.
        Set<String> visibilitySceneKeys = new HashSet<String>();

        for (Player viewer : online) {
            boolean viewerInArenaScene = arenaManager.isTrackedInLobbyOrArena(viewer);
            // Viewers outside any tracked lobby or arena only get back players this class had
            // hidden from them; their pairs are not evaluated.
            if (!viewerInArenaScene) {
                showHiddenPlayers(viewer, online);
                continue;
            }

            for (Player target : online) {
                if (viewer == target) continue;

                String key = visibilityKey(viewer, target);
                visibilitySceneKeys.add(key);

                boolean visible = isVisibleTo(viewer, target);
                Boolean previous = visibilityCache.get(key);

                // A pair is skipped only when the cached result matches and the live canSee state
                // also matches, so a show or hide made outside this class is corrected on the next
                // pass.
                if (previous != null
                        && previous == visible
                        && viewer.canSee(target) == visible) {
                    continue;
                }

                if (visible) {
                    viewer.showPlayer(target);
                } else {
                    viewer.hidePlayer(target);
                }
                visibilityCache.put(key, visible);
            }
        }

        for (String key : new HashSet<String>(visibilityCache.keySet())) {
            if (!visibilitySceneKeys.contains(key)) {
                visibilityCache.remove(key);
            }
        }

        // Only arenas that are waiting, starting, in game or ending are scanned for invisible
        // players.
        for (Arena a : arenaManager.getAllArenas()) {
            if (a.getEstado() != ArenaEstado.AGUARDANDO
                    && a.getEstado() != ArenaEstado.INICIANDO
                    && a.getEstado() != ArenaEstado.EM_JOGO
                    && a.getEstado() != ArenaEstado.FINALIZANDO) continue;

            for (UUID id : a.getJogadores()) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && isInvisible(p)) {
                    invisiblePlayers.add(id);
                    // Blank equipment is sent again on every pass while the player stays
                    // invisible, not only once.
                    sendEquipmentToArena(a, p);
                }
            }
        }

        // Players no longer invisible get their real equipment shown again.
        for (UUID id : new HashSet<UUID>(equipmentSentPlayers)) {
            // A player who is still invisible stays blanked. Anyone else in the set gets their
            // real equipment resent if online, and is dropped from the set whether online or not.
            if (invisiblePlayers.contains(id)) continue;

            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                sendEquipment(p);
            }

            equipmentSentPlayers.remove(id);
        }

        equipmentSentPlayers.addAll(invisiblePlayers);
    }

    /**
     * Shows the target again only when the cache says this class hid it (FALSE); pairs cached as
     * visible or unknown are left alone, and the key is removed either way.
     */
    private void showHiddenPlayers(Player viewer, List<Player> online) {
        if (viewer == null) return;

        for (Player target : online) {
            if (target == null || target == viewer) continue;

            String key = visibilityKey(viewer, target);
            Boolean previous = visibilityCache.remove(key);
            if (Boolean.FALSE.equals(previous)) {
                viewer.showPlayer(target);
            }
        }
    }

    /**
     * Shows each other online player in the viewer's world, comparing world names while ignoring
     * case, hides the rest, and forgets the cached result for each pair.
     */
    private void restoreWorldVisibility(Player viewer, List<Player> online) {
        if (viewer == null) return;

        for (Player target : online) {
            if (target == null || viewer == target) continue;

            boolean sameWorld = viewer.getWorld() != null
                    && target.getWorld() != null
                    && viewer.getWorld().getName()
                    .equalsIgnoreCase(target.getWorld().getName());

            if (sameWorld) {
                viewer.showPlayer(target);
            } else {
                viewer.hidePlayer(target);
            }

            visibilityCache.remove(visibilityKey(viewer, target));
        }
    }

    /**
     * The rules apply in order. If either player has no arena, both must share a world name.
     * Players in different arenas never see each other, and while an arena is waiting or starting
     * everyone in it is visible. A spectator viewer sees everyone, and a non-spectator sees only
     * non-spectators. In a running match, spectator S sees player P, but P does not see S.
     */
    private boolean isVisibleTo(Player viewer, Player target) {
        Arena viewerArena = arenaManager.findPlayerArena(viewer);
        Arena targetArena = arenaManager.findPlayerArena(target);

        if (viewerArena == null || targetArena == null) {
            return viewer.getWorld() != null
                    && target.getWorld() != null
                    && viewer.getWorld().getName()
                    .equalsIgnoreCase(target.getWorld().getName());
        }

        if (!arenaManager.isSameArena(viewerArena, targetArena)) {
            return false;
        }

        if (viewerArena.getEstado() == ArenaEstado.AGUARDANDO
                || viewerArena.getEstado() == ArenaEstado.INICIANDO) {
            return true;
        }

        if (viewerArena.getEspectadores().contains(viewer.getUniqueId())) {
            return true;
        }

        return !viewerArena.getEspectadores().contains(target.getUniqueId());
    }

    private String visibilityKey(Player viewer, Player target) {
        return viewer.getUniqueId().toString() + "->" + target.getUniqueId().toString();
    }

    /**
     * Returns true when any active effect is invisibility, whatever its level or remaining time.
     */
    private boolean isInvisible(Player player) {
        if (player == null) return false;
        for (PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.INVISIBILITY)) {
                return true;
            }
        }
        return false;
    }

    // Hides the held item and armor of an invisible player from everyone in the arena.
    private void sendEquipmentToArena(Arena arena, Player target) {
        if (arena == null || target == null) return;

        // One AIR stack serves the hand slot 0 and armor slots 1 to 4, sent to every arena player
        // and spectator except the target.
        ItemStack empty = new ItemStack(Material.AIR);

        for (UUID id : arena.getJogadores()) {
            Player viewer = Bukkit.getPlayer(id);
            if (viewer == null || viewer == target) continue;

            sendEquipmentSlot(viewer, target, 0, empty);
            sendEquipmentSlot(viewer, target, 1, empty);
            sendEquipmentSlot(viewer, target, 2, empty);
            sendEquipmentSlot(viewer, target, 3, empty);
            sendEquipmentSlot(viewer, target, 4, empty);
        }

        for (UUID id : arena.getEspectadores()) {
            Player viewer = Bukkit.getPlayer(id);
            if (viewer == null || viewer == target) continue;

            sendEquipmentSlot(viewer, target, 0, empty);
            sendEquipmentSlot(viewer, target, 1, empty);
            sendEquipmentSlot(viewer, target, 2, empty);
            sendEquipmentSlot(viewer, target, 3, empty);
            sendEquipmentSlot(viewer, target, 4, empty);
        }
    }

    /**
     * Sends the held item to slot 0 and armor array entries 0 to 3 to slots 1 to 4, using AIR for
     * a missing or null entry.
     */
    private void sendEquipment(Player player) {
        if (player == null) return;

        Arena playerArena = arenaManager.findPlayerArena(player);
        ItemStack hand = player.getItemInHand() == null ? new ItemStack(Material.AIR) : player.getItemInHand().clone();
        ItemStack[] armor = player.getInventory().getArmorContents();

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer == player) continue;
            // If the player is in an arena, viewers who cannot see them under isVisibleTo are
            // skipped; outside an arena every other online player receives the packets.
            if (playerArena != null && !isVisibleTo(viewer, player)) {
                continue;
            }

            sendEquipmentSlot(viewer, player, 0, hand);
            sendEquipmentSlot(viewer, player, 1, armor == null || armor.length <= 0 || armor[0] == null ? new ItemStack(Material.AIR) : armor[0]);
            sendEquipmentSlot(viewer, player, 2, armor == null || armor.length <= 1 || armor[1] == null ? new ItemStack(Material.AIR) : armor[1]);
            sendEquipmentSlot(viewer, player, 3, armor == null || armor.length <= 2 || armor[2] == null ? new ItemStack(Material.AIR) : armor[2]);
            sendEquipmentSlot(viewer, player, 4, armor == null || armor.length <= 3 || armor[3] == null ? new ItemStack(Material.AIR) : armor[3]);
        }
    }

    // Sends an equipment packet for target's slot to viewer via NMS reflection.
    private void sendEquipmentSlot(
            Player viewer,
            Player target,
            int slot,
            ItemStack item) {
        if (viewer == null || target == null) return;
        // Classes are looked up by name on each call using the version segment. Any reflective
        // failure, such as a missing class or constructor, is caught and no packet is sent.
        try {
            Class<?> craftItemStack = Class.forName(
                    "org.bukkit.craftbukkit."
                            + VisibilityManager.nmsVersion
                            + ".inventory.CraftItemStack");
            Object nmsStack = craftItemStack
                    .getMethod("asNMSCopy", ItemStack.class)
                    .invoke(null, item);
            Class<?> nmsItemStack = Class.forName(
                    "net.minecraft.server."
                            + VisibilityManager.nmsVersion
                            + ".ItemStack");
            Class<?> packetEntityEquipment = Class.forName(
                    "net.minecraft.server."
                            + VisibilityManager.nmsVersion
                            + ".PacketPlayOutEntityEquipment");
            Object packet = packetEntityEquipment.getConstructor(int.class, int.class, nmsItemStack).newInstance(target.getEntityId(), slot, nmsStack);
            sendPacket(viewer, packet);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reaches the connection by calling getHandle on the Bukkit player, reading its public
     * playerConnection field and invoking sendPacket with the versioned Packet type; reflective
     * errors propagate to the caller.
     */
    private void sendPacket(
            Player player,
            Object packet)
            throws ClassNotFoundException,
            IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException,
            InvocationTargetException {
        Object handle = player
                .getClass()
                .getMethod("getHandle")
                .invoke(player);
        Field playerConnectionField = handle
                .getClass()
                .getField("playerConnection");
        Object connection = playerConnectionField.get(handle);
        Class<?> packetClass = Class.forName(
                "net.minecraft.server."
                        + VisibilityManager.nmsVersion
                        + ".Packet");
        connection
                .getClass()
                .getMethod("sendPacket", packetClass)
                .invoke(connection, packet);
    }

    /**
     * Shows every online player to every other one and empties both the cache and the
     * blanked-player set, without sending equipment packets.
     */
    public void reset() {
        List<Player> online = new ArrayList<Player>(Bukkit.getOnlinePlayers());
        for (Player viewer : online) {
            if (viewer == null) continue;

            for (Player target : online) {
                if (target == null || viewer == target) continue;
                viewer.showPlayer(target);
            }
        }
        visibilityCache.clear();
        equipmentSentPlayers.clear();
    }
}
