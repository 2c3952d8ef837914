/*
 * Integration tests that run the command-line program in separate JVMs against a local HTTPS
 * dashboard server, started once for the whole class. They check the log of former metadata, its
 * upload, template download by the watcher and through a proxy, template change detection, TLS
 * context settings, keyword alerts and the trial's refusal of updates. All tests share the install
 * folder target/classes. Settings are appended to a saved copy of activation.key, and the log and
 * send folder are cleared before each test. After the last test the original key is written back
 * and generated files are removed. The server's trust store reaches child JVMs through trusted().
 */
package metadata.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.commons.io.FileUtils;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Cli;
import tls.SslContextBuilder;

class DashboardTest {

    static final File INSTALL = new File("target/classes").getAbsoluteFile();
    /**
     * The original text of this file is saved in key before any test and written back after all of
     * them; settings() rewrites it in between.
     */
    static final File KEY = new File(INSTALL, "activation/activation.key");
    /**
     * The program appends removed metadata to this log when prevMetadataSave=yes. It is deleted
     * before each test, so a test sees only its own runs.
     */
    static final File LOG = new File(INSTALL, "preProcessedMetadataValues.log");
    /**
     * Logs waiting to be sent to the dashboard; the tests count its entries.
     */
    static final File PENDING = new File(INSTALL, "metaCleanSendLogFiles");
    /**
     * Temporary folder under target that holds the server's templates, uploads, output and trust
     * store.
     */
    static File server;
    static Process dashboard;
    static int port;
    /**
     * Read as ISO-8859-1, where every byte maps to one char, so writing it back with the same
     * charset restores the file byte for byte.
     */
    static String key;

    /**
     * A fresh folder for each test, holding generated documents and watcher output.
     */
    @TempDir
    Path dir;

