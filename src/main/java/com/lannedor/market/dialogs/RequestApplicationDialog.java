/*
 * Shows a panel where the user types an application name and sends it as a request. prepare looks
 * up the views by id, applies the app font, and wires the close button to popOut and the send
 * button to a listener that passes the typed text to InfoServiceProxy.requestItem and then closes
 * the panel. popUp and popOut play entry and exit animations, and popOut makes the panel invisible
 * when the backdrop animation ends.
 */
package com.lannedor.market.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;

public class RequestApplicationDialog extends RelativeLayout {
EditText appName;
Button sendBtn;
ImageButton closeBtn;
/**
 * Sends whatever text the field holds, including an empty string, then closes the panel as soon as
 * requestItem returns.
 */
OnClickListener listener = new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		InfoServiceProxy.instance().requestItem(appName.getText().toString());
		popOut();
	}
};

public RequestApplicationDialog(Context context) {
	super(context);
}

public RequestApplicationDialog(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public RequestApplicationDialog(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
}

/**
 * Must run before popUp, popOut or a send click, all of which use the fields set here.
 */
public void prepare() {
	((TextView) findViewById(R.id.app_request_label)).setTypeface(AppUtil.regularFace());

	appName = (EditText) findViewById(R.id.app_name_field);
	appName.setTypeface(AppUtil.regularFace());
	sendBtn = (Button) findViewById(R.id.send_btn);
	sendBtn.setTypeface(AppUtil.regularFace());
	closeBtn = (ImageButton) findViewById(R.id.close_btn);

	closeBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			popOut();
		}
	});
	
	sendBtn.setOnClickListener(listener);
}

public void popUp() {
	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popup);
	Animation right_in = AnimationUtils.loadAnimation(getContext(), R.anim.right_in);
	Animation text_fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
	Animation left_in = AnimationUtils.loadAnimation(getContext(), R.anim.left_in);

	anim.setDuration(1000);
	text_fade.setDuration(1000);
	text_fade.setStartOffset(100);
	right_in.setDuration(700);
	left_in.setDuration(700);

	anim.setFillAfter(true);
	text_fade.setFillAfter(true);
	text_fade.setFillAfter(true);
	right_in.setFillAfter(true);
	left_in.setFillAfter(true);

	// The field, the label and the backdrop only get setAnimation, which attaches an animation
	// that starts when the view is next drawn; the close and send buttons start theirs at once.
	appName.setAnimation(text_fade);
	findViewById(R.id.app_request_label).setAnimation(text_fade);

	findViewById(R.id.dialog_back).setAnimation(anim);
	closeBtn.startAnimation(text_fade);
	// Send slides in over 700 ms and settles before the 1000 ms backdrop popup ends.
	sendBtn.startAnimation(right_in);
}

public void popOut() {
	Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popout);
	Animation text_fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
	Animation right_in = AnimationUtils.loadAnimation(getContext(), R.anim.right_out);
	Animation left_in = AnimationUtils.loadAnimation(getContext(), R.anim.left_out);

	anim.setDuration(1000);
	text_fade.setDuration(1000);
	text_fade.setStartOffset(100);
	right_in.setDuration(700);
	left_in.setDuration(700);

	anim.setFillAfter(true);
	text_fade.setFillAfter(true);
	text_fade.setFillAfter(true);
	right_in.setFillAfter(true);
	left_in.setFillAfter(true);

	findViewById(R.id.dialog_back).setAnimation(anim);

	appName.setAnimation(text_fade);
	findViewById(R.id.app_request_label).setAnimation(text_fade);

	closeBtn.startAnimation(text_fade);

	// Send leaves with the right_out animation over 700 ms.
	sendBtn.startAnimation(right_in);

	// The listener is on the backdrop's animation, so the panel turns INVISIBLE when that 1000 ms
	// pop-out ends; it is not removed from its parent.
	anim.setAnimationListener(new AnimationListenerAdapter() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(INVISIBLE);
		}
	});
}

}
