/*
 * Plugin entry point that holds the state shared by the command, the listener and the tasks: the
 * API key, the service URL, the debug flag, the queue of logins to sync and the flags that record
 * the key's status. onEnable loads config.yml, marks the key invalid unless it is 50 characters
 * long, then registers UHCommand and MCPlayerListener and starts the repeating
 * UsernameSenderThread. setKey writes an accepted key back to config.yml through saveConfig.
 */
package com.ralvivia.usernamehistory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class UsernameHistory extends Plugin {
	/**
	 * Holds the logins waiting to be sent, keyed by UUID string with the player name as value. The
	 * login listener fills it and the sync task drains it, on different threads.
	 */
	ConcurrentHashMap<String,String> playerstosync=new ConcurrentHashMap<String,String>();
	String key="";
	/**
	 * Set when the service answers CHECK_ONLY. From then on logins are not queued and the sync
	 * sends only the key.
	 */
	boolean checkinonly=false;
	/**
	 * While this is true the sync task does nothing and check requests are refused; KeyChecker
	 * clears it when a key is accepted.
	 */
	boolean invalidkey=false;
	private Configuration config;
	boolean checkingkey=false;
	boolean debug=false;
	String apiurl="https://namelookup.example/";

	@Override
	public void onDisable() {

	}

	@Override
	public void onEnable() {
		File configfile=new File(getDataFolder().toString()+"/config.yml");
		this.config=loadYamlFile(configfile);
	    // Each setting keeps the field's default when config.yml lacks it.
	    key=config.getString("apikey",key);
	    debug=config.getBoolean("debug", debug);
	    apiurl=config.getString("apiurl", apiurl);
		if (key.length()!=50)
		{
			invalidkey=true;
		}
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new UHCommand(this));
		ProxyServer.getInstance().getPluginManager().registerListener(this, new MCPlayerListener(this));
		// The first sync runs after 3 seconds, then every 60 seconds.
		ProxyServer.getInstance().getScheduler().schedule(this, new UsernameSenderThread(this),3,60,TimeUnit.SECONDS);
	}
	protected String getKey()
	{
		return this.key;
	}
	protected void setKey(String key)
	{
		this.key=key;
		config.set("apikey",key);
		saveConfig();
	}
	   public void saveConfig()
	   {
		   try {
				if(!getDataFolder().exists()) {
					   getDataFolder().mkdirs();
				   }
			   ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(getDataFolder(),"config.yml"));
		   } catch (IOException e) {
			e.printStackTrace();
		   }
		  
	 }
	   /**
	    * Returns the parsed file, or an empty configuration loaded from an empty string when the
	    * file does not exist. A load error is printed and null is returned.
	    */
	   public static Configuration loadYamlFile(File file) {
		      Configuration config = null;
		      if (file.exists()) {
		         try {
		            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		         } catch (Exception e) {
		            e.printStackTrace();
		         }
		      } else {
		         try {
		            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load("");
		         } catch (Exception e) {
		            e.printStackTrace();
		         }
		      }

		      return config;
		   }
}
