/*
 * Guards and adjusts player combat around arenas. Plain damage events are cancelled for players
 * who are inside bounds but not in an arena, and for arena players not playing survival. A
 * player-versus-player hit, including a projectile credited to its shooter, goes through only if
 * neither player is inside bounds, both are in the same arena in EM_JOGO, and their teams differ
 * in colour. Such a hit records the last attacker, scales damage by team upgrades and applies
 * melee knockback. On death, drops are cut down to resource items and the killer is found either
 * directly or from that record. Stats and the shop are updated, and arenaManager.handleKill
 * resolves the kill.
 */
package br.quatalix.abilities;

import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.KnockbackHandler;
import br.quatalix.arena.LevelManager;
import br.quatalix.arena.ShopManager;
import br.quatalix.arena.TeamSelector;
import br.quatalix.arena.UpgradeShop;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.TimeArena;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public class CombatListener implements Listener {

    private final ArenaManager arenaManager;
    private final TeamSelector teamSelector;
    private final UpgradeShop upgradeShop;
    private final ShopManager shopManager;
    private final LevelManager levelManager;
    private final KnockbackHandler knockbackHandler;

    public CombatListener(ArenaManager arenaManager, TeamSelector teamSelector, UpgradeShop upgradeShop,
                          ShopManager shopManager, LevelManager levelManager, KnockbackHandler knockbackHandler) {
        this.arenaManager     = arenaManager;
        this.teamSelector     = teamSelector;
        this.upgradeShop      = upgradeShop;
        this.shopManager      = shopManager;
        this.levelManager     = levelManager;
        this.knockbackHandler = knockbackHandler;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player victim = (Player) e.getEntity();
        // A player in no arena gets no protection here unless isInsideBounds is true for them.
        if (arenaManager.findPlayerArena(victim) == null) {
            if (arenaManager.isInsideBounds(victim)) e.setCancelled(true);
            return;
        }
        // Arena players take damage only while isPlayingSurvival holds; every other state cancels
        // any damage cause.
        if (!arenaManager.isPlayingSurvival(victim)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player victim = (Player) e.getEntity();
        // A null attacker, such as a mob or a projectile fired by a non-player, leaves the event
        // to onEntityDamage.
        Player attacker = resolveAttacker(e.getDamager());
        if (attacker == null) return;

        // Inside bounds, player hits are always cancelled, even between two players of the same
        // running arena.
        if (arenaManager.isInsideBounds(victim) || arenaManager.isInsideBounds(attacker)) {
            e.setCancelled(true); return;
        }

        Arena victimArena   = arenaManager.findPlayerArena(victim);
        Arena attackerArena = arenaManager.findPlayerArena(attacker);

        // Fights between two players outside all arenas are left to other handlers.
        if (victimArena == null && attackerArena == null) return;
        // Covers one player in an arena and the other outside, and players in different arenas.
        if (victimArena == null || attackerArena == null ||
            !arenaManager.isSameArena(victimArena, attackerArena)) {
            e.setCancelled(true); return;
        }

        Arena arena = victimArena;
        if (arena.getEstado() != ArenaEstado.EM_JOGO) { e.setCancelled(true); return; }

        TimeArena attackerTeam = teamSelector.teamOfPlayer(arena, attacker.getUniqueId());
        TimeArena victimTeam = teamSelector.teamOfPlayer(arena, victim.getUniqueId());
        // A player with no team cannot hit or be hit, and players on the same team colour cannot
        // hurt each other.
        if (attackerTeam == null || victimTeam == null) { e.setCancelled(true); return; }
        if (attackerTeam.getCor() == victimTeam.getCor()) { e.setCancelled(true); return; }

        // onPlayerDeath reads this record through buscarUltimoAtacanteValido when getKiller
        // returns null.
        arena.registrarUltimoDano(victim.getUniqueId(), attacker.getUniqueId());

        // The attacker's sharpness bonus is added first, then the victim team's reduction is
        // applied. For example, 6.0 raw damage with a bonus of 1.0 gives 7.0 before reduction. If
        // the reduction leaves 0 or less, 0.1 is set so a hit never deals zero.
        double base   = e.getDamage() + upgradeShop.getSharpnessBonus(attackerTeam);
        double reduced = upgradeShop.reduceDamage(victimTeam, base);
        e.setDamage(Math.max(0.1, reduced));

        // Knockback applies to melee hits only. knockbackHandler may be null.
        if (!(e.getDamager() instanceof Projectile) && knockbackHandler != null) {
            knockbackHandler.applyKnockback(attacker, victim);
        }
    }

    /**
     * Returns the player behind a direct hit or a projectile's shooter, or null otherwise.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player) return (Player) damager;
        if (damager instanceof Projectile) {
            ProjectileSource src = ((Projectile) damager).getShooter();
            if (src instanceof Player) return (Player) src;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();
        Arena arena   = arenaManager.findPlayerArena(player);
        // Deaths outside a running arena keep their normal message and drops.
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO) return;

        e.setDeathMessage(null);

        // Only iron, gold, diamond and emerald stacks are kept. They are copied out before the
        // drop list is cleared and refilled.
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack drop : e.getDrops()) {
            if (drop == null) continue;
            Material type = drop.getType();
            if (type == Material.IRON_INGOT || type == Material.GOLD_INGOT
                    || type == Material.DIAMOND  || type == Material.EMERALD) {
                kept.add(drop.clone());
            }
        }
        e.getDrops().clear();
        e.getDrops().addAll(kept);

        // Sem killer direto: usa o último atacante válido dos últimos 10 segundos.
        Player killer = player.getKiller();
        if (killer == null) {
            UUID lastAttackerId = arena.buscarUltimoAtacanteValido(player.getUniqueId(), 10000L);
            // Bukkit.getPlayer gives null for an offline player, so killer can still be null here.
            if (lastAttackerId != null) killer = Bukkit.getPlayer(lastAttackerId);
        }

        if (shopManager != null) shopManager.onPlayerDeath(player);

        // Estatísticas da partida: só conta abates entre jogadores da mesma arena.
        if (levelManager != null) {
            levelManager.addDeath(player);
            // Self-kills and kills by players outside this arena never count as kills.
            if (killer != null && killer != player) {
                Arena killerArena = arenaManager.findPlayerArena(killer);
                if (killerArena != null && arenaManager.isSameArena(killerArena, arena)) {
                    levelManager.addKill(killer);
                    TimeArena victimTeam = teamSelector.teamOfPlayer(arena, player.getUniqueId());
                    // A kill counts as final only when isCamaViva is false for the victim's team.
                    if (victimTeam != null && !victimTeam.isCamaViva()) {
                        levelManager.addFinalKill(killer);
                    }
                }
            }
        }

        // killer may be null at this point.
        arenaManager.handleKill(player, killer);

        // Clearing after the kill is handled keeps an old attacker record from crediting a later
        // death within the window.
        arena.limparUltimoDano(player.getUniqueId());
    }
}
