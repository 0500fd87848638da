/*
 * Offers an update in a dialog: OK closes it and starts the activity described by the intent that
 * AppUtil.getCandoAppDetailsIntent builds, while Cancel only closes it.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.lannedor.market.R;
import com.lannedor.market.util.AppUtil;

public class UpdateDialog {
    Context mContext;
    Dialog dlg;


    public UpdateDialog(Context context) {
        mContext = context;
        dlg = new Dialog(mContext, R.style.dialog);
        dlg.setContentView(R.layout.dlg_update);

        dlg.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // The intent is built anew on each click, from the context given to the
                // constructor.
                mContext.startActivity(AppUtil.getCandoAppDetailsIntent(mContext));
            }
        });

        dlg.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Calling show while the dialog is already open does nothing.
     */
    public void show() {
        if (!dlg.isShowing()) {
            dlg.show();
        }
    }

    public void dismiss() {
        if (dlg.isShowing()) {
            dlg.dismiss();
        }
    }
}
