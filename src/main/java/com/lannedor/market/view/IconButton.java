/*
 * Button-like layout built by inflating icon_button, with a TextViewEx label and an ImageView icon
 * set up from MyControl attributes. init applies the font, text, text size, icon margin, icon
 * width and image, then picks a background from the color attribute. setText and setFontname
 * change the label afterwards, so they need the layout to have been inflated and bound outside the
 * editor.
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
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.ViewUtil;

public class IconButton extends RelativeLayout {
    /**
     * These values are matched against the integer read from the color attribute, and COLOR_GOLD
     * is also the default.
     */
    public static final int COLOR_GOLD = 1;
    public static final int COLOR_GREEN = 2;
    public static final int COLOR_RED = 3;
    public static final int COLOR_ORANGE = 4;
	
    TextViewEx txtText;
	ImageView imgImage;
	Context mContext;
	
	int color = COLOR_GOLD;
	
	public IconButton(Context context) {
		// Does not call init, so no layout is inflated and txtText and imgImage stay null.
		super(context);
		mContext = context;
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}
	
	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs);
	}

	void init(AttributeSet attrs) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);

		mInflater.inflate(R.layout.icon_button, this, true);
		
		// In the layout editor the layout is inflated, but the fields, attributes and background
		// are left unset.
		if (!isInEditMode()) {
			txtText =(TextViewEx)findViewById(R.id.iconLabel);
			imgImage =(ImageView)findViewById(R.id.iconImage);
			
			TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MyControl);

			for (int i = 0; i < a.getIndexCount(); i++) { 
				int attr = a.getIndex(i);
				switch (attr) {
				case R.styleable.MyControl_font: 
					setFontname(a.getString(attr));
					break;
				case R.styleable.MyControl_text: 
					txtText.setText(a.getText(attr));
					break;
				case R.styleable.MyControl_textSize: 
					// The size is applied in pixels, with 10 px as the fallback.
					txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attr, 10));
					break;
				case R.styleable.MyControl_color: 
					color = a.getInt(attr, COLOR_GOLD);
					break;
				case R.styleable.MyControl_imageMargin: {
					int value = a.getDimensionPixelSize(attr, 10);
					
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgImage.getLayoutParams();
					// The margin goes on the side the icon is anchored to: the right when the
					// inflated layout aligns it to the parent's right, the left otherwise.
					if (lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) 
						lp.rightMargin = value;
					else
						lp.leftMargin = value;
					imgImage.setLayoutParams(lp);
					break;
				}
				case R.styleable.MyControl_imageSize: {
					int value = a.getDimensionPixelSize(attr, 10);
					
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgImage.getLayoutParams();
					// Only the width changes; the height keeps the inflated layout's value.
					lp.width = value;
					imgImage.setLayoutParams(lp);
					break;
				}
				case R.styleable.MyControl_image: {
					int resId = a.getResourceId(attr, -1);
					imgImage.setImageResource(resId);
					break;
				}
				}
			}
			a.recycle();
			
			// Gold uses a theme drawable. A color value outside 1 to 4 leaves the background
			// unchanged.
			switch (color) {
			case COLOR_GOLD:
				ViewUtil.setBackgroundDrawable(this, ViewUtil.getThemeDrawable(mContext, R.attr.btn_gold));
				break;
			case COLOR_GREEN:
				setBackgroundResource(R.drawable.ganje_light_green);
				break;
			case COLOR_RED:
				setBackgroundResource(R.drawable.ganje_red);
				break;
			case COLOR_ORANGE:
				setBackgroundResource(R.drawable.ganje_orange);
				break;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setFontname(String name) {
		Typeface tf =  FontManager.getInstance().load(name);
		if (tf != null)
			txtText.setTypeface(tf);
	}
	
	public void setText(String text) {
		txtText.setText(text);
	}
}
