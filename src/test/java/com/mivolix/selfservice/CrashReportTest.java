/*
 * Follows a crash report end to end: an exception handed to ACRA ends up as a DynamoDB PutItem,
 * which the test server accepts only with a session token it issued, and which it appends as one
 * JSON line to the table's file.
 */
package com.mivolix.selfservice;

import static com.mivolix.selfservice.SelfServiceTestRunner.await;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SelfServiceTestRunner.class)
public class CrashReportTest {

    @Test
    public void aReportIsPutIntoDynamoDbWithTheUsername() throws Exception {
        ((SelfServiceApplication) RuntimeEnvironment.getApplication()).setGlobalVariable("Username", "alice");
        // A random marker picks out this run's item among lines that earlier runs appended to the
        // same file.
        String marker = UUID.randomUUID().toString();
        ErrorReporter.getInstance().handleException(new IllegalStateException(marker));
        File table = new File("target/stand-in/SelfServiceMobileLog_Android.jsonl");
        // The report is sent in the background, so the check polls until the file exists and holds
        // the marked line.
        String item = await(() -> !table.exists() ? null
                : Files.readAllLines(table.toPath()).stream().filter(line -> line.contains(marker)).findFirst().orElse(null));
        assertTrue(item, item.contains("\"ExceptionId\":{\"S\":\""));
        assertTrue(item, item.contains("\"Username\":{\"S\":\"alice\"}"));
        assertTrue(item, item.contains("\"STACK_TRACE\":{\"S\":\"java.lang.IllegalStateException: " + marker));
    }
}
