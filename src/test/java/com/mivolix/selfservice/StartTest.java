package com.mivolix.selfservice;

import static org.junit.Assert.assertEquals;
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
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Intent next = SelfServiceTestRunner.awaitStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void splashInstallsTheLatestContentThenOpensLogin() throws Exception {
        SelfServiceApplication application = (SelfServiceApplication) RuntimeEnvironment.getApplication();
        assertTrue(launch() instanceof LoginActivity);
        String version = application.getSharedPreference("Version", "0");
        assertEquals("1", version);
        assertTrue(new File(application.getFilesDir(), version + "/default.html").isFile());
        assertTrue(new File(application.getFilesDir(), version + "/manifest.json.txt").isFile());
        assertTrue(new File(application.getFilesDir(), version + "/page.html").isFile());
        // The same version again: nothing is reset or downloaded.
        File marker = new File(application.getFilesDir(), "marker");
        assertTrue(marker.createNewFile());
        new File(application.getFilesDir(), version + "/page.html").delete();
        assertTrue(launch() instanceof LoginActivity);
        assertTrue(marker.exists());
        assertTrue(!new File(application.getFilesDir(), version + "/page.html").exists());
    }
}
