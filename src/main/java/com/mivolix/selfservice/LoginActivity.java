/*
 * Shows a login form with the last used username filled in, a randomly chosen background sized to
 * the screen, and a logo that is hidden whenever the form and logo together do not fit vertically.
 * Pressing Enter in the password field or calling login starts AsyncLogin, which posts the
 * credentials and device details as a form on a background thread. The request succeeds only if a
 * cookie named AccountManager lands in the client's cookie store. On success, the username, cookie
 * domain and a cookie string go into the application's global variables, and BrowserActivity
 * replaces this screen. On failure, a dialog shows the message and the form is reset.
 */
package com.mivolix.selfservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends SelfServiceActivity implements View.OnKeyListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first: the base class caches the display and application object that
		// getSharedPreference and the screen size getters use below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Get references to UI elements.
		EditText txtUsername = (EditText)findViewById(R.id.txtUsername);
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		ImageView imglogo = (ImageView)findViewById(R.id.logo);
		// Set default field values based on previous login.
		String lastUsername = getSharedPreference("LastUsername", "");
		// The preference is empty when no login has succeeded yet or the last attempt failed, and
		// focus then stays on the username field.
		if (!lastUsername.isEmpty()) {
			txtUsername.setText(lastUsername);
			txtPassword.requestFocus();
		}
		// Look for Enter keys to trigger login function.
		txtPassword.setOnKeyListener(this);
		// Create logo.
		SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.login_logo);
		imglogo.setImageDrawable(svg.createPictureDrawable());
		// Discards Username, AuthCookie and any other values an earlier login left in the
		// application's in-memory table before a new attempt.
		clearGlobalVariables();
		showRandomBackground();
		toggleLogo();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads a background sized to the current display; because the choice is random again,
		// the picture can change on a configuration change.
		showRandomBackground();
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Trap for when the ENTER key is pressed.
		if (((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))) {
			view.clearFocus();
			login(view);
			handled = true;
		}
		return handled;
	}

	/**
	 * Each call creates a fresh AsyncLogin because an AsyncTask instance can be executed only
	 * once; the view argument is not used.
	 */
	public void login(View view) {
		AsyncLogin task = new AsyncLogin();
		task.execute();
	}
	
	public void register(View view) {
		// Opens the registration page in whatever app handles viewing web URIs.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/accounts/registration/"));
		startActivity(browserIntent);
	}
	
	private void showRandomBackground() {
		// Select random background image.
		Random random = new Random();
		// nextInt(4) yields 0 to 3 and adding 1 gives 1 to 4, matching the four cases below, so
		// wallpaper is always assigned before use.
		int background = random.nextInt(4) + 1;
		// Get reference to ImageView.
		ImageView img = (ImageView)findViewById(R.id.background);
		Bitmap wallpaper = null;
		// Load background image and resize for this device.
		switch (background) {
			case 1:
				wallpaper = ImageResizer.resizeImage(this.getResources(), R.drawable.bg_login_01, this.getScreenWidth(), this.getScreenHeight());
				break;
			case 2:
				wallpaper = ImageResizer.resizeImage(this.getResources(), R.drawable.bg_login_02, this.getScreenWidth(), this.getScreenHeight());
				break;
			case 3:
				wallpaper = ImageResizer.resizeImage(this.getResources(), R.drawable.bg_login_03, this.getScreenWidth(), this.getScreenHeight());
				break;
			case 4:
				wallpaper = ImageResizer.resizeImage(this.getResources(), R.drawable.bg_login_04, this.getScreenWidth(), this.getScreenHeight());
				break;
		}
		img.setImageBitmap(wallpaper);
	}
	
	private void toggleLogo() {
		// Get a reference to root view.
		FrameLayout rootview = (FrameLayout)findViewById(R.id.root);
		// Add a listener to be fired when layout changes.
		rootview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Get the height of the root view.
				FrameLayout rootview = (FrameLayout)findViewById(R.id.root);
				ImageView logo = (ImageView)findViewById(R.id.logo);
				Button login = (Button)findViewById(R.id.btnLogin);
				int spaceWeHave = rootview.getHeight();
				// Needs the button's bottom edge plus the logo height plus a 50 pixel margin; for
				// example, root 800, button bottom 600 and logo 180 need 830, so the logo is
				// hidden.
				int spaceWeNeed = login.getBottom() + logo.getHeight() + 50;
				// If there is insufficient vertical space for the form and logo, get rid of the logo.
				if (spaceWeHave < spaceWeNeed) {
					logo.setVisibility(View.GONE);
				} else {
					logo.setVisibility(View.VISIBLE);
				}
			}
	    });
	}
	
	// BACKGROUND TASKS

	// This async class is used to validate user credentials against the API.
	private class AsyncLogin extends AsyncTask<Void, Void, String> {
		
		/**
		 * Kept as a field so onPostExecute can stop and hide the same spinner that onPreExecute
		 * started.
		 */
		private ImageView _spinner;
		
		public AsyncLogin() {
			// Runs on the thread that creates the task (the UI thread, via login), attaching the
			// rotation before onPreExecute starts it.
			Animation rotation = AnimationUtils.loadAnimation(LoginActivity.this, R.animator.image_spin);
			_spinner = (ImageView)findViewById(R.id.spinner);
			_spinner.setAnimation(rotation);
		}

		// Set UI elements.
		@Override
		protected void onPreExecute() {
			Button btnLogin = (Button)findViewById(R.id.btnLogin);
			// Blocks further taps while the request is in flight; only the failure branch of
			// onPostExecute restores it, because on success the activity finishes.
			btnLogin.setClickable(false);
			btnLogin.setText("Please wait...");
			_spinner.getAnimation().start();
			_spinner.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			// Http client defaults to using cookie storage.
			DefaultHttpClient client = new DefaultHttpClient();
			// This is for sending data in a POST.
			HttpPost request = new HttpPost("https://m.portal.example/Accounts/Login.ashx");
			// Sent with every login request.
			request.addHeader("Referer", "https://m.portal.example");
			// Get username and password from form.
			EditText txtUsername = (EditText)findViewById(R.id.txtUsername);
			EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
			String username = txtUsername.getText().toString();
			String password = txtPassword.getText().toString();
			// Returned unchanged if the request throws before the body is read.
			String responseText = "Login failed. Please check your network connection and try again.";
			try {
				// Set any POST parameters.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("u", username));
				nameValuePairs.add(new BasicNameValuePair("p", password));							
				nameValuePairs.add(new BasicNameValuePair("os", "Android"));
				nameValuePairs.add(new BasicNameValuePair("osVersion", getOsVersion()));
				nameValuePairs.add(new BasicNameValuePair("deviceId", getAndroidId()));
				nameValuePairs.add(new BasicNameValuePair("deviceModel", getDeviceModel()));
				nameValuePairs.add(new BasicNameValuePair("appVersion", getAppVersionCode()));
				// Encodes the seven pairs as an application/x-www-form-urlencoded request body.
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute POST.
				HttpResponse response = client.execute(request);
				// See if a cookie is returned.
				List<Cookie> cookies = client.getCookieStore().getCookies();
				// Get response as text.
				responseText = IOUtils.toString(response.getEntity().getContent());
				// Get AccountManager cookie.
				for (int i = 0; i < cookies.size(); i++) {
					if (cookies.get(i) != null) {
						// The server's body becomes the error message unless the store holds a
						// cookie named AccountManager (in any letter case); in that case the
						// result is replaced by the empty string that onPostExecute treats as
						// success.
						if (cookies.get(i).getName().equalsIgnoreCase("AccountManager")) {
							// Rebuilds the cookie with path, secure and HttpOnly attributes and
							// stores it under AuthCookie, with its domain stored separately.
							String cookie = "AccountManager=" + cookies.get(i).getValue() + "; path=/; secure; HttpOnly";
							// Save cookie in case we need it.
							setGlobalVariable("Username", username);
							setGlobalVariable("AuthCookieDomain", cookies.get(i).getDomain());
							setGlobalVariable("AuthCookie", cookie);
							// The username is remembered only after a successful login, which is
							// what onCreate prefills from.
							setSharedPreference("LastUsername", username);
							responseText = "";
						}
					}
				}
			} catch (Exception e) {
				// Exceptions are logged and swallowed. The result then holds the network message
				// if the failure came before the body was read, or the server text if it came
				// after.
				e.printStackTrace();
			}
			// Runs whether or not the request failed, since the catch block does not return.
			client.getConnectionManager().shutdown();
			return responseText;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Calling finish after starting BrowserActivity removes the
			// login screen from the back stack.
			if (result.equals("")) {
				// Show the Browser activity.
				Intent intent = new Intent(LoginActivity.this, BrowserActivity.class);
				startActivity(intent);
				finish();
			} else {
				AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).create();  
				alert.setButton("OK", new DialogInterface.OnClickListener() { 
					@Override 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();  
					} 
				});
				alert.setTitle("Login Failed");
				// Shows either the server's response text or the network failure message.
				alert.setMessage(result);
				alert.show();
				// Reset form.
				Button btnLogin = (Button)findViewById(R.id.btnLogin);
				btnLogin.setClickable(true);
				btnLogin.setText("Login");
				_spinner.clearAnimation();
				_spinner.setVisibility(View.GONE);
				// Clears the remembered name so the next launch does not prefill it after a failed
				// attempt.
				removeSharedPreference("LastUsername");
			}
		}

	}
}
