/*
 * Draws the market's home-screen widget: a background bitmap, plus a red badge with the count of
 * UpdateManager.lastUpdates when that list is non-empty, and a tap that opens MyStuffActivity with
 * page 1. Updates come from the system through onUpdate, or from a broadcast with
 * ACTION_BADGE_UPDATE and the URI_SCHEME scheme, which onReceive sends down the same onUpdate
 * path. updateView builds the bitmap once through prepareBitmap and reuses it for every widget id.
 * onEnabled starts MarketUpdaterService when the first widget is placed.
 */
package com.lannedor.market.external.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.lannedor.download.UpdateManager;
import com.lannedor.market.R;
import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.MarketUtil;
import com.seldevik.util.BiDiString;

import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class MarketUpdateWidget extends AppWidgetProvider {

	final String LOG_TAG = "MarketUpdateWidget";
	/**
	 * Broadcast action that asks the widget to redraw; onReceive acts on it only when the intent's
	 * data scheme is also URI_SCHEME.
	 */
	public static final String ACTION_BADGE_UPDATE = "com.lannedor.market.BADGE_WIDGET_UPDATE";
	public static final String URI_SCHEME = "update_widget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		Log.i(LOG_TAG, "onUpdate");
		updateView(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "onReceive");
		String action = intent.getAction();
		if (ACTION_BADGE_UPDATE.equals(action)) {

			String scheme = intent.getScheme();
			if (URI_SCHEME.equals(scheme)) {

				Bundle extras = intent.getExtras();
				// The sender must put the widget ids to refresh under EXTRA_APPWIDGET_IDS.
				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

				try {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					onUpdate(context, appWidgetManager, appWidgetIds);

				} catch (Exception e) {
					Log.i(LOG_TAG, "ERROR", e);
				}

			}
		}
		// Runs after the custom branch so the base class still dispatches the standard widget
		// broadcasts to onUpdate, onEnabled and the other callbacks.
		super.onReceive(context, intent);
	}

	private void updateView(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		try {
			// A null manager is replaced by the shared instance for this context.
			if (appWidgetManager == null) {
				appWidgetManager = AppWidgetManager.getInstance(context);
			}
			Log.i(LOG_TAG, "updateView");
			// Built once before the loop and shared by every widget id; it is null when there are
			// no user packages or drawing fails.
			Bitmap res = prepareBitmap(context);
			// Perform this loop procedure for each App Widget that belongs to this provider
			for (int appWidgetId : appWidgetIds) {
				Log.i(LOG_TAG, "update widget with id " + appWidgetId);

				// Get the layout for the App Widget and attach an on-click listener
				// to the badge image
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.update_widget);
				views.setImageViewBitmap(R.id.badge_image, res);

				Intent intent = new Intent(context, MyStuffActivity.class);
				intent.putExtra("page", 1);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier pending intent for
				// this activity, so the click carries the current "page" extra.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.badge_image, pendingIntent);

				// Tell the AppWidgetManager to perform an update on the current app widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap prepareBitmap(Context context) {
		Log.i(LOG_TAG, "prepareBitmap");
		Bitmap bMap = null;

		try {

			// With no user packages, the method returns null before any resource is loaded.
			if (MarketUtil.getUserPackages() == null || MarketUtil.getUserPackages().size() == 0) {
				return bMap;
			}
			Log.i(LOG_TAG, "number of packages " + MarketUtil.getUserPackages().size());
			List<PackageModel> updatedPackages = UpdateManager.lastUpdates;

			Resources mResources = context.getResources();

			//open assets
			Drawable dr = mResources.getDrawable(R.drawable.widgte_background);
			bMap = ((BitmapDrawable) dr).getBitmap();

			// A bitmap taken from a drawable resource is immutable and Canvas needs a mutable one,
			// so a mutable copy is drawn on and the resource bitmap stays untouched.
			bMap = bMap.copy(bMap.getConfig(), true);

			if (updatedPackages != null && updatedPackages.size() > 0) {
				int size = updatedPackages.size();
				Log.i(LOG_TAG, "Updated  packages " + size);
				Canvas c = new Canvas(bMap);
				Paint paint = new Paint();

				//draw badge
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setStyle(Paint.Style.FILL);

				paint.setColor(Color.RED);
				// SOLID blur keeps the filled disc opaque and adds a soft 3.5dp halo outside it.
				paint.setMaskFilter(new BlurMaskFilter(convertDensity(3.5f, mResources), BlurMaskFilter.Blur.SOLID));

				int cx = c.getWidth() / 2;
				int cy = c.getHeight() / 2;
				int radius = (int) convertDensity(30, mResources);

				// The badge centre moves up and left by one radius from the bitmap centre; on a
				// 200x200 px bitmap at density 2 the radius is 60 px and the centre becomes (40,
				// 40).
				cx -= radius;
				cy -= radius;

				c.drawCircle(cx, cy, radius, paint);

				//draw badge outline
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(convertDensity(5, mResources));
				int color1 = mResources.getColor(R.color.game_color);
				// Same hue as color1 but with alpha 10 of 255; the outline fades from color1 at
				// x=0 to this colour at half the width, and CLAMP holds it to the right edge.
				int color2 = Color.argb(10, Color.red(color1), Color.green(color1), Color.blue(color1));
				LinearGradient link = new LinearGradient(0, 0, c.getWidth(), 0,
						new int[]{color1, color2}, new float[]{0, 0.5f}, Shader.TileMode.CLAMP);
				paint.setShader(link);
				c.drawCircle(cx, cy, radius, paint);

				//draw number
				paint.setShader(null);
				paint.setStyle(Paint.Style.FILL);
				paint.setTypeface(AppUtil.blackFace());
				paint.setFakeBoldText(true);
				// getDimension already gives pixels
				float size_t = mResources.getDimension(R.dimen.text_widget_size);
				paint.setTextSize(size_t);
				paint.setColor(Color.WHITE);
				String text;
				// Only an English locale draws plain digits; any other language passes the count
				// through BiDiString.codeNumbers.
				if (AppUtil.appLocale.getLanguage().equalsIgnoreCase("en")) {
					text = String.valueOf(size);

				} else {
					text = BiDiString.codeNumbers(String.valueOf(size));
				}

				float density = convertDensity(11, mResources);

				// The text starts 11dp per character left of the badge centre and 11dp below it;
				// two digits at density 2 start 44 px left of cx and 22 px below cy.
				c.drawText(text, cx - text.length() * density, cy + density, paint);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while drawing discards the partly drawn bitmap and returns null.
			return null;
		}
		return bMap;
	}

	/**
	 * Converts a dp value to pixels with the display metrics; it is used for every size here, not
	 * only radii.
	 */
	private float convertDensity(float radius, Resources mResources) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, mResources.getDisplayMetrics());
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		//start the updater service
		Intent intent = new Intent(context, MarketUpdaterService.class);
		context.startService(intent);

	}
}
