/*
 * Stand-in for the tracker class of the obfuscated Google Analytics library (com.google.a.a.a.p,
 * the library's EasyTracker) that GoogleAnalyticsHelper calls. Analytics is a service that is not
 * rebuilt: this stand-in sends nothing anywhere; it only keeps the last hits and the screens
 * started in memory.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class p {

	private static final int MAX_HITS = 100;

	private static p instance;

	private final LinkedList<Map<String, String>> hits = new LinkedList<Map<String, String>>();

	private final List<String> activities = new ArrayList<String>();

	private p() {
	}

	/** The one tracker of the process. */
	public static synchronized p a(Context context) {
		if (instance == null) {
			instance = new p();
		}
		return instance;
	}

	/** Sends a hit built by au: kept in memory, the oldest dropped after MAX_HITS. */
	public synchronized void a(Map<String, String> hit) {
		hits.add(hit);
		if (hits.size() > MAX_HITS) {
			hits.removeFirst();
		}
	}

	/** A screen started. */
	public synchronized void a(Activity activity) {
		activities.add(activity.getClass().getName());
	}

	/** A screen stopped. */
	public synchronized void b(Activity activity) {
		activities.remove(activity.getClass().getName());
	}

	/** The hits kept, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
