/*
 * Runs a two-step report dialog: the user first picks one of four objection categories, then types
 * a comment and confirms. Checking a radio button records the matching FLAG_ string in
 * objectionCategory, slides the radio group away, shows the comment field under a new title and
 * enables OK. OK and Cancel each dismiss the dialog before calling the ReportActionListener, and
 * OK passes on the stored category together with the comment text. The listener can be given at
 * construction or replaced later with setOnActionListener.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lannedor.market.R;
import com.lannedor.market.view.ButtonEx;
import com.lannedor.market.view.RadioButtonEx;
import com.lannedor.market.view.TextViewEx;

public class SetReportDialog{
    /**
     * These strings are the category values that onOK receives, not display text.
     */
    public static String FLAG_IMPROPER_CONTENT = "imprope content";
    public static String FLAG_INSULTING_CONTENT = "insulting content";
    public static String FLAG_OBSCENE_IMAGE = "obscene image";
    public static String FLAG_OTHER_OBJECTION = "other objection";

    public interface ReportActionListener {
        void onCancel();
        void onOK(String objectionCategory, String comment);
    }

    Context mContext;
    Dialog dlg;
    EditText edtComment;
    RadioButtonEx rdImproperContent, rdInsultingContent,
                  rdObsceneImage, rdOtherObjection;
    TextViewEx txtTitle;
    ButtonEx btnOK;
    View radioGroupLayout;
    ReportActionListener actionListener;
    /**
     * Stays null until a radio button is checked; OK is disabled until then, so onOK only runs
     * after a category has been set.
     */
    String objectionCategory;

    CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // All four radio buttons share this listener, so the view id decides which category is
            // stored.
            switch (compoundButton.getId()) {
                case R.id.rdImproperContent:
                    objectionCategory = FLAG_IMPROPER_CONTENT;
                    break;
                case R.id.rdObsceneImage:
                    objectionCategory = FLAG_OBSCENE_IMAGE;
                    break;
                case R.id.rdInsultingContent:
                    objectionCategory = FLAG_INSULTING_CONTENT;
                    break;
                case R.id.rdOtherObjection:
                    objectionCategory = FLAG_OTHER_OBJECTION;
                    break;
            }
            // The same layout change follows for every id: the animation is attached before the
            // group is hidden, the title switches to the comment prompt, and OK becomes usable.
            radioGroupLayout.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_down));
            txtTitle.setText(mContext.getResources().getString(R.string.ADA_Market_Title_Input_Comment));
            radioGroupLayout.setVisibility(View.GONE);
            edtComment.setVisibility(View.VISIBLE);
            btnOK.setEnabled(true);
        }
    };

    public SetReportDialog(Context context, ReportActionListener listener) {
        this(context, "", listener);
    }

    /**
     * Builds the first step: the comment field is hidden, the title is the report title, OK is
     * disabled and the radio group is visible.
     */
    public SetReportDialog(Context context, String defaultComment, ReportActionListener listener) {
        mContext = context;
        actionListener = listener;
        dlg = new Dialog(mContext, R.style.dialog);
        dlg.setContentView(R.layout.dlg_setreport);
        txtTitle = (TextViewEx)dlg.findViewById(R.id.txtTitle);
        txtTitle.setText(mContext.getResources().getString(R.string.ADA_Market_Title_Report_Content));

        edtComment = (EditText)dlg.findViewById(R.id.edtComment);
        edtComment.setVisibility(View.GONE);

        rdImproperContent = (RadioButtonEx)dlg.findViewById(R.id.rdImproperContent);
        rdInsultingContent = (RadioButtonEx)dlg.findViewById(R.id.rdInsultingContent);
        rdObsceneImage = (RadioButtonEx)dlg.findViewById(R.id.rdObsceneImage);
        rdOtherObjection = (RadioButtonEx)dlg.findViewById(R.id.rdOtherObjection);

        radioGroupLayout = dlg.findViewById(R.id.radioGroup);

        rdImproperContent.setOnCheckedChangeListener(onCheckChangeListener);
        rdInsultingContent.setOnCheckedChangeListener(onCheckChangeListener);
        rdObsceneImage.setOnCheckedChangeListener(onCheckChangeListener);
        rdOtherObjection.setOnCheckedChangeListener(onCheckChangeListener);

        dlg.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog first, then notifies the listener if one is set.
                dlg.dismiss();
                if (actionListener != null) {
                    actionListener.onCancel();
                }
            }
        });

        btnOK = (ButtonEx)dlg.findViewById(R.id.btnOK);
        btnOK.setEnabled(false);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                if (actionListener != null) {
                    // The comment is read at click time, so it includes anything typed after show.
                    actionListener.onOK(objectionCategory, edtComment.getText().toString());
                }
            }
        });
    }

    public void show(String comment) {
        if (!dlg.isShowing()) {
            // Prefills the comment and moves the cursor to its end, e.g. "spam" puts it at index
            // 4. The whole call is ignored while the dialog is already open.
            edtComment.setText(comment);
            edtComment.setSelection(edtComment.getText().toString().length());
            dlg.show();
        }
    }

    public void dismiss() {
        if (dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    public void setOnActionListener(ReportActionListener listener) {
        actionListener = listener;
    }

}
