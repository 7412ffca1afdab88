package com.mivolix.selfservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

// Runs the app under Robolectric with httpclient's org.apache.http (android-all's own
// leftovers of that package break it), once the stand-in servers answer.
public class SelfServiceTestRunner extends RobolectricTestRunner {

    public SelfServiceTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
        }
        throw new InitializationError("The stand-in servers (stubs/server) do not answer on port 443.");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }

    // ACRA, started by the application, ends the JVM after any uncaught exception: undo that.
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    // Runs the main looper, as the app's background tasks end, until the condition gives a value.
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out.");
    }

    public static Intent awaitStartedActivity() throws Exception {
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
