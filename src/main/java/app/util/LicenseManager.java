/*
 * Reads an activation key file found beside the installed code and decrypts its activation code
 * into one or two license parts, a license type and optional validity codes. It then turns these
 * into feature flags that the rest of the program reads through getters. The constructor calls
 * loadConfig and runs validateLicense only when loading succeeds, so every field that validation
 * reads is already filled. validateLicense unblocks the license only when the decrypted key
 * contains this machine's name. It then grants or revokes features by license type and server
 * mode, and may report the machine to a dashboard through registerLicense. A license left blocked
 * with no error key gets one more status check, which sets message keys and flags.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;

import tls.SslContextBuilder;

/**
 * Keeps all license and configuration state in instance fields and none in statics, so each new
 * instance reads the key file and decrypts it again.
 */
public final class LicenseManager 
{
    /**
     * Sent inside the version parameter of the registration request; nothing else in this class
     * reads it.
     */
    private       String                                             appName                  = "MetaClean";
    
    /**
     * Starts true, like allowExecute, allowClose and allowServer. validateLicense only ever sets
     * these false, and only when it rejects a license type; isOpenXmlEnabled returns this field.
     */
    private       boolean                                            allowAppend              = true;
    
    /**
     * Returned by isFullClean; cleared only when validateLicense rejects the license type.
     */
    private       boolean                                            allowExecute             = true;
    
    /**
     * Returned by isOfficeEnabled; cleared only when validateLicense rejects the license type.
     */
    private       boolean                                            allowClose               = true;
    
    /**
     * Returned by isTrackedChangesCleanEnabled; cleared only in the server-license rejection
     * branch of validateLicense.
     */
    private       boolean                                            allowServer              = true;
    
    /**
     * Returned by isAuditEnabled. It is assigned nowhere else in this class, so it keeps its
     * starting value.
     */
    private       boolean                                            allowContent             = true;
    
    /**
     * The decrypted activation code with its trailing type characters removed, and with the
     * validity characters removed too when a "99" suffix is present. validateLicense needs it
     * longer than 5 characters before it tries to decrypt it.
     */
    private       String                                             licensePart1             = "";
    
    /**
     * Same layout as licensePart1, but taken from the part after the "addNode" marker; it stays
     * empty when the code has no such part.
     */
    private       String                                             licensePart2             = "";
    
    private       String                                             encodedText              = "";
    
    private       String                                             encodedBase64            = "";
    
    /**
     * Starts true. Only a decrypted key that contains computerName clears it, so any early exit,
     * exception or short code leaves the license blocked.
     */
    private       boolean                                            blocked                  = true;
    
    /**
     * Set when loading fails, when a license part or the computer name is missing, when the key
     * does not match, when a type is rejected, or when validation throws.
     */
    private       boolean                                            failed                   = false;
    
    /**
     * Holds a message key, not display text. While it is empty, the finally block of
     * validateLicense still runs the status check on a blocked license.
     */
    private       String                                             errorMessage             = "";
    
    /**
     * Normally the last two characters of a decrypted part. After the leading-"0" rule in
     * loadConfig it can be a single character, e.g. "8".
     */
    private       String                                             licenseType              = "";

    /**
     * Cleared only by the status check, when it reports "errorRutaTemporal".
     */
    private       boolean                                            allowWrite               = true;

    /**
     * Set only by the status check, for the "excedido" and "excedidoSegundaVuelta" results.
     */
    private       boolean                                            allowDelete              = false;

    /**
     * Cleared only by the status check, when it reports "errorCreacionFicherosTemporales".
     */
    private       boolean                                            allowRename              = true;

    /**
     * Set only by the status check, for a result other than the named ones and other than
     * "correcto".
     */
    private       boolean                                            allowMove                = false;

    /**
     * Set together with allowDelete when the status check reports "excedidoSegundaVuelta".
     */
    private       boolean                                            shared                   = false;

    /**
     * Public and filled in loadConfig with the URL-decoded directory that holds this class's code.
     * The key file path, tool path, default log path and jar path are all built from it.
     */
    public        String                                             installDir               = "";

    /**
     * The encrypted value of the activationCode key. It is null when the key is absent, and the
     * split in loadConfig then throws into the generic catch.
     */
    private       String                                             activationCode           = "";
    
    private       boolean                                            allowSave                = true;

    private       boolean                                            notifyUser               = false;

    /**
     * First set from the os.name property. On Windows, an unblocked license replaces it with the
     * value from AppUtils.getOsName. Together with the license type, it chooses the branch in
     * validateLicense.
     */
    private       boolean                                            serverMode               = false;

    /**
     * Granted for license types 20, 22, 23 and 24.
     */
    private       boolean                                            allowPath                = false;

    private       boolean                                            allowProperty            = false;

    private       String                                             customName               = "";

    private       boolean                                            allowSocket              = false;

    /**
     * Starts true; only its setter changes it.
     */
    private       boolean                                            initialized              = true;

    /**
     * Like the other proxy fields, this comes straight from the properties and is null when its
     * key is missing. registerLicense uses the proxy only when this value is non-null and
     * non-empty.
     */
    private       String                                             proxyServer              = "";

    private       String                                             proxyPort                = "";

    private       String                                             proxyUser                = "";

    private       String                                             proxyPassword            = "";

    /**
     * Built in loadConfig as installDir/zLib/tool, with an ".exe" suffix on Windows hosts.
     */
    private       String                                             toolPath                 = "";
    
    /**
     * Assumed true until loadConfig reads os.name. isWindowsHost reports this default if loading
     * throws before that line.
     */
    private       boolean                                            windowsHost              = true;

    private       boolean                                            allowOut                 = false;

    private       boolean                                            allowParseFloat          = false;
    
    private       boolean                                            allowParseInt            = false;
    
