/*
 * Loads typefaces from the assets "fonts" folder and caches them by font name in two parallel
 * lists, where index i of fontNames matches index i of typefaces. init must be called first with a
 * Context; until then load returns null.
 */
package com.lannedor.market.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
    static FontManager instance = new FontManager();
    Context context;
    public static FontManager getInstance() { return instance; }
    
    static final String FONT_PATH =  "fonts";
    
    List fontNames;
    List typefaces;
    
    public FontManager() {
    	this.fontNames = new ArrayList();
    	this.typefaces = new ArrayList();
    }
    
    public void init(Context context) {
    	this.context = context.getApplicationContext();
    }
       
    public Typeface load(String fontName) {
    	Typeface typeface = null;
    	
    	if (context == null || TextUtils.isEmpty(fontName)) return null;
    	
    	// A name that was already loaded reuses its cached Typeface; otherwise the font is created
    	// from fonts/<name> and appended to both lists together, which keeps their indexes
    	// aligned.
    	int idx = this.fontNames.indexOf(fontName);
    	if (idx >= 0) {
    		typeface = (Typeface)this.typefaces.get(idx);
    	} else {
	    	String path = FONT_PATH+"/"+fontName;
	    	typeface = Typeface.createFromAsset(context.getAssets(),  path);
	    	this.fontNames.add(fontName);
	    	this.typefaces.add(typeface);
    	}
    	
    	return typeface;
    }
}
