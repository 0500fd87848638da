/*
 * Opens the home screen against a started MarketServer and opens the sliding menu through the home
 * action item. It then clicks the Settings and Feedback rows and the dark theme button, checking
 * the started SettingsActivity, the no-account toast, and the stored, selected theme. The row
 * helper finds a menu row by the text of its label.
 */
package com.lannedor.market.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.activity.SettingsActivity;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseSlidingMenuActivityTest {

	@Test
	public void theSlidingMenuOpensAndItsRowsAndThemeButtonsWork() throws Exception {
		MarketServer server = new MarketServer().start();
		try {
			Host.pointAppAt(server.host());
			BaseSlidingMenuActivity home = (BaseSlidingMenuActivity) Host.open(Host.intentFor(""));
			shadowOf(home).clickMenuItem(android.R.id.home);
			assertTrue(home.menu.isMenuShowing());
			View window = home.getWindow().getDecorView();

			row(window, home.getString(R.string.menu_settings)).performClick();
			assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

			row(window, home.getString(R.string.menu_feedback)).performClick();
			assertEquals(home.getString(R.string.setreview_noaccount),
					((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString());

			window.findViewById(R.id.btn_theme_dark).performClick();
			assertEquals(SystemPrefs.THEME_DARK, SystemPrefs.getInstance().getTheme());
			assertTrue(window.findViewById(R.id.btn_theme_dark).isSelected());
		} finally {
			// Stopped in finally so the server goes down even when an assertion fails.
			server.stop();
		}
	}

	/** The menu row that shows the text. */
	static View row(View view, String text) {
		// Searches depth-first in child order: the first TextView whose text equals the given one
		// wins, and its parent, the row the test clicks, is returned. Null comes back when nothing
		// under the view matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (View) view.getParent();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View row = row(((ViewGroup) view).getChildAt(i), text);
				if (row != null)
					return row;
			}
		return null;
	}
}
