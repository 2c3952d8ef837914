/*
 * Downloads one metadata template as JSON over HTTPS on each timer tick and detects changes by
 * hashing the response body. When the body changes, it copies the fields into the FileMetadata
 * held by the owning MetadataTemplateSync. run calls downloadTemplate, which installs a JVM-wide
 * TLS socket factory, optionally sets JVM-wide proxy properties and a default Authenticator, then
 * fetches the body. Only when the body's SHA-256 differs from lastHash does it set the sync's
 * updated flag, refill the metadata and, if the sync asks, write a properties file through
 * writeMetadataFile. lastHash carries state from one tick to the next.
 */
package metadata.sync;

import app.util.AppUtils;
import app.model.FileMetadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tls.SslContextBuilder;
import view.MetaCleanCL;

class MetadataTemplateTask extends TimerTask {
    /**
     * Holds the SHA-256 hex of the last body processed. It starts with no digest, so the first
     * successful download always counts as an update, and run clears it after any escaped failure.
     */
    private String lastHash = "";
    final MetadataTemplateSync template;
    
    /**
     * The constructor reads the template name and id for its start message, so the sync must set
     * them before creating the task.
     */
    public MetadataTemplateTask(MetadataTemplateSync template) {
        this.template = template;
        MetaCleanCL.logMessage("Started scheduled task for template :::: " + MetadataTemplateSync.getTemplateName(template) + " :::: " + MetadataTemplateSync.getTemplateId(template), "", 0);
    }

    @Override
    public final void run() {
        try {
            this.downloadTemplate(MetadataTemplateSync.getFetchUrl(this.template));
        } catch (Exception e) {
            MetaCleanCL.logMessage("Error in UpdateMetadataTemplateTask :::: " + e.getMessage() + " :::: " + MetadataTemplateSync.getFetchUrl(this.template), "", 5);
            this.lastHash = "";
        }
    }

