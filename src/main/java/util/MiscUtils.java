/*
 * Small device checks: debuggable builds, restricted network types, and whether this device falls
 * inside a percentage rollout.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.text.TextUtils;

public class MiscUtils {
	public static boolean isDebuggable(Context context){
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	public static boolean isRestrictedNetwork(String netType){
		return TextUtils.equals(netType, "2G");
	}
	/** gray：灰度百分比"0"到"100"，设备分桶为ANDROID_ID的hash对100取模 */
	public static boolean isInGrayScale(Context context, String gray){
		// A non-numeric value such as "10%" means the device is not in the rollout.
		int percent;
		try{
			percent = Integer.parseInt(gray);
		}catch(NumberFormatException e){
			return false;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// floorMod keeps the bucket in 0..99 even for a negative hash, so -7 gives 93. With "30",
		// buckets 0-29 pass, "100" passes every device, and "0" passes none.
		return Math.floorMod(String.valueOf(androidId).hashCode(), 100) < percent;
	}
}
