/*
 * Tests the splash screen's content update against the test update server, which names the highest
 * numeric folder under stubs/server/content as the latest version. launch starts whichever
 * activity the manifest marks as launcher, waits for the intent it sends, and builds and returns
 * that next activity; StartApp reuses it.
 */
package com.mivolix.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(SelfServiceTestRunner.class)
public class StartTest {

    // Starts the launcher activity as Android does, and follows it to the screen it opens.
    static Activity launch() throws Exception {
        SelfServiceApplication application = (SelfServiceApplication) RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so the test never names the splash
        // class.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent next = SelfServiceTestRunner.awaitStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void splashInstallsTheLatestContentThenOpensLogin() throws Exception {
        SelfServiceApplication application = (SelfServiceApplication) RuntimeEnvironment.getApplication();
        // A new version clears the old data first.
        application.setSharedPreference("LastUsername", "alice");
        File old = new File(application.getFilesDir(), "old.html");
        // old.html stands for data from an earlier install; installing a newer version wipes files
        // and preferences.
        assertTrue(old.createNewFile());
        assertTrue(launch() instanceof LoginActivity);
        assertFalse(old.exists());
        assertEquals("", application.getSharedPreference("LastUsername", ""));
        // The downloaded zip is deleted once it has been unpacked into the folder named by the
        // version.
        assertFalse(new File(application.getFilesDir(), "1.zip").exists());
        String version = application.getSharedPreference("Version", "0");
        assertEquals("1", version);
        assertTrue(new File(application.getFilesDir(), version + "/default.html").isFile());
        assertTrue(new File(application.getFilesDir(), version + "/manifest.json.txt").isFile());
        assertTrue(new File(application.getFilesDir(), version + "/page.html").isFile());
        // The same version again: nothing is reset or downloaded.
        new File(application.getFilesDir(), version + "/page.html").delete();
        assertTrue(launch() instanceof LoginActivity);
        assertFalse(new File(application.getFilesDir(), version + "/page.html").exists());
    }

    @Test
    public void aVersionWhosePackageFailsToDownloadIsNotRecorded() throws Exception {
        // The server names version 2 but has no package for it.
        File announced = new File("stubs/server/content/2");
        assertTrue(announced.createNewFile());
        try {
            assertTrue(launch() instanceof LoginActivity);
        } finally {
            announced.delete();
        }
        // Nothing is recorded as installed, so the next start tries again.
        assertEquals("0", ((SelfServiceApplication) RuntimeEnvironment.getApplication()).getSharedPreference("Version", "0"));
    }
}
