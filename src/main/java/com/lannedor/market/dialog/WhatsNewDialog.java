/*
 * Shows a text passed at construction in a dialog that the OK button closes.
 */
package com.lannedor.market.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannedor.market.R;

public class WhatsNewDialog {
    Context mContext;
    Dialog dlg;


    public WhatsNewDialog(Context context, String content) {
        mContext = context;
        dlg = new Dialog(mContext, R.style.dialog);
        dlg.setContentView(R.layout.dlg_whatsnew);
        // The text is set only here and show does not change it, so different content needs a new
        // instance.
        TextView txtContent = (TextView)dlg.findViewById(R.id.txtContent);
        txtContent.setText(content);

        dlg.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Both show and dismiss check isShowing, so repeated calls are ignored.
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
