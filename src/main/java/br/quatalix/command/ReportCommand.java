/*
 * Lets a player report another online player to staff by passing the reporter, the target and a
 * free-text reason to the moderation manager, and completes the target name.
 */
package br.quatalix.command;

import br.quatalix.arena.StaffModerationManager;
import br.quatalix.util.ChatUtil;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ReportCommand implements CommandExecutor, TabCompleter {
    private final StaffModerationManager staffModerationManager;

    public ReportCommand(StaffModerationManager staffModerationManager) {
        this.staffModerationManager = staffModerationManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Apenas jogadores.");
            return true;
        }

        Player player = (Player) sender;
        if (!player.hasPermission("rnbw.report.use")) {
            player.sendMessage(ChatUtil.color("&cSem permissao."));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(ChatUtil.color("&cUso: /reportar <jogador> <motivo>"));
            return true;
        }

        // An exact name match is tried first, then a case-insensitive scan of online players.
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

        // Arguments after the name are joined with single spaces, so /reportar Foo voa rapido
        // gives the reason voa rapido.
        StringBuilder reason = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) {
                reason.append(' ');
            }
            reason.append(args[i]);
        }

        staffModerationManager.submitReport(player, target, reason.toString());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("rnbw.report.use")) {
            return Collections.emptyList();
        }
        // Only the first argument, the target name, is completed; the names come from the
        // moderation manager.
        if (args.length == 1) {
            return staffModerationManager.completePlayerNames(args[0]);
        }
        return Collections.emptyList();
    }
}
