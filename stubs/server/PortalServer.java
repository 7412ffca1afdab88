/*
 * Stand-in for the servers the app calls, which can't be reached here: the update server,
 * the portal (sign-in and documents), AWS STS and AWS DynamoDB. One HTTPS server on
 * 127.0.0.1:443 answers for all their host names (stubs/hosts points them at this machine;
 * portal.p12 is its self-signed certificate) from the data beside this file:
 * content/<N>/ (the web content packages, the highest N the latest), accounts.txt
 * ("username:password" lines) and documents/. DynamoDB items are appended, one JSON
 * object a line, to target/stand-in/<table>.jsonl.
 * Run from the project folder: java -cp <gson jar> stubs/server/PortalServer.java
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

    static final Path HOME = Paths.get("stubs/server");
    static final Path TABLES = Paths.get("target/stand-in");
    static final Set<String> authCookies = ConcurrentHashMap.newKeySet();
    static final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        char[] password = "portal".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(HOME.resolve("portal.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", PortalServer::handle);
        server.start();
        System.out.println("Stand-in servers listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            switch (host) {
                case "updates.portal.example" -> update(exchange, path);
                case "m.portal.example" -> portal(exchange, path);
                case "sts.amazonaws.com" -> securityTokenService(exchange);
                case "dynamodb.us-east-1.amazonaws.com" -> dynamoDb(exchange);
                default -> send(exchange, 404, "text/plain", "Unknown host " + host);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Update server: Version.txt names the latest content package, N.zip is package N zipped.
    static void update(HttpExchange exchange, String path) throws Exception {
        String latest;
        try (Stream<Path> packages = Files.list(HOME.resolve("content"))) {
            latest = packages.map(p -> p.getFileName().toString()).max((a, b) -> Integer.parseInt(a) - Integer.parseInt(b)).orElse("0");
        }
        if (path.equals("/Mobile/Production/Version.txt")) {
            send(exchange, 200, "text/plain", latest + "~");
            return;
        }
        Path folder = HOME.resolve("content").resolve(path.replaceFirst("^/Mobile/Production/(\\d+)\\.zip$", "$1"));
        if (!path.endsWith(".zip") || !Files.isDirectory(folder)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody()); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    // Portal: sign-in against accounts.txt, and documents for a signed-in cookie.
    static void portal(HttpExchange exchange, String path) throws Exception {
        if (path.equals("/Accounts/Login.ashx") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = readForm(exchange);
            String username = form.getOrDefault("u", "");
            Map<String, String> accounts = new HashMap<>();
            for (String line : Files.readAllLines(HOME.resolve("accounts.txt"))) {
                String[] account = line.split(":", 2);
                if (account.length == 2) {
                    accounts.put(account[0], account[1]);
                }
            }
            if (username.isEmpty()) {
                send(exchange, 200, "text/plain", "Please enter your username.");
            } else if (form.getOrDefault("p", "").equals(accounts.get(username))) {
                String token = newSecret();
                authCookies.add(token);
                exchange.getResponseHeaders().add("Set-Cookie", "AccountManager=" + token + "; path=/; secure; HttpOnly");
                send(exchange, 200, "text/plain", "");
            } else {
                send(exchange, 200, "text/plain", "Invalid username or password.");
            }
        } else if (path.startsWith("/Documents/")) {
            String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean signedIn = Stream.of(cookies.split(";\\s*"))
                    .anyMatch(c -> c.startsWith("AccountManager=") && authCookies.contains(c.substring(15)));
            Path documents = HOME.resolve("documents");
            Path document = documents.resolve(path.substring(11)).normalize();
            if (!signedIn) {
                send(exchange, 401, "text/plain", "Please sign in.");
            } else if (!document.getParent().equals(documents) || !Files.isRegularFile(document)) {
                send(exchange, 404, "text/plain", "Not found");
            } else {
                String name = document.getFileName().toString();
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
                send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", Files.readAllBytes(document));
            }
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    // AWS STS: GetSessionToken issues new session credentials (signatures are not checked).
    static void securityTokenService(HttpExchange exchange) throws Exception {
        if (!"GetSessionToken".equals(readForm(exchange).get("Action"))) {
            // Real STS checks the request signature; this one reads only the Action field, and any
            // caller gets credentials.
            send(exchange, 400, "text/xml", "<ErrorResponse><Error><Code>InvalidAction</Code></Error></ErrorResponse>");
            return;
        }
        String token = newSecret();
        sessionTokens.add(token);
        // The credentials carry no Expiration element, unlike real GetSessionToken responses, and
        // the tokens issued here stay valid until the process ends.
        send(exchange, 200, "text/xml", "<GetSessionTokenResponse><GetSessionTokenResult><Credentials>"
                + "<AccessKeyId>ASIA" + newSecret().substring(0, 16).toUpperCase() + "</AccessKeyId>"
                + "<SecretAccessKey>" + newSecret() + "</SecretAccessKey>"
                + "<SessionToken>" + token + "</SessionToken>"
                + "</Credentials></GetSessionTokenResult></GetSessionTokenResponse>");
    }

    // AWS DynamoDB (API 2011-12-05): PutItem from a holder of an issued session token.
    static void dynamoDb(HttpExchange exchange) throws Exception {
        String target = exchange.getRequestHeaders().getFirst("x-amz-target");
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String table = request.has("TableName") ? request.get("TableName").getAsString() : "";
        String error = null;
        // Real DynamoDB verifies the request signature; here only the session token is checked,
        // against the set this process issued.
        if (!sessionTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-security-token")))) {
            error = "{\"__type\":\"com.amazon.coral.service#UnrecognizedClientException\",\"message\":\"The security token included in the request is invalid.\"}";
        } else if (!"DynamoDB_20111205.PutItem".equals(target)) {
            error = "{\"__type\":\"com.amazon.coral.service#UnknownOperationException\"}";
        } else if (!table.matches("[A-Za-z0-9_.-]{3,255}") || !request.has("Item")) {
            error = "{\"__type\":\"com.amazon.coral.validate#ValidationException\",\"message\":\"Invalid TableName or Item.\"}";
        }
        if (error != null) {
            send(exchange, 400, "application/x-amz-json-1.0", error);
            return;
        }
        // Real DynamoDB rejects a put to a table that does not exist with
        // ResourceNotFoundException; here any name that matches the pattern is accepted, its file
        // is created on the first put, and the item's attributes are not checked.
        synchronized (PortalServer.class) {
            Files.createDirectories(TABLES);
            Files.writeString(TABLES.resolve(table + ".jsonl"), request.get("Item") + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 200, "application/x-amz-json-1.0", "{\"ConsumedCapacityUnits\":1.0}");
    }

    static Map<String, String> readForm(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }

    static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws Exception {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(body);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("x-amz-crc32", Long.toString(crc.getValue()));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
