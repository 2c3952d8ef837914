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
import java.util.Map;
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
        HashMap options = new HashMap(30);
        if (args == null || args.length == 0) {
            options.put("help", "true");
            return options;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String opt = arg.toLowerCase();
            String value = (i + 1 < args.length && !args[i + 1].startsWith("-")) ? args[i + 1] : null;
            String key = null;
            switch (opt) {
                case "-help": options.put("help", "true"); continue;
                case "-v": options.put("version", "true"); continue;
                case "-metacleanid": options.put("MetaCleanID", "true"); continue;
                case "-r": options.put("recursive", "true"); continue;
                case "-sendmetadata": options.put("sendMetadata", "true"); continue;
                case "-syncmixed": MetaCleanCL.license.setAllowConnect(true); options.put("syncMixed", "true"); continue;
                case "-mailfiles": continue;
                case "-updatemetaclean":
                    options.put("updateMetaClean", (MetaCleanCL.license.isBlocked() || MetaCleanCL.license.getTertiaryCode().isEmpty())
                            ? bundle.getString("msgUpdateNoSuscripcion") + " (-updateMetaClean)" + System.lineSeparator()
                            : MetaCleanCL.license.getInstallDir());
                    continue;
                case "-f":
                    StringBuilder files = new StringBuilder();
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
            i++;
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
        for (String[] pair : excluded) {
            if (options.containsKey(pair[0]) && options.containsKey(pair[1])) {
                return error(bundle.getString("ScheduledTaskMsg6").replace("XXX", pair[2]).replace("YYY", pair[3]));
            }
        }
        String action = (String) options.get("metadata");
        if (action != null) {
            String lower = action.toLowerCase();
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
            int size = options.containsKey("logSize") ? Integer.parseInt((String) options.get("logSize")) : 1;
            String base = log.contains(".") ? log.substring(0, log.lastIndexOf(".")) : log;
            try {
                new File(log).getAbsoluteFile().getParentFile().mkdirs();
                MetaCleanCL.logFileHandler = new FileHandler(base + "_%g.log", size * 1024 * 1024, 5, true);
                MetaCleanCL.logFileHandler.setFormatter(new LogFormatter());
                MetaCleanCL.schedulerLogger.setUseParentHandlers(false);
                MetaCleanCL.schedulerLogger.addHandler(MetaCleanCL.logFileHandler);
            } catch (IOException e) {
                return error("Error in log file creation: " + e.getMessage());
            }
        }
        return options;
    }

    private static HashMap error(String message) {
        HashMap options = new HashMap(1);
        options.put("error", message);
        return options;
    }

    // ------------------------------------------------------------------------------------------------
    // Licencia y versión de prueba
    // ------------------------------------------------------------------------------------------------

    /**
     * Estado de la versión de prueba: correcto, excedido, excedidoSegundaVuelta, errorRutaTemporal,
     * errorCreacionFicherosTemporales o manipulado. Con add suma count ficheros al contador, que se guarda en el
     * directorio temporal y, como copia, en la carpeta activation de la instalación.
     */
    public static final synchronized String checkStatus(int count, boolean add) {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        if (!tmp.isDirectory() && !tmp.mkdirs() || !tmp.canWrite()) {
            return "errorRutaTemporal";
        }
        File counter = new File(tmp, ".metaCleanCL.trial");
        File copy = new File(installFolder(), "activation" + File.separator + ".metaCleanCL.trial");
        try {
            if (!counter.exists() && !copy.exists()) {
                writeCounter(counter, copy, 0);
            } else if (!counter.exists()) {
                // Contador temporal borrado: se recupera la copia, salvo que la prueba ya se hubiera agotado
                Integer previous = readCounter(copy);
                if (previous == null) {
                    return "manipulado";
                }
                if (previous >= TRIAL_FILES) {
                    return "excedidoSegundaVuelta";
                }
                writeCounter(counter, copy, previous);
            }
        } catch (IOException e) {
            return "errorCreacionFicherosTemporales";
        }
        Integer files = readCounter(counter);
        if (files == null || !files.equals(readCounter(copy))) {
            return "manipulado";
        }
        if (add && count > 0) {
            files += count;
            try {
                writeCounter(counter, copy, files);
            } catch (IOException e) {
                return "errorCreacionFicherosTemporales";
            }
        }
        return files >= TRIAL_FILES ? "excedido" : "correcto";
    }

    // Carpeta de instalación (la licencia aún no existe mientras se valida)
    private static File installFolder() {
        try {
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
        String status = checkStatus(count, true);
        if (status.startsWith("excedido")) {
            MetaCleanCL.maxFilesReached = true;
            MetaCleanCL.license.setAllowDelete(true);
            MetaCleanCL.license.setShared(status.contentEquals("excedidoSegundaVuelta"));
        }
        return status;
    }

    private static void writeCounter(File counter, File copy, int files) throws IOException {
        String text = files + ":" + sign(files);
        FileUtils.writeStringToFile(counter, text, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(copy, text, StandardCharsets.UTF_8);
    }

    private static Integer readCounter(File file) {
        try {
            String[] parts = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim().split(":");
            int files = Integer.parseInt(parts[0]);
            return (parts.length == 2 && parts[1].equals(sign(files))) ? files : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sign(int files) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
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
        String decoded = decodeActivation(code.split("addNode")[0]);
        if (decoded == null || decoded.length() < 8) {
            return MetaCleanCL.bundle.getString("cadenaActivacionIncorrecta");
        }
        String type = decoded.substring(decoded.length() - 2);
        String part = decoded.substring(0, decoded.length() - (type.endsWith("99") ? 14 : 2));
        String key = decodeActivation(part);
        if (key == null || !key.contains(MetaCleanCL.license.getComputerName())) {
            return MetaCleanCL.bundle.getString("cadenaActivacionDeOtroEquipo");
        }
        File activation = new File(MetaCleanCL.license.getInstallDir() + File.separator + "activation" + File.separator + "activation.key");
        try {
            List<String> lines = new ArrayList<String>();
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
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return !format.parse(code.trim()).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    public static final String getHostName() {
        try {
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
            }
            if (jar.isFile() && FileUtils.contentEquals(jar, download)) {
                Files.delete(download.toPath());
                return MetaCleanCL.bundle.getString("msgUpdateSinCambios") + System.lineSeparator();
            }
            Files.move(download.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return MetaCleanCL.bundle.getString("msgUpdateCorrecto").replace("XXX", jar.getPath()) + System.lineSeparator();
        } catch (IOException e) {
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
        return value != null && value.trim().matches("-?\\d+([.,]\\d+)?");
    }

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
            if (date != null && position.getIndex() == value.trim().length()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            }
        }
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
        return formatDate(parseDate(date));
    }

    /**
     * Normaliza una fecha de la plantilla al formato de MetaClean; null si no es una fecha.
     */
    public static final String normalizeDate(String date) {
        try {
            Calendar calendar = parseDate(date);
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
        int base = name.contains(".") ? name.lastIndexOf(".") : name.length();
        if (new File(dir, ".~lock." + name + "#").exists() || new File(dir, "~$" + name).exists() ||
                (base > 6 && (new File(dir, "~$" + name.substring(1)).exists() || new File(dir, "~$" + name.substring(2)).exists()))) {
            return "ficheroAbierto";
        }

        // Bloqueo de otro programa sobre el propio fichero
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, file.canWrite() ? "rw" : "r")) {
            java.nio.channels.FileLock lock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, !file.canWrite());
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
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
     * Aplica al fichero procesado las fechas de fichero de la plantilla (creación, modificación y último acceso).
     */
    public static final String applyMetadata(FileMetadata template, String path) {
        try {
            BasicFileAttributeView view = Files.getFileAttributeView(Paths.get(path), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            Calendar created = template == null ? null : parseDate(template.getErrorKey());
            Calendar modified = template == null ? null : parseDate(template.getWarning());
            Calendar accessed = template == null ? null : parseDate(template.getNote());
            view.setTimes(modified == null ? null : FileTime.fromMillis(modified.getTimeInMillis()),
                    accessed == null ? null : FileTime.fromMillis(accessed.getTimeInMillis()),
                    created == null ? null : FileTime.fromMillis(created.getTimeInMillis()));
            return "correcto";
        } catch (Exception e) {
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
            for (java.lang.reflect.Field field : FileMetadata.class.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(metadata, field.get(template));
                }
            }
        } catch (IllegalAccessException e) {
            return template;
        }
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
        boolean done = (!read || file.setReadable(true)) && (!write || file.setWritable(true)) && (!execute || file.setExecutable(true));
        return done ? "correcto" : "PermisosEscritura";
    }

    // ------------------------------------------------------------------------------------------------
    // Directorios, tipos de fichero y comprimidos
    // ------------------------------------------------------------------------------------------------

    /**
     * Extensiones de los grupos de -type (mo, oo, pdf, mm, zip, 7z) o extensiones sueltas, separadas por comas.
     */
    public static final String getAllowedExtensions(String type) {
        // TODO area files
        return type == null ? "" : type.toLowerCase();
    }

    /**
     * Ficheros de -f, o de la carpeta de -d/-watchDir (con -r, también de las subcarpetas) de los tipos de -type.
     */
    public static final String[] expandFiles(HashMap options) {
        // TODO area files
        if (options.containsKey("inputFiles")) {
            return ((String) options.get("inputFiles")).split(FILE_SEPARATOR);
        }
        return new String[0];
    }

    /**
     * Extrae los ZIP/7z encontrados bajo tempZipMCCL_xx: comprimido -> carpeta.
     */
    public static final HashMap findArchives(HashMap options) {
        // TODO area files
        return new HashMap();
    }

    public static final boolean isLocalDrive(String path) {
        // TODO area files
        return true;
    }

    public static final FileMetadata loadSearch(String name) {
        // TODO area files
        return new FileMetadata();
    }

    public static final boolean matchesSearch(FileMetadata search, String path) {
        // TODO area files
        return false;
    }

    // ------------------------------------------------------------------------------------------------
    // Monitorización
    // ------------------------------------------------------------------------------------------------

    public static final CleanReport readConfig(String path, String mode) {
        // TODO area watch
        return new CleanReport();
    }

    public static final boolean isSyncRunning() {
        // TODO area watch
        return false;
    }

    public static final boolean isInotifyAvailable() {
        // TODO area watch
        return true;
    }

    public static final boolean isExifToolReady() {
        // TODO area watch
        return true;
    }

    public static final String checkDirectory(String path) {
        // TODO area watch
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
        if (metadata.getTempPath() != null) {
            metadata.setTempPath(metadata.getTempPath().toUpperCase());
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
            if (metadata.getParentName() != null && !metadata.getParentName().isEmpty()) {
                log.getAbsoluteFile().getParentFile().mkdirs();
                FileUtils.writeStringToFile(log, metadataRecord(metadata), StandardCharsets.UTF_8, true);
            }
            if (log.length() > 0 && (flush || log.length() >= MetaCleanCL.license.getLogSizeBytes())) {
                File dir = new File(MetaCleanCL.sendLogDirectory);
                dir.mkdirs();
                String name = "metadata_" + MetaCleanCL.license.getComputerName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
                File target = new File(dir, name + ".log");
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
            {"logMetadataUsuario", MetaCleanCL.license.getDataPath()}, {"logMetadataTipo", m.getTempPath()},
            {"checkTitulo", m.getFileName()}, {"checkAsunto", m.getTitle()}, {"checkAutor", m.getAuthor()}, {"checkPalabrasClave", m.getSubject()},
            {"checkboxCreado", logDate(m.getKeywords())}, {"checkboxModificado", logDate(m.getCreator())},
            {"jCheckNRevision", "0".equals(m.getPath()) ? null : m.getPath()}, {"jCheckTipoContenido", m.getMimeType()},
            {"jCheckTiempoEdicion", m.getFileSize() > 0L ? Long.toString(m.getFileSize()) : null}, {"checkCreatorTool", m.getEncoding()},
            {"checkProducerTool", m.getChecksum()}, {"jCheckModifiedBy", m.getVersion()}, {"jCheckFechaImpresion", logDate(m.getLabel())},
            {"jCheckImpresoPor", m.getComment()}, {"jCheckComentarios", m.getOwnerName()}, {"jCheckPlantilla", m.getGroupName()},
            {"jCheckCategoria", m.getLocation()}, {"checkCompany", m.getSource()}, {"checkManager", m.getTarget()}, {"jCheckEstatus", m.getBackupPath()}};
        for (String[] value : values) {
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
        writeMetadataLog(new FileMetadata(), true);
        File[] logFiles = new File(MetaCleanCL.sendLogDirectory).listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles == null || logFiles.length == 0) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("NoFicherosLogPendientesEnvio"), "", 0);
            return;
        }
        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("EnviandoFicherosLog"), "", 0);
        if (!isServerAvailable(url + "?" + dashboardParameters())) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ServidorDashboardNoDisponible").replace("XXX", url).replace("YYY", Integer.toString(logFiles.length)), "", 2);
            return;
        }
        for (File logFile : logFiles) {
            String result = uploadLogFile(url, logFile);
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
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
