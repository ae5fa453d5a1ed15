/*
 * Fires enemy base traps and gives base regeneration during a match. A player inside the base
 * radius of another active team's spawn is recorded in the arena's per-player enemy-base map. Only
 * the first check after entering a new base takes the next trap from that base team's queue and
 * applies it. Leaving the radius clears the entry, so a later entry can fire another trap.
 * loadConfig sets the radius. Until it runs, baseRadius is 0, so only a location exactly at a
 * spawn counts as inside a base.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.CorTime;
import br.quatalix.model.TimeArena;
import br.quatalix.model.TipoTrap;
import br.quatalix.model.UpgradeTipo;
import br.quatalix.util.NmsPackets;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class TrapManager {
    /**
     * Radius in blocks around a team spawn that counts as that team's base; compared squared
     * against distanceSquared.
     */
    private double baseRadius;

    public void loadConfig(FileConfiguration config) {
        // The value is clamped to at least 2 blocks. A missing key gives 8.0, and a configured 1.5
        // becomes 2.0.
        baseRadius = Math.max(2.0D, config.getDouble("partida.traps.raio-base", 8.0D));
    }

    public void checkEnemyBaseTrap(Arena arena, Player player, UpgradeShop upgrades) {
        CorTime own = arena.getTimeJogador().get(player.getUniqueId());
        if (own == null) {
            return;
        }

        TimeArena ownTeam = arena.getTime(own);
        if (ownTeam == null) {
            return;
        }

        CorTime enemy = findEnemyTeam(arena, player.getLocation(), own);
        // The enemy base this player was last recorded inside, or null if none. It is read before
        // the map changes below.
        CorTime known = arena.getBaseInimigaAtual().get(player.getUniqueId());

        // Saiu da base inimiga.
        if (enemy == null) {
            // Dropping the entry is what lets the next entry into any enemy base trigger a trap
            // again.
            arena.getBaseInimigaAtual().remove(player.getUniqueId());
            return;
        }

        // Ainda na mesma base inimiga: nao voltar a disparar trap.
        if (known == enemy) {
            return;
        }

        // Entrou numa nova base inimiga.
        arena.getBaseInimigaAtual().put(player.getUniqueId(), enemy);

        TimeArena victim = arena.getTime(enemy);
        if (victim == null || victim.getTraps().isEmpty()) {
            return;
        }

        // poll removes the head of the queue, so each entry uses up exactly one trap in queue
        // order.
        TipoTrap trap = victim.getTraps().poll();
        if (trap == null) {
            return;
        }

        activateTrap(arena, victim, ownTeam, player, trap, upgrades);
    }

    /**
     * Returns the colour of the first active team, other than own, whose spawn lies within
     * baseRadius of the location. Teams are checked in timesConfigurados order, so overlapping
     * bases resolve to the earlier team. Example: radius 8 gives radiusSq 64, and a player offset
     * 5 and 5 blocks horizontally from a spawn is at 50, which is inside.
     */
    private CorTime findEnemyTeam(Arena arena, Location location, CorTime own) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        double radiusSq = baseRadius * baseRadius;
        for (TimeArena team : arena.timesConfigurados()) {
            if (!team.isAtivoNaPartida() || team.getCor() == own) {
                continue;
            }
            if (team.getSpawn() == null || team.getSpawn().getWorld() == null) {
                continue;
            }
            // Worlds are compared by name first because Bukkit's distanceSquared throws when the
            // two locations are in different worlds.
            if (!team.getSpawn().getWorld().getName().equalsIgnoreCase(location.getWorld().getName())) {
                continue;
            }
            if (team.getSpawn().distanceSquared(location) <= radiusSq) {
                return team.getCor();
            }
        }
        return null;
    }

    /**
     * LENTIDAO, FRAQUEZA and DIE act on every active, online member of the aggressor's whole team,
     * not only the player who entered. The victim team gets the message, and the aggressor always
     * gets the trap name. A constant with no case here only sends the aggressor message.
     */
    private void activateTrap(Arena arena, TimeArena victim, TimeArena aggressorTeam, Player aggressor, TipoTrap trap, UpgradeShop upgrades) {
        switch (trap) {
            case LENTIDAO:
                // Duration is in ticks, and the last two flags mark the effect as ambient and show
                // its particles.
                applyPotionEffect(arena, aggressorTeam, new PotionEffect(PotionEffectType.SLOW, upgrades.getSlowDuration(), upgrades.getSlowAmplifier(), true, true));
                sendTeamMessage(arena, victim, "&eTrap de lentidao ativada.");
                break;
            case FRAQUEZA:
                applyPotionEffect(arena, aggressorTeam, new PotionEffect(PotionEffectType.WEAKNESS, upgrades.getWeaknessDuration(), upgrades.getWeaknessAmplifier(), true, true));
                sendTeamMessage(arena, victim, "&eTrap de fraqueza ativada.");
                break;
            case DIE:
                damageTeam(arena, aggressorTeam, upgrades.getDieDamage());
                playTeamEffects(arena, aggressorTeam);
                sendTeamMessage(arena, victim, "&4DIE ativado! O time inimigo sofreu dano em massa.");
                break;
            case ALARME:
                sendTeamMessage(arena, victim, "&cAlarme! Inimigo detectado na base.");
                playTeamSound(arena, victim, Sound.NOTE_BASS);
                break;
        }
        NmsPackets.sendMessage(aggressor, "&cTrap inimiga ativada: " + trap.name());
    }

    /**
     * Gives short regeneration to members standing within the upgrade's radius of their own spawn,
     * for teams whose REGENERACAO level is above 0. Each effect lasts 60 ticks (3 seconds) and is
     * force-replaced on every call, so it lasts only while the caller keeps running it. Example:
     * radius 10 gives radiusSq 100.
     */
    public void applyRegeneration(Arena arena, UpgradeShop upgrades) {
        int radius = upgrades.getRegenRadius();
        double radiusSq = radius * radius;
        for (TimeArena team : arena.timesConfigurados()) {
            if (!team.isAtivoNaPartida() || team.nivel(UpgradeTipo.REGENERACAO) <= 0 || team.getSpawn() == null) {
                continue;
            }
            for (UUID uuid : team.getMembrosAtivos()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !arena.getJogadores().contains(uuid)) {
                    continue;
                }
                if (!player.getWorld().getName().equalsIgnoreCase(team.getSpawn().getWorld().getName())) {
                    continue;
                }
                if (player.getLocation().distanceSquared(team.getSpawn()) <= radiusSq) {
                    // The last two flags make the effect ambient with particles hidden. The true
                    // argument replaces any regeneration effect the player already has.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 60, upgrades.getRegenLevel(), true, false), true);
                }
            }
        }
    }

    /**
     * This and the helpers below use the same filter: the member must be online and still listed
     * in the arena's players.
     */
    private void applyPotionEffect(Arena arena, TimeArena team, PotionEffect effect) {
        for (UUID uuid : team.getMembrosAtivos()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && arena.getJogadores().contains(uuid)) {
                player.addPotionEffect(effect, true);
            }
        }
    }

    private void damageTeam(Arena arena, TimeArena team, double damage) {
        for (UUID uuid : team.getMembrosAtivos()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && arena.getJogadores().contains(uuid)) {
                // Damage is the upgrade's configured DIE amount, applied with no source entity.
                player.damage(damage);
            }
        }
    }

    private void playTeamEffects(Arena arena, TimeArena team) {
        for (UUID uuid : team.getMembrosAtivos()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && arena.getJogadores().contains(uuid)) {
                player.playSound(player.getLocation(), Sound.ANVIL_LAND, 1.0F, 0.8F);
                player.getWorld().playEffect(player.getLocation(), Effect.MOBSPAWNER_FLAMES, 0);
            }
        }
    }

    private void sendTeamMessage(Arena arena, TimeArena team, String message) {
        for (UUID uuid : team.getMembrosAtivos()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && arena.getJogadores().contains(uuid)) {
                NmsPackets.sendMessage(player, message);
            }
        }
    }

    private void playTeamSound(Arena arena, TimeArena team, Sound sound) {
        for (UUID uuid : team.getMembrosAtivos()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && arena.getJogadores().contains(uuid)) {
                player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
            }
        }
    }
}
