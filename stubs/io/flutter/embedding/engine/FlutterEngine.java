// Stand-in for the Flutter engine (a host that is not rebuilt here): it runs no Dart code and only
// gives plugins an engine to be registered on.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
	/**
	 * Empty in this stub, whereas Flutter's constructor loads and attaches the native engine.
	 */
	public FlutterEngine(Context context) {
	}
}
