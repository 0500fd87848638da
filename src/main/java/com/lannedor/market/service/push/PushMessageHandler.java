/*
 * Turns raw push XML into a PushMessage, then either defers it or runs it. If the trigger time is
 * still ahead, the message is saved in PushDataSource and an RTC_WAKEUP alarm is set to broadcast
 * it to PushMessageLaunchBroadcastReceiver at that time. Otherwise any stored copy is deleted, and
 * the command named in the message is looked up and run. Both overloads catch exceptions, print
 * them and return normally.
 */
package com.lannedor.market.service.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lannedor.market.model.parser.ModelParserUtil;
import com.lannedor.market.model.parser.XMLObject;
import com.lannedor.market.service.push.command.IPushCommand;
import com.lannedor.market.service.push.command.PushViewCommand;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.GoogleAnalyticsHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.UUID;

public class PushMessageHandler {

	/**
	 * Maps a command name to its IPushCommand. Only "View" is registered, and lookups are
	 * case-sensitive.
	 */
	HashMap commandHandlers = new HashMap();
	
	public PushMessageHandler() {
		commandHandlers.put("View", new PushViewCommand());
	}
	
	public void handleMessage(Context context, Handler handler, final PushMessage message) {
		try {
			
			GoogleAnalyticsHelper.Instance.addEvent("push", "push_receive", message.id);
			
			// A trigger date one hour ahead is saved and scheduled. A zero trigger date, a past
			// one, or one equal to the current time runs now.
			if (message.triggerDate > 0 && message.triggerDate > System.currentTimeMillis()) {
				// POSTPONE MESSAGE
				
				// SAVE MESSAGE
				PushDataSource.Instance.add(message);
				
				// SCHEDULE MESSAGE
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				// The message goes inside a Bundle under "PushMessage", and the receiver unwraps
				// it from there.
				Intent it = new Intent(context, PushMessageLaunchBroadcastReceiver.class);
				Bundle b = new Bundle();
				b.putSerializable("PushMessage", message);
				it.putExtra("PushMessage", b);
				
		        // The request code comes from the identity-based hashCode, so separate message
		        // objects normally get separate PendingIntents, and one alarm does not replace
		        // another.
		        PendingIntent pi = PendingIntent.getBroadcast(context, 
		        		message.hashCode(),
		        		it,
		        		0);
		        
		        am.set(AlarmManager.RTC_WAKEUP, message.triggerDate, pi);
			} else {
				// RUN MESSAGE NOW
				// a stored message that has come due is not kept for the next boot
				PushDataSource.Instance.removeMessageById(message.id);
				
				// An unknown or null command maps to no handler and ends in the exception thrown
				// below, which is printed.
				final IPushCommand pushCommand = (IPushCommand) commandHandlers.get(message.command);
				
				if (pushCommand != null) {
					
					Log.i(PushService.LOG_TAG, message.toString());
					
					pushCommand.runCommand(context, handler, message);
				} else
					throw new Exception("Invalid push command=" + message.command);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for a raw packet body. It parses the body, and on success routes it through the
	 * PushMessage overload.
	 */
	public void handleMessage(Context context, Handler handler, String raw) {
		
		try {
			final PushMessage message = parseMessage(raw);
			
			if (message == null)
				throw new Exception("Cannot parse push message");
			
			handleMessage(context, handler, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null if anything in parsing throws. A missing or empty id gets a fresh random UUID.
	 * "force" defaults to false and "show-dialog" defaults to true.
	 */
	PushMessage parseMessage(String xmlString) {
		try {
			XMLObject xmlObject = ModelParserUtil.parse(xmlString);
			PushMessage message = new PushMessage();
			
			xmlObject = xmlObject.getFirstXMLObject("push");
			message.id = xmlObject.getFirstString("id");
			
			if (TextUtils.isEmpty(message.id))
				// NO ONE ASSIGN UNIQUE ID TO THIS MESSAGE
				message.id = UUID.randomUUID().toString();
				
			message.command = xmlObject.getFirstString("command");
			message.target = xmlObject.getFirstString("target");
			message.altTarget = xmlObject.getFirstString("alt-target");
			message.title = xmlObject.getFirstString("title");
			message.subtitle = xmlObject.getFirstString("subtitle");
			message.icon = xmlObject.getFirstString("icon");
			message.desc = xmlObject.getFirstString("desc");
			message.forceShow = ConvertUtil.parseBoolean(xmlObject.getFirstString("force"), false);
			message.showDialog = ConvertUtil.parseBoolean(xmlObject.getFirstString("show-dialog"), true);
			
			// exp-date, in "yyyy-MM-dd HH:mm" form and the device's default time zone, takes
			// precedence over expire-date, which is a plain number with Long.MAX_VALUE passed as
			// its fallback. If neither is present, or exp-date fails to parse (for example "abc"),
			// expiry is Long.MAX_VALUE.
			if (xmlObject.containsKey("exp-date"))
				try {
					// TODO TIMEZONE TEST FOR EXPIRE DATE
					message.expireDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(xmlObject.getFirstString("exp-date")).getTime();
				} catch (Exception e) { 
					message.expireDate = Long.MAX_VALUE;
					Log.i(PushService.LOG_TAG, "Invalid <exp-date>: " + xmlObject.getFirstString("exp-date")); 
				}
			else if (xmlObject.containsKey("expire-date"))
				message.expireDate = ConvertUtil.parseLong(xmlObject.getFirstString("expire-date"), Long.MAX_VALUE);
			else
				message.expireDate = Long.MAX_VALUE;
			
			// If trigger-date is absent or fails to parse, triggerDate stays 0, and the message
			// runs as soon as it is handled.
			if (xmlObject.containsKey("trigger-date"))
				try {
					// TODO TIMEZONE TEST FOR TRIGGER DATE
					message.triggerDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(xmlObject.getFirstString("trigger-date")).getTime();
				} catch (Exception e) { 
					message.triggerDate = 0;
					Log.i(PushService.LOG_TAG, "Invalid <trigger-date>: " + xmlObject.getFirstString("trigger-date")); 
				}
			
			return message;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
