/*
 * Base for the app's activities. onCreate caches the default display and the
 * SelfServiceApplication instance, so subclasses must call super.onCreate before using any helper.
 * The preference and global variable methods pass straight through to that application object. The
 * rest report app version, device ID, model, OS release and screen size.
 */
package com.mivolix.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import java.util.List;

public abstract class SelfServiceActivity extends Activity {
	
	private SelfServiceApplication _application;
	private Display _display;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_display = getWindowManager().getDefaultDisplay();
		_application = (SelfServiceApplication)getApplication();
	}
	
	protected String getCurrentVersion() {
		// Reads the same Version key, with the same "0" default, that the updater records after
		// installing a content package.
		return _application.getSharedPreference("Version", "0");
	}
	
	protected void setSharedPreference(String key, String value) {
		_application.setSharedPreference(key, value);	
	}
	
	protected String getSharedPreference(String key, String defaultValue) {
		return _application.getSharedPreference(key, defaultValue);
	}
	
	protected void removeSharedPreference(String key) {
		_application.removeSharedPreference(key);
	}
	
	protected void setGlobalVariable(String key, String value) {
		_application.setGlobalVariable(key, value);
	}
	
	protected String getGlobalVariable(String key) {
		return _application.getGlobalVariable(key);
	}
	
	protected void clearGlobalVariables() {
		_application.clearGlobalVariables();
	}
	
	// Get the version code of this application, or an
	// empty string if it can't be obtained.
	protected String getAppVersionCode() {
		String versionCode = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Converts the integer version code to a decimal string; any lookup failure leaves the
			// empty string.
			versionCode = Integer.toString(packageInfo.versionCode);
		} catch (Exception ex) { }
		return versionCode;
	}
	
	protected String getAppVersionName() {
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception ex) {
		}
		return versionName;
	}

	protected String getAndroidId() {
		// Reads the device's ANDROID_ID secure setting, which the login form posts as deviceId.
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	protected String getDeviceModel() {
		return Build.MODEL;
	}
	
	protected String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	protected int getScreenHeight() {
		return _display.getHeight();
	}
	
	protected int getScreenWidth() {
		return _display.getWidth();
	}
	
	protected int convertToDips(int px) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// Multiplies by display density and adds 0.5 before truncating, which rounds to nearest:
		// 11 at density 1.5 gives 16.5 + 0.5 = 17.
		return (int)(px * scale + 0.5f);
	}
	
	// This method will check to see if an Android application is available
	// to handle a particular intent.
	protected boolean intentCanBeHandled(Intent intent) {
		boolean hasActivities = false;
		PackageManager packageManager = getPackageManager();
		// True when at least one activity resolves the intent with no extra flags.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		if (activities.size() > 0) {
			hasActivities = true;
		}
		return hasActivities;
	}
}
