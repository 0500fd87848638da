/*
 * Builds a Toast whose view is inflated from R.layout.toast, with the message shown in txtMessage,
 * and then places and shows it. The constructor records the Toast's starting gravity and offsets.
 * The show overloads use them in three ways: one pins the toast at an absolute top-left offset,
 * one puts it at a reference view's window position under the default gravity, and one restores
 * the defaults unchanged.
 */
package com.lannedor.market.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.market.R;

public class MessageToast
{
	Toast toast;
	TextView txtMessage;
	
	//default values
	int defGravity,defX,defY;
	
	public MessageToast(Context context, String message)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView=inflater.inflate(R.layout.toast, null);
		txtMessage=(TextView)customView.findViewById(R.id.txtMessage);
		
		txtMessage.setText(message);
		
		toast = new Toast(context);
		
		// Read before any setGravity call, so later shows can return to the original placement
		// after a positioned show.
		defGravity=toast.getGravity();
		defX=toast.getXOffset();
		defY=toast.getYOffset();
		
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(customView);
	}
	
	public MessageToast setMessage(String msg)
	{
		txtMessage.setText(msg);
		return this;
	}
	
	
	public void show(int x,int y,int duration)
	{
		toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		toast.setDuration(duration);
		toast.show();
	}

	public void show(View refView,int duration)
	{
		//get location :
		int l[]= new int[2];
		// Fills l with the view's x then y in its window; these are used as offsets from the
		// default gravity, not from the top-left corner.
		refView.getLocationInWindow(l);
		
		toast.setGravity(defGravity, l[0], l[1]);
		toast.setDuration(duration);
		toast.show();
	}
	
	/**
	 * using default gravity and show duration
	 */
	public void show(int duration)
	{
		toast.setGravity(defGravity, defX, defY);
		toast.setDuration(duration);
		toast.show();
	}
	
	public void dismiss()
	{
		toast.cancel();
	}
	
	public void setText(String text)
	{
		if(txtMessage!=null)
			txtMessage.setText(text);
	}
	
	//static methods
	
	public static MessageToast makeText(Context context, String message)
	{
		return new MessageToast(context,message);
	}
	public static MessageToast makeText(Context context, int resId)
	{
		return new MessageToast(context,context.getString(resId));
	}
	
}
