/*
 * Queries over an arena's configured teams. It picks the least-filled active team with room for a
 * joining player, finds a player's team through the arena's player-to-colour map, and collects
 * active teams that still have members.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.TimeArena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class TeamSelector {
    public List<TimeArena> listTeams(Arena arena) {
        return new ArrayList<TimeArena>(arena.timesConfigurados());
    }

    public TimeArena findJoinableTeam(Arena arena) {
        List<TimeArena> teams = this.listTeams(arena);
        // fewest active members first
        Collections.sort(teams, new Comparator<TimeArena>(){

            @Override
            public int compare(TimeArena first, TimeArena second) {
                return Integer.compare(first.getMembrosAtivos().size(), second.getMembrosAtivos().size());
            }
        });
        int limit = arena.getModo().getTamanhoTime();
        for (TimeArena team : teams) {
            // Skips inactive teams and those at the mode's team size. Returns null when none has
            // room.
            if (!team.isAtivoNaPartida() || team.getMembrosAtivos().size() >= limit) continue;
            return team;
        }
        return null;
    }

    public TimeArena teamOfPlayer(Arena arena, UUID jogador) {
        return arena.getTime(arena.getTimeJogador().get(jogador));
    }

    public Collection<TimeArena> activeTeamsWithMembers(Arena arena) {
        ArrayList<TimeArena> result = new ArrayList<TimeArena>();
        for (TimeArena time : arena.timesConfigurados()) {
            if (!time.isAtivoNaPartida() || time.getMembrosAtivos().isEmpty()) continue;
            result.add(time);
        }
        return result;
    }
}
