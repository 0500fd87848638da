package com.lannedor.market.download.update;

/**
 * Override only the callbacks needed. Both do nothing by default.
 */
public class UpdateManager$OnUpdateRefreshedListener {
	public void onUpdateRefreshed(boolean success) {
		
	}
	
	public void onCachedUpdatesLoaded() {
	}
}
