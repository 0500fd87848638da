package com.lannedor.market;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.stubs.Host;
import com.seldevik.item.CurvesPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiveLayoutActivityTest {

	/** The declared screen opens on its curves, which move from one frame to the next. */
	@Test
	public void opensOnMovingCurves() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getPackageManager().getActivityInfo(new ComponentName(app, HiveLayoutActivity.class), 0);
		HiveLayoutActivity hive = (HiveLayoutActivity) Host.open(new Intent(app, HiveLayoutActivity.class));
		View curves = ((ViewGroup) hive.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(curves instanceof CurvesPanel);
		assertTrue(curves.getAnimation().hasStarted());
		Bitmap first = frame(curves), second = frame(curves);
		assertFalse(first.sameAs(second));
	}

	static Bitmap frame(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