    /**
     * Turned on by a "yes" or "true" prevMetadataSave value, or by any usable dashboard URL. When
     * it is on, loadConfig fills dataPath.
     */
    private       boolean                                            traceEnabled             = false;

    private       boolean                                            allowReadLine            = false;

    /**
     * The ten characters just before a "99" suffix in the first decrypted part. validateLicense
     * rejects the key when AppUtils.isValidCode does not accept it.
     */
    private       String                                             tertiaryCode             = "";

    /**
     * The ten validity characters from the second decrypted part; validateLicense checks them the
     * same way as tertiaryCode.
     */
    private       String                                             secondaryCode            = "";

    private       boolean                                            allowConnect             = false;

    /**
     * Null unless dlpTagLabels is configured; the value is split on commas with no trimming.
     * isDlpEnabled tests this field.
     */
    private       String[]                                           dlpTagLabels             = null;

    private       boolean                                            allowSsl                 = false;

    /**
     * The prevMetadataLogFile value, or installDir plus a fixed file name when that key is absent
     * or empty.
     */
    private       String                                             logFilePath              = "";

    /**
     * Defaults to 50 KB, that is 50 × 1024 = 51200 bytes. It is replaced only when
     * prevMetadataLogSizeKB parses as a float.
     */
    private       long                                               logSizeBytes             = 50L*1024;

    /**
     * Set only when tracing is enabled, as computer name and user name joined by a backslash.
     */
    private       String                                             dataPath                 = "";

    private       boolean                                            useTemplates             = false;

    /**
     * Read from templatesUpdateInterval-minutes, and only when a dashboard URL is configured.
     */
    private       int                                                templateInterval         = 15;

    /**
     * Read from sendLogMetadataInterval-hours, and only when a dashboard URL is configured.
     */
    private       int                                                logInterval              = 1;

    /**
     * Empty unless the configured URL is longer than 8 characters. loadConfig normalises it and
     * appends the API path, and validateLicense sends the registration to it.
     */
    private       String                                             dashboardUrl             = "";

    private       long                                               flushIntervalMs          = 0L;

    /**
     * Boxed; loadConfig sets it to true when the enableTrace key exists with any value other than
     * "no".
     */
    private       Boolean                                            traceFlag                = false;

    /**
     * Overwritten in loadConfig from the creation time of the key file, so its starting value
     * matters only when loading fails before that step.
     */
    private       Boolean                                            notifyFlag               = true;

    private       Boolean                                            ldapFlag                 = false;

    private       boolean                                            allowTitle               = false;

    /**
     * Comes from clienteCorporativo; registration runs only when this value and dashboardUrl are
     * both non-empty.
     */
    private       String                                             clientName               = "";

    /**
     * validateLicense requires it to be non-empty and to appear inside the decrypted key.
     */
    private       String                                             computerName             = "";


    /**
     * Kept only when the configured file can be executed; otherwise it stays empty.
     */
    private       String                                             pythonPath               = "";

    /**
     * True only for a nfsVolumeMonitoring value equal to "yes" in any case.
     */
    private       Boolean                                            nfsMonitoring            = false;

    private       int                                                processedCount           = 0;

    public LicenseManager ()
    {
        // Validation depends on fields that loadConfig fills, so it runs only after a successful
        // load. On a failed load, blocked stays at its starting value of true and errorMessage
        // holds the load error key.
        if  (       ( this.loadConfig() )       ) this.validateLicense();
        else
                                                                    this.failed = true;
    }
    
