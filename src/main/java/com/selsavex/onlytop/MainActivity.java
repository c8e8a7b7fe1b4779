package com.selsavex.onlytop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry: starts the overlay service and finishes.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, OnlyTopService.class));
		// No activity stays open; the service alone keeps the overlay window.
		finish();
	}
}
