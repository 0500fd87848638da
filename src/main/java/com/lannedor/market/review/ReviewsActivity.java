/*
 * Opens the review list for the item id given in the intent, with an action bar search item and an
 * empty title. The list is driven by an EndlessReviewAdapter around an initially empty
 * ReviewListAdapter, so reviews arrive page by page through the wrapper.
 */
package com.lannedor.market.review;

import android.os.Bundle;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.util.AppUtil;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

public class ReviewsActivity extends AndActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.reviews_layout);
		
		addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class)
                .setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)), R.id.finder_item);
		
		getActionBar_2().setTypeface(AppUtil.regularFace(),(int)getResources().getDimension(R.dimen.text_title_size));
		getActionBar_2().setTitle("");
		
		ListView list = (ListView) findViewById(R.id.review_list);
		list.setSelector(android.R.color.transparent);
		list.setSmoothScrollbarEnabled(true);
		list.setVerticalScrollBarEnabled(false);
		list.setCacheColorHint(0);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(true);
		list.setFadingEdgeLength(40);
		
		// A missing item id defaults to 0 and a missing have flag to false.
		long itemID = getIntent().getLongExtra("item-id", 0L);
		boolean have = getIntent().getBooleanExtra("have", false);
		EndlessReviewAdapter adapter = new EndlessReviewAdapter(new ReviewListAdapter(this,itemID,have), this);
		list.setAdapter(adapter);
	}
	
}
