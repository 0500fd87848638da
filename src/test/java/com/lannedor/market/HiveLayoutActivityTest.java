/*
 * Opens the hive screen and checks that its content is a CurvesPanel whose endlessly repeating
 * animation has already started.
 */
package com.lannedor.market;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.lannedor.stubs.Host;
import com.seldevik.item.CurvesPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HiveLayoutActivityTest {

	/** The declared screen opens on its curves, redrawn by an endless animation. */
	@Test
	public void opensOnMovingCurves() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Looking up the activity info throws if the screen is not declared for the app, failing
		// the test before the screen opens.
		app.getPackageManager().getActivityInfo(new ComponentName(app, HiveLayoutActivity.class), 0);
		HiveLayoutActivity hive = (HiveLayoutActivity) Host.open(new Intent(app, HiveLayoutActivity.class));
		// The panel is read as the first child of the window's content frame.
		View curves = ((ViewGroup) hive.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(curves instanceof CurvesPanel);
		assertTrue(curves.getAnimation().hasStarted());
		assertEquals(Animation.INFINITE, curves.getAnimation().getRepeatCount());
	}
}
