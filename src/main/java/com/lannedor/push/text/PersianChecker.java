/*
 * Tests how the device renders Persian text. It replaces the activity's content with four sample
 * strings covered by a "Please Wait..." view, waits for the first layout, draws each sample to a
 * bitmap and judges it by where its ink lies. The five results go to Prefs, and the activity is
 * then recreated. check() starts the process, and analyze() runs later from the layout callback.
 */
package com.lannedor.push.text;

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
import java.io.OutputStream;

/*
 * Rules:
 * 1- connectivity: no blank when connecting
 * 2- right to left order for normal letters
 * 3- reshape: 'ma' is in the right order
 * 4- word ordering: 'Meem' + '1' is in the right order
 * 5- number ordering: two digits are in the right order
 */
class PersianChecker {

	Activity activity;
	Typeface typeface;
	MyLinearLayout layout;
	/**
	 * Keeps analyze() to a single run across repeated layout passes; LayoutDoneListener sets it.
	 */
	boolean analyzed = false;
	MyLinearLayoutListener onLayoutDone = new LayoutDoneListener(this);

	/**
	 * Per analyze(): the first sample serves rules 1 and 2, the second rule 3, the third rule 4
	 * and the fourth rule 5.
	 */
	TextView txtMA, txtma, txtM1, txt10;

	/**
	 * Only builds and shows the test layout and registers the listener; the analysis itself
	 * happens after the first layout.
	 */
	public void check(Activity activity, Typeface typeface) {

		this.activity = activity;
		this.typeface = typeface;

		inflateLayout();

		layout.setDrawListener(onLayoutDone);
	}

	void inflateLayout() {
		RelativeLayout root = new RelativeLayout(activity);
		// -1 is MATCH_PARENT here, and -2 in createTextView is WRAP_CONTENT.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
		root.setLayoutParams(params);

		layout = new MyLinearLayout(activity);
		layout.setOrientation(MyLinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				-1, -1);
		layout.setLayoutParams(layoutParams);

		txtMA = createTextView("ما");
		layout.addView(txtMA);

		txtma = createTextView("ﻣﺎ");
		layout.addView(txtma);

		txtM1 = createTextView("م۱");
		layout.addView(txtM1);

		txt10 = createTextView("۱۰");
		layout.addView(txt10);

		root.addView(layout);

		TextView waitText = new TextView(activity);
		waitText.setText("Please Wait...");
		waitText.setGravity(Gravity.CENTER);
		waitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		waitText.setTextColor(Color.BLACK);
		waitText.setBackgroundColor(Color.WHITE);

		// Both views get the same full-size params; the wait text is added after the samples, so
		// it draws over them while they are still laid out and measured.
		layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		layout.setLayoutParams(layoutParams);
		waitText.setLayoutParams(layoutParams);
		root.addView(waitText);

		activity.setContentView(root);
	}

	/**
	 * Every sample has a white background, black text at 30dip and the given typeface when it is
	 * not null, so analysis can treat any pixel whose low byte (blue) is not 255 as ink.
	 */
	TextView createTextView(String text) {
		TextView view = new TextView(activity);

		if (typeface != null)
			view.setTypeface(typeface);

		view.setBackgroundColor(Color.WHITE);
		view.setTextColor(Color.BLACK);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		view.setLayoutParams(params);

		return view;
	}

