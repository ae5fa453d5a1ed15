/*
 * Reports staff activity to a chat webhook as JSON embed posts. loadConfig must run first: it sets
 * the flags, the URL and the server name, and fills three lower-cased sets for monitored commands,
 * punishment commands and staff permissions, using built-in defaults when a list is missing or
 * empty. logCommand and logPunishment check the flags, the staff test and the URL, then build a
 * Markdown description and hand it to send. send posts it on an asynchronous scheduler task.
 * Failures are only logged as warnings.
 */
package br.quatalix.notify;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import br.quatalix.util.ChatUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffLogWebhook {

    private final JavaPlugin plugin;
    private final Set<String> monitoredCommands = new LinkedHashSet<String>();
    private final Set<String> punishmentCommands = new LinkedHashSet<String>();
    private final Set<String> staffPermissions = new LinkedHashSet<String>();

    private boolean enabled;
    private boolean sendCommands;
    private boolean sendPunishments;
    private String webhookUrl;
    private String serverName;

    public StaffLogWebhook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadConfig(FileConfiguration configuration) {
        // With a null configuration all three flags end up false, so nothing is sent. The default
        // of true applies only when a configuration exists and the key is absent.
        this.enabled = configuration != null && configuration.getBoolean("integracoes.staff-log.ativo", true);
        this.sendCommands = configuration != null && configuration.getBoolean("integracoes.staff-log.enviar-comandos-staff", true);
        this.sendPunishments = configuration != null && configuration.getBoolean("integracoes.staff-log.enviar-punicoes", true);
        this.webhookUrl = trimOrEmpty(configuration == null ? null : configuration.getString("integracoes.staff-log.webhook-url", ""));
        // A blank configured name also falls back to the built-in default, so the embed footer
        // never carries an empty name.
        this.serverName = trimOrEmpty(configuration == null ? null : configuration.getString("branding.servidor", "Nimbora"));
        if (this.serverName.isEmpty()) {
            this.serverName = "Nimbora";
        }

        this.monitoredCommands.clear();
        List<String> monitored = configuration == null
            ? new ArrayList<String>()
            : configuration.getStringList("integracoes.staff-log.comandos-monitorados");
        // An empty list is treated the same as a missing one and replaced by the defaults.
        if (monitored.isEmpty()) {
            monitored.add("/bw");
            monitored.add("/go");
            monitored.add("/reportar");
            monitored.add("/party");
            monitored.add("/sala");
            monitored.add("/menu");
            monitored.add("/stats");
            monitored.add("/gm");
            monitored.add("/l");
            monitored.add("/ban");
            monitored.add("/ac ban");
        }
        for (String command : monitored) {
            // Entries are stored in normalized form: trimmed, lower-cased and stripped of one
            // leading slash. So "/AC Ban" is stored as "ac ban", and blank entries are dropped.
            String value = normalize(command);
            if (!value.isEmpty()) {
                this.monitoredCommands.add(value);
            }
        }

        this.punishmentCommands.clear();
        List<String> punishments = configuration == null
            ? new ArrayList<String>()
            : configuration.getStringList("integracoes.staff-log.comandos-punicao");
        if (punishments.isEmpty()) {
            punishments.add("/ban");
            punishments.add("/ac ban");
        }
        for (String command : punishments) {
            String value = normalize(command);
            if (!value.isEmpty()) {
                this.punishmentCommands.add(value);
            }
        }

        this.staffPermissions.clear();
        List<String> permissions = configuration == null
            ? new ArrayList<String>()
            : configuration.getStringList("integracoes.staff-log.permissoes-staff");
        if (permissions.isEmpty()) {
            permissions.add("rnbw.staff.helper");
            permissions.add("rnbw.staff.mod");
            permissions.add("rnbw.staff.admin");
            permissions.add("rnbw.report.view");
            permissions.add("rnbw.go");
        }
        for (String permission : permissions) {
            if (permission != null && !permission.trim().isEmpty()) {
                // Permissions are trimmed and lower-cased. Duplicates collapse in the set, which
                // keeps the configured order.
                this.staffPermissions.add(permission.trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    public void logCommand(Player player, String rawCommand) {
        if (!this.enabled || !this.sendCommands || player == null || rawCommand == null) {
            return;
        }
        if (!isStaff(player) || this.webhookUrl.isEmpty()) {
            return;
        }

        // The command is matched in normalized form. "/BAN Steve" becomes "ban steve", which
        // matches the "ban" entry through the prefix-plus-space test.
        final String normalized = normalize(rawCommand);
        final boolean monitored = isMonitored(normalized);
        final boolean punishment = isPunishment(normalized);
        // A command is logged if it matches either set.
        if (!monitored && !punishment) {
            return;
        }

        // The target is taken from the raw text, so it keeps its original case.
        final String targetName = extractTarget(rawCommand);
        final boolean hasTarget = targetName != null && !targetName.isEmpty();
        final StringBuilder builder = new StringBuilder();
        builder.append("**Staff:** `").append(escapeMarkdown(player.getName())).append("`\n");
        builder.append("**Comando:** `").append(escapeMarkdown(rawCommand.trim())).append("`\n");
        if (hasTarget) {
            builder.append("**Alvo:** `").append(escapeMarkdown(targetName)).append("`\n");
        }
        builder.append("**Mundo:** `").append(escapeMarkdown(player.getWorld().getName())).append("`");

        // The title and embed colour depend only on whether a target was extracted. "/ac ban
        // Steve" gets the punishment title, while "/bw start" gets the command title.
        send(
            !hasTarget ? "Staff Log - Comando" : "Staff Log - Punicao",
            builder.toString(),
            !hasTarget ? 0xF1C40F : 0xED4245
        );
    }

    public void logPunishment(Player moderator, Player target, String action, String reason, String arena) {
        if (!this.enabled || !this.sendPunishments || moderator == null || target == null) {
            return;
        }
        // The URL is checked again in send, but checking here avoids building a message that would
        // be dropped.
        if (this.webhookUrl.isEmpty() || !isStaff(moderator)) {
            return;
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("**Staff:** `").append(escapeMarkdown(moderator.getName())).append("`\n");
        builder.append("**Acao:** `").append(escapeMarkdown(orDefault(action, "PUNICAO"))).append("`\n");
        builder.append("**Punido:** `").append(escapeMarkdown(target.getName())).append("`\n");
        // Colour codes are stripped from the reason. A null or blank result becomes the
        // not-informed fallback.
        builder.append("**Motivo:** `").append(escapeMarkdown(orDefault(ChatUtil.strip(reason), "Nao informado"))).append("`\n");
        builder.append("**Arena:** `").append(escapeMarkdown(orDefault(arena, "Lobby"))).append("`");
        send("Staff Log - Punicao via Painel", builder.toString(), 0xE74C3C);
    }

    private boolean isMonitored(String normalizedCommand) {
        if (normalizedCommand.isEmpty()) {
            return false;
        }
        for (String monitored : this.monitoredCommands) {
            // A match needs the exact entry or the entry followed by a space. So "l" matches "l"
            // and "l lobby" but not "list".
            if (normalizedCommand.equals(monitored) || normalizedCommand.startsWith(monitored + " ")) {
                return true;
            }
        }
        return false;
    }

    private boolean isPunishment(String normalizedCommand) {
        if (normalizedCommand.isEmpty()) {
            return false;
        }
        for (String punishment : this.punishmentCommands) {
            if (normalizedCommand.equals(punishment) || normalizedCommand.startsWith(punishment + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only two shapes yield a target: "ban <name>" and "ac ban <name>", with the command words
     * compared case-insensitively. Any other input, including too few words, gives an empty
     * string.
     */
    private String extractTarget(String rawCommand) {
        if (rawCommand == null || rawCommand.trim().isEmpty()) {
            return "";
        }

        final String value = rawCommand.trim();
        final String body = value.startsWith("/") ? value.substring(1) : value;
        // Splitting on runs of whitespace turns "/ac   ban  Steve" into ["ac", "ban", "Steve"].
        final String[] parts = body.split("\\s+");
        if (parts.length < 2) {
            return "";
        }

        final String base = parts[0].toLowerCase(Locale.ROOT);
        if ("ban".equals(base)) {
            return parts[1];
        }
        if ("ac".equals(base) && parts.length >= 3 && "ban".equalsIgnoreCase(parts[1])) {
            return parts[2];
        }
        return "";
    }

    private boolean isStaff(Player player) {
        if (player == null) {
            return false;
        }
        // Operators count as staff whatever permissions they hold.
        if (player.isOp()) {
            return true;
        }
        for (String permission : this.staffPermissions) {
            if (player.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private void send(final String title, final String description, final int color) {
        if (this.webhookUrl == null || this.webhookUrl.trim().isEmpty()) {
            return;
        }

        // Runs post on an asynchronous Bukkit task, so the HTTP request and its timeouts do not
        // hold up the caller. The arguments are final so the anonymous Runnable can capture them.
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
            @Override
            public void run() {
                post(title, description, color);
            }
        });
    }

    private void post(String title, String description, int color) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.webhookUrl).openConnection();
            connection.setRequestMethod("POST");
            // Timeouts of 4000 ms each for connect and read bound how long the async task can
            // wait.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            // The JSON is assembled by hand, so every string field goes through escapeJson. The
            // colour is written as a plain decimal number.
            final String payload =
                "{\"username\":\"Nimbora Staff Log\","
                    + "\"embeds\":[{"
                    + "\"title\":\"" + escapeJson(title) + "\","
                    + "\"description\":\"" + escapeJson(description) + "\","
                    + "\"color\":" + color + ","
                    + "\"footer\":{\"text\":\"" + escapeJson(this.serverName) + "\"}"
                    + "}]}";

            final byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } finally {
                // Closing the stream in finally releases it even when the write throws.
                outputStream.close();
            }

            final int code = connection.getResponseCode();
            // getResponseCode completes the exchange. Any status of 300 or above, redirects
            // included, is logged as a failure.
            if (code >= 300) {
                this.plugin.getLogger().warning("Falha ao enviar staff-log webhook: HTTP " + code);
            }
        } catch (Exception ex) {
            this.plugin.getLogger().warning("Falha ao enviar staff-log webhook: " + ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String orDefault(String value, String fallback) {
        // Blank values count as missing, so "  " becomes the fallback, while real values come back
        // trimmed.
        final String trimmed = trimOrEmpty(value);
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    // Zero-width space after '@' keeps Discord from resolving mentions.
    private String escapeMarkdown(String value) {
        final String safe = value == null ? "" : value;
        // Backticks become single quotes, so a value cannot close the inline code span it is
        // wrapped in.
        return safe.replace("`", "'").replace("@", "@\u200B");
    }

    private String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled. Carriage returns are dropped and line feeds become \n escapes.
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "")
            .replace("\n", "\\n");
    }
}
