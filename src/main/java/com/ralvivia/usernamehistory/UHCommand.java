/*
 * Handles the userhistory command, which has two subcommands, setkey and check, and each needs its
 * own permission. The network work is handed to KeyChecker or UsernameDetailsGetter on the proxy's
 * async scheduler, so the command returns at once.
 */
package com.ralvivia.usernamehistory;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class UHCommand extends Command {
	UsernameHistory plugin;
	public  UHCommand(UsernameHistory plugin) {
		super("userhistory");
		this.plugin=plugin;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		// Fewer than two arguments, an unknown subcommand or a missing permission all end
		// silently, with no reply.
		if (args.length>1)
		{
			if (args[0].equalsIgnoreCase("setkey") && sender.hasPermission("mcusernamehistory.setkey"))
			{
				// Only one key check runs at a time; KeyChecker clears checkingkey when it
				// finishes.
				if (plugin.checkingkey)
				{
	        		TextComponent message = new TextComponent("Please wait until we are done checking the last key request.");
	    	        message.setColor(ChatColor.RED);
					sender.sendMessage(message);
					return;
				}
				String tkey=args[1];
				// This is the same 50-character rule that onEnable applies, so a key of the wrong
				// length is rejected locally without contacting the service.
				if (tkey.length()!=50)
				{
	        		TextComponent message = new TextComponent("Auth key invalid. Did you type it in correctly?");
	    	        message.setColor(ChatColor.RED);
					sender.sendMessage(message);
				}
				else
				{
	        		TextComponent message = new TextComponent("Please wait as we validate your key...");
	    	        message.setColor(ChatColor.GOLD);
					sender.sendMessage(message);
					// The flag is set before the task is scheduled, so a second setkey that
					// arrives meanwhile is turned away.
					plugin.checkingkey=true;
					BungeeCord.getInstance().getScheduler().runAsync(plugin, new KeyChecker(plugin,tkey,sender));
					
				}
			}
			else if (args[0].equalsIgnoreCase("check") && sender.hasPermission("mcusernamehistory.checkplayer"))
			{
				if (plugin.invalidkey)
				{
	        		TextComponent message = new TextComponent("Auth key invalid. Please set the key before checking for users.");
	    	        message.setColor(ChatColor.RED);
					sender.sendMessage(message);
				}
				else
				{
					// Drops every character other than letters, digits, '-', '_' and '.', so "Not
					// ch!" becomes "Notch". A name made only of other characters leaves an empty
					// string, which is handled next.
					String playername=args[1].replaceAll("[^-_a-zA-Z0-9.]", "");
					if (playername.equals(""))
					{
		        		TextComponent message = new TextComponent("Please specify a valid player name!");
		    	        message.setColor(ChatColor.RED);
						sender.sendMessage(message);
					}
					else
					{
		        		TextComponent message = new TextComponent("Please wait as we retrieve this user's history...");
		    	        message.setColor(ChatColor.RED);
						sender.sendMessage(message);
						BungeeCord.getInstance().getScheduler().runAsync(plugin, new UsernameDetailsGetter(plugin, playername,sender));
					}
					
				}
			}
		}
	}

}
