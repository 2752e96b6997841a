/*
 * Thin wrappers that forward to android.util.Log at each level.
 */
package util;

import android.util.Log;

public class LogUtil {
	public static void verbose(String tag, String msg){
		Log.v(tag, msg);
	}
	public static void debug(String tag, String msg){
		Log.d(tag, msg);
	}
	public static void info(String tag, String msg){
		Log.i(tag, msg);
	}
	public static void warn(String tag, String msg){
		Log.w(tag, msg);
	}
	public static void error(String tag, String msg, Throwable e){
		Log.e(tag, msg, e);
	}
	/**
	 * Uses the throwable's string form as the message, or "null" when the throwable is null.
	 */
	public static void printError(String tag, Throwable e){
		Log.e(tag, String.valueOf(e), e);
	}
}
