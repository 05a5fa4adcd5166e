package com.ralvivia.usernamehistory;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.namelookup.NameLookupServer;

public class SyncIT {
	static final String LOBBY=ProxyRun.key('a');
	static final String ALICE="0f6e3a54-8d4c-4c31-9a5e-2d1f7b6c8e90";

	@Rule
	public TemporaryFolder temp=new TemporaryFolder();

	static String config(String apiurl,String key) {
		return "apiurl: "+apiurl+"\napikey: "+key+"\ndebug: true\n";
	}

	@Test
	public void queuedLoginsAreSentAndRenamesKept() throws Exception {
		String apiurl=ProxyRun.service(100,"Lobby:"+LOBBY);
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),config(apiurl,LOBBY))) {
			proxy.send("login Alice "+ALICE);
			proxy.send("login Bob");
			// Bob leaves before the sync, yet his report is still expected, so his login must stay
			// queued after he quits.
			proxy.send("quit Bob");
			proxy.expect("Results of username add");
			proxy.send("userhistory check Alice");
			proxy.expect("Report for player Alice");
			proxy.send("userhistory check Bob");
			proxy.expect("Report for player Bob");
		}
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),null)) {
			proxy.send("login Alicia "+ALICE);
			proxy.expect("Results of username add");
			proxy.send("userhistory check Alicia");
			proxy.expect("Report for player Alicia");
			proxy.expect("Past Names: Alice (Changed: ");
		}
	}

	@Test
	public void failedSyncKeepsQueuedLogins() throws Exception {
		int port=ProxyRun.freePort();
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),config("http://127.0.0.1:"+port+"/",LOBBY))) {
			proxy.send("login Bob");
			proxy.send("quit Bob");
			proxy.expect("Sending content: apikey=***&players=Bob");
			// the first sync finds no service; the service is up for the next, 60 s later
			Thread.sleep(2000);
			NameLookupServer.main(new String[] {String.valueOf(port),"100","Lobby:"+LOBBY});
			// Together with the 2 s above and the up to 20 s that expect waits, this gives about
			// 67 s from the failed attempt for the retry to reach the service.
			Thread.sleep(45000);
			proxy.expect("Results of username add");
			proxy.send("userhistory check Bob");
			proxy.expect("Report for player Bob");
		}
	}

	@Test
	public void invalidKeyReplyStopsChecks() throws Exception {
		String apiurl=ProxyRun.service(100,"Lobby:"+LOBBY);
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),config(apiurl,ProxyRun.key('c')))) {
			proxy.expect("Results of username add");
			// the reply is printed before the sync marks the key invalid
			Thread.sleep(1000);
			proxy.send("userhistory check Bob");
			// Matching "Auth key" passes over the debug lines printed around the check.
			assertEquals("Auth key invalid. Please set the key before checking for users.",proxy.expect("Auth key"));
		}
	}

	@Test
	public void checkReportsAndRefusals() throws Exception {
		// One lookup a day is allowed, and the service counts only lookups that find a player.
		// Zed's miss therefore leaves the query for Alice's report, which shows 0 left, and the
		// last check is refused.
		String apiurl=ProxyRun.service(1,"Lobby:"+LOBBY);
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),config(apiurl,LOBBY))) {
			proxy.send("login Alice "+ALICE);
			proxy.expect("Results of username add");
			proxy.send("userhistory check !!");
			proxy.expect("Please specify a valid player name!");
			proxy.send("userhistory check Zed");
			proxy.expect("The player wasn't found in the database. Please try again later.");
			proxy.send("userhistory check Bob.1");
			proxy.expect("Oops! I couldn't get any results. Did you type in the username correctly?");
			proxy.send("userhistory check Al!ice#");
			proxy.expect("Report for player Alice");
			assertEquals("UUID: "+ALICE,proxy.expect(""));
			proxy.expect("Last Seen: ");
			assertEquals("Past Names: None",proxy.expect(""));
			assertEquals("Favorite Server: Lobby",proxy.expect(""));
			assertEquals("Server Details: http://namelookup.example/servers.php?id=1",proxy.expect(""));
			assertEquals("Queries Left Today: 0",proxy.expect(""));
			proxy.send("userhistory check Alice");
			proxy.expect("You've reached your limit of free queries today. Please try again later or upgrade to Premium.");
		}
	}
}
