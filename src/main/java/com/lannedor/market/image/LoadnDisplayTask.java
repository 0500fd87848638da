/*
 * Decodes a logo file from a path in onExecute, keeps it in the bmp field, and in onFinish sets it
 * on the view and fades it in.
 */
package com.lannedor.market.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lannedor.cando.common.task.Task;

class LoadnDisplayTask extends Task {
	String filename;
	Bitmap bmp;
	ImageView imageView;
	Animation anim;
	
	public LoadnDisplayTask(String filename, ImageView imageView) {
		this.filename = filename;
		this.imageView = imageView;
		
		// Fades alpha from 0 to 1 over 250 ms; fill-after keeps the view fully opaque once the
		// animation ends.
		anim = new AlphaAnimation(0,1);
		anim.setDuration(250L);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
	}
	
	@Override
	public void onExecute() {
		try {
			// decodeFile returns null for a missing or undecodable file, and the view is then set
			// to no bitmap.
			bmp = BitmapFactory.decodeFile(filename);
		}
		catch (Exception e) {
			
		}
	}
	
	@Override
	public void onFinish() {
		imageView.setImageBitmap(bmp);
		imageView.startAnimation(anim);
	}
	
}
