/*
 * Looks up one player's name history off the command thread. It posts the stored key and the
 * player name to the player-api endpoint, parses the JSON reply and sends the requesting sender
 * either a formatted report or an error line. A reply that carries a status field is treated as an
 * error and ends the run. Otherwise the fields PlayerName, uuid, LastSeen, FavoriteServer,
 * RequestsLeft and PastNames are read and sent as chat lines. Any exception, including a timeout
 * or a reply of an unexpected shape, is reported as a connection failure, and an opened connection
 * is disconnected in finally.
 */
package com.ralvivia.usernamehistory;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

public class UsernameDetailsGetter implements Runnable {
	UsernameHistory plugin;
	String playername;
	CommandSender sender;
	public UsernameDetailsGetter(UsernameHistory plugin, String playername,CommandSender sender)
	{
		this.plugin=plugin;
		this.playername=playername;
		this.sender=sender;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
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
				// The body is form-encoded, as in apikey=<key>&player=Notch, and both values are
				// URL-encoded as UTF-8.
				builder.append("&player="+encode(playername));

	        if (plugin.debug)
	        {
		        // the API key is masked so it never reaches the console
		        System.out.println("Sending content: "+builder.toString().replaceFirst("^apikey=[^&]*", "apikey=***"));
	        }

	        // The character count equals the byte count here because the URL-encoded body is pure
	        // ASCII.
	        con.setRequestProperty("Content-Length", String.valueOf(builder.length()));
	        con.getOutputStream().write(builder.toString().getBytes());
	        String json=UsernameSenderThread.parseInput(con.getInputStream());
	        if (plugin.debug)
	        {
		        System.out.println("Got content for user: "+json);
	        }
	        // parseInput returns an empty string when the service sends no body, and that is
	        // treated as a failed connection.
	        if (json.equals(""))
	        {
        		TextComponent message = new TextComponent("Unable to connect. Please try again later.");
    	        message.setColor(ChatColor.RED);
    			sender.sendMessage(message);
    			return;
	        }
	        final JSONParser parser = new JSONParser();   
	        final JSONObject result = (JSONObject)parser.parse(json);
	        // A status field marks an error reply. A status that none of the branches below names
	        // ends the run without any message.
	        if (result.get("status")!=null)
	        {
		        String status=result.get("status").toString();
		        if (status.equalsIgnoreCase("INVALID_KEY"))
		        {
		        	TextComponent message = new TextComponent("The API key is invalid, please set a valid key and try again.");
		        	message.setColor(ChatColor.DARK_RED);
					sender.sendMessage(message);
					return;
		        }
		        else if (status.equalsIgnoreCase("PLAYER_NOT_FOUND"))
		        {
		        	TextComponent message = new TextComponent("The player wasn't found in the database. Please try again later.");
		        	message.setColor(ChatColor.DARK_RED);
					sender.sendMessage(message);
					return;
		        }
		        else if (status.equalsIgnoreCase("LIMIT_REACHED"))
		        {
		        	TextComponent message = new TextComponent("You've reached your limit of free queries today. Please try again later or upgrade to Premium.");
		        	message.setColor(ChatColor.DARK_RED);
					sender.sendMessage(message);
					return;
		        }
		        
		        else if (status.equalsIgnoreCase("INVALID_REQUEST"))
		        {
		        	TextComponent message = new TextComponent("Oops! I couldn't get any results. Did you type in the username correctly?");
		        	message.setColor(ChatColor.DARK_RED);
					sender.sendMessage(message);
					return;
		        }
		        return;
	        }
			// A success reply that lacks PlayerName or uuid throws NullPointerException here, and
			// the outer catch reports it as a connection failure.
			String playername=result.get("PlayerName").toString();
			String uuid=result.get("uuid").toString();
			String favoriteserver="";
			String favoriteserverid="";
			long lastseen=0;
			try
			{
				// LastSeen is Unix seconds parsed as an int. A missing or non-numeric value leaves
				// 0, which is shown as Never.
				lastseen=Integer.parseInt(result.get("LastSeen").toString());
			}
			catch (Exception e) {}
			
			LinkedList<PastNames> pastnames=new LinkedList<PastNames>();
			if (result.containsKey("FavoriteServer"))
			{
				final JSONObject serverstuff = (JSONObject)result.get("FavoriteServer"); 
				favoriteserver=serverstuff.get("ServerName").toString();
				favoriteserverid=serverstuff.get("ServerID").toString();
			}
			// The presence of RequestsLeft alone marks a free account, and its remaining daily
			// query count is shown at the end of the report.
			boolean freeaccount=result.containsKey("RequestsLeft");
			int freeleft=0;
			if (freeaccount)
			{
				freeleft=Integer.parseInt(result.get("RequestsLeft").toString());
			}
			if (result.get("PastNames")!=null)
			{
				Object opastnames=result.get("PastNames");
				// Past names are read only when PastNames is a JSON object that maps each old name
				// to its change time. Any other shape is ignored, and the report shows None.
				if (opastnames instanceof JSONObject)
				{
					JSONObject jopastnames=(JSONObject)opastnames;
					
					 // Names are listed in the entry set's iteration order, not sorted by time.
					 Iterator<Map.Entry<Object,Object>> pnames = jopastnames.entrySet().iterator();
					  while(pnames.hasNext())
					  {
						  Map.Entry<Object,Object> pname=pnames.next();
						 String name=pname.getKey().toString();
						  String time=pname.getValue().toString();
						 pastnames.add(new PastNames(name,time));
					  }
				}
			}
		
			sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.GOLD+"Report for player "+ChatColor.BLUE+playername)));
			sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+"UUID: "+ChatColor.GOLD+uuid)));
			String slastseen="";
			// One formatter serves both the last-seen date and the name-change dates, using the
			// JVM's default locale and time zone. Four or more M letters give the full month name.
			DateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMM dd, yyyy HH:mm z");
			if (lastseen==0)
			{
				slastseen="Never";
			}
			else
			{
				// Seconds are scaled to milliseconds in long arithmetic, so 1500000000 becomes
				// 1500000000000, a value too large for an int.
				slastseen=dateFormat.format(new Date(lastseen*1000));
			}
			sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+"Last Seen: "+ChatColor.GOLD+slastseen)));
			if (pastnames.size()!=0)
			{
				for (int i =0;i<pastnames.size();++i)
				{
					PastNames pname=pastnames.get(i);
					String prefix;
					// Only the first name line carries the label; later lines are indented with
					// spaces instead.
					if (i==0)
					{
						prefix="Past Names: ";
					}
					else
					{
						prefix="        ";
					}
					// The change time from PastNames is passed to Date as it is, so it is treated
					// as milliseconds since the epoch.
					String sdate=dateFormat.format(new Date(pname.getTimechanged()));
					sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+prefix+ChatColor.GOLD+pname.getName()+ChatColor.BOLD+" (Changed: "+sdate+")")));
					
				}
			}
			else
			{
				sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+"Past Names: "+ChatColor.GOLD+"None")));
			}
			// The favorite server lines appear only when the reply named a server ID and the
			// sender has the showservers permission.
			if (!favoriteserverid.equals("") && sender.hasPermission("mcusernamehistory.showservers"))
			{
				sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+"Favorite Server: "+ChatColor.GOLD+favoriteserver)));
				sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+"Server Details: "+ChatColor.GOLD+"http://namelookup.example/servers.php?id="+favoriteserverid)));
			}
			if (freeaccount)
			{
				sender.sendMessage(new TextComponent(TextComponent.fromLegacyText(ChatColor.AQUA+"Queries Left Today: "+ChatColor.GOLD+freeleft)));
			}
		} catch (SocketTimeoutException e) {
			// Both catch blocks give the same reply, so users cannot tell a timeout from a
			// malformed reply; the stack trace is the only record of which one occurred.
			e.printStackTrace();
    		TextComponent message = new TextComponent("Unable to connect. Please try again later.");
	        message.setColor(ChatColor.RED);
			sender.sendMessage(message);
		} catch (Throwable t) {
			t.printStackTrace();
			TextComponent message = new TextComponent("Unable to connect. Please try again later.");
	        message.setColor(ChatColor.RED);
			sender.sendMessage(message);
		} finally {
			if (con!=null)
			{
				con.disconnect();
			}
		}
		

			
	}
    private String encode(String in) throws UnsupportedEncodingException {
        return URLEncoder.encode(in, "UTF-8");
    }
    private URL getUrl() throws Throwable {
        return new URL(plugin.apiurl+"player-api.php");
    }
}
