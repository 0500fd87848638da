/*
 * Robolectric tests of the market's home screen, opened through MarketHomeActivity and used as the
 * AndActivity it turns out to be. openHome runs before each test, so each one starts from a fresh
 * home screen against the test server that ServerTestBase provides. One test walks the rows of the
 * popup main menu and checks which screen each row starts. The other sends an update-count
 * notification, waits for the home button's drawable to change, and checks that the button then
 * opens the updates page.
 */
package com.lannedor.market.navigation;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.download.NotificationCenter;
import com.lannedor.market.MarketHomeActivity;
import com.lannedor.market.R;
import com.lannedor.market.activity.AboutActivity;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.market.setting.FriendsActivity;
import com.lannedor.market.setting.SettingActivity;
import com.lannedor.stubs.Host;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndActivityTest extends ServerTestBase {

	AndActivity home;

	@Before
	public void openHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Host.open starts MarketHomeActivity, and the cast holds only because the screen it shows
		// is an AndActivity; getActionBar_2 below is reached through that type.
		home = (AndActivity) Host.open(new Intent(app, MarketHomeActivity.class));
	}

	/** The popup main menu opens the wizard (signed out), settings, friends and about. */
	@Test
	public void mainMenuOpensItsScreens() {
		// Clicking item 1 of the action bar opens the menu as a popup window, so its rows are
		// found through the application's latest popup rather than in the activity's own views.
		home.getActionBar_2().getItem(1).getItemView().performClick();
		ListView rows = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items);
		// No account is added in this test, so row 1 is expected to read as the sign-in entry.
		assertEquals(home.getString(R.string.login_account), rows.getAdapter().getItem(1));

		rows.performItemClick(null, 1, 1);
		// Reading the started-for-result intent consumes it, so each Host.nextStarted call in the
		// loop sees only the screen started by its own click.
		ShadowActivity.IntentForResult wizard = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(AddAccountActivity.class.getName(), wizard.intent.getComponent().getClassName());
		assertEquals(AndActivity.REQID_ADD_ACCOUNT, wizard.requestCode);
		// The array is indexed by row position; slot 1 is null because that row starts the wizard
		// for a result, which is checked above, and rows 0 and 2 both open MyStuffActivity.
		Class<?>[] screens = { MyStuffActivity.class, null, MyStuffActivity.class, SettingActivity.class, FriendsActivity.class, AboutActivity.class };
		for (int position : new int[] { 0, 2, 3, 4, 5 }) {
			rows.performItemClick(null, position, position);
			assertEquals(screens[position].getName(), Host.nextStarted(home).getComponent().getClassName());
		}
	}

	/** An update count puts a badge on the home button, which then opens the updates page. */
	@Test
	public void updateBadgeOpensTheUpdates() {
		View homeButton = home.getActionBar_2().getHomeButton();
		// The drawable is captured before the notification so the badge can be detected as a
		// different drawable object, compared by identity below.
		Object logo = ((android.widget.ImageButton) homeButton).getDrawable();
		NotificationCenter.notify(NotificationCenter.MARKET_ACTION_UPDATE_RECEIVED,
				new Intent(NotificationCenter.MARKET_ACTION_UPDATE_RECEIVED).putExtra("update-count", 3));
		// The update is handled asynchronously, so the check polls until the button shows a
		// drawable other than the captured logo, giving up after the 5000 limit.
		assertTrue(Host.settleUntil(() -> logo != ((android.widget.ImageButton) homeButton).getDrawable(), 5000));
		homeButton.performClick();
		Intent updates = Host.nextStarted(home);
		assertEquals(MyStuffActivity.class.getName(), updates.getComponent().getClassName());
		// The default of 0 means a missing page extra fails the check rather than passing as page
		// 1.
		assertEquals(1, updates.getIntExtra("page", 0));
	}
}
