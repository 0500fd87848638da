/*
 * Shows an app package's rating summary, the signed-in user's own review and a list of other
 * reviews, in one of two layouts chosen by the maxItems attribute. The XML constructors call
 * prepare, which reads maxItems, inflates either a static layout with a fixed number of rows or a
 * dynamic layout with a ListView, binds the child views and fills the sort combo box; the
 * Context-only constructor skips prepare, so its view fields stay null. Data comes in through
 * setPackage, setMyReview and either setReviews (static) or prepareReviewsDynamic with
 * setDynamicAdapter (dynamic). Rows are built by inflateReview and rebound by ReviewListAdapter,
 * both sharing the onLikeClicked listener, and user actions are reported through an ActionListener
 * subclass.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.user.User;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.endless.EndlessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommentView extends RelativeLayout
{
	/**
	 * Loading overlay; only setMyReview hides it, so it stays visible until that call, even when
	 * the call passes null.
	 */
	View lytLoading;
	TextViewEx username, date, comment, avg, rateCount;
	RatingBar rate, avgRate;
	ListView lstComments;
	LinearLayout lytComments;
	View dateDivider, doComment, more;
	View nocomment;
	ComboBox sortCmbBox;
	
	Context mContext;
	ReviewModel myReview;
	List reviews;
	PackageModel pack;
	ActionListener actionListener;
	/**
	 * -1 means the attribute was absent; any value of zero or below selects the dynamic layout.
	 */
	int maxItems = -1;
	/**
	 * Starts matching neither sort key, so prepare leaves the combo box selection as the box sets
	 * it; setReviewsOrderBy changes it later.
	 */
	String orderBy = "";
	/**
	 * Compared against each review's version code when a row is bound, so it must be set before
	 * rows are inflated or rebound to affect them.
	 */
	int appVersionCode = -1;
	
	/**
	 * Created only by prepareReviewsDynamic and null until then.
	 */
	ReviewListAdapter reviewListAdapter;
	
	public CommentView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		
		prepare(attrs);
	}

	public CommentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		
		prepare(attrs);
	}
	
	public CommentView(Context context)
	{
		super(context);
		mContext = context;
	}
	
    void prepare(AttributeSet attrs)
    {
    	// getIndexCount covers only the attributes actually given in XML, so maxItems keeps -1
    	// when the attribute is absent.
    	TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MyControl);
		for (int i = 0; i < a.getIndexCount(); ++i)
	    {
			int indx = a.getIndex(i);
	        
	        switch (indx)
	        {
        	case R.styleable.MyControl_maxItems:
        		maxItems = a.getInt(indx, -1);
        		break;
	        }
	    }
		// Returns the TypedArray for reuse, so no value may be read from it after this line.
		a.recycle();
		
		// a positive maxItems selects the limited layout with a fixed number of rows
		if (maxItems > 0)
    		inflate(R.layout.view_comment_static);
    	else
    		inflate(R.layout.view_comment_dynamic);
    	
    	lytLoading = findViewById(R.id.lyt_loading);
		username = (TextViewEx)findViewById(R.id.txt_username);
		rate = (RatingBar)findViewById(R.id.rate);
		date = (TextViewEx)findViewById(R.id.txt_date);
		dateDivider = findViewById(R.id.lyt_divider);
		comment = (TextViewEx)findViewById(R.id.txt_comment);
		doComment = findViewById(R.id.txt_do_comment);
		avg = (TextViewEx)findViewById(R.id.txt_avg);
		avgRate = (RatingBar)findViewById(R.id.rate_avg);
		rateCount = (TextViewEx)findViewById(R.id.txt_rate_count);
		
    	// Each layout binds only its own views; the other layout's fields stay null, so code that
    	// uses lytComments, more or nocomment needs maxItems > 0, and code that uses lstComments
    	// needs the dynamic layout.
    	if (maxItems > 0)
    	{
    		more = findViewById(R.id.txt_more);
    		lytComments = (LinearLayout)findViewById(R.id.lyt_comments);
    		nocomment = findViewById(R.id.txt_nocomment);
    	}
    	else
    	{
    		lstComments = (ListView)findViewById(R.id.lst_comments);
    		
        	Drawable d = lstComments.getDivider();
        	if (d != null)
        	{
        		// MULTIPLY scales the divider's pixels by the theme colour, tinting it to match
        		// the theme.
        		d.setColorFilter(ViewUtil.getThemeColor(mContext, R.attr.divider_color), PorterDuff.Mode.MULTIPLY);
        	}
    	}
    	username.setText("");
    	
    	sortCmbBox = (ComboBox)findViewById(R.id.cmb_sortBox);
    	sortCmbBox.addItem(getResources().getString(R.string.date));
    	sortCmbBox.addItem(getResources().getString(R.string.like));
    	
    	if (orderBy.equalsIgnoreCase("date"))
    		sortCmbBox.setCurrentItem(0);
    	else if (orderBy.equalsIgnoreCase("like"))
    		sortCmbBox.setCurrentItem(1);
    	
    	// Indexes follow the addItem order above, 0 for date and 1 for like, and the listener
    	// forwards that index rather than the string.
    	sortCmbBox.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener()
    	{
			
			@Override
			public void onItemSelected(int index)
			{
				if (actionListener != null)
					actionListener.onComboBoxClicked(index);
			}
		});
    }
    
	// moves the children of the inflated layout into this view
	void inflate(int layoutId)
	{
		// The children are gathered into a list before removal because removeAllViews must detach
		// them from vg; addView on a view that still has a parent throws IllegalStateException.
		ViewGroup vg = (ViewGroup)LayoutInflater.from(mContext).inflate(layoutId, null);
		if (vg != null)
		{
	    	ViewUtil.setBackgroundDrawable(this, vg.getBackground());

	    	int n = vg.getChildCount();
			List views = new ArrayList();
			for (int i=0; i<n; i++)
			{
				views.add(vg.getChildAt(i));
			}
			vg.removeAllViews();
			
			n = views.size();
			for (int i=0; i<n; i++)
			{
				View view = (View)views.get(i);
				if (view != null)
					addView(view);
			}
			
			views.clear();
		}
	}

	public void setPackage(PackageModel pack)
	{
		this.pack = pack;
		
		// Locale.US fixes the decimal point and grouping comma regardless of device locale, e.g.
		// an average of 3.46 shows "3.5" and a count of 12345 shows "12,345".
		avg.setText(String.format(Locale.US, "%.1f", pack.rateAverage));
		avgRate.setRating(pack.rateAverage);
		rateCount.setText(String.format(Locale.US, "%,d", pack.rateCount));
	}
	
	public void setAppVersionCode(int code)
	{
		appVersionCode = code;
	}
	
    public void setMyReview(ReviewModel r)
    {
    	myReview = r;
    	
    	// The account name is shown at once and replaced by the nickname when the callback later
    	// delivers a non-empty string; a null or empty result keeps the account name.
    	if (User.hasAccount())
    	{
    		username.setText(User.getUsername());
			User.getNickname(new OnResultReceivedListener()
					{
						@Override
						public void onResult(Object result)
						{
							if (!TextUtils.isEmpty((String)result))
								username.setText((String)result);
						}
					});
    	}
    	else
    		username.setText("");
    	
    	// INVISIBLE rather than GONE keeps the space of the date and divider, and both branches
    	// attach the same click handler, so the prompt opens the user's review whether or not one
    	// exists.
    	if (r == null)
    	{
    		rate.setRating(0);
    		date.setVisibility(INVISIBLE);
    		dateDivider.setVisibility(INVISIBLE);
    		comment.setText(mContext.getString(R.string.you_havent_commented));
    		doComment.setVisibility(VISIBLE);
    		doComment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (actionListener != null)
						actionListener.onYourReviewClicked();
				}
			});
    	}
    	else
    	{
    		rate.setRating(r.rate);
    		date.setText(StringUtil.formatDate(r.sendDate));
    		date.setVisibility(VISIBLE);
    		dateDivider.setVisibility(VISIBLE);
    		comment.setText(r.text);
    		doComment.setVisibility(VISIBLE);
    		doComment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (actionListener != null)
						actionListener.onYourReviewClicked();
				}
			});
    	}
    	
		lytLoading.setVisibility(GONE);
    }

	public void setReviews(List reviews)
    {
		this.reviews = reviews;

    	// the unlimited layout has no comment rows to hide, so a null list is only stored there
    	if (reviews == null && maxItems > 0)
		{
			lytComments.setVisibility(GONE);
			nocomment.setVisibility(VISIBLE);
			sortCmbBox.setVisibility(GONE);
		}
		else
		{
	    	if (maxItems > 0)
	    	{
	    		// n is the smaller of maxItems and the list size; with maxItems 3 and five reviews
	    		// n is 3 and hasMore is true, with two reviews n is 2 and hasMore is false.
	    		int n = maxItems < reviews.size() ? maxItems : reviews.size();
	    		boolean hasMore = n < reviews.size();
	    		
	    		// Converts 2dp and 10dp to pixels for the divider thickness and its side margins.
	    		int height = (int)DimenUtil.dp2px(mContext, 2);
	    		int margin = (int)DimenUtil.dp2px(mContext, 10);
	    		// One tinted drawable is used as the background of every divider added in this
	    		// pass.
	    		Drawable divider = getResources().getDrawable(R.drawable.horizontal_divider);
	    		divider.setColorFilter(ViewUtil.getThemeColor(mContext, R.attr.divider_color), PorterDuff.Mode.MULTIPLY);
	    		
	    		// Clearing first makes repeated calls replace the rows instead of appending to
	    		// them.
	    		lytComments.removeAllViews();
	    		
	    		for (int i=0; i<n; i++)
	    		{
	    			View vw = inflateReview((ReviewModel)reviews.get(i));
	    			vw.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    			
	    			lytComments.addView(vw);
	    			
	    			// divider after every row except the last one, unless more rows follow
	    			if (hasMore || i != n - 1)
	    			{
		    			// With n of 3, dividers follow rows 0 and 1; when hasMore is true, row 2
		    			// also gets one.
		    			View v = new View(mContext);
		    			ViewUtil.setLayerType(v, View.LAYER_TYPE_SOFTWARE);
		    			ViewUtil.setBackgroundDrawable(v, divider);
		    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		    			lp.setMargins(margin, 0, margin, 0);
		    			v.setLayoutParams(lp);
		    			
		    			lytComments.addView(v);
	    			}
	    		}
	    		
	    		more.setVisibility(hasMore ? VISIBLE : GONE);
	    		
	    		// An empty list shows the placeholder and hides both the sort box and the row
	    		// container.
	    		nocomment.setVisibility(reviews.size() == 0 ? VISIBLE : GONE);
	    		sortCmbBox.setVisibility(reviews.size() == 0 ? GONE : VISIBLE);
	    		lytComments.setVisibility(reviews.size() == 0 ? GONE : VISIBLE);
	    		
	    		// The click handler is attached only when the more link is visible.
	    		if (hasMore)
	    		{
		    		more.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (actionListener != null)
								actionListener.onMoreClicked();
						}
					});
	    		}
	    	}
		}
    }
	
	/**
	 * Replaces the list with an empty one and builds an adapter that reads commentView.reviews on
	 * every call, so items added to the list returned by getDynamicReviews appear on the adapter's
	 * next getCount.
	 */
	public void prepareReviewsDynamic()
    {
		this.reviews = new ArrayList();
		
		ReviewListAdapter adapter = new ReviewListAdapter(this);
		this.reviewListAdapter = adapter;
    }
	
	public ReviewListAdapter getDynamicAdapter ()
	{
		return this.reviewListAdapter;
	}
	
	public void setDynamicAdapter (EndlessAdapter endlessAdapter)
	{
		// Needs the dynamic layout, since lstComments is bound only there.
		lstComments.setAdapter(endlessAdapter);
    }
	
	public List getDynamicReviews()
	{
		return reviews;
	}
	
	View inflateReview(ReviewModel review)
	{
		View vw = LayoutInflater.from(mContext).inflate(R.layout.view_comment_item, null);
		ReviewHolder holder = new ReviewHolder();
		holder.model = review;
        holder.name = (TextViewEx)vw.findViewById(R.id.txt_reviewer);
        holder.name.setText(review.user.nickname);
        holder.rate = (RatingBar)vw.findViewById(R.id.rate);
        holder.rate.setRating(review.rate);
        holder.date = (TextViewEx)vw.findViewById(R.id.txt_date);
        holder.date.setText(StringUtil.formatDate(review.sendDate));
        holder.device = (TextViewEx)vw.findViewById(R.id.txt_device_name);
        holder.device.setText(review.deviceName);
        holder.oldVersionComment = (TextViewEx)vw.findViewById(R.id.txt_old_version_comment);
        // The note shows for a review from an older app version, e.g. review code 10 against
        // appVersionCode 12; a review code of -1 never shows it.
        holder.oldVersionComment.setVisibility(review.appVersionCode != -1 && review.appVersionCode < appVersionCode ? View.VISIBLE : View.GONE);
        
        holder.likeCount = (TextViewEx)vw.findViewById(R.id.txt_like);
        // setUseful needs holder.model already set, because it writes the count back into that
        // model before formatting it.
        holder.setUseful(review.useful);
		
		holder.chkLike = (CheckBoxEx)vw.findViewById(R.id.chk_like);
		// The holder is stored in the checkbox tag so the shared onLikeClicked listener can find
		// the row's model.
		holder.chkLike.setTag(holder);
		holder.chkLike.setChecked(review.like == 1);
        holder.chkLike.setOnCheckedChangeListener(onLikeClicked);
        
        holder.text = (TextViewEx)vw.findViewById(R.id.txt_review);
        holder.text.setText(TextUtils.isEmpty(review.text) ? "" : review.text.trim());

        // The child widgets are looked up from lytChild because their ids repeat those of the main
        // row; searching from vw could return the main row's views instead.
        holder.lytChild = vw.findViewById(R.id.lyt_child);
        holder.childDate = (TextViewEx)holder.lytChild.findViewById(R.id.txt_date);
        holder.childLikeCount = (TextViewEx)holder.lytChild.findViewById(R.id.txt_like);
        holder.childLike = (CheckBoxEx)holder.lytChild.findViewById(R.id.chk_like);
        holder.childText = (TextViewEx)holder.lytChild.findViewById(R.id.txt_review);
        
        View div = holder.lytChild.findViewById(R.id.lyt_divider);
        if (div != null)
        {
        	Drawable d = div.getBackground();
        	d.setColorFilter(ViewUtil.getThemeColor(mContext, R.attr.divider_color), PorterDuff.Mode.MULTIPLY);
        	ViewUtil.setBackgroundDrawable(div, d);
        }

        // The child's widgets get a tag, listener and text only when a child model exists;
        // otherwise the block is just hidden.
        if (review.child == null)
        {
        	holder.lytChild.setVisibility(GONE);
        }
        else
        {
        	holder.lytChild.setVisibility(VISIBLE);
        	holder.childDate.setText(StringUtil.formatDate(review.child.sendDate));
        	holder.setChildUseful(review.child.useful);
        	holder.childLike.setTag(holder);
        	holder.childLike.setChecked(review.child.like == 1);
        	holder.childLike.setOnCheckedChangeListener(onLikeClicked);
    		
        	holder.childText.setText(TextUtils.isEmpty(review.child.text) ? "" : review.child.text.trim());
        }
        
        vw.setTag(holder);
        
        return vw;
	}
	
	/**
	 * Shared by every like checkbox in every row, main and child alike, which is why it works out
	 * the model from the tag.
	 */
	CompoundButton.OnCheckedChangeListener onLikeClicked = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (actionListener != null)
			{
				ReviewHolder holder = (ReviewHolder)buttonView.getTag();
				// Reference comparison with the holder's child checkbox tells whether the child
				// review was tapped.
				boolean isChild = buttonView == holder.childLike;
				
				ReviewModel m = isChild ? holder.model.child : holder.model;
				
				// the count is only updated when the listener accepts the change
				if (actionListener != null && actionListener.onLikeClicked(m, !isChecked))
				{
					try
					{
						// When the listener accepts, the count moves by one in the direction of
						// the new state, e.g. 4 becomes 5 on check and 3 on uncheck, and the
						// holder redraws it.
						m.useful += !isChecked ? -1 : 1;
						if (isChild)
						{
							holder.setChildUseful(m.useful);
						}
						else
						{
							holder.setUseful(m.useful);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};

	public void setActionListener(ActionListener actionListener)
    {
    	this.actionListener = actionListener;
    }

	/**
	 * Unlike prepare, this runs after construction and needs sortCmbBox bound; the key is compared
	 * ignoring case, and any other string leaves the selection unchanged.
	 */
	public void setReviewsOrderBy(String orderBy)
    {
    	this.orderBy = orderBy;
    	if (orderBy.equalsIgnoreCase("date"))
    		sortCmbBox.setCurrentItem(0);
    	else if (orderBy.equalsIgnoreCase("like"))
    		sortCmbBox.setCurrentItem(1);
    }
	
	/**
	 * Every callback has an empty or false default, so a subclass overrides only what it needs;
	 * the default onLikeClicked returns false, which leaves like counts unchanged.
	 */
	public static abstract class ActionListener
	{
	    public void onYourReviewClicked()
	    {
	    }

	    public boolean onLikeClicked(ReviewModel review, boolean removeLike)
	    {
	        return false;
	    }

	    public void onMoreClicked()
	    {
	    }

	    public void onComboBoxClicked(int orderByType)
	    {
	    }
	}
	
	/**
	 * Caches a row's widgets and its model so that a recycled row can be rebound without looking
	 * views up again.
	 */
	static class ReviewHolder
	{
	    public ReviewModel model;
	    public TextViewEx name;
	    public TextViewEx date;
	    public TextViewEx device;
	    public TextViewEx oldVersionComment;
	    public TextViewEx likeCount;
	    public RatingBar rate;
	    public CheckBoxEx chkLike;
	    public TextViewEx text;
	    public View lytChild;
	    public TextViewEx childDate;
	    public TextViewEx childLikeCount;
	    public CheckBoxEx childLike;
	    public TextViewEx childText;
	    
	    /**
	     * Zero and above show with a plus sign in green and negatives in red with their own minus
	     * sign, e.g. 0 gives "+0" and -2 gives "-2".
	     */
	    public void setUseful(int useful)
	    {
			model.useful = useful;
			if (model.useful >= 0)
			{
				likeCount.setText("+" + model.useful);
				likeCount.setTextColor(0xFF00AA00);
			}
			else if (model.useful < 0)
			{
				likeCount.setText("" + model.useful);
				likeCount.setTextColor(0xFFAA0000);
			}
	    }
	    
	    /**
	     * Same formatting as setUseful, applied to the child review, so it needs model.child to be
	     * non-null.
	     */
	    public void setChildUseful(int useful)
	    {
	    	model.child.useful = useful;
			if (model.child.useful >= 0)
			{
				childLikeCount.setText("+" + model.child.useful);
				childLikeCount.setTextColor(0xFF00AA00);
			}
			else if (model.child.useful < 0)
			{
				childLikeCount.setText("" + model.child.useful);
				childLikeCount.setTextColor(0xFFAA0000);
			}
	    }
	}
	
	/**
	 * Reads the list through the commentView it is given but reads appVersionCode through the
	 * enclosing instance.
	 */
	public class ReviewListAdapter extends BaseAdapter
	{
		CommentView commentView;
		
		public ReviewListAdapter(CommentView commentView)
		{
			this.commentView = commentView;
		}
		
		@Override
		public int getCount()
		{
			// Needs reviews to be non-null, which prepareReviewsDynamic ensures.
			return commentView.reviews.size();
		}
		
	    @Override
	    public Object getItem(int position)
	    {
	    	// Out-of-range positions give null here and -1 from getItemId instead of throwing.
	    	if (position >= 0 && position < commentView.reviews.size())
	    		return commentView.reviews.get(position);
	    	else
	    		return null;
	    }

	    @Override
	    public long getItemId(int position)
	    {
	    	if (position >= 0 && position < commentView.reviews.size())
	    		return ((ReviewModel)commentView.reviews.get(position)).id;
	    	else
	    		return -1;
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Unlike getItem, no bounds check is made here; ListView asks only for positions below
			// getCount.
			ReviewModel model = (ReviewModel) commentView.reviews.get(position);
			
			View vw = convertView;
			// A new row is built and fully bound by inflateReview; a recycled row is rebound
			// through the holder stored in its tag.
			if (vw == null)
			{
				vw = commentView.inflateReview(model);
			}
			else
			{
				ReviewHolder holder = (ReviewHolder)vw.getTag();
				holder.model = model;
		        holder.name.setText(model.user.nickname);
		        holder.rate.setRating(model.rate);
		        holder.date.setText(StringUtil.formatDate(model.sendDate));
		        holder.device.setText(model.deviceName);
		        holder.setUseful(model.useful);
		        holder.text.setText(TextUtils.isEmpty(model.text) ? "" : model.text.trim());
				// detach the listener so that recycling the row does not report a like
				holder.chkLike.setOnCheckedChangeListener(null);
		        holder.chkLike.setChecked(model.like == 1);
		        holder.chkLike.setOnCheckedChangeListener(commentView.onLikeClicked);
		        holder.chkLike.setTag(holder);
		        // Uses the same test as inflateReview, against the enclosing view's
		        // appVersionCode.
		        holder.oldVersionComment.setVisibility(model.appVersionCode != -1 && model.appVersionCode < CommentView.this.appVersionCode ? View.VISIBLE : View.GONE);
		        
		        if (model.child == null)
		        {
		        	holder.lytChild.setVisibility(View.GONE);
		        }
		        else
		        {
		        	holder.lytChild.setVisibility(View.VISIBLE);
		        	holder.childDate.setText(StringUtil.formatDate(model.child.sendDate));
		        	holder.setChildUseful(model.child.useful);
		        	holder.childLike.setTag(holder);
		        	// As with the main checkbox, the listener is detached while the checked state
		        	// is restored, so rebinding does not report a like for the child.
		        	holder.childLike.setOnCheckedChangeListener(null);
		        	holder.childLike.setChecked(model.child.like == 1);
		        	holder.childLike.setOnCheckedChangeListener(commentView.onLikeClicked);
		    		
		        	holder.childText.setText(TextUtils.isEmpty(model.child.text) ? "" : model.child.text.trim());
		        }
		        
			}

			return vw;
		}
	}
}
