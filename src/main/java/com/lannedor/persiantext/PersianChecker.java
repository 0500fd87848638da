/*
 * Tests how the current font and text engine render four short test strings. It replaces the
 * activity's content with those strings, in black on white, under a full-screen "Please Wait..."
 * overlay. After the first layout pass, the layout listener triggers analyze(). That method draws
 * each string to a bitmap and finds where the first ink pixel sits horizontally. For the first
 * string it also checks whether the glyphs touch. The five results go to Prefs.Instance, marked as
 * checked, and then the activity is restarted.
 */
package com.lannedor.persiantext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A single instance is used for one check() run. Its fields hold state that is shared with the
 * layout listener.
 */
class PersianChecker {
    Activity activity;
    MyLinearLayout layout;
    TextView txt10;
    TextView txtM1;
    TextView txtMA;
    TextView txtma;
    Typeface typeface = null;
    /**
     * Set by PersianCheckerLayoutListener before it calls analyze(), so repeated layout passes
     * never rerun the analysis.
     */
    boolean analyzed = false;
    MyLinearLayout.MyLinearLayoutListener onLayoutDone = new PersianCheckerLayoutListener(this);

    PersianChecker() {
    }

    /**
     * Returns without waiting. The analysis runs later on the first layout pass, and then the
     * activity restarts. The typeface may be null, which leaves the default font in place.
     */
    public void check(Activity activity, Typeface typeface) {
        this.activity = activity;
        this.typeface = typeface;
        inflateLayout();
        // setContentView does not lay views out at once, so a listener attached right after
        // inflation still receives the first layout pass.
        this.layout.setDrawListener(this.onLayoutDone);
    }

    /**
     * Builds a RelativeLayout root that holds the vertical layout with the four test views. The
     * loading text view is added after it, so it is drawn over them and hides them while they are
     * measured.
     */
    void inflateLayout() {
        RelativeLayout mainLayout = new RelativeLayout(this.activity);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(params1);
        this.layout = new MyLinearLayout(this.activity);
        this.layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.layout.setLayoutParams(params);
        this.txtMA = createTextView("\u0645\u0627");
        this.layout.addView(this.txtMA);
        this.txtma = createTextView("\uFEE3\uFE8E");
        this.layout.addView(this.txtma);
        this.txtM1 = createTextView("\u0645\u06F1");
        this.layout.addView(this.txtM1);
        this.txt10 = createTextView("\u06F1\u06F0");
        this.layout.addView(this.txt10);
        mainLayout.addView(this.layout);
        TextView loadingTextView = new TextView(this.activity);
        loadingTextView.setText("Please Wait...");
        loadingTextView.setGravity(Gravity.CENTER);
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
        loadingTextView.setTextColor(Color.BLACK);
        loadingTextView.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.layout.setLayoutParams(loadingParams);
        loadingTextView.setLayoutParams(loadingParams);
        mainLayout.addView(loadingTextView);
        // Replaces whatever the activity was showing.
        this.activity.setContentView(mainLayout);
    }

