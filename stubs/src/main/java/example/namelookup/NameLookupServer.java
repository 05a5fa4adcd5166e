/*
 * A small working replacement for the name-history web service, which can't be had here. HTTP on
 * 127.0.0.1, data in memory:
 *   java -cp proxy-standin.jar example.namelookup.NameLookupServer <port> <queries-per-day> <ServerName>:<key>[:check]...
 * Each key is the account of one server (network); ":check" marks a check-only account. Every
 * account is a free one, with the given number of answered lookups a day.
 */
package example.namelookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NameLookupServer {
	static class Account {
		String serverName;
		int id;
		boolean checkOnly;
		LocalDate day=LocalDate.now();
		int queriesUsed;
	}

	static class Player {
		String name;
		long lastSeen;
		Map<String,Long> pastNames=new LinkedHashMap<String,Long>();
		Map<Account,Integer> sightings=new HashMap<Account,Integer>();
	}

	private final int queriesPerDay;
	private final Map<String,Account> accounts=new HashMap<String,Account>();
	private final Map<String,Player> players=new HashMap<String,Player>();

	NameLookupServer(int queriesPerDay) {
		this.queriesPerDay=queriesPerDay;
	}

	public static void main(String[] args) throws IOException {
		NameLookupServer service=new NameLookupServer(Integer.parseInt(args[1]));
		for (int i=2;i<args.length;i++) {
			String[] parts=args[i].split(":");
			Account account=new Account();
			account.serverName=parts[0];
			account.id=i-1;
			account.checkOnly=parts.length>2 && parts[2].equals("check");
			service.accounts.put(parts[1],account);
		}
		HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),Integer.parseInt(args[0])),0);
		server.createContext("/player-sync.php",exchange->answer(exchange,service::sync));
		server.createContext("/player-api.php",exchange->answer(exchange,service::lookup));
		server.start();
		System.out.println("Name lookup service on http://127.0.0.1:"+server.getAddress().getPort()+"/");
	}

	interface Handler {
		JSONObject handle(Map<String,String> form);
	}

	private static void answer(HttpExchange exchange,Handler handler) throws IOException {
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		InputStream in=exchange.getRequestBody();
		byte[] buffer=new byte[4096];
		for (int n;(n=in.read(buffer))>0;) {
			body.write(buffer,0,n);
		}
		Map<String,String> form=new HashMap<String,String>();
		for (String field:body.toString("UTF-8").split("&")) {
			String[] pair=field.split("=",2);
			if (pair.length==2) {
				form.put(URLDecoder.decode(pair[0],"UTF-8"),URLDecoder.decode(pair[1],"UTF-8"));
			}
		}
		byte[] reply=handler.handle(form).toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type","application/json");
		exchange.sendResponseHeaders(200,reply.length);
		try (OutputStream out=exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static JSONObject status(String status) {
		JSONObject result=new JSONObject();
		result.put("status",status);
		return result;
	}

	/** Records the players a server sends: "name|uuid,name|uuid,...". */
	synchronized JSONObject sync(Map<String,String> form) {
		Account account=accounts.get(form.get("apikey"));
		if (account==null) {
			return status("INVALID_KEY");
		}
		if (account.checkOnly) {
			return status("CHECK_ONLY");
		}
		long now=System.currentTimeMillis()/1000;
		String sent=form.containsKey("players")?form.get("players"):"";
		for (String entry:sent.split(",")) {
			String[] pair=entry.split("\\|");
			if (pair.length!=2) {
				continue;
			}
			Player player=players.computeIfAbsent(pair[1],uuid->new Player());
			if (player.name!=null && !player.name.equals(pair[0])) {
				player.pastNames.put(player.name,now);
			}
			player.name=pair[0];
			player.lastSeen=now;
			player.sightings.merge(account,1,Integer::sum);
		}
		return status("OK");
	}

	/** Answers one player's history; each answered lookup uses one of the day's queries. */
	synchronized JSONObject lookup(Map<String,String> form) {
		Account account=accounts.get(form.get("apikey"));
		if (account==null) {
			return status("INVALID_KEY");
		}
		if (!account.day.equals(LocalDate.now())) {
			account.day=LocalDate.now();
			account.queriesUsed=0;
		}
		if (account.queriesUsed>=queriesPerDay) {
			return status("LIMIT_REACHED");
		}
		String name=form.get("player");
		if (name==null || !name.matches("[A-Za-z0-9_]{1,16}")) {
			return status("INVALID_REQUEST");
		}
		for (Map.Entry<String,Player> entry:players.entrySet()) {
			Player player=entry.getValue();
			if (player.name.equalsIgnoreCase(name)) {
				account.queriesUsed++;
				Account favorite=null;
				for (Map.Entry<Account,Integer> seen:player.sightings.entrySet()) {
					if (favorite==null || seen.getValue()>player.sightings.get(favorite)) {
						favorite=seen.getKey();
					}
				}
				JSONObject server=new JSONObject();
				server.put("ServerName",favorite.serverName);
				server.put("ServerID",favorite.id);
				JSONObject result=new JSONObject();
				result.put("PlayerName",player.name);
				result.put("uuid",entry.getKey());
				result.put("LastSeen",player.lastSeen);
				result.put("PastNames",new JSONObject(player.pastNames));
				result.put("FavoriteServer",server);
				result.put("RequestsLeft",queriesPerDay-account.queriesUsed);
				return result;
			}
		}
		return status("PLAYER_NOT_FOUND");
	}
}
