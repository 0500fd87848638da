package com.lannedor.market;

import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.stubs.Host;

import org.acra.annotation.ReportsCrashes;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The device's part, for the tests and the start command: Robolectric starts this subclass of the
 * manifest's CandoApplication (its "Test" name). On this device the app's setting points at this
 * machine before the app starts: at a port where nothing listens, until a test or the start
 * command points it at the stand-in servers (Host.pointAppAt). So no host written in the code is
 * asked, not even by the calls of the app's own start; their work ends before the next test
 * starts its own app. ACRA reads its annotation off the running
 * class, so it carries CandoApplication's.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class TestCandoApplication extends CandoApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		getSharedPreferences(ServerPrefs.PrefName, MODE_PRIVATE).edit()
				.putString(ServerPrefs.PREF_SERVER_IP, "127.0.0.1:9")
				.putString(ServerPrefs.PREF_NOTIFICATION_IP, "127.0.0.1:9").commit();
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	/** The work the app's start left running ends within its own test, not in the next one's. */
	@Override
	public void afterTest(Method method) {
		Host.settleWork(2000);
	}
}
