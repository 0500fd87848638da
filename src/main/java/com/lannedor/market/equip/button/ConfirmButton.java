/*
 * A button that steps through untouched, touched and confirmed states on clicks. Each step changes
 * the text, background and text color, then calls that step's callback. The button registers
 * itself as its own click listener. The overridden setOnClickListener stores any outside listener
 * as the first-click callback rather than replacing this state machine. toCancelState() and
 * reset() jump straight to confirmed or untouched without firing callbacks.
 */
package com.lannedor.market.equip.button;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lannedor.market.R;

public class ConfirmButton extends Button implements View.OnClickListener{
	public enum STATE {untouched,touched,confirmed,canceled}
	STATE state = STATE.untouched;
	String originalText="Install",acceptText="Accept & Install",cancelText="Cancel Download";
	View.OnClickListener touch,touchAccept,touchCancel;
	public ConfirmButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Because of the override, this registers the button itself and stores the empty listener
		// as the first-click callback.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	public ConfirmButton(Context context) {
		super(context);
		super.setOnClickListener(this);
	}

	public ConfirmButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnClickListener(this);
	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(this);
		touch = l;
	}
	@Override
	public void onClick(View v) {
		// Untouched to touched: shows the accept text in white on blue, then calls the touch
		// callback.
		if(state==STATE.untouched){
			setText(acceptText);
			this.setBackgroundResource(R.drawable.btn_confirm_blue);
			this.setTextColor(Color.WHITE);
			state = STATE.touched;
			if(touch!=null)
				touch.onClick(v);
		}else if(state==STATE.touched){
			state = STATE.confirmed;
			setText(cancelText);
			this.setBackgroundResource(R.drawable.btn_confirm_red);
			if(touchAccept!=null)
				touchAccept.onClick(v);
		}else if(state==STATE.confirmed){
			state = STATE.untouched;
			setText(originalText);
			this.setBackgroundResource(R.drawable.btn_confirm_regular);
			this.setTextColor(Color.BLACK);
			if(touchCancel!=null)
				touchCancel.onClick(v);
		}
	}
	/**
	 * Sets the confirmed look without changing the text color and without firing any callback.
	 */
	public void toCancelState(){
		state = STATE.confirmed;
		setText(cancelText);
		this.setBackgroundResource(R.drawable.btn_confirm_red);
	}
	public void setTouch(View.OnClickListener touch) {
		this.touch = touch;
	}

	public void setTouchAccept(View.OnClickListener touchAccept) {
		this.touchAccept = touchAccept;
	}

	public void setTouchCancel(View.OnClickListener touchCancel) {
		this.touchCancel = touchCancel;
	}

	/**
	 * Always shows originalText, whatever the current state is.
	 */
	public void setTexts(String originalText, String acceptText, String cancelText) {
		this.originalText = originalText;
		this.acceptText = acceptText;
		this.cancelText = cancelText;
		setText(originalText);
	}
	public void reset(){
		setText(originalText);
		this.setBackgroundResource(R.drawable.btn_confirm_regular);
		this.setTextColor(Color.BLACK);
		state = STATE.untouched;
	}
}
