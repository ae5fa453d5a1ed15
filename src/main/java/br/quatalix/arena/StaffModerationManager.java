/*
 * Runs the staff moderation flow: players file reports against others, and staff with the go
 * permission enter a monitoring session that follows one target and lets them punish through chest
 * menus. Report lists, per-reporter cooldowns and monitoring sessions live only in in-memory maps
 * keyed by UUID. Reasons, actions and limits come from the config in reload(), which should run
 * before use, since until then the limits are zero and the menus have no reasons or actions.
 * startMonitoring saves a StaffWatchSession, switches the staff player to a flying adventure state
 * with two hotbar tools and opens the reason menu. A reason click stores the choice on the
 * session, the action menu then runs the configured commands through applyAction, and
 * stopMonitoring puts the saved state back. Each menu and click handler resolves the target from
 * the session again and ends monitoring if that player is gone.
 */
package br.quatalix.arena;

import br.quatalix.core.PluginConfigManager;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ModerationAction;
import br.quatalix.model.ModerationReason;
import br.quatalix.model.PlayerReport;
import br.quatalix.model.StaffWatchSession;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StaffModerationManager {

    /**
     * Menu titles are these prefixes followed by the target's name; handleMenuClick tells the
     * three menus apart by comparing the color-stripped title against each stripped prefix.
     */
    public static final String titleModeration = ChatUtil.color("&8Moderacao: ");
    public static final String titlePunish = ChatUtil.color("&8Punir: ");
    public static final String titleReports = ChatUtil.color("&8Denuncias: ");

    /**
     * Display names of the two hotbar tools; isModerationItem and handleItemClick recognise the
     * tools by these names alone.
     */
    private static final String punishCenterName = "&cCentral de Punicoes";
    private static final String exitMonitorName = "&eEncerrar Monitoramento";

    /**
     * Twenty-one slots, columns 1 to 7 of rows 1 to 3 in the 54-slot main menu; position i holds
     * the i-th reason in map order, so indexOfReasonSlot(19) returns 7 and selects the eighth
     * reason. Reasons beyond the twenty-first get no slot.
     */
    private static final int[] reasonSlots = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    /**
     * Formats report times for the history menu as hours, minutes and seconds only, in the JVM's
     * default time zone.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.forLanguageTag("pt-BR"));

    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final PluginConfigManager configManager;

    /**
     * Active sessions keyed by the staff player's UUID; a key here is exactly what isMonitoring
     * tests.
     */
    private final Map<UUID, StaffWatchSession> sessions = new HashMap<UUID, StaffWatchSession>();
    /**
     * Reports per target UUID, newest first and trimmed to reportLimit in submitReport; entries
     * are created on first lookup by getReports.
     */
    private final Map<UUID, List<PlayerReport>> reportsByPlayer = new HashMap<UUID, List<PlayerReport>>();
    /**
     * Per-reporter cooldown expiry as epoch milliseconds, not a duration.
     */
    private final Map<UUID, Long> reportCooldowns = new HashMap<UUID, Long>();
    /**
     * Insertion-ordered, so the config's order decides which reasonSlots entry each reason takes;
     * keys are stored lower case.
     */
    private final Map<String, ModerationReason> reasons = new LinkedHashMap<String, ModerationReason>();
    private final Map<String, ModerationAction> actions = new LinkedHashMap<String, ModerationAction>();

    /**
     * Set only by reload(); before that they are zero or false.
     */
    private int cooldownSeconds;
    private int reportLimit;
    private int compassSlot;
    private int exitSlot;
    private boolean invisibleMode;

    public StaffModerationManager(RNBWPlugin plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.configManager = plugin.getConfigLoader();
    }

    public void reload() {
        FileConfiguration config = configManager.getConfig();
        // Config values have floors: a cooldown of 3 becomes 10 seconds and a limit of 2 becomes
        // 5; the tool slots are clamped to the hotbar.
        cooldownSeconds = Math.max(10, config.getInt("moderacao.denuncias.cooldown-segundos", 45));
        reportLimit = Math.max(5, config.getInt("moderacao.denuncias.limite-por-jogador", 12));
        compassSlot = clampSlot(config.getInt("moderacao.staff-mode.bussola-slot", 4));
        exitSlot = clampSlot(config.getInt("moderacao.staff-mode.sair-slot", 8));
        invisibleMode = config.getBoolean("moderacao.staff-mode.invisivel", true);

        loadReasons(config);
        loadActions(config);

        // Reasons and actions were rebuilt from scratch above; each online staff player still
        // monitoring gets the tools again, so new slot settings take effect at once.
        for (UUID uuid : new ArrayList<UUID>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                giveStaffTools(player);
            }
        }
    }

    /**
     * Returns false only for a null player; every rejection is explained to the reporter and
     * returns true, so true means a message was sent, not that a report was stored.
     */
    public boolean submitReport(Player reporter, Player target, String reason) {
        if (reporter == null || target == null) {
            return false;
        }

        if (reporter.getUniqueId().equals(target.getUniqueId())) {
            reporter.sendMessage(ChatUtil.color("&cVoce nao pode se denunciar."));
            return true;
        }

        // A null reason counts as empty; after trimming, fewer than three characters is rejected
        // with the usage text.
        String cleanReason = reason == null ? "" : reason.trim();
        if (cleanReason.length() < 3) {
            reporter.sendMessage(ChatUtil.color("&cUse /reportar <jogador> <motivo>"));
            return true;
        }

        Long cooldownUntil = reportCooldowns.get(reporter.getUniqueId());
        long now = System.currentTimeMillis();
        if (cooldownUntil != null && cooldownUntil.longValue() > now) {
            // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) /
            // 1000 = 2, and 1 ms left gives 1.
            long remaining = Math.max(1L, (cooldownUntil.longValue() - now + 999L) / 1000L);
            reporter.sendMessage(ChatUtil.color("&cAguarde &f" + remaining + "s &cpara denunciar novamente."));
            return true;
        }

        // The arena comes from the target, not the reporter; a target outside any arena is
        // recorded as Lobby.
        Arena arena = arenaManager.findPlayerArena(target);
        String arenaName = arena == null ? "Lobby" : arena.getNome();
        PlayerReport report = new PlayerReport(reporter.getUniqueId(), reporter.getName(),
                target.getUniqueId(), target.getName(), cleanReason, arenaName, now);

        List<PlayerReport> reports = getReports(target.getUniqueId());
        // The new report goes to index 0 and the tail is dropped, so with a limit of 12 the
        // thirteenth report evicts the oldest; resolved reports still count toward the limit.
        reports.add(0, report);
        while (reports.size() > reportLimit) {
            reports.remove(reports.size() - 1);
        }
        // The cooldown starts only once a report is stored; rejected attempts never extend it.
        reportCooldowns.put(reporter.getUniqueId(), Long.valueOf(now + (cooldownSeconds * 1000L)));

        reporter.sendMessage(ChatUtil.color("&aDenuncia enviada contra &f" + target.getName() + "&a. Nossa equipe foi avisada."));
        broadcastReport(report);
        return true;
    }

    /**
     * Returns false only on null input; permission and state failures are told to the staff player
     * and return true.
     */
    public boolean startMonitoring(Player staff, Player target) {
        if (staff == null || target == null) {
            return false;
        }

        if (!canUseGo(staff)) {
            staff.sendMessage(ChatUtil.color("&cSem permissao para usar o /go."));
            return true;
        }

        if (staff.getUniqueId().equals(target.getUniqueId())) {
            staff.sendMessage(ChatUtil.color("&cVoce nao pode se monitorar."));
            return true;
        }

        if (!target.isOnline()) {
            staff.sendMessage(ChatUtil.color("&cEsse jogador nao esta online."));
            return true;
        }

        // Asking for the same target again just reopens the menu; a different target first ends
        // the old session without the silent flag, so the staff player is restored and teleported
        // back before the new session is saved.
        if (isMonitoring(staff)) {
            StaffWatchSession currentSession = sessions.get(staff.getUniqueId());
            if (currentSession != null && currentSession.getTargetId().equals(target.getUniqueId())) {
                openMainMenu(staff);
                return true;
            }
            stopMonitoring(staff, false, null);
        }

        // Arena editing and arena play are ended before the new session is built, so monitoring
        // never starts while the staff player is still in a match.
        arenaManager.endEditSession(staff);
        if (arenaManager.isEditingOrInArena(staff)) {
            arenaManager.leaveArena(staff, true, "&eModo staff ativado.");
        }

        // The session is created before potions, inventory and game mode change, so whatever it
        // reads from the staff player reflects the state before monitoring, which stopMonitoring
        // later restores.
        StaffWatchSession session = new StaffWatchSession(staff, target);
        sessions.put(staff.getUniqueId(), session);

        // Iterates a copy because removing effects while walking the live collection would change
        // it mid-loop.
        for (PotionEffect effect : new ArrayList<PotionEffect>(staff.getActivePotionEffects())) {
            staff.removePotionEffect(effect.getType());
        }
        staff.getInventory().clear();
        staff.getInventory().setArmorContents(null);
        staff.setGameMode(GameMode.ADVENTURE);
        staff.setAllowFlight(true);
        staff.setFlying(true);
        staff.setWalkSpeed(0.2F);
        staff.setFallDistance(0.0F);
        staff.setFoodLevel(20);
        if (staff.getHealth() < staff.getMaxHealth()) {
            staff.setHealth(staff.getMaxHealth());
        }
        if (invisibleMode) {
            // Duration Integer.MAX_VALUE keeps invisibility for the whole session; stopMonitoring
            // removes it along with every other active effect.
            staff.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, true, false));
        }

        giveStaffTools(staff);

        // Makes the staff player and each online player visible to one another, so hiding the
        // staff player rests on the invisibility effect alone.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null) {
                continue;
            }
            staff.showPlayer(online);
            online.showPlayer(staff);
        }

        // Lands one block above the target, facing where the target faces.
        Location teleport = target.getLocation().clone().add(0.0D, 1.0D, 0.0D);
        teleport.setYaw(target.getLocation().getYaw());
        teleport.setPitch(target.getLocation().getPitch());
        staff.teleport(teleport);

        staff.sendMessage(ChatUtil.color("&aMonitorando &f" + target.getName() + "&a. Use a bussola para punicoes."));
        openMainMenu(staff);
        return true;
    }

    /**
     * Returns false when there was no session, so callers may call it unconditionally. The session
     * is removed first, so isMonitoring and giveStaffTools already treat the player as normal
     * during the restore.
     */
    public boolean stopMonitoring(Player staff, boolean silent, String returnMessage) {
        if (staff == null) {
            return false;
        }

        StaffWatchSession session = sessions.remove(staff.getUniqueId());
        if (session == null) {
            return false;
        }

        // Staff-mode items and effects are wiped before the saved ones go back, so nothing from
        // monitoring stays in the restored inventory.
        staff.closeInventory();
        staff.getInventory().clear();
        staff.getInventory().setArmorContents(null);
        for (PotionEffect effect : new ArrayList<PotionEffect>(staff.getActivePotionEffects())) {
            staff.removePotionEffect(effect.getType());
        }
        for (PotionEffect effect : session.getPreviousEffects()) {
            staff.addPotionEffect(effect, true);
        }
        // Contents and armour are set separately, the same split the session holds them in.
        staff.getInventory().setContents(session.getContents());
        staff.getInventory().setArmorContents(session.getArmor());
        staff.setGameMode(session.getPreviousGameMode());
        staff.setAllowFlight(session.isPreviousAllowFlight());
        staff.setFlying(session.isPreviousFlying());
        staff.setWalkSpeed(session.getPreviousWalkSpeed());
        staff.setExp(session.getPreviousExp());
        staff.setLevel(session.getPreviousLevel());
        staff.setFoodLevel(session.getPreviousFoodLevel());
        // Saved health is clamped to 1..max health: a saved 0 restores as 1, and a value above a
        // since-lowered maximum becomes that maximum.
        staff.setHealth(Math.max(1.0D, Math.min(staff.getMaxHealth(), session.getPreviousHealth())));

        // silent only skips this teleport; the state restore and any returnMessage still happen.
        if (session.getReturnLocation() != null && session.getReturnLocation().getWorld() != null && !silent) {
            staff.teleport(session.getReturnLocation());
        }

        staff.updateInventory();
        if (returnMessage != null && !returnMessage.trim().isEmpty()) {
            staff.sendMessage(ChatUtil.color(returnMessage));
        }
        return true;
    }

    public boolean isMonitoring(Player player) {
        return player != null && sessions.containsKey(player.getUniqueId());
    }

    /**
     * Monitoring needs rnbw.go and, when a power hook is active, a power of at least 100.
     */
    public boolean canUseGo(Player player) {
        return hasPower(player, "rnbw.go", 100);
    }

    public boolean isModerationItem(ItemStack item) {
        return ItemBuilder.hasDisplayName(item, punishCenterName) || ItemBuilder.hasDisplayName(item, exitMonitorName);
    }

    /**
     * Returns true only when the item is one of the two tools and was acted on; the compass
     * reopens the main menu and the redstone ends monitoring.
     */
    public boolean handleItemClick(Player player, ItemStack item) {
        if (!isMonitoring(player) || item == null) {
            return false;
        }

        if (ItemBuilder.hasDisplayName(item, punishCenterName)) {
            openMainMenu(player);
            return true;
        }

        if (ItemBuilder.hasDisplayName(item, exitMonitorName)) {
            stopMonitoring(player, false, "&eModo staff encerrado.");
            return true;
        }

        return false;
    }

    /**
     * Returns true for any click in one of the three menus, including empty or unknown slots, and
     * false for other inventories or a player who is not monitoring.
     */
    public boolean handleMenuClick(Player clicker, String title, int rawSlot) {
        if (clicker == null || title == null || !isMonitoring(clicker)) {
            return false;
        }

        if (ChatUtil.strip(title).startsWith(ChatUtil.strip(titleModeration))) {
            return handleReasonClick(clicker, rawSlot);
        }

        if (ChatUtil.strip(title).startsWith(ChatUtil.strip(titlePunish))) {
            return handleActionClick(clicker, rawSlot);
        }

        if (ChatUtil.strip(title).startsWith(ChatUtil.strip(titleReports))) {
            return handleReportsClick(clicker, rawSlot);
        }

        return false;
    }

    /**
     * A monitoring staff player is restored before leaving; dropping the cooldown also means a
     * reporter who leaves and rejoins can report again at once.
     */
    public void onPlayerQuit(Player player) {
        if (player == null) {
            return;
        }
        if (isMonitoring(player)) {
            stopMonitoring(player, false, null);
        }
        reportCooldowns.remove(player.getUniqueId());
    }

    /**
     * Offline staff players are only dropped from the map, since there is no player to apply the
     * saved state to.
     */
    public void stopAllMonitoring() {
        for (UUID uuid : new ArrayList<UUID>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                stopMonitoring(player, false, null);
            } else {
                sessions.remove(uuid);
            }
        }
    }

    /**
     * Matches name prefixes case-insensitively; a null or empty prefix returns every online name,
     * sorted case-insensitively.
     */
    public List<String> completePlayerNames(String prefix) {
        List<String> values = new ArrayList<String>();
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null) {
                continue;
            }
            String name = player.getName();
            if (name.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                values.add(name);
            }
        }
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    /**
     * Slot 45 opens the report history and 53 ends monitoring; other slots map through reasonSlots
     * to a reason, which is stored on the session before the action menu opens. Clicks on borders,
     * info items or unused reason slots do nothing.
     */
    private boolean handleReasonClick(Player staff, int rawSlot) {
        StaffWatchSession session = sessions.get(staff.getUniqueId());
        Player target = getTarget(session);
        if (target == null) {
            staff.closeInventory();
            stopMonitoring(staff, false, "&cO alvo saiu do servidor.");
            return true;
        }

        if (rawSlot == 45) {
            openReportsMenu(staff);
            return true;
        }

        if (rawSlot == 53) {
            stopMonitoring(staff, false, "&eModo staff encerrado.");
            return true;
        }

        int reasonIndex = indexOfReasonSlot(rawSlot);
        if (reasonIndex < 0) {
            return true;
        }

        // Rebuilds the key list in map order so index i matches what openMainMenu placed at
        // reasonSlots[i].
        List<String> reasonKeys = new ArrayList<String>(reasons.keySet());
        if (reasonIndex >= reasonKeys.size()) {
            return true;
        }

        session.setSelectedReasonKey(reasonKeys.get(reasonIndex));
        openActionMenu(staff);
        return true;
    }

    /**
     * Only four fixed keys have buttons, at 10, 12, 14 and 16; an action configured under any
     * other key is loaded but never offered here. Slots 18 and 26 both return to the reason menu.
     */
    private boolean handleActionClick(Player staff, int rawSlot) {
        if (rawSlot == 18 || rawSlot == 26) {
            openMainMenu(staff);
            return true;
        }

        String actionKey = null;
        if (rawSlot == 10) {
            actionKey = "alerta";
        } else if (rawSlot == 12) {
            actionKey = "kick";
        } else if (rawSlot == 14) {
            actionKey = "ban";
        } else if (rawSlot == 16) {
            actionKey = "mute";
        }

        if (actionKey == null) {
            return true;
        }

        ModerationAction action = actions.get(actionKey);
        // Actions the staff player can't apply have no button, so a click on that empty slot is
        // ignored without a message.
        if (action == null || !canApply(staff, action)) {
            return true;
        }

        applyAction(staff, actionKey);
        return true;
    }

    /**
     * Both Voltar at 49 and Fechar at 53 return to the main menu; report items themselves do
     * nothing.
     */
    private boolean handleReportsClick(Player staff, int rawSlot) {
        if (rawSlot == 49 || rawSlot == 53) {
            openMainMenu(staff);
        }
        return true;
    }

    /**
     * With no session or an offline target, the staff player is taken out of monitoring instead of
     * being shown a menu.
     */
    private void openMainMenu(Player staff) {
        StaffWatchSession session = sessions.get(staff.getUniqueId());
        Player target = getTarget(session);
        if (session == null || target == null) {
            if (staff != null) {
                staff.closeInventory();
                stopMonitoring(staff, false, "&cO alvo nao esta mais disponivel.");
            }
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, titleModeration + target.getName());
        // getReports may store an empty list here for a target with no reports yet.
        List<PlayerReport> reports = getReports(target.getUniqueId());

        inventory.setItem(4, ItemBuilder.create(Material.COMPASS,
                "&cAlvo: &f" + target.getName(),
                "&7Mundo: &f" + target.getWorld().getName(),
                "&7Denuncias abertas: &f" + countOpenReports(reports),
                "&7Use os motivos abaixo para agir."));

        inventory.setItem(45, ItemBuilder.create(Material.BOOK_AND_QUILL,
                "&eHistorico de denuncias",
                "&7Clique para ver os ultimos relatos",
                "&7sobre &f" + target.getName() + "&7."));

        inventory.setItem(49, ItemBuilder.create(Material.PAPER,
                "&bModo staff ativo",
                "&7Voce pode interagir com o jogo",
                "&7sem entrar na partida."));

        inventory.setItem(53, ItemBuilder.create(Material.REDSTONE,
                "&eEncerrar Monitoramento",
                "&7Clique para restaurar seu estado."));

        List<String> reasonKeys = new ArrayList<String>(reasons.keySet());
        for (int i = 0; i < reasonKeys.size() && i < reasonSlots.length; i++) {
            ModerationReason reason = reasons.get(reasonKeys.get(i));
            if (reason == null) {
                continue;
            }
            // Copies the reason's lore so the two extra lines don't change the stored list.
            List<String> lore = new ArrayList<String>(reason.getLore());
            lore.add("&8Motivo tecnico: &f" + reason.getKey());
            lore.add("&7Clique para escolher a punicao.");
            inventory.setItem(reasonSlots[i], ItemBuilder.build(reason.getMaterial(), 1, (short) 0,
                    reason.getDisplayName(), lore.toArray(new String[lore.size()])));
        }

        // Places the hotbar tools again each time this menu opens.
        giveStaffTools(staff);
        staff.openInventory(inventory);
    }

    private void openActionMenu(Player staff) {
        StaffWatchSession session = sessions.get(staff.getUniqueId());
        Player target = getTarget(session);
        if (session == null || target == null) {
            stopMonitoring(staff, false, "&cO alvo nao esta mais disponivel.");
            return;
        }

        // The action menu needs a selected reason; without one it falls back to the main menu.
        ModerationReason reason = session.getSelectedReasonKey() == null ? null : reasons.get(session.getSelectedReasonKey());
        if (reason == null) {
            openMainMenu(staff);
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 27, titlePunish + target.getName());
        inventory.setItem(4, ItemBuilder.create(reason.getMaterial(),
                reason.getDisplayName(),
                "&7Selecione a acao para &f" + target.getName(),
                "&7Motivo: &f" + ChatUtil.strip(reason.getDisplayName())));

        // Buttons appear only for actions the staff player may apply, so a lower rank sees gaps
        // among these four slots.
        addActionButton(inventory, staff, 10, "alerta");
        addActionButton(inventory, staff, 12, "kick");
        addActionButton(inventory, staff, 14, "ban");
        addActionButton(inventory, staff, 16, "mute");

        inventory.setItem(18, ItemBuilder.create(Material.ARROW,
                "&eVoltar",
                "&7Retorna ao menu de motivos."));

        inventory.setItem(26, ItemBuilder.create(Material.REDSTONE,
                "&cCancelar",
                "&7Fecha esta tela e volta ao menu anterior."));

        staff.openInventory(inventory);
    }

    private void openReportsMenu(Player staff) {
        StaffWatchSession session = sessions.get(staff.getUniqueId());
        Player target = getTarget(session);
        if (session == null || target == null) {
            stopMonitoring(staff, false, "&cO alvo nao esta mais disponivel.");
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 54, titleReports + target.getName());
        List<PlayerReport> reports = getReports(target.getUniqueId());
        // The list always exists because getReports creates it, so empty means no reports since
        // the server started holding them in memory.
        if (reports.isEmpty()) {
            inventory.setItem(22, ItemBuilder.create(Material.PAPER,
                    "&eNenhuma denuncia registrada",
                    "&7Este jogador ainda nao recebeu",
                    "&7denuncias durante esta sessao."));
        } else {
            int slot = 10;
            int number = 1;
            for (PlayerReport report : reports) {
                // At 44 the fourth row is full: slots 10–16, 19–25, 28–34 and 37–43 give at most
                // 28 reports, numbered newest first.
                if (slot >= 44) {
                    break;
                }
                List<String> lore = new ArrayList<String>();
                lore.add("&7Reporter: &f" + report.getReporterName());
                lore.add("&7Arena: &f" + report.getArenaName());
                lore.add("&7Horario: &f" + timeFormat.format(new Date(report.getCreatedAt())));
                lore.add("&7Status: " + (report.isResolved() ? "&aResolvida" : "&cAberta"));
                lore.add("");
                lore.add("&f" + report.getReason());
                inventory.setItem(slot, ItemBuilder.create(Material.PAPER,
                        "&cDenuncia #" + number++,
                        lore.toArray(new String[lore.size()])));
                slot++;
                // skip the border columns so reports stay inside the framed area
                if (slot == 17) {
                    slot = 19;
                } else if (slot == 26) {
                    slot = 28;
                } else if (slot == 35) {
                    slot = 37;
                }
            }
        }

        inventory.setItem(49, ItemBuilder.create(Material.ARROW,
                "&eVoltar",
                "&7Retorna ao menu de moderacao."));
        inventory.setItem(53, ItemBuilder.create(Material.REDSTONE,
                "&cFechar",
                "&7Retorna ao menu principal."));
        staff.openInventory(inventory);
    }

    private void applyAction(Player staff, String actionKey) {
        StaffWatchSession session = sessions.get(staff.getUniqueId());
        Player target = getTarget(session);
        if (session == null || target == null) {
            stopMonitoring(staff, false, "&cO alvo nao esta mais disponivel.");
            return;
        }

        // The reason comes from the session and the action from its lower-cased key; permission is
        // checked again at the moment of use, and a failure messages the staff player and reopens
        // the action menu.
        ModerationReason reason = session.getSelectedReasonKey() == null ? null : reasons.get(session.getSelectedReasonKey());
        ModerationAction action = actionKey == null ? null : actions.get(actionKey.toLowerCase(Locale.ROOT));
        if (reason == null || action == null) {
            openMainMenu(staff);
            return;
        }

        if (!canApply(staff, action)) {
            staff.sendMessage(ChatUtil.color("&cSeu cargo nao pode aplicar essa punicao."));
            openActionMenu(staff);
            return;
        }

        // The target's arena at punishment time, or Lobby, feeds %arena% and the staff log.
        String arenaName = "Lobby";
        Arena arena = arenaManager.findPlayerArena(target);
        if (arena != null) {
            arenaName = arena.getNome();
        }

        // Each configured line is expanded, then sent or run: a line starting with "[staff] " or
        // "[target] " is sent as chat with that prefix cut (8 and 9 characters), and any other
        // line runs as the console with one leading slash removed. Blank lines are skipped.
        for (String command : action.getCommands()) {
            if (command == null || command.trim().isEmpty()) {
                continue;
            }

            String commandLine = replacePlaceholders(command, staff, target, reason, arenaName);
            if (commandLine.startsWith("[staff] ")) {
                staff.sendMessage(ChatUtil.color(commandLine.substring(8)));
                continue;
            }
            if (commandLine.startsWith("[target] ")) {
                target.sendMessage(ChatUtil.color(commandLine.substring(9)));
                continue;
            }

            if (commandLine.startsWith("/")) {
                commandLine = commandLine.substring(1);
            }
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandLine);
        }

        // The log call is skipped when the plugin has no staff log service.
        if (plugin.getStaffLogService() != null) {
            plugin.getStaffLogService().logPunishment(staff, target,
                    ChatUtil.strip(action.getDisplayName()),
                    ChatUtil.strip(reason.getDisplayName()),
                    arenaName);
        }

        // Reports are resolved only after the commands ran, so %reports% in those commands counts
        // the open reports before this punishment; the reopened main menu then shows zero open.
        resolveReports(target.getUniqueId());
        broadcastPunishment(staff, target, reason, action);
        openMainMenu(staff);
    }

    /**
     * Reaches only players who pass canViewReports, the same audience as new reports.
     */
    private void broadcastPunishment(Player staff, Player target, ModerationReason reason, ModerationAction action) {
        String message = "&8[&cStaff&8] &f" + staff.getName()
                + " &7aplicou &f" + ChatUtil.strip(action.getDisplayName())
                + " &7em &f" + target.getName()
                + " &7por &f" + ChatUtil.strip(reason.getDisplayName()) + "&7.";

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !canViewReports(online)) {
                continue;
            }
            online.sendMessage(ChatUtil.color(message));
        }
    }

    /**
     * Each viewer gets the report plus a /go hint; when no viewer is online, the report is written
     * to the plugin log instead.
     */
    private void broadcastReport(PlayerReport report) {
        String reportMessage = "&8[&cDenuncia&8] &f" + report.getReporterName()
                + " &7reportou &f" + report.getTargetName()
                + " &7por &f" + report.getReason()
                + " &8(&f" + report.getArenaName() + "&8)";
        String goHintMessage = "&7Use &f/go " + report.getTargetName() + " &7para acompanhar.";

        boolean delivered = false;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !canViewReports(online)) {
                continue;
            }
            online.sendMessage(ChatUtil.color(reportMessage));
            online.sendMessage(ChatUtil.color(goHintMessage));
            delivered = true;
        }

        if (!delivered) {
            plugin.getLogger().info("[REPORT] " + report.getReporterName() + " -> " + report.getTargetName() + " :: " + report.getReason());
        }
    }

    /**
     * Does nothing for players not monitoring, so reload() and menu opens can call it freely; it
     * overwrites whatever sits in the two configured slots.
     */
    private void giveStaffTools(Player staff) {
        if (staff == null || !isMonitoring(staff)) {
            return;
        }

        staff.getInventory().setItem(compassSlot,
                ItemBuilder.create(Material.COMPASS,
                        punishCenterName,
                        "&7Abre o painel de punicoes",
                        "&7e denuncias do alvo monitorado."));

        staff.getInventory().setItem(exitSlot,
                ItemBuilder.create(Material.REDSTONE,
                        exitMonitorName,
                        "&7Restaura seu estado normal",
                        "&7e fecha o modo staff."));

        staff.updateInventory();
    }

    /**
     * Null for a missing session or an offline target; callers treat null as the end of
     * monitoring.
     */
    private Player getTarget(StaffWatchSession session) {
        if (session == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(session.getTargetId());
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Creates and stores an empty list on a miss, so the list returned is the live one
     * submitReport adds to.
     */
    private List<PlayerReport> getReports(UUID targetId) {
        List<PlayerReport> reports = reportsByPlayer.get(targetId);
        if (reports == null) {
            reports = new ArrayList<PlayerReport>();
            reportsByPlayer.put(targetId, reports);
        }
        return reports;
    }

    private int countOpenReports(List<PlayerReport> reports) {
        int open = 0;
        for (PlayerReport report : reports) {
            if (!report.isResolved()) {
                open++;
            }
        }
        return open;
    }

    /**
     * Marks every stored report for the target resolved; the reports stay in the list and keep
     * their place.
     */
    private void resolveReports(UUID targetId) {
        List<PlayerReport> reports = reportsByPlayer.get(targetId);
        if (reports == null) {
            return;
        }
        for (PlayerReport report : reports) {
            report.setResolved(true);
        }
    }

    /**
     * Replaces in order; %reason% can't match inside %reason_key% because an underscore follows
     * "reason" there, not a percent sign. %reports% is the open count at expansion time.
     */
    private String replacePlaceholders(String command, Player staff, Player target, ModerationReason reason, String arenaName) {
        return command
                .replace("%staff%", staff.getName())
                .replace("%target%", target.getName())
                .replace("%reason%", ChatUtil.strip(reason.getDisplayName()))
                .replace("%reason_key%", reason.getKey())
                .replace("%arena%", arenaName)
                .replace("%reports%", String.valueOf(countOpenReports(getReports(target.getUniqueId()))));
    }

    /**
     * Either permission qualifies, each with a power floor of 100 when the hook is active.
     */
    private boolean canViewReports(Player player) {
        return hasPower(player, "rnbw.report.view", 100) || hasPower(player, "rnbw.go", 100);
    }

    /**
     * Linear search over the 21 slots; -1 for borders, info items and anything outside the grid.
     */
    private int indexOfReasonSlot(int rawSlot) {
        for (int i = 0; i < reasonSlots.length; i++) {
            if (reasonSlots[i] == rawSlot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps tool slots on the hotbar, 0 to 8: a configured 12 becomes 8 and -1 becomes 0.
     */
    private int clampSlot(int slot) {
        if (slot < 0) {
            return 0;
        }
        if (slot > 8) {
            return 8;
        }
        return slot;
    }

    /**
     * Falls back to the six built-in reasons only when the section is missing or has no keys. Keys
     * are lower-cased, so keys differing only in case overwrite one another and the last one read
     * wins.
     */
    private void loadReasons(FileConfiguration config) {
        reasons.clear();
        ConfigurationSection section = config.getConfigurationSection("moderacao.motivos");
        if (section == null || section.getKeys(false).isEmpty()) {
            addDefaultReasons();
            return;
        }

        for (String key : section.getKeys(false)) {
            String base = "moderacao.motivos." + key + ".";
            // A missing or unknown material gives paper, and a missing nome shows the key in
            // white.
            Material material = parseMaterial(config.getString(base + "material"), Material.PAPER);
            String displayName = config.getString(base + "nome", "&f" + key);
            List<String> lore = config.getStringList(base + "lore");
            reasons.put(key.toLowerCase(Locale.ROOT), new ModerationReason(
                    key.toLowerCase(Locale.ROOT), displayName, material, lore));
        }

        if (reasons.isEmpty()) {
            addDefaultReasons();
        }
    }

    /**
     * Follows the same rules as loadReasons; permissao and min-power-level default by key through
     * defaultPermission and defaultPowerLevel, and a negative level becomes 0, which turns the
     * power check off for that action.
     */
    private void loadActions(FileConfiguration config) {
        actions.clear();
        ConfigurationSection section = config.getConfigurationSection("moderacao.acoes");
        if (section == null || section.getKeys(false).isEmpty()) {
            addDefaultActions();
            return;
        }

        for (String key : section.getKeys(false)) {
            String base = "moderacao.acoes." + key + ".";
            Material material = parseMaterial(config.getString(base + "material"), Material.PAPER);
            String displayName = config.getString(base + "nome", "&f" + key);
            List<String> lore = config.getStringList(base + "lore");
            List<String> commands = config.getStringList(base + "comandos");
            String permission = config.getString(base + "permissao", defaultPermission(key));
            int minPowerLevel = Math.max(0, config.getInt(base + "min-power-level", defaultPowerLevel(key)));
            actions.put(key.toLowerCase(Locale.ROOT), new ModerationAction(
                    key.toLowerCase(Locale.ROOT), displayName, material, lore, commands, permission, minPowerLevel));
        }

        if (actions.isEmpty()) {
            addDefaultActions();
        }
    }

    /**
     * Six reasons, which fill reasonSlots 10 to 15 in this order.
     */
    private void addDefaultReasons() {
        addReason("cheats", "&cUso de trapaças", Material.DIAMOND_SWORD, "&7KillAura, Reach, Fly,", "&7Scaffold, AutoClick e afins.");
        addReason("nick_inapropriado", "&eNick inapropriado", Material.NAME_TAG, "&7Nick ofensivo, inadequado", "&7ou tentando se passar por staff.");
        addReason("skin_inapropriada", "&6Skin inapropriada", Material.LEATHER_CHESTPLATE, "&7Skin ofensiva, apelativa", "&7ou proibida pela rede.");
        addReason("chat_toxico", "&aChat toxico", Material.BOOK, "&7Ofensas, flood, provocacao", "&7e comportamento abusivo.");
        addReason("abuso_bug", "&bAbuso de bugs", Material.REDSTONE, "&7Exploracao de falhas, duplicacao", "&7ou vantagem indevida.");
        addReason("teaming", "&dTeaming indevido", Material.CHAINMAIL_CHESTPLATE, "&7Alianca proibida entre times", "&7ou combinacao irregular.");
    }

    /**
     * Defaults are keyed to the four buttons handleActionClick knows; alerta and mute only send
     * chat through the [target] and [staff] prefixes, while kick and ban run console commands.
     */
    private void addDefaultActions() {
        addAction("alerta", "&aAdvertir", Material.PAPER,
                new String[]{"&7Envia um aviso administrativo", "&7sem remover o jogador."},
                new String[]{"[target] &cVoce foi advertido por &f%reason%&c.", "[staff] &aAdvertencia enviada para &f%target%&a."},
                "rnbw.punish.warn", 200);

        addAction("kick", "&eKickar", Material.LEATHER_BOOTS,
                new String[]{"&7Remove o jogador imediatamente", "&7do servidor."},
                new String[]{"kick %target% %reason%"},
                "rnbw.punish.kick", 200);

        addAction("ban", "&cBanir", Material.BARRIER,
                new String[]{"&7Aplica banimento imediato", "&7pelo console do servidor."},
                new String[]{"ban %target% %reason%"},
                "rnbw.punish.ban", 200);

        addAction("mute", "&6Mutar Temporariamente", Material.BOOK_AND_QUILL,
                new String[]{"&7Integre aqui o seu plugin", "&7de mute temporario editando a config."},
                new String[]{"[staff] &eConfigure moderacao.acoes.mute.comandos para integrar com seu sistema de mute temporario."},
                "rnbw.punish.mute.temp", 100);
    }

    /**
     * Default keys are already lower case, so they match the keys loadReasons would produce.
     */
    private void addReason(String key, String name, Material material, String... lore) {
        List<String> loreList = new ArrayList<String>();
        Collections.addAll(loreList, lore);
        reasons.put(key, new ModerationReason(key, name, material, loreList));
    }

    private void addAction(String key, String name, Material material, String[] lore, String[] commands, String permission, int minimumPowerLevel) {
        List<String> loreList = new ArrayList<String>();
        List<String> commandList = new ArrayList<String>();
        Collections.addAll(loreList, lore);
        Collections.addAll(commandList, commands);
        actions.put(key, new ModerationAction(key, name, material, loreList, commandList, permission, minimumPowerLevel));
    }

    /**
     * Trims and upper-cases before Material.matchMaterial; blank or unmatched values return the
     * fallback.
     */
    private Material parseMaterial(String rawValue, Material fallback) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return fallback;
        }
        Material material = Material.matchMaterial(rawValue.trim().toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }

    /**
     * Leaves the slot empty when the action isn't loaded or the staff player can't apply it.
     */
    private void addActionButton(Inventory inventory, Player staff, int slot, String actionKey) {
        ModerationAction action = actions.get(actionKey);
        if (action == null) {
            return;
        }

        if (!canApply(staff, action)) {
            return;
        }

        inventory.setItem(slot, ItemBuilder.build(action.getMaterial(), 1, (short) 0,
                action.getDisplayName(), action.getLore().toArray(new String[action.getLore().size()])));
    }

    /**
     * False for null input; otherwise the action's own permission and power floor decide.
     */
    private boolean canApply(Player player, ModerationAction action) {
        if (player == null || action == null) {
            return false;
        }
        return hasPower(player, action.getPermission(), action.getMinimumPowerLevel());
    }

    /**
     * Op or the bypass permission passes outright. A null or blank permission counts as granted;
     * otherwise a Bukkit permission or the rank permission check from getProgressaoManager() must
     * grant it. The power floor comes last: with an active hook, a player holding rnbw.punish.ban
     * at power 150 fails the default floor of 200.
     */
    private boolean hasPower(Player player, String permission, int minimumPowerLevel) {
        if (player == null) {
            return false;
        }
        if (player.isOp() || player.hasPermission("rntags.admin.bypass-power")) {
            return true;
        }

        boolean allowed = permission == null || permission.trim().isEmpty();
        if (!allowed) {
            allowed = player.hasPermission(permission);
            if (!allowed && plugin.getProgressaoManager() != null) {
                allowed = plugin.getProgressaoManager().hasRankPermission(player, permission);
            }
        }
        if (!allowed) {
            return false;
        }

        if (minimumPowerLevel <= 0) {
            return true;
        }

        // No manager, no hook, or an inactive hook means the power floor is not enforced at all.
        if (plugin.getProgressaoManager() == null || plugin.getProgressaoManager().getPowerHook() == null) {
            return true;
        }
        if (!plugin.getProgressaoManager().getPowerHook().ativo()) {
            return true;
        }
        return plugin.getProgressaoManager().getPowerHook().poder(player) >= minimumPowerLevel;
    }

    /**
     * Used only when an action omits permissao; an unknown key falls back to rnbw.go.
     */
    private String defaultPermission(String actionKey) {
        String normalized = actionKey == null ? "" : actionKey.trim().toLowerCase(Locale.ROOT);
        if ("alerta".equals(normalized)) {
            return "rnbw.punish.warn";
        }
        if ("kick".equals(normalized)) {
            return "rnbw.punish.kick";
        }
        if ("ban".equals(normalized)) {
            return "rnbw.punish.ban";
        }
        if ("mute".equals(normalized)) {
            return "rnbw.punish.mute.temp";
        }
        return "rnbw.go";
    }

    /**
     * Mute gets 100 and every other key 200, matching the built-in actions.
     */
    private int defaultPowerLevel(String actionKey) {
        String normalized = actionKey == null ? "" : actionKey.trim().toLowerCase(Locale.ROOT);
        if ("mute".equals(normalized)) {
            return 100;
        }
        return 200;
    }
}