    /**
     * Reads the key file and the host details into the fields, then splits the decrypted
     * activation code. Returns false with "ScheduledTaskMsg18" for I/O errors, or with
     * "ScheduledTaskMsg17" for any other exception, such as a missing activationCode or a
     * decrypted string too short to slice.
     */
    private boolean loadConfig ()
    {
        Properties                                                     prop;
        boolean                                                        res                      = true;
        
        prop                                      = new Properties                                 (                           );

        try
        {
            // os.name is read here and again at the setServerMode call; "Windows 10" lowercases to
            // "windows 10" and starts with "win".
            this.windowsHost  = (System.getProperty("os.name").toLowerCase().startsWith("win"));
            // When the code location is a file, such as a jar, the parent directory is used;
            // otherwise the location is already a directory and its path is used. URL decoding
            // turns escapes such as "%20" back into characters.
            this.installDir   = URLDecoder.decode                            (
                                                                                                           (
                                                                                                           (   ((new File(
                                                                                                           (   (LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())))
                                                                                                           .isFile())) ?   new File(LicenseManager.class.getProtectionDomain()
                                                                                                           .getCodeSource().getLocation().toURI())
                                                                                                           .getParent()  : new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                                                                                                           .getPath()    )),
                                                                                                           "UTF-8"
                                                                                                           );
            // Needs installDir and windowsHost from the two lines above.
            this.toolPath     = (isWindowsHost()) ?     this.installDir + File.separator 
                                          + "zLib" + File.separator + "tool.exe" :
                                            this.installDir + File.separator
                                          + "zLib" + File.separator + "tool";
            
            // A missing activation.key file throws an IOException, which ends the load with
            // "ScheduledTaskMsg18".
            prop.load                                                      (                           new FileReader(this.installDir + File.separator + "activation" + File.separator + "activation.key"));

            // FileTime.toString gives an ISO-8601 string in UTC and omits zero fractional seconds.
            String                                                          creationTime             = Files.getAttribute(Paths.get(this.installDir + File.separator + "activation" + File.separator + "activation.key"), "basic:creationTime", LinkOption.NOFOLLOW_LINKS ).toString();
            // The text from the last colon onward is the seconds part. For "...T10:15:30.123Z" it
            // is ":30.123Z" (8 characters), so the flag is true; for "...T10:15:30Z" it is ":30Z"
            // (4 characters), so the flag is false. Only a creation time with fractional seconds
            // sets the flag.
            if         (    (creationTime != null) && (creationTime.substring(creationTime.lastIndexOf(":"), creationTime.length())).length() > 4   )
                this.setNotifyFlag(true);
            else
                this.setNotifyFlag(false);

            // Any os.name that contains "server" counts as server mode.
            this.setServerMode(System.getProperty("os.name").toLowerCase().contains("server"));
            this.activationCode         = prop.getProperty                   (                           "activationCode"           );
            // "Yes", "YES", "true" or "True" all match after lowercasing; any other value leaves
            // traceEnabled unchanged.
            if ((prop.getProperty("prevMetadataSave") != null) && (!prop.getProperty("prevMetadataSave").isEmpty()) && ((prop.getProperty("prevMetadataSave").toLowerCase().contentEquals("yes")) ||  (prop.getProperty("prevMetadataSave").toLowerCase().contentEquals("true"))))
                this.traceEnabled = true;
            // An absent or empty key falls back to a log file inside installDir.
            if ((prop.getProperty("prevMetadataLogFile") != null) && (!prop.getProperty("prevMetadataLogFile").isEmpty())) this.logFilePath = prop.getProperty("prevMetadataLogFile");
            else
                this.logFilePath    = this.installDir   + File.separator + "preProcessedMetadataValues.log";
            // KB are turned into bytes and then truncated: "1.5" gives 1536 and "0.3" gives 307.
            if (prop.getProperty("prevMetadataLogSizeKB") != null && AppUtils.isFloat(prop.getProperty("prevMetadataLogSizeKB"))) this.logSizeBytes = (long) (Float.parseFloat(prop.getProperty("prevMetadataLogSizeKB")) * 1024);
            // clienteCorporativo keeps the value as written, with no trimming.
            if (prop.getProperty("clienteCorporativo") != null && (!prop.getProperty("clienteCorporativo").isEmpty())) this.clientName = prop.getProperty("clienteCorporativo");
            if (prop.getProperty("pythonPath") != null && !prop.getProperty("pythonPath").isEmpty() && new File(prop.getProperty("pythonPath")).canExecute()) this.pythonPath = prop.getProperty("pythonPath");
            if (prop.getProperty("nfsVolumeMonitoring") != null && !prop.getProperty("nfsVolumeMonitoring").isEmpty()) this.nfsMonitoring = prop.getProperty("nfsVolumeMonitoring").toLowerCase().contentEquals("yes");
            if (prop.getProperty("dlpTagLabels") != null && !prop.getProperty("dlpTagLabels").isEmpty()) this.dlpTagLabels = prop.getProperty("dlpTagLabels").split(",");
            // Windows uses InetAddress.getLocalHost; other systems ask AppUtils.getHostName. An
            // UnknownHostException here is an IOException and ends the load with
            // "ScheduledTaskMsg18".
            this.computerName = isWindowsHost() ? InetAddress.getLocalHost().getHostName() : AppUtils.getHostName();
            // URLs of 8 characters or fewer are ignored, and the template and interval keys below
            // are then not read.
            if (prop.getProperty("urlDashboardServer") != null && (!prop.getProperty("urlDashboardServer").isEmpty()) && (prop.getProperty("urlDashboardServer").length() > 8))
            {
                this.dashboardUrl = prop.getProperty("urlDashboardServer");
                this.traceEnabled = true;
                // Backslashes are removed, for example ones that escape a colon in the properties
                // text.
                if (this.dashboardUrl.contains("\\")) this.dashboardUrl = this.dashboardUrl.replace("\\", "");
                // Only a missing scheme is filled in; a value that already starts with "http"
                // keeps its own scheme.
                if (!this.dashboardUrl.toLowerCase().startsWith("http")) this.dashboardUrl = "https://" + this.dashboardUrl;
                this.dashboardUrl += "/api/metacleanapp";
                // Any value other than "no" or "false", in any case, turns templates on.
                if (prop.getProperty("templateLDAP") != null && !prop.getProperty("templateLDAP").isEmpty()) this.useTemplates = !prop.getProperty("templateLDAP").toLowerCase().equals("no") && !prop.getProperty("templateLDAP").toLowerCase().equals("false");
                // Non-integer values keep the default of 15 minutes.
                if (prop.getProperty("templatesUpdateInterval-minutes") != null && !prop.getProperty("templatesUpdateInterval-minutes").isEmpty() && AppUtils.isInteger(prop.getProperty("templatesUpdateInterval-minutes"))) this.templateInterval = Integer.parseInt(prop.getProperty("templatesUpdateInterval-minutes"));
                // Non-integer values keep the default of 1 hour.
                if (prop.getProperty("sendLogMetadataInterval-hours") != null && !prop.getProperty("sendLogMetadataInterval-hours").isEmpty() && AppUtils.isInteger(prop.getProperty("sendLogMetadataInterval-hours"))) this.logInterval = Integer.parseInt(prop.getProperty("sendLogMetadataInterval-hours"));
            }
            // The value is trimmed before comparing, so " No " also leaves the flag false.
            if (prop.getProperty("enableTrace") != null && !prop.getProperty("enableTrace").trim().equalsIgnoreCase("no"))                                               traceFlag  = true;

            if (this.isTraceEnabled()) this.setDataPath(this.computerName + "\\" + System.getProperty("user.name"));

            // An activation code may carry a second part after the "addNode" marker
            String[]                                                       codes                    = this.activationCode.split("addNode");
                // These are read whether or not the activation code is long enough, because
                // registration may use them later.
                this.proxyServer           = prop.getProperty                   (                           "proxyServer"              );
                this.proxyPort             = prop.getProperty                   (                           "proxyPort"                );
                this.proxyUser             = prop.getProperty                   (                           "proxyUser"                );
                this.proxyPassword         = prop.getProperty                   (                           "proxyPasswd"              );
            
            // Codes of 5 characters or fewer are not decrypted, so licensePart1 stays empty and
            // validateLicense leaves the license blocked. codes has one element when there is no
            // marker or only a trailing one. With two or more markers between values there are
            // more than two elements, and neither branch below runs.
            if         (           this.activationCode.length()             >   5                                                )
            {
                // Used only as the second decryptor, when AesStringCipher.decrypt returns null.
                AesDecryptor                                                    decryptor                = new AesDecryptor                               (                           "<ACTIVATION_KEY>"         );
                String                                                          decryptedActivationCode;
                                    decryptedActivationCode = "";
            
                if     (           codes.length             ==  1                                                                )
                {
                    // If both decryptors return null, the substring call below throws, and the
                    // load fails with "ScheduledTaskMsg17".
                    decryptedActivationCode                = AesStringCipher.decrypt                    (
                                                                                                           this.activationCode
                                                                                                           );
                    if (        decryptedActivationCode == null                                                                )
                        decryptedActivationCode            = decryptor.decrypt                          (
                                                                                                           this.activationCode
                                                                                                           );

                    // The last two characters are the type. For "ABCDEFGH17", licenseType is "17"
                    // and licensePart1 becomes "ABCDEFGH".
                    this.licenseType       = decryptedActivationCode.substring                              (
                                                                                                           (decryptedActivationCode.length() - 2),
                                                                                                           decryptedActivationCode.length()
                                                                                                           );

                    // A "99" suffix means a ten-character code and the real license type precede it
                    if (this.licenseType.endsWith("99"))
                    {
                        // Layout from the end: key, 2-character type, 10-character validity code,
                        // "99". For "KEYDATA" + "21" + "0123456789" + "99" (21 characters),
                        // positions 9 to 19 give "0123456789".
                        this.tertiaryCode = decryptedActivationCode.substring
                                                                    (
                                                                            (decryptedActivationCode.length() - 12),
                                                                            (decryptedActivationCode.length() -  2)
                                                                    );
                        // In the same example, everything before the last 14 characters is
                        // "KEYDATA".
                        this.licensePart1  = decryptedActivationCode.substring                              (
                                                                                                           0, (decryptedActivationCode.length() - 14
                                                                                                           ));
                        // Positions 7 to 9 of the example give the real type "21", which replaces
                        // the "99" read above.
                        licenseType = decryptedActivationCode.substring
                                                                    (
                                                                            (decryptedActivationCode.length() - 14),
                                                                            (decryptedActivationCode.length() -  12)
                                                                    );
                    }
                    else
                        this.licensePart1  = decryptedActivationCode.substring                              (
                                                                                                           0, (decryptedActivationCode.length()- 2
                                                                                                           ));

                }
                else        
                    if     (codes.length == 2 )
                    {
                        // The first part is decoded exactly as in the single-part case, with the
                        // same fallback decryptor.
                        decryptedActivationCode            = AesStringCipher.decrypt                        (
                                                                                                           codes[0]
                                                                                                           );
                        if (        decryptedActivationCode == null                                                                )
                            decryptedActivationCode        = decryptor.decrypt                              (
                                                                                                           codes[0]
                                                                                                           );
                        this.licenseType       = decryptedActivationCode.substring                          (
                                                                                                           (decryptedActivationCode.length()- 2),
                                                                                                           decryptedActivationCode.length()
                                                                                                           );

                        // Same 14-character tail as the single-part branch: type, 10 validity
                        // characters, then "99".
                        if (this.licenseType.endsWith("99"))
                        {
                            this.tertiaryCode = decryptedActivationCode.substring
                                                                            (
                                                                                    (decryptedActivationCode.length() - 12),
                                                                                    (decryptedActivationCode.length() -  2)
                                                                            );
                            this.licensePart1  = decryptedActivationCode.substring                          (
                                                                                                           0, (decryptedActivationCode.length()- 14
                                                                                                           ));
                            this.licenseType=decryptedActivationCode.substring
                                                                            (
                                                                                    (decryptedActivationCode.length() - 14),
                                                                                    (decryptedActivationCode.length() -  12)
                                                                            );
                        }
                        else
                        {
                            // Without a "99" suffix, the first part is split into key and
                            // 2-character type as in the single-part case.
                            this.licensePart1  = decryptedActivationCode.substring                          (
                                                                                                           0, (decryptedActivationCode.length()- 2
                                                                                                           ));
                            this.licenseType       = decryptedActivationCode.substring                      (
                                                                                                           (decryptedActivationCode.length()- 2),
                                                                                                           decryptedActivationCode.length()
                                                                                                           );
                        }
                    // The second part reuses decryptedActivationCode, so the leading-"0" rule
                    // below reads its final character instead of the first part's.
                    decryptedActivationCode            = AesStringCipher.decrypt                        (
                                                                                                           codes[1]
                                                                                                           );
                    if (        decryptedActivationCode == null                                                                )
                        decryptedActivationCode        = decryptor.decrypt                              (
                                                                                                           codes[1]
                                                                                                           );

                    // This test reads licenseType as the first part left it, not the second part's
                    // own suffix. A second part is split as a "99" code only while licenseType
                    // still ends in "99".
                    if (this.licenseType.endsWith("99"))
                    {
                        // Same offsets as the first part: the ten characters before the last two
                        // become secondaryCode.
                        this.secondaryCode = decryptedActivationCode.substring
                                                                            (
                                                                                    (decryptedActivationCode.length() - 12),
                                                                                    (decryptedActivationCode.length() - 2)
                                                                            );
                        // Without a "99" split, only the last two characters are removed to form
                        // licensePart2.
                        this.licensePart2  = decryptedActivationCode.substring                              (
                                                                                                           0, (decryptedActivationCode.length()- 14
                                                                                                           ));
                        // The type carried inside the second part replaces the type from the first
                        // part.
                        this.licenseType = decryptedActivationCode.substring
                                                                            (
                                                                                    (decryptedActivationCode.length() - 14),
                                                                                    (decryptedActivationCode.length() -  12)
                                                                            );
                    }
                    else
                        this.licensePart2  = decryptedActivationCode.substring                              (
                                                                                                           0, (decryptedActivationCode.length()- 2
                                                                                                           ));

                }
            
                // A leading zero is dropped by taking the final character of the most recently
                // decrypted string. A single part "...08" gives "8", which validateLicense
                // accepts. When no branch above ran, licenseType is empty and this test is false.
                if     (           this.licenseType.startsWith                  (                           "0"                        )
                   )
                    this.licenseType   = decryptedActivationCode.substring                                  (
                                                                                                           (decryptedActivationCode.length()- 1)
                                                                                                           ,  decryptedActivationCode.length()
                                                                                                           );
            }
        }
        catch (IOException e)
        {
            // Covers a missing or unreadable key file and a failed host-name lookup.
            this.errorMessage      = "ScheduledTaskMsg18";
            res                                        = false;
        }
        catch (Exception e)
        {
            // Covers any other failure, such as a null activationCode or a decrypted string too
            // short to slice.
            this.errorMessage      = "ScheduledTaskMsg17";
            res                                        = false;
        }
        finally
        {
            // Returning from finally makes res the result on every path; both catch blocks have
            // already set it to false.
            return (res);
        }
    }
    
