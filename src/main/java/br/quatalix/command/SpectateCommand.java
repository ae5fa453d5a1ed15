/*
 * Lets staff start monitoring an online player, or stop with the keyword sair or off, through the
 * moderation manager; access for both the command and tab completion goes through canUseGo.
 * Completion offers the keywords plus player names, filtered by prefix.
 */
package br.quatalix.command;

import br.quatalix.arena.StaffModerationManager;
import br.quatalix.util.ChatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SpectateCommand implements CommandExecutor, TabCompleter {
    private final StaffModerationManager staffModerationManager;

    public SpectateCommand(StaffModerationManager staffModerationManager) {
        this.staffModerationManager = staffModerationManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Apenas jogadores.");
            return true;
        }
        Player player = (Player) sender;
        if (!staffModerationManager.canUseGo(player)) {
            player.sendMessage(ChatUtil.color("&cSem permissao."));
            return true;
        }
        if (args.length == 0) {
            player.sendMessage(ChatUtil.color("&cUso: /go <jogador> &7ou &f/go sair"));
            return true;
        }
        // Either keyword, in any case, ends monitoring; when stopMonitoring returns false the
        // player is told they were not monitoring anyone.
        if ("sair".equalsIgnoreCase(args[0]) || "off".equalsIgnoreCase(args[0])) {
            if (!staffModerationManager.stopMonitoring(player, false, "&eModo staff encerrado.")) {
                player.sendMessage(ChatUtil.color("&cVoce nao esta monitorando nenhum jogador."));
            }
            return true;
        }
        // The keywords are checked first, so any other first argument is treated as a player name:
        // exact match, then a case-insensitive scan of online players.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().equalsIgnoreCase(args[0])) {
                    target = online;
                    break;
                }
            }
        }
        if (target == null) {
            player.sendMessage(ChatUtil.color("&cJogador nao encontrado."));
            return true;
        }
        staffModerationManager.startMonitoring(player, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player) || !staffModerationManager.canUseGo((Player) sender)) {
            return Collections.emptyList();
        }
        // The two keywords come before the player names, so they appear first in the list.
        if (args.length == 1) {
            List<String> values = new ArrayList<>();
            values.add("sair");
            values.add("off");
            values.addAll(staffModerationManager.completePlayerNames(args[0]));
            return filterCompletions(args[0], values);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps values whose lowercase form starts with the lowercase input, in their original order,
     * dropping nulls and repeated values; a null input matches everything. Input o gives off plus
     * any names starting with o.
     */
    private List<String> filterCompletions(String input, List<String> values) {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized) && !matches.contains(value)) {
                matches.add(value);
            }
        }
        return matches;
    }
}
