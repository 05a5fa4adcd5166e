/*
 * Stand-in for the BungeeCord proxy (the host program), which no registry serves. It does the
 * proxy's part and no more: loads and enables the jars in plugins/, dispatches console lines as
 * commands from the console, runs scheduled tasks, and takes "login <name> [uuid]" and
 * "quit <name>" in place of players joining and leaving. What nothing calls throws.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {
	private final Logger logger=Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager=new PluginManager(this);
	private final Map<String,ProxiedPlayer> players=new ConcurrentHashMap<String,ProxiedPlayer>();
	private final ScheduledExecutorService executor=Executors.newScheduledThreadPool(4);

	private final CommandSender console=fake(CommandSender.class,(p,m,a)->{
		switch (m.getName()) {
		case "getName": return "CONSOLE";
		case "hasPermission": return true;
		case "sendMessage":
			if (a[0] instanceof BaseComponent[]) {
				System.out.println(BaseComponent.toPlainText((BaseComponent[])a[0]));
			} else {
				System.out.println(a[0] instanceof BaseComponent?((BaseComponent)a[0]).toPlainText():a[0]);
			}
			return null;
		default: throw new UnsupportedOperationException(m.getName());
		}
	});

	private final TaskScheduler scheduler=fake(TaskScheduler.class,(p,m,a)->{
		// The owning plugin argument is ignored, unlike BungeeCord, which ties each task to its
		// plugin and cancels the plugin's tasks when it is disabled.
		Runnable task=(Runnable)a[1];
		// The returned task handle is kept by nobody, so none is made.
		if (m.getName().equals("runAsync")) {
			executor.execute(task);
		} else if (m.getName().equals("schedule") && a.length==4) {
			executor.schedule(task,(Long)a[2],(TimeUnit)a[3]);
		} else if (m.getName().equals("schedule")) {
			executor.scheduleWithFixedDelay(task,(Long)a[2],(Long)a[3],(TimeUnit)a[4]);
		} else {
			throw new UnsupportedOperationException(m.getName());
		}
		return null;
	});

	public static BungeeCord getInstance() {
		return (BungeeCord)ProxyServer.getInstance();
	}

	public static void main(String[] args) throws Exception {
		BungeeCord proxy=new BungeeCord();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
		String line;
		while ((line=in.readLine())!=null) {
			String[] words=line.trim().split(" +");
			if (words[0].equals("login") && words.length>1) {
				proxy.login(words[1],words.length>2?UUID.fromString(words[2]):UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)));
			} else if (words[0].equals("quit") && words.length>1) {
				// Quitting here only drops the player from the map, whereas BungeeCord also fires
				// a PlayerDisconnectEvent.
				proxy.players.remove(words[1]);
			} else if (!line.trim().isEmpty() && !proxy.pluginManager.dispatchCommand(proxy.console,line.trim())) {
				System.out.println("Command not found");
			}
		}
		System.exit(0);
	}

	/** An online-mode connection logs in; once every listener is done the player is online. */
	private void login(String name,UUID uuid) {
		PendingConnection connection=fake(PendingConnection.class,(p,m,a)->{
			switch (m.getName()) {
			case "getName": return name;
			case "getUniqueId": return uuid;
			case "isOnlineMode": return true;
			default: throw new UnsupportedOperationException(m.getName());
			}
		});
		// Every player method other than the name and UUID throws here, where a real ProxiedPlayer
		// answers them.
		ProxiedPlayer player=fake(ProxiedPlayer.class,(p,m,a)->{
			switch (m.getName()) {
			case "getName": return name;
			case "getUniqueId": return uuid;
			default: throw new UnsupportedOperationException(m.getName());
			}
		});
		// The callback adds the player whether or not the event was cancelled, and no
		// PostLoginEvent follows. BungeeCord, by contrast, disconnects a cancelled login and fires
		// PostLoginEvent once the player is connected.
		pluginManager.callEvent(new LoginEvent(connection,(event,error)->players.put(name,player)));
	}

	private static <T> T fake(Class<T> type,InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(),new Class<?>[] {type},handler));
	}

	@Override public Logger getLogger() { return logger; }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public File getPluginsFolder() { return new File("plugins"); }
	@Override public TaskScheduler getScheduler() { return scheduler; }
	@Override public CommandSender getConsole() { return console; }
	@Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	@Override public ProxyConfig getConfig() {
		return fake(ProxyConfig.class,(p,m,a)->{
			if (m.getName().equals("isLogCommands")) return false;
			throw new UnsupportedOperationException(m.getName());
		});
	}

	/**
	 * These methods and all the ones below throw, where BungeeCord returns its name, version,
	 * players, servers and counts.
	 */
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name,Object... args) { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public Map<String,ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name,InetSocketAddress address,String motd,boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name,SocketAddress address,String motd,boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getDisabledCommands() { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
