package com.lannedor.market.util.shake;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lannedor.market.MainActivity4;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.activity.StoreTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorSensorTest extends StoreTestBase {

	/** A shake while the home is open fetches a random app and opens its details. */
	@Test
	public void shakeOpensARandomAppsDetails() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity4 home = Robolectric.buildActivity(MainActivity4.class, new Intent()).setup().get();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		Thread.sleep(300); // the listener samples at most every 200 ms of the device's clock
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 40, 30, 9.8f }).build());
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertNotNull(server.catalogue.find("app", "id", Long.toString(details.getLongExtra("appid", 0))));
	}
}
