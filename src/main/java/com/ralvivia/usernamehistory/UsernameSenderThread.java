/*
 * Runs every minute to report players to the service's player-sync endpoint and to learn the key's
 * status from the reply. Each run lists every online player plus each queued login, moving the
 * queued logins from plugin.playerstosync into sending. After the request, any logins still in
 * sending are put back into the queue, so they survive a failed or rejected run. parseInput is
 * shared with KeyChecker and UsernameDetailsGetter to read response bodies.
 */
package com.ralvivia.usernamehistory;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class UsernameSenderThread implements Runnable {
	UsernameHistory plugin;
	/**
	 * Counts consecutive failed runs. The post-increment test warns on the seventh failure (old
	 * value 6 > 5) and restarts the count, and any non-empty reply resets it.
	 */
	int numoffailedtries=0;
	/** Queued logins taken for the running sync, until the service has taken them. */
	Map<String,String> sending=new HashMap<String,String>();
	public  UsernameSenderThread(UsernameHistory plugin)
	{
		this.plugin=plugin;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		if (plugin.invalidkey)
		{
			return;
		}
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
				builder.append("apikey="+encode(plugin.getKey()));
				// In check-only mode the body is just the key, so nothing is taken from the queue.
				if (!plugin.checkinonly)
				{
					builder.append("&players="+encode(getPlayers()));
				}

	        if (plugin.debug)
	        {
		        // the API key is masked so it never reaches the console
		        System.out.println("Sending content: "+builder.toString().replaceFirst("^apikey=[^&]*", "apikey=***"));
	        }

	        con.setRequestProperty("Content-Length", String.valueOf(builder.length()));
	        con.getOutputStream().write(builder.toString().getBytes());
	        String json=parseInput(con.getInputStream());
	        if (plugin.debug)
	        {
		        System.out.println("Results of username add: "+json);
	        }
	        // An empty body leaves sending untouched, so its logins return to the queue in
	        // finally.
	        if (!json.equals(""))
	        {
				final JSONParser parser = new JSONParser();   
				numoffailedtries=0;
		        final JSONObject result = (JSONObject)parser.parse(json);
		        String status=result.get("status").toString();
		        // Any status other than INVALID_KEY counts as delivered, so the taken logins are
		        // dropped. On INVALID_KEY they are kept so they can be queued again.
		        if (!status.equalsIgnoreCase("INVALID_KEY"))
		        {
		        	sending.clear();
		        }
		        if (!status.equalsIgnoreCase("OK"))
		        {
		        	if (status.equalsIgnoreCase("CHECK_ONLY"))
		        	{
		        		plugin.checkinonly=true;
		        	}
		        	else if (status.equalsIgnoreCase("INVALID_KEY"))
		        	{
		        		// This stops later runs at the top of run until KeyChecker accepts a new
		        		// key.
		        		plugin.invalidkey=true;
		        	}
		        }
	        }
		} catch (SocketTimeoutException e) {
			if (numoffailedtries++>5)
			{
				plugin.getLogger().warning("Timeout, the server didn't respond within the required time. If this keeps happening please file a bug report.");
				numoffailedtries=0;
			}
		} catch (Throwable t) {
			if (numoffailedtries++>5)
			{
				plugin.getLogger().warning("Oops, we didn't get a proper response, we may be doing some maintenance. Please be patient and report this bug if it persists.");
				numoffailedtries=0;
			}
		} finally {
			if (con!=null)
			{
				con.disconnect();
			}
			// Logins the service didn't take are queued again for the next sync.
			for (Map.Entry<String,String> player : sending.entrySet())
			{
				// putIfAbsent keeps any newer name that was queued for the same UUID while this
				// run was in progress.
				plugin.playerstosync.putIfAbsent(player.getKey(),player.getValue());
			}
			sending.clear();
		}
	}

	/**
	 * Builds the comma-separated players list as name|uuid pairs, online players first and then
	 * queued logins, so online Alice with UUID a and queued Bob with UUID b give "Alice|a,Bob|b".
	 * Queued entries it takes are moved into sending.
	 */
	@SuppressWarnings("deprecation")
	private String getPlayers()
	{
		StringBuilder players=new StringBuilder();
		boolean first=true;
		Iterator<ProxiedPlayer> iter = BungeeCord.getInstance().getPlayers().iterator();
		while (iter.hasNext())
		{
			ProxiedPlayer player = iter.next();
			if (!first)
			{
				players.append(",");
			}
			players.append(player.getName()+"|"+player.getUniqueId().toString());
			// Taking an online player's queued entry here stops the second loop from listing the
			// same UUID again, while sending still records it in case it must be queued again.
			String queued=plugin.playerstosync.remove(player.getUniqueId().toString());
			if (queued!=null)
			{
				sending.put(player.getUniqueId().toString(),queued);
			}
			if (first)
				first=false;
		}
		// Removing entries during iteration is allowed because the map is a ConcurrentHashMap,
		// whose iterators do not throw ConcurrentModificationException.
		Iterator<Map.Entry<String,String>> otherplayers=plugin.playerstosync.entrySet().iterator();
		while (otherplayers.hasNext())
		{
			Map.Entry<String,String> player = otherplayers.next();
			if (!first)
			{
				players.append(",");
			}
			players.append(player.getValue()+"|"+player.getKey());
			plugin.playerstosync.remove(player.getKey());
			sending.put(player.getKey(),player.getValue());
			if (first)
				first=false;
		}
		return players.toString();
	}
    private URL getUrl() throws Throwable {
        return new URL(plugin.apiurl+"player-sync.php");
    }
    private String encode(String in) throws UnsupportedEncodingException {
        return URLEncoder.encode(in, "UTF-8");
    }
    /**
     * Reads the whole stream in 1024-byte chunks until read signals the end, decoding each chunk
     * as UTF-8. A stream that ends at once yields an empty string, which callers treat as no
     * reply.
     */
    public static String parseInput(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;

        bytesRead = in.read(buffer);

        final StringBuilder builder = new StringBuilder();

        while (bytesRead > 0) {
            builder.append(new String(buffer, 0, bytesRead, "UTF-8"));
            bytesRead = in.read(buffer);
        }
        return builder.toString();
    }

}
