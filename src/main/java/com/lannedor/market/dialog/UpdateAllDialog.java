/*
 * Asks the user to confirm updating everything: Yes forwards the click to the listener given at
 * construction and then closes the dialog, while No only closes it.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.lannedor.market.R;

public class UpdateAllDialog {
    Context mContext;
    Dialog dlg;

    View.OnClickListener onYesClickedListener;

    public UpdateAllDialog(Context context, View.OnClickListener listener) {
        mContext = context;
        onYesClickedListener = listener;
        dlg = new Dialog(mContext, R.style.dialog);
        dlg.setContentView(R.layout.dlg_updateall);

        // Declared final so the click handler can pass this same button on as the clicked view.
        final View btnYes = dlg.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the dialog closes; with no listener, Yes only closes
                // the dialog.
                if (onYesClickedListener != null) {
                    onYesClickedListener.onClick(btnYes);
                }
                dlg.dismiss();
            }
        });

        dlg.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
    }

    /**
     * show and dismiss check the current state first, so repeated calls do nothing.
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
