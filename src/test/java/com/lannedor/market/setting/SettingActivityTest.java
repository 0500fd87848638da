/*
 * Drives SettingActivity: a chosen language and the update-service switch are saved and take
 * effect when the screen stops, the cache is measured and cleared, and the account is removed and
 * then added again. The @After hook sets AppUtil.killProcess back to false, because the language
 * test expects the screen to set it to true.
 */
package com.lannedor.market.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.market.R;
import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.stubs.Host;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	static final String TYPE = "com.lannedor.account.authentication";

	@After
	public void keepProcess() {
		AppUtil.killProcess = false;
	}

	/** Language and update service are stored when the screen stops; the service follows. */
	@Test
	public void languageAndUpdateServiceAreSaved() {
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = controller.get();
		// Called once before acting, so the list checked at the end holds only the service started
		// on stopping.
		Host.startedServices();
		settings.findViewById(R.id.language).performClick();
		ListView rows = (ListView) shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items);
		// Row 1 of the language popup is English.
		rows.performItemClick(null, 1, 1);
		((CheckBox) settings.findViewById(R.id.active_service)).setChecked(true);
		controller.pause().stop();
		assertEquals("english", User.language());
		// A new language sets killProcess when the screen stops.
		assertTrue(AppUtil.killProcess);
		assertTrue(User.isActiveUpdateService());
		assertEquals(java.util.Arrays.asList(MarketUpdaterService.class.getName()), Host.startedServices());
	}

	/** The cache is measured and cleared; the account button removes the account, then adds one. */
	@Test
	public void cacheIsClearedAndAccountRemovedThenAdded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AccountManager.get(app).addAccountExplicitly(new Account("sara@mail.example", TYPE), "secret12", null);
		// A file under the root cache folder gives the clear button something to delete.
		File cached = new File(AppUtil.getRootDirectory(), "cache/IMG_1");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The usage text contains "MB / " once measuring is done; the wait lasts up to 5 s.
		assertTrue(Host.settleUntil(() -> ((TextView) settings.findViewById(R.id.mem_percent)).getText().toString().contains("MB / "), 5000));
		settings.findViewById(R.id.clear_cach_btn).performClick();
		assertTrue(Host.settleUntil(() -> !cached.exists(), 5000));

		Button account = (Button) settings.findViewById(R.id.create_account_btn);
		// With an account present the button reads remove; after one click no account of TYPE is
		// left and it reads add; a second click starts AddAccountActivity for a result.
		assertEquals(settings.getString(R.string.remove_account), account.getText().toString());
		account.performClick();
		assertTrue(Host.settleUntil(() -> settings.getString(R.string.add_account).equals(account.getText().toString()), 5000));
		assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
		account.performClick();
		assertEquals(AddAccountActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
