/*
 * Holds one past name and when it changed; the String constructor scales its time by 1000, and the
 * long constructor stores its time unchanged.
 */
package com.ralvivia.usernamehistory;

public class PastNames {
	
	String name;
	long timechanged = 0;
	
	public PastNames(String name, String time) {
		
		this.name = name;
		try {
			
			// For example, "1500" becomes 1500000.
			timechanged = Long.parseLong(time) * 1000;
		
		} catch (NumberFormatException e) {
			// keep 0 when the time isn't a number
		}
		
	}
	
	/**
	 * The time is stored as given, without the 1000 scaling of the String constructor.
	 */
	public PastNames(String name, long timechanged) {
		
		this.name = name;
		this.timechanged = timechanged;
		
	}
	
	public String getName() {
		return name;
	}
	
	public long getTimechanged() {
		return timechanged;
	}
}
