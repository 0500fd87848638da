package com.lannedor.admob;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The values AdProxy sends with an impression request (cmd=imprEx): the device, the ad unit, the
 * ad size, the last known network location, the country and operator of the SIM network and the
 * platform.
 */
class AdRequest
{
	static final String MCC_IRAN = "432";

	String deviceId;
	String unitId;
	String size = AdSize.BANNER;
	double longitude;
	double latitude;
	int country;
	int platform = Platform.ANDROID;
	int operator;

	public AdRequest(Context context, String unitId)
	{
		this.unitId = unitId;
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The location is the last network fix, when the app may read it; otherwise 0,0.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			try
			{
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null)
				{
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Country and operator come from the network's MCC+MNC, e.g. "43211" is MCI in Iran.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm != null ? tm.getNetworkOperator() : null;
		if (!TextUtils.isEmpty(networkOperator) && networkOperator.startsWith(MCC_IRAN))
		{
			country = Country.IRAN;
			String mnc = networkOperator.substring(MCC_IRAN.length());
			if ("11".equals(mnc))
				operator = Operator.MCI;
			else if ("35".equals(mnc))
				operator = Operator.IRANCELL;
			else if ("32".equals(mnc))
				operator = Operator.TALIA;
			else if ("20".equals(mnc))
				operator = Operator.RIGHTEL;
		}
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getUnitId()
	{
		return unitId;
	}

	public String getSize()
	{
		return size;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public int getCountry()
	{
		return country;
	}

	public int getPlatform()
	{
		return platform;
	}

	public int getOperator()
	{
		return operator;
	}
}
