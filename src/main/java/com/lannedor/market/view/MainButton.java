/*
 * Inflates a text-and-image layout into itself, gives itself the theme's selectable background,
 * and applies the font, image, text and text size attributes found in XML. Its height is forced to
 * 38 dp whatever the layout requests.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannedor.market.R;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.ViewUtil;

public class MainButton extends RelativeLayout {
    Context mContext;
    TextViewEx txtText;
    ImageView imgImage;

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init(attrs);
    }

    public MainButton(Context context) {
        super(context);
        // init is skipped here, so nothing is inflated and txtText and imgImage stay null;
        // setFontname needs txtText, which only init sets.
        mContext = context;
    }

    public MainButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init(attrs);
    }

    void init(AttributeSet attrs) {
        LayoutInflater.from(mContext).inflate(R.layout.view_mainbutton, this, true);
        this.setBackgroundResource(ViewUtil.getThemeResourceId(R.attr.selectableItemBackground));


        txtText = (TextViewEx) findViewById(R.id.txtText);
        imgImage = (ImageView) findViewById(R.id.imgImage);

        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MyControl);
        // Only attributes present in XML are visited.
        for (int i = 0; i < a.getIndexCount(); ++i) {
            int attr = a.getIndex(i);

            switch (attr) {
                case R.styleable.MyControl_font:
                    String fontname = a.getString(attr);
                    setFontname(fontname);
                    break;
                case R.styleable.MyControl_image:
                    int src = a.getResourceId(attr, -1);
                    imgImage.setImageResource(src);
                    break;
                case R.styleable.MyControl_text:
                    txtText.setText(a.getText(attr));
                    break;
                case R.styleable.MyControl_textSize:
                    // getDimension already converts to pixels, so the size is applied in px to
                    // avoid scaling it a second time.
                    txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(attr, 10));
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children are measured by the normal pass first; only this view's own height is then
        // replaced by 38 dp, and children are not remeasured to it.
        this.setMeasuredDimension(this.getMeasuredWidth(), (int) DimenUtil.dp2px(mContext, 38));
    }

    public void setFontname(String fName) {
        // A font that does not load (null) leaves the current typeface in place.
        Typeface fTypeface = FontManager.getInstance().load(fName);
        if (fTypeface != null) {
            txtText.setTypeface(fTypeface);
        }
    }
}
