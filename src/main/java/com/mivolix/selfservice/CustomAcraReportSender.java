/*
 * Sends ACRA crash reports to a DynamoDB table. send first trades fixed account credentials for
 * temporary session credentials through STS, then turns the report into an attribute map and
 * writes it as one item. Any failure in these steps becomes a ReportSenderException.
 */
package com.mivolix.selfservice;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.securitytoken.model.GetSessionTokenResult;

import java.util.HashMap;
import java.util.Map;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CustomAcraReportSender implements ReportSender {

    private SelfServiceApplication _application;

    /**
     * The application is kept so the Username global variable can be read when each report is
     * sent.
     */
    public CustomAcraReportSender(SelfServiceApplication application) {
        _application = application;
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try {
            Credentials credentials = getSessionSecurityCredentials();
            // New session credentials and a new client are created for every report.
            AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicSessionCredentials(credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken()));
            PutItemRequest request = new PutItemRequest();

            request.setTableName("SelfServiceMobileLog_Android");
            request.setItem(convertReportToMap(report));

            client.putItem(request);
        } catch (Exception e) {
            // Let ACRA keep the report and try again later.
            throw new ReportSenderException("Crash report not sent.", e);
        }
    }

    /*
	 * HELPER METHODS
	 */

    private Map<String, AttributeValue> convertReportToMap(CrashReportData report) {
        String username = _application.getGlobalVariable("Username");
        Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();

        // The key is the current time in milliseconds, as a string.
        map.put("ExceptionId", new AttributeValue(String.valueOf(System.currentTimeMillis())));

        // Username is left out when null or empty, just as empty report fields are below.
        if (username != null && !username.isEmpty()) {
            map.put("Username", new AttributeValue(username));
        }

        for (ReportField key : report.keySet()) {
            String value = report.getProperty(key);

            // Each non-empty field is stored under its enum constant name, e.g. STACK_TRACE.
            if (value.length() > 0) {
                map.put(key.name(), new AttributeValue(value));
            }
        }

        return map;
    }

    /**
     * Calls getSessionToken with no arguments, so the default duration applies, and returns the
     * temporary key, secret and token.
     */
    private Credentials getSessionSecurityCredentials() {
        BasicAWSCredentials primaryCredentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_ACCESS_KEY");
        AWSSecurityTokenServiceClient sts = new AWSSecurityTokenServiceClient(primaryCredentials);
        GetSessionTokenResult result = sts.getSessionToken();

        return result.getCredentials();
    }
}