	Bitmap drawToBitmap(TextView view) {
		// Uses the measured size, so this is only meaningful after layout; the view draws only
		// itself, so the overlaying wait text does not appear.
		Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);
		return bmp;
	}

	void saveToFile(Bitmap bmp, File file) {

		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();

			OutputStream out = new FileOutputStream(file);
			// The files are saved copies of the samples; analysis reads the in-memory pixels, not
			// these files.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void drawToFile(TextView view, File file) {
		saveToFile(drawToBitmap(view), file);
	}

	void analyze() {
		// All results start as true, so a check skipped by an exception is stored as passing.
		boolean normalOrdered = true;
		boolean normalConnected = true;
		boolean reshapeOrdered = true;
		boolean wordOrdered = true;
		boolean numberOrdered = true;
		try {
			// normal check
			Bitmap bmp = drawToBitmap(txtMA);

			saveToFile(bmp,
					new File(Environment.getExternalStorageDirectory(),
							"/Android/data/com.lannedor.market/cache/MA1.jpg"));

			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int[] pixels = new int[width * height];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			bmp.recycle();

			boolean found = false;

			// Scans rows top to bottom and each row left to right, and stops at the first ink
			// pixel; the check passes when that pixel lies in the left half. With width 100, ink
			// first found at x=40 gives true and at x=70 gives false; no ink at all leaves true.
			a: for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((pixels[y * width + x] & 0xff) != 255) {

						normalOrdered = x <= width / 2;

						found = true;
						break a;
					}
				}
				if (found)
					break;
			}

			// Connectivity: any fully white column between 20% and 80% of the width counts as a
			// gap between letters. For width 100, columns 20 through 80 inclusive are tested.
			int left = (int) (width * 0.2f), right = (int) (width * 0.8f);

			for (int x = left; x <= right; x++) {
				boolean blank = true;
				for (int y = 0; y < height; y++) {
					if ((pixels[y * width + x] & 0xff) != 255) {
						blank = false;
						break;
					}
				}

				if (blank) {
					normalConnected = false;
					break;
				}
			}

			// reshape check
			bmp = drawToBitmap(txtma);

			saveToFile(bmp,
					new File(Environment.getExternalStorageDirectory(),
							"/Android/data/com.lannedor.market/cache/ma2.jpg"));

			width = bmp.getWidth();
			height = bmp.getHeight();
			pixels = new int[width * height];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			bmp.recycle();

			found = false;

			// Same first-ink test as the normal check, applied to the reshape sample.
			a: for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((pixels[y * width + x] & 0xff) != 255) {
						reshapeOrdered = x <= width / 2;

						found = true;
						break a;
					}
				}
				if (found)
					break;
			}

			// word check
			bmp = drawToBitmap(txtM1);

			saveToFile(bmp,
					new File(Environment.getExternalStorageDirectory(),
							"/Android/data/com.lannedor.market/cache/M1.jpg"));

			width = bmp.getWidth();
			height = bmp.getHeight();
			pixels = new int[width * height];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			bmp.recycle();

			found = false;

			// Same first-ink test, applied to the letter-plus-digit sample.
			a: for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((pixels[y * width + x] & 0xff) != 255) {
						wordOrdered = x <= width / 2;

						found = true;
						break a;
					}
				}
				if (found)
					break;
			}

			// number check
			bmp = drawToBitmap(txt10);

			saveToFile(bmp,
					new File(Environment.getExternalStorageDirectory(),
							"/Android/data/com.lannedor.market/cache/10.jpg"));

			width = bmp.getWidth();
			height = bmp.getHeight();
			pixels = new int[width * height];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
					bmp.getHeight());
			bmp.recycle();

			found = false;

			// Same first-ink test, applied to the two-digit sample.
			a: for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if ((pixels[y * width + x] & 0xff) != 255) {
						numberOrdered = x <= width / 2;

						found = true;
						break a;
					}
				}
				if (found)
					break;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The finally block stores the done flag and all five results even when an exception
			// cut the analysis short, then restarts the activity.
			Prefs.Instance.setPersianChecked(true);
			Prefs.Instance.setNormalOrdered(normalOrdered);
			Prefs.Instance.setNormalConnected(normalConnected);
			Prefs.Instance.setReshapeOrdered(reshapeOrdered);
			Prefs.Instance.setWordOrdered(wordOrdered);
			Prefs.Instance.setNumberOrdered(numberOrdered);

			restartActivity();
		}
	}

	void restartActivity() {
		// recreate() exists from API 11; older versions restart the same intent with the
		// transition animations suppressed around finish and start.
		if (Build.VERSION.SDK_INT >= 11) {
			activity.recreate();
		} else {
			Intent intent = activity.getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.overridePendingTransition(0, 0);
			activity.finish();
			activity.overridePendingTransition(0, 0);
			activity.startActivity(intent);
		}
	}
}
