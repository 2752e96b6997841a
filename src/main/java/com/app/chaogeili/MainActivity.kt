/*
 * Hosts the Flutter UI, then passes its Flutter engine and itself to
 * PluginRegistrant.registerWith.
 */
package com.app.chaogeili

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import z0.PluginRegistrant

class MainActivity: FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must follow super.onCreate, where FlutterActivity sets up the engine read here.
        PluginRegistrant.registerWith(flutterEngine, this)
    }
}