    /**
     * Reports this machine to the dashboard URL with an HTTPS GET. Returns "correcto" when the
     * request completes, and otherwise the message of the exception that stopped it. The response
     * body is read but not returned.
     */
    private String registerLicense (String url)
    {
        String result = "";
        BufferedReader rd = null;
        // Applied as both connect and read timeout, and only on the proxy path.
        int timeout = 30000;
        URL obj;
        SSLContext sc;

        try
        {
            // The builder is given suites to allow and suites to exclude, and TLSv1.2 as the
            // protocol.
            sc = SslContextBuilder.newBuilder()
            .withCipherSuites(
                    "TLS_AES_128_GCM_SHA256",
                    "TLS_AES_256_GCM_SHA384",
                    "TLS_CHACHA20_POLY1305_SHA256",
                    "TLS_AES_128_CCM_SHA256",
                    "TLS_AES_128_CCM_8_SHA256",                        
                    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_CCM",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CCM",
                    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256"
            )     
            .withoutCipherSuites(
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                    "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",

                    "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",

                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV",
                    "TLS_KRB5_WITH_3DES_EDE_CBC_SHA",
                    "TLS_KRB5_WITH_3DES_EDE_CBC_MD5"
            )
            .withProtocol(
                    "TLSv1.2"
            )
            .build();

            // Null key and trust managers make JSSE use its default ones; the SecureRandom seeds
            // the context.
            sc.init(null, null, new SecureRandom());
            // Replaces the default socket factory for every later HttpsURLConnection in this JVM,
            // not just this request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e)
        {
            // A failure while building the TLS context returns its message, which may be null; the
            // caller then fails on contains and reaches its own catch.
            return e.getMessage();
        }
        try
        {
            // Both values are URL-encoded, so spaces in the computer name or version text reach
            // the server as "+".
            String urlParameters = "computerName=" + URLEncoder.encode(this.computerName, "UTF-8") + "&metaCleanVersion=" + URLEncoder.encode(appName + " Sync Server v.2.2.6", "UTF-8");
            obj = new URL(url+"?"+urlParameters);

            HttpsURLConnection con;
            // A null or empty proxyServer means a direct connection with the JDK's default
            // timeouts.
            if (this.getProxyServer() != null && !this.getProxyServer().isEmpty())
            {
                // These are JVM-wide system properties, so they stay set for the rest of the
                // process. A null proxyPort makes setProperty throw NullPointerException, which is
                // not an IOException and so reaches the caller's catch.
                System.setProperty("http.proxyHost", this.getProxyServer());
                System.setProperty("http.proxyPort", this.getProxyPort());
                con = (HttpsURLConnection) obj.openConnection();
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);
                // A missing user or password shows up as the text "null" in the credential string.
                String userpassword = this.getProxyUser() + ":" + this.getProxyPassword();
                // getBytes uses the platform default charset before Base64 encoding.
                String encodedAuthorization = Base64.encodeBase64String(userpassword.getBytes()).toString();
                con.setRequestProperty("Proxy-Authorization", "Basic " + encodedAuthorization);
            }
            else
            {
                con = (HttpsURLConnection) obj.openConnection();
            }
            // Caching is turned off so every registration reaches the server.
            con.setUseCaches(false);
            // getInputStream sends the request and throws an IOException on connection failures
            // and on HTTP error status codes.
            rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while   (       (inputLine = rd.readLine()) != null) result += inputLine;
            rd.close();
            con.disconnect();
        }
        catch (IOException e)
        {
            // An I/O failure returns its message instead of "correcto", and the caller prints it.
            return e.getMessage();
        }
        // Success is reported by this fixed value whatever the body said; the caller checks for it
        // with contains.
        return "correcto";
    }
    
