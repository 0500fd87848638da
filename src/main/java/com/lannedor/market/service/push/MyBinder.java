/*
 * Binder returned to bound clients so that they can reach the PushService that owns it.
 */
package com.lannedor.market.service.push;

import android.os.Binder;

class MyBinder extends Binder {
	
	final PushService service;
	
	MyBinder(PushService service) {
		this.service = service;
	}
	
	PushService getService() {
		return this.service;
	}
}
