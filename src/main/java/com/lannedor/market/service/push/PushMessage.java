/*
 * Holds one push notification. It is Serializable so it can travel in Intent extras and Bundles
 * between the handler, the alarm receiver and the service.
 */
package com.lannedor.market.service.push;

import java.io.Serializable;

public class PushMessage implements Serializable {
	private static final long serialVersionUID = 1432763229431838480L;
	
	public String id;
	public String command;
	public String target;
	public String altTarget;
	public String title;
	public String subtitle;
	public String desc;
	public String icon;
	/**
	 * Milliseconds. 0 means the message runs as soon as it is handled.
	 */
	public long triggerDate = 0;
	public long expireDate;
	
	public boolean forceShow;
	public boolean showDialog;
	
	@Override
	public int hashCode() {
		// Uses Object identity, so two copies of the same message usually hash differently.
		return super.hashCode();
	}
	
	@Override
	public String toString() {
		return "command=" + command + " target=" + target + 
				" title=" + title;
	}
}
