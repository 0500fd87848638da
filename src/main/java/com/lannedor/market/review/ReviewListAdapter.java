/*
 * Lists the reviews of one item and lets the user vote each review up or down. Each row shows
 * rating, author, date, text, device and a signed usefulness score, and rows arriving below the
 * visible range fall into place with an animation. A thumb tap detaches both box listeners and
 * sends the vote to InfoServiceProxy on a new thread. Back on the UI thread it updates the review
 * and row, re-syncs both boxes from the stored like state and reattaches the listeners. Reviews
 * are added only through append.
 */
package com.lannedor.market.review;

import android.text.TextUtils;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.market.R;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;
import com.seldevik.util.CalendarConversion;
import com.seldevik.util.ColorUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class  ReviewListAdapter extends BaseAdapter{
	protected Context context;
	protected LayoutInflater inflater;
	List<ReviewModel> reviews;
	/**
	 * Id of the item whose reviews are listed, exposed by the no-argument getItemId for paging.
	 */
	long itemId;
	boolean have;
	
	public ReviewListAdapter(Context context, long itemId,boolean have) {
		this.context = context;
		this.itemId = itemId;
		this.inflater = LayoutInflater.from(context);
		this.have = have;
	}
	
	@Override
	public int getCount() {
		// Zero until the first append creates the list.
		return reviews == null ? 0 : reviews.size();
	}
 
	@Override
	public ReviewModel getItem(int position) {
		return reviews.get(position);
	}
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		// Recycled rows are reused as they are, so every field below is overwritten for the new
		// review.
		if(convertView == null){
			view = (LinearLayout) this.inflater.inflate(R.layout.review_layout_plus, null);
		}else{
			view = (LinearLayout) convertView;
		}
		
		((CheckBox)view.findViewById(R.id.thumb_up)).setOnCheckedChangeListener(null);
		((CheckBox)view.findViewById(R.id.thumb_down)).setOnCheckedChangeListener(null);
		
		final ReviewModel review = getItem(position);
		// The tag ties the row to its review; likeReview checks it to skip updates for a row
		// recycled while its request ran.
		view.setTag(review);
		((RatingBar)view.findViewById(R.id.user_rate)).setRating(review.getRate());
		((TextView)view.findViewById(R.id.username)).setText(review.getOwner().getNickname());
		((TextView)view.findViewById(R.id.review_date)).setText(CalendarConversion.formatDate(review.getSendDate(), AppUtil.appLocale));
		((TextView)view.findViewById(R.id.review_text)).setText(review.getText());
		((TextView)view.findViewById(R.id.device_type)).setText(review.getDeviceName());
		// The sign is written by hand because the score is shown as its absolute value: -3 shows
		// as "-3" in red, 4 as "+4" in green, 0 as "0" in black.
		String st = "";
		if(review.getUseful() > 0)
			st = "+";
		else if(review.getUseful() < 0)
			st = "-";
		
		((TextView)view.findViewById(R.id.review_rate)).setText(MessageFormat.format("{0}{1}",st, Math.abs(review.getUseful())));
		((TextView)view.findViewById(R.id.review_rate)).setTextColor(
				review.getUseful() > 0 ?  ColorUtils.getColor(R.color.green):
					(review.getUseful() < 0 ? Color.RED : Color.BLACK)
				);
		
		// a recycled row may still have the other box checked
		((CheckBox)view.findViewById(R.id.thumb_up)).setChecked(false);
		((CheckBox)view.findViewById(R.id.thumb_down)).setChecked(false);
		// Like 1 checks thumb up, 0 checks thumb down, and any other value leaves both clear.
		// Listeners are attached only after this, so setting the boxes here sends no vote.
		if(review.getLike() == 1)
			((CheckBox)view.findViewById(R.id.thumb_up)).setChecked(true);
		else if(review.getLike() == 0)
			((CheckBox)view.findViewById(R.id.thumb_down)).setChecked(true);
		else{
			((CheckBox)view.findViewById(R.id.thumb_up)).setChecked(false);
			((CheckBox)view.findViewById(R.id.thumb_down)).setChecked(false);
		}
		
		((CheckBox)view.findViewById(R.id.thumb_up)).setOnCheckedChangeListener(new LikeListener(review, view));
		((CheckBox)view.findViewById(R.id.thumb_down)).setOnCheckedChangeListener(new DisLikeListener(review, view));
	
		int first = ((ListView)parent).getFirstVisiblePosition();
		int last = ((ListView)parent).getLastVisiblePosition();
		// Animates only rows beyond the last visible position, and only when at least three rows
		// are visible. With first 0 and last 4, position 5 falls in after 50 ms; with first 0 and
		// last 1, nothing animates.
		if(position > last && last > (first+1) )
			animateAfter(view, 50);
		return view;
	}
	
	/**
	 * Both listeners pass the review and row to likeReview and differ only in isLike.
	 */
	class LikeListener implements CompoundButton.OnCheckedChangeListener{
		ReviewModel review;
		LinearLayout layout;
		LikeListener(ReviewModel review,LinearLayout layout) {
			this.review = review;
			this.layout = layout;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			likeReview(review, true, layout, isChecked);
		}
	}
	class DisLikeListener implements CompoundButton.OnCheckedChangeListener{
		ReviewModel review;
		LinearLayout layout;
		DisLikeListener(ReviewModel review,LinearLayout layout) {
			this.review = review;
			this.layout = layout;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			likeReview(review, false, layout, isChecked);
		}
	}
	/**
	 * Detaching both listeners first keeps the setChecked calls in this method from firing another
	 * vote.
	 */
	private void likeReview(final ReviewModel review, final boolean isLike, final LinearLayout layout, final boolean checked){
		((CheckBox)layout.findViewById(R.id.thumb_up)).setOnCheckedChangeListener(null);
		((CheckBox)layout.findViewById(R.id.thumb_down)).setOnCheckedChangeListener(null);
		
		// the server is asked off the UI thread; the row is updated on it, if it still shows the review
		final boolean loggedIn = !TextUtils.isEmpty(User.getUserId());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A logged-in user's vote goes to the server, which returns the new usefulness
				// score; Integer.MIN_VALUE marks that no call was made.
				final int result = loggedIn ? InfoServiceProxy.instance().likeReview(review.getId(), isLike, checked) : Integer.MIN_VALUE;
				((AndActivity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the row now shows another review, nothing is touched; getView has
						// already attached listeners for that review.
						if (layout.getTag() != review)
							return;
						// Without a login the user is asked to sign in and nothing is stored. The
						// boxes are then reset from the review's unchanged like state, undoing the
						// tap.
						if (!loggedIn) { // not logged in
							((AndActivity)context).popLogin();
						} else if (checked){
							// For a checked box the chosen thumb stays checked and the other is
							// cleared, so one tap switches an up vote to a down vote.
							if (result != Integer.MIN_VALUE) {
								((CheckBox)layout.findViewById(R.id.thumb_up)).setChecked(isLike);
								((CheckBox)layout.findViewById(R.id.thumb_down)).setChecked(!isLike);
								review.setLike( isLike ? 1 : 0);
								review.setUseful(result);
				
								String st = "";
								if(result > 0)
									st = "+";
								else if(result < 0)
									st = "-";
				
								((TextView)layout.findViewById(R.id.review_rate)).setText(MessageFormat.format("{0}{1}",st, Math.abs(result)));
								((TextView)layout.findViewById(R.id.review_rate)).setTextColor(result > 0 ? 
										ColorUtils.getColor(R.color.green):
											(result < 0 ? Color.RED : Color.BLACK)
										);
							}
						}else{// uncheck/remove like
							if (result != Integer.MIN_VALUE) {
								((CheckBox)layout.findViewById(R.id.thumb_up)).setChecked(false);
								((CheckBox)layout.findViewById(R.id.thumb_down)).setChecked(false);
				
								// Unchecking removes the vote, which is recorded as like -1.
								review.setLike(-1);
								review.setUseful(result);
				
								String st = "";
								if(result > 0)
									st = "+";
								else if(result < 0)
									st = "-";
				
								((TextView)layout.findViewById(R.id.review_rate)).setText(MessageFormat.format("{0}{1}",st, Math.abs(result)));
				
								((TextView)layout.findViewById(R.id.review_rate)).setTextColor(result > 0 ? 
										ColorUtils.getColor(R.color.green):
											(result < 0 ? Color.RED : Color.BLACK)
										);
							}
						}
		
						((CheckBox)layout.findViewById(R.id.thumb_up)).setChecked(review.getLike() == 1);
						((CheckBox)layout.findViewById(R.id.thumb_down)).setChecked(review.getLike() == 0);
						((CheckBox)layout.findViewById(R.id.thumb_up)).setOnCheckedChangeListener(new LikeListener(review, layout));
						((CheckBox)layout.findViewById(R.id.thumb_down)).setOnCheckedChangeListener(new DisLikeListener(review, layout));
					}
				});
			}
		}).start();
	}
	
	/**
	 * Starts the fall_down animation after the given delay in milliseconds.
	 */
	private void animateAfter(LinearLayout view, int delay){
		Animation anim = AnimationUtils.loadAnimation(context,R.anim.fall_down);
		anim.setStartOffset(delay);
		view.startAnimation(anim);
	}
	public long getItemId() {
		return itemId;
	}

	/**
	 * Adds a page to the end and creates the list on first use.
	 */
	public void append(List<ReviewModel> result) {
		if(reviews == null)
			reviews = new ArrayList<ReviewModel>();	
		reviews.addAll(result);
	}
}
