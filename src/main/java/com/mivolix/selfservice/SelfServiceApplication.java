/*
 * Application object shared by every activity. onCreate starts ACRA crash reporting and installs
 * CustomAcraReportSender. Preferences are persisted in the private "Application" file and survive
 * restarts. Global variables live in an in-memory Hashtable that lasts only as long as the
 * process.
 */
package com.mivolix.selfservice;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Hashtable;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", resToastText = R.string.friendly_error,
mode = ReportingInteractionMode.TOAST,
forceCloseDialogAfterToast = false)
public class SelfServiceApplication extends Application {
	
	Hashtable<String,String> _globalVariables = new Hashtable<String,String>();
	
	@Override
	public void onCreate() {
	    // ACRA.init runs before the ErrorReporter instance is given the custom sender.
	    ACRA.init(this);
	    // Send crash reports through the custom sender.
	    CustomAcraReportSender sender = new CustomAcraReportSender(this);
	    ErrorReporter.getInstance().setReportSender(sender);
	    super.onCreate();
	}
	
	public void setSharedPreference(String key, String value) {
	    // apply updates the in-memory preferences at once and writes to disk asynchronously.
	    SharedPreferences settings = getSharedPreferences("Application", MODE_PRIVATE);
		// Save the setting.
	    settings.edit().putString(key, value).apply();
	}
	
	public String getSharedPreference(String key, String defaultValue) {
		// Get value from shared preferences, falling back to the default.
		String value = "";
		SharedPreferences settings = this.getSharedPreferences("Application", MODE_PRIVATE);
		value = settings.getString(key, defaultValue);
		return value;
	}
	
	public void removeSharedPreference(String key) {
		// Remove the setting.
	    SharedPreferences settings = getSharedPreferences("Application", MODE_PRIVATE);
	    settings.edit().remove(key).apply();
	}
	
	public void setGlobalVariable(String key, String value) {
		// If it already exists remove and add.
		if (_globalVariables.containsKey(key)) {
			_globalVariables.remove(key);
		}
		// Hashtable.put would also replace an existing entry; a null key or value makes Hashtable
		// throw NullPointerException.
		_globalVariables.put(key, value);
	}
	
	public String getGlobalVariable(String key) {
		// Missing keys yield the empty string rather than null, so callers cannot tell an absent
		// key from one stored as empty.
		String value = "";
		if (_globalVariables.containsKey(key)) {
			value = _globalVariables.get(key);
		}
		return value;
	}
	
	void clearGlobalVariables() {
		_globalVariables.clear();
	}

}
