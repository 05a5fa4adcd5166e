/*
 * With no config.yml, check is refused for want of a key, and a three-letter key is refused with
 * no wait line before the refusal.
 */
package com.ralvivia.usernamehistory;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartIT {
	@Rule
	public TemporaryFolder temp=new TemporaryFolder();

	@Test
	public void withoutConfigTheKeyIsInvalidAndAShortKeyIsRefused() throws Exception {
		try (ProxyRun proxy=new ProxyRun(temp.getRoot(),null)) {
			proxy.send("userhistory check Bob");
			assertEquals("Auth key invalid. Please set the key before checking for users.",proxy.expect(""));
			proxy.send("userhistory");
			proxy.send("userhistory setkey abc");
			assertEquals("Auth key invalid. Did you type it in correctly?",proxy.expect(""));
		}
	}
}
