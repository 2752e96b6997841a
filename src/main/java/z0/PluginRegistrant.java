/*
 * Stores the activity's application context in AppContextHolder when plugins are registered with a
 * Flutter engine.
 */
package z0;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

import util.AppContextHolder;

public final class PluginRegistrant {
	public static void registerWith(FlutterEngine flutterEngine, Activity activity){
		AppContextHolder.setContext(activity.getApplicationContext());
	}
}
