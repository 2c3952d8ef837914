// Stand-in for the maker's MetaClean Dashboard server (which can't be had), to run and test the
// Dashboard features of MetaClean Command Line on this computer.
//
// Start:  java stubs/DashboardServer.java PORT FOLDER
//
// - HTTPS on 127.0.0.1:PORT, endpoint /api/metacleanapp (activation.key: urlDashboardServer=localhost:PORT).
// - GET with templateName=NAME: serves FOLDER/templates/NAME.json (404 if missing); other GETs answer OK.
// - POST with fileName=NAME: stores the body (a metadata log file) as FOLDER/uploads/NAME.
// - At every start it makes a key pair and a self-signed certificate for localhost/127.0.0.1 (FOLDER/server.p12)
//   and a trust store holding only that certificate, FOLDER/truststore.p12 (password changeit), to be given to the
//   program: java -Djavax.net.ssl.trustStore=FOLDER/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit ...

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class DashboardServer {

    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]).getAbsoluteFile();
        File templates = new File(folder, "templates");
        File uploads = new File(folder, "uploads");
        templates.mkdirs();
        uploads.mkdirs();

        File keyStore = new File(folder, "server.p12");
        File trustStore = new File(folder, "truststore.p12");
        keyStore.delete();
        keytool("-genkeypair", "-alias", "dashboard", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        // The certificate alone, in the trust store given to the program
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("dashboard", keys.getCertificate("dashboard"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/metacleanapp", exchange -> {
            try {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
                    String name = new File(query.getOrDefault("fileName", "metadata_" + System.currentTimeMillis() + ".log")).getName();
                    Path target = new File(uploads, name).toPath();
                    Files.write(target, exchange.getRequestBody().readAllBytes());
                    System.out.println("Log file stored: " + target + " (computerName=" + query.get("computerName") + ")");
                    send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
                } else if (query.containsKey("templateName")) {
                    File template = new File(templates, new File(query.get("templateName")).getName() + ".json");
                    System.out.println("Template requested: " + query.get("templateName") + (template.isFile() ? "" : " (not found)"));
                    if (template.isFile()) {
                        send(exchange, 200, Files.readAllBytes(template.toPath()));
                    } else {
                        send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Dashboard stand-in listening on https://127.0.0.1:" + port + "/api/metacleanapp");
        System.out.println("Trust store: " + trustStore.getPath() + " (password " + PASSWORD + ")");
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
