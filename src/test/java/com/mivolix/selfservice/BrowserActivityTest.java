/*
 * Tests the signed-in browser screen under Robolectric against the local test server. Each test
 * starts from signIn, which leaves a resumed browser activity built from the intent that login
 * starts. The tests drive it the way the page and the user would: they call the WebViewClient's
 * URL and page-finished hooks directly, send js-frame event URLs, and press keys and menu rows.
 * They then check the last loaded URL, the web view's x offset (greater than zero while the menu
 * is open), started intents, toasts and dialogs.
 */
package com.mivolix.selfservice;

import static com.mivolix.selfservice.SelfServiceTestRunner.await;
import static com.mivolix.selfservice.SelfServiceTestRunner.awaitStartedActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(SelfServiceTestRunner.class)
public class BrowserActivityTest {

    SelfServiceApplication application = (SelfServiceApplication) RuntimeEnvironment.getApplication();
    ActivityController<BrowserActivity> controller;
    BrowserActivity activity;
    WebView webView;
    WebViewClient client;
    String content;

    // Installs the content package and signs in, as the splash and login screens do.
    @Before
    public void signIn() throws Exception {
        // The static last-interaction time is cleared first, so that no value left from an earlier
        // test can trigger the idle logout on resume.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "_lastInteraction", null);
        new SelfUpdater(application).update();
        // Package 1 is unpacked into a folder named after its version, so pages load from file
        // URLs under files/1/.
        content = "file://" + application.getFilesDir().getAbsolutePath() + "/1/";
        // Clicking sends the credentials to the test portal, which accepts only pairs listed in
        // stubs/server/accounts.txt.
        LoginActivityTest.open("alice", "wonderland").findViewById(R.id.btnLogin).performClick();
        // The browser is built from the very intent the login screen started, so it gets whatever
        // extras login put there; setup runs it through create, start and resume.
        controller = Robolectric.buildActivity(BrowserActivity.class, awaitStartedActivity()).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.browser);
        // The client is taken from the shadow so tests can call its hooks by hand, because
        // Robolectric's WebView loads nothing and never calls them itself.
        client = shadowOf(webView).getWebViewClient();
    }

    boolean event(String json) throws Exception {
        return client.shouldOverrideUrlLoading(webView, "js-frame://event/" + URLEncoder.encode(json, "UTF-8"));
    }

    /**
     * Runs the main looper's tasks that fall due within one second, so a menu slide has finished
     * before its position is checked.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Registers a made-up handler for exactly this intent, so the app's package manager lookup
     * finds one; before this, the app shows its "not installed" toasts.
     */
    void install(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.viewer";
        handler.activityInfo.name = "Viewer";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    @Test
    public void loadsTheContentPassesNativeVariablesAndListsTheMenu() throws Exception {
        assertEquals(content + "default.html", shadowOf(webView).getLastLoadedUrl());
        // The app appends its package name and version to the WebView's user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" com.mivolix.selfservice/1.0/1"));
        // Finishing the page makes the app answer with a javascript: URL that passes native values
        // such as the username, so that call becomes the last loaded URL.
        client.onPageFinished(webView, content + "default.html");
        String call = shadowOf(webView).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:setNativeVariables({") && call.contains("'username':'alice'"));
        ListView menu = (ListView) activity.findViewById(R.id.menu);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView name = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.name);
            names.add(name.getText() + (name.hasOnClickListeners() ? "" : ":"));
        }
        // A trailing ":" marks a row without a click listener: Account and Help are headers, and
        // the other four rows are clickable.
        assertEquals(List.of("Account:", "Home", "Statements", "Help:", "Contact us", "Logout"), names);
    }

    @Test
    public void theMenuOpensClosesLoadsPagesAndLogsOut() throws Exception {
        String toggling = "{\"category\":\"system\",\"subject\":\"menu\",\"action\":\"toggling\"}";
        // The menu key opens the menu by sliding the web view right; a toggling event from the
        // page then closes it, and the second toggle opens it again.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(webView.getX() > 0);
        assertTrue(event(toggling));
        settle();
        assertEquals(0, webView.getX(), 0);
        event(toggling);
        settle();
        ListView menu = (ListView) activity.findViewById(R.id.menu);
        // Row 2 is Statements; choosing it loads page.html and also closes the menu.
        menu.getAdapter().getView(2, null, menu).findViewById(R.id.name).performClick();
        settle();
        assertEquals(content + "page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, webView.getX(), 0);
        // Row 5 is Logout, which starts the login screen and finishes the browser.
        menu.getAdapter().getView(5, null, menu).findViewById(R.id.name).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenTheBrowserDialerAndMaps() throws Exception {
        // An outside https link is consumed (true) and handed to a browser with ACTION_VIEW
        // instead of loading in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.portal.example/"));
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.portal.example/", browser.getDataString());

        // With no handler for tel:, the app only shows a toast; after install, the same link
        // starts the dialer intent.
        client.shouldOverrideUrlLoading(webView, "tel:+1-555-0100");
        assertEquals("Phone calls cannot be made on this device.", ShadowToast.getTextOfLatestToast());
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+1-555-0100")));
        client.shouldOverrideUrlLoading(webView, "tel:+1-555-0100");
        assertEquals("tel:+1-555-0100", shadowOf(application).getNextStartedActivity().getDataString());

        // The doubled space in "1 Main  Street" must collapse to one "+", since the handler is
        // registered only for the exact URI geo:0,0?q=1+Main+Street.
        String mapping = "{\"category\":\"system\",\"subject\":\"address\",\"action\":\"mapping\",\"params\":{\"address\":\"1 Main  Street\"}}";
        event(mapping);
        assertEquals("No mapping application installed.", ShadowToast.getTextOfLatestToast());
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=1+Main+Street")));
        event(mapping);
        assertEquals("geo:0,0?q=1+Main+Street", shadowOf(application).getNextStartedActivity().getDataString());

        // A page of the installed content gives false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, content + "page.html"));
    }

    @Test
    public void aMalformedEventIsReportedAndDoesNothingElse() throws Exception {
        List<String> reports = new ArrayList<String>();
        // Each ACRA report's stack trace is collected here instead of being sent.
        ErrorReporter.getInstance().setReportSender(report -> reports.add(report.getProperty(ReportField.STACK_TRACE)));
        // Truncated JSON is still consumed; the failure inside handleEvent is reported rather than
        // thrown.
        assertTrue(event("{\"category\":"));
        // The report can arrive after the call returns, so await polls until the list is
        // non-empty.
        await(() -> reports.isEmpty() ? null : reports);
        assertTrue(reports.get(0), reports.get(0).contains("BrowserActivity$CustomWebViewClient.handleEvent"));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(0, webView.getX(), 0);
    }

    @Test
    public void downloadsADocumentWithTheCookieAndOpensIt() throws Exception {
        // The test portal answers /Documents/ only for a request carrying the signed-in
        // AccountManager cookie, so a successful download shows the cookie was passed along.
        event("{\"category\":\"system\",\"subject\":\"file\",\"action\":\"downloading\",\"params\":{\"url\":\"https://m.portal.example/Documents/Statement.pdf\"}}");
        // The download runs off the main thread; the "No PDF viewer" toast marks its end, because
        // no viewer is registered yet.
        await(() -> "No PDF viewer installed.".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The saved file must match the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/documents/Statement.pdf")),
                Files.readAllBytes(new File(downloads, "Statement.pdf").toPath()));

        // A name without an extension is taken for a PDF, and a PDF viewer opens it.
        install(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(downloads, "Letter.pdf")), "application/pdf"));
        event("{\"category\":\"system\",\"subject\":\"file\",\"action\":\"downloading\",\"params\":{\"url\":\"https://m.portal.example/Documents/Letter\"}}");
        // awaitStartedActivity waits for the background download; the viewer intent must carry the
        // PDF type and the file URI of Letter.pdf to match the handler registered above.
        Intent viewer = awaitStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new File(downloads, "Letter.pdf")), viewer.getData());
    }

    @Test
    public void backClosesTheMenuThenGoesBackThenOffersToExit() throws Exception {
        // Two history entries give the first real back press a page to return to.
        shadowOf(webView).pushEntryToHistory(content + "default.html");
        shadowOf(webView).pushEntryToHistory(content + "page.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The menu is opened first, so that the first back press only closes it and leaves the
        // page at page.html.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        settle();
        assertEquals(0, webView.getX(), 0);
        assertEquals(content + "page.html", webView.copyBackForwardList().getCurrentItem().getUrl());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(content + "default.html", webView.copyBackForwardList().getCurrentItem().getUrl());
        // With no history left, back asks before exiting; the activity finishes only after the
        // positive button is pressed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit Self-Service", shadowOf(exit).getTitle());
        assertFalse(activity.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleForFiveMinutesLogsOutAndDestroyingClearsCookies() {
        // Sign-in put the portal's AccountManager cookie into the shared CookieManager.
        assertTrue(CookieManager.getInstance().getCookie("https://m.portal.example/").startsWith("AccountManager="));
        Calendar sixMinutesAgo = Calendar.getInstance();
        sixMinutesAgo.add(Calendar.MINUTE, -6);
        // Six minutes ago is past the five-minute idle limit, so the next resume sends the user to
        // login.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "_lastInteraction", sixMinutesAgo);
        controller.pause().resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // Destroying the activity removes the portal cookie.
        controller.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie("https://m.portal.example/"));
    }

    @Test
    public void aRestartWithoutASignedInUserLogsOut() {
        // Clearing the global variables drops the signed-in username, as a process restart would,
        // so a fresh browser activity goes straight back to login and finishes.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "_lastInteraction", null);
        application.clearGlobalVariables();
        BrowserActivity restarted = Robolectric.setupActivity(BrowserActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restarted.isFinishing());
    }
}