    /**
     * Starts the dashboard server as a single-file Java source program on a free port. It then
     * polls the server's output every 500 ms, up to 120 times (60 s), until the "Trust store" line
     * appears; the server prints that line only after it has started. Last, it points this JVM's
     * trust store properties at the server's self-signed certificate.
     */
    @BeforeAll
    static void startDashboard() throws Exception {
        key = FileUtils.readFileToString(KEY, StandardCharsets.ISO_8859_1);
        server = Files.createTempDirectory(new File("target").toPath(), "dashboard").toFile();
        port = freePort();
        File out = new File(server, "server.out");
        // Merging stderr into server.out lets a startup failure show up in the same file the loop
        // reads.
        dashboard = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DashboardServer.java", Integer.toString(port), server.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        for (int i = 0; i < 120 && !(out.exists() && FileUtils.readFileToString(out, StandardCharsets.UTF_8).contains("Trust store")); i++) {
            Thread.sleep(500);
        }
        // Set only after the wait, because the server writes truststore.p12 before it prints the
        // awaited line.
        System.setProperty("javax.net.ssl.trustStore", new File(server, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Stops the server and puts the install folder back: the original key text, no log, no send
     * folder, no properties files for the two templates the tests download, and no server folder.
     */
    @AfterAll
    static void stopDashboard() throws Exception {
        dashboard.destroy();
        FileUtils.writeStringToFile(KEY, key, StandardCharsets.ISO_8859_1);
        LOG.delete();
        FileUtils.deleteQuietly(PENDING);
        new File(INSTALL, "template-71.properties").delete();
        new File(INSTALL, "template-72.properties").delete();
        FileUtils.deleteQuietly(server);
    }

    /**
     * Each test starts with a new trial counter and without a log or pending logs, so the counts
     * and file lists asserted come only from that test.
     */
    @BeforeEach
    void clean() {
        Cli.resetTrial();
        LOG.delete();
        FileUtils.deleteQuietly(PENDING);
    }

    /**
     * Removes metadata from a docx and an xlsx with prevMetadataSave=yes. For each file, the log
     * must hold its path, its author, its company and its document type as they were before
     * removal.
     */
    @Test
    void removeRecordsFormerMetadataAndMovesFullLogs() throws Exception {
        File docx = docx("a.docx", "Alice Author", "public");
        File xlsx = xlsx("b.xlsx", "Bob Builder");
        settings("prevMetadataSave=yes");
        Cli.run("-f", docx.getPath(), xlsx.getPath(), "-metadata", "remove");
        String log = FileUtils.readFileToString(LOG, StandardCharsets.UTF_8);
        assertTrue(log.contains("File: " + docx.getPath()), log);
        // The line separator after the path checks that the entry ends there, rather than the path
        // being the prefix of a longer one.
        assertTrue(log.contains("File: " + xlsx.getPath() + System.lineSeparator()), log);
        // fill() builds the company from a fixed prefix plus the author, so both values come from
        // the one argument.
        assertTrue(log.contains("Author: Bob Builder") && log.contains("Company: ACME Bob Builder"), log);
        assertTrue(log.contains("Document type: Microsoft Office 2007+"), log);

        // Beyond prevMetadataLogSizeKB each log goes to the send folder under a name of its own
        LOG.delete();
        // 0.1 KB is about 102 bytes. With that limit the test expects no log file and one file in
        // the send folder for each of the two documents.
        settings("prevMetadataSave=yes", "prevMetadataLogSizeKB=0.1");
        Cli.run("-f", docx("c.docx", "Carol", "x").getPath(), xlsx("d.xlsx", "Dora").getPath(), "-metadata", "remove");
        assertFalse(LOG.exists());
        assertEquals(2, PENDING.list().length);
    }

    /**
     * First points the program at a port where nothing listens, so sending fails and the single
     * pending log stays. Then it switches to the server's port, where the log is uploaded under
     * the same name and leaves the send folder.
     */
    @Test
    void sendMetadataUploadsLogsAndKeepsThemWhileServerIsDown() throws Exception {
        // freePort returns a port whose socket is already closed, so a connection there is
        // expected to be refused.
        settings("urlDashboardServer=localhost:" + freePort());
        Cli.run("-f", xlsx("b.xlsx", "Bob Builder").getPath(), "-metadata", "remove");
        // Uses run() and not Cli.run, because only run() adds the trust store the HTTPS upload
        // needs; Cli.command passes none.
        String out = run("-sendMetadata");
        assertTrue(out.contains("The Dashboard server is not available"), out);
        // The name is kept to find the upload, since the server stores a POST body under its
        // fileName query value.
        String[] pending = PENDING.list();
        assertEquals(1, pending.length);

        settings("urlDashboardServer=localhost:" + port);
        out = run("-sendMetadata");
        assertTrue(out.contains("Metadata log file sent"), out);
        assertEquals(0, PENDING.list().length);
        File upload = new File(server, "uploads/" + pending[0]);
        assertTrue(FileUtils.readFileToString(upload, StandardCharsets.UTF_8).contains("Author: Bob Builder"));
    }

    /**
     * First writes a local template-71.properties with another author, so the test can tell that
     * the watcher replaced it with the dashboard's template. The author holds a non-ASCII ö, which
     * must survive the download, the properties file and the document while the watcher's default
     * charset is ISO-8859-1. A docx then copied into the watched folder must get the dashboard's
     * author.
     */
    @Test
    void watcherAppliesTemplateFromDashboard() throws Exception {
        FileUtils.writeStringToFile(new File(INSTALL, "template-71.properties"), "author=Local Author\n", StandardCharsets.UTF_8);
        template("template-71", "Dashboard Auth\u00f6r", "Approved");
        settings("urlDashboardServer=localhost:" + port);
        File watched = Files.createDirectory(dir.resolve("watched")).toFile();
        File out = dir.resolve("watch.out").toFile();
        // trusted() inserts its options at index 1 and 2, right after the java executable. The
        // encoding option then goes in at index 1, still ahead of the class name, so the JVM reads
        // all three as options.
        List<String> command = trusted(Cli.command("-watchDir", watched.getPath(), "-type", "docx", "-metadata", "template-71"));
        command.add(1, "-Dfile.encoding=ISO-8859-1");   // a platform whose default charset is not UTF-8
        Process watcher = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Polls up to 60 times, 500 ms apart (30 s), for the watcher's message that the
            // template file was written.
            for (int i = 0; i < 60 && !FileUtils.readFileToString(out, StandardCharsets.UTF_8).contains("Metadata File has been updated"); i++) {
                Thread.sleep(500);
            }
            // Read as UTF-8, so the check passes only if the watcher wrote ö as UTF-8 bytes and
            // not in its ISO-8859-1 default.
            String template = FileUtils.readFileToString(new File(INSTALL, "template-71.properties"), StandardCharsets.UTF_8);
            assertTrue(template.contains("author=Dashboard Auth\u00f6r") && template.contains("status=Approved"), template);

            File docx = docx("new.docx", "Someone", "x");
            FileUtils.copyFileToDirectory(docx, watched);
            String author = null;
            // Polls up to 40 times (20 s). Opening the copied file can fail while the watcher is
            // still writing it, and the catch turns that into null, so the loop keeps waiting.
            for (int i = 0; i < 40 && !"Dashboard Auth\u00f6r".equals(author); i++) {
                Thread.sleep(500);
                try (XWPFDocument read = new XWPFDocument(new FileInputStream(new File(watched, "new.docx")))) {
                    author = read.getProperties().getCoreProperties().getCreator();
                } catch (Exception e) {
                    author = null;
                }
            }
            // On failure the message is the watcher's whole output.
            assertEquals("Dashboard Auth\u00f6r", author, FileUtils.readFileToString(out, StandardCharsets.UTF_8));
        } finally {
            // In finally, so the watcher process is stopped even when an assertion fails.
            stop(watcher);
        }
    }

    /**
     * A one-thread fake proxy on a free port records the header lines of each request, lowercased,
     * and answers every request with 407 and a Basic challenge. The watcher must then retry its
     * CONNECT to the dashboard host with Basic credentials built from proxyUser and proxyPasswd.
     */
    @Test
    void templateDownloadCrossesTheProxyWithItsCredentials() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0)) {
            // When the try-with-resources closes the proxy, accept throws and the catch swallows
            // it. The loop condition then ends the thread; as a daemon it could not keep the JVM
            // alive anyway.
            Thread answers = new Thread(() -> {
                while (!proxy.isClosed()) {
                    try (Socket client = proxy.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                        StringBuilder request = new StringBuilder();
                        // Reads up to the blank line that ends the headers. Lowercasing makes both
                        // the header name and the base64 text compare regardless of case, since
                        // the expected string is lowercased too.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            request.append(line.toLowerCase()).append('\n');
                        }
                        requests.add(request.toString());
                        client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"corp\"\r\nContent-Length: 0\r\n\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                    } catch (Exception e) {
                        // the proxy is closed
                    }
                }
            });
            answers.setDaemon(true);
            answers.start();
            // The .invalid top-level domain never resolves, so the request can only reach the
            // dashboard host through the proxy.
            settings("urlDashboardServer=dashboard.invalid:8443", "proxyServer=127.0.0.1", "proxyPort=" + proxy.getLocalPort(), "proxyUser=puser", "proxyPasswd=ppass");
            String credentials = "proxy-authorization: basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes(StandardCharsets.ISO_8859_1)).toLowerCase();
            // Cli.start passes no trust store. That is enough here, because the CONNECT to the
            // proxy is sent before any TLS handshake.
            Process watcher = Cli.start(dir.resolve("watch.out").toFile(), "-watchDir", Files.createDirectory(dir.resolve("watched")).toString(),
                    "-type", "docx", "-metadata", "template-1");
            try {
                for (int i = 0; i < 60 && requests.stream().noneMatch(request -> request.contains(credentials)); i++) {
                    Thread.sleep(500);
                }
                // The first header line must be a CONNECT (tunnel) request to the dashboard host
                // and port, and the request must carry the credentials.
                assertTrue(requests.stream().anyMatch(request -> request.startsWith("connect dashboard.invalid:8443 ") && request.contains(credentials)), requests.toString());
            } finally {
                stop(watcher);
            }
        }
    }

    /**
     * Builds MetadataTemplateSync in this JVM and cancels its timer, so the task runs only when
     * the test calls run(). The first run fetches the template, sets the flag and writes the
     * metadata and properties file. A second run with the same template changes neither, even
     * after the flag is reset and the file deleted. A third run, after the template changes,
     * updates again.
     */
    @Test
    void templateIsAppliedOnlyWhenChanged() throws Exception {
        settings("urlDashboardServer=localhost:" + port);
        template("template-72", "First Author", "Draft");
        MetadataTemplateSync sync = new MetadataTemplateSync("dir", "template-72", 3600, 60, true);
        sync.timer.cancel();
        File properties = new File(INSTALL, "template-72.properties");

        sync.task.run();
        assertTrue(sync.isUpdated());
        assertEquals("First Author", sync.getMetadata().getAuthor());
        assertEquals("Draft", sync.getMetadata().getStatusText());
        assertTrue(FileUtils.readFileToString(properties, StandardCharsets.UTF_8).contains("author=First Author"));

        // Resets the flag and deletes the file, so the next run's effects are visible: an
        // unchanged template must leave both as they are.
        sync.setUpdated(false);
        properties.delete();
        sync.task.run();
        assertFalse(sync.isUpdated());
        assertFalse(properties.exists());

        template("template-72", "Second Author", "Final");
        sync.task.run();
        assertTrue(sync.isUpdated());
        assertEquals("Second Author", sync.getMetadata().getAuthor());
        assertTrue(FileUtils.readFileToString(properties, StandardCharsets.UTF_8).contains("status=Final"));
    }

    /**
     * Allows two suites, then excludes one, leaving only the AES-128 GCM suite, and sets TLSv1.2.
     * init with null managers uses the JSSE defaults. The default trust manager reads the trust
     * store properties set in startDashboard, so the server's self-signed certificate is accepted.
     */
    @Test
    void sslContextAppliesProtocolAndCipherSuites() throws Exception {
        SSLContext context = SslContextBuilder.newBuilder()
                .withCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")
                .withoutCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384").withProtocol("TLSv1.2").build();
        context.init(null, null, new SecureRandom());
        // The server answers a GET without templateName with 200, so this request only exercises
        // the handshake.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/api/metacleanapp").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        assertEquals(200, connection.getResponseCode());
        assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", connection.getCipherSuite());
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, context.getSocketFactory().getDefaultCipherSuites());
        connection.disconnect();
        // A server socket from the same context shows that the protocol and suite limits apply to
        // that factory as well.
        try (SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
            assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"}, socket.getEnabledCipherSuites());
        }
    }

    /**
     * The custom Classification property holds "Top Confidential", which contains the listed term
     * only with a capital C, so the test expects terms to match regardless of case. The document's
     * bytes must be identical after the run.
     */
    @Test
    void keywordAlertLeavesDocumentAsItIs() throws Exception {
        settings("dlpTagLabels=secret,confidential");
        File docx = docx("k.docx", "Keith", "Top Confidential");
        byte[] before = Files.readAllBytes(docx.toPath());
        String out = Cli.run("-f", docx.getPath(), "-metadata", "remove");
        assertTrue(out.contains("The document holds keyword alert terms and has not been modified: " + docx.getPath()), out);
        assertArrayEquals(before, Files.readAllBytes(docx.toPath()));
    }

    /**
     * With the trial reset in clean(), the update option must be refused with the subscription
     * message and be left out of the help text.
     */
    @Test
    void updateIsRefusedInTrial() throws Exception {
        String out = Cli.run("-updateMetaClean");
        assertTrue(out.contains("only available with a subscription license"), out);
        assertFalse(Cli.run("-help").contains("-updateMetaClean"));
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed before returning, so
     * the caller can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes the original key plus one setting per line, so each call replaces the previous call's
     * settings instead of adding to them. For example, settings("a=1") writes key, a separator,
     * a=1 and a separator.
     */
    static void settings(String... lines) throws Exception {
        FileUtils.writeStringToFile(KEY, key + System.lineSeparator() + String.join(System.lineSeparator(), lines) + System.lineSeparator(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes the JSON the server returns for that name. author and status are inserted as they
     * are, so they must not hold quotes or backslashes. The file is UTF-8, and the server sends
     * the stored bytes unchanged.
     */
    static void template(String name, String author, String status) throws Exception {
        FileUtils.writeStringToFile(new File(server, "templates/" + name + ".json"), "{\"nombre_plantilla\": \"" + name + "\", \"author\": \"" + author
                + "\", \"status\": \"" + status + "\", \"company\": \"Dashboard Co\", \"title\": \"From the dashboard\", \"custom_metadata\": {\"Department\": \"Sales\"}}", StandardCharsets.UTF_8);
    }

    /**
     * Destroys any processes the watcher started, then the watcher itself, and waits up to 10 s
     * for it to end.
     */
    static void stop(Process watcher) throws InterruptedException {
        watcher.descendants().forEach(ProcessHandle::destroy);
        watcher.destroy();
        watcher.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * Inserts the trust store options right after the java executable so the child JVM reads them
     * as options. It changes and returns the same list, which Cli.command builds as an ArrayList.
     */
    static List<String> trusted(List<String> command) {
        command.add(1, "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
        command.add(2, "-Djavax.net.ssl.trustStorePassword=changeit");
        return command;
    }

    /**
     * Like Cli.run, but with the trust store and a 60 s wait. Output is read to its end before
     * waiting, so the child cannot block on a full pipe.
     */
    static String run(String... args) throws Exception {
        Process process = new ProcessBuilder(trusted(Cli.command(args))).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            reader.lines().forEach(line -> out.append(line).append('\n'));
        }
        process.waitFor(60, TimeUnit.SECONDS);
        return out.toString();
    }

    /**
     * One paragraph of text, creator and company set through fill(), and a custom Classification
     * property holding the given text.
     */
    File docx(String name, String author, String custom) throws Exception {
        File file = dir.resolve(name).toFile();
        try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            document.createParagraph().createRun().setText("Some text in the body of the document.");
            fill(document.getProperties(), author);
            document.getProperties().getCustomProperties().addProperty("Classification", custom);
            document.write(out);
        }
        return file;
    }

    /**
     * One sheet with one cell. Unlike docx(), it adds no custom property.
     */
    File xlsx(String name, String author) throws Exception {
        File file = dir.resolve(name).toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            workbook.createSheet("Sheet").createRow(0).createCell(0).setCellValue("Some text");
            fill(workbook.getProperties(), author);
            workbook.write(out);
        }
        return file;
    }

    static void fill(POIXMLProperties properties, String author) {
        properties.getCoreProperties().setCreator(author);
        properties.getExtendedProperties().getUnderlyingProperties().setCompany("ACME " + author);
    }
}
