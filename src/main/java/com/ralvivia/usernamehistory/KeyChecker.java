/*
 * Checks a candidate API key off the command thread. It posts the key to the service's player-sync
 * endpoint, reads the JSON reply through UsernameSenderThread.parseInput and turns the reply's
 * status into one of three chat replies. The plugin's key, invalidkey and checkinonly fields
 * change only when the service accepts the key. checkingkey, which UHCommand sets before
 * scheduling this task, is cleared at the end so another setkey request can be made.
 */
package com.ralvivia.usernamehistory;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

public class KeyChecker implements Runnable {
	UsernameHistory plugin;
	String key;
	CommandSender sender;
	public KeyChecker(UsernameHistory plugin,String key, CommandSender sender) {
		this.plugin=plugin;
		this.key=key;
		this.sender=sender;
	}

	@Override
	public void run() {
		boolean validkey = false;
		boolean connectionsuccess = false;
		StringBuilder builder = new StringBuilder();
		HttpURLConnection con=null;
		try {
			con = (HttpURLConnection)getUrl().openConnection();
        
	        con.setRequestMethod("POST");
	        con.setReadTimeout(15000);
	        con.setConnectTimeout(15000);
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        con.setRequestProperty("User-Agent", "Mozilla/4.0");
	        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				builder.append("apikey="+encode(key));

	        // Content-Length is the builder's character count, which equals the byte count because
	        // URLEncoder output is ASCII.
	        con.setRequestProperty("Content-Length", String.valueOf(builder.length()));
	        con.getOutputStream().write(builder.toString().getBytes());
	        String json=UsernameSenderThread.parseInput(con.getInputStream());
	        if (plugin.debug)
	        {
		        System.out.println("Got content: "+json);
	        }
	        if (!json.equals(""))
	        {
				final JSONParser parser = new JSONParser();   
		        final JSONObject result = (JSONObject)parser.parse(json);
		        // A reply with no status field throws NullPointerException here; the catch below
		        // handles it, and the sender is told the connection failed.
		        String status=result.get("status").toString();
		        // OK and CHECK_ONLY both accept the key. CHECK_ONLY also switches the plugin into
		        // check-only mode. Any other status leaves both flags false.
		        if (status.equalsIgnoreCase("OK"))
		        {
		        	validkey=true;
		        	connectionsuccess=false;
		        }
		        else if (status.equalsIgnoreCase("CHECK_ONLY"))
		        {
		        	plugin.checkinonly=true;
		        	validkey=true;
		        	connectionsuccess=false;
		        }
		        else if (status.equalsIgnoreCase("INVALID_KEY"))
		        {
		        	connectionsuccess=true;
		        	validkey=false;
		        }
	        }
	        else
	        {
	        	//unable to get a connection
	        	connectionsuccess=false;
	        }
			
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (con!=null)
			{
				con.disconnect();
			}
		}
		// An accepted key is saved. A definite INVALID_KEY reply means the key was wrong.
		// Everything else, including timeouts, parse errors and unknown statuses, is reported as a
		// connection problem.
		if (validkey)
		{
			// setKey also writes the key into config.yml on disk.
			plugin.setKey(key);
			plugin.invalidkey=false;
	        TextComponent message = new TextComponent("Auth key set successfully!");
	        message.setColor(ChatColor.DARK_GREEN);
			sender.sendMessage(message);
		}
		else if (connectionsuccess)
		{
			TextComponent message = new TextComponent("Auth key invalid. Did you type it in correctly?");
	        message.setColor(ChatColor.RED);
			sender.sendMessage(message);
			
		}
		else
		{
			TextComponent message = new TextComponent("Unable to connect. Please try again later.");
	        message.setColor(ChatColor.RED);
			sender.sendMessage(message);
		}
		// This runs after both catch blocks, so the next setkey is allowed even when the check
		// failed.
		plugin.checkingkey=false;
	}
    private String encode(String in) throws UnsupportedEncodingException {
        return URLEncoder.encode(in, "UTF-8");
    }
    private URL getUrl() throws Throwable {
        return new URL(plugin.apiurl+"player-sync.php");
    }
}
