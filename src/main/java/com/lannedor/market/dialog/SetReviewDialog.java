/*
 * Collects a star rating and an optional comment in a dialog and returns them through
 * ReviewActionListener. The rating bar's change listener keeps the caption next to it in step with
 * the whole-star part of the value. OK refuses a zero rating with a short toast and leaves the
 * dialog open; otherwise it dismisses and passes the rating and comment on. show prefills both the
 * rating and the comment before opening.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lannedor.market.R;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.view.TextViewEx;

public class SetReviewDialog {

    public interface ReviewActionListener {
        void onCancel();
        void onOK(float rateValue, String comment);
    }

    Context mContext;
    Dialog dlg;
    EditText edtComment;
    TextViewEx txtRateBar;
    RatingBar ratebar;
    ReviewActionListener actionListener;

    RatingBar.OnRatingBarChangeListener listener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float value, boolean flag) {
            // The cast truncates, so 3.5 stars shows the 3-star caption and anything below 1 shows
            // the empty-rating message; values outside 0 to 5 leave the caption unchanged.
            int rateValue = (int)value;
            switch(rateValue) {
                case 0:
                    txtRateBar.setText(mContext.getResources().getString(R.string.ADA_Market_Message_Empty_Rating));
                    break;
                case 1:
                    txtRateBar.setText(mContext.getResources().getString(R.string.ADA_Market_Rating_Title_1_Star));
                    break;
                case 2:
                    txtRateBar.setText(mContext.getResources().getString(R.string.ADA_Market_Rating_Title_2_Star));
                    break;
                case 3:
                    txtRateBar.setText(mContext.getResources().getString(R.string.ADA_Market_Rating_Title_3_Star));
                    break;
                case 4:
                    txtRateBar.setText(mContext.getResources().getString(R.string.ADA_Market_Rating_Title_4_Star));
                    break;
                case 5:
                    txtRateBar.setText(mContext.getResources().getString(R.string.ADA_Market_Rating_Title_5_Star));
                    break;
                default:
                    break;
            }
        }
    };

    public SetReviewDialog(Context context, ReviewActionListener listener) {
        this(context, "", listener);
    }

    /**
     * Wires the caption listener and both buttons once, so the same instance can be shown
     * repeatedly.
     */
    public SetReviewDialog(Context context, String defaultComment, ReviewActionListener listener) {
        mContext = context;
        actionListener = listener;
        dlg = new Dialog(mContext, R.style.dialog);
        dlg.setContentView(R.layout.dlg_setreview);

        txtRateBar = (TextViewEx)dlg.findViewById(R.id.txtRateBar);
        ratebar = (RatingBar)dlg.findViewById(R.id.ratebar);
        ratebar.setOnRatingBarChangeListener(this.listener);

        edtComment = (EditText)dlg.findViewById(R.id.edtComment);

        dlg.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                if (actionListener != null) {
                    actionListener.onCancel();
                }
            }
        });

        dlg.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A zero rating counts as no rating: the dialog stays open and onOK is not called.
                if (ratebar.getRating() == 0) {
                    MessageToast.makeText(mContext, mContext.getString(R.string.ADA_Market_Message_Empty_Rating)).show(Toast.LENGTH_SHORT);
                } else {
                    dlg.dismiss();
                    if (actionListener != null) {
                        actionListener.onOK(ratebar.getRating(), edtComment.getText().toString());
                    }
                }
            }
        });
    }

    public void show(String comment, float rateValue) {
        if (!dlg.isShowing()) {
            // setRating notifies the change listener, so the caption follows the prefilled value;
            // e.g. 4f shows the 4-star caption. Nothing is prefilled while the dialog is already
            // showing.
            ratebar.setRating(rateValue);
            edtComment.setText(comment);
            // Places the cursor after the last character of the prefilled comment.
            edtComment.setSelection(edtComment.getText().toString().length());
            dlg.show();
        }
    }

    public void dismiss() {
        if (dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    public void setOnActionListener(ReviewActionListener listener) {
        actionListener = listener;
    }
}
