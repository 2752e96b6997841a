/*
 * Returns the application context stored in AppContextHolder, or null before one is set.
 */
package app;

import android.content.Context;

import util.AppContextHolder;

public class AppInfo {
	public static Context getApplicationContext(){
		return AppContextHolder.getContext();
	}
}
