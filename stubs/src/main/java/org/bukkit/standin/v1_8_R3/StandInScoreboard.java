// Stand-in server part (not CraftBukkit): scoreboards with objectives, scores and teams, keeping the
// 1.8 length limits (objective/team name 16, display name 32, team prefix/suffix 16, score entry 40).
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<String, StandInObjective>();
    private final Map<String, StandInTeam> teams = new LinkedHashMap<String, StandInTeam>();

    static void checkLength(String what, String value, int max) {
        if (value == null) throw new IllegalArgumentException(what + " cannot be null");
        if (value.length() > max) {
            throw new IllegalArgumentException(what + " '" + value + "' is longer than the limit of " + max + " characters");
        }
    }

    public Objective registerNewObjective(String name, String criteria) throws IllegalArgumentException {
        checkLength("Objective name", name, 16);
        if (criteria == null) throw new IllegalArgumentException("Criteria cannot be null");
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        StandInObjective objective = new StandInObjective(this, name, criteria);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) throws IllegalArgumentException {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        return objectives.get(name);
    }

    public Objective getObjective(DisplaySlot slot) {
        for (StandInObjective objective : objectives.values()) {
            if (objective.slot == slot) return objective;
        }
        return null;
    }

    public void resetScores(String entry) throws IllegalArgumentException {
        if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
        for (StandInObjective objective : objectives.values()) {
            objective.scores.remove(entry);
        }
    }

    public Team getEntryTeam(String entry) throws IllegalArgumentException {
        if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
        for (StandInTeam team : teams.values()) {
            if (team.entries.contains(entry)) return team;
        }
        return null;
    }

    public Team getTeam(String teamName) throws IllegalArgumentException {
        if (teamName == null) throw new IllegalArgumentException("Team name cannot be null");
        return teams.get(teamName);
    }

    /**
     * CraftScoreboard returns an immutable set here, while this stub returns a modifiable copy, so
     * changing it neither fails nor affects the board.
     */
    public Set<Team> getTeams() {
        return new LinkedHashSet<Team>(teams.values());
    }

    public Team registerNewTeam(String name) throws IllegalArgumentException {
        checkLength("Team name", name, 16);
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandInTeam team = new StandInTeam(this, name);
        teams.put(name, team);
        return team;
    }

    /** The sidebar as a player sees it: title first, then lines by score, highest first. */
    public List<String> sidebarLines() {
        List<String> out = new ArrayList<String>();
        StandInObjective objective = (StandInObjective) getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) return out;
        out.add(objective.displayName);
        List<Map.Entry<String, Integer>> scores = new ArrayList<Map.Entry<String, Integer>>(objective.scores.entrySet());
        Collections.sort(scores, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                int c = b.getValue().compareTo(a.getValue());
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        for (Map.Entry<String, Integer> score : scores) {
            Team team = getEntryTeam(score.getKey());
            out.add(team == null ? score.getKey() : team.getPrefix() + score.getKey() + team.getSuffix());
        }
        return out;
    }

    // ------------------------------------------------------------------------------------------

    public static class StandInScoreboardManager implements ScoreboardManager {

        private final StandInScoreboard main = new StandInScoreboard();

        public Scoreboard getMainScoreboard() {
            return main;
        }

        public Scoreboard getNewScoreboard() {
            return new StandInScoreboard();
        }
    }

    // ------------------------------------------------------------------------------------------

    public static class StandInObjective implements Objective {

        private final StandInScoreboard board;
        private final String name;
        private final String criteria;
        private String displayName;
        private DisplaySlot slot;
        private boolean unregistered;
        final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();

        StandInObjective(StandInScoreboard board, String name, String criteria) {
            this.board = board;
            this.name = name;
            this.criteria = criteria;
            this.displayName = name;
        }

        private void check() {
            if (unregistered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        public String getName() {
            check();
            return name;
        }

        public String getDisplayName() throws IllegalStateException {
            check();
            return displayName;
        }

        public void setDisplayName(String displayName) throws IllegalStateException, IllegalArgumentException {
            check();
            checkLength("Display name", displayName, 32);
            this.displayName = displayName;
        }

        /** Like the vanilla board, a slot shows one objective: the one there before loses it. */
        public void setDisplaySlot(DisplaySlot slot) throws IllegalStateException {
            check();
            if (slot != null) {
                for (StandInObjective other : board.objectives.values()) {
                    if (other.slot == slot) other.slot = null;
                }
            }
            this.slot = slot;
        }

        public Score getScore(String entry) throws IllegalArgumentException, IllegalStateException {
            check();
            checkLength("Score", entry, 40);
            return new StandInScore(this, entry);
        }

        public void unregister() {
            check();
            board.objectives.remove(name);
            unregistered = true;
        }
    }

    public static class StandInScore implements Score {

        private final StandInObjective objective;
        private final String entry;

        StandInScore(StandInObjective objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        public void setScore(int score) throws IllegalStateException {
            objective.check();
            objective.scores.put(entry, score);
        }
    }

    // ------------------------------------------------------------------------------------------

    public static class StandInTeam implements Team {

        private final StandInScoreboard board;
        private final String name;
        private String prefix = "";
        private String suffix = "";
        private NameTagVisibility nameTagVisibility = NameTagVisibility.ALWAYS;
        private boolean unregistered;
        final Set<String> entries = new LinkedHashSet<String>();

        StandInTeam(StandInScoreboard board, String name) {
            this.board = board;
            this.name = name;
        }

        private void check() {
            if (unregistered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        public String getName() throws IllegalStateException {
            check();
            return name;
        }

        public String getPrefix() throws IllegalStateException {
            check();
            return prefix;
        }

        public void setPrefix(String prefix) throws IllegalStateException, IllegalArgumentException {
            check();
            checkLength("Prefix", prefix, 16);
            this.prefix = prefix;
        }

        public String getSuffix() throws IllegalStateException {
            check();
            return suffix;
        }

        public void setSuffix(String suffix) throws IllegalStateException, IllegalArgumentException {
            check();
            checkLength("Suffix", suffix, 16);
            this.suffix = suffix;
        }

        public NameTagVisibility getNameTagVisibility() throws IllegalArgumentException {
            check();
            return nameTagVisibility;
        }

        public void setNameTagVisibility(NameTagVisibility visibility) throws IllegalArgumentException {
            check();
            nameTagVisibility = visibility;
        }

        /**
         * CraftTeam returns an immutable set here, while this stub returns a modifiable copy, so
         * changing it neither fails nor affects the team.
         */
        public Set<String> getEntries() throws IllegalStateException {
            check();
            return new LinkedHashSet<String>(entries);
        }

        /** An entry is in one team of a board at a time: adding moves it. */
        public void addEntry(String entry) throws IllegalStateException, IllegalArgumentException {
            check();
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            for (StandInTeam other : board.teams.values()) {
                other.entries.remove(entry);
            }
            entries.add(entry);
        }

        public boolean removeEntry(String entry) throws IllegalStateException, IllegalArgumentException {
            check();
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            return entries.remove(entry);
        }

        public boolean hasEntry(String entry) throws IllegalArgumentException, IllegalStateException {
            check();
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            return entries.contains(entry);
        }

        public void unregister() throws IllegalStateException {
            check();
            board.teams.remove(name);
            unregistered = true;
        }
    }
}
