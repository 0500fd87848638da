/*
 * A TextView that passes each new text through StringUtil.reshape unless reshaping is turned off
 * by the reshape attribute or by setText(String, boolean). It can use a font loaded by name
 * through FontManager, and it truncates to maxLines with its own "..." suffix. onTextChanged keeps
 * the untruncated text and marks the view stale. onDraw then calls resetText, which measures the
 * text with a StaticLayout at the current width and sets a shortened text when needed.
 * flag_reshaping and programmaticChange stop these internal setText calls from reshaping the text
 * again or overwriting the stored full text.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TextViewEx extends TextView {

	private static final String ELLIPSIS = "...";
	
	boolean flag_reshaping = false;
	boolean reshapeString = true;
	
	private String fullText;
	private int maxLines = Integer.MAX_VALUE;
	private float lineSpacingMultiplier;
	private float lineAdditionalVerticalPadding;
	private boolean isEllipsized;
	private boolean isStale;
	private boolean programmaticChange;
	
	/**
	 * Does not call init, so reshaping stays on and maxLines stays at Integer.MAX_VALUE.
	 */
	public TextViewEx(Context context) {
		super(context);
	}

	public TextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	void init(Context context, AttributeSet attrs){
		if(!isInEditMode()){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
			for(int i=0;i<a.getIndexCount();i++){
				int index = a.getIndex(i);
				switch(index){
				case R.styleable.MyControl_reshape:
					reshapeString = a.getBoolean(index, true);
					break;
				case R.styleable.MyControl_font:
					setFontname(a.getString(index));
					break;
				}
			}
			a.recycle();
			a = context.obtainStyledAttributes(attrs, new int[]{
					android.R.attr.maxLines });
			setMaxLines(a.getInt(0, Integer.MAX_VALUE));
			a.recycle();
			// Sets the current text again so it goes through onTextChanged now that the reshape
			// flag and font are read.
			setText(getText());
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		// Replaces the text with its reshaped form. The nested setText comes back here with the
		// flag set and stores the reshaped text as fullText, so this pass returns before storing
		// the text it was given.
		if(reshapeString && !flag_reshaping){
			flag_reshaping = true;
			setText(StringUtil.reshape(text.toString()));
			flag_reshaping = false;
			return;
		}
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}
	
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
	}
	
	public void setFontname(String font){
		Typeface tf = FontManager.getInstance().load(font);
		if(tf!=null){
			setTypeface(tf);
		}
	}
	
	public void setHtmlText(String text){
		// The flag keeps onTextChanged from reshaping the parsed text a second time; reshaping is
		// applied to the HTML source.
		flag_reshaping = true;
		setText(Html.fromHtml(StringUtil.reshape(text)));
		flag_reshaping = false;
	}
	
	public void setText(String source, boolean reshapeString){
		this.reshapeString = reshapeString;
		setText(source);
	}
	
	public boolean isEllipsized() {
		return isEllipsized;
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines = maxlines;
		isStale = true;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		this.lineAdditionalVerticalPadding = add;
		this.lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale) {
			super.setEllipsize(null);
			resetText();
		}
		super.onDraw(canvas);
	}

	
	private void resetText() {
		int maxLines = getMaxLines();
		String workingText = fullText;
		boolean ellipsized = false;
		if (maxLines != -1) {
			Layout layout = createWorkingLayout(workingText);
			if (layout.getLineCount() > maxLines) {
				// Keeps the text up to the end of the last allowed line, then cuts at the last
				// space, parenthesis or comma until the text plus "..." fits. Each cut makes the
				// text strictly shorter, and the loop stops when no separator is left.
				workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
					int lastSpace = getLastCharIndex(workingText);
					if (lastSpace == -1) {
						break;
					}
					workingText = workingText.substring(0, lastSpace);
				}
				workingText = workingText + ELLIPSIS;
				ellipsized = true;
			}
		}
		if (!workingText.equals(getText().toString())) {
			// Both guards are set so this shortened text is neither reshaped nor stored as
			// fullText; finally clears them even if setText throws.
			programmaticChange = true;
			flag_reshaping = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
				flag_reshaping = false;
			}
		}
		isStale = false;
		if (ellipsized != isEllipsized) {
			isEllipsized = ellipsized;
		}
	}
	
	/**
	 * Returns the largest index among the four separators, or -1 if none appears.
	 */
	int getLastCharIndex(String text){
		List<Integer> chrs = Arrays.asList(text.lastIndexOf(' '),
				text.lastIndexOf(')'),
				text.lastIndexOf('('),
				text.lastIndexOf(','));
		return Collections.max(chrs);
	}
	
	private Layout createWorkingLayout(String workingText) {
		// Measures against the content width, the view width less horizontal padding, with the
		// stored line spacing values.
		return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
				lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
	}

}
