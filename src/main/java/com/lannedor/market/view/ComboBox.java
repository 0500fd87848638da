/*
 * A text view that acts as a drop-down picker: it shows the selected string, and a click opens a
 * popup listing every added string as a row of text views with separator lines between them.
 * Choosing a row dismisses the popup, shows that string and reports its index to the listener. The
 * popup is built once and cached until addItem clears it, and its rows copy the combo's font, text
 * size, color, gravity, padding and measured size at build time. The background is a
 * ComboBoxDrawable that draws an arrow on the side chosen by the anchor attribute.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ComboBox extends TextView {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Holds the item strings; currentItem is -1 until the first item is added.
     */
    List items= new ArrayList();
    int     currentItem= -1;

    public ComboBox(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }

    void init(AttributeSet attrs){

        setOnClickListener(onComboClicked);

        if (attrs!=null) {
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MyControl);
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.MyControl_font:
                        fontname= a.getString(attr);
                        setFontname(fontname);
                        break;

                    case R.styleable.MyControl_reshape:
                        reshapeString= a.getBoolean(attr, true);
                        break;

                    case R.styleable.MyControl_anchor:
                        anchor = a.getInt(attr, 1);
                        break;

                    case R.styleable.MyControl_anchorColor:
                        anchorColor = a.getColor(attr, 0xff444444);
                        break;
                }
            }
            a.recycle();
        }

        // The background is rebuilt here and in setAnchor, since the drawable keeps the anchor and
        // color it was constructed with.
        setBackgroundDrawable(new ComboBoxDrawable(anchorColor, anchor));
    }

    public void addItem(String item){
        items.add(item);
        // Dropping the cached popup makes the next click rebuild it with the new item; the first
        // added item becomes the shown one.
        popup= null;
        if (currentItem<0)
            setCurrentItem(0);
    }

    public void setCurrentItem(int index){
        // Out-of-range indexes, including any call while the list is empty, are ignored and leave
        // the text and selection unchanged.
        if (index<0 || index>=items.size())
            return;
        currentItem= index;
        setText((String)items.get(currentItem));
    }

    public static final int ANCHOR_LEFT = 0;
    public static final int ANCHOR_RIGHT = 1;
    int anchor = ANCHOR_RIGHT;
    int anchorColor= 0xff444444;

    public void setAnchor(int anchor){
        this.anchor = anchor;
        setBackgroundDrawable(new ComboBoxDrawable(anchorColor, anchor));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;

    }

    OnItemSelectedListener listener;
    PopupWindow popup;

    void createPopup(){

        // Built only when no popup is cached, so rows keep the sizes measured at the first click
        // after the last addItem.
        if (popup==null){
            // Height is summed row by row: each item adds the combo's measured height and each
            // separator adds its line plus top and bottom margins. For 3 items of 40 px with
            // vspace 10 px and lineHeight 2 px, that is 3*40 + 2*(10*2+2) = 164 px.
            float totalHeight= 0;

            LinearLayout ll= new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams layoutparams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(layoutparams);
            ll.setBackgroundColor(0xffcccccc);

            float space= DimenUtil.dp2px(mContext, 10);
            float vspace= DimenUtil.dp2px(mContext, 5);
            float lineHeight= DimenUtil.dp2px(mContext, 1);

            Typeface typeface = FontManager.getInstance().load(fontname);

            for (int i=0; i<items.size(); i++){

                // separator line between items
                if (i>0){
                    View line= new View(mContext);
                    line.setBackgroundColor(0xff222222);
                    // Separators are inset by space on the left and made 2*space narrower than the
                    // combo.
                    LinearLayout.LayoutParams llParams= new LinearLayout.LayoutParams((int)(getMeasuredWidth()-2*space), (int)lineHeight);
                    llParams.setMargins((int)space, (int)vspace, 0, (int)vspace);
                    line.setLayoutParams(llParams);
                    ll.addView(line);

                    totalHeight += vspace*2+lineHeight;
                }

                TextView tv= new TextView(mContext);
                if (typeface!=null)
                    tv.setTypeface(typeface);
                tv.setText(reshapeString? StringUtil.reshape((String)items.get(i)) : (String)items.get(i));
                // Size is copied in pixels so rows match the combo's text size exactly.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
                tv.setTextColor(getCurrentTextColor());
                tv.setGravity(getGravity());
                tv.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
                // The tag carries the item index that onItemClicked reads back.
                tv.setTag(i);
                tv.setOnClickListener(onItemClicked);
                tv.setLayoutParams(new LinearLayout.LayoutParams(getMeasuredWidth(), getMeasuredHeight()));
                ll.addView(tv);
                totalHeight += getMeasuredHeight();
            }

            popup= new PopupWindow(ll, getMeasuredWidth(), (int)totalHeight);
        }
    }

    void showPopup(){
        createPopup();

        popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(this);

    }

    OnClickListener onComboClicked= new OnClickListener() {
        @Override
        public void onClick(View view) {

            showPopup();
        }
    };

    OnClickListener onItemClicked= new OnClickListener() {
        @Override
        public void onClick(View view) {

            popup.dismiss();
            int index= (Integer)view.getTag();

            setText((String)items.get(index));
            if (listener!=null)
                listener.onItemSelected(index);
        }
    };

    Context mContext;
    String fontname;
    boolean reshapeString= true;
    boolean flag_reshaping= false;

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        // Reshaping is skipped when the reshape attribute is false; the flag stops the setText
        // below from recursing through this method.
        if (reshapeString && !flag_reshaping) {
            flag_reshaping = true;
            setText(StringUtil.reshape(text.toString()));
            flag_reshaping = false;
        }
    }

    public void setFontname(String fontname) {

        Typeface tf = FontManager.getInstance().load(fontname);
        if (tf != null)
            setTypeface(tf);
    }


    /**
     * draw is overridden without calling the superclass, so only the arrow path is painted, in the
     * color given to the constructor.
     */
    public static class ComboBoxDrawable extends PaintDrawable {

        int color, anchor;


        Paint paint;
        Path path;

        public ComboBoxDrawable(int holeColor, int anchor) {
            super(holeColor);
            this.color= holeColor;
            this.anchor= anchor;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Clearing the path makes the next draw rebuild it for the new bounds.
            path= null;
        }

        @Override
        public void draw(Canvas canvas) {

            // Paint is created on the first draw only. The path uses the bounds at that time and
            // is rebuilt on the next draw after the bounds change.
            if (paint==null){
                paint = new Paint();
                // FILL_AND_STROKE with a SOLID blur keeps the triangle's inside solid and adds a 2
                // px soft edge outside it.
                paint .setStyle(Paint.Style.FILL_AND_STROKE);
                paint .setStrokeWidth(2);
                paint .setColor(color);
                paint .setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.SOLID));
            }

            // arrow drawn along the bottom edge on the anchor side
            if (path==null){
                Rect r= getBounds();
                int h= r.height();
                path= new Path();

                // For ANCHOR_RIGHT the path runs along the bottom, 5 px above the edge, to 5 px
                // from the right, goes up 20 px, then runs diagonally back to 25 px from the
                // right, giving a right-angled triangle on the base line; ANCHOR_LEFT mirrors
                // this. Any other anchor value leaves the path empty, so nothing is drawn.
                if (anchor==ANCHOR_RIGHT) {
                    path.moveTo (r.left, h-5);
                    path.lineTo (r.right-5, h-5);
                    path.lineTo (r.right-5, h-25);
                    path.lineTo (r.right-25, h-5);
                }
                else if (anchor==ANCHOR_LEFT){
                    path.moveTo (r.right, h-5);
                    path.lineTo (r.left+5, h-5);
                    path.lineTo (r.left+5, h-25);
                    path.lineTo (r.left+25, h-5);
                }

            }

            // Drawing errors are printed and swallowed, so they do not propagate out of draw.
            try {
                canvas.drawPath(path, paint);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }


        }
    }

}
