/*
 * Describes the active network reported by ConnectivityManager. getConnectionName names mobile
 * networks by their subtype and other networks by their type, getConnectionType names the type
 * only, and hasActiveConnection tells whether the active network is usable. Each method catches
 * every exception and returns its starting value, "" or false. This covers the case where no
 * network is active and the NetworkInfo is null.
 */
package com.lannedor.market.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lannedor.market.CandoApplication;

public class ConnectionUtil {

	/**
	 * The mobile type is broken down by TelephonyManager subtype, and any subtype not listed
	 * becomes "Mobile". A type not listed leaves "".
	 */
	public static String getConnectionName() {
		String connectionName = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) CandoApplication.Instance
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active; the getType call that
			// follows then throws, the exception is caught, and the method returns "".
			NetworkInfo ni = cm.getActiveNetworkInfo();
			int i = ni.getType();
			int j = ni.getSubtype();
			switch (i) {
			case ConnectivityManager.TYPE_MOBILE:
				switch (j) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					connectionName = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					connectionName = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					connectionName = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					connectionName = "EVDO_0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					connectionName = "EVDO_A";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					connectionName = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					connectionName = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					connectionName = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					connectionName = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					connectionName = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					connectionName = "EHRPD";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					connectionName = "EVDO_B";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					connectionName = "HSPAP";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					connectionName = "IDEN";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					connectionName = "LTE";
					break;
				default:
					connectionName = "Mobile";
				}
				break;
			// The non-mobile cases give the same strings as in getConnectionType.
			case ConnectivityManager.TYPE_DUMMY:
				connectionName = "DUMMY";
				break;
			case ConnectivityManager.TYPE_WIFI:
				connectionName = "WIFI";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				connectionName = "WIMAX";
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				connectionName = "ETHERNET";
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				connectionName = "BLUETOOTH";
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				connectionName = "DUN";
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				connectionName = "HIPRI";
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				connectionName = "MMS";
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				connectionName = "SUPL";
				break;
			}
		} catch (Exception e) {
		}
		return connectionName;
	}

	/**
	 * This uses the same type mapping as getConnectionName, but without subtypes, so every mobile
	 * network reports "MOBILE".
	 */
	public static String getConnectionType() {
		String connectionType = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) CandoApplication.Instance
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network this is null, the next line throws, and the method returns
			// "".
			NetworkInfo ni = cm.getActiveNetworkInfo();
			int i = ni.getType();
			switch (i) {
			case ConnectivityManager.TYPE_MOBILE:
				connectionType = "MOBILE";				
				break;
			case ConnectivityManager.TYPE_DUMMY:
				connectionType = "DUMMY";
				break;
			case ConnectivityManager.TYPE_WIFI:
				connectionType = "WIFI";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				connectionType = "WIMAX";
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				connectionType = "ETHERNET";
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				connectionType = "BLUETOOTH";
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				connectionType = "DUN";
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				connectionType = "HIPRI";
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				connectionType = "MMS";
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				connectionType = "SUPL";
				break;
			}
		} catch (Exception e) {
		}
		return connectionType;
	}

	/**
	 * The result is true only when the active network is both connected and available. When no
	 * network is active, the null NetworkInfo throws, which is caught, and the result is false.
	 */
	public static boolean hasActiveConnection() {
		boolean hasActiveConnection = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) CandoApplication.Instance
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			hasActiveConnection = (ni.isConnected() && ni.isAvailable());
		} catch (Exception e) {
		}
		return hasActiveConnection;
	}
}
