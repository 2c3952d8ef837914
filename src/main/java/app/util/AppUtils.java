/*
 * Provides the shared routines of the command-line cleaner. It turns arguments into the option map
 * read by MetaCleanCL, keeps a signed trial counter, checks activation codes and replaces the
 * installed jar with a downloaded update. It also lists and extracts input files, stamps processed
 * files through their file times, filters documents by metadata searches, reads the monitoring
 * configuration, and writes and uploads metadata logs. Most methods read or change shared static
 * state on MetaCleanCL (license, bundle, loggers, temporary folders). Outcomes are reported as
 * strings, either "correcto" or a bundle key or message, instead of exceptions.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import com.lowagie.text.pdf.PdfDate;

import app.model.CleanReport;
import app.model.FileMetadata;
import logging.LogFormatter;
import view.MetaCleanCL;

/**
 * Utilidades comunes de MetaClean Command Line.
 */
public final class AppUtils {

    // Formato de las fechas de las plantillas y de los metadatos mostrados
    public static final String DATE_FORMAT = "dd/MM/yyyy, HH:mm:ss";

    // Ficheros que se pueden procesar en la versión de prueba
    public static final int TRIAL_FILES = 50;

    // Separador de los ficheros de la opción -f
    public static final String FILE_SEPARATOR = ":>separador:::";

    // Última versión de MetaClean Command Line publicada por el fabricante
    private static final String UPDATE_URL = "https://www.vendor.example/metaclean/MetaCleanCL.jar";

    private AppUtils() { }

    // ------------------------------------------------------------------------------------------------
    // Opciones de la línea de comandos
    // ------------------------------------------------------------------------------------------------

    /**
     * Convierte los argumentos de la línea de comandos en las claves que lee MetaCleanCL.
     * Un uso incorrecto deja una única entrada "error" con el mensaje.
     */
    public static final HashMap parseArgs(String[] args, ResourceBundle bundle) {
        // Flags are stored as the string "true", and value options as the raw text that follows
        // them. The caller reads the map by these key names.
        HashMap options = new HashMap(30);
        if (args == null || args.length == 0) {
            options.put("help", "true");
            return options;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Options match case-insensitively, so "-watchDir" and "-WATCHDIR" both select the
            // same case; the original text is kept for messages.
            String opt = arg.toLowerCase();
            // The next argument counts as a value only if it does not start with "-", so a value
            // beginning with a dash reads as missing. The value is looked up for every argument
            // but consumed only by the options that break out of the switch.
            String value = (i + 1 < args.length && !args[i + 1].startsWith("-")) ? args[i + 1] : null;
            String key = null;
            switch (opt) {
                case "-help": options.put("help", "true"); continue;
                case "-v": options.put("version", "true"); continue;
                case "-metacleanid": options.put("MetaCleanID", "true"); continue;
                case "-r": options.put("recursive", "true"); continue;
                case "-sendmetadata": options.put("sendMetadata", "true"); continue;
                // Unlike the other flags, this one changes the license state while the arguments
                // are still being parsed, even if a later argument ends in an error.
                case "-syncmixed": MetaCleanCL.license.setAllowConnect(true); options.put("syncMixed", "true"); continue;
                // Accepted and ignored, taking no value; a following non-dash argument is then
                // read as an option and rejected by the default case.
                case "-mailfiles": continue;
                case "-updatemetaclean":
                    // The same key holds either a user message (blocked license or empty tertiary
                    // code) or the install folder to update. The caller tells the two apart by the
                    // value.
                    options.put("updateMetaClean", (MetaCleanCL.license.isBlocked() || MetaCleanCL.license.getTertiaryCode().isEmpty())
                            ? bundle.getString("msgUpdateNoSuscripcion") + " (-updateMetaClean)" + System.lineSeparator()
                            : MetaCleanCL.license.getInstallDir());
                    continue;
                case "-f":
                    StringBuilder files = new StringBuilder();
                    // Greedy: every following argument up to the next one starting with "-" is a
                    // file. For example, "-f a.doc b.pdf -r" stores "a.doc" FILE_SEPARATOR
                    // "b.pdf", and "-r" is then handled on the next loop turn.
                    while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                        files.append(files.length() > 0 ? FILE_SEPARATOR : "").append(args[++i]);
                    }
                    if (files.length() == 0) {
                        return error(bundle.getString("ScheduledTaskMsg5").replace("XXX", arg));
                    }
                    options.put("inputFiles", files.toString());
                    continue;
                case "-d": key = "inputDirectory"; break;
                case "-watchdir": key = "inputWatchDir"; break;
                case "-type": key = "type"; break;
                case "-search": key = "metaSearch"; break;
                case "-metadata": key = "metadata"; break;
                case "-fileexp": key = "fileExport"; break;
                case "-o": key = "outputDirectory"; break;
                case "-log": key = "log"; break;
                case "-logsize": key = "logSize"; break;
                case "-preprocess": key = "preprocess"; break;
                case "-protectpdfsigned": key = "ProtectMetadatosPDFSigned"; break;
                case "-activate": key = "codActivacion"; break;
                default:
                    return error(bundle.getString("ScheduledTaskMsg4").replace("XXX", arg));
            }
            if (value == null) {
                return error(bundle.getString("ScheduledTaskMsg5").replace("XXX", arg));
            }
            // Skips the value just consumed so the loop does not treat it as an option. A repeated
            // option overwrites the earlier value in the map.
            i++;
            // "-watchDir sync" does not name a folder; it switches to the sync.properties file in
            // the install folder, stored under configSync instead of inputWatchDir.
            if (key.equals("inputWatchDir") && value.equalsIgnoreCase("sync")) {
                options.put("configSync", MetaCleanCL.license.getInstallDir() + File.separator + "sync.properties");
            } else {
                options.put(key, value);
            }
        }

        // Combinaciones que la ayuda no permite
        String[][] excluded = {{"inputDirectory", "inputFiles", "-d", "-f"}, {"inputDirectory", "inputWatchDir", "-d", "-watchDir"},
            {"inputDirectory", "configSync", "-d", "-watchDir"}, {"inputFiles", "inputWatchDir", "-f", "-watchDir"},
            {"inputFiles", "configSync", "-f", "-watchDir"}, {"inputFiles", "recursive", "-f", "-r"}, {"inputFiles", "type", "-f", "-type"}};
        // Each row holds two keys that must not appear together, then the option names shown in
        // the message. configSync rows report "-watchDir" because that key comes from "-watchDir
        // sync".
        for (String[] pair : excluded) {
            if (options.containsKey(pair[0]) && options.containsKey(pair[1])) {
                return error(bundle.getString("ScheduledTaskMsg6").replace("XXX", pair[2]).replace("YYY", pair[3]));
            }
        }
        // Fuera de las opciones que no procesan ficheros, se necesita -f, -d o -watchDir
        boolean required = true;
        for (String key : new String[] {"inputFiles", "inputDirectory", "inputWatchDir", "configSync", "help", "version", "MetaCleanID",
                "codActivacion", "sendMetadata", "updateMetaClean"}) {
            // required stays true only if none of these keys is present. For example, "-v" alone
            // passes, while "-o out" alone fails.
            required = required && !options.containsKey(key);
        }
        if (required) {
            return error(bundle.getString("ScheduledTaskMsg9"));
        }
        String action = (String) options.get("metadata");
        if (action != null) {
            String lower = action.toLowerCase();
            // Accepted actions are remove, export, view and template-N with digits; after
            // lowercasing, "Template-3" passes but "template-" does not.
            if (!lower.matches("template-\\d+") && !lower.equals("remove") && !lower.equals("export") && !lower.equals("view")) {
                return error(bundle.getString("ScheduledTaskMsg7").replace("XXX", action));
            }
            if (lower.equals("export") && !options.containsKey("fileExport")) {
                return error(bundle.getString("ScheduledTaskMsg8"));
            }
        }
        if (options.containsKey("logSize") && !isInteger((String) options.get("logSize"))) {
            return error(bundle.getString("ScheduledTaskMsg4").replace("XXX", "-logSize " + options.get("logSize")));
        }

