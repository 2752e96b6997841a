// Stand-in for the Flutter engine's FlutterActivity (the engine is a host that is not rebuilt here):
// a plain Activity that creates a FlutterEngine in onCreate, so MainActivity can register on it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
	private FlutterEngine flutterEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike Flutter's FlutterActivity, this creates the engine only and attaches no view.
		flutterEngine = new FlutterEngine(this);
	}

	public FlutterEngine getFlutterEngine() {
		return flutterEngine;
	}
}
