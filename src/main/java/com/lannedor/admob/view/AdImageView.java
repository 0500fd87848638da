/*
 * An image view that sets FIT_CENTER scaling in every constructor, so images are scaled evenly to
 * fit inside the view and centred.
 */
package com.lannedor.admob.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdImageView extends ImageView
{

	public AdImageView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);init();}

	public AdImageView(Context context, AttributeSet attrs) {
		super(context, attrs);init();
	}

	public AdImageView(Context context)
	{
		super(context);init();
	}
	
	void init()
	{
		this.setScaleType(ScaleType.FIT_CENTER);
	}
}
