/*
 * Adapter for menus that also supplies each item's display text by index.
 */
package com.seldevik.v4.menu;

import android.widget.BaseAdapter;

public abstract class MenuAdapter
	extends BaseAdapter
{
	public abstract String getText(int index);
}
