package com.lannedor.market;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lannedor.account.AsrUser;
import com.lannedor.market.communication.BaseFilterProxy;
import com.lannedor.market.download.update.UpdateBroadcastReceiver;
import com.lannedor.market.download.update.UpdateManager;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.provider.DataLoaderManager;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.service.RateInstalledApp;
import com.lannedor.market.service.push.PushService;
import com.lannedor.market.user.Device;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.Logger;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.util.pref.ServerPrefs;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.push.Payamad;

import org.acra.annotation.ReportsCrashes;

/**
 * The application: the older generation's start-up runs in MarketApplication.onCreate, then the
 * newer generation's, which nothing else calls. ACRA reads its annotation off the running
 * application's own class (it is not inherited), so it is repeated here.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class CandoApplication extends MarketApplication {

	public static CandoApplication Instance;

	public static int VERSION_CODE;

	public static String UserAgent;

	/** The market's own id as a seller of in-app items. */
	public static final String APPID = "0";

	/** The market's merchant id at the mobile-bank app. */
	public static final String MERCHANT_ID = "0";

	/** The market's application id and client key at the push SDK's server. */
	public static final String PAYAMAD_APP_ID = "cando-market";
	public static final String PAYAMAD_CLIENT_KEY = "cando-market-key";

	@Override
	public void onCreate() {
		Instance = this;
		super.onCreate();

		String versionName = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION_CODE = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always installed
		}
		UserAgent = "CanDo/" + versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

		SystemPrefs.getInstance().init(this);
		ServerPrefs.getInstance().init(this);
		LocaleUtil.init(this);
		Device.init();
		BaseFilterProxy.init();
		AsrUser.Instance.init(this);
		DataProviderManager.Instance.init();
		DataLoaderManager.Instance.init();
		FontManager.getInstance().init(this);
		ViewUtil.initTheme();
		ImageLoaderConfig.init(this);
		Logger.Instance.init(this);

		// the update and rate alarms (each fires at once when it is not armed) and the cached updates
		UpdateBroadcastReceiver.keepAlive(this);
		RateInstalledApp.keppAlive();
		UpdateManager.Instance.loadUpdateCache();
		PushService.keepRunning(this);
		Payamad.getInstance().initialize(this, VERSION_CODE, PAYAMAD_APP_ID, PAYAMAD_CLIENT_KEY);
	}
}
