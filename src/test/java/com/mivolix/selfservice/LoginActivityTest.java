/*
 * Tests the sign-in screen against the local test portal: the form prefilled with the last
 * username, a background scaled to the screen, a logo that is hidden when the form does not fit, a
 * successful sign-in storing the session in global variables, a rejected one, and the register
 * link. BrowserActivityTest reuses open to sign in.
 */
package com.mivolix.selfservice;

import static com.mivolix.selfservice.SelfServiceTestRunner.await;
import static com.mivolix.selfservice.SelfServiceTestRunner.awaitStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(SelfServiceTestRunner.class)
public class LoginActivityTest {

    SelfServiceApplication application = (SelfServiceApplication) RuntimeEnvironment.getApplication();

    /**
     * Builds a resumed login screen and fills both fields without submitting; callers click the
     * button or press Enter.
     */
    static LoginActivity open(String username, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        return activity;
    }

    @Test
    public void showsTheFormWithTheLastUsernameBackgroundAndLogo() {
        // The preference is set before the activity is created, so it is read during startup; with
        // the username already filled, focus moves to the password field.
        application.setSharedPreference("LastUsername", "alice");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("alice", ((EditText) activity.findViewById(R.id.txtUsername)).getText().toString());
        assertTrue(activity.findViewById(R.id.txtPassword).isFocused());
        BitmapDrawable background = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.background)).getDrawable();
        // The background bitmap is scaled to exactly the screen's width and height, not just
        // sampled down.
        assertEquals(activity.getScreenWidth(), background.getBitmap().getWidth());
        assertEquals(activity.getScreenHeight(), background.getBitmap().getHeight());
        ImageView logo = (ImageView) activity.findViewById(R.id.logo);
        assertTrue(logo.getDrawable() instanceof PictureDrawable);
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void hidesTheLogoWhenTheFormDoesNotFit() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void signsInAndOpensTheBrowser() throws Exception {
        LoginActivity activity = open("alice", "wonderland");
        // Sign-in runs in the background, so awaitStartedActivity waits for the browser intent.
        activity.findViewById(R.id.btnLogin).performClick();
        Intent intent = awaitStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("alice", application.getGlobalVariable("Username"));
        assertEquals("m.portal.example", application.getGlobalVariable("AuthCookieDomain"));
        // The stored cookie is the Set-Cookie value the portal sent; its token is hexadecimal, so
        // \w+ matches it.
        assertTrue(application.getGlobalVariable("AuthCookie").matches("AccountManager=\\w+; path=/; secure; HttpOnly"));
        // A successful sign-in remembers the username for the next start.
        assertEquals("alice", application.getSharedPreference("LastUsername", ""));
    }

    @Test
    public void enterInThePasswordFieldSignsIn() throws Exception {
        LoginActivity activity = open("bob", "builder");
        // Enter in the password field submits the form just as the button does; bob:builder must
        // be listed in accounts.txt.
        activity.findViewById(R.id.txtPassword).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(BrowserActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersAnswerAndForgetsTheUsername() throws Exception {
        application.setSharedPreference("LastUsername", "alice");
        LoginActivity activity = open("alice", "wrong");
        activity.findViewById(R.id.btnLogin).performClick();
        // The server's plain-text answer becomes the alert's message as given; the failure also
        // clears the remembered username and restores the button and spinner.
        ShadowAlertDialog alert = shadowOf(await(ShadowAlertDialog::getLatestAlertDialog));
        assertEquals("Login Failed", alert.getTitle());
        assertEquals("Invalid username or password.", alert.getMessage());
        assertEquals("", application.getSharedPreference("LastUsername", ""));
        assertTrue(activity.findViewById(R.id.btnLogin).isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(null, shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.login_box);
        // The register link is found as the form's last child, so moving it in the layout breaks
        // this test.
        form.getChildAt(form.getChildCount() - 1).performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.portal.example/accounts/registration/", intent.getDataString());
    }
}
