/*
 * Runs the bank command. With no arguments, a player sender gets the main menu. Any argument
 * requires the midelin.admin permission, and the first word picks a subcommand: rollback opens
 * page 0 of the player list, blacklist and unblacklist set a player's flag through the blacklist
 * manager, and reload re-reads configuration, messages and trust data. Every branch returns true,
 * so wrong input is answered with the plugin's own messages rather than the server's usage line.
 */
package cz.midelin.command;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.MessageManager;
import cz.midelin.gui.MainGUI;
import cz.midelin.gui.RollbackPlayerGUI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BankCommand implements CommandExecutor {

    private final MideLinPlugin plugin;

    public BankCommand(MideLinPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager msg = plugin.getMessageManager();
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(msg.getPrefixed("command.players_only"));
                return true;
            }
            new MainGUI(player).open();
            return true;
        }

        // This is checked before the switch, so a non-admin gets the no-permission message even
        // for an unknown subcommand. The bare command stays open to everyone.
        if (!sender.hasPermission("midelin.admin")) {
            sender.sendMessage(msg.getPrefixed("command.no_permission"));
            return true;
        }

        // The first word is lowercased, so any capitalisation selects the same case, and the arrow
        // cases never fall through.
        switch (args[0].toLowerCase()) {
            case "rollback" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(msg.getPrefixed("command.players_only"));
                    return true;
                }
                // The list is fetched once here, and the menu's paging arrows pass the same list
                // along.
                new RollbackPlayerGUI(player, plugin.getDatabase().getPlayersWithTransactions(), 0).open();
            }
            case "blacklist", "unblacklist" -> {
                if (args.length < 2) {
                    sender.sendMessage(msg.getPrefixed("command.usage"));
                    return true;
                }
                boolean blacklist = args[0].equalsIgnoreCase("blacklist");
                // The target is looked up by the name as typed, and the confirmation repeats
                // args[1] as given. Any words after it are ignored.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                plugin.getBlacklistManager().setBlacklisted(target.getUniqueId(), blacklist, sender.getName());
                sender.sendMessage(msg.getPrefixed(blacklist ? "command.blacklist_added" : "command.blacklist_removed",
                        MessageManager.tag("player", args[1])));
            }
            case "reload" -> {
                plugin.getConfigManager().reload();
                plugin.getMessageManager().reload();
                plugin.getTrustManager().reload();
                sender.sendMessage(msg.getPrefixed("command.reloaded"));
            }
            default -> sender.sendMessage(msg.getPrefixed("command.usage"));
        }
        return true;
    }
}