        // Proceso por lotes: -d, o -watchDir con preproceso de los ficheros existentes
        MetaCleanCL.license.setAllowSocket(options.containsKey("inputDirectory") ||
                "true".equalsIgnoreCase((String) options.get("preprocess")));

        // Fichero de log de la ejecución (5 ficheros rotativos de -logSize Mb)
        if (options.containsKey("log")) {
            String log = (String) options.get("log");
            // The size is in megabytes, default 1. For example, "-logSize 3" gives 3 * 1024 * 1024
            // = 3145728 bytes per file.
            int size = options.containsKey("logSize") ? Integer.parseInt((String) options.get("logSize")) : 1;
            // "/var/log/mc.log" becomes the pattern "/var/log/mc_%g.log", so the handler appends
            // to mc_0.log through mc_4.log and rotates among the five.
            String base = org.apache.commons.io.FilenameUtils.removeExtension(log);
            try {
                new File(log).getAbsoluteFile().getParentFile().mkdirs();
                MetaCleanCL.logFileHandler = new FileHandler(base + "_%g.log", size * 1024L * 1024L, 5, true);
                MetaCleanCL.logFileHandler.setFormatter(new LogFormatter());
                // Once the file handler is attached, scheduler records no longer go to the parent
                // handlers as well.
                MetaCleanCL.schedulerLogger.setUseParentHandlers(false);
                MetaCleanCL.schedulerLogger.addHandler(MetaCleanCL.logFileHandler);
            } catch (IOException e) {
                return error("Error in log file creation: " + e.getMessage());
            }
        }
        return options;
    }

    /**
     * An error result holds only the "error" key, so the caller can test for it before reading any
     * other option.
     */
    private static HashMap error(String message) {
        HashMap options = new HashMap(1);
        options.put("error", message);
        return options;
    }

    // ------------------------------------------------------------------------------------------------
    // Licencia y versión de prueba
    // ------------------------------------------------------------------------------------------------

    /**
     * Estado de la versión de prueba: correcto, excedido, excedidoSegundaVuelta,
     * errorCreacionFicherosTemporales (el contador no se puede escribir) o manipulado. Con add suma count ficheros
     * al contador, que se guarda en el directorio temporal y, como copia, en la carpeta activation de la instalación.
     */
    public static final synchronized String checkStatus(int count, boolean add) {
        // The counter lives in the temporary folder and is mirrored in the install folder's
        // activation folder, so deleting one copy does not reset the count.
        File counter = new File(System.getProperty("java.io.tmpdir"), ".metaCleanCL.trial");
        File copy = new File(installFolder(), "activation" + File.separator + ".metaCleanCL.trial");
        try {
            // With neither file present the trial starts fresh at 0 in both places.
            if (!counter.exists() && !copy.exists()) {
                writeCounter(counter, copy, 0);
            } else if (!counter.exists()) {
                // Contador temporal borrado: se recupera la copia, salvo que la prueba ya se hubiera agotado
                Integer previous = readCounter(copy);
                if (previous == null) {
                    return "manipulado";
                }
                // A missing temporary counter with an exhausted copy is not restored. Each later
                // call therefore keeps returning excedidoSegundaVuelta.
                if (previous >= TRIAL_FILES) {
                    return "excedidoSegundaVuelta";
                }
                writeCounter(counter, copy, previous);
            }
        } catch (IOException e) {
            return "errorCreacionFicherosTemporales";
        }
        // Cuenta la mayor de las dos copias; una copia ilegible o con la firma cambiada es una manipulación
        Integer files = readCounter(counter);
        // A missing copy counts as 0, while an unreadable one, or one with a changed signature,
        // gives null.
        Integer saved = copy.exists() ? readCounter(copy) : Integer.valueOf(0);
        if (files == null || saved == null) {
            return "manipulado";
        }
        // The higher count wins. With a temporary count of 30 and a copy of 12, files becomes 30,
        // which differs from saved, so both files are rewritten to 30 below even when add is
        // false.
        files = Math.max(files, saved);
        // Writability is only required while files can still be counted; past the limit the
        // counter is no longer updated on add.
        if (files < TRIAL_FILES && !counter.canWrite()) {
            return "errorCreacionFicherosTemporales";
        }
        // Parsed as (add && count > 0) || files differs from saved: a write happens either to add
        // files or to bring both copies back in step.
        if (add && count > 0 || !files.equals(saved)) {
            files += add ? count : 0;
            try {
                writeCounter(counter, copy, files);
            } catch (IOException e) {
                return "errorCreacionFicherosTemporales";
            }
        }
        // For example, 48 counted plus 5 added stores 53 and returns excedido, since the count is
        // written even past TRIAL_FILES.
        return files >= TRIAL_FILES ? "excedido" : "correcto";
    }

    // Carpeta de instalación (la licencia aún no existe mientras se valida)
    private static File installFolder() {
        try {
            // The code source is the jar when running from one, so its folder is used; when
            // running from a class folder, that folder itself is used. Any failure falls back to
            // the current folder.
            File code = new File(AppUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return code.isFile() ? code.getParentFile() : code;
        } catch (Exception e) {
            return new File(".");
        }
    }

    /**
     * Contabiliza ficheros procesados en la versión de prueba.
     */
    public static final String logCount(int count, boolean reset) {
        // Always adds count to the trial counter; the reset argument is not read here.
        String status = checkStatus(count, true);
        // Both "excedido" and "excedidoSegundaVuelta" start with "excedido"; only the second sets
        // the shared flag.
        if (status.startsWith("excedido")) {
            MetaCleanCL.maxFilesReached = true;
            MetaCleanCL.license.setAllowDelete(true);
            MetaCleanCL.license.setShared(status.contentEquals("excedidoSegundaVuelta"));
        }
        return status;
    }

    private static void writeCounter(File counter, File copy, int files) throws IOException {
        // Stored as "N:signature", for example "12:" followed by the hex of the hash for 12,
        // identically in both files.
        String text = files + ":" + sign(files);
        FileUtils.writeStringToFile(counter, text, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(copy, text, StandardCharsets.UTF_8);
    }

    private static Integer readCounter(File file) {
        try {
            String[] parts = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim().split(":");
            int files = Integer.parseInt(parts[0]);
            // Valid only with exactly two parts and a signature equal to the one recomputed for
            // the parsed number. A parse error or a missing file also gives null through the
            // catch.
            return (parts.length == 2 && parts[1].equals(sign(files))) ? files : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sign(int files) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hash covers the count, the host name and a fixed suffix. The same counter text
            // copied to a host with another name no longer verifies there.
            return Hex.encodeHexString(digest.digest((files + "@" + getHostName() + "#MetaCleanCL").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Código de identificación de la instalación, a partir del nombre del equipo.
     */
    public static final String metaCleanId() {
        return AesStringCipher.encrypt(MetaCleanCL.license.getComputerName());
    }

    /**
     * Comprueba un código de activación y lo guarda si es de este equipo.
     */
    public static final String activationMessage(String code) {
        // Only the text before "addNode" is decoded, but the whole code, suffix included, is what
        // gets saved below.
        String decoded = decodeActivation(code.split("addNode")[0]);
        if (decoded == null || decoded.length() < 8) {
            return MetaCleanCL.bundle.getString("cadenaActivacionIncorrecta");
        }
        String type = decoded.substring(decoded.length() - 2);
        // The last two characters are the type. With type "99", 14 characters are cut instead of
        // 2: a 30-character decoded text ending in "99" leaves its first 16 characters to decode
        // again.
        String part = decoded.substring(0, decoded.length() - (type.endsWith("99") ? 14 : 2));
        String key = decodeActivation(part);
        if (key == null || !key.contains(MetaCleanCL.license.getComputerName())) {
            return MetaCleanCL.bundle.getString("cadenaActivacionDeOtroEquipo");
        }
        File activation = new File(MetaCleanCL.license.getInstallDir() + File.separator + "activation" + File.separator + "activation.key");
        try {
            List<String> lines = new ArrayList<String>();
            // Every line is kept except those starting with "activationCode=", which are replaced
            // by the new code. The file is read and written as ISO-8859-1.
            for (String line : FileUtils.readLines(activation, StandardCharsets.ISO_8859_1)) {
                lines.add(line.startsWith("activationCode=") ? "activationCode=" + code : line);
            }
            FileUtils.writeLines(activation, "ISO-8859-1", lines);
        } catch (IOException e) {
            return MetaCleanCL.bundle.getString("errorGuardarActivacion").replace("XXX", e.getMessage());
        }
        return MetaCleanCL.bundle.getString("licenciaActivada");
    }

    private static String decodeActivation(String code) {
        // AesStringCipher is tried first, and the PBE cipher only if that returns null. Any
        // exception from the second attempt also yields null.
        String text = AesStringCipher.decrypt(code);
        if (text == null) {
            try {
                text = new PbeCipher("<PBE_PASSWORD>").decrypt(code);
            } catch (Exception e) {
                text = null;
            }
        }
        return text;
    }

    /**
     * Código de suscripción (fecha de fin aaaa-MM-dd) todavía vigente.
     */
    public static final boolean isValidCode(String code) {
        try {
            // Non-lenient, so an impossible day such as the 30th of February is rejected. The
            // parsed date is midnight at the start of that day, so the code stops being valid once
            // that day begins.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return !format.parse(code.trim()).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    public static final String getHostName() {
        try {
            // UnknownHostException is an IOException, so a failed lookup also falls through to
            // /etc/hostname and then to "localhost".
            String name = InetAddress.getLocalHost().getHostName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        } catch (IOException e) {
            // se intenta con /etc/hostname
        }
        try {
            return FileUtils.readFileToString(new File("/etc/hostname"), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "localhost";
        }
    }

    public static final String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * Plataforma con los ficheros de plantillas en ISO-8859-1 (y proceso propio de los .avi).
     */
    public static final boolean isLegacyEncoding() {
        return MetaCleanCL.license.isWindowsHost();
    }

    /**
     * Descarga la última versión de MetaCleanCL.jar (del Dashboard si está configurado, si no del fabricante)
     * y sustituye la instalada. Solo se llega aquí con una licencia de suscripción.
     */
    public static final String updateMetaClean(String installDir) {
        String dashboard = MetaCleanCL.license.getDashboardUrl();
        String url = (dashboard != null && dashboard.length() > 8) ? dashboard + "?" + dashboardParameters() + "&updateMetaClean=MetaCleanCL.jar" : UPDATE_URL;
        File jar = new File(installDir, "MetaCleanCL.jar");
        // The download goes to a sibling file, so the installed jar is untouched until every check
        // below has passed.
        File download = new File(installDir, "MetaCleanCL.jar.download");
        try {
            HttpURLConnection connection = openConnection(url);
            if (connection.getResponseCode() != 200) {
                throw new IOException("URL response code: " + connection.getResponseCode() + " URL: " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            connection.disconnect();
            try (JarFile check = new JarFile(download)) {
                if (check.getManifest() == null) {
                    throw new IOException("Not a MetaCleanCL.jar file: " + url);
                }
                //  Cada clase y recurso, leído entero para comprobar su firma, ha de estar firmado como el programa instalado
                java.security.cert.Certificate[] signer = AppUtils.class.getProtectionDomain().getCodeSource().getCertificates();
                for (java.util.jar.JarEntry entry : java.util.Collections.list(check.entries())) {
                    if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                        try (InputStream in = check.getInputStream(entry)) {
                            // JarFile reports an entry's certificates only after the entry has
                            // been read to the end, so each entry is read fully before the
                            // comparison.
                            in.readAllBytes();
                        }
                        if (!java.util.Arrays.equals(entry.getCertificates(), signer)) {
                            throw new IOException("Not signed as the installed MetaCleanCL.jar: " + url);
                        }
                    }
                }
            }
            // Identical content removes the download and reports that nothing changed, instead of
            // rewriting the jar.
            if (jar.isFile() && FileUtils.contentEquals(jar, download)) {
                Files.delete(download.toPath());
                return MetaCleanCL.bundle.getString("msgUpdateSinCambios") + System.lineSeparator();
            }
            Files.move(download.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return MetaCleanCL.bundle.getString("msgUpdateCorrecto").replace("XXX", jar.getPath()) + System.lineSeparator();
        } catch (IOException | SecurityException e) {
            download.delete();
            return MetaCleanCL.bundle.getString("msgUpdateError").replace("XXX", String.valueOf(e.getMessage())) + System.lineSeparator();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Números y fechas
    // ------------------------------------------------------------------------------------------------

    public static final boolean isInteger(String value) {
        return value != null && value.trim().matches("-?\\d+");
    }

    public static final boolean isFloat(String value) {
        // Accepts a dot or a comma as decimal separator, for example "3,5" or "-2.75", with
        // optional surrounding spaces.
        return value != null && value.trim().matches("-?\\d+([.,]\\d+)?");
    }

    /**
     * Tried in this order, and the first pattern that consumes the whole text wins. The English
     * locale set in parseDate lets day and month names parse.
     */
    private static final String[] DATE_PATTERNS = {DATE_FORMAT, "d/M/yyyy, H:m:s", "d/M/yyyy H:m:s", "d/M/yyyy H:m", "d/M/yyyy",
        "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy:MM:dd HH:mm:ss",
        "EEE MMM dd HH:mm:ss zzz yyyy"};

    /**
     * Lee una fecha en cualquiera de los formatos conocidos; null si no hay fecha.
     */
    public static final Calendar parseDate(String value) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(value.trim(), position);
            // Requiring the whole trimmed text to be consumed stops a short pattern such as
            // "d/M/yyyy" from accepting a value that also carries a time.
            if (date != null && position.getIndex() == value.trim().length()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            }
        }
        // Reached only with non-empty text that no pattern matches; an empty or null value returns
        // null above instead.
        throw new ParseException("Unparseable date: " + value, 0);
    }

    /**
     * Fecha con el formato de MetaClean; "" si no hay fecha.
     */
    public static final String formatDate(Calendar date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date.getTime());
    }

    /**
     * Fecha de un metadato con el formato de MetaClean.
     */
    public static final String formatDate(String date) throws ParseException {
        // An empty value gives "" through the null Calendar; unparseable text throws
        // ParseException.
        return formatDate(parseDate(date));
    }

    /**
     * Normaliza una fecha de la plantilla al formato de MetaClean; null si no es una fecha.
     */
    public static final String normalizeDate(String date) {
        try {
            Calendar calendar = parseDate(date);
            // Returns null both for empty input and for unparseable text, so callers can use null
            // as "not a date".
            return calendar == null ? null : formatDate(calendar);
        } catch (ParseException e) {
            return null;
        }
    }

    public static final String formatFiletime(Calendar date) {
        return formatDate(date);
    }

    // ------------------------------------------------------------------------------------------------
    // Ficheros
    // ------------------------------------------------------------------------------------------------

    public static final boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static final boolean hasTemplate(File file) {
        return file.isFile();
    }

    public static final byte[] readFileBytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static final String copyFile(File source, File target) {
        try {
            FileUtils.copyFile(source, target);
            return "correcto";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Estado de un fichero antes de procesarlo: correcto, ficheroNoExiste, ficheroAbierto, ficheroProtegido
     * o "Error: ..." si la comprobación no puede hacerse.
     */
    public static final String checkFileStatus(String path, String mode) {
        File file = new File(path);
        if (!file.exists()) {
            return "ficheroNoExiste";
        }

        // Fichero de bloqueo de LibreOffice (.~lock.NOMBRE#) o de propietario de MS Office (~$...) junto al fichero
        File dir = file.getAbsoluteFile().getParentFile();
        String name = file.getName();
        // base is the position of the last dot, or the name length without one. For example,
        // "informe.docx" gives base 7.
        int base = name.contains(".") ? name.lastIndexOf(".") : name.length();
        // Besides "~$" plus the full name, long names are also checked with the first one or two
        // characters dropped. For "informe.docx" those are "~$nforme.docx" and "~$forme.docx".
        if (new File(dir, ".~lock." + name + "#").exists() || new File(dir, "~$" + name).exists() ||
                (base > 6 && (new File(dir, "~$" + name.substring(1)).exists() || new File(dir, "~$" + name.substring(2)).exists()))) {
            return "ficheroAbierto";
        }

        // Bloqueo de otro programa sobre el propio fichero
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, file.canWrite() ? "rw" : "r")) {
            java.nio.channels.FileLock lock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, !file.canWrite());
            // A null lock means another process holds a conflicting lock.
            // OverlappingFileLockException means this JVM already holds one on the file.
            if (lock == null) {
                return "ficheroAbierto";
            }
            lock.release();
        } catch (java.nio.channels.OverlappingFileLockException e) {
            return "ficheroAbierto";
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        }

        // Documento con contraseña: contenedor OLE2 con el paquete cifrado
        return app.factory.DocumentMetadataFactory.hasEntry(path, "EncryptedPackage") ? "ficheroProtegido" : "correcto";
    }

    /**
     * Número de revisiones de un .xlsx con el control de cambios activo ("0" si no tiene).
     */
    public static final String getRevisionCount(String path) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(path)) {
            java.util.zip.ZipEntry entry = zip.getEntry("xl/revisions/revisionHeaders.xml");
            if (entry == null) {
                return "0";
            }
            String xml = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            // The pattern needs a space, "/" or ">" right after "header", so the enclosing
            // "<headers" element is not counted and only the single header elements are.
            return Long.toString(java.util.regex.Pattern.compile("<(\\w+:)?header[\\s/>]").matcher(xml).results().count());
        } catch (IOException e) {
            return "0";
        }
    }

    /**
     * Pone la copia procesada en lugar del fichero original y comprueba el resultado.
     */
    public static final String replaceFile(String source, String target) {
        File from = new File(source);
        File to = new File(target);
        if (!from.exists()) {
            return "ficheroNoExiste";
        }
        // An empty processed copy is refused so it cannot overwrite the original.
        if (from.length() == 0) {
            return "ficheroVacio";
        }
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
            return "ScheduledTaskMsg14";
        }
        if (to.exists() && !to.canWrite()) {
            return "PermisosEscritura";
        }
        try {
            //  Con sus fechas: las de la plantilla y la marca de procesado aplicadas a la copia
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            // The source is deleted only when the target has the same length, so a short copy
            // leaves both files in place.
            if (to.length() != from.length()) {
                return "error";
            }
            Files.delete(from.toPath());
        } catch (IOException e) {
            return e.getMessage();
        }
        return "correcto";
    }

    /**
     * Termina un fichero limpiado: marca de procesado, el original reemplazado por la copia limpia (o la copia
     * en el directorio de salida), las fechas de la plantilla y el recuento de ficheros procesados.
     */
    public static final String finishFile(FileMetadata metadata, String inputFile, String outputFile, boolean replace) {
        String result = "correcto";
        if (MetaCleanCL.license.isAllowTitle() && metadata.getModificationDateFile() != null && metadata.getModificationDateFile().length() > 10) {
            // Replaces the seconds after the last ":" with 15 (read-only) or 18. For example, a
            // value ending "10:20:33" ends "10:20:15" for a read-only template.
            metadata.setModificationDateFile(metadata.getModificationDateFile().substring(0, metadata.getModificationDateFile().lastIndexOf(":")) + (metadata.isReadOnly() ? ":15" : ":18"));
            result = applyMetadata(metadata, outputFile);
        }
        // With replace, this result overwrites the one from the earlier applyMetadata. With
        // allowTitle, the times already set on the copy travel through replaceFile; otherwise they
        // are applied to the replaced input afterwards.
        if (replace) {
            result = replaceFile(outputFile, inputFile);
            if (result.contains("correcto") && !MetaCleanCL.license.isAllowTitle()) {
                result = applyMetadata(metadata, inputFile);
            }
        } else {
            result = applyMetadata(metadata, outputFile);
        }
        // The processed count grows for every finished file, whatever the result string says.
        MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount() + 1);
        return result;
    }

    /**
     * Aplica al fichero procesado las fechas de fichero de la plantilla (creación, modificación y último acceso).
     */
    public static final String applyMetadata(FileMetadata template, String path) {
        try {
            BasicFileAttributeView view = Files.getFileAttributeView(Paths.get(path), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            Calendar created = template == null ? null : parseDate(template.getCreationDateFile());
            Calendar modified = template == null ? null : parseDate(template.getModificationDateFile());
            Calendar accessed = template == null ? null : parseDate(template.getLastAccessDateFile());
            // setTimes takes modification, access and creation in that order; a null leaves that
            // time unchanged. A null template therefore changes nothing and still returns
            // correcto.
            view.setTimes(modified == null ? null : FileTime.fromMillis(modified.getTimeInMillis()),
                    accessed == null ? null : FileTime.fromMillis(accessed.getTimeInMillis()),
                    created == null ? null : FileTime.fromMillis(created.getTimeInMillis()));
            if (template != null) {
                // Marca de fichero procesado que lee MetaCleanCL.shouldProcessFile: milisegundos .999 (borrado) o .888 (plantilla),
                // o sin fracciones de segundo la hora T12:43:16Z (borrado) o T13:44:17Z (plantilla) del mismo día y los
                // segundos :16 o :17 de la fecha de creación
                long time = Files.getLastModifiedTime(Paths.get(path), LinkOption.NOFOLLOW_LINKS).toMillis() / 1000L * 1000L;
                if (MetaCleanCL.license.isWindowsHost() || MetaCleanCL.license.getNotifyFlag()) {
                    view.setTimes(FileTime.fromMillis(time + (template.isReadOnly() ? 999L : 888L)), null, null);
                } else {
                    long creation = view.readAttributes().creationTime().toMillis() / 60000L * 60000L;
                    // time minus its floorMod by one day is midnight UTC of that day. Adding
                    // 45796000 ms (12 h + 43 min + 16 s) gives 12:43:16, and 49457000 ms gives
                    // 13:44:17. The creation time is cut to the minute, then 16 or 17 seconds are
                    // added.
                    view.setTimes(FileTime.fromMillis(time + (template.isReadOnly() ? 45796000L : 49457000L) - Math.floorMod(time, 86400000L)),
                            null, FileTime.fromMillis(creation + (template.isReadOnly() ? 16000L : 17000L)));
                }
            }
            return "correcto";
        } catch (Exception e) {
            // Any failure, including an unparseable template date from parseDate, becomes the
            // message, or "error" when it has none.
            return e.getMessage() == null ? "error" : e.getMessage();
        }
    }

    /**
     * Valores de la plantilla para un fichero.
     */
    public static final FileMetadata readMetadataFor(FileMetadata template, String path) {
        if (template == null) {
            return null;
        }

        // Copia de la plantilla: lo que cambie al procesar un fichero no pasa al siguiente
        FileMetadata metadata = new FileMetadata();
        try {
            // Shallow copy of every declared instance field: reference fields other than the
            // properties map still point at the template's objects.
            for (java.lang.reflect.Field field : FileMetadata.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(metadata, field.get(template));
                }
            }
        } catch (IllegalAccessException e) {
            // When a field cannot be set, the template itself is returned without the parent name
            // set, so changes to it would reach later files.
            return template;
        }
        // The properties map gets its own copy, so properties added while processing one file do
        // not reach the template.
        metadata.setProperties(new HashMap<String, String>(template.getProperties()));
        metadata.setParentName(path);
        return metadata;
    }

    /**
     * Permisos de un directorio: correcto o el mensaje del permiso que falta.
     */
    public static final String checkDirPermissions(File dir, boolean read, boolean write, boolean execute) {
        if (!dir.isDirectory()) {
            return "ficheroNoExiste";
        }
        // Checks run in order and the first missing permission decides the result.
        if (read && !dir.canRead()) {
            return "PermisosLectura";
        }
        if (write && !dir.canWrite()) {
            return "PermisosEscritura";
        }
        if (execute && !dir.canExecute()) {
            return "PermisosEscritura";
        }
        return "correcto";
    }

    public static final String setPermissions(File file, boolean read, boolean write, boolean execute) {
        // Short-circuits at the first failed change, and any failure reports "PermisosEscritura".
        boolean done = (!read || file.setReadable(true)) && (!write || file.setWritable(true)) && (!execute || file.setExecutable(true));
        return done ? "correcto" : "PermisosEscritura";
    }

    // ------------------------------------------------------------------------------------------------
    // Directorios, tipos de fichero y comprimidos
    // ------------------------------------------------------------------------------------------------

    // Extensiones de los grupos de -type
    private static final String MO_EXTENSIONS = "doc|dot|docx|docm|dotx|dotm|xls|xlt|xlsx|xlsm|xltx|xltm|xlsb|ppt|pot|pptx|pptm|potx|potm|ppsx|ppsm|vsd";
    private static final String OO_EXTENSIONS = "odt|ods|odp";
    private static final String MM_EXTENSIONS = "dcp|exv|gif|hdp|wdp|jxr|jp2|icc|icm|jpf|j2k|jpm|jpx|jpeg|jpg|jpe|mie|mos|mpo|png|jng|mng|psd|psb|thm|tiff|tif|"
            + "vrd|dng|arw|cr2|fff|cs1|erf|iiq|mef|mrw|nef|nrw|orf|pef|raf|raw|rw2|rwl|sr2|srw|x3f|3g2|3gp2|3gp|3gpp|dvb|f4a|f4b|"
            + "f4p|f4v|m4a|m4b|m4p|m4v|mov|qt|mp3|mp4|mqv|qtif|qti|qif|avi";

    /**
     * Extensiones de los grupos de -type (mo, oo, pdf, mm, zip, 7z, rtf) o extensiones sueltas, separadas por "|"
     * (sirve para StringUtils.contains y como alternativa de una expresión regular). Sin tipo: todos los documentos.
     */
    public static final String getAllowedExtensions(String type) {
        // Without a type, zip and 7z are not included, so archives are only picked up when -type
        // names them.
        String types = (type == null || type.trim().isEmpty()) ? "mo,oo,pdf,rtf,mm" : type;
        java.util.Set<String> extensions = new java.util.LinkedHashSet<String>();
        for (String token : types.toLowerCase().split(",")) {
            token = StringUtils.removeStart(token.trim(), ".");
            // Group names expand to their lists; any other token, with a leading dot removed, is
            // taken as a single extension. For example, "mo,.PDF,zip" gives the Office list plus
            // "pdf" and "zip".
            String group = token.equals("mo") ? MO_EXTENSIONS : token.equals("oo") ? OO_EXTENSIONS : token.equals("mm") ? MM_EXTENSIONS : token;
            // An empty token, as in "pdf,,rtf", adds nothing; the LinkedHashSet drops repeats
            // while keeping first-seen order.
            if (!group.isEmpty()) {
                extensions.addAll(java.util.Arrays.asList(group.split("\\|")));
            }
        }
        return String.join("|", extensions);
    }

    /**
     * Ficheros de -f, o de la carpeta de -d/-watchDir (con -r, también de las subcarpetas) de los tipos de -type.
     * Una carpeta entre los ficheros de -f (contenido de un comprimido) se recorre como las de -d.
     */
    public static final String[] expandFiles(HashMap options) {
        boolean files = options.containsKey("inputFiles");
        // Only one source is read: -f first, then -d, then -watchDir. A configSync key alone
        // yields no input.
        String input = (String) (files ? options.get("inputFiles")
                : options.containsKey("inputDirectory") ? options.get("inputDirectory") : options.get("inputWatchDir"));
        List<String> found = new ArrayList<String>();
        if (input == null) {
            return new String[0];
        }
        for (String name : input.split(FILE_SEPARATOR)) {
            // Paths are made absolute and normalized, so the same file given two ways ends up with
            // one spelling.
            File file = new File(name).getAbsoluteFile().toPath().normalize().toFile();
            if (file.isDirectory()) {
                found.addAll(listFiles(file.toPath(), (String) options.get("type"), options.containsKey("recursive")));
            } else if (files) {
                found.add(file.getPath());
            }
        }
        return found.toArray(new String[0]);
    }

    private static List<String> listFiles(final Path root, String type, boolean recursive) {
        final Path tempX = Paths.get(MetaCleanCL.tempZipDir);
        final Path tempXx = Paths.get(MetaCleanCL.tempZipXxDir);

        //  En el contenido de un comprimido valen los tipos de documento pedidos (todos si solo se pidieron zip o 7z)
        if (root.startsWith(tempXx) && type != null) {
            // Removes whole zip or 7z tokens. "pdf,zip" becomes "pdf", while "zip,7z" becomes "",
            // which getAllowedExtensions then treats as all document types.
            type = type.toLowerCase().replaceAll("(^|,)\\s*\\.?(zip|7z)\\s*(?=,|$)", "");
        }
        final List<String> extensions = java.util.Arrays.asList(getAllowedExtensions(type).split("\\|"));
        final List<String> found = new ArrayList<String>();
        try {
            // A depth of 1 visits only the root's direct entries when -r is absent.
            Files.walkFileTree(root, java.util.EnumSet.noneOf(java.nio.file.FileVisitOption.class), recursive ? Integer.MAX_VALUE : 1,
                    new java.nio.file.SimpleFileVisitor<Path>() {
                @Override
                public java.nio.file.FileVisitResult preVisitDirectory(Path dir, java.nio.file.attribute.BasicFileAttributes attrs) {
                    //  Las carpetas temporales de MetaClean no se recorren
                    return !dir.equals(root) && (dir.equals(tempX) || dir.equals(tempXx))
                            ? java.nio.file.FileVisitResult.SKIP_SUBTREE : java.nio.file.FileVisitResult.CONTINUE;
                }

                @Override
                public java.nio.file.FileVisitResult visitFile(Path file, java.nio.file.attribute.BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && extensions.contains(org.apache.commons.io.FilenameUtils.getExtension(file.toString()).toLowerCase())) {
                        found.add(file.toString());
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }

                @Override
                public java.nio.file.FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            MetaCleanCL.logMessage("Searching File Error :::: " + e.getMessage(), "", 2);
        }
        // Sorted so files are processed in a stable order regardless of the order the file system
        // returns them.
        java.util.Collections.sort(found);
        return found;
    }

    /**
     * Extrae cada ZIP/7z de los ficheros de -f, o de la carpeta de -d (con -r, también de las subcarpetas) si -type
     * pide zip o 7z, en una carpeta propia bajo tempZipMCCL_xx: comprimido -> carpeta.
     */
    public static final HashMap findArchives(HashMap options) {
        HashMap extracted = new java.util.LinkedHashMap();
        List<String> archives = new ArrayList<String>();
        if (options.containsKey("inputFiles")) {
            for (String name : ((String) options.get("inputFiles")).split(FILE_SEPARATOR)) {
                String extension = org.apache.commons.io.FilenameUtils.getExtension(name).toLowerCase();
                if ((extension.equals("zip") || extension.equals("7z")) && new File(name).isFile()) {
                    archives.add(new File(name).getAbsoluteFile().toPath().normalize().toString());
                }
            }
        } else {
            // With no -type, both archive kinds are wanted.
            String type = options.get("type") == null ? "zip,7z" : ((String) options.get("type")).toLowerCase();
            // Matches zip or 7z only as whole comma-separated tokens, with optional spaces or a
            // dot. For example, "pdf, .7z" gives "7z", and "zip" gives "zip,".
            String wanted = (type.matches("(.*,)?\\s*\\.?zip\\s*(,.*)?") ? "zip," : "") + (type.matches("(.*,)?\\s*\\.?7z\\s*(,.*)?") ? "7z" : "");
            if (!wanted.isEmpty()) {
                // A copy of the options with only the archive types, so expandFiles returns just
                // archives while the caller's map keeps its own -type.
                HashMap search = new HashMap(options);
                search.put("type", wanted);
                archives.addAll(java.util.Arrays.asList(expandFiles(search)));
            }
        }
        new File(MetaCleanCL.tempZipXxDir).mkdirs();
        for (String archive : archives) {
            File folder = null;
            try {
                // Each archive gets a fresh folder with a unique name, so two archives with the
                // same name cannot mix their contents.
                folder = Files.createTempDirectory(Paths.get(MetaCleanCL.tempZipXxDir), "tempZip_").toFile();
                if (archive.toLowerCase().endsWith(".zip")) {
                    new app.zip.ZipExtractor().extract(archive, folder.getPath(), false);
                } else {
                    app.sevenzip.SevenZipUtil.extractArchive(archive, folder);
                }
                extracted.put(archive, folder.getPath());
            } catch (Exception e) {
                // A failed extraction removes its folder and the archive stays out of the map, so
                // only fully extracted archives are returned.
                FileUtils.deleteQuietly(folder);
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroCorrupto").replace("XXX", archive), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 2);
            }
        }
        return extracted;
    }

    /**
     * Falso si la ruta está en un volumen de red (según /proc/mounts, el punto de montaje más largo que la contiene)
     * o en un volumen extraíble (/media, /run/media). Los NFS se admiten con nfsVolumeMonitoring=yes.
     */
    public static final boolean isLocalDrive(String path) {
        File mounts = new File("/proc/mounts");
        // Without /proc/mounts, as on non-Linux systems, every path counts as local.
        if (!mounts.isFile()) {
            return true;
        }
        try {
            Path target = new File(path).getAbsoluteFile().toPath();
            if (Files.exists(target)) {
                // Symbolic links are resolved when the path exists, so a link into a network mount
                // is judged by its real target.
                target = target.toRealPath();
            }
            String point = "";
            String type = "";
            for (String line : FileUtils.readLines(mounts, StandardCharsets.UTF_8)) {
                String[] fields = line.split(" ");
                // /proc/mounts writes a space in a mount point as "\040". Path.startsWith compares
                // whole path elements, so "/mnt/a" does not match "/mnt/ab". Using ">=" lets a
                // later mount on the same point win.
                if (fields.length > 2 && target.startsWith(fields[1].replace("\\040", " ")) && fields[1].length() >= point.length()) {
                    point = fields[1];
                    type = fields[2];
                }
            }
            if (type.startsWith("nfs") && MetaCleanCL.license.getNfsMonitoring()) {
                return true;
            }
            return !type.matches("nfs4?|cifs|smb3?|smbfs|(fuse\\.)?sshfs|(fuse\\.)?davfs2?|afs|ncpfs|(fuse\\.)?glusterfs|ceph")
                    && !target.startsWith("/media") && !target.startsWith("/run/media");
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Lee metasearch-N.properties (claves de las plantillas): los valores que han de tener los metadatos de un fichero.
     * Si no puede leerse queda marcada (dirty) con el mensaje en getOriginalName().
     */
    public static final FileMetadata loadSearch(String name) {
        FileMetadata search = new FileMetadata();
        // A bare name is read from the install folder: "metasearch-2" becomes that folder plus
        // "metasearch-2.properties".
        String path = name.endsWith(".properties") ? name : MetaCleanCL.license.getInstallDir() + File.separator + name + ".properties";
        java.util.Properties props = new java.util.Properties();
        try (java.io.InputStream stream = new java.io.FileInputStream(path)) {
            props.load(new java.io.InputStreamReader(stream, isLegacyEncoding() ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        } catch (IOException e) {
            search.setDirty(true);
            search.setOriginalName(MetaCleanCL.bundle.getString("ScheduledTaskMsg13").replace("XXX", MetaCleanCL.license.getInstallDir()).replace("YYY", path));
            return search;
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            String lower = key.toLowerCase();
            // Empty values add no criterion, and keys ending in "datefile" are skipped because
            // file times are not searched.
            if (value.isEmpty() || lower.endsWith("datefile")) {
                //  Sin valor no se filtra; las fechas del fichero no son metadatos del documento
                continue;
            }
            // Any key ending in "date" must parse as a date, and the two numeric keys must be
            // integers. The first bad key marks the search dirty and stops reading.
            if ((lower.endsWith("date") && normalizeDate(value) == null) ||
                    ((lower.equals("revisionnumber") || lower.equals("editiontotaltime")) && !isInteger(value))) {
                search.setDirty(true);
                search.setOriginalName(MetaCleanCL.bundle.getString("ScheduledTaskMsg19").replace("XXX", key));
                return search;
            }
            switch (lower) {
                case "title": search.setTitle(value); break;
                case "subject": search.setSubject(value); break;
                case "author": search.setAuthor(value); break;
                case "keywords": search.setKeywords(value); break;
                case "creationdate": search.setCreateDateTime(normalizeDate(value)); break;
                case "modificationdate": search.setLastSaveDateTime(normalizeDate(value)); break;
                case "lastprinteddate": search.setLastPrinted(normalizeDate(value)); break;
                case "lastmodifiedby": search.setLastAuthor(value); break;
                case "revisionnumber": search.setRevNumber(value); break;
                // Keys are paired with setters by position in the shared layout, not by name.
                // searchValues and metadataRecord read the same fields, so changing a pairing here
                // means changing both.
                case "comments": search.setOwnerName(value); break;
                case "lastprintedby": search.setComment(value); break;
                case "category": search.setCategory(value); break;
                case "company": search.setCompany(value); break;
                case "manager": search.setManager(value); break;
                case "template": search.setTemplate(value); break;
                case "contenttype": search.setContentType(value); break;
                case "editiontotaltime": search.setEditTime(Long.parseLong(value)); break;
                case "application": search.setApplicationName(value); break;
                case "producer": search.setProducer(value); break;
                case "creator": search.setDisplayName(value); break;
                case "status": search.setStatusText(value); break;
                // Any other key becomes a custom property criterion, keeping its original case.
                default: search.getProperties().put(key, value);
            }
        }
        return search;
    }

    /**
     * Un fichero coincide si sus metadatos contienen (sin distinguir mayúsculas) cada valor de la búsqueda.
     */
    public static final boolean matchesSearch(FileMetadata search, String path) {
        FileMetadata found = readDocumentMetadata(path);
        if (found == null || found.isDirty()) {
            return false;
        }
        // Both arrays come from searchValues, so each index compares the same field. Only the
        // found side decodes PDF dates.
        String[] wanted = searchValues(search, false);
        String[] values = searchValues(found, path.toLowerCase().endsWith(".pdf"));
        for (int i = 0; i < wanted.length; i++) {
            // An empty wanted value is ignored. A null found value never contains anything, so a
            // field missing in the file fails that criterion.
            if (wanted[i] != null && !wanted[i].isEmpty() && !StringUtils.containsIgnoreCase(values[i], wanted[i])) {
                return false;
            }
        }
        for (java.util.Map.Entry<String, String> criterion : search.getProperties().entrySet()) {
            boolean hit = false;
            for (java.util.Map.Entry<String, String> property : found.getProperties().entrySet()) {
                // Each custom criterion needs at least one property whose key matches ignoring
                // case and whose value contains the criterion value.
                hit = hit || (property.getKey().equalsIgnoreCase(criterion.getKey()) && StringUtils.containsIgnoreCase(property.getValue(), criterion.getValue()));
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    //  Valores comparables de los metadatos, en el orden de las claves de las plantillas
    private static String[] searchValues(FileMetadata m, boolean pdf) {
        // A revision of "0" and an edit time of 0 are treated as missing, so they never match or
        // block a criterion.
        return new String[] {m.getTitle(), m.getSubject(), m.getAuthor(), m.getKeywords(), searchDate(m.getCreateDateTime(), pdf),
            searchDate(m.getLastSaveDateTime(), pdf), searchDate(m.getLastPrinted(), pdf), m.getLastAuthor(), "0".equals(m.getRevNumber()) ? null : m.getRevNumber(),
            m.getOwnerName(), m.getComment(), m.getCategory(), m.getCompany(), m.getManager(), m.getTemplate(), m.getContentType(),
            m.getEditTime() > 0 ? Long.toString(m.getEditTime()) : null, m.getApplicationName(), m.getProducer(), m.getDisplayName(), m.getStatusText()};
    }

    private static String searchDate(String date, boolean pdf) {
        if (date == null || date.isEmpty()) {
            return date;
        }
        if (pdf && date.startsWith("D:")) {
            return formatDate(com.lowagie.text.pdf.PdfDate.decode(date));
        }
        String normalized = normalizeDate(date);
        // Text that is not a known date is compared as it stands.
        return normalized == null ? date : normalized;
    }

    //  Metadatos de un documento con los lectores de la opción view
    private static FileMetadata readDocumentMetadata(String path) {
        String extension = org.apache.commons.io.FilenameUtils.getExtension(path).toLowerCase();
        if (extension.matches("docx|docm|dotx|dotm|pptx|pptm|potx|potm|xlsx|xlsm|xltx|xltm|xlsb|ppsm|ppsx")) {
            return app.factory.Office2007MetadataReader.Office2007(path);
        } else if (extension.matches("doc|dot|ppt|pot|xls|xlt|vsd")) {
            return app.factory.DocumentMetadataFactory.create(path);
        } else if (extension.matches("odt|ods|odp")) {
            return app.factory.OdfMetadataReader.readOdfMetadata(path);
        } else if (extension.equals("pdf")) {
            FileMetadata metadata = new FileMetadata();
            metadata.setParentName(path);
            return app.factory.PdfMetadataReader.read(metadata);
        } else if (extension.equals("rtf")) {
            return app.factory.RtfMetadataReader.readRtfMetadata(path);
        }
        // Other types, images included, have no reader here, so matchesSearch treats them as not
        // matching.
        return null;
    }

    // ------------------------------------------------------------------------------------------------
    // Monitorización
    // ------------------------------------------------------------------------------------------------

    /**
     * Lee la configuración de sincronización (sync.properties, modo "leeEntradas"): hasta cinco directorios, cada uno
     * con su tipo, recursividad, acción (remove o template-N) y protección de los PDF firmados, y el fichero de log.
     * Cada fila va en los campos de CleanReport que lee MetaCleanCL.startDirectoryMonitor.
     */
    public static final CleanReport readConfig(String path, String mode) {
        CleanReport config = new CleanReport();
        Properties prop = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(Paths.get(path), isLegacyEncoding() ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8)) {
            prop.load(reader);
        } catch (IOException e) {
            // A missing or unreadable file is only logged; the five rows then come out empty with
            // their default values.
            MetaCleanCL.logMessage("Error reading the monitoring configuration: " + path + " :::: " + e.getMessage(), MetaCleanCL.bundle.getString("SyncLabelDirectorios"), 2);
        }
        String[] dir = new String[5];
        String[] type = new String[5];
        String[] action = new String[5];
        boolean[] recursive = new boolean[5];
        boolean[] protect = new boolean[5];
        for (int i = 0; i < 5; i++) {
            dir[i] = prop.getProperty("directory" + (i + 1), "").trim();
            type[i] = prop.getProperty("type" + (i + 1), "").trim();
            action[i] = prop.getProperty("metadata" + (i + 1), "").trim();
            if (action[i].isEmpty()) {
                action[i] = "remove";
            }
            // Recursion is on only for "yes" or "true", while protection is off only for "no" or
            // "false", so a misspelled value leaves both at their defaults.
            recursive[i] = prop.getProperty("recursive" + (i + 1), "no").trim().toLowerCase().matches("yes|true");
            protect[i] = !prop.getProperty("protectPdfSigned" + (i + 1), "yes").trim().toLowerCase().matches("no|false");
        }
        // Each row is stored in five CleanReport fields whose names do not match their content;
        // MetaCleanCL.startDirectoryMonitor must read exactly these fields for rows 1 to 5.
        config.setInputPath(dir[0]);
        config.setStatusText(type[0]);
        config.setHasErrors(recursive[0]);
        config.setOutputFile(action[0]);
        config.setGpsRemoved(protect[0]);

        config.setOutputDir(dir[1]);
        config.setTimeText(type[1]);
        config.setHasWarnings(recursive[1]);
        config.setBackupFile(action[1]);
        config.setThumbnailRemoved(protect[1]);

        config.setReportPath(dir[2]);
        config.setSizeText(type[2]);
        config.setWasCleaned(recursive[2]);
        config.setTempFile(action[2]);
        config.setMetadataRemoved(protect[2]);

        config.setSourceName(dir[3]);
        config.setLogText(type[3]);
        config.setWasSkipped(recursive[3]);
        config.setSummaryText(action[3]);
        config.setFileFound(protect[3]);

        config.setErrorText(dir[4]);
        config.setTotalText(type[4]);
        config.setWasBackedUp(recursive[4]);
        config.setNotesText(action[4]);
        config.setFileCorrupt(protect[4]);

        // Fichero de log: una ruta relativa parte del directorio de instalación
        String log = prop.getProperty("logFile", "").trim();
        if (!log.isEmpty()) {
            config.setResultText(new File(log).isAbsolute() ? log : MetaCleanCL.license.getInstallDir() + File.separator + log);
        }
        return config;
    }

    /**
     * Verdadero si ya hay otro monitor de MetaClean (-watchDir) en marcha en este equipo; si no, crea la llave
     * activation/monitor.key que marca el monitor en marcha. La borran ActivationKeyTask y MonitorShutdownThread.
     */
    public static final boolean isSyncRunning() {
        List<ProcessHandle> own = new ArrayList<ProcessHandle>();
        // The current process and all its ancestors are left out, so the launcher that started
        // this run is not mistaken for another monitor.
        for (Optional<ProcessHandle> p = Optional.of(ProcessHandle.current()); p.isPresent(); p = p.get().parent()) {
            own.add(p.get());
        }
        boolean running = ProcessHandle.allProcesses().anyMatch(p -> !own.contains(p)
                && p.info().commandLine().orElse("").matches(".*MetaCleanCL.* -watchDir .*"));
        if (!running) {
            try {
                // createNewFile leaves an existing key as it is; a failure is ignored and the
                // method still reports false.
                new File(MetaCleanCL.license.getInstallDir() + File.separator + "activation" + File.separator + "monitor.key").createNewFile();
            } catch (IOException e) {
                // sin llave de monitor
            }
        }
        return running;
    }

    /**
     * inotifywait (paquete inotify-tools) está en el PATH.
     */
    public static final boolean isInotifyAvailable() {
        // Each PATH entry is checked in order for an executable inotifywait; an unset PATH means
        // none is found.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, "inotifywait").canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * El lanzador de exiftool (zLib/tool) existe y se puede ejecutar.
     */
    public static final boolean isExifToolReady() {
        return new File(MetaCleanCL.license.getToolPath()).canExecute();
    }

    /**
     * Comprueba un directorio a monitorizar: "" si existe y se puede leer y escribir, si no el mensaje del problema.
     */
    public static final String checkDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return MetaCleanCL.bundle.getString("watchDirNoExiste").replace("XXX", path);
        }
        if (!dir.canRead() || !dir.canWrite()) {
            return MetaCleanCL.bundle.getString("watchDirPermisosRW").replace("XXX", path);
        }
        return "";
    }

    // ------------------------------------------------------------------------------------------------
    // Registro de metadatos y Dashboard
    // ------------------------------------------------------------------------------------------------

    /**
     * Registra los metadatos encontrados antes de limpiar un fichero.
     */
    public static final void restoreMetadata(FileMetadata metadata, boolean flush) {
        if (MetaCleanCL.license.isTraceEnabled()) {
            writeMetadataLog(metadata, flush);
        }
    }

    /**
     * Registra un fichero multimedia limpiado con exiftool (el tipo de documento llega como extensión).
     */
    public static final void recordFileInfo(FileMetadata metadata, boolean flush) {
        if (metadata.getDocumentType() != null) {
            // For example, "jpg" is logged as "JPG".
            metadata.setDocumentType(metadata.getDocumentType().toUpperCase());
        }
        restoreMetadata(metadata, flush);
    }

    /**
     * Añade al log de metadatos el registro de un fichero (si lo hay) y, con flush o al alcanzar el tamaño
     * máximo, lo pasa a la carpeta de envío al Dashboard con un nombre único.
     */
    public static final synchronized void writeMetadataLog(FileMetadata metadata, boolean flush) {
        File log = new File(MetaCleanCL.license.getLogFilePath());
        try {
            // A record is appended only for a named file. sendMetadata passes an empty
            // FileMetadata to force just the flush below.
            if (metadata.getParentName() != null && !metadata.getParentName().isEmpty()) {
                log.getAbsoluteFile().getParentFile().mkdirs();
                FileUtils.writeStringToFile(log, metadataRecord(metadata), StandardCharsets.UTF_8, true);
            }
            // The log moves when it is non-empty and either a flush was asked for or it has
            // reached the license's size limit.
            if (log.length() > 0 && (flush || log.length() >= MetaCleanCL.license.getLogSizeBytes())) {
                File dir = new File(MetaCleanCL.sendLogDirectory);
                dir.mkdirs();
                String name = "metadata_" + MetaCleanCL.license.getComputerName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
                File target = new File(dir, name + ".log");
                // A name that already exists, such as two flushes in the same millisecond, gets
                // "_1", "_2" and so on appended until it is free.
                for (int i = 1; target.exists(); i++) {
                    target = new File(dir, name + "_" + i + ".log");
                }
                Files.move(log.toPath(), target.toPath());
            }
        } catch (IOException e) {
            MetaCleanCL.logMessage("Error in metadata log file :::: " + log.getPath() + " :::: " + e.getMessage(), "", 5);
        }
    }

    // Registro legible: fichero, fecha, usuario, tipo de documento y los valores no vacíos con sus etiquetas
    private static String metadataRecord(FileMetadata m) {
        ResourceBundle bundle = MetaCleanCL.bundle;
        StringBuilder record = new StringBuilder("---------------------------------------------------------------").append(System.lineSeparator());
        String[][] values = {{"logMetadataFichero", m.getParentName()}, {"logMetadataFecha", formatDate(Calendar.getInstance())},
            {"logMetadataUsuario", MetaCleanCL.license.getDataPath()}, {"logMetadataTipo", m.getDocumentType()},
            {"checkTitulo", m.getTitle()}, {"checkAsunto", m.getSubject()}, {"checkAutor", m.getAuthor()}, {"checkPalabrasClave", m.getKeywords()},
            {"checkboxCreado", logDate(m.getCreateDateTime())}, {"checkboxModificado", logDate(m.getLastSaveDateTime())},
            {"jCheckNRevision", "0".equals(m.getRevNumber()) ? null : m.getRevNumber()}, {"jCheckTipoContenido", m.getContentType()},
            {"jCheckTiempoEdicion", m.getEditTime() > 0L ? Long.toString(m.getEditTime()) : null}, {"checkCreatorTool", m.getApplicationName()},
            {"checkProducerTool", m.getProducer()}, {"jCheckModifiedBy", m.getLastAuthor()}, {"jCheckFechaImpresion", logDate(m.getLastPrinted())},
            {"jCheckImpresoPor", m.getComment()}, {"jCheckComentarios", m.getOwnerName()}, {"jCheckPlantilla", m.getTemplate()},
            {"jCheckCategoria", m.getCategory()}, {"checkCompany", m.getCompany()}, {"checkManager", m.getManager()}, {"jCheckEstatus", m.getStatusText()}};
        for (String[] value : values) {
            // Only fields with text are written; the custom properties below are always written,
            // empty values included.
            if (value[1] != null && !value[1].trim().isEmpty()) {
                record.append(bundle.getString(value[0])).append(" ").append(value[1].trim()).append(System.lineSeparator());
            }
        }
        for (Map.Entry<String, String> entry : m.getProperties().entrySet()) {
            record.append(bundle.getString("jCheckPropPersonalizadas")).append(" ").append(entry.getKey()).append(" = ").append(entry.getValue()).append(System.lineSeparator());
        }
        return record.toString();
    }

    private static String logDate(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Values starting "D:" are decoded as PDF dates whatever the file type; a failed decode
        // keeps the raw text.
        if (value.startsWith("D:")) {
            Calendar date = PdfDate.decode(value);
            return date == null ? value : formatDate(date);
        }
        String date = normalizeDate(value);
        return date == null ? value : date;
    }

    /**
     * Pasa el log actual a la carpeta de envío y envía al Dashboard todos los ficheros pendientes.
     */
    public static final void sendMetadata() {
        String url = MetaCleanCL.license.getDashboardUrl();
        if (url == null || url.length() <= 8) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("DashboardNoConfigurado"), "", 2);
            return;
        }
        // Flushes the current log into the send folder first, so it is sent together with files
        // left over from earlier runs.
        writeMetadataLog(new FileMetadata(), true);
        File[] logFiles = new File(MetaCleanCL.sendLogDirectory).listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles == null || logFiles.length == 0) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("NoFicherosLogPendientesEnvio"), "", 0);
            return;
        }
        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("EnviandoFicherosLog"), "", 0);
        // One probe decides for the whole batch; if it fails, every pending file stays for a later
        // run.
        if (!isServerAvailable(url + "?" + dashboardParameters())) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ServidorDashboardNoDisponible").replace("XXX", url).replace("YYY", Integer.toString(logFiles.length)), "", 2);
            return;
        }
        for (File logFile : logFiles) {
            String result = uploadLogFile(url, logFile);
            // A failed upload keeps its file in the send folder, so it is retried on the next run.
            if (!result.equals("correcto")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("FicheroLogNoEnviado").replace("XXX", logFile.getPath()).replace("YYY", result), "", 2);
            }
        }
    }

    /**
     * El Dashboard responde (código 200) en la URL indicada.
     */
    public static final boolean isServerAvailable(String url) {
        try {
            HttpURLConnection connection = openConnection(url);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Envía un fichero de log de metadatos al Dashboard y, una vez recibido, lo borra.
     */
    public static final String uploadLogFile(String url, File logFile) {
        try {
            // The parameters are joined with "&" or "?" depending on whether the URL already has a
            // query.
            HttpURLConnection connection = openConnection(url + (url.contains("?") ? "&" : "?") + dashboardParameters()
                    + "&fileName=" + URLEncoder.encode(logFile.getName(), StandardCharsets.UTF_8));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(logFile.toPath(), out);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != 200) {
                return "Error, URL response code: " + code;
            }
            // The file is removed only after the server answers 200.
            Files.delete(logFile.toPath());
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("FicheroLogEnviado").replace("XXX", logFile.getName()), "", 0);
            return "correcto";
        } catch (IOException e) {
            return e.getMessage() == null ? "error" : e.getMessage();
        }
    }

    private static String dashboardParameters() {
        return "computerName=" + URLEncoder.encode(MetaCleanCL.license.getComputerName(), StandardCharsets.UTF_8)
                + "&userName=" + URLEncoder.encode(System.getProperty("user.name"), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and the read timeout are 30 seconds; no request is sent until the
        // response code or the output stream is requested.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
