/*
 * Holds the views and data of one app row; AppSlideView4.setListCount creates it and AppInflater
 * reads it, and rows show prices until setShowPrice clears showPrice.
 */
package com.lannedor.market.view;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lannedor.market.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

class ListInfo {
	public View					lytText;
	public VerticalTextView		txtTitle;
	public HorizontalScrollView	scrollItems;
	public LinearLayout			lytItems;
	public List<BaseModel>		packages	= new ArrayList<BaseModel>();
	public boolean				showPrice	= true;
}
