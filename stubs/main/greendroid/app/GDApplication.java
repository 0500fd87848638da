package greendroid.app;

import android.app.Application;
import android.content.Intent;

/**
 * Stand-in for GreenDroid's greendroid.app.GDApplication (GreenDroid is not served): only the
 * members the app calls. The action bar's home button opens getHomeActivityClass().
 */
public class GDApplication extends Application {

	/**
	 * @return the activity the action bar's home button opens, or null for none.
	 */
	public Class<?> getHomeActivityClass() {
		return null;
	}

	/**
	 * @return the intent that leads back to the application's main screen, or null.
	 */
	public Intent getMainApplicationIntent() {
		return null;
	}
}
