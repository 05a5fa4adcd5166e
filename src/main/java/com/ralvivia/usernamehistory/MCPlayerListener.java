/*
 * Queues each online-mode login in the plugin's shared playerstosync map, keyed by UUID string
 * with the name as value, for the next sync run, unless the service has put the plugin in
 * check-only mode.
 */
package com.ralvivia.usernamehistory;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class MCPlayerListener implements Listener {
	UsernameHistory plugin;
	public MCPlayerListener(UsernameHistory plugin) {
		this.plugin=plugin;
	}
	@EventHandler
	public void onPlayerJoin(LoginEvent e)
	{
		if (!plugin.checkinonly && e.getConnection().isOnlineMode())
		{
			plugin.playerstosync.put(e.getConnection().getUniqueId().toString(),e.getConnection().getName());
		}
	}

}
