// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
