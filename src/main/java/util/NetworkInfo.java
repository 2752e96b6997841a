/*
 * Classifies the context's active connection as NONE, WIFI, 2G, 3G, 4G or 5G.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class NetworkInfo {
	private static final NetworkInfo INSTANCE = new NetworkInfo();

	public static NetworkInfo getInstance(){
		return INSTANCE;
	}
	public String getNetworkType(Context context){
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo active = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives NONE before the type is checked.
		if(active == null || !active.isConnected()){
			return "NONE";
		}
		if(active.getType() == ConnectivityManager.TYPE_WIFI){
			return "WIFI";
		}
		// For networks other than Wi-Fi the subtype decides, and any subtype not listed, including
		// unknown ones, falls to 3G. MiscUtils.isRestrictedNetwork treats only 2G as restricted.
		switch(active.getSubtype()){
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "3G";
		}
	}
}
