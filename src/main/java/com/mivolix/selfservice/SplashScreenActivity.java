/*
 * Shows the splash logo while SelfUpdater.update runs on a background thread. It then opens
 * LoginActivity with the splash exit animation. The login screen opens only after the update
 * returns, whether or not a new version was installed.
 */
package com.mivolix.selfservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

public class SplashScreenActivity extends SelfServiceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Create logo.
		SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.splash_logo);
		ImageView logo = (ImageView)findViewById(R.id.logo);
		logo.setImageDrawable(svg.createPictureDrawable());
		// Update asynchronously while the splash screen continues to animate,
		AsyncUpdater task = new AsyncUpdater();
		task.execute();
	}

	private class AsyncUpdater extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg) {
			// Downloading and unzipping happen here, off the UI thread, so the splash screen keeps
			// animating.
			SelfUpdater updater = new SelfUpdater((SelfServiceApplication)getApplication());
			updater.update();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
			startActivity(intent);
			// The incoming login screen gets no enter animation; splash_leave plays on the
			// outgoing splash screen.
			overridePendingTransition(0, R.animator.splash_leave);
		}
	}

}
