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
    private String lastHash = "";
    final MetadataTemplateSync template;
    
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
        int timeout = 30000;

        try {
            // allowed cipher suites, then excluded ones, then the protocol
            SSLContext context = SslContextBuilder.newBuilder().withCipherSuites("TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256", "TLS_AES_128_CCM_SHA256", "TLS_AES_128_CCM_8_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CCM", "TLS_ECDHE_ECDSA_WITH_AES_128_CCM", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256").withoutCipherSuites("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "TLS_DH_anon_WITH_AES_128_GCM_SHA256", "TLS_DH_anon_WITH_AES_128_CBC_SHA256", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", "TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_NULL_SHA256", "TLS_ECDHE_ECDSA_WITH_NULL_SHA", "TLS_ECDHE_RSA_WITH_NULL_SHA", "TLS_RSA_WITH_NULL_SHA", "TLS_ECDH_ECDSA_WITH_NULL_SHA", "TLS_ECDH_RSA_WITH_NULL_SHA", "TLS_ECDH_anon_WITH_NULL_SHA", "TLS_RSA_WITH_NULL_MD5", "TLS_KRB5_WITH_3DES_EDE_CBC_SHA", "TLS_KRB5_WITH_3DES_EDE_CBC_MD5").withProtocol("TLSv1.2").build();
            // default trust managers, so server certificates are verified
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            MetaCleanCL.logMessage("Error in downloadMetadataTemplate :::: " + e.getMessage() + " :::: URL: " + templateUrl, "", 5);
        }

        try {
            URL url = new URL(templateUrl);
            MetaCleanCL.logMessage("Checking for metadata template updates... " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template) + " :::: " + templateUrl, "", 0);
            HttpsURLConnection connection;
            if (MetaCleanCL.license.getProxyServer() != null && !MetaCleanCL.license.getProxyServer().isEmpty()) {
                System.setProperty("http.proxyHost", MetaCleanCL.license.getProxyServer());
                System.setProperty("http.proxyPort", MetaCleanCL.license.getProxyPort());
                System.setProperty("https.proxyHost", MetaCleanCL.license.getProxyServer());
                System.setProperty("https.proxyPort", MetaCleanCL.license.getProxyPort());
                // HTTPS crosses the proxy in a tunnel (CONNECT), which takes the credentials from the Authenticator, Basic included
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() != RequestorType.PROXY ? null
                                : new PasswordAuthentication(MetaCleanCL.license.getProxyUser(), String.valueOf(MetaCleanCL.license.getProxyPassword()).toCharArray());
                    }
                });
                connection = (HttpsURLConnection)url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                String proxyAuth = Base64.encodeBase64String((MetaCleanCL.license.getProxyUser() + ":" + MetaCleanCL.license.getProxyPassword()).getBytes());
                connection.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuth);
            } else {
                connection = (HttpsURLConnection)url.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            StringBuilder response;
            BufferedReader in;
            if (responseCode == 200) {
                MetaCleanCL.logMessage("Connecting to Dashboard... Response OK", "", 0);
                response = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                Throwable failure = null;

                try {
                    String line;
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
                    this.lastHash = DigestUtils.sha256Hex(response.toString());
                    this.template.setUpdated(true);
                    MetaCleanCL.logMessage("Metadata template has been updated :::: " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template), "", 0);
                    
                    try {
                        JSONObject jsonTemplate = new JSONObject(response.toString());
                        MetadataTemplateSync.metadataOf(this.template).setHiddenFlag(jsonTemplate.length() < 6);
                        MetadataTemplateSync.metadataOf(this.template).setErrorMessage(jsonTemplate.optString("nombre_plantilla", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setAuthor(jsonTemplate.optString("author", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setFileName(jsonTemplate.optString("title", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setTitle(jsonTemplate.optString("subject", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setSubject(jsonTemplate.optString("keywords", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setDisplayName(jsonTemplate.optString("creator", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setChecksum(jsonTemplate.optString("producer", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setLocation(jsonTemplate.optString("category", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setOwnerName(jsonTemplate.optString("comments", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setPath(jsonTemplate.optString("revisionNumber", "0"));
                        MetadataTemplateSync.metadataOf(this.template).setTempFile(jsonTemplate.optString("status", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setVersion(jsonTemplate.optString("lastModifiedBy", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setMimeType(jsonTemplate.optString("contentType", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setSource(jsonTemplate.optString("company", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setGroupName(jsonTemplate.optString("template", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setTarget(jsonTemplate.optString("manager", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setFileSize(jsonTemplate.has("editionTotalTime") && !jsonTemplate.getString("editionTotalTime").isEmpty() ? (long)Integer.parseInt(jsonTemplate.getString("editionTotalTime")) : 0L);
                        MetadataTemplateSync.metadataOf(this.template).setEncoding(jsonTemplate.optString("application", (String)null));
                        MetadataTemplateSync.metadataOf(this.template).setComment(jsonTemplate.optString("lastPrintedBy", (String)null));

                        try {
                            if (jsonTemplate.has("creationDate") && jsonTemplate.getString("creationDate").isEmpty()) {
                                MetadataTemplateSync.metadataOf(this.template).setKeywords("");
                            } else {
                                MetadataTemplateSync.metadataOf(this.template).setKeywords(jsonTemplate.has("creationDate") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("creationDate"))) : null);
                            }

                            if (jsonTemplate.has("modificationDate") && jsonTemplate.getString("modificationDate").isEmpty()) {
                                MetadataTemplateSync.metadataOf(this.template).setCreator("");
                            } else {
                                MetadataTemplateSync.metadataOf(this.template).setCreator(jsonTemplate.has("modificationDate") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("modificationDate"))) : null);
                            }

                            if (jsonTemplate.has("lastPrintedDate") && jsonTemplate.getString("lastPrintedDate").isEmpty()) {
                                MetadataTemplateSync.metadataOf(this.template).setLabel("");
                            } else {
                                MetadataTemplateSync.metadataOf(this.template).setLabel(jsonTemplate.has("lastPrintedDate") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("lastPrintedDate"))) : null);
                            }

                            MetadataTemplateSync.metadataOf(this.template).setErrorKey(jsonTemplate.has("creationDateFile") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("creationDateFile"))) : null);
                            MetadataTemplateSync.metadataOf(this.template).setWarning(jsonTemplate.has("modificationDateFile") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("modificationDateFile"))) : null);
                            MetadataTemplateSync.metadataOf(this.template).setNote(jsonTemplate.has("lastAccessDateFile") ? AppUtils.formatDate(AppUtils.parseDate(jsonTemplate.optString("lastAccessDateFile"))) : null);
                        } catch (ParseException parse) {
                            MetaCleanCL.logMessage("Error, date format :::: " + parse.getMessage() + " :::: " + MetadataTemplateSync.getTemplateName(this.template) + " :::: " + MetadataTemplateSync.getTemplateId(this.template) + " :::: " + templateUrl, "", 5);
                        }

                        if (!MetadataTemplateSync.metadataOf(this.template).getProperties().isEmpty()) {
                            MetadataTemplateSync.metadataOf(this.template).getProperties().clear();
                        }

                        if (jsonTemplate.has("custom_metadata")) {
                            JSONObject jCustomMetadata = jsonTemplate.optJSONObject("custom_metadata");
                            Iterator iterator = jCustomMetadata.keys();

                            while(iterator.hasNext()) {
                                String key = (String)iterator.next();
                                MetadataTemplateSync.metadataOf(this.template).getProperties().put(key, jCustomMetadata.optString(key));
                            }
                        }
                    } catch (JSONException ex) {
                        MetaCleanCL.logMessage("Error, JSONResponse: " + response.toString() + " :::: " + ex.getMessage(), "", 5);
                    }

                    if (MetadataTemplateSync.shouldWriteFile(this.template)) {
                        this.writeMetadataFile(MetadataTemplateSync.metadataOf(this.template));
                    }
                }
            } else {
                MetaCleanCL.logMessage("Error, URL response code: " + responseCode + " URL: " + templateUrl, "", 5);
            }

            connection.disconnect();
        } catch (IOException e) {
            MetaCleanCL.logMessage("Error in downloadMetadataTemplate :::: " + e.getMessage(), "", 5);
        }

    }

    private synchronized boolean writeMetadataFile(FileMetadata metadata) {
        String properties = "";
        if (metadata.getErrorMessage() != null) {
            properties = properties + "# MetaClean Standard Metadata -- TemplateName: " + metadata.getErrorMessage() + " --" + System.lineSeparator() + "# Template update date: " + this.timestamp() + System.lineSeparator();
        }
        if (metadata.getAuthor() != null) {
            properties = properties + "author=" + metadata.getAuthor() + System.lineSeparator();
        }
        if (metadata.getFileName() != null) {
            properties = properties + "title=" + metadata.getFileName() + System.lineSeparator();
        }
        if (metadata.getTitle() != null) {
            properties = properties + "subject=" + metadata.getTitle() + System.lineSeparator();
        }
        if (metadata.getSubject() != null) {
            properties = properties + "keywords=" + metadata.getSubject() + System.lineSeparator();
        }
        if (metadata.getDisplayName() != null) {
            properties = properties + "creator=" + metadata.getDisplayName() + System.lineSeparator();
        }
        if (metadata.getChecksum() != null) {
            properties = properties + "producer=" + metadata.getChecksum() + System.lineSeparator();
        }
        if (metadata.getLocation() != null) {
            properties = properties + "category=" + metadata.getLocation() + System.lineSeparator();
        }
        if (metadata.getOwnerName() != null) {
            properties = properties + "comments=" + metadata.getOwnerName() + System.lineSeparator();
        }
        if (metadata.getPath() != null && !"0".equals(metadata.getPath())) {
            properties = properties + "revisionNumber=" + metadata.getPath() + System.lineSeparator();
        }
        if (metadata.getBackupPath() != null) {
            properties = properties + "status=" + metadata.getBackupPath() + System.lineSeparator();
        }
        if (metadata.getVersion() != null) {
            properties = properties + "lastModifiedBy=" + metadata.getVersion() + System.lineSeparator();
        }
        if (metadata.getMimeType() != null) {
            properties = properties + "contentType=" + metadata.getMimeType() + System.lineSeparator();
        }
        if (metadata.getSource() != null) {
            properties = properties + "company=" + metadata.getSource() + System.lineSeparator();
        }
        if (metadata.getGroupName() != null) {
            properties = properties + "template=" + metadata.getGroupName() + System.lineSeparator();
        }
        if (metadata.getTarget() != null) {
            properties = properties + "manager=" + metadata.getTarget() + System.lineSeparator();
        }
        if (metadata.getFileSize() > 0L) {
            properties = properties + "editionTotalTime=" + metadata.getFileSize() + System.lineSeparator();
        }
        if (metadata.getEncoding() != null) {
            properties = properties + "application=" + metadata.getEncoding() + System.lineSeparator();
        }
        if (metadata.getComment() != null) {
            properties = properties + "lastPrintedBy=" + metadata.getComment() + System.lineSeparator();
        }   
        if (metadata.getKeywords() != null) {
            properties = properties + "creationDate=" + metadata.getKeywords() + System.lineSeparator();
        }
        if (metadata.getCreator() != null) {
            properties = properties + "modificationDate=" + metadata.getCreator() + System.lineSeparator();
        }
        if (metadata.getLabel() != null) {
            properties = properties + "lastPrintedDate=" + metadata.getLabel() + System.lineSeparator();
        }
        if (metadata.getErrorKey() != null) {
            properties = properties + "creationDateFile=" + metadata.getErrorKey() + System.lineSeparator();
        }
        if (metadata.getWarning() != null) {
            properties = properties + "modificationDateFile=" + metadata.getWarning() + System.lineSeparator();
        }
        if (metadata.getNote() != null) {
            properties = properties + "lastAccessDateFile=" + metadata.getNote() + System.lineSeparator();
        }
        if (metadata.getProperties() != null && metadata.getProperties().size() > 0) {
            properties = properties + System.lineSeparator() + "# MetaClean Custom Metadata #" + System.lineSeparator();

            for (Map.Entry entry : metadata.getProperties().entrySet()) {
                properties = properties + (String)entry.getKey() + "=" + (String)entry.getValue() + System.lineSeparator();
            }
        }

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


    private String timestamp() {
        return new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss").format(new Date());
    }
}
