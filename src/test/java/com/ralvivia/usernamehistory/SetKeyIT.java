/*
 * Tests the setkey command against one name service that is started for the whole class. A known
 * key is accepted and saved to config.yml, and a later proxy run in the same folder still uses it.
 * An unknown key is refused, and an apiurl with nothing listening gives a connection error for
 * both setkey and check.
 */
package com.ralvivia.usernamehistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetKeyIT {
	static final String LOBBY=ProxyRun.key('a'), HUB=ProxyRun.key('b');
	static String apiurl;

	@Rule
	public TemporaryFolder temp=new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		// Both accounts allow 100 lookups a day, and the test expects setkey to accept the Hub key
		// even though it is marked check-only.
		apiurl=ProxyRun.service(100,"Lobby:"+LOBBY,"Hub:"+HUB+":check");
	}

	@Test
	public void accountKeysAreSetAndTheKeyIsKept() throws Exception {
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),"apiurl: "+apiurl+"\n")) {
			proxy.send("userhistory setkey "+LOBBY);
			// Since expect("") matches any line, these two assertions take the next two output
			// lines in order, so no other line may come between them.
			assertEquals("Please wait as we validate your key...",proxy.expect(""));
			assertEquals("Auth key set successfully!",proxy.expect(""));
			String config=new String(Files.readAllBytes(new File(proxy.folder,"plugins/UsernameHistory/config.yml").toPath()),"UTF-8");
			assertTrue(config,config.contains("apikey: "+LOBBY));
			// the checker clears its busy flag just after its message
			Thread.sleep(1000);
			proxy.send("userhistory setkey "+HUB);
			proxy.expect("Please wait");
			assertEquals("Auth key set successfully!",proxy.expect(""));
		}
		// Passing null leaves the config.yml from the first run in place, so the key saved there
		// is what lets check get past the key test to its wait message.
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),null)) {
			proxy.send("userhistory check X");
			assertEquals("Please wait as we retrieve this user's history...",proxy.expect(""));
		}
	}

	@Test
	public void unknownKeyIsRefused() throws Exception {
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),"apiurl: "+apiurl+"\n")) {
			proxy.send("userhistory setkey "+ProxyRun.key('c'));
			proxy.expect("Please wait");
			assertEquals("Auth key invalid. Did you type it in correctly?",proxy.expect(""));
		}
	}

	@Test
	public void nothingListeningAtApiurl() throws Exception {
		// freePort releases the port it found, so nothing answers at this apiurl.
		String config="apiurl: http://127.0.0.1:"+ProxyRun.freePort()+"/\napikey: "+LOBBY+"\n";
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),config)) {
			proxy.send("userhistory setkey "+LOBBY);
			proxy.expect("Please wait");
			assertEquals("Unable to connect. Please try again later.",proxy.expect(""));
			proxy.send("userhistory check Bob");
			proxy.expect("Please wait");
			assertEquals("Unable to connect. Please try again later.",proxy.expect(""));
		}
	}
}
