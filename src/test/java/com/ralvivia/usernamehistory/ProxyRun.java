package com.ralvivia.usernamehistory;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import example.namelookup.NameLookupServer;
import net.md_5.bungee.BungeeCord;

/**
 * Runs the built plug-in jar in the proxy stand-in, as the README starts it, in a folder of its
 * own: console lines go in, output lines come back.
 */
class ProxyRun implements AutoCloseable {
	final File folder;
	private final Process process;
	private final PrintWriter console;
	private final LinkedBlockingQueue<String> output=new LinkedBlockingQueue<String>();

	/** Starts the proxy in the folder, with the given config.yml when it is not null. */
	ProxyRun(File folder,String config) throws Exception {
		this.folder=folder;
		File data=new File(folder,"plugins/UsernameHistory");
		data.mkdirs();
		Files.copy(new File("target/UsernameHistory.jar").toPath(),new File(folder,"plugins/UsernameHistory.jar").toPath(),StandardCopyOption.REPLACE_EXISTING);
		if (config!=null) {
			Files.write(new File(data,"config.yml").toPath(),config.getBytes("UTF-8"));
		}
		String standin=new File(BungeeCord.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		process=new ProcessBuilder("java","-jar",standin).directory(folder).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		console=new PrintWriter(process.getOutputStream(),true);
		Thread reader=new Thread(()->{
			try (BufferedReader in=new BufferedReader(new InputStreamReader(process.getInputStream(),"UTF-8"))) {
				for (String line;(line=in.readLine())!=null;) {
					output.add(line);
				}
			} catch (IOException e) {
				// the proxy has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** A 50-character key made of one letter. */
	static String key(char letter) {
		return new String(new char[50]).replace('\0',letter);
	}

	static int freePort() throws IOException {
		try (ServerSocket socket=new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts the name-history service replacement on a free port and gives its address. */
	static String service(int queriesPerDay,String... accounts) throws IOException {
		int port=freePort();
		String[] args=new String[accounts.length+2];
		args[0]=String.valueOf(port);
		args[1]=String.valueOf(queriesPerDay);
		System.arraycopy(accounts,0,args,2,accounts.length);
		NameLookupServer.main(args);
		return "http://127.0.0.1:"+port+"/";
	}

	void send(String line) {
		console.println(line);
	}

	/** Waits up to 20 seconds for the next line that holds the text, passing over the others. */
	String expect(String text) throws InterruptedException {
		long end=System.currentTimeMillis()+20000;
		for (String line;(line=output.poll(end-System.currentTimeMillis(),TimeUnit.MILLISECONDS))!=null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		fail("no line with \""+text+"\"");
		return null;
	}

	@Override
	public void close() throws Exception {
		console.close();
		if (!process.waitFor(10,TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
