package com.lannedor.market.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lannedor.market.user.User;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.stubs.ServerTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's screens on the stand-in market server, in English. */
public abstract class StoreTestBase extends ServerTestBase {

	@Before
	public void inEnglishInTouchMode() {
		LocaleUtil.setLanguage("en");
		// a phone's screen is in touch mode: lists keep no selection and stay where they are scrolled
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the activity that the intent started by the given one names. */
	protected static Activity openNext(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return open(type, next);
	}

	/** Runs the main looper and gives the worker threads time until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Signs a user in (an account with a session token) and returns the session. */
	protected static String signIn() {
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("sara", "com.lannedor.account.authentication");
		shadowOf(manager).addAccount(account);
		manager.setAuthToken(account, "ASR24", "session-sara");
		return User.getAuthToken();
	}
}
