/*
 * Stand-in for the enrollment server, which can't be had here. It serves, on this machine, only
 * what the app calls: POST {base}/certificates and GET {base}/certificates/{id}. It keeps its
 * requests in memory and issues real PKCS12 certificates (Bouncy Castle) for them.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=enrollmentserver.EnrollmentServer -Dexec.args="PORT PASSCODE DAYS"
 * then type "approve ID" or "revoke ID" to decide a pending request.
 */
package enrollmentserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class EnrollmentServer {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** One enrollment request: pending until approved, or revoked. */
    private static final class Enrollment {
        final String commonName;
        volatile String status;
        volatile String serialNumber;

        Enrollment(String commonName, String status) {
            this.commonName = commonName;
            this.status = status;
        }
    }

    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final String passcode;
    private final int validDays;
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free one. */
    public EnrollmentServer(int port, String passcode, int validDays) throws IOException {
        this.passcode = passcode;
        this.validDays = validDays;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to save as the app's enrollment server. */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/testing/enrollment";
    }

    public void approve(String id) {
        enrollments.get(id).status = "approved";
    }

    public void revoke(String id) {
        enrollments.get(id).status = "revoked";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            send(exchange, 401, message("Not signed in"));
        } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/certificates")) {
            enroll(exchange);
        } else if (exchange.getRequestMethod().equals("GET") && path.matches(".*/certificates/[^/]+")) {
            certificate(exchange, path.substring(path.lastIndexOf('/') + 1));
        } else {
            send(exchange, 404, message("Not found"));
        }
    }

    private void enroll(HttpExchange exchange) throws IOException {
        JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                JsonObject.class);
        if (body == null || !body.has("commonName")) {
            send(exchange, 400, message("No enrollment body"));
            return;
        }
        boolean withPasscode = body.has("passcode") && !body.get("passcode").isJsonNull();
        if (withPasscode && !body.get("passcode").getAsString().equals(passcode)) {
            send(exchange, 400, message("Invalid passcode"));
            return;
        }
        String id = UUID.randomUUID().toString();
        enrollments.put(id, new Enrollment(body.get("commonName").getAsString(), withPasscode ? "approved" : "pending"));
        System.out.println("enrollment " + id + (withPasscode ? " approved" : " pending"));
        JsonObject answer = message(withPasscode ? "Enrollment created" : "Enrollment waiting for approval");
        answer.addProperty("id", id);
        send(exchange, withPasscode ? 201 : 202, answer);
    }

    private void certificate(HttpExchange exchange, String id) throws IOException {
        Enrollment enrollment = enrollments.get(id);
        if (enrollment == null || enrollment.status.equals("revoked")) {
            send(exchange, 403, message("Request refused"));
            return;
        }
        if (enrollment.status.equals("pending")) {
            send(exchange, 202, message("Request not authorised yet"));
            return;
        }
        String renewal = exchange.getRequestHeaders().getFirst("certificateSerialNumber");
        if (renewal != null && !renewal.equals(enrollment.serialNumber)) {
            send(exchange, 400, message("Unknown certificate"));
            return;
        }
        String cdb = exchange.getRequestHeaders().getFirst("cdb");
        String deviceUniqueId = exchange.getRequestHeaders().getFirst("deviceuniqueid");
        try {
            KeyPair keyPair = newKeyPair();
            X509Certificate certificate = issue(enrollment.commonName, keyPair, validDays);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            char[] password = password(enrollment.commonName, cdb, deviceUniqueId).toCharArray();
            store.setKeyEntry("certificate", keyPair.getPrivate(), password, new Certificate[]{ certificate });
            ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
            store.store(pkcs12, password);
            enrollment.serialNumber = certificate.getSerialNumber().toString(16);

            JsonObject issued = new JsonObject();
            issued.addProperty("id", enrollment.serialNumber);
            issued.addProperty("certificate", Base64.getEncoder().encodeToString(pkcs12.toByteArray()));
            JsonObject answer = message(renewal == null ? "Certificate issued" : "Certificate renewed");
            answer.add("certificate", issued);
            send(exchange, 200, answer);
        } catch (Exception e) {
            send(exchange, 500, message(e.toString()));
        }
    }

    /** The PKCS12 password: HMAC-SHA256 of commonName+cdb+deviceUniqueId, keyed with commonName+cdb reversed. */
    private static String password(String commonName, String cdb, String deviceUniqueId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        String key = new StringBuilder(commonName + cdb).reverse().toString();
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((commonName + cdb + deviceUniqueId).getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate for the common name, valid from a day ago for the given days. */
    public static X509Certificate issue(String commonName, KeyPair keyPair, int days) throws Exception {
        X500Name name = new X500Name("CN=" + commonName.replace(",", "\\,"));
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - DAY - (days < 0 ? -days * DAY : 0));
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), notBefore, new Date(now + days * DAY), name, keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    private static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("message", text);
        return object;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EnrollmentServer server = new EnrollmentServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("Enrollment server stand-in at " + server.baseUrl());
        Scanner input = new Scanner(System.in);
        while (input.hasNextLine()) {
            String[] command = input.nextLine().trim().split("\\s+");
            if (command.length == 2 && command[0].equals("approve")) {
                server.approve(command[1]);
            } else if (command.length == 2 && command[0].equals("revoke")) {
                server.revoke(command[1]);
            }
        }
    }
}
