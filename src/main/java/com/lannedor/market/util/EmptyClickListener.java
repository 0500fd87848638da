package com.lannedor.market.util;

import android.view.View;

// click handler that does nothing
public class EmptyClickListener implements View.OnClickListener
{
	/**
	 * Stateless, so one instance can be shared by many views.
	 */
	public EmptyClickListener() { }
	
	@Override
	public void onClick(View view) {
	}

}