    /**
     * Each view uses the given typeface if there is one, a 30dip text size and wrap-content size,
     * so its bitmap is only as wide as the drawn text.
     */
    TextView createTextView(String text) {
        TextView textView = new TextView(this.activity);
        if (this.typeface != null) {
            textView.setTypeface(this.typeface);
        }
        // The background is opaque white and the text black. analyze() counts any pixel whose
        // blue byte is below 255 as ink, so another background color would break the test.
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * Uses the measured size, so it only works after a layout pass. A zero width or height makes
     * Bitmap.createBitmap throw IllegalArgumentException, which analyze() catches.
     */
    Bitmap drawToBitmap(TextView textView) {
        Bitmap bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        textView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Creates the parent folders, then writes the bitmap as JPEG at quality 100. An IOException is
     * printed and swallowed, so the analysis continues.
     */
    void saveToFile(Bitmap bmp, File file) {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void drawToFile(TextView view, File file) {
        saveToFile(drawToBitmap(view), file);
    }

    /**
     * Each of the four blocks works the same way: draw a view, write a JPEG copy, copy its pixels
     * into an array, then recycle the bitmap. It then scans rows from the top, and each row from
     * the left, for the first pixel whose low byte is not 255. The flag is true when that pixel's
     * x is at most half the width.
     */
    void analyze() {
        Bitmap bitmap;
        // All flags start true. They stay true when an image has no ink at all or when an
        // exception stops the scan before that block.
        boolean normalConnected = true;
        boolean normalOrdered = true;
        boolean reshapeOrdered = true;
        boolean wordOrdered = true;
        boolean numberOrdered = true;
        try {
            bitmap = drawToBitmap(this.txtMA);
            saveToFile(bitmap, new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache/MA1.jpg"));
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[(width * height)];
            // Pixels are stored row by row with a stride of width, so the pixel at (x, y) is at
            // index width*y + x.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            boolean notEmpty = false;
            for (int y = 0; y < height; y++) {
                int x = 0;
                while (x < width) {
                    if ((pixels[(width * y) + x] & 255) != 255) {
                        // For example, with width 100 and the first ink at x=70: 70 > 50, so
                        // normalOrdered becomes false. Ink at x=50 keeps it true.
                        normalOrdered = x > width / 2 ? false : true;
                        notEmpty = true;
                        break;
                    }
                    x++;
                }
                if (notEmpty) {
                    break;
                }
            }
            // An all-white column in the middle part means the letters are drawn apart
            int startEdge = (int) (((float) width) * 0.2f);
            int endEdge = (int) (((float) width) * 0.8f);
            while (true) {
                if (startEdge > endEdge) {
                    break;
                }
                boolean empty = true;
                for (int y2 = 0; y2 < height; y2++) {
                    if ((pixels[(width * y2) + startEdge] & 255) != 255) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    normalConnected = false;
                    break;
                } else {
                    startEdge++;
                }
            }
            // The second string is only tested for the position of its first ink pixel. There is
            // no connection test.
            bitmap = drawToBitmap(this.txtma);
            saveToFile(bitmap, new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache/ma2.jpg"));
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[(width * height)];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            notEmpty = false;
            for (int y = 0; y < height; y++) {
                int x = 0;
                while (x < width) {
                    if ((pixels[(width * y) + x] & 255) != 255) {
                        reshapeOrdered = x > width / 2 ? false : true;
                        notEmpty = true;
                        break;
                    }
                    x++;
                }
                if (notEmpty) {
                    break;
                }
            }
            // Same left-half test as the other blocks, written as an if/else.
            bitmap = drawToBitmap(this.txtM1);
            saveToFile(bitmap, new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache/M1.jpg"));
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[(width * height)];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            notEmpty = false;
            for (int y = 0; y < height; y++) {
                int x = 0;
                while (x < width) {
                    if ((pixels[(width * y) + x] & 255) != 255) {
                        if (x <= width / 2) {
                            wordOrdered = true;
                        } else {
                            wordOrdered = false;
                        }
                        notEmpty = true;
                        break;
                    }
                    x++;
                }
                if (notEmpty) {
                    break;
                }
            }
            // The fourth string gives numberOrdered.
            bitmap = drawToBitmap(this.txt10);
            saveToFile(bitmap, new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.market/cache/10.jpg"));
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[(width * height)];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            notEmpty = false;
            for (int y = 0; y < height; y++) {
                int x = 0;
                while (x < width) {
                    if ((pixels[(width * y) + x] & 255) != 255) {
                        numberOrdered = x > width / 2 ? false : true;
                        notEmpty = true;
                        break;
                    }
                    x++;
                }
                if (notEmpty) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            Prefs.Instance.setPersianChecked(true);
            Prefs.Instance.setNormalOrdered(normalOrdered);
            Prefs.Instance.setNormalConnected(normalConnected);
            Prefs.Instance.setReshapeOrdered(reshapeOrdered);
            Prefs.Instance.setWordOrdered(wordOrdered);
            Prefs.Instance.setNumberOrdered(numberOrdered);
            restartActivity();
            throw th;
        }
        // The checked flag and the five results are always written before the restart, whether the
        // scan finished or not.
        Prefs.Instance.setPersianChecked(true);
        Prefs.Instance.setNormalOrdered(normalOrdered);
        Prefs.Instance.setNormalConnected(normalConnected);
        Prefs.Instance.setReshapeOrdered(reshapeOrdered);
        Prefs.Instance.setWordOrdered(wordOrdered);
        Prefs.Instance.setNumberOrdered(numberOrdered);
        restartActivity();
    }

    /**
     * On API level 11 and above, recreate() rebuilds the activity in place. Older versions finish
     * it and start the same intent again.
     */
    void restartActivity() {
        if (Build.VERSION.SDK_INT >= 11) {
            this.activity.recreate();
            return;
        }
        Intent intent = this.activity.getIntent();
        // Together with overridePendingTransition(0, 0), the restart shows no transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.activity.overridePendingTransition(0, 0);
        this.activity.finish();
        this.activity.overridePendingTransition(0, 0);
        this.activity.startActivity(intent);
    }
}
