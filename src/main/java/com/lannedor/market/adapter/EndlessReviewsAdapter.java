/*
 * Pages the reviews of one item, sorted by orderBy, into a CommentView as the user scrolls. The
 * CommentView supplies both the wrapped adapter and the dynamic review list behind it. The
 * background step counts that list and fetches the next nine reviews into newModels from a
 * ClubServiceProxy created on first use. The append step adds them to the same list, so the view's
 * adapter sees them.
 */
package com.lannedor.market.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.communication.ClubServiceProxy;
import com.lannedor.market.util.endless.EndlessAdapter;
import com.lannedor.market.view.CommentView;
import com.lannedor.market.view.TextViewEx;

import java.util.List;

public class EndlessReviewsAdapter extends EndlessAdapter {
    
    CommentView commentView;
    
    ClubServiceProxy proxy;
    long itemId;
    String orderBy;
    
    List newModels;
    TextViewEx pendView;
    
    public EndlessReviewsAdapter(CommentView view, long itemId, String orderBy) {
        super(view.getContext(), view.getDynamicAdapter(), 0, true);
        commentView = view;
        this.itemId = itemId;
        this.orderBy = orderBy;
    }

    @Override
    protected boolean cacheInBackground() {
        if (proxy == null)
            proxy = ClubServiceProxy.newInstance();
        
        // The offset comes from the view's review list rather than the adapter count; with 18
        // reviews held, the request starts at 19 and asks for 9.
        int rowsLoaded = commentView.getDynamicReviews().size();
        newModels = proxy.getReviews(itemId, rowsLoaded + 1, 9, orderBy);
        
        // False when the call yields null or an empty list.
        return newModels != null && newModels.size() > 0;
    }

    @Override
    protected void appendCachedData() {
        if (newModels != null && newModels.size() > 0) {
            // Appends to the list owned by the CommentView, which its dynamic adapter reads from.
            commentView.getDynamicReviews().addAll(newModels);
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // Uses pendView when set, otherwise inflates the comment loading row with no parent
        // ViewGroup.
        return pendView != null ?
                pendView : LayoutInflater.from(getContext()).inflate(
                        R.layout.list_comment_loading_item, null, false);
    }
}
