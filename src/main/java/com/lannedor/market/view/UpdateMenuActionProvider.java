/*
 * An ActionBarSherlock action provider that shows a count on a menu item and opens MyStuffActivity
 * when the item is clicked. setNumber stores the count whether or not the action view exists yet.
 * onCreateActionView applies the stored count, and leaves the label empty while it is still -1.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.lannedor.market.R;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.util.DimenUtil;

public class UpdateMenuActionProvider extends ActionProvider {

	Context mContext;
	TextView txtNum;
	int updateNum=-1;
	
	public UpdateMenuActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		ViewGroup v = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.menu_update_item, null);
		txtNum = (TextView)v.findViewById(R.id.num);
		if(updateNum>=0){
			setNumber(updateNum);
		}else{
			txtNum.setText("");
		}
		int height = (int)DimenUtil.dp2px(mContext, 48);
		int width = (int)DimenUtil.dp2px(mContext, 56);
		// Gives the action view a fixed size of 56x48 dp.
		v.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		v.setOnClickListener(onClicked);
		return v;
	}
	
	public void setNumber(int num){
		updateNum = num;
		if(txtNum!=null){
			txtNum.setText(Integer.toString(num));
		}
	}

	View.OnClickListener onClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			onPerformDefaultAction();
		}
	};
	
	@Override
	public boolean onPerformDefaultAction() {
		Intent intent = new Intent(mContext, MyStuffActivity.class);
		// Starts the activity with the extra "page" set to 1; the result is always true.
		intent.putExtra("page", 1);
		mContext.startActivity(intent);
		return true;
	}
}