    /**
     * Decrypts licensePart1, plus licensePart2 when present, into one key string. The license is
     * accepted only when the validity codes pass and the key contains computerName. Features are
     * then granted by license type and by server mode. Any exception marks the license failed, and
     * a blocked license with no error key gets a status check in the finally block.
     */
    private void validateLicense ()
    {
        try
        {
            // A part of 5 characters or fewer, including an empty part after a failed or short
            // load, keeps blocked true without setting failed.
            if         (           this.licensePart1.length()            >   5                                                )
            {
                // An empty name would match any key through contains, so it is rejected first and
                // the license is marked failed.
                if     (           this.computerName.length()            >   0                                                )
                {


                    PbeCipher    pbeCipher   = null;
                    // A null from AesStringCipher means the part did not decrypt that way, so the
                    // PBE cipher is tried next.
                    String       sKey        = AesStringCipher.decrypt(this.licensePart1);
                    if                  (   sKey == null                                                                            )
                    {
                        pbeCipher   = new PbeCipher("<PBE_PASSWORD>");
                        sKey        = pbeCipher.decrypt(this.licensePart1);
                    }
                    // The second part's decrypted text is appended, so the computer name may sit
                    // anywhere in the joined string.
                    if                  (   !this.licensePart2.isEmpty()      )
                    {
                        String                                              prKey                    = "";
                        // The PBE cipher is created only when it is needed and then reused for the
                        // second part.
                        prKey   = AesStringCipher.decrypt(this.licensePart2);
                        if              (   prKey == null                                                                           )
                        {
                            if          (   pbeCipher == null                                                                       ) pbeCipher = new PbeCipher("<PBE_PASSWORD>");
                            sKey += pbeCipher.decrypt(this.licensePart2);
                        }
                        else
                            sKey += prKey;
                    }
                    // A validity code that is present but not accepted by AppUtils.isValidCode
                    // voids the key; an empty code is not checked.
                    if                  (   (!this.tertiaryCode.isEmpty()   && !AppUtils.isValidCode(this.tertiaryCode))
                                                || (!this.secondaryCode.isEmpty() && !AppUtils.isValidCode(this.secondaryCode)) )
                    {
                        // An empty key cannot contain the non-empty computerName, so the license
                        // stays blocked and failed. Because the message key is set, the status
                        // check in finally does not run.
                        sKey = "";
                        this.setErrorMessage("msgSubscriptionExpired");
                    }
                    if          (   sKey.contains(this.computerName)                                                                )
                    {
                        // From here on the license is unblocked unless a type branch below blocks
                        // it again.
                        this.setBlocked(false);

                        // On Windows, server mode is recomputed from AppUtils.getOsName, which may
                        // differ from the os.name value read in loadConfig.
                        if (this.isWindowsHost()) this.setServerMode (AppUtils.getOsName().toLowerCase().contains("server"));

                        String                                          res                      = "";
                        // Registration needs both a dashboard URL and a client name.
                        if (    ((this.dashboardUrl != null) && !dashboardUrl.isEmpty()) &&
                                (   !this.clientName.isEmpty()    ) )
                        {
                            try
                            {
                                // The result only decides whether an error line is printed; the
                                // license state does not depend on it.
                                res = this.registerLicense(this.dashboardUrl);
                                // Any exception from registerLicense, including a contains call on
                                // a null message, ends in the catch on the next line.
                                if (!res.contains("correcto"))
                                {
                                    System.out.println("Error al registrar la licencia :::: " + res);
                                }
                            } catch (Exception e) {System.out.println("Error al registrar la licencia :::: " + e.getMessage());}

                        }
                        // Workstation rules apply when not in server mode and the type is not
                        // "24". Type "24" always takes the server branch below, so it is accepted
                        // on either kind of host.
                        if                  (   (   !this.isServerMode()
                                                            && !(   this.licenseType.equals("24"))
                                                            )  )
                        {
                            // Type "17" keeps the three main features and does not get allowPath.
                            if              (   (   (   this.licenseType.equals("17")
                                                        )
                                                )
                                                    )
                            {
                                this.allowExecute = true;
                                this.allowClose= true;
                                this.allowAppend= true;
                            }
                            else
                            {
                                // Types 8, 20, 21 and 22 are accepted on a workstation; only 20
                                // and 22 also get allowPath.
                                if          (       (   this.licenseType.equals("8"  )      ||
                                                        this.licenseType.equals("20" )      ||
                                                        this.licenseType.equals("21" )      ||
                                                        this.licenseType.equals("22" )
                                                    )
                                                                                                )
                                {
                                    this.allowExecute = true;
                                    this.allowClose = true;
                                    this.allowAppend = true;
                                    if (this.licenseType.equals("20") || this.licenseType.equals("22")) this.setAllowPath(true);
                                }
                                else        
                                {
                                    // Type "23" is accepted only outside server mode and always
                                    // gets allowPath.
                                    if      (   this.licenseType.equals("23" )
                                                )
                                    {
                                        this.allowExecute = true;
                                        this.allowClose = true;
                                        this.allowAppend = true;
                                        this.setAllowPath(true);
                                    }
                                    else    
                                    {
                                        // Any other workstation type, e.g. "24" cannot reach here
                                        // but "05" can, is blocked again with
                                        // "ScheduledTaskMsg16". Because that message is set, the
                                        // status check in finally is skipped.
                                        this.setBlocked(true);
                                        this.failed= true;
                                        this.allowExecute = false;
                                        this.allowClose = false;
                                        this.allowAppend = false;
                                        this.errorMessage = "ScheduledTaskMsg16";
                                    }
                                }
                            }
                        }
                        else            
                            if         (   this.licenseType.equals("21")
                                                || this.licenseType.equals("22")
                                                )
                            {
                                // Reached in server mode, or for type "24" on any host. Types 21
                                // and 22 are accepted here, and 22 also gets allowPath.
                                this.allowExecute = true;
                                this.allowClose = true;
                                this.allowAppend = true;
                                if (this.licenseType.equals("22")) this.setAllowPath(true);
                            }
                            else        
                            {
                                // Type "24" is accepted and gets allowPath.
                                if     (       this.licenseType.equals("24" )
                                                )
                                {
                                    this.allowExecute = true;
                                    this.allowClose = true;
                                    this.allowAppend = true;
                                    this.setAllowPath(true);
                                }
                                else
                                {
                                    // Any other type in server mode is rejected. For example, type
                                    // "8" on a server OS ends here with "errorLicenciaServidor",
                                    // and allowServer is cleared as well.
                                    this.setBlocked(true);
                                    this.failed = true;
                                    this.setErrorMessage("errorLicenciaServidor");
                                    this.allowExecute = false;
                                    this.allowClose= false;
                                    this.allowAppend= false;
                                    this.allowServer= false;
                                }
                            }
                    }
                    else
                        this.failed = true;
                }
                else
                    this.failed = true;
            }
            else
                this.setBlocked(true);
        }
        catch(Exception e)
        {
            // Any failure while decrypting or checking leaves blocked as it was at that moment and
            // marks the license failed.
            this.failed = true;
        }
        finally
        {
            // Runs after every outcome, including an exception, but only when the license is still
            // blocked and no error key has been set.
            if     (       this.isBlocked() && this.errorMessage.isEmpty()                                       )
            {
                String                                                      status                   = "";
                // Each result string is compared in turn, and the first match decides which flags
                // and message keys change.
                status  = AppUtils.checkStatus(0, false);
                // "excedido" sets allowDelete and the max-files message.
                if     (       status.contentEquals("excedido")                                                                     )
                {
                    this.setAllowDelete(true);
                    this.setErrorMessage("msgMaxFilesReached");
                }
                else
                {
                    // "excedidoSegundaVuelta" sets allowDelete and shared, plus its own message
                    // key.
                    if     (       status.contentEquals("excedidoSegundaVuelta")                                                        )
                    {
                        this.setAllowDelete(true);
                        this.setShared(true);
                        this.setErrorMessage("msgTrialSegundaVuelta");
                    }
                    else
                    {
                        // "errorRutaTemporal" only clears allowWrite and sets no message.
                        if     (       status.contentEquals("errorRutaTemporal")                                                            )
                            this.setAllowWrite(false);
                        else
                        {
                            // "errorCreacionFicherosTemporales" only clears allowRename and sets
                            // no message.
                            if     (       status.contentEquals("errorCreacionFicherosTemporales")                                              )
                                this.setAllowRename(false);
                            else
                            {
                                // Any result other than the names above and other than "correcto"
                                // sets allowMove and the tampered-files message key; "correcto"
                                // changes nothing.
                                if         (!status.contentEquals("correcto")                                                                   )
                                {
                                    this.setAllowMove(true);
                                    this.setErrorMessage("msgFicherosTmpManipulados");
                                }

                            }

                        }

                    }

                }

            }
        }
    }
    
