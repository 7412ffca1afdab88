package com.mivolix.selfservice;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.acra.ErrorReporter;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BrowserActivity extends SelfServiceActivity {

    /**
     * Static so it outlives this activity instance within the process; null means nothing has been
     * recorded since the process started, which logoutIfIdle treats as a restart.
     */
    private static Calendar _lastInteraction;
    private WebView _browser;
    private ListView _menu;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser);
        _menu = (ListView) findViewById(R.id.menu);
        _browser = (WebView) findViewById(R.id.browser);
        String oldUserAgent = _browser.getSettings().getUserAgentString();
        // Appends the package name, app version name and content version to the stock agent,
        // giving "<stock agent> com.mivolix.selfservice/<version name>/<current version>".
        String newUserAgent = String.format("%s com.mivolix.selfservice/%s/%s", oldUserAgent, this.getAppVersionName(), this.getCurrentVersion());

        // The adapter reads the manifest once in its constructor, so the menu entries stay fixed
        // for the life of this activity.
        _menu.setAdapter(new MenuAdapter());
        _menu.setDivider(null);

        _browser.getSettings().setUserAgentString(newUserAgent);
        _browser.getSettings().setJavaScriptEnabled(true);
        _browser.getSettings().setDomStorageEnabled(true);
        _browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        _browser.setWebChromeClient(new WebChromeClient());
        // Constructing the client also puts the stored auth cookie into the cookie store, so it
        // has to happen before the first loadPage.
        _browser.setWebViewClient(new CustomWebViewClient());
        // Clearing the cache before the first load makes the page and its resources load fresh
        // rather than from a cached copy.
        _browser.clearCache(true);

        loadPage("default.html");
    }

    @Override
    public void onUserInteraction() {
        // The idle check must come before the timestamp refresh; in the other order the measured
        // idle time would always be near zero.
        logoutIfIdle();
        _lastInteraction = Calendar.getInstance();
        super.onUserInteraction();
    }

    @Override
    public void onResume() {
        // Time spent in the background counts as idle, so returning after five minutes away logs
        // out.
        logoutIfIdle();
        _lastInteraction = Calendar.getInstance();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops every cookie, including the auth cookie set by CustomWebViewClient, so the next
        // instance seeds it again from the global variable.
        CookieManager.getInstance().removeAllCookie();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Returns true for the menu and back keys so they are consumed here; any other key goes to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            int stepsToGoBack = determineNumberOfStepsBack();

            // If the menu is open, close it.
            if (_browser.getX() > 0) {
                hideMenu();
            }
            // Back in browser history.
            else if (stepsToGoBack > 0) {
                // A negative count moves back that many history entries in one jump.
                _browser.goBackOrForward(stepsToGoBack * -1);
            }
            // Ask whether to exit the application.
            else {
                // No just dismisses the dialog; Yes finishes the activity.
                new AlertDialog.Builder(this)
                        .setTitle("Exit Self-Service")
                        .setMessage("Are you sure you want to exit this application?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).show();

            }

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Counts how far back the nearest history entry with a different URL (ignoring case) lies, so
     * repeated loads of one page are skipped together. With history [a, b, b, b] and current index
     * 3, i walks 3, 2, 1 over b and stops at 0 on a, giving 3. If every entry matches the current
     * URL the result is 0, which makes onKeyDown ask about exiting.
     */
    private int determineNumberOfStepsBack() {
        int result = 0;
        WebBackForwardList webBackForwardList = _browser.copyBackForwardList();
        String currentUrl = webBackForwardList.getCurrentItem().getUrl();
        int currentIndex = webBackForwardList.getCurrentIndex();

        for (int i = currentIndex; i >= 0; i--) {
            WebHistoryItem historyItem = webBackForwardList.getItemAtIndex(i);

            if (!historyItem.getUrl().equalsIgnoreCase(currentUrl)) {
                result = currentIndex - i;
                break;
            }
        }

        return result;
    }

    private void loadPage(String filename) {
        _browser.loadUrl("file://" + this.getFilesDir().getAbsolutePath() + "/" + getCurrentVersion() + "/" + filename);
    }

    private void callJavaScript(String function, String params) {
        // params is inserted as raw script text, so the caller must pass a valid JavaScript
        // expression; onPageFinished passes an object literal.
        _browser.loadUrl("javascript:" + function + "(" + params + ");");
    }

    private void showMenu() {
        // Which property the animator changes is set in the animator resource; here it is only
        // pointed at the WebView.
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.menu_open);
        animator.setTarget(_browser);
        animator.start();
    }

    private void hideMenu() {
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.menu_close);
        animator.setTarget(_browser);
        animator.start();
    }

    private void toggleMenu() {
        // Uses the same x test as the back-key handling to decide which way to slide.
        if (_browser.getX() > 0) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /*
     * Log out if it has been idle for five (5) minutes or more.
     */

    private void logoutIfIdle() {
        if (_lastInteraction != null) {
            Calendar now = Calendar.getInstance();
            // Integer division truncates, so 299.9 seconds counts as 299. Last touch at 0 ms and
            // now at 300000 ms gives 300, which logs out; 299000 ms does not.
            long idleSeconds = (now.getTimeInMillis() - _lastInteraction.getTimeInMillis()) / 1000;

            if (idleSeconds >= 300) {
                logout();
            }
        }
        // Application is restarting.
        else {
            // With no interaction recorded, the stored username decides whether the session still
            // exists.
            String username = getGlobalVariable("Username");

            if (username == "") {
                logout();
            }
        }
    }

    private void logout() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes this activity, so pressing back on the login screen does not return to
        // the browser.
        finish();
    }

    private void downloadFile(String url) {
        // The download runs on an AsyncTask; its result reaches fileDownloaded on the UI thread
        // through onPostExecute.
        Toast.makeText(this, "File downloading. Please wait...", Toast.LENGTH_LONG).show();
        FileDownloaderTask fileDownloader = new FileDownloaderTask();
        fileDownloader.execute(url);
    }

    private void fileDownloaded(File file) {
        // Search for PDF files.
        if (file != null && file.getName().endsWith(".pdf")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            // Checked first because startActivity throws ActivityNotFoundException when no app can
            // take the intent.
            if (intentCanBeHandled(intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "No PDF viewer installed.", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /*
     * INNER CLASSES
     */

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Puts the stored auth cookie for its domain into the WebView's shared cookie store, so
         * page requests carry the session established at login.
         */
        CustomWebViewClient() {
            // Share the authentication cookie between application and browser.
            CookieSyncManager.createInstance(BrowserActivity.this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(getGlobalVariable("AuthCookieDomain"), getGlobalVariable("AuthCookie"));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning null lets the WebView load every resource itself.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;

            // URLs to websites.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Web links always open in another app, never in this WebView.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
            // Phone calls.
            else if (url.startsWith("tel:")) {
                url = url.replace("/", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intentCanBeHandled(intent)) {
                    startActivity(intent);
                } else {
                    Toast.makeText(BrowserActivity.this, "Phone calls cannot be made on this device.", Toast.LENGTH_SHORT).show();
                }

            }
            // JavaScript Frame.
            else if (url.startsWith("js-frame://")) {
                String[] protocolSegments = url.substring(11).split("/", 2);

                if (protocolSegments.length == 2) {
                    String category = protocolSegments[0];
                    String eventString = protocolSegments[1];

                    if (category.equalsIgnoreCase("event")) {
                        handleEvent(eventString);
                    }
                }
            }
            // Reject all other requests.
            else {
                result = false;
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A substring match, so it also fires for default.html with a query string or
            // fragment.
            if (url.contains("default.html")) {
                // Single-quoted keys and strings form a JavaScript object literal, not strict
                // JSON; the values are inserted without escaping.
                String nativeVariableFormat = "{'deviceId':'%s','os':'Android','osVersion':'%s','appVersion':'%s', 'username':'%s'}";
                String nativeVariables = String.format(nativeVariableFormat,
                        getAndroidId(),
                        getOsVersion(),
                        getAppVersionName(),
                        getGlobalVariable("Username")
                );

                callJavaScript("setNativeVariables", nativeVariables);
            }
        }

        /**
         * Expects URL-encoded JSON such as
         * {"category":"system","subject":"menu","action":"toggling"} with an optional "params"
         * object. If decoding or parsing fails, the error goes to ACRA and the three strings stay
         * empty, so no branch matches and nothing happens.
         */
        private void handleEvent(String rawEventString) {
            String category = "";
            String subject = "";
            String action = "";
            JsonObject params = null;

            try {
                String decodedRawEventString = URLDecoder.decode(rawEventString, "UTF-8");
                JsonParser parser = new JsonParser();
                JsonObject event = parser.parse(decodedRawEventString).getAsJsonObject();

                category = event.get("category").getAsString();
                subject = event.get("subject").getAsString();
                action = event.get("action").getAsString();

                if (event.has("params")) {
                    params = event.get("params").getAsJsonObject();
                } else {
                    params = null;
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().handleException(e);
            }

            // Hide and show menu.
            if (category.equalsIgnoreCase("system") && subject.equalsIgnoreCase("menu") && action.equalsIgnoreCase("toggling")) {
                toggleMenu();
            }
            // Download file.
            else if (category.equalsIgnoreCase("system") && subject.equalsIgnoreCase("file") && action.equalsIgnoreCase("downloading")) {
                // Needs a params object with a "url" string.
                downloadFile(params.get("url").getAsString());
            }
            // Display images.
            else if (category.equalsIgnoreCase("gallery") && subject.equalsIgnoreCase("images") && action.equalsIgnoreCase("displaying")) {
                // Not handled.
            }
            // Mapping.
            else if (category.equalsIgnoreCase("system") && subject.equalsIgnoreCase("address") && action.equalsIgnoreCase("mapping")) {
                handleEventAddressMapping(params);
            }
        }

        private void handleEventAddressMapping(JsonObject params) {
            // Double spaces are collapsed once, then spaces become '+': "12 Main  St" turns into
            // "geo:0,0?q=12+Main+St", a map search query.
            String uri = "geo:0,0?q=" + params.get("address").getAsString().replace("  ", " ").replace(" ", "+");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            if (intentCanBeHandled(intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(BrowserActivity.this, "No mapping application installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread; the result is
     * null after any failure.
     */
    private class FileDownloaderTask extends AsyncTask<String, Integer, File> {

        @Override
        protected File doInBackground(String... params) {
            // Saves into the shared public Downloads folder, overwriting any file of the same name
            // because append is false.
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File result = null;

            try {
                // Execute the HTTP Request.
                String url = params[0];
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                // Sends only the first name=value pair of the stored cookie, dropping attributes
                // after the first ';'.
                get.addHeader("Cookie", getGlobalVariable("AuthCookie").split(";")[0]);

                // Determine the name of the file; without an extension it is treated as a PDF.
                HttpResponse getResponse = httpClient.execute(get);
                String fileName = getFileNameFromContentDispositionHeader(getResponse);

                if (fileName == null || fileName.length() == 0) {
                    // Falls back to the last URL path segment after stripping one trailing slash:
                    // ".../docs/report/" gives "report", which then becomes "report.pdf".
                    String tempFileName = url.replaceAll("/$", "");

                    // Use the last segment of the URL.
                    fileName = tempFileName.substring(tempFileName.lastIndexOf('/') + 1);
                }

                // Any dot anywhere in the name counts as an extension.
                if (fileName.indexOf(".") == -1) {
                    fileName += ".pdf";
                }

                // Save file to disk.
                File file = new File(downloadDirectory + "/" + fileName);
                FileOutputStream oStream = new FileOutputStream(file, false);
                try {
                    getResponse.getEntity().writeTo(oStream);
                } finally {
                    oStream.close();
                    httpClient.getConnectionManager().shutdown();
                }

                result = file;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(File result) {
            if (result == null) {
                Toast.makeText(BrowserActivity.this, "File download failed.", Toast.LENGTH_SHORT).show();
            }

            // Called even after failure, with null, which fileDownloaded skips.
            fileDownloaded(result);
        }

        private String getFileNameFromContentDispositionHeader(
                HttpResponse response) {
            // Takes everything after the first '=' and drops double quotes: 'attachment;
            // filename="a.pdf"' gives "a.pdf". Returns "" when the header is missing or lacks
            // "filename=".
            String result = "";
            Header header = response.getFirstHeader("Content-Disposition");
            String contentDisposition = header != null ? header.getValue()
                    : null;

            if (contentDisposition != null
                    && contentDisposition.contains("filename=")) {
                result = contentDisposition
                        .substring(contentDisposition.indexOf("=") + 1)
                        .replace("\"", "");
            }

            return result;
        }
    }

    private class MenuAdapter extends BaseAdapter {

        LayoutInflater _inflater;
        /**
         * Entries are "name:" for category headers and "name:url" for links; getView splits them
         * on ':'.
         */
        ArrayList<String> _items;

        MenuAdapter() {
            _inflater = (LayoutInflater) BrowserActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _items = new ArrayList<String>();

            // Build out the items in the menu.
            try {
                String manifestFileName = BrowserActivity.this.getFilesDir().getAbsolutePath() + "/" + BrowserActivity.this.getCurrentVersion() + "/manifest.json.txt";
                File manifestFile = new File(manifestFileName);
                String manifestString = FileUtils.readFileToString(manifestFile);
                JsonParser parser = new JsonParser();
                // Expects {"menu":{"categories":[{"name":..., "items":[{"name":...,
                // "url":...}]}]}}.
                JsonObject manifestObject = parser.parse(manifestString).getAsJsonObject();
                JsonObject menuObject = manifestObject.getAsJsonObject("menu");
                JsonArray categories = menuObject.getAsJsonArray("categories");

                for (JsonElement category : categories) {
                    JsonObject tempObject = category.getAsJsonObject();
                    String name = tempObject.get("name").getAsString();

                    _items.add(name + ":");

                    for (JsonElement item : category.getAsJsonObject().getAsJsonArray("items")) {
                        tempObject = item.getAsJsonObject();
                        name = tempObject.get("name").getAsString();
                        String url = tempObject.get("url").getAsString();

                        _items.add(name + ":" + url);
                    }
                }

                // Logout is added only after the whole manifest is read; an IOException leaves the
                // list without it. Only IOException is caught, so JSON errors propagate out of the
                // constructor.
                _items.add("Logout:#");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public int getCount() {
            return _items.size();
        }

        public Object getItem(int position) {
            return _items.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // split drops trailing empty strings, so "Name:" yields one segment and renders as a
            // header.
            String[] segments = _items.get(position).split(":");

            if (segments.length == 1) {
                // A fresh view is inflated on every call; convertView is not reused.
                result = _inflater.inflate(R.layout.menu_header, parent, false);
                TextView textViewName = (TextView) result
                        .findViewById(R.id.name);
                textViewName.setText(segments[0]);
            } else {
                result = _inflater.inflate(R.layout.menu_item, parent, false);
                TextView textViewName = (TextView) result
                        .findViewById(R.id.name);
                textViewName.setText(segments[0]);
                textViewName
                        .setOnClickListener(new MenuItemOnClickListener(segments[0], segments[1]));
            }

            return result;
        }

        private class MenuItemOnClickListener implements View.OnClickListener {
            private String[] _segments;

            MenuItemOnClickListener(String name, String url) {
                _segments = new String[]{name, url};
            }

            /**
             * The Logout entry is recognised by its label, so its "#" URL is never loaded.
             */
            public void onClick(View view) {
                // Logout
                if (_segments[0].equals("Logout")) {
                    logout();
                }
                // Default
                else {
                    hideMenu();
                    // Manifest URLs are resolved against the current version folder by loadPage.
                    loadPage(_segments[1]);
                }
            }
        }
    }
}
