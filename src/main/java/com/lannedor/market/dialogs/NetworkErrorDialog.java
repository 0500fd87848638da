/*
 * Shows a network-error panel laid out from XML with retry, Wi-Fi and mobile-data buttons. prepare
 * looks up the views by id, applies the app font, and wires the Wi-Fi and data buttons to open
 * system settings screens in a new task; the retry button is left to callers through getRetry.
 * popUp and popOut play matching entry and exit animations, and popOut makes the panel invisible
 * once the backdrop animation ends.
 */
package com.lannedor.market.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;

public class NetworkErrorDialog extends RelativeLayout {
/**
 * Opens the Wi-Fi settings activity of the com.android.settings package by explicit component,
 * wrapped in a launcher-style MAIN intent.
 */
Button.OnClickListener wifiLs = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent("android.intent.action.MAIN", null);
	    intent.addCategory("android.intent.category.LAUNCHER");
	    ComponentName cn = new ComponentName("com.android.settings",
	    		"com.android.settings.wifi.WifiSettings");
	    intent.setComponent(cn);
	    // NEW_TASK is needed because getContext may not be an Activity, and starting an activity
	    // from a non-Activity context without this flag throws.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    getContext().startActivity(intent);
	}
};

Button.OnClickListener dataLs = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		// The explicit component decides which screen opens, not the roaming action.
		Intent intent2 = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
		 
		ComponentName cName = new ComponentName("com.android.phone",
				"com.android.phone.Settings");
		 
		intent2.setComponent(cName);
		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent2);
	}
};

/**
 * Must run before popUp or popOut, which use the fields filled here.
 */
public void prepare()
{
	title = (TextView) findViewById(R.id.title);
	retry = (Button) findViewById(R.id.retry_btn);
	turnOnWifi = (Button) findViewById(R.id.wifi_btn);
	turnOnData = (Button) findViewById(R.id.data_btn);
	
	title.setTypeface(AppUtil.regularFace());
	retry.setTypeface(AppUtil.regularFace());
	turnOnWifi.setTypeface(AppUtil.regularFace());
	turnOnData.setTypeface(AppUtil.regularFace());
	
	// Only the data and Wi-Fi buttons get listeners here; the retry action is up to the caller.
	turnOnData.setOnClickListener(dataLs);
	turnOnWifi.setOnClickListener(wifiLs);
	// the newer screens' buttons in the shared layout are not this panel's
	for (int id : new int[] { R.id.btnRetry, R.id.btnWifi, R.id.btnData })
		findViewById(id).setVisibility(GONE);
}

/**
 * Filled by prepare and null until then.
 */
TextView title;
Button retry, turnOnWifi, turnOnData;

public NetworkErrorDialog(Context context) {
	super(context);
}

public NetworkErrorDialog(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public NetworkErrorDialog(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
}

public void popUp() {
	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popup);
	Animation text_fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);

	anim.setDuration(1000);
	text_fade.setDuration(1000);
	// The title fade starts 100 ms after the backdrop and buttons and so ends at 1100 ms.
	text_fade.setStartOffset(100);

	anim.setFillAfter(true);
	text_fade.setFillAfter(true);
	text_fade.setFillAfter(true);

	findViewById(R.id.dialog_back).startAnimation(anim);
	
	// The backdrop and all three buttons share one animation instance, so they move in step.
	retry.startAnimation(anim);
	turnOnWifi.startAnimation(anim);
	turnOnData.startAnimation(anim);

	title.startAnimation(text_fade);
}

public void popOut() {
	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popout);
	Animation text_fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

	anim.setDuration(1000);
	text_fade.setDuration(1000);
	text_fade.setStartOffset(100);

	anim.setFillAfter(true);
	text_fade.setFillAfter(true);
	text_fade.setFillAfter(true);

	findViewById(R.id.dialog_back).startAnimation(anim);
	
	retry.startAnimation(anim);
	turnOnWifi.startAnimation(anim);
	turnOnData.startAnimation(anim);

	title.startAnimation(text_fade);

	// Only the end of the shared animation hides the panel, and the view stays in its parent.
	anim.setAnimationListener(new AnimationListenerAdapter() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(INVISIBLE);
		}
	});
}

/**
 * Exposed so the caller can attach the retry action.
 */
public Button getRetry() {
	return retry;
}

public Button getTurnOnWifi() {
	return turnOnWifi;
}

public Button getTurnOnData() {
	return turnOnData;
}
}