    /**
     * True until validateLicense accepts a key, and true again after a rejected type.
     */
    public final boolean isBlocked ()
    {
        return (this.blocked);
    }

    public final void setBlocked (boolean blocked)
    {
        this.blocked = blocked;
    }

    /**
     * Can be true while blocked is false only if validation throws after unblocking.
     */
    public final boolean isFailed ()
    {
        return (this.failed);
    }

    public final void setFailed (boolean failed)
    {
        this.failed = failed;
    }

    /**
     * Returns a message key such as "ScheduledTaskMsg16", or an empty string when no error key was
     * set.
     */
    public final String getErrorMessage ()
    {
        return (this.errorMessage);
    }

    public final void setErrorMessage (String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public final boolean isAllowWrite ()
    {
        return (this.allowWrite);
    }

    public final void setAllowWrite (boolean allowWrite)
    {
        this.allowWrite = allowWrite;
    }

    public final boolean isAllowDelete ()
    {
        return (this.allowDelete);
    }

    public final void setAllowDelete (boolean allowDelete)
    {
        this.allowDelete = allowDelete;
    }

    public final boolean isAllowRename ()
    {
        return (this.allowRename);
    }

    public final void setAllowRename (boolean allowRename)
    {
        this.allowRename = allowRename;
    }

    public final boolean isAllowMove ()
    {
        return (this.allowMove);
    }

    public final void setAllowMove (boolean allowMove)
    {
        this.allowMove = allowMove;
    }

    public final boolean isShared ()
    {
        return (this.shared);
    }

    public final void setShared (boolean shared)
    {
        this.shared = shared;
    }

    /**
     * Same value as the public installDir field.
     */
    public final String getInstallDir ()
    {
        return (this.installDir);
    }

    public final boolean isAllowSave ()
    {
        return (this.allowSave);
    }

    public final void setAllowSave (boolean allowSave)
    {
        this.allowSave = allowSave;
    }

    public final boolean isNotifyUser ()
    {
        return (this.notifyUser);
    }

    public final void setNotifyUser (boolean notifyUser)
    {
        this.notifyUser = notifyUser;
    }

    /**
     * Returns the type as parsed from the activation code, e.g. "21", or "8" after the
     * leading-zero rule.
     */
    public final String getLicenseType ()
    {
        return (this.licenseType);
    }

    public final void setLicenseType (String licenseType)
    {
        this.licenseType = licenseType;
    }

    public final String getProxyServer ()
    {
        return (this.proxyServer);
    }

    public final String getProxyPort ()
    {
        return (this.proxyPort);
    }

    public final String getProxyUser ()
    {
        return (this.proxyUser);
    }

    public final String getProxyPassword ()
    {
        return (this.proxyPassword);
    }

    /**
     * installDir/zLib/tool, with an ".exe" suffix on Windows.
     */
    public final String getToolPath ()
    {
        return (this.toolPath);
    }

    /**
     * After validation, on Windows this reflects AppUtils.getOsName; elsewhere it reflects the
     * os.name read at load.
     */
    public final boolean isServerMode ()
    {
        return (this.serverMode);
    }

    public final void setServerMode (boolean serverMode)
    {
        this.serverMode = serverMode;
    }

    public final boolean isAllowPath ()
    {
        return (this.allowPath);
    }

    public final void setAllowPath (boolean allowPath)
    {
        this.allowPath = allowPath;
    }

    public final String getCustomName ()
    {
        return (this.customName);
    }

    public final void setCustomName (String customName)
    {
        this.customName = customName;
    }

    public final boolean isAllowSocket ()
    {
        return (this.allowSocket);
    }

    public final void setAllowSocket (boolean allowSocket)
    {
        this.allowSocket = allowSocket;
    }

    public final boolean isInitialized ()
    {
        return (this.initialized);
    }

    public final void setInitialized (boolean initialized)
    {
        this.initialized = initialized;
    }

    public final boolean isWindowsHost ()
    {
        return (this.windowsHost);
    }

    public final boolean isAllowOut ()
    {
        return (this.allowOut);
    }

    public final void setAllowOut (boolean allowOut)
    {
        this.allowOut = allowOut;
    }

    public final boolean isAllowParseFloat ()
    {
        return (this.allowParseFloat);
    }

    public final void setAllowParseFloat (boolean allowParseFloat)
    {
        this.allowParseFloat = allowParseFloat;
    }

    public final boolean isAllowParseInt ()
    {
        return this.allowParseInt;
    }

    public final void setAllowParseInt (boolean allowParseInt)
    {
        this.allowParseInt = allowParseInt;
    }

    public final boolean isAllowConnect ()
    {
        return this.allowConnect;
    }

    public final void setAllowConnect (boolean allowConnect)
    {
        this.allowConnect = allowConnect;
    }

    /**
     * True when prevMetadataSave is "yes" or "true", or when a dashboard URL was configured.
     */
    public final boolean isTraceEnabled ()
    {
        return (this.traceEnabled);
    }

    public final String getLogFilePath ()
    {
        return (this.logFilePath);
    }

    /**
     * Already converted from the configured KB, e.g. 51200 by default.
     */
    public final long getLogSizeBytes ()
    {
        return (this.logSizeBytes);
    }

    public final boolean isAllowReadLine ()
    {
        return (this.allowReadLine);
    }

    public final String getDataPath ()
    {
        return (this.dataPath);
    }

    public final void setDataPath (String dataPath)
    {
        this.dataPath = dataPath;
    }

    public final boolean isUseTemplates ()
    {
        return useTemplates;
    }

    public final int getTemplateInterval ()
    {
        return (this.templateInterval);
    }

    public final int getLogInterval ()
    {
        return (this.logInterval);
    }

    public final String getDashboardUrl ()
    {
        return (this.dashboardUrl);
    }

    public final Boolean getTraceFlag ()
    {
        return (this.traceFlag);
    }

    public final void setTraceFlag (Boolean traceFlag)
    {
        this.traceFlag = traceFlag;
    }

    public final Boolean getNotifyFlag ()
    {
        return (this.notifyFlag);
    }

    public final void setNotifyFlag (Boolean notifyFlag)
    {
        this.notifyFlag = notifyFlag;
    }

    public final Boolean getLdapFlag ()
    {
        return (this.ldapFlag);
    }

    public final void setLdapFlag (Boolean ldapFlag)
    {
        this.ldapFlag = ldapFlag;
    }

    public final String getTertiaryCode ()
    {
        return this.tertiaryCode;
    }

    public final boolean isAllowTitle ()
    {
        return this.allowTitle;
    }

    public final void setAllowTitle (boolean allowTitle)
    {
        this.allowTitle = allowTitle;
    }

    public final long getFlushIntervalMs ()
    {
        return this.flushIntervalMs;
    }

    public final void setFlushIntervalMs (long flushIntervalMs)
    {
        this.flushIntervalMs = flushIntervalMs;
    }

    public final String getPythonPath ()
    {
        return pythonPath;
    }

    public final String getComputerName ()
    {
        return computerName;
    }

    public final Boolean getNfsMonitoring ()
    {
        return nfsMonitoring;
    }

    public final String[] getDlpTagLabels ()
    {
        return this.dlpTagLabels;
    }

    public final boolean isAllowSsl ()
    {
        return this.allowSsl;
    }

    public final void setAllowSsl (boolean allowSsl)
    {
        this.allowSsl = allowSsl;
    }

    /**
     * Built from installDir and a fixed jar file name, without checking that the file exists.
     */
    public final String getJarPath ()
    {
        return (this.installDir + File.separator + "MetaCleanCL.jar");
    }

    public final int getProcessedCount ()
    {
        return (this.processedCount);
    }

    public final void setProcessedCount (int processedCount)
    {
        this.processedCount = processedCount;
    }

    /**
     * False both for an unset label list and for an empty array.
     */
    public final boolean isDlpEnabled ()
    {
        return (this.dlpTagLabels != null && this.dlpTagLabels.length > 0);
    }

    /**
     * Despite its name, this stores the value in allowProperty, which no getter in this class
     * returns.
     */
    public final void setSearchMatched (boolean allowProperty)
    {
        this.allowProperty = allowProperty;
    }

    /**
     * Returns allowExecute, which is true unless validateLicense rejected the license type.
     */
    public final boolean isFullClean ()
    {
        return (this.allowExecute);
    }

    /**
     * Returns allowClose, which follows the same accept and reject rules as allowExecute.
     */
    public final boolean isOfficeEnabled ()
    {
        return (this.allowClose);
    }

    /**
     * Returns allowAppend, which follows the same accept and reject rules as allowExecute.
     */
    public final boolean isOpenXmlEnabled ()
    {
        return (this.allowAppend);
    }

    /**
     * Returns allowContent, which keeps its starting value of true.
     */
    public final boolean isAuditEnabled ()
    {
        return (this.allowContent);
    }

    /**
     * Returns allowServer, which is cleared only by the server-license rejection branch.
     */
    public final boolean isTrackedChangesCleanEnabled ()
    {
        return (this.allowServer);
    }

}
