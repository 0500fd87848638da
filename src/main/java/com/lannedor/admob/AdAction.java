package com.lannedor.admob;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import com.lannedor.admob.webkit.AdWebView2;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Keeps information about an AdAction sent by server. This would be a body of a response including
 * redirection link, phone number, etc. 
 * 
 *
 */

class AdAction {
	/**
	 * tag of normal ads
	 */
	public static final String TAG_AD_NORMAL = "adaNormalAd";
	/**
	 * view tag of full screen ads
	 */
	public static final String TAG_AD_FULLSCREEN = "adaFullAd";
	/**
	 * separator between data of each action
	 */
	static final String CONTENT_SEPARATOR = "#\\$";

	/**
	 * Uri to open
	 */
	static final int ACTION_VIEW = 100;
	/**
	 * telephone number
	 */
	static final int ACTION_CALL = 101;
	/**
	 * send sms including number and message body
	 */
	static final int ACTION_SEND_SMS = 102;
	/**
	 * open full-screen browser
	 */
	static final int ACTION_BROWSE_FULLSCREEN = 103;
	/**
	 * send email
	 */
	static final int ACTION_EMAIL = 104;
	/**
	 * open uri if possible if not open alt uri
	 */
	static final int ACTION_ALT_URL = 105;
	
	
	int actionId;
	/**
	 * Holds the fields that follow the action id. EMAIL reads three, SEND_SMS and ALT_URL read
	 * two, and the others read one.
	 */
	String[] data;
	
	/**
	 * Initializes a new instance of AdAction
	 * @param actionId id as one of the ACTION_* constants
	 * @param data inputted data
	 */
	public AdAction(int actionId, String[] data){
		this.actionId = actionId;
		this.data = data;
	}
	/**
	 * Converts content appeared in tag into an AdAction object
	 * @param content content appeared in tag
	 * @return the created AdAction object
	 */
	public static AdAction fromString(String content){
		AdAction ret = null;
		
		try{
			if(content != null && content.trim().length() != 0){
				
				// CONTENT_SEPARATOR is a regex, and the escaped "$" makes the split happen on a
				// literal "#$". For example "101#$5551234" gives action 101 with data ["5551234"].
				// split drops trailing empty fields, so an empty last field shortens data.
				String[] parts = content.split(CONTENT_SEPARATOR);
				
				// A non-numeric id throws and is caught, so the result is null. Null or blank
				// content also yields null.
				int actionId = Integer.parseInt(parts[0]);
				
				List<String> list = new ArrayList<String>();
				for (int i = 1; i< parts.length; i++) {
					list.add(parts[i]);
				}
				
				String[] data = list.toArray(new String[list.size()]);
				ret = new AdAction(actionId, data);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Executes current and corresponding action
	 * @param context the host context
	 * @param adView host adView
	 */
	public void executeAction(final Context context, final AdView adView){
		// A failure inside each try is only printed. Unknown ids do nothing.
		switch (actionId) {
			case ACTION_VIEW:
				try{
					Log.i(AdCando.LOG_TAG, "ActionView Uri=" + data[0]);
					context.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(data[0])));
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case ACTION_CALL:
				try{
					Log.i(AdCando.LOG_TAG, "ActionCall Tel=" + data[0]);
					// ACTION_DIAL opens the dialer with the encoded number and does not place the
					// call.
					context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(data[0]))));
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case ACTION_EMAIL:
				try{
					Log.i(AdCando.LOG_TAG, "ActionEmail Uri=" + data[0]);
					context.startActivity(IntentUtil.createEmailIntent(context, data[0], data[1], data[2]));
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case ACTION_SEND_SMS:
				try{
					Log.i(AdCando.LOG_TAG, "ActionSMS Tel=" + data[0]);
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setType("vnd.android-dir/mms-sms");
					sendIntent.putExtra("address", data[0]);
					sendIntent.putExtra("sms_body", data[1]);
					context.startActivity(sendIntent);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case ACTION_BROWSE_FULLSCREEN:
				try{
					Log.i(AdCando.LOG_TAG, "ActionBrowseFull Uri=" + data[0]);
					AdWebView2 webView = new AdWebView2(context, true, true);
					webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					webView.setTag(TAG_AD_FULLSCREEN);
					((ViewGroup)((ViewGroup) (adView.getRootView().findViewById(android.R.id.content))).getChildAt(0)).addView(webView);
					webView.loadUrl(data[0]);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case ACTION_ALT_URL:
				try{
					Log.i(AdCando.LOG_TAG, "ActionAltUri=" + data[0] + "," + data[1]);
				
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data[0]));
					List<ResolveInfo> list =context.getPackageManager().queryIntentActivities(intent, 0);
					
					// When no installed activity can handle data[0], data[1] is opened instead.
					if(list==null || list.size()<=0){
						context.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(data[1])));
					}else{
						context.startActivity(intent);
					}	
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
}