    private void downloadTemplate(String templateUrl) {
        // One value serves as both the connect and read timeout: 30000 ms, or 30 seconds each.
        int timeout = 30000;

        try {
            // allowed cipher suites, then excluded ones, then the protocol
            SSLContext context = SslContextBuilder.newBuilder().withCipherSuites("TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256", "TLS_AES_128_CCM_SHA256", "TLS_AES_128_CCM_8_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CCM", "TLS_ECDHE_ECDSA_WITH_AES_128_CCM", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256").withoutCipherSuites("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "TLS_DH_anon_WITH_AES_128_GCM_SHA256", "TLS_DH_anon_WITH_AES_128_CBC_SHA256", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", "TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_NULL_SHA256", "TLS_ECDHE_ECDSA_WITH_NULL_SHA", "TLS_ECDHE_RSA_WITH_NULL_SHA", "TLS_RSA_WITH_NULL_SHA", "TLS_ECDH_ECDSA_WITH_NULL_SHA", "TLS_ECDH_RSA_WITH_NULL_SHA", "TLS_ECDH_anon_WITH_NULL_SHA", "TLS_RSA_WITH_NULL_MD5", "TLS_KRB5_WITH_3DES_EDE_CBC_SHA", "TLS_KRB5_WITH_3DES_EDE_CBC_MD5").withProtocol("TLSv1.2").build();
            // default trust managers, so server certificates are verified
            context.init(null, null, new SecureRandom());
            // This replaces the default socket factory for every HttpsURLConnection opened later
            // in the JVM, not just this one, and it is rebuilt on every tick.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            // A failure building the context is only logged, and the download below still runs
            // with whatever default factory was already in place.
            MetaCleanCL.logMessage("Error in downloadMetadataTemplate :::: " + e.getMessage() + " :::: URL: " + templateUrl, "", 5);
        }

        try {
            // A malformed URL throws MalformedURLException, an IOException, which the outer catch
            // logs.
            URL url = new URL(templateUrl);
            MetaCleanCL.logMessage("Checking for metadata template updates... " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template) + " :::: " + templateUrl, "", 0);
            HttpsURLConnection connection;
            // Proxy setup runs only when a non-empty proxy server is configured. Otherwise the
            // properties below are not touched, but values set on an earlier tick stay in effect
            // for the whole JVM.
            if (MetaCleanCL.license.getProxyServer() != null && !MetaCleanCL.license.getProxyServer().isEmpty()) {
                // These properties are JVM-wide, so they also route other HTTP and HTTPS
                // connections in the process through the proxy.
                System.setProperty("http.proxyHost", MetaCleanCL.license.getProxyServer());
                System.setProperty("http.proxyPort", MetaCleanCL.license.getProxyPort());
                System.setProperty("https.proxyHost", MetaCleanCL.license.getProxyServer());
                System.setProperty("https.proxyPort", MetaCleanCL.license.getProxyPort());
                // HTTPS crosses the proxy in a tunnel (CONNECT), which takes the credentials from the Authenticator, Basic included
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                // The Authenticator answers only proxy challenges and returns null for any other
                // requestor, so a server asking for its own credentials gets none.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() != RequestorType.PROXY ? null
                                : new PasswordAuthentication(MetaCleanCL.license.getProxyUser(), String.valueOf(MetaCleanCL.license.getProxyPassword()).toCharArray());
                    }
                });
                // The cast needs an https URL; an http URL yields a plain HttpURLConnection, and
                // the ClassCastException reaches run.
                connection = (HttpsURLConnection)url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // Joins user and password with a colon, turns them into bytes in the platform
                // default charset, and Base64-encodes the result for the Basic header.
                String proxyAuth = Base64.encodeBase64String((MetaCleanCL.license.getProxyUser() + ":" + MetaCleanCL.license.getProxyPassword()).getBytes());
                connection.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuth);
            } else {
                connection = (HttpsURLConnection)url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, which includes the TLS handshake and any proxy
            // exchange; failures there surface as IOException.
            int responseCode = connection.getResponseCode();
            StringBuilder response;
            BufferedReader in;
            // Only 200 counts as success. Any other code, such as 204 or 404, is logged and leaves
            // lastHash and the metadata untouched.
            if (responseCode == 200) {
                MetaCleanCL.logMessage("Connecting to Dashboard... Response OK", "", 0);
                response = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // This is a hand-written form of try-with-resources. If reading fails, a close
                // error is attached to the read error as suppressed instead of replacing it.
                Throwable failure = null;

                try {
                    String line;
                    // readLine drops line terminators, so a body with the lines "{" and "}"
                    // becomes "{}". Both the hash and the JSON parse see this joined text.
                    while((line = in.readLine()) != null) {
                        response.append(line);
                    }
                } catch (Throwable e) {
                    failure = e;
                    throw e;
                } finally {
                    if (in != null) {
                        if (failure != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                failure.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }
                }

                // the template is only processed when its content hash has changed
                if (this.lastHash.equals(DigestUtils.sha256Hex(response.toString()))) {
                    MetaCleanCL.logMessage("Metadata template has not been modified :::: " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template), "", 0);
                } else {
                    // lastHash and the updated flag are set before parsing. A body that later hits
                    // a JSONException is therefore reported as not modified on later ticks until
                    // its content changes.
                    this.lastHash = DigestUtils.sha256Hex(response.toString());
                    // This only ever sets the flag to true; nothing in this code clears it.
                    this.template.setUpdated(true);
                    MetaCleanCL.logMessage("Metadata template has been updated :::: " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template), "", 0);
                    
                    try {
                        // The body must be a JSON object. An array or plain text throws
                        // JSONException, caught below, before any field is changed.
                        JSONObject jsonTemplate = new JSONObject(response.toString());
                        // A template with fewer than six top-level keys is marked dummy. For
                        // example, {"author":"X","title":"Y"} has length 2, so dummy is true.
                        MetadataTemplateSync.metadataOf(this.template).setDummy(jsonTemplate.length() < 6);
                        // optString with a null fallback stores null for absent keys, and
                        // writeMetadataFile then omits that key. Some JSON keys land in
                        // differently named fields, such as creator in displayName, comments in
                        // ownerName and lastPrintedBy in comment.
                        MetadataTemplateSync.metadataOf(this.template).setTemplateName(jsonTemplate.optString("nombre_plantilla", null));
                        MetadataTemplateSync.metadataOf(this.template).setAuthor(jsonTemplate.optString("author", null));
                        MetadataTemplateSync.metadataOf(this.template).setTitle(jsonTemplate.optString("title", null));
                        MetadataTemplateSync.metadataOf(this.template).setSubject(jsonTemplate.optString("subject", null));
                        MetadataTemplateSync.metadataOf(this.template).setKeywords(jsonTemplate.optString("keywords", null));
                        MetadataTemplateSync.metadataOf(this.template).setDisplayName(jsonTemplate.optString("creator", null));
                        MetadataTemplateSync.metadataOf(this.template).setProducer(jsonTemplate.optString("producer", null));
                        MetadataTemplateSync.metadataOf(this.template).setCategory(jsonTemplate.optString("category", null));
                        MetadataTemplateSync.metadataOf(this.template).setOwnerName(jsonTemplate.optString("comments", null));
                        // revisionNumber defaults to "0" rather than null, and writeMetadataFile
                        // treats "0" as unset.
                        MetadataTemplateSync.metadataOf(this.template).setRevNumber(jsonTemplate.optString("revisionNumber", "0"));
                        MetadataTemplateSync.metadataOf(this.template).setStatusText(jsonTemplate.optString("status", null));
                        MetadataTemplateSync.metadataOf(this.template).setLastAuthor(jsonTemplate.optString("lastModifiedBy", null));
                        MetadataTemplateSync.metadataOf(this.template).setContentType(jsonTemplate.optString("contentType", null));
                        MetadataTemplateSync.metadataOf(this.template).setCompany(jsonTemplate.optString("company", null));
                        MetadataTemplateSync.metadataOf(this.template).setTemplate(jsonTemplate.optString("template", null));
                        MetadataTemplateSync.metadataOf(this.template).setManager(jsonTemplate.optString("manager", null));
                        // An absent or empty editionTotalTime gives 0, and "90" gives 90. A
                        // non-numeric value throws NumberFormatException, which is not a
                        // JSONException. It skips all remaining fields here and ends up in run.
                        MetadataTemplateSync.metadataOf(this.template).setEditTime(jsonTemplate.has("editionTotalTime") && !jsonTemplate.getString("editionTotalTime").isEmpty() ? Integer.parseInt(jsonTemplate.getString("editionTotalTime")) : 0L);
                        MetadataTemplateSync.metadataOf(this.template).setApplicationName(jsonTemplate.optString("application", null));
                        MetadataTemplateSync.metadataOf(this.template).setComment(jsonTemplate.optString("lastPrintedBy", null));

                        try {
                            // Each document date follows three cases. A key present with "" stores
                            // "", giving an empty value line in the file. An absent key stores
                            // null, so the key is omitted. Any other value is parsed and
                            // reformatted through AppUtils.
                            if (jsonTemplate.has("creationDate") && jsonTemplate.getString("creationDate").isEmpty()) {
                                MetadataTemplateSync.metadataOf(this.template).setCreateDateTime("");
                            } else {
                                MetadataTemplateSync.metadataOf(this.template).setCreateDateTime(jsonTemplate.has("creationDate") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("creationDate"))) : null);
                            }

                            if (jsonTemplate.has("modificationDate") && jsonTemplate.getString("modificationDate").isEmpty()) {
                                MetadataTemplateSync.metadataOf(this.template).setLastSaveDateTime("");
                            } else {
                                MetadataTemplateSync.metadataOf(this.template).setLastSaveDateTime(jsonTemplate.has("modificationDate") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("modificationDate"))) : null);
                            }

                            if (jsonTemplate.has("lastPrintedDate") && jsonTemplate.getString("lastPrintedDate").isEmpty()) {
                                MetadataTemplateSync.metadataOf(this.template).setLastPrinted("");
                            } else {
                                MetadataTemplateSync.metadataOf(this.template).setLastPrinted(jsonTemplate.has("lastPrintedDate") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("lastPrintedDate"))) : null);
                            }

                            // The three file dates have no empty-string branch, so every present
                            // value, including "", goes through parseDate.
                            MetadataTemplateSync.metadataOf(this.template).setCreationDateFile(jsonTemplate.has("creationDateFile") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("creationDateFile"))) : null);
                            MetadataTemplateSync.metadataOf(this.template).setModificationDateFile(jsonTemplate.has("modificationDateFile") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("modificationDateFile"))) : null);
                            MetadataTemplateSync.metadataOf(this.template).setLastAccessDateFile(jsonTemplate.has("lastAccessDateFile") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("lastAccessDateFile"))) : null);
                        } catch (ParseException parse) {
                            MetaCleanCL.logMessage("Error, date format :::: " + parse.getMessage() + " :::: " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template) + " :::: " + templateUrl, "", 5);
                        }

                        // The custom map is cleared before refilling, so keys dropped from the
                        // server's custom_metadata disappear instead of lingering.
                        if (!MetadataTemplateSync.metadataOf(this.template).getProperties().isEmpty()) {
                            MetadataTemplateSync.metadataOf(this.template).getProperties().clear();
                        }

                        if (jsonTemplate.has("custom_metadata")) {
                            JSONObject jCustomMetadata = jsonTemplate.optJSONObject("custom_metadata");
                            Iterator iterator = jCustomMetadata.keys();

                            while(iterator.hasNext()) {
                                String key = (String)iterator.next();
                                // Each custom value is stored as a string through optString, so
                                // the number 5 becomes "5".
                                MetadataTemplateSync.metadataOf(this.template).getProperties().put(key, jCustomMetadata.optString(key));
                            }
                        }
                    } catch (JSONException ex) {
                        MetaCleanCL.logMessage("Error, JSONResponse: " + response.toString() + " :::: " + ex.getMessage(), "", 5);
                    }

                    // The file is written even after a JSONException. In that case it reflects the
                    // metadata from the last good parse.
                    if (MetadataTemplateSync.shouldWriteFile(this.template)) {
                        this.writeMetadataFile(MetadataTemplateSync.metadataOf(this.template));
                    }
                }
            } else {
                MetaCleanCL.logMessage("Error, URL response code: " + responseCode + " URL: " + templateUrl, "", 5);
            }

            // This is reached only when no IOException occurs; on failure the connection is left
            // without an explicit disconnect.
            connection.disconnect();
        } catch (IOException e) {
            MetaCleanCL.logMessage("Error in downloadMetadataTemplate :::: " + e.getMessage(), "", 5);
        }

    }

    /**
     * Writes the metadata as key=value lines under the template's JSON key names, so displayName
     * goes back out as creator and ownerName as comments. Null fields are skipped, and values are
     * written verbatim. Being synchronized on the task, two calls on the same task cannot
     * interleave. It returns false after logging an I/O error.
     */
    private synchronized boolean writeMetadataFile(FileMetadata metadata) {
        String properties = "";
        // The two comment header lines appear only when a template name is known.
        if (metadata.getTemplateName() != null) {
            properties = properties + "# MetaClean Standard Metadata -- TemplateName: " + metadata.getTemplateName() + " --" + System.lineSeparator() + "# Template update date: " + this.timestamp() + System.lineSeparator();
        }
        if (metadata.getAuthor() != null) {
            properties = properties + "author=" + metadata.getAuthor() + System.lineSeparator();
        }
        if (metadata.getTitle() != null) {
            properties = properties + "title=" + metadata.getTitle() + System.lineSeparator();
        }
        if (metadata.getSubject() != null) {
            properties = properties + "subject=" + metadata.getSubject() + System.lineSeparator();
        }
        if (metadata.getKeywords() != null) {
            properties = properties + "keywords=" + metadata.getKeywords() + System.lineSeparator();
        }
        if (metadata.getDisplayName() != null) {
            properties = properties + "creator=" + metadata.getDisplayName() + System.lineSeparator();
        }
        if (metadata.getProducer() != null) {
            properties = properties + "producer=" + metadata.getProducer() + System.lineSeparator();
        }
        if (metadata.getCategory() != null) {
            properties = properties + "category=" + metadata.getCategory() + System.lineSeparator();
        }
        if (metadata.getOwnerName() != null) {
            properties = properties + "comments=" + metadata.getOwnerName() + System.lineSeparator();
        }
        // A revision of "0", the parse default, counts as unset and is not written.
        if (metadata.getRevNumber() != null && !"0".equals(metadata.getRevNumber())) {
            properties = properties + "revisionNumber=" + metadata.getRevNumber() + System.lineSeparator();
        }
        if (metadata.getStatusText() != null) {
            properties = properties + "status=" + metadata.getStatusText() + System.lineSeparator();
        }
        if (metadata.getLastAuthor() != null) {
            properties = properties + "lastModifiedBy=" + metadata.getLastAuthor() + System.lineSeparator();
        }
        if (metadata.getContentType() != null) {
            properties = properties + "contentType=" + metadata.getContentType() + System.lineSeparator();
        }
        if (metadata.getCompany() != null) {
            properties = properties + "company=" + metadata.getCompany() + System.lineSeparator();
        }
        if (metadata.getTemplate() != null) {
            properties = properties + "template=" + metadata.getTemplate() + System.lineSeparator();
        }
        if (metadata.getManager() != null) {
            properties = properties + "manager=" + metadata.getManager() + System.lineSeparator();
        }
        // Edit time is written only when positive, so the 0 from an absent or empty key never
        // appears.
        if (metadata.getEditTime() > 0L) {
            properties = properties + "editionTotalTime=" + metadata.getEditTime() + System.lineSeparator();
        }
        if (metadata.getApplicationName() != null) {
            properties = properties + "application=" + metadata.getApplicationName() + System.lineSeparator();
        }
        if (metadata.getComment() != null) {
            properties = properties + "lastPrintedBy=" + metadata.getComment() + System.lineSeparator();
        }   
        // Document dates stored as "" pass this null check and produce lines such as creationDate=
        // with an empty value.
        if (metadata.getCreateDateTime() != null) {
            properties = properties + "creationDate=" + metadata.getCreateDateTime() + System.lineSeparator();
        }
        if (metadata.getLastSaveDateTime() != null) {
            properties = properties + "modificationDate=" + metadata.getLastSaveDateTime() + System.lineSeparator();
        }
        if (metadata.getLastPrinted() != null) {
            properties = properties + "lastPrintedDate=" + metadata.getLastPrinted() + System.lineSeparator();
        }
        if (metadata.getCreationDateFile() != null) {
            properties = properties + "creationDateFile=" + metadata.getCreationDateFile() + System.lineSeparator();
        }
        if (metadata.getModificationDateFile() != null) {
            properties = properties + "modificationDateFile=" + metadata.getModificationDateFile() + System.lineSeparator();
        }
        if (metadata.getLastAccessDateFile() != null) {
            properties = properties + "lastAccessDateFile=" + metadata.getLastAccessDateFile() + System.lineSeparator();
        }
        // Custom entries follow a blank line and their own header, and they appear only when at
        // least one exists. Each key and value is cast to String.
        if (metadata.getProperties() != null && metadata.getProperties().size() > 0) {
            properties = properties + System.lineSeparator() + "# MetaClean Custom Metadata #" + System.lineSeparator();

            for (Map.Entry entry : metadata.getProperties().entrySet()) {
                properties = properties + (String)entry.getKey() + "=" + (String)entry.getValue() + System.lineSeparator();
            }
        }

        // The target is installDir/templateName.properties, truncated and rewritten on each call.
        // It uses ISO-8859-1 when AppUtils reports legacy encoding and UTF-8 otherwise; in legacy
        // mode, characters outside Latin-1 are replaced by the encoder.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(MetaCleanCL.license.getInstallDir() + File.separator + MetadataTemplateSync.getTemplateName(this.template) + ".properties"), AppUtils.isLegacyEncoding() ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8)) {
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            writer.append(properties);
            bufferedWriter.close();
            writer.close();
        } catch (IOException e) {
            MetaCleanCL.logMessage("Error write metadata template to file: " + MetaCleanCL.license.getInstallDir() + File.separator + MetadataTemplateSync.getTemplateName(this.template) + ".properties :::: " + MetadataTemplateSync.getTemplateId(this.template) + " :::: " + e.getMessage(), "", 5);
            return false;
        }

        MetaCleanCL.logMessage("Metadata File has been updated :::: " + MetaCleanCL.license.getInstallDir() + File.separator + MetadataTemplateSync.getTemplateName(this.template) + ".properties :::: " + MetadataTemplateSync.getTemplateId(this.template), "", 0);
        return true;
    }


    /**
     * Uses local time, as day/month/year then a 24-hour clock. A new SimpleDateFormat is made per
     * call because that class is not thread-safe.
     */
    private String timestamp() {
        return new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss").format(new Date());
    }
}
