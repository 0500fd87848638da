/*
 * An in-process publish/subscribe hub: observers register for an action string, and notify
 * delivers an Intent to every observer of that action. Registration and removal synchronize on the
 * class. notify copies the observer set under the same lock and then calls the observers on a new
 * background thread for each call. Callbacks therefore run off the caller's thread and may
 * register or remove observers without disturbing a delivery in progress.
 */
package com.lannedor.download;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;

public class NotificationCenter {

    public static final String MARKET_ACTION_DOWNLOAD = "market.intent.action.DOWNLOAD";
    public static final String MARKET_ACTION_ADD_ITEM = "market.intent.action.ADD_ITEM";
    public static final String MARKET_ACTION_REMOVE_ITEM = "market.intent.action.REMOVE_ITEM";
    public static final String MARKET_ACTION_UPDATE_RECEIVED = "market.intent.action.UPDATE_RECEIVED";
    public static final String MARKET_ACTION_NEW_VERSION = "market.intent.action.NEW_VERSION";
    public static final String MARKET_ACTION_LOGIN = "market.intent.action.LOGIN";
    public static final String MARKET_ERROR_NETWORK = "market.intent.action.NETWORK_ERROR";

    private static HashMap<String, HashSet<NotificationObserver>> observers = new HashMap<String, HashSet<NotificationObserver>>();

    public static synchronized void registerObserver(NotificationObserver observer, String action) {
        if(observers.containsKey(action)) {
            observers.get(action).add(observer);
        } else {
            observers.put(action, new HashSet<NotificationObserver>());
            observers.get(action).add(observer);
        }
    }

    /**
     * Removes the observer from the set of every action; sets left empty stay in the map.
     */
    public static synchronized void removeObserver(NotificationObserver observer) {
        System.out.println("removeObserver " + observer.getClass().getName());
        for(HashSet<NotificationObserver> set : observers.values()) {
            set.remove(observer);
        }
    }

    public static void notify(final String action, final Intent intent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashSet<NotificationObserver> notificationObservers;
                synchronized (NotificationCenter.class) {
                    HashSet<NotificationObserver> set = observers.get(action);
                    // For an action nobody registered for, the set is null and the thread ends
                    // without calling anyone.
                    notificationObservers = set == null ? null : new HashSet<NotificationObserver>(set);
                }
                if(notificationObservers != null) {
                    for(NotificationObserver observer : notificationObservers) {
                        observer.onReceiveAction(intent);
                    }
                }
            }
        });
        // Each notify starts its own thread, so two notifications may reach observers in either
        // order.
        thread.start();
    }

}
