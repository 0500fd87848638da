/*
 * Callback fired when a MyLinearLayout finishes laying out its children.
 */
package com.lannedor.push.text;

public interface MyLinearLayoutListener {
	public void OnLayoutDone();
}
