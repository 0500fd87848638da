/*
 * Shows an in-layout dialog that offers to install a downloaded package file, with animated entry
 * and exit. Call prepare() once the child views exist: it styles the title, message and buttons
 * and assigns the cancel and install fields. popUp() and popOut() call startAnimation on those
 * fields, so they need prepare() to have run first. popUp(filePath) stores the path and plays the
 * entry animations. Install hands that file to the system package installer, and both buttons then
 * run popOut(), which hides the view when the background animation finishes.
 */
package com.lannedor.market.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import java.io.File;

public class UpdateDialog extends RelativeLayout{
	Button cancel,install;
	/**
	 * Set by popUp and read by the install listener; it stays null until popUp runs, and new
	 * File(null) would then throw NullPointerException.
	 */
	String filePath;
	public UpdateDialog(Context context) {
		super(context);
	}

	public UpdateDialog(Context context,AttributeSet attr) {
		super(context,attr);
	}
	public UpdateDialog(Context context,AttributeSet attr,int style){
		super(context,attr,style);
	}
	public void prepare(){
		((TextView)findViewById(R.id.title)).setTypeface(AppUtil.regularFace());
		((TextView)findViewById(R.id.title)).setGravity(AppUtil.appGravity);
		((TextView)findViewById(R.id.message)).setTypeface(AppUtil.regularFace());
		install = (Button) findViewById(R.id.install_btn);
		install.setTypeface(AppUtil.regularFace());
		install.setOnClickListener(installClicked);
		cancel = (Button) findViewById(R.id.cancel_btn);
		cancel.setTypeface(AppUtil.regularFace());
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popOut();
			}
		});
	}
	View.OnClickListener installClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i=new Intent(Intent.ACTION_VIEW);
			// The new-task flag lets startActivity work when this view's context is not an
			// Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// ACTION_VIEW with the package-archive MIME type routes the file to the system
			// installer.
			i.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
			getContext().startActivity(i);
			// The dialog closes as soon as the installer is launched; it does not wait for the
			// install result.
			popOut();
		}
	};
	public void popUp(String filePath){
		this.filePath = filePath;
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popup);
		Animation ra = AnimationUtils.loadAnimation(getContext(), R.anim.right_in);
		Animation fa = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation la = AnimationUtils.loadAnimation(getContext(), R.anim.left_in);
		// The background and text run for 1000 ms, and the fade starts 100 ms late so it ends at
		// 1100 ms; the buttons slide in over 700 ms.
		anim.setDuration(1000);
		fa.setDuration(1000);
		fa.setStartOffset(100);
		ra.setDuration(700);
		la.setDuration(700);
		// Fill-after keeps each view in its final animated state instead of snapping back when the
		// animation ends.
		anim.setFillAfter(true);
		fa.setFillAfter(true);
		fa.setFillAfter(true);
		ra.setFillAfter(true);
		la.setFillAfter(true);
		findViewById(R.id.dialog_back).startAnimation(anim);
		// One Animation instance drives the title, line and message, so all three fade in
		// lockstep.
		findViewById(R.id.title).startAnimation(fa);
		findViewById(R.id.fade_line).startAnimation(fa);
		findViewById(R.id.message).startAnimation(fa);
		cancel.startAnimation(la);
		install.startAnimation(ra);
	}
	public void popOut(){
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popout);
		Animation fa = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		Animation ra = AnimationUtils.loadAnimation(getContext(), R.anim.right_out);
		Animation la = AnimationUtils.loadAnimation(getContext(), R.anim.left_out);
		anim.setDuration(1000);
		fa.setDuration(1000);
		fa.setStartOffset(100);
		ra.setDuration(700);
		la.setDuration(700);
		anim.setFillAfter(true);
		fa.setFillAfter(true);
		fa.setFillAfter(true);
		ra.setFillAfter(true);
		la.setFillAfter(true);
		findViewById(R.id.dialog_back).startAnimation(anim);
		findViewById(R.id.title).startAnimation(fa);
		findViewById(R.id.fade_line).startAnimation(fa);
		findViewById(R.id.message).startAnimation(fa);
		cancel.startAnimation(la);
		install.startAnimation(ra);
		// Attaching the listener after startAnimation still works because the animation only
		// advances on later frames. INVISIBLE hides the dialog but keeps its layout space.
		anim.setAnimationListener(new AnimationListenerAdapter(){
			@Override
			public void onAnimationEnd(Animation animation) {
				UpdateDialog.this.setVisibility(View.INVISIBLE);
			}
		});
	}
}
