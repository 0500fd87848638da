/*
 * Shows a yes/no confirmation overlay through one shared instance that inflates its layout once
 * and attaches it to whichever container was last passed to init. Callers call init with a
 * container, then show, which adds the overlay at full size and animates it in, and hide, which
 * animates it out and removes it from the container when the animation ends. The yes and no
 * buttons are handed out so callers can attach their own click handlers, since this class sets
 * none.
 */
package com.lannedor.market.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;

public class ConfirmDialog {
	/**
	 * Inflated overlay; stays null until the first init and is then reused by every later init,
	 * show and hide.
	 */
	View root = null;
	/**
	 * Container the overlay is added to; each init replaces it, so show and hide act on the most
	 * recent one.
	 */
	ViewGroup parent = null;
	TextView txtTitle;
	Button btnYes, btnNo;
	
	/**
	 * Created when the class loads, so getInstance never returns null, but init must run before
	 * show or hide touch root and parent.
	 */
	static ConfirmDialog instance = new ConfirmDialog();
	static public ConfirmDialog getInstance() { return instance; }

	public void init(ViewGroup root) {
		this.parent = root;
		// Inflating only once keeps the same views, and any listeners callers put on the buttons,
		// across repeated init calls.
		if (this.root == null) {
			// Inflated with a null parent, so no layout params are attached here; show supplies
			// full-size params when it adds the view.
			this.root = LayoutInflater.from(this.parent.getContext()).inflate(R.layout.confirm_dialog, null);

			txtTitle = (TextView) this.root.findViewById(R.id.title);
			btnYes = (Button) this.root.findViewById(R.id.yes_btn);
			btnNo = (Button) this.root.findViewById(R.id.no_btn);
			
			txtTitle.setTypeface(AppUtil.regularFace());
			btnYes.setTypeface(AppUtil.regularFace());
			btnNo.setTypeface(AppUtil.regularFace());
		}
	}

	public void show() {
		// addView throws if the view still has a parent, so it is detached from its current parent first.
		// A view without a parent is left as it is.
		if (this.root.getParent() instanceof ViewGroup)
			((ViewGroup) this.root.getParent()).removeView(this.root);
		this.parent.addView(this.root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		Animation anim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.dialog_popup);
		Animation text_fade = AnimationUtils.loadAnimation(parent.getContext(), android.R.anim.fade_in);

		anim.setDuration(1000);
		text_fade.setDuration(1000);
		// The title fade starts 100 ms after the popup, so with both set to 1000 ms the title
		// finishes at 1100 ms, 100 ms after the buttons.
		text_fade.setStartOffset(100);

		anim.setFillAfter(true);
		text_fade.setFillAfter(true);
		text_fade.setFillAfter(true);

		// Visibility is reset here because a finished hide leaves the view INVISIBLE.
		root.setVisibility(View.VISIBLE);
		root.findViewById(R.id.dialog_back).startAnimation(anim);

		btnYes.startAnimation(anim);
		btnNo.startAnimation(anim);

		txtTitle.startAnimation(text_fade);
	}

	public void hide() {
		Animation anim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.dialog_popout);
		Animation text_fade = AnimationUtils.loadAnimation(parent.getContext(), android.R.anim.fade_out);

		anim.setDuration(1000);
		text_fade.setDuration(1000);
		text_fade.setStartOffset(100);

		anim.setFillAfter(true);
		text_fade.setFillAfter(true);
		text_fade.setFillAfter(true);

		root.findViewById(R.id.dialog_back).startAnimation(anim);

		btnYes.startAnimation(anim);
		btnNo.startAnimation(anim);

		txtTitle.startAnimation(text_fade);
		
		// When the pop-out ends, the overlay is hidden and taken out of the container, so the next
		// show has to add it again.
		anim.setAnimationListener(new AnimationListenerAdapter() {
			public void onAnimationEnd(Animation animation) {
				root.setVisibility(View.INVISIBLE);
				parent.removeView(root);
			}
		});
	}
	
	/**
	 * Exposed so the caller decides what yes does; this class attaches no listener to it.
	 */
	public Button getButtonYes()
	{
		return btnYes;
	}
	
	public Button getButtonNo()
	{
		return btnNo;
	}
}
