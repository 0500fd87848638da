/*
 * Shows a rating panel with a star bar and a comment field, laid out from XML. prepare looks up
 * the views by id, applies the app font and gravity to the title, and wires cancel to popOut; the
 * rate button gets no listener here and is handed out by getRateButton for the caller to act on.
 * popUp can first load an existing rating and comment, then animates the panel in, and the caller
 * reads the entry back through getRate and getComment. popOut animates out and makes the panel
 * invisible when the backdrop animation ends.
 */
package com.lannedor.market.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;

public class RatingDialog extends RelativeLayout {
/**
 * Filled by prepare; every other method dereferences these, so prepare must come first.
 */
Button rate, cancel;
EditText comment;
RatingBar ratingBar;

public RatingDialog(Context context) {
	super(context);
}
public RatingDialog(Context context, AttributeSet attrs) {
	super(context, attrs);
}
public RatingDialog(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
}

public void prepare() {
	((TextView) findViewById(R.id.rate_title)).setTypeface(AppUtil.regularFace());
	((TextView) findViewById(R.id.rate_title)).setGravity(AppUtil.appGravity);

	comment = (EditText) findViewById(R.id.comment_field);
	comment.setTypeface(AppUtil.regularFace());
	ratingBar = (RatingBar) findViewById(R.id.rating_bar);

	rate = (Button) findViewById(R.id.rate_btn);
	rate.setTypeface(AppUtil.regularFace());
	cancel = (Button) findViewById(R.id.cancel_btn);
	cancel.setTypeface(AppUtil.regularFace());

	cancel.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			popOut();
		}
	});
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

	findViewById(R.id.dialog_back).startAnimation(anim);
	
	findViewById(R.id.rate_title).startAnimation(text_fade);
	findViewById(R.id.rate_fade_line).startAnimation(text_fade);
	
	// Comment field, rating bar, title and its line share one fade instance, which starts 100 ms
	// after the backdrop.
	comment.startAnimation(text_fade);
	ratingBar.startAnimation(text_fade);
	
	// Cancel slides with left_in and rate with right_in, both 700 ms, so the buttons settle 300 ms
	// before the 1000 ms backdrop finishes.
	cancel.startAnimation(left_in);
	rate.startAnimation(right_in);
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

	findViewById(R.id.dialog_back).startAnimation(anim);

	findViewById(R.id.rate_title).startAnimation(text_fade);
	findViewById(R.id.rate_fade_line).startAnimation(text_fade);
	
	comment.startAnimation(text_fade);
	ratingBar.startAnimation(text_fade);
	
	cancel.startAnimation(left_in);
	rate.startAnimation(right_in);
	
	// Only the end of the backdrop animation hides the panel, and it stays in its parent as
	// INVISIBLE.
	anim.setAnimationListener(new AnimationListenerAdapter() {
		public void onAnimationEnd(Animation animation) {
			setVisibility(INVISIBLE);
		}
	});
}

public Button getRateButton()
{
	return rate;
}

public String getComment()
{
	// Returns whatever text the field holds at the time of the call.
	return comment.getText().toString();
}

public int getRate()
{
	// Rounds the float rating up, so 3.5 stars reports 4 and 3.0 stays 3.
	return (int) Math.ceil(ratingBar.getRating());
}
public void popUp(int rate, String comment)
{
	// Values are set before popUp so they are already in place when the views animate in, letting
	// an earlier rating be edited.
	ratingBar.setRating(rate);
	this.comment.setText(comment);
	popUp();
}
}
