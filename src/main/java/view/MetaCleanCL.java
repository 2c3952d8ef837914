/*
 * Runs a command-line tool that adds, removes, views or exports document and media metadata. The
 * constructor does it all in one pass. It names the license, parses arguments into the static
 * options map, and either answers an info-only command and stops or gathers input files: an
 * explicit list, a directory scan, archives unpacked into temp folders, and an optional
 * metadata-search filter. It passes each file to processFile, which picks a cleaner, reader or the
 * ExifTool process by extension, then rebuilds touched archives, prints counters and may start a
 * directory monitor. main must load the resource bundle first, since nearly every message comes
 * from it.
 */
package view;

import com.lowagie.text.pdf.PdfDate;

import app.metadata.Mp3MetaProcessor;
import app.metadata.Mp3MetadataCleaner;
import app.metadata.MetadataCleaner;
import app.metadata.MetadataWriter;
import app.metadata.OfficeDocumentCleaner;
import app.metadata.PdfMetadataCleaner;
import app.metadata.RtfMetaProcessor;

import app.factory.DocumentMetadataFactory;
import app.factory.Mp3TagReader;
import app.factory.OdfMetadataReader;
import app.factory.Office2007MetadataReader;
import app.factory.PdfMetadataReader;
import app.factory.RtfMetadataReader;

import app.exiftool.ExifToolOption;
import app.exiftool.ExifToolProcess;

import app.model.CleanReport;
import app.model.FileMetadata;

import app.util.AppUtils;
import app.util.DirectoryWatchManager;
import app.util.FileEntry;
import app.util.LicenseManager;
import app.util.MetadataReportWriter;

import flags.ExifToolFlags;
import app.report.MetadataReport;
import logging.LogFormatter;

import app.sevenzip.SevenZipUtil;
import app.zip.ZipCompressor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Most state is static, so the constructor, the static helpers and a directory monitor started at
 * the end all share the same options, archive map, counters and logger.
 */
public class MetaCleanCL {

    /**
     * Both are set by main before the constructor runs, and bundle resolves every message key used
     * in this class.
     */
    public static Locale locale;
    public static ResourceBundle bundle;
    public static final LicenseManager license = new LicenseManager();

    /**
     * Working folder for temporary outputs: per-file copies with a random suffix and rebuilt
     * archives are written here before they replace the originals. It is created at startup if
     * missing and must pass AppUtils.checkDirPermissions before any file is processed.
     */
    public static final String tempZipDir = Paths.get(System.getProperty("java.io.tmpdir") + File.separator + "tempZipMCCL_x").toString();
    /**
     * Paths containing this folder's name mark files unpacked from archives, which changes naming,
     * replacement and reporting. Its string extends tempZipDir's by one character, so a startsWith
     * test against tempZipDir is also true for these paths.
     */
    public static final String tempZipXxDir = Paths.get(System.getProperty("java.io.tmpdir") + File.separator + "tempZipMCCL_xx").toString();
    /**
     * Receives records only after a file handler is attached for a sync configuration; parent
     * handlers are then switched off, so records reach the log files and not the console.
     */
    public static Logger schedulerLogger = Logger.getLogger("SchedulerTask");
    public static Logger syncLogger = Logger.getLogger("CheckSyncStart");
    /**
     * Non-null once the sync log file is open; logMessage, processFile and printMetadata test it
     * to choose between the logger and standard output.
     */
    public static FileHandler logFileHandler;
    public static FileHandler secondLogHandler;
    /**
     * Read by toFileList, which warns when it is true, and by processFile, which then prints no
     * per-file success line.
     */
    public static Boolean maxFilesReached = false;
    public static Boolean processingFlag = false;
    /**
     * Raw map filled by AppUtils.parseArgs. Keys such as "inputFiles", "inputDirectory",
     * "inputWatchDir", "type", "metadata", "outputDirectory" and "configSync" steer every branch,
     * and loadMetadataTemplate and processFile read it too. The constructor may clear it
     * completely, or leave a single "error" entry, to stop later steps.
     */
    static HashMap options = new HashMap(100);

    /**
     * Maps each archive path to the folder it was unpacked into: values are deleted as directories
     * and used as zip base paths, and keys give the archive extension. Filled by
     * AppUtils.findArchives; its entries drive archive rebuild, cleanup and the "archive -->
     * member" names shown in view and export.
     */
    static HashMap extractedMap = null;
    /**
     * Created in stay-open mode for the first image or video file that reaches the ExifTool
     * branch, then reused for every later file of the run.
     */
    public static ExifToolProcess exifTool = null;
    /**
     * Set from -o with a trailing separator added; null means results replace the originals in
     * place.
     */
    private String outputDir = null;
    /**
     * Cleared by toFileList when the license state yields an empty list. Once false, archive
     * members are not merged into the work list and the "no files found" warning is not shown.
     */
    private boolean warningsEnabled = true;

    /**
     * Created only for the export action, and shared with processFile through this field and
     * getExporter.
     */
    private static MetadataReportWriter reportWriter = null;
    /**
     * Holds the entry returned by open or writeRow. After open, its file name text carries a
     * status such as "correcto" or "ficheroAbierto" rather than a path.
     */
    FileEntry currentEntry = null;

    /**
     * Incremented in logMessage: tagged messages containing "error" in any case count as errors,
     * and other tagged messages count as warnings. Both totals are printed in the end summary.
     */
    private static int errorCount = 0;
    private static int warningCount = 0;
    /**
     * Incremented for each file processFile saves, each exported row, and each file
     * shouldProcessFile skips as already done.
     */
    private static int processedCount = 0;
    /**
     * Files found inside unpacked archives. Used to decide which archives to rebuild, and by
     * resolveZipName to name a member and its archive.
     */
    private DefaultListModel selectedFiles = null;
    public static DirectoryWatchManager directoryMonitor = null;
    /**
     * Non-null when a -configSync file was read. File search, search filtering, progress lines and
     * the summary run only while it is null, and startDirectoryMonitor builds its table from it.
     */
    public static CleanReport syncConfig = null;
    public static DefaultListModel fileQueue = new DefaultListModel();
    public static BufferedWriter logWriter = null;
    public static final String lineSeparator = System.lineSeparator();

    /**
     * Folder beside the directory that holds the running jar, built from the license manager's jar
     * path.
     */
    public static String sendLogDirectory = new File(license.getJarPath()).getParent() + File.separator +
            "metaCleanSendLogFiles";

    /**
     * Runs the whole command, and the order of steps matters. The license name is fixed first,
     * then options are parsed and early commands return. The template is loaded before files are
     * gathered because processFile depends on it. A blocked license is held to at most three
     * files, with direct inputs and archive members checked separately. Exits are either plain
     * returns or continuar set to false.
     */
    public MetaCleanCL(String[] args) {

        // Once false, the main processing block is skipped. It is set by info-only commands,
        // configuration errors, a dirty template or a failed search load.
        Boolean continuar = true;
        FileMetadata summary = null;
        // Metadata template built by loadMetadataTemplate from the -metadata value; the same
        // object is passed to processFile for every file.
        FileMetadata oMeta = null;

        // Collects files found inside unpacked archives. It starts null because ArrayUtils.addAll
        // accepts a null first array and returns a copy of the second.
        String[] selectedFilesA = null;

        //  Generador números aleatorios
        final Random r = new Random();

        //  Determinar el tipo de licencia
        if (license.isBlocked()) {
            // License type codes select the edition text. Codes "8" and "20" apply only outside
            // server mode, and any combination that matches no branch marks the license failed
            // with the key "errorLicenseArch", which the next check turns into an exit.
            license.setCustomName(license.isServerMode() ?"MetaClean Command Line v.3.4.4 -Enterprise Edition (Trial License)-" : "MetaClean Command Line v.3.4.4 -Personal Edition (Trial License)-");
        } else if (license.getLicenseType().equals("8") && license.isServerMode() == false) {
            license.setCustomName("MetaClean Command Line v.3.4.4 -Professional Standard Edition License-");
        } else if (license.getLicenseType().equals("20") && license.isServerMode() == false) {
            license.setCustomName( "MetaClean Command Line v.3.4.4 -Professional Extended Edition License-");
        } else if (license.getLicenseType().equals("21")) {
            license.setCustomName("MetaClean Command Line v.3.4.4 -Enterprise Standard Edition License-");
        } else if (license.getLicenseType().equals("22")) {
            license.setCustomName("MetaClean Command Line v.3.4.4 -Enterprise Extended Edition License-");
        } else if (license.getLicenseType().equals("17")) {
            // Under type "17" only five first arguments are accepted. Any other prints the bundle
            // message with the argument in place of XXX and returns, and "-v" prints the edition
            // text and returns before options are parsed.
            if (!args[0].toLowerCase().contentEquals("-mailfiles") &&
                    !args[0].toLowerCase().contentEquals("-activate") &&
                    !args[0].toLowerCase().contentEquals("-v") &&
                    !args[0].toLowerCase().contentEquals("-metacleanid") &&
                    !args[0].toLowerCase().contentEquals("-updatemetaclean")) {
                System.out.println("Microsoft Outlook License Code :::: " + bundle.getString("ScheduledTaskMsg4").replace("XXX", args[0]));
                return;
            } else {
                if (args[0].toLowerCase().contentEquals("-v")) {
                    System.out.println("MetaClean for Outlook -Professional License-");
                    return;
                }
                license.setCustomName( "MetaClean for Outlook -Professional License-");
            }
        } else {
            license.setFailed(true);
            license.setErrorMessage("errorLicenseArch");
        }

        //  Cargar a memoria la lista de argumentos (opciones) de la línea de comandos
        options = AppUtils.parseArgs (args, bundle);

        //  Licencia fallida, o bloqueada sin permiso para la operación solicitada
        if (license.isFailed() == true || (license.isBlocked() && !options.containsKey("MetaCleanID") &&
                !options.containsKey("version") && !options.containsKey("help") && !options.containsKey("codActivacion") &&
                (license.isAllowDelete() == true || license.isAllowMove() == true))) {
            // Reached when the license failed, or when it is blocked with a delete or move flag
            // and no info command was asked. With input files, it logs the stored error key, or
            // "cadenaActivacionDeOtroEquipo" when none is stored, and stops; option 10 makes
            // logMessage tag and count it.
            if (options.containsKey("inputFiles")) {
                logMessage(bundle.getString(license.getErrorMessage().isEmpty() ? "cadenaActivacionDeOtroEquipo" : license.getErrorMessage()), license.getCustomName(), 10);
                return;
            } else if (args != null && args.length == 1 &&
                    args[0].equalsIgnoreCase("-MetaCleanID"))  {
                // A lone -MetaCleanID still prints the installation ID in this state.
                System.out.println(AppUtils.metaCleanId());
                return;
            } else {
                // Any other command only prints the edition text and, when one is set, the
                // localized error.
                System.out.println(license.getCustomName());
                if(!license.getErrorMessage().isEmpty()) {
                    logMessage(bundle.getString(license.getErrorMessage()), license.getCustomName(), 10);
                }
                return;
            }
        } else {
            // parseArgs stores either the update argument or a ready-made message here. A value
            // containing the flag text or "An error occurred while" is treated as that message and
            // printed unchanged, instead of being passed to updateMetaClean.
            if (options.containsKey("updateMetaClean")) {
                if (!((String) options.get("updateMetaClean")).contains("-updateMetaClean") &&
                        !((String) options.get("updateMetaClean")).contains("An error occurred while")) {
                    System.out.print(AppUtils.updateMetaClean((String) options.get("updateMetaClean")));
                } else {
                    System.out.print(((String) options.get("updateMetaClean")));
                }
                return;
            }
            if (options.containsKey("sendMetadata")) {
                // Sends the stored metadata file and ends the run without touching any document.
                AppUtils.sendMetadata();

                return;
            } else if (license.getErrorMessage().contentEquals("msgSubscriptionExpired") && options.containsKey("codActivacion")) {
                // With an expired subscription, activation is handled here, before any template or
                // file work.
                System.out.println(AppUtils.activationMessage((String) options.get("codActivacion")));
                return;
            }
            if (options.containsKey("processedFiles")) {
                // The option value is printed as the whole output of the run.
                System.out.println((String) options.get("processedFiles"));
                return;
            }

            //  Configuración de sincronización: preparamos el fichero de log
            if (options != null && options.containsKey("configSync")) {

                // A sync configuration replaces the command line. args are dropped because the
                // file list comes from the configuration, and a finished flag left set in the
                // configuration is reset before use.
                args = null;
                license.setAllowOut(true);
                syncConfig = AppUtils.readConfig((String) options.get("configSync"), "leeEntradas");
                if (syncConfig.isFinished()) {
                    syncConfig.setFinished(false);
                }

                // The configuration's result text is used as the log file path. Its folder must
                // exist and contain template.bin; otherwise continuar turns false and the run only
                // reports the problem.
                if (syncConfig.getResultText() != null && !syncConfig.getResultText().isEmpty()) {
                    // getParent is null for a bare file name; then no log file is set up and
                    // output stays on the console.
                    String direct = new File (syncConfig.getResultText()).getParent();
                    if (direct != null) {
                        // Con esto protegemos el fichero de log cuando no exista el directorio
                        if (! new File (direct).isDirectory() || ! AppUtils.hasTemplate(new File(direct + File.separator + "template.bin"))) {
                            continuar = false;
                            logMessage(bundle.getString("ScheduledTaskMsg34").replace("XXX", direct), bundle.getString("ScheduledTaskTitle"), 2);

                        } else {
                            // File Handler for schedulerLogger
                            try {
                                // Limitamos el tamaño del fichero de log a 1 Mb y guardamos 5 ficheros rotativos
                                logFileHandler = new FileHandler(syncConfig.getResultText().substring(0, syncConfig.getResultText().lastIndexOf(".")) + "_%g.log", 1 * 1024 * 1024, 5, true);
                                // The handler just created uses a rotating pattern: the path is
                                // cut at its last dot and "_%g.log" is added, so
                                // "C:\logs\sync.txt" gives sync_0.log to sync_4.log, 1 MiB each,
                                // opened in append mode. A path with no dot makes substring throw,
                                // which the catch below reports.
                                schedulerLogger.setUseParentHandlers(false);
                                schedulerLogger.addHandler(logFileHandler);
                                // The formatter is set right after the handler is attached and
                                // nothing is logged in between, so every record uses it.
                                logFileHandler.setFormatter(new LogFormatter());
                            } catch (Exception e) {
                                // A failure to open the log stops processing. The failure is still
                                // reported, on the console, because logFileHandler stays null when
                                // the handler constructor throws.
                                continuar = false;
                                logMessage("Error in log file creation: " + e.getMessage(), bundle.getString("ScheduledTaskTitle"), 2);
                            }
                        }
                    }
                }
            }
            if (options != null && options.containsKey("outputDirectory")) {
                // The separator is added here so later code can build outputs as outputDir plus
                // name, e.g. "-o C:\tmp" gives "C:\tmp\report.pdf".
                this.outputDir = (String) options.get("outputDirectory") + File.separator;
            }
            // Export is refused for media formats. For -f the input files are checked. For a
            // directory the allowed extensions of -type are checked instead, so a -type that
            // includes any media extension blocks the whole export.
            if (options != null && (options.containsKey("inputFiles") || options.containsKey("inputDirectory")) &&
                    options.containsKey("metadata") && ((String) options.get("metadata")).contentEquals("export")) {

                // ":>separador:::" is the separator the parsed -f value puts between file names.
                // The extension list comes back "|"-separated, and the bar is escaped because
                // split takes a regex.
                args = options.containsKey("inputFiles") ? ((String) options.get("inputFiles")).split(":>separador:::") : AppUtils.getAllowedExtensions((String) options.get("type")).split("\\|");
                for (int i = 0; i < args.length; i++) {
                    // Takes the text after the last dot, lowercased: "C:\docs\Photo.JPG" gives
                    // "jpg", a bare list entry "pdf" gives "pdf", and a name with no dot gives the
                    // whole string. The list test below is a substring match, so "tif", "ti" or
                    // "mp" all count as media.
                    String extension = args[i].substring(args[i].lastIndexOf(".") + 1).toLowerCase();
                    //  Los ficheros multimedia no admiten la exportación
                    if (StringUtils.contains (".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, " +
                            ".jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, " +
                            ".vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, " +
                            ".pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, " +
                            ".f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", extension)) {

                        //  Sustituimos las opciones por el mensaje de error
                        String err = bundle.getString("ScheduledTaskMsg36").replace("XXX", "export");
                        // Replacing all options with one "error" entry makes the option-error
                        // branch below pick it up and stop processing.
                        options.clear();
                        options.put("error", err);

                        // One media entry is enough, so the scan stops at the first.
                        break;
                    }
                }
            }

            String option = null;
            if (options.get("metadata") != null) {
                option = (String) options.get("metadata");
                // loadMetadataTemplate reads the static options directly. It must therefore run
                // after parsing, and after the export check has possibly replaced them.
                oMeta = loadMetadataTemplate(option);
            }
            if (options.containsKey("metaSearch")) {
                // A dirty result means the search file could not be used, and its originalName
                // carries the message. Clearing options makes every later branch skip.
                summary = AppUtils.loadSearch((String) options.get("metaSearch"));
                if (summary.isDirty()) {
                    logMessage(summary.getOriginalName(), bundle.getString("ScheduledTaskTitle"), 2);
                    continuar = false;
                    options.clear();
                }
            }

            //  Creamos los directorios temporales para zip
            File zTempDir = new File (tempZipDir);
            // Both temp folders are created before any branch, so they exist even for info-only
            // commands.
            File zxTempDir = new File (tempZipXxDir);
            if (! zTempDir.exists()) {
                zTempDir.mkdirs();
            }
            if (! zxTempDir.exists()) {
                zxTempDir.mkdirs();
            }

            // A dirty template carries its error text in originalName, and no file is processed.
            if (oMeta != null && oMeta.isDirty()) {
                logMessage(oMeta.getOriginalName(), bundle.getString("ScheduledTaskTitle"), 2);

                continuar = false;
            } else {
                //  Mostramos la ayuda en la línea de comandos
                if (options != null && options.containsKey("help")) {
                    // Help text is printed and continuar is set to false, so no file is touched.
                    continuar = false;
                    System.out.println("");
                    System.out.println(" DESCRIPTION:");
                    System.out.println(" ------------");
                    System.out.println("   MetaClean Command Line (CLI) is a powerful tool to add, edit, remove, export and view metadata from your documents");
                    System.out.println("   with a simple command line interface.");
                    System.out.println("");
                    System.out.println("   MetaClean Command Line:");
                    System.out.println("     * Supports the following document formats: Microsoft Office (Word, Excel, PowerPoint and Visio), Open/Libre Office");
                    System.out.println("       (Word processors, Spreadsheets and Presentations), PDF, RTF and MultiMedia files (image, audio and video files).");
                    System.out.println("     * Works with compressed files (.ZIP, .7Z).");
                    System.out.println("     * Monitors local directories or shared network drives in order to automatically set or remove metadata from documents:");
                    System.out.println("         - If a directory is being monitored, the tool will look for documents that have changed or new documents");
                    System.out.println("           to automatically add or remove metadata.");
                    System.out.println("     * Generates logs automatically.");
                    System.out.println("");
                    System.out.println(" USAGE:");
                    System.out.println(" ------");
                    System.out.println("   Principal parameters:");
                    System.out.println("   ---------------------");
                    System.out.println("       -d [full_path_to_input_files_directory] --> Local directory or shared network drives containing the documents to be processed.");
                    System.out.println("                                                   If -d parameter is set then -watchDir and -f parameters are not allowed.");
                    System.out.println("       -watchDir [full_path_to_input_files_directory|sync] --> Monitors local directory or shared network drives in order to automatically");
                    System.out.println("                                                          set or remove metadata from documents. If -watchDir parameter is set then -d ");
                    System.out.println("                                                          and -f parameters are not allowed.");
                    System.out.println("                                                          -watchDir sync --> Load config parameters of file sync.properties (located in the");
                    System.out.println("                                                          MetaClean installation directory, this file can be customized).");
                    System.out.println("       -f [full_path_to_input_files] --> Indicates the absolute path to the file that MetaClean will process. If the -f parameter is set, the -d,");
                    System.out.println("                                         -watchDir, -r, and -type parameters are not allowed. You can specify multiple files enclosed in");
                    System.out.println("                                         quotation marks each and separated by a space.");
                    System.out.println("       -type [mo|oo|pdf|mm|zip|7z|docx|xlsx|jpg|...] --> Type of files to be processed: mo (Microsoft Office files), oo (Open/Libre Office files),");
                    System.out.println("                                    pdf (PDF files), mm (MultiMedia files: image, audio and video files), compressed files (.zip, .7z).");
                    System.out.println("       -search [metasearch-N] --> Searches for files in the selected directory, where the metadata matches those specified in the");
                    System.out.println("                                  <metasearch-N.properties> file, this file is located in the MetaClean installation directory, this file can be");
                    System.out.println("                                  customized.");
                    System.out.println("       -metadata [template-N|remove|export|view] --> Action to be applied in the document metadata:");
                    System.out.println("           template-N: Add, modify or delete custom metadata to documents. To use this option is required go to MetaClean install path and edit");
                    System.out.println("                   the <template-N.properties> file.");
                    System.out.println("           remove: All metadata will be removed from documents.");
                    System.out.println("           export -fileExp [full_path_to_excel_file]: The metadata from documents will be exported to an Excel file.");
                    System.out.println("           view: View the metadata from the specified files.");
                    System.out.println("");
                    System.out.println("           *Notes: export option is not available for MultiMedia files (mm type).");
                    System.out.println("                   watchDir option requires MetaClean Command Line Enterprise Extended Edition.");
                    System.out.println("");
                    System.out.println("   Optional parameters:");
                    System.out.println("   --------------------");
                    System.out.println("       -r --> Recursive mode flag. The subdirectories will be included in the file processing.");
                    System.out.println("       -o [full_path_to_output_files_directory] --> This option is used to keep the original files without any modification of metadata, the modified");
                    System.out.println("                                                    documents will be copied in the path specified in this option");
                    System.out.println("       -log [full_path_to_log_file] --> Writes a MetaClean log file.");
                    System.out.println("       -preprocess [true|false] --> If this option is set to <true> the monitor will start after all the files in the directory have been processed (to use with the -watchDir option).");
                    System.out.println("       -logSize [limit] --> Limits the maximum size of the log files, in case the file reaches this size MetaClean will create a");
                    System.out.println("                            new one up to a maximum of 5 files. This means that the log files can be overwritten.");
                    System.out.println("       -protectPdfSigned [true|false] --> If this option is set to <true> Metaclean will not process the signed PDF files to prevent the metadata");
                    System.out.println("                                          from being modified and the signature is invalidated. Default value <true>.");
                    System.out.println("");
                    System.out.println("   Other parameters:");
                    System.out.println("   -----------------");
                    System.out.println("       -v --> Displays MetaClean Command Line version.");
                    System.out.println("       -MetaCleanID --> Displays the Identification Code of your installation.");
                    System.out.println("       -activate [activation_code] --> Activate MetaClean license.");
                    // The update line is listed only for an unblocked license with a non-empty
                    // subscription end code.
                    if (! license.isBlocked() && ! license.getTertiaryCode().isEmpty()) {
                        System.out.println("       -updateMetaClean --> Update MetaClean Command Line to the latest version available.");
                    }
                    System.out.println("       -sendMetadata --> Force sending the processed metadata file. Dashboard settings must be configured.");
                    System.out.println("       -syncMixed --> Enables integrated operation with MetaClean Sync.");
                    System.out.println("");
                    System.out.println("");
                    System.out.println(" Example 1 (Windows Platform):");
                    System.out.println(" -----------------------------");
                    System.out.println("   MetaCleanCL.exe -f \"C:\\Documents and Setting\\myDocs\\example1.pdf\" \"C:\\tmp\\docs\\test.docx\" -metadata view");
                    System.out.println("");
                    System.out.println("   This example displays metadata from the specified input files.");
                    System.out.println("");
                    System.out.println("");
                    System.out.println(" Example 2 (Windows Platform):");
                    System.out.println(" -----------------------------");
                    System.out.println("   MetaCleanCL.exe -d \"C:\\Documents and Setting\\myDocs\" -r -type pdf,mm -metadata remove -o \"C:\\tmp\" -log \"C:\\tmp\\clean.log\" -logSize 1");
                    System.out.println("");
                    System.out.println("   The following command line remove metadata from PDF, image, audio and video files located in \"C:\\Documents and Setting\\myDocs\" directory and");
                    System.out.println("   subdirectories, the cleaned files are saved in \"C:\\tmp\" folder and the process log is saved to a set of 5 files of 1 Mb, with the filename pattern:");
                    System.out.println("   clean_NUMBER.log");
                    System.out.println("");
                    System.out.println("");
                    System.out.println(" Example 3 (Windows Platform):");
                    System.out.println(" -----------------------------");
                    System.out.println("   MetaCleanCL.exe -watchDir \"C:\\wamp64\\www\\myDocs\" -r -type pdf,mo -metadata remove -protectPdfSigned true -preprocess true");
                    System.out.println("");
                    System.out.println("   This example removes the metadata from PDF (excluding PDF signed files) and Microsoft Office files from the specified directory and subdirectories, as recursive flag is set (-r).");
                    System.out.println("   When this process has finished, MetaClean will monitor the \"C:\\wamp64\\www\\myDocs\" directory (and subdirectories) in order to remove metadata");
                    System.out.println("   automatically from new or updated documents. The process output will be displayed on the terminal. (No log files will be created).");
                    System.out.println("");
                    System.out.println("");
                    System.out.println(" Example 4 (Linux, Unix and Mac OS X Platforms):");
                    System.out.println(" -----------------------------------------------");
                    System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -type pdf,oo,mo,zip -metadata template-1");
                    System.out.println("");
                    System.out.println("   This example add custom metadata specified in template-1.properties file for all supported documents even they are zipped (PDF, Open/Libre Office, Microsoft Office) in");
                    System.out.println("   \"/home/myUser/Documents\" directory (not subdirectories as -r is not set). MetaClean will overwrite the original files to add the custom metadata to them, the process output");
                    System.out.println("   will be displayed on the terminal. (No log files will be created).");
                    System.out.println("");
                    System.out.println(" Example 5 (Linux, Unix and Mac OS X Platforms):");
                    System.out.println(" -----------------------------------------------");
                    System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -r -type pdf,oo,docx -metadata export -fileExp \"/home/myUser/tmp/metadata.xls\"");
                    System.out.println("");
                    System.out.println("   This example exports metadata from PDF, Open/Libre Office and Word documents (docx) located in \"/home/myUser/Documents\" directory and subdirectories");
                    System.out.println("   and export metadata from them to an excel file in: \"/home/myUser/tmp/metadata.xls\"");
                    System.out.println("");
                    System.out.println(" Example 6 (Linux, Unix and Mac OS X Platforms):");
                    System.out.println(" -----------------------------------------------");
                    System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -r -type pdf,xlsx -search metasearch-1 -metadata remove");
                    System.out.println("");
                    System.out.println("   Among the files found in \"/home/myUser/Documents\" directory and subdirectories, look for those files whose metadata match those specified in the");
                    System.out.println("   metasearch-1.properties file.");
                    System.out.println("");

                } else if (options != null && options.containsKey("MetaCleanID")) {
                    // The ID is printed and processing is skipped.
                    System.out.println(AppUtils.metaCleanId());
                    continuar = false;
                } else if (options != null && options.containsKey("codActivacion")) {
                    System.out.println(AppUtils.activationMessage((String) options.get("codActivacion")));
                    continuar = false;
                } else if (options != null && options.containsKey("version")) {
                    // The subscription end is the license's tertiary code, and an empty code is
                    // shown as "Perpetual". Blocked licenses print only the edition text.
                    System.out.println (license.getCustomName());
                    if (! license.isBlocked()) {
                        System.out.println(bundle.getString("FechaFinSuscripcion") + " " + (license.getTertiaryCode().isEmpty() ? "Perpetual" : license.getTertiaryCode()));
                    }
                    continuar = false;
                } else if (options != null && options.containsKey("inputDirectory") && syncConfig == null &&
                        ! AppUtils.isLocalDrive((String) options.get("inputDirectory"))) {
                    // A -d folder that AppUtils.isLocalDrive rejects is refused outside sync runs;
                    // the message is framed by dashed lines.
                    logMessage("--------------------------------------------------------------------------------------------------------------------------------", "", 2);
                    logMessage(bundle.getString("watchDirVolumenesExternos"), "", 2);
                    logMessage("--------------------------------------------------------------------------------------------------------------------------------", "", 2);

                    continuar = false;
                } else if (options != null && options.containsKey("error")) {

                    //  Se produjo un error al interpretar las opciones
                    license.setErrorMessage((String) (((Map.Entry) (options.entrySet().iterator().next())).getValue()));
                    // The message is the value of the first entry the HashMap returns. After the
                    // export check has cleared the map, that is the lone "error" entry; logMessage
                    // then tags it through option 10.
                    license.setFailed (true);

                    logMessage(license.getErrorMessage(), bundle.getString("cadenaActivacionIncorrecta"), 10);

                    continuar = false;
                } else if (options != null && options.containsKey("inicializacionMetaCleanSync")) {
                    // This option ends the run without processing any file.
                    continuar = false;
                } else if (options != null && options.containsKey("inputFiles")) {

                    // The edition text is printed only while allowConnect is off.
                    if (! license.isAllowConnect()) {
                        logMessage(license.getCustomName(), "", 0);
                    }

                    // With -f the file list comes from the option, not from a directory scan.
                    args = ((String) options.get("inputFiles")).split(":>separador:::");

                    // Archives among the input files are unpacked. Each unpack folder is then
                    // scanned recursively with the same -type filter, and the member files are
                    // appended to selectedFilesA.
                    extractedMap = AppUtils.findArchives(options);

                    if (extractedMap != null && !extractedMap.isEmpty()) {
                        for (Object obj : extractedMap.entrySet()) {
                            Map.Entry entry = (Map.Entry) obj;
                            HashMap zipOptions = new HashMap (3);
                            zipOptions.put("inputFiles", entry.getValue());
                            zipOptions.put("recursive", "true");
                            zipOptions.put("type", (String) options.get("type"));

                            selectedFilesA = (String[]) ArrayUtils.addAll(selectedFilesA, AppUtils.expandFiles (zipOptions));
                        }
                    }
                    // When the archives yielded no matching members, each unpack folder is removed
                    // and each archive is reported with ScheduledTaskMsg15. The map is then
                    // emptied so no rebuild happens. A null selectedFilesA, meaning no archives,
                    // skips this.
                    if (selectedFilesA != null && selectedFilesA.length == 0) {
                        //  Borramos los directorios temporales
                        for (Object obj : extractedMap.entrySet()) {
                            Map.Entry entry = (Map.Entry) obj;
                            File dr = new File ((String) entry.getValue());
                            if (dr.exists()) {
                                try {
                                    FileUtils.deleteDirectory(dr);
                                } catch (IOException io) {
                                    logMessage("Remove file Error: " + (String) entry.getValue() + " :::: " + io.getMessage(), bundle.getString("tituloVentanaGuardando"), 2);
                                }
                            }
                            logMessage(bundle.getString("ScheduledTaskMsg15").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                        }
                        extractedMap.clear();
                    }

                    // For the -f path, continuar is set to true whatever its earlier value.
                    continuar = true;
                } else if (continuar && options != null && (options.containsKey("inputDirectory") ||
                        (options.containsKey("inputWatchDir") && options.containsKey("type")) || options.containsKey("configSync"))) {
                    // Directory, watch and sync runs print the edition text unconditionally,
                    // unlike the -f path.
                    logMessage(license.getCustomName(), "", 0);

                    //  Solo procesamos los pasos preliminares de búsqueda de contenido o definición de monitores cuando
                    //  se trata del primer ciclo de programa.
                    if (syncConfig == null) {
                        // Without socket permission a watch run gathers no files up front: args
                        // becomes null and only the monitor may start later.
                        if (options.containsKey("inputWatchDir") && ! license.isAllowSocket()) {
                            args = null;
                        } else {
                            // Option -1 prints without a newline, so the "searching" text and the
                            // next message share one console line.
                            logMessage(bundle.getString("BuscandoFicheros").replace("XXX",
                                    (options.containsKey("inputWatchDir") ? (String) options.get("inputWatchDir") : (String) options.get("inputDirectory"))) + " ", "", -1);
                            // expandFiles returns the matching paths for the options given.
                            args = AppUtils.expandFiles (options);

                            //  Cribamos con la plantilla de búsqueda si la hay
                            if (options.containsKey("metaSearch")) {
                                // Only files whose metadata match the search template stay; e.g.
                                // 10 files found with 3 matching leave args with 3 entries.
                                if (args != null && args.length > 0) {
                                    DefaultListModel checks = new DefaultListModel();

                                    logMessage(bundle.getString("AnalizandoCoincidencias") + " ", "", -1);

                                    for (int i = 0; i < args.length; i++) {

                                        if (AppUtils.matchesSearch(summary, args[i])) {
                                            checks.addElement(args[i]);
                                        }
                                    }
                                    if (checks != null) {
                                        // DefaultListModel.toArray gives Object[], so
                                        // Arrays.copyOf with String[].class builds the typed array
                                        // the rest of the code expects.
                                        args = Arrays.copyOf(checks.toArray(), checks.getSize(), String[].class);
                                    }
                                }
                            }
                        }
                    }

                    //  Si se está registrado como Trial no se procesan más de 3 ficheros a la vez
                    if ((license.isBlocked() && args != null && args.length <= 3) || ! license.isBlocked()) {

                        // Reached only for unblocked licenses, or for at most three found files.
                        // Archive handling runs only on a first cycle, without a sync
                        // configuration.
                        if (continuar && syncConfig == null) {
                            license.setInitialized(false);
                            // Archives are searched only when -type names zip or 7z, and for watch
                            // runs only with socket permission.
                            if ((! options.containsKey("inputWatchDir") || license.isAllowSocket()) &&
                                    (options.get("type") != null && (((String) options.get("type")).toLowerCase().contains("zip") || ((String) options.get("type")).toLowerCase().contains("7z")))) {

                                //  Localizamos los ficheros ZIP o 7Z
                                extractedMap = AppUtils.findArchives(options);
                            }

                            //  Añadimos la información de los ficheros comprimidos (ZIP o 7Z)
                            if (extractedMap != null && !extractedMap.isEmpty()) {
                                // Same merge as for -f: each unpack folder is scanned recursively
                                // with the -type filter.
                                for (Object obj : extractedMap.entrySet()) {
                                    Map.Entry entry = (Map.Entry) obj;
                                    HashMap zipOptions = new HashMap (3);

                                    zipOptions.put("inputFiles", entry.getValue());
                                    zipOptions.put("recursive", "true");
                                    zipOptions.put("type", (String) options.get("type"));

                                    selectedFilesA = (String[]) ArrayUtils.addAll(selectedFilesA, AppUtils.expandFiles (zipOptions));
                                }
                            }

                            // No members found means nothing to rebuild, so the archive map is
                            // emptied. Otherwise a search template filters the members too, the
                            // same way as the direct files.
                            if (selectedFilesA != null && selectedFilesA.length == 0) {
                                //  Vaciamos la lista de ficheros comprimidos
                                extractedMap.clear();
                            } else if (options.containsKey("metaSearch") && selectedFilesA != null && selectedFilesA.length > 0) {
                                //  Cribamos los ficheros descomprimidos con la plantilla de búsqueda
                                DefaultListModel checks = new DefaultListModel();
                                for (int i = 0; i < selectedFilesA.length; i++) {
                                    if (AppUtils.matchesSearch(summary, selectedFilesA[i])) {
                                        checks.addElement(selectedFilesA[i]);
                                    }
                                }
                                if (checks != null) {
                                    selectedFilesA = Arrays.copyOf(checks.toArray(), checks.getSize(), String[].class);
                                }

                                // Ends the progress line left open by the no-newline messages
                                // above.
                                System.out.println();
                            }
                        }

                    }
                }
            }
            // Trial limit: more than three direct files, or more than three archive members, are
            // refused with the count shown. Otherwise a stored license error is shown instead of
            // processing.
            if ((license.isBlocked() && args != null && args.length > 3 && continuar == true)) {
                logMessage(bundle.getString("LicenciaTrialBatchProcess").replace("XXX", Integer.toString(args.length)), "MetaClean Sync " + bundle.getString("frameTituloTrial"), 2);
            } else if ((license.isBlocked()  && selectedFilesA != null && selectedFilesA.length > 3 && continuar == true)) {
                logMessage(bundle.getString("LicenciaTrialBatchProcessZIP").replace("XXX", Integer.toString(selectedFilesA.length)), bundle.getString("LicenciaNoValidaTitulo"), 2);
            } else if (license.isBlocked() && license.getErrorMessage() != null && license.getErrorMessage().length() > 0 && continuar == true) {
                logMessage(bundle.getString(license.getErrorMessage()), bundle.getString("ScheduledTaskTitle"), 2);
            } else if (continuar == true) {
                // toFileList copies args into a list model, or returns an empty list and disables
                // warnings under some blocked-license states.
                DefaultListModel selectedFiles4 = toFileList (args);

                // Archive members join the work list after the direct files, so direct files are
                // processed first.
                if (warningsEnabled && selectedFilesA != null && selectedFilesA.length > 0) {
                    this.selectedFiles = new DefaultListModel();
                    this.selectedFiles = toFileList (selectedFilesA);

                    if (selectedFiles != null && ! selectedFiles.isEmpty()) {
                        for (int i = 0; i < selectedFiles.getSize(); i++) {
                            selectedFiles4.addElement(selectedFiles.getElementAt(i).toString());
                        }
                    }
                }
                // The found-file count is printed; option -1 keeps the line open when there are
                // files, and option 0 ends it when there are none.
                if (! license.isAllowConnect() && ! options.containsKey("configSync")) {
                    System.out.println("");
                    if (! options.containsKey("inputWatchDir") && ! license.isAllowSocket())  {
                        logMessage(bundle.getString("jLabelFicherosEncontrados") + " " + selectedFiles4.size(), "", (selectedFiles4.size() > 0 ? -1 : 0));
                        System.out.println("");
                    }
                }

                //  Comprobamos si hay o no ficheros de entrada
                if ((selectedFiles4 != null && !selectedFiles4.isEmpty()) || ((options.containsKey("inputWatchDir") || options.containsKey("configSync")) && warningsEnabled)) {

                    // Processing runs when there are files, and also for watch and sync runs with
                    // no files, so that the monitor can still start.
                    String outDir = tempZipDir + File.separator;
                    String renamed = null;
                    String enc = "";
                    String outputPath = null;
                    Boolean allowReplace = true;
                    Boolean tempDelete = false;

                    // The action passed to processFile: "save" for template and remove, replaced
                    // below by "export" or "view".
                    String option1 = "save";

                    //  Hacemos una comprobación de permisos de tmp
                    if (! AppUtils.checkDirPermissions (zTempDir, true, true, true).contains ("correcto")) {
                        // The temp folder must pass AppUtils.checkDirPermissions, whose result
                        // must contain "correcto"; otherwise the run ends before any file is
                        // touched.
                        logMessage(bundle.getString("permisosDirectTemporal").replace("XXX", zTempDir.getAbsolutePath()), "", 2);
                        return;
                    }

                    //  Con directorio de salida no se reemplazan los ficheros originales
                    if (options != null && options.containsKey("outputDirectory")) {
                        // With -o the processors receive allowReplace false, and their results are
                        // written to the output folder.
                        allowReplace = false;
                    }

                    if (! license.isAllowConnect() && ! options.containsKey("log")) {
                        if (syncConfig == null) {
                            if (license.isAllowSocket()) {
                                logMessage(bundle.getString("ProcesandoFicheros"), "sssss", 0);
                            }
                        }
                    }
                    if (options.containsKey("metadata") && ((String) options.get("metadata")).toLowerCase().contentEquals("export")) {
                        // The export path was stored by loadMetadataTemplate. open returns an
                        // entry whose file name text reports success, or "ficheroAbierto" when the
                        // target is in use. Any failure empties the work list, so no file is read.
                        String statusFile = oMeta.getExportFile();
                        logMessage(bundle.getString("ExportandoMetadatos").replace("XXX", statusFile), "sssss", 0);
                        logMessage("================================================================================================================================", bundle.getString("tituloVentanaGuardando"), 0);

                        option1 = "export";

                        // Iniciamos el exportador
                        reportWriter = new MetadataReportWriter();
                        this.currentEntry = reportWriter.open(statusFile);

                        if (! this.currentEntry.getFileName().contains ("correcto")) {
                            if (this.currentEntry.getFileName().contains ("ficheroAbierto")) {
                                logMessage(bundle.getString("FicheroEnUso").replace("XXX",new File(statusFile).getName()).replace("YYY",new File(statusFile).getParent().toString()), "sssss", 2);
                            } else {
                                logMessage(this.currentEntry.getFileName(), "sssss", 2);
                            }
                            selectedFiles4.clear();

                        }
                    } else if (options.containsKey("metadata") && ((String) options.get("metadata")).toLowerCase().contentEquals("view")) {

                        option1 = "view";

                    }

                    //  Procesamos los ficheros de la lista
                    for (int i = 0; i < selectedFiles4.getSize(); i++) {
                        // Relative paths are made absolute against the working folder, so names in
                        // messages and output paths are complete.
                        String inputFile = Paths.get (selectedFiles4.getElementAt(i).toString()).toAbsolutePath().toString();

                        File file = new File(inputFile);
                        // Default temporary target: the temp folder plus the original name,
                        // renamed further below.
                        String inputTemp = outDir + file.getName();
                        String extension = inputFile.substring (inputFile.lastIndexOf(".") + 1).toLowerCase();

                        //  Ficheros extraídos de un comprimido
                        Boolean inZip = false;
                        // Archive members are recognized by the unpack folder name in their path.
                        if (inputFile.contains("tempZipMCCL_xx")) {
                            inZip = true;
                        }

                        // Most runs go straight in. The timestamp check applies only to in-place
                        // -d, -f or watch runs with notify on and a remove template, which is
                        // readOnly. shouldProcessFile is then called with clean false and
                        // customMeta true, and skips files whose modification time ends in
                        // ".999Z", or on other hosts matches its fixed pattern.
                        if ((outputDir != null || inZip || (! options.containsKey ("inputDirectory") &&
                                ! options.containsKey ("inputWatchDir") && ! options.containsKey ("inputFiles"))) ||
                                (! license.isNotifyUser() || oMeta == null || ! oMeta.isReadOnly() ||
                                        shouldProcessFile (inputFile, false, oMeta.isReadOnly()))) {

                            //  Ignoramos ficheros de menos de 500 bytes
                            if (new File (inputFile).length() < 500L) {
                                // Files under 500 bytes are skipped silently and are not counted.
                                continue;
                            }
                            //  Los ficheros comprimidos no se procesan directamente
                            if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("7z")) {
                                // Archives themselves are skipped; their members arrive through
                                // the unpack folders, and the archive is rebuilt afterwards.
                                continue;
                            }

                            if (outputDir == null || inZip) {
                                // r.nextInt(10000) gives 0 to 9999, so
                                // "/tmp/tempZipMCCL_x/report.docx" becomes
                                // "/tmp/tempZipMCCL_x/report_4821.docx". With -o, a direct file
                                // goes to the output folder under its own name.
                                inputTemp = inputTemp.substring(0, inputTemp.lastIndexOf(".")) + "_" + r.nextInt(10000) + "." + extension;
                            } else {
                                inputTemp = outputDir + file.getName();
                            }
                            if (inZip) {
                                // Members are overwritten inside their unpack folder, since that
                                // folder is what gets re-zipped; -o then applies to the rebuilt
                                // archive.
                                allowReplace = true;
                            }

                            //  Borramos, limpiamos y visualizamos el fichero metadatos según corresponda
                            enc = this.processFile(extension, inputFile, inputTemp, option1.toLowerCase(), allowReplace, oMeta);

                        }

                    }
                    // Under a blocked license with write permission, the number of listed files is
                    // recorded through AppUtils.logCount.
                    if (license.isBlocked() && license.isAllowWrite()) {
                        //  Contabilizamos los ficheros procesados
                        AppUtils.logCount(selectedFiles4.getSize(), false);
                    }

                    // Archives are rebuilt only for save actions and only when trace mode is off.
                    // View and export just delete the unpack folders in the branch below.
                    if (extractedMap != null && ! extractedMap.isEmpty() &&
                            (!options.containsKey("metadata") || !((String) options.get("metadata")).toLowerCase().contentEquals("export")) &&
                            (!options.containsKey("metadata") || !((String) options.get("metadata")).toLowerCase().contentEquals("view")) &&
                            ! license.isTraceEnabled()) {

                        ZipCompressor zipper = new ZipCompressor();
                        // Starts as "correcto" so that with -o, where no replace happens, the
                        // success line is still logged.
                        String statusFile = "correcto";

                        for (Object obj : extractedMap.entrySet()) {
                            Map.Entry entry = (Map.Entry) obj;
                            Boolean selectedFile = false;

                            String extension = FilenameUtils.getExtension((String) entry.getKey());
                            try {

                                //  Comprobamos si algún fichero seleccionado procede de este comprimido
                                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                                    // An archive is rebuilt only if at least one processed member
                                    // lies under its unpack folder. Path.startsWith compares whole
                                    // name parts, so "/tmp/x/ab/f.pdf" does not count as under
                                    // "/tmp/x/a".
                                    for (int i = 0; i < selectedFiles.getSize(); i++) {
                                        Path file1 = Paths.get(selectedFiles.getElementAt(i).toString());
                                        Path file2 = Paths.get((String) entry.getValue());
                                        if (file1.startsWith(file2)) {
                                            selectedFile = true;
                                            break;
                                        }
                                    }
                                }

                                if (! selectedFile) {
                                    // continue still runs the finally block, so the folders of
                                    // skipped archives are deleted too.
                                    continue;
                                }

                                File file = new File((String) entry.getKey());
                                String input = outDir + file.getName();
                                String outputFile;
                                if (outputDir == null) {
                                    // The rebuilt archive gets a temp name with a 0 to 9999
                                    // suffix, or its original name inside the output folder.
                                    outputFile = input.substring(0, input.lastIndexOf(".")) + "_" + r.nextInt(10000) + "." + extension;
                                } else {
                                    outputFile = outputDir + file.getName();
                                }

                                if (extension.toLowerCase().contains("zip")) {

                                    // The unpack folder is the base path, so entry names inside
                                    // the new zip are relative to it.
                                    zipper.setOutputPath(outputFile);
                                    zipper.setBasePath((String) entry.getValue());
                                    zipper.addFiles(new File((String) entry.getValue()));
                                    zipper.writeZip(outputFile);

                                } else if (extension.toLowerCase().contains("7z")) {

                                    // 7z archives are rebuilt from the whole unpack folder.
                                    SevenZipUtil.compressFiles(outputFile, new File[]{new File((String) entry.getValue())});

                                }

                                //  Sin directorio de salida reemplazamos el comprimido original
                                if (outputDir == null) {
                                    // Without -o, the rebuilt archive replaces the original
                                    // through AppUtils.replaceFile. Each returned code is a bundle
                                    // key that selects its message, and unknown codes are shown
                                    // raw.
                                    statusFile = AppUtils.replaceFile(outputFile, (String) entry.getKey());
                                    if (!statusFile.contains("correcto")) {
                                        if (statusFile.contentEquals("error")) {
                                            logMessage(bundle.getString("errorGuardarFichero").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("ficheroVacio")) {
                                            logMessage(bundle.getString("ficheroVacio").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("PermisosLectura")) {
                                            logMessage(bundle.getString("PermisosLectura").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("PermisosEscritura")) {
                                            logMessage(bundle.getString("PermisosEscritura").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("ficheroNoExiste")) {
                                            logMessage(bundle.getString("ficheroNoExiste").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("ficheroCorrupto")) {
                                            logMessage(bundle.getString("ficheroCorrupto").replace("XXX", (String) entry.getKey()), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("ScheduledTaskMsg14")) {
                                            logMessage(bundle.getString("ScheduledTaskMsg14").replace("XXX", outputFile), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else if (statusFile.contentEquals("ficheroAbierto")) {
                                            logMessage(bundle.getString("ficheroAbierto").replace("XXX", outputFile), bundle.getString("tituloVentanaGuardando"), 2);
                                        } else {
                                            logMessage("Error in file: " + (String) entry.getKey() + " :::: " + statusFile, bundle.getString("tituloVentanaGuardando"), 2);
                                        }
                                    }
                                }

                                // With -o the status is still "correcto", so both cases log the
                                // archive as done.
                                if (statusFile.contains("correcto") && (!options.containsKey("metadata") || !((String) options.get("metadata")).toLowerCase().contentEquals("export"))) {
                                    String infoLog = (String) entry.getKey();
                                    if (this.outputDir != null) {
                                        File file3 = new File((String) entry.getKey());
                                        // "\\\\" in source is two backslashes, so doubled
                                        // separators collapse: "C:\\tmp\\" becomes "C:\tmp\"
                                        // before the archive name is added.
                                        infoLog = this.outputDir.replace("\\\\", "\\") + file3.getName();
                                    }

                                    //  Informamos del fichero procesado en el log
                                    logMessage(bundle.getString("ScheduledTaskMsg15").replace("XXX", infoLog), bundle.getString("tituloVentanaGuardando"), 0);
                                }
                            } catch (Exception e) {
                                logMessage(e.getMessage(), bundle.getString("ScheduledTaskTitle"), 2);
                            } finally {

                                // Runs after success, failure or skip, so each unpack folder is
                                // removed once its archive has been handled.
                                File file1 = new File((String) entry.getValue());
                                if (file1.exists()) {
                                    try {
                                        FileUtils.deleteDirectory(file1);
                                    } catch (IOException io) {
                                        logMessage("Remove file Error: " + (String) entry.getValue() + " :::: " + io.getMessage(), bundle.getString("tituloVentanaGuardando"), 2);
                                    }
                                }
                            }
                        }
                    } else if (extractedMap != null) {
                        //  Sin reconstrucción de los comprimidos (visualización o exportación) borramos lo extraído
                        for (Object obj : extractedMap.values()) {
                            // When no rebuild happens (view, export or trace mode), the unpack
                            // folders are removed quietly and delete failures are ignored.
                            FileUtils.deleteQuietly(new File((String) obj));
                        }
                    }
                    if (! option1.contains ("export") && ! options.containsKey("inputFiles") && license.isAllowSocket()) {
                        logMessage("================================================================================================================================", bundle.getString("tituloVentanaGuardando"), 0);
                    }
                    // Summary counts are printed for every action except view. They include the
                    // errors and warnings counted by logMessage during the run.
                    if (options.containsKey("metadata") && !((String) options.get("metadata")).toLowerCase().contentEquals("view")) {

                        if (! license.isAllowConnect()) {
                            if (syncConfig == null) {
                                if (license.isAllowSocket()) {
                                    logMessage(bundle.getString("MsgResumenProceso"), bundle.getString("tituloVentanaGuardando"), 0);
                                    logMessage(bundle.getString("ScheduledTaskMsg20").replace("XXX", Integer.toString(processedCount)), bundle.getString("tituloVentanaGuardando"), 0);
                                    logMessage(bundle.getString("ScheduledTaskMsg21").replace("XXX", Integer.toString(errorCount)), bundle.getString("tituloVentanaGuardando"), 0);
                                    logMessage(bundle.getString("ScheduledTaskMsg22").replace("XXX", Integer.toString(warningCount)), bundle.getString("tituloVentanaGuardando"), 0);
                                    logMessage("--------------------------------------------------------------------------------------------------------------------------------", bundle.getString("tituloVentanaGuardando"), 0);
                                }
                            }
                        }
                    }
                    //  Monitorizamos el directorio de entrada
                    if ((options.containsKey("inputWatchDir") || options.containsKey("configSync")) && license.isFailed() == false) {

                        if (syncConfig == null) {
                            // Only command-line watch runs print the folder being scanned; sync
                            // runs skip this header.
                            logMessage(bundle.getString("watchDirScanning").replace("XXX", ((String) options.get("inputWatchDir")).toString()), bundle.getString("tituloVentanaGuardando"), 0);
                            logMessage("--------------------------------------------------------------------------------------------------------------------------------", bundle.getString("tituloVentanaGuardando"), 0);
                        }

                        // When AppUtils.isSyncRunning reports true, the monitor is not started and
                        // a notice is logged instead.
                        if (AppUtils.isSyncRunning()) {
                            logMessage(bundle.getString("StartLog"), "Sync Monitor", 2);
                        } else {
                            startDirectoryMonitor(oMeta, syncConfig, options);
                        }
                    }
                } else if (warningsEnabled == true) {
                    //  Ficheros no encontrados
                    logMessage(bundle.getString("ScheduledTaskMsg23"), bundle.getString("ScheduledTaskTitle"), 2);
                }
            }
        }
    }

    /**
     * Builds the string table that DirectoryWatchManager takes, and starts the monitor with it.
     * From the command line it is one row: folder, type, "yes"/"no" for -r, and the action, with
     * the template passed along. From a sync configuration it is five rows of five columns read
     * from CleanReport getters, with no template. Errors are only logged, and the message style
     * follows the static syncConfig rather than the parameter.
     */
    public static final void startDirectoryMonitor(FileMetadata oMeta, CleanReport syncListener, HashMap caller) {
        String workingDir = null;
        String wMeta = null;
        String errorMsg = null;

        String[][] tableDatas = null;

        try {
            if (syncListener == null) {
                //  Monitor con las opciones de la línea de comandos
                workingDir = (String) caller.get("inputWatchDir");
                String type = (String) caller.get("type");
                // The presence of the "recursive" key, not its value, decides the flag.
                String pathMonitor = caller.containsKey("recursive") ? "yes" : "no";
                wMeta = (String) caller.get("metadata");

                tableDatas = new String[1][4];

                tableDatas[0][0] = workingDir;
                tableDatas[0][1] = type;
                tableDatas[0][2] = pathMonitor;
                tableDatas[0][3] = wMeta;

                directoryMonitor = new DirectoryWatchManager(tableDatas, oMeta);
            } else {

                // Every row has the same column shape: text, text, yes/no flag, text, yes/no flag,
                // filled from the getters in a fixed order. For example, row 0 holds the input
                // path, status text, hasErrors, output file and wasGpsRemoved.
                tableDatas = new String[5][5];
                workingDir = syncListener.getInputPath();
                String type = syncListener.getStatusText();
                String pathMonitor = syncListener.hasErrors() ? "yes" : "no";
                wMeta = syncListener.getOutputFile();
                String selectedMany = syncListener.wasGpsRemoved() ? "yes" : "no";

                tableDatas[0][0] = workingDir;
                tableDatas[0][1] = type;
                tableDatas[0][2] = pathMonitor;
                tableDatas[0][3] = wMeta;
                tableDatas[0][4] = selectedMany;

                // The locals are reused for each row; their earlier values are already copied into
                // the array.
                workingDir = syncListener.getOutputDir();
                type = syncListener.getTimeText();
                pathMonitor = syncListener.hasWarnings() ? "yes" : "no";
                wMeta = syncListener.getBackupFile();
                selectedMany = syncListener.wasThumbnailRemoved() ? "yes" : "no";

                tableDatas[1][0] = workingDir;
                tableDatas[1][1] = type;
                tableDatas[1][2] = pathMonitor;
                tableDatas[1][3] = wMeta;
                tableDatas[1][4] = selectedMany;

                workingDir = syncListener.getReportPath();
                type = syncListener.getSizeText();
                pathMonitor = syncListener.wasCleaned() ? "yes" : "no";
                wMeta = syncListener.getTempFile();
                selectedMany = syncListener.wasMetadataRemoved() ? "yes" : "no";

                tableDatas[2][0] = workingDir;
                tableDatas[2][1] = type;
                tableDatas[2][2] = pathMonitor;
                tableDatas[2][3] = wMeta;
                tableDatas[2][4] = selectedMany;

                workingDir = syncListener.getSourceName();
                type = syncListener.getLogText();
                pathMonitor = syncListener.wasSkipped() ? "yes" : "no";
                wMeta = syncListener.getSummaryText();
                selectedMany = syncListener.isVerbose() ? "yes" : "no";

                tableDatas[3][0] = workingDir;
                tableDatas[3][1] = type;
                tableDatas[3][2] = pathMonitor;
                tableDatas[3][3] = wMeta;
                tableDatas[3][4] = selectedMany;

                workingDir = syncListener.getErrorText();
                type = syncListener.getTotalText();
                pathMonitor = syncListener.wasBackedUp() ? "yes" : "no";
                wMeta = syncListener.getNotesText();
                selectedMany = syncListener.isFileCorrupt() ? "yes" : "no";

                tableDatas[4][0] = workingDir;
                tableDatas[4][1] = type;
                tableDatas[4][2] = pathMonitor;
                tableDatas[4][3] = wMeta;
                tableDatas[4][4] = selectedMany;

                //  Monitor con la configuración de sincronización
                directoryMonitor = new DirectoryWatchManager(tableDatas, null);

            }

        } catch (Exception e) {

            // Formatear el mensaje de error
            if (e.toString().contains("java.nio.file.AccessDeniedException")) {

                // Access denial is detected from the exception's class name in its text. Console
                // runs log it with option 2 and sync runs with option 15.
                if (syncConfig == null) {
                    errorMsg = bundle.getString("watchDirPermisosRWConsola2").replace("XXX", e.getMessage());
                    logMessage(errorMsg, "sss", 2);
                } else {

                    errorMsg = bundle.getString("watchDirPermisosRW").replace("XXX", e.getMessage());
                    logMessage(errorMsg, bundle.getString("SyncLabelDirectorios"), 15);
                }
            } else {
                if (syncConfig == null) {
                    // For other errors, console runs print both the message and the exception
                    // text, while sync runs print the exception text only.
                    errorMsg = e.getMessage() + " extra: " + e.toString();
                    logMessage(errorMsg, "sss", 2);
                } else {

                    errorMsg = e.toString();
                    logMessage(errorMsg, bundle.getString("SyncLabelDirectorios"), 15);
                }
            }
        }
    }

    /**
     * Decides from file timestamps whether a file already carries the result of the requested
     * action; false means skip. On Windows hosts, or with the notify flag, it reads the
     * fractional-second ending of the modification time. There, ".999Z" skips when customMeta is
     * set, and ".888Z" skips when clean is set and customMeta is not. Elsewhere it compares fixed
     * time texts of modification and creation. A skip with clean false is logged and counted as
     * processed.
     */
    public static final boolean shouldProcessFile(final String inputFile, final boolean clean, final boolean customMeta) {
        boolean go = true;

        // FileTime.toString gives ISO-8601 text such as "...T10:15:30.999Z", with a fraction only
        // when it is not zero; every check below works on this text.
        try {
            //  Recuperamos la fecha de última modificación
            final String statusDate = Files.getAttribute(Paths.get(inputFile), "basic:lastModifiedTime", LinkOption.NOFOLLOW_LINKS).toString();

            //  Es un fichero que estamos analizando los Metadatos: acción plantilla o borrado de Metadatos
            if (license.getTraceFlag()) {
                // Option 999 marks trace lines, so logMessage tags them Debug without counting
                // them.
                logMessage("Analizo Metadatos fichero --> " + (customMeta ? "Borrar_Metadatos" : "Plantilla_Metadatos") + " fichero: " + inputFile + " fechaModificacion: " + statusDate, "", 999);
            }

            if (license.isWindowsHost() == true || license.getNotifyFlag()) {
                //  Extraemos la parte que nos permite identificar el último proceso
                if (license.getTraceFlag()) {
                    if (statusDate.endsWith(".999Z")) {
                        logMessage("ID-Proceso1 --> Setted Removed", "", 999);
                    } else if (statusDate.endsWith(".888Z")) {
                        logMessage("ID-Proceso1 --> Setted Customized", "", 999);
                    }
                }

                // e.g. with customMeta true, as the caller passes for a remove template, a file
                // modified at "...T10:15:30.999Z" is skipped. With clean true and customMeta
                // false, the same file is processed, since only ".888Z" skips in that case.
                if ((customMeta && statusDate.endsWith(".999Z")) || (clean && ! customMeta && statusDate.endsWith(".888Z"))) {
                    // Only calls with clean false report the skip and count it.
                    if (!clean) {
                        logMessage(bundle.getString("PeticionFicheroSinMetadatos").replace("XXX", inputFile), "sss", 0);

                        //  Contabilizamos los ficheros procesados
                        processedCount++;
                    }

                    return false;
                }
            } else {

                //  Comparamos las marcas de hora de creación y de modificación
                //  Recuperamos la fecha de creación
                final String statusDateC = Files.getAttribute(Paths.get(inputFile), "basic:creationTime", LinkOption.NOFOLLOW_LINKS).toString();


                // ragePro1 is the text from the last "T", so "...T12:43:16Z" gives "T12:43:16Z".
                // ragePro2 is the text from the last colon of the creation time, so
                // "...T09:05:16Z" gives ":16Z". A timestamp with a fraction, like "T12:43:16.5Z",
                // never equals the fixed text below.
                final String ragePro1 = statusDate.substring(statusDate.lastIndexOf("T"), statusDate.length());
                final String ragePro2 = statusDateC.substring(statusDateC.lastIndexOf(":"), statusDateC.length());


                if (license.getTraceFlag()) {
                    logMessage("ID-Proceso1 --> " + ragePro1.replaceAll(":", "").replaceAll("T", "").replaceAll("Z", "") +
                            " ID-Proceso2 --> " + ragePro2.replaceAll(":", "").replaceAll("Z", ""), "", 999);
                }

                // Both parts must match together: "T12:43:16Z" with ":16Z" for customMeta, or
                // "T13:44:17Z" with ":17Z" for clean without customMeta.
                if ((customMeta && ragePro1.contentEquals("T12:43:16Z") && ragePro2.contentEquals(":16Z")) || (clean && ! customMeta && ragePro1.contentEquals("T13:44:17Z") && ragePro2.contentEquals(":17Z"))) {

                    if (!clean) {
                        logMessage(bundle.getString("PeticionFicheroSinMetadatos").replace("XXX", inputFile), "sss", 0);

                        //  Contabilizamos los ficheros procesados
                        processedCount++;
                    }

                    return false;
                }
            }

            if (license.getTraceFlag()) {
                logMessage("Fichero con Metadatos --> " + (customMeta ? "Borrar_Metadatos" : "Plantilla_Metadatos") + " fichero: " + inputFile, "", 999);
            }

        } catch (IOException ex) {
            // When the attributes cannot be read, the listed legacy extensions return false
            // silently. Any other file is reported as not found but still returns true, so the
            // caller goes on to process it.
            if (inputFile.toLowerCase().endsWith(".doc")||inputFile.toLowerCase().endsWith(".xls")||inputFile.toLowerCase().endsWith(".ppt")||
                    inputFile.toLowerCase().endsWith(".vsd")||inputFile.toLowerCase().endsWith(".dot")||inputFile.toLowerCase().endsWith(".xlt")||
                    inputFile.toLowerCase().endsWith(".pot")) {
                go = false;
            } else {
                logMessage(bundle.getString("ficheroNoEncontrado") + ": " + inputFile, "sss", 2);
            }
        }
        return go;
    }

    /**
     * Central output routine. option below 0 prints without a newline and 0 prints as is. Above 0,
     * and only while allowConnect is off, it adds a tag: 999 gives " :::: Debug", text containing
     * "error" in any case gives " :::: Error" and counts an error, and anything else gives " ::::
     * Warning" and counts a warning. Messages already containing ":::: Successful" are never
     * tagged. With a log handler, the level follows the "Error" or "Warning" text, case-sensitive.
     */
    public static final void logMessage(String message, String title, int option) {
        try {
            if (message == null) {
                // Null messages are dropped before counting, so a null exception message leaves no
                // trace.
                return;
            }


            if (! message.contains (":::: Successful")) {
                if (option > 0 && !license.isAllowConnect()) {
                    if (option == 999) {
                        message += " :::: Debug";
                    } else if (message.toLowerCase().contains ("error")) {
                        message += " :::: Error";
                        errorCount++;
                    } else {
                        message += " :::: Warning";
                        warningCount++;
                    }
                }
            }

            if (logFileHandler != null && license.isNotifyUser()) {
                // With notify on, negative-option progress lines are not written to the log file.
                if (option >= 0) {
                    if(message.contains("Error")) {
                        schedulerLogger.log(Level.SEVERE, message);
                    } else if(message.contains("Warning")) {
                        schedulerLogger.log(Level.WARNING, message);
                    } else {
                        schedulerLogger.log(Level.INFO, message);
                    }
                }
            } else if (logFileHandler != null) {
                // Without notify, every message reaches the file, and allowConnect also echoes it
                // to the console.
                if(message.contains("Error")) {
                    schedulerLogger.log(Level.SEVERE, message);
                } else if(message.contains("Warning")) {
                    schedulerLogger.log(Level.WARNING, message);
                } else {
                    schedulerLogger.log(Level.INFO, message);
                }
                if (license.isAllowConnect()) {
                    System.out.println(message);
                }
            } else {
                if (option < 0) {
                    System.out.print(message);
                } else {
                    System.out.println(message);
                }
            }

        } catch (Exception e) {
            // Exceptions during output are printed, not rethrown, so a logging problem does not
            // stop processing.
            System.out.println("Exception in popUpDialog: " + e.getMessage());
        }
    }

    /**
     * Copies the paths into a fresh list model. Under a blocked license with the delete flag,
     * without the rename flag, or with the move flag, it returns an empty list instead and clears
     * warningsEnabled. The caller then processes nothing and skips the "no files" warning. A null
     * array also gives an empty list.
     */
    private DefaultListModel toFileList(String[] files2) {
        DefaultListModel selectedFiles3 = new DefaultListModel();
        selectedFiles3.clear();

        if (license.isBlocked() && license.isAllowDelete()) {

            // With the delete flag, the message depends first on shared, then on maxFilesReached;
            // with neither set, the list is empty and no message is shown.
            if (license.isShared()) {

                logMessage (bundle.getString("msgTrialSegundaVuelta"), bundle.getString("msgFicherosSeleccionados"), 2);
            } else if (maxFilesReached) {

                logMessage (bundle.getString("msgMaxFilesReached"), bundle.getString("msgFicherosSeleccionados"), 2);
            }

            warningsEnabled = false;

            return selectedFiles3;
        } else if (license.isBlocked() && ! license.isAllowRename()) {
            String tmp = System.getProperty("java.io.tmpdir");

            // The message names the system temp folder.
            logMessage (bundle.getString("msgFicherosTmp").replace("XXX", tmp), bundle.getString("msgFicherosSeleccionados"), 2);

            warningsEnabled = false;

            return selectedFiles3;
        } else if (license.isBlocked() && license.isAllowMove()) {

            logMessage (bundle.getString("msgFicherosTmpManipulados"), bundle.getString("msgFicherosSeleccionados"), 2);

            warningsEnabled = false;

            return selectedFiles3;
        }

        if (files2 != null) {
            for (int i = 0; i < files2.length; i++) {
                selectedFiles3.addElement(files2[i]);
            }
        }
        return selectedFiles3;
    }

    /**
     * Handles one file for one action and returns a status code. For "save" it reads the file's
     * current metadata into the template, records POSIX owner and group, and calls the format's
     * cleaner, which returns "correcto", a variant of it, or a bundle key. For "view" and "export"
     * the matching reader replaces oMeta. The second half turns the code into a message, restores
     * owner and group, and either prints the metadata or writes an export row.
     */
    public final String processFile(String extension, String inputFile, String inputTemp, String displayOptions, Boolean allowReplace, FileMetadata oMeta) {
        // Starts as "error". View and export of most formats leave it so, which the reporting
        // below ignores because only the save action reports codes.
        String enc = "error";
        String outputDir1 = "";
        UserPrincipal lookupService = null;
        GroupPrincipal fileGroupA = null;

        //  Comienzo del proceso de la lectura de Metadatos
        if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
            // Only save reads the existing metadata; the result of AppUtils.readMetadataFor
            // becomes oMeta for the rest of this call.
            oMeta = AppUtils.readMetadataFor(oMeta, inputFile);
        }

        //  Rescatamos el grupo del propietario si es un sistema POSIX
        if (license.isWindowsHost() == false && displayOptions.contains("save")) {
            // Owner and group are captured before writing, since the save may replace the file. A
            // failure is logged with option 5 and then nothing is restored.
            try {
                lookupService = Files.readAttributes(Paths.get (inputFile), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).owner();
                fileGroupA = Files.readAttributes(Paths.get (inputFile), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();
            } catch (Exception f1) {
                logMessage(f1.getMessage(), "", 5);
            }
        }
        // OOXML extensions go to the "Office2007" cleaner; view and export read them with
        // Office2007MetadataReader.
        if (extension.equals("docx") || extension.equals("docm") || extension.equals("dotx") || extension.equals("dotm") ||
                extension.equals("pptx") || extension.equals("pptm") || extension.equals("potx") || extension.equals("potm") ||
                extension.equals("xlsx") || extension.equals("xlsm") || extension.equals("xltx") || extension.equals("xltm") ||
                extension.equals("xlsb") || extension.equals("ppsm") || extension.equals("ppsx")) {
            if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                enc = this.processOfficeFile(inputFile, inputTemp, "Office2007", allowReplace, oMeta);
            } else {
                oMeta = Office2007MetadataReader.Office2007(inputFile);
            }
        } else if (extension.equals("doc") || extension.equals("dot") || extension.equals("ppt") || extension.equals("pot") ||
                extension.equals("xls") || extension.equals("xlt") || extension.equals("vsd")) {
            if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                // Legacy binary extensions go to the "Office97" cleaner; view and export use
                // DocumentMetadataFactory.create.
                enc = this.processOfficeFile(inputFile, inputTemp, "Office97", allowReplace, oMeta);
            } else {
                oMeta = DocumentMetadataFactory.create(inputFile);
            }
        } else if (extension.equals("odt") || extension.equals("ods") ||
                extension.equals("odp")) {
            if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                // ODF text, spreadsheet and presentation files use processOdfFile, or
                // OdfMetadataReader for view and export.
                enc = this.processOdfFile(inputFile, inputTemp, "ODF", allowReplace, oMeta);
            } else {
                oMeta = OdfMetadataReader.readOdfMetadata(inputFile);
            }
        } else if (extension.equals("pdf")) {
            if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                enc = this.processPdfFile(inputFile, inputTemp, allowReplace, oMeta);
            } else {
                // PdfMetadataReader.read takes a FileMetadata rather than a path, so the path is
                // stored in it first.
                oMeta.setParentName(inputFile);
                oMeta = PdfMetadataReader.read(oMeta);
            }
        } else if (extension.equals("rtf")) {
            if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                if (displayOptions.contains("save")) {
                    // RTF saves go through RtfMetaProcessor; view and export use
                    // RtfMetadataReader.
                    enc = RtfMetaProcessor.processRtf(inputFile, inputTemp, oMeta, allowReplace);
                }
            } else {
                oMeta = RtfMetadataReader.readRtfMetadata(inputFile);
            }
        } else if (extension.equals("mp3")) {
            if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                if (displayOptions.contains("save")) {
                    // MP3 is claimed here, before the media list below, even though that list also
                    // names ".mp3".
                    enc = Mp3MetaProcessor.processMp3(inputFile, inputTemp, oMeta, allowReplace);
                }
            } else {
                oMeta = Mp3TagReader.readMp3Tags(inputFile);
            }
        } else if (extension.equals("avi") && AppUtils.isLegacyEncoding()) {
            if (displayOptions.contains("view")) {
                enc = "lecturaNoPermitida";
            } else if (displayOptions.contains("save") && AppUtils.isLegacyEncoding()) {
                enc = Mp3MetadataCleaner.cleanMp3(inputFile, inputTemp, oMeta, allowReplace);
            }

        } else if (StringUtils.contains (".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, " +
                ".jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, " +
                ".vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, " +
                ".pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, " +
                ".f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", extension) && oMeta.isDummy() == false) {
            //  Iniciamos el procesador
            if (exifTool == null) {
                // The media list above is a substring test, and formats reach it only if no
                // earlier branch matched and the template is not a dummy. The tool process is
                // started once in stay-open mode and kept in the static field for the rest of the
                // run.
                exifTool = new ExifToolProcess(ExifToolOption.STAY_OPEN);
            }

            File inputFileP = new File(inputFile);
            String combosPath1 = "";

            //  Tratamos de eliminar previamente el fichero de salida si existe
            if (options.get ("outputDirectory") != null) {
                // Uses the raw -o value, without the trailing separator. An existing file of the
                // same name there is deleted first, and a delete failure becomes the result code.
                outputDir1 = (String) options.get ("outputDirectory");
                //  Borrar el fichero destino si ya existe
                File f1 = new File (outputDir1 + File.separator + inputFileP.getName());
                if (f1.exists()) {
                    try {
                        FileUtils.forceDelete(f1);
                    } catch (IOException o) {
                        combosPath1 = o.getMessage();
                    }
                }
            }
            // Checks run in order and the first failure wins: delete error, missing, empty,
            // unreadable, not writable. Each code is a bundle key that becomes a message below.
            if (! combosPath1.isEmpty()) {
                enc = combosPath1;
            } else if (!inputFileP.exists()) {
                enc = "ficheroNoExiste";
            } else if (inputFileP.length() == 0) {
                enc = "ficheroVacio";
            } else if (!inputFileP.canRead()) {
                enc = "PermisosLectura";
            } else if (!inputFileP.canWrite()) {
                enc = "PermisosEscritura";
            } else {
                try {
                    if (displayOptions.contains("view")) {
                        // View succeeds only when the tool returns a non-empty summary; otherwise
                        // enc stays "error".
                        oMeta.setParent(exifTool.readMetadata(inputFileP, ExifToolFlags.ALL));
                        if (oMeta.getParent() != null && oMeta.getParent().getSummary() != null && !oMeta.getParent().getSummary().isEmpty()) {
                            enc = "correcto";
                        }
                    } else {
                        // Ordered tag map: "-All:all" with an empty value comes first, and TIFF
                        // files also get a list of IFD0 tags with empty values. The write targets
                        // outputDir1, which is empty when -o is absent, and its result text is
                        // read below.
                        LinkedHashMap thirdTags = new LinkedHashMap(20);

                        thirdTags.put("-All:all","");
                        if (extension.equals("tif") || extension.equals("tiff")) {
                            thirdTags.put("-IFD0:ImageDescription","");
                            thirdTags.put("-IFD0:Make","");
                            thirdTags.put("-IFD0:Model","");
                            thirdTags.put("-IFD0:Artist","");
                            thirdTags.put("-IFD0:Copyright","");
                            thirdTags.put("-IFD0:XPTitle","");
                            thirdTags.put("-IFD0:XPComment","");
                            thirdTags.put("-IFD0:XPAuthor","");
                            thirdTags.put("-IFD0:XPKeywords","");
                            thirdTags.put("-IFD0:XPSubject","");
                            thirdTags.put("-IFD0:Software","");
                            thirdTags.put("-IFD0:ModifyDate","");
                            thirdTags.put("-IFD0:Rating","");
                            thirdTags.put("-IFD0:RatingPercent","");
                            thirdTags.put("-IFD0:DNGLensInfo","");
                            thirdTags.put("-IFD0:PanasonicTitle","");
                            thirdTags.put("-IFD0:PanasonicTitle2","");
                        }
                        enc = exifTool.writeMetadata(inputFileP, thirdTags, outputDir1);

                        // In trace mode, a minimal record holding the type and path goes to
                        // AppUtils.recordFileInfo.
                        if (license.isTraceEnabled()) {
                            FileMetadata m1 = new FileMetadata();
                            m1.setDocumentType (extension);
                            m1.setParentName(inputFile);

                            AppUtils.recordFileInfo(m1, false);

                        }
                    }

                    //  Filter: Error renaming temporary file to
                    if (enc.toLowerCase().contains("error renaming temporary file to")) {
                        // The tool's output text is mapped to codes. A rename failure means the
                        // file is in use ("ficheroAbierto"). The "1 image files
                        // updated/created/copied" lines, or "0 image files updated 1 image files
                        // unchanged", mean success.
                        enc = "ficheroAbierto";
                    } else if (enc.contains("1 image files updated") || enc.contains("1 image files created") ||
                            enc.contains("1 image files copied") || enc.contains("0 image files updated 1 image files unchanged")) {
                        if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
                            enc = "correcto";

                            File fileD;
                            // The written file is looked for in the output folder, or at the input
                            // path without -o. If it is missing the code becomes
                            // "ficheroNoExiste"; otherwise AppUtils.applyMetadata receives the
                            // template and that path.
                            if (! outputDir1.isEmpty()) {
                                fileD = new File(outputDir1 + File.separator + inputFileP.getName());
                            } else {
                                fileD = inputFileP;
                            }

                            if (fileD.exists()) {
                                //  Transferimos los datos de Metadatos
                                AppUtils.applyMetadata(oMeta, fileD.getAbsolutePath());
                            } else {
                                //  No existe el fichero de salida que tendría que haberse generado
                                enc = "ficheroNoExiste";
                            }
                        }
                    }
                } catch (Exception e2) {
                    // A null exception message falls back to "error".
                    enc = e2.getMessage() != null ? e2.getMessage() : "error";
                }
            }
        } else if (oMeta.isDummy()) {
            // A dummy template, i.e. a properties file with no keys, on a format not claimed above
            // yields a success code without touching the file.
            enc = "correcto::::Dummie";
        } else {
            //  Cualquier otro formato no lo procesamos
            enc = "ScheduledTaskMsg31";
        }

        // Save results outside the success set are reported as problems. The success set is
        // "correcto", "correctoPDFSigned", and codes starting "correcto::::Control",
        // "correcto::::Dummie" or "correcto::::DlpWarning". With allowConnect, Control and
        // DlpWarning codes of archive members are also reported here, so their messages name the
        // archive.
        if ((displayOptions.contains("save") && ! enc.contentEquals("correcto") && ! enc.contentEquals("correctoPDFSigned")
                && ! enc.startsWith("correcto::::Control") && ! enc.startsWith("correcto::::Dummie")
                && ! enc.startsWith("correcto::::DlpWarning")) || (displayOptions.contains("save") && license.isAllowConnect()
                && (enc.startsWith("correcto::::Control") || enc.startsWith("correcto::::DlpWarning")) && inputFile.contains("tempZipMCCL_xx"))) {
            //  Informamos del error
            Boolean isZipped = false;
            if (inputFile.contains("tempZipMCCL_xx")) {
                // resolveZipName swaps the temp path for a text that names the member and its
                // archive.
                inputFile = resolveZipName(inputFile);
                isZipped = true;
            }
            if (enc.contentEquals("error")) {
                // With allowConnect, direct files are named by file name only, while archive
                // members keep the resolved text.
                logMessage(bundle.getString("errorGuardarFichero").replace("XXX", (license.isAllowConnect() && ! isZipped) ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("ScheduledTaskMsg31")) {
                logMessage(bundle.getString("ScheduledTaskMsg31").replace("XXX", extension), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("ficheroVacio")) {
                logMessage(bundle.getString("ficheroVacio").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("PermisosLectura")) {
                logMessage(bundle.getString("PermisosLectura").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("PermisosEscritura")) {
                logMessage(bundle.getString("PermisosEscritura").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("ficheroNoExiste")) {
                logMessage(bundle.getString("ficheroNoExiste").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("formatoFicheroIncorrecto")) {
                // YYY gets the extension plus "x", e.g. "doc" gives "docx".
                logMessage(bundle.getString("formatoFicheroIncorrecto").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile).replace("YYY", extension + "x"), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("ficheroCorrupto")) {
                logMessage(bundle.getString("ficheroCorrupto").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contentEquals("ScheduledTaskMsg14")) {
                // inputTemp starts with tempZipDir when no -o was given, and also for members
                // because the unpack folder name extends it. In that case the original input is
                // named instead of the temp copy.
                if (inputTemp.startsWith(tempZipDir)) {

                    logMessage(bundle.getString("ScheduledTaskMsg14").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
                } else {
                    logMessage(bundle.getString("ScheduledTaskMsg14").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputTemp).getName() : inputTemp), bundle.getString("tituloVentanaGuardando"), 2);
                }
            } else if (enc.contains("ficheroAbierto")) {

                if (inputTemp.startsWith(tempZipDir)) {
                    logMessage(bundle.getString("ficheroAbierto").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
                } else {
                    logMessage(bundle.getString("ficheroAbierto").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputTemp).getName() : inputTemp), bundle.getString("tituloVentanaGuardando"), 2);
                }
            } else if (enc.contentEquals("OpenXML-Estricto")) {
                logMessage(bundle.getString("OpenXML-Estricto").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contains("ficheroProtegido")) {
                logMessage(bundle.getString("ficheroProtegidoCL").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (enc.contains("PDFContrasenaNoProcesado")) {
                // Password-protected PDFs are logged with option 0, so they are shown without a
                // tag and not counted.
                logMessage(bundle.getString("PDFContrasenaNoProcesado").replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 0);
            } else if (enc.startsWith("correcto::::Control")) {
                // The text after "correcto::::" is used as a bundle key, and option 0 keeps the
                // message untagged.
                logMessage(bundle.getString(enc.replace("correcto::::", "")).replace("XXX", ! isZipped && license.isAllowConnect() ? new File(inputFile).getName() : inputFile), bundle.getString("tituloVentanaGuardando"), 0);
            } else if (enc.startsWith("correcto::::DlpWarning")) {

                // The marker ":::: SuccessfulDlpWarning" contains ":::: Successful", so logMessage
                // neither tags nor counts it.
                inputFile = (license.isAllowConnect() && ! isZipped ? new File(inputFile).getName() : inputFile) + " :::: SuccessfulDlpWarning";

                logMessage(inputFile, bundle.getString("tituloVentanaGuardando"), 0);
            } else if (enc.contains("VersionJava9o10")) {
                logMessage(bundle.getString("VersionJava9o10"), bundle.getString("tituloVentanaGuardando"), 2);
            } else {

                // Any other code is shown raw after the generic file-error text.
                logMessage(bundle.getString("MsgErrorFichero") + " " + ((license.isAllowConnect() && ! isZipped) ? new File(inputFile).getName() : inputFile) + " :::: " + enc, bundle.getString("tituloVentanaGuardando"), 2);
            }

        } else if (! displayOptions.contains("export") && ! displayOptions.contains("view")) {
            // Save success path; with -o, the message names the copy in the output folder.
            String infoLog = inputFile;
            if (this.outputDir != null) {
                File f1 = new File(inputFile);
                // Collapses doubled backslashes, e.g. "C:\\out\\" gives "C:\out\", before the file
                // name is added.
                infoLog = this.outputDir.replace("\\\\", "\\") + f1.getName();
            }

            //  Informamos del fichero procesado en el log
            String mMsg = bundle.getString("ScheduledTaskMsg15").replace("XXX", infoLog);

            // A signed PDF left as is, a control or DlpWarning code, and a dummy template each
            // pick their own bundle message.
            if (enc.contentEquals("correctoPDFSigned")) {
                mMsg = bundle.getString("PDFFirmadoNoProcesado").replace("XXX", infoLog);
            } else if (enc.startsWith("correcto::::Control") || enc.startsWith("correcto::::DlpWarning")) {
                // e.g. "correcto::::DlpWarning" looks up the key "SuccessfulDlpWarning", while a
                // Control code looks up its own remainder.
                mMsg = bundle.getString(enc.split("correcto::::")[1].replace("DlpWarning", "SuccessfulDlpWarning")).replace("XXX", infoLog);
            } else if (enc.contentEquals("correcto::::Dummie")) {
                mMsg = bundle.getString("FuncionDummieActiva").replace("XXX", infoLog);
            }

            // Owner and group captured before the save are put back on the input path, and a
            // failure replaces the message with the exception text. Dummy templates skip this
            // because nothing was written.
            if (license.isWindowsHost() == false && lookupService != null && fileGroupA != null && oMeta != null && ! oMeta.isDummy()) {
                try {
                    // Set file owner
                    Files.getFileAttributeView(Paths.get (inputFile), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setOwner(lookupService);

                    //  Set file group
                    Files.getFileAttributeView(Paths.get (inputFile), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(fileGroupA);
                } catch (IOException e) {
                    //  Settings failed
                    mMsg = e.getMessage();
                }
            }
            //  Contabilizamos los ficheros procesados
            processedCount++;

            // Archive members print nothing here, since their archive is reported after the
            // rebuild. The line bypasses logMessage, so it is never tagged or counted.
            if (! maxFilesReached && ! inputFile.contains("tempZipMCCL_xx")) {

                if (logFileHandler != null) {
                    schedulerLogger.info(mMsg);
                    if (license.isAllowConnect()) {
                        System.out.println(mMsg);
                    }
                } else {
                    System.out.println(mMsg);
                }
            }
        } else if (oMeta.isDirty() && ! displayOptions.contains("view")) {
            // Only export reaches this branch, since save takes the two branches above and view is
            // excluded. The reader put its error text in originalName. Matching is by substring in
            // this order, so any text containing "error" gives errorGuardarFichero.
            File inputFileT = null;
            if (inputFile.contains("tempZipMCCL_xx")) {
                inputFile = resolveZipName(inputFile);
            }

            if (oMeta.getOriginalName().contains ("error")) {
                logMessage(bundle.getString("errorGuardarFichero").replace("XXX", inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("ficheroVacio")) {
                logMessage(bundle.getString("ficheroVacio").replace("XXX", inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("PermisosLectura")) {
                logMessage(bundle.getString("PermisosLectura").replace("XXX",inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("PermisosEscritura")) {
                logMessage(bundle.getString("PermisosEscritura").replace("XXX", inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("ficheroNoExiste")) {
                logMessage(bundle.getString("ficheroNoExiste").replace("XXX", inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("formatoFicheroIncorrecto")) {
                logMessage(bundle.getString("formatoFicheroIncorrecto").replace("XXX", inputFile).replace("YYY", extension + "x"), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("ficheroCorrupto")) {
                logMessage(bundle.getString("ficheroCorrupto").replace("XXX", inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("ficheroProtegido")) {
                logMessage(bundle.getString("ficheroProtegidoCL").replace("XXX", inputFile), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("ScheduledTaskMsg14")) {
                // The ScheduledTaskMsg14 and in-use messages name the temp target instead of the
                // input.
                logMessage(bundle.getString("ScheduledTaskMsg14").replace("XXX", inputTemp), bundle.getString("tituloVentanaGuardando"), 2);
            } else if (oMeta.getOriginalName().contains("ficheroAbierto")) {
                logMessage(bundle.getString("ficheroAbierto").replace("XXX", inputTemp), bundle.getString("tituloVentanaGuardando"), 2);
            } else {

                logMessage(bundle.getString("MsgErrorFichero") + " " + inputFile + " :::: " + oMeta.getOriginalName(), bundle.getString("tituloVentanaGuardando"), 2);
            }
        } else if (displayOptions.contains("view")) {

            Path inputPath = Paths.get(inputFile);

            //  Para ficheros extraídos de un comprimido mostramos el comprimido de origen
            inicioFor:
            if (inputPath.toString().contains(Paths.get(tempZipXxDir).toString()) && extractedMap != null && !extractedMap.isEmpty()) {

                // The labeled break leaves the whole if block once the owning archive is found.
                // The name becomes "archive --> member path": "/data/a.zip" unpacked to
                // "/tmp/tempZipMCCL_xx/a", with member "/tmp/tempZipMCCL_xx/a/doc/x.pdf", gives
                // "/data/a.zip --> /doc/x.pdf". With no match the parent name is left as it was.
                for (Object obj : extractedMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) obj;
                    Path filePath = Paths.get (((String) entry.getValue()));
                    if (inputPath.toString().contains (filePath.toString())) {
                        oMeta.setParentName(((String) entry.getKey() + " --> " + inputPath.toString().replace (Paths.get((String) entry.getValue()).toString(), "")));
                        break inicioFor;
                    }
                }
            } else {
                oMeta.setParentName(inputFile);
            }

            // AVI view under legacy encoding warns instead of printing.
            if (enc.contentEquals("lecturaNoPermitida")) {
                logMessage(bundle.getString("lecturaNoPermitida").replace("XXX", extension), bundle.getString("tituloVentanaGuardando"), 2);
            } else {
                printMetadata(oMeta);
            }
        } else if (displayOptions.contains("export")) {

            //  Comprimido de origen ("---" si no procede de uno)
            oMeta.setSourceArchive("---");

            // Export rows record the owning archive; the marker "---" stands for a direct file.
            Path inputPath = Paths.get(inputFile);

            //  Para ficheros extraídos de un comprimido anotamos el comprimido de origen
            if (inputPath.toString().contains(Paths.get(tempZipXxDir).toString()) && extractedMap != null && !extractedMap.isEmpty()) {

                for (Object obj : extractedMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) obj;
                    Path filePath = Paths.get (((String) entry.getValue()));
                    if (inputPath.toString().contains (filePath.toString())) {
                        // The row path becomes the member path relative to the unpack folder, as
                        // in view.
                        oMeta.setSourceArchive((String) entry.getKey());

                        //  Ruta relativa dentro del comprimido
                        inputFile = inputPath.toString().replace (Paths.get((String) entry.getValue()).toString(), "");
                        break;
                    }
                }

                //  Si no encontramos el comprimido de origen no se exporta
                if (oMeta.getSourceArchive().contentEquals("---")) {
                    // "salir" matches none of the row branches below, so a member without a known
                    // archive is not exported.
                    extension = "salir";
                }
            }

            //  Escribimos una fila por fichero
            if (extension.equals("pdf")) {
                // Only PDF, the Office-style list (RTF included) and ODF get rows; other
                // extensions produce no row and no count. A ParseException from writeRow is
                // logged, and that file is not counted.
                oMeta.setDocumentType("PDF");
                try {
                    currentEntry = reportWriter.writeRow(oMeta, inputFile);
                    processedCount++;
                } catch (ParseException j) {
                    logMessage(j.getMessage(), "ssss", 2);
                }
            } else if (StringUtils.contains (".doc, .dot, .docx, .docm, .dotx, .dotm, .xls, .xlt, .xlsx, .xlsm, .xltx, .xltm, " +
                    ".xlsb, .ppt, .pot, .pptx, .pptm, .potx, .potm, .ppsx, .ppsm, .vsd, .rtf", extension)) {
                // Substring test on the list, like the media list.
                oMeta.setDocumentType("Microsoft Office");
                try {
                    currentEntry = reportWriter.writeRow(oMeta, inputFile);
                    processedCount++;
                } catch (ParseException j) {
                    logMessage(j.getMessage(), "ssss", 2);
                }
            } else if (extension.equals("odt") || extension.equals("ods") ||
                    extension.equals("odp")) {
                oMeta.setDocumentType("Open Office");
                try {
                    currentEntry = reportWriter.writeRow(oMeta, inputFile);
                    processedCount++;
                } catch (ParseException j) {
                    logMessage (j.getMessage(), "ssss", 2);
                }
            }
        }
        // Returned to the constructor, which stores it; every message for this file has already
        // been written.
        return enc;
    }

    /**
     * Returns a readable name for an archive member. A processed file equal to or below the given
     * path, and under an unpack folder, gives MsgFicheroZIP with the member's file name as XXX and
     * the archive as ZZZ (file name only with allowConnect). Without a match the path comes back
     * unchanged. extractedMap must be non-null, since the loop reads it.
     */
    private String resolveZipName(String json) {
        String json1 = json;
        for (Object obj : extractedMap.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                for (int i = 0; i < selectedFiles.getSize(); i++) {

                    Path file1 = Paths.get(selectedFiles.getElementAt(i).toString());
                    if (file1.startsWith(Paths.get (json)) && file1.startsWith((String) entry.getValue())) {
                        return bundle.getString("MsgFicheroZIP").replace("XXX", file1.getFileName().toString()).replace("ZZZ", license.isAllowConnect() ? new File((String) entry.getKey()).getName() : (String) entry.getKey());
                    }
                }
            }
        }
        return json1;
    }

    /**
     * Wraps the PDF cleaner. Any Throwable, errors included, becomes "Excepcion al procesar el
     * fichero: <path> :::: <message>", which processFile reports through its generic branch.
     * hardMode is the caller's allowReplace.
     */
    public static final String processPdfFile(String inputFile, String outDir, Boolean hardMode, FileMetadata tempo) {
        String enc = "correcto";
        try {

            enc = PdfMetadataCleaner.cleanPdf(inputFile, outDir, tempo, hardMode);

        } catch (Throwable error) {
            enc = "Excepcion al procesar el fichero: " + inputFile + " :::: " + error.getMessage();
        }

        return enc;
    }

    /**
     * The version text picks the cleaner: "Office97" for legacy binary files and "Office2007" for
     * OOXML. Any other text returns "", which save reporting treats as a failure. A Throwable
     * becomes its message, or "error" when that is null.
     */
    public static final String processOfficeFile(String inputFile, String outputFile, String version, Boolean hardMode, FileMetadata tempo) {
        String enc = "";

        try {

            if(version.contains("Office97")) {
                enc = OfficeDocumentCleaner.cleanOfficeMetadata(inputFile,outputFile,tempo,hardMode);
            } else if(version.contains("Office2007")) {
                enc = MetadataCleaner.cleanDocument(inputFile,outputFile,tempo,hardMode);
            }

        } catch (Throwable e) {
            enc = e.getMessage() != null ? e.getMessage() : "error";
        }
        return enc;
    }

    /**
     * Same wrapper for ODF; only a version containing "ODF" calls MetadataWriter.writeMetadata.
     */
    public static final String processOdfFile(String inputFile, String outputFile, String version, Boolean hardMode, FileMetadata tempo) {
        String enc = "";

        try {

            if(version.contains("ODF")) {
                enc = MetadataWriter.writeMetadata(inputFile, outputFile, tempo, hardMode);
            }
        } catch (Throwable e) {
            enc = e.getMessage() != null ? e.getMessage() : "error";
        }
        return enc;
    }

    /**
     * Builds the metadata template from the static options. The parameter is the -metadata value
     * or, in sync runs, the configured action. Fields start null and a remove action marks it
     * readOnly. Template names load a properties file whose keys fill fields or become custom
     * properties, while export only checks its target file. Remove, view and runs without
     * -metadata get empty strings. In the template branch, problems come back as a dirty object
     * with the message in originalName.
     */
    public static final FileMetadata loadMetadataTemplate(String json) {
        FileMetadata propiedadesDub = new FileMetadata ();
        String cuentaPre = "";

        //  Inicializar objeto metadatos
        propiedadesDub.setSubject(null);
        // These nulls survive only in the template branch, for keys the file does not set; the
        // final block replaces them with empty strings.
        propiedadesDub.setAuthor(null);
        propiedadesDub.setTitle(null);
        propiedadesDub.setKeywords(null);
        propiedadesDub.setCreateDateTime(null);
        propiedadesDub.setLastSaveDateTime(null);
        propiedadesDub.setLastAuthor(null);
        // Revision "0" and edit time 0 act as unset values, and printMetadata hides both.
        propiedadesDub.setRevNumber("0");
        propiedadesDub.setComment(null);
        propiedadesDub.setProducer(null);
        propiedadesDub.setEditTime(0L);
        propiedadesDub.setLastPrinted (null);
        propiedadesDub.setOwnerName (null);
        propiedadesDub.setApplicationName (null);
        propiedadesDub.setDisplayName(null);
        propiedadesDub.setCompany(null);
        propiedadesDub.setManager(null);
        propiedadesDub.setCategory(null);
        propiedadesDub.setStatusText(null);
        propiedadesDub.setTemplate(null);
        propiedadesDub.setContentType(null);
        propiedadesDub.setDirty(false);
        propiedadesDub.setCreationDateFile(null);
        propiedadesDub.setModificationDateFile(null);
        propiedadesDub.setLastAccessDateFile(null);

        // Signed PDFs are marked for cleaning only when the protect option is given as "false";
        // when it is missing or holds any other value, they are protected.
        if (options.containsKey("ProtectMetadatosPDFSigned") && ((String) options.get("ProtectMetadatosPDFSigned")).toLowerCase().contentEquals("false")) {
            propiedadesDub.setCleanSignedPdf(true);
        } else {
            propiedadesDub.setCleanSignedPdf (false);
        }

        //  Solo cuando la acción es de borrado de Metadatos
        if ((options.containsKey("metadata") && ((String) options.get("metadata")).toLowerCase().contentEquals("remove")) ||
                (options.containsKey("configSync") && json.equals ("remove"))) {
            // readOnly marks a remove action, and the constructor's timestamp check relies on it.
            propiedadesDub.setReadOnly (true);
        }

        if (options == null) {
            return null;
        }
        // Template branch: any -metadata value other than remove or view (export included), or a
        // sync action other than "remove".
        if ((options.containsKey("metadata") && ! ((String) options.get("metadata")).toLowerCase().contentEquals("remove")
                && ! ((String) options.get("metadata")).toLowerCase().contentEquals("view")) ||
                (options.containsKey("configSync") && ! json.equals("remove"))) {
            try {
                // The inner catch handles an unreadable properties file. The outer one turns any
                // other failure into a dirty result holding the message text, or "null" when there
                // is none.
                try {
                    if (options.containsKey("metadata") && ((String) options.get("metadata")).toLowerCase().contentEquals("export")) {
                        //  Exportación: comprobamos el fichero de destino
                        if (options.containsKey("fileExport")) {
                            // A bare name resolves against the working folder, so it has a parent,
                            // e.g. "metadata.xls" becomes "<working folder>/metadata.xls".
                            File file = new File((String) options.get("fileExport")).getAbsoluteFile();	// también un nombre sin carpeta
                            String parentDir = file.getParentFile().toString();
                            // A missing folder is created; if that fails the template is marked
                            // dirty and the export stops. The stored path is the value as given.
                            if (! file.getParentFile().exists() && ! new File(parentDir).mkdirs()) {
                                propiedadesDub.setDirty(true);
                                propiedadesDub.setOriginalName(bundle.getString("MsgErrorCrearDirectorio").replace("XXX", file.getParentFile().toString()));
                            } else {
                                propiedadesDub.setExportFile((String) options.get("fileExport"));
                            }
                        } else {
                            // Export without a target file marks the template dirty without
                            // setting a message.
                            propiedadesDub.setDirty(true);
                        }
                    } else if (! json.isEmpty()) {

                        Properties props = new Properties();
                        Set keyValuesT;

                        // A value ending ".properties" is used as a path; anything else names a
                        // file in the install folder, e.g. "template-1" gives
                        // "<installDir>/template-1.properties".
                        if (json.endsWith (".properties")) {
                            cuentaPre = json;
                        } else {
                            cuentaPre = license.getInstallDir() + File.separator + json + ".properties";
                        }
                        try (FileInputStream stream = new FileInputStream(cuentaPre)) {
                            // The file is read as ISO-8859-1 when AppUtils.isLegacyEncoding is
                            // true and as UTF-8 otherwise; the stream closes when the try exits.
                            props.load(new InputStreamReader(stream, AppUtils.isLegacyEncoding() ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
                        }

                        // A file with no keys marks the template as a dummy, which processFile
                        // reports as success without writing.
                        keyValuesT = props.stringPropertyNames();

                        //  Plantilla sin claves
                        propiedadesDub.setDummy(keyValuesT.isEmpty());

                        for (String key : (Set<String> ) keyValuesT) {

                            // Key names match case-insensitively. Some keys map to differently
                            // named fields: "creator" to displayName, "comments" to ownerName,
                            // "lastPrintedBy" to comment. printMetadata shows these fields under
                            // matching labels.
                            if (key.equalsIgnoreCase("subject")) {
                                propiedadesDub.setSubject(props.getProperty("subject").trim());

                            } else if (key.equalsIgnoreCase("author")) {
                                propiedadesDub.setAuthor(props.getProperty("author").trim());

                            } else if (key.equalsIgnoreCase("title")) {
                                propiedadesDub.setTitle(props.getProperty("title").trim());

                            } else if (key.equalsIgnoreCase("keywords")) {
                                propiedadesDub.setKeywords(props.getProperty("keywords").trim());

                            } else if (key.equalsIgnoreCase("producer")) {
                                propiedadesDub.setProducer(props.getProperty("producer").trim());

                            } else if (key.equalsIgnoreCase("creator")) {
                                propiedadesDub.setDisplayName(props.getProperty("creator").trim());

                            } else if (key.equalsIgnoreCase("category")) {
                                propiedadesDub.setCategory(props.getProperty("category").trim());

                            } else if (key.equalsIgnoreCase("comments")) {
                                propiedadesDub.setOwnerName (props.getProperty("comments").trim());

                            } else if (key.equalsIgnoreCase("revisionNumber")) {
                                // Empty means "0", and a non-integer marks the template dirty with
                                // ScheduledTaskMsg19 naming the key. Later keys are still read, so
                                // the message of the last bad key is the one kept.
                                if (props.getProperty("revisionNumber").trim().length() > 0) {
                                    if (AppUtils.isInteger(props.getProperty("revisionNumber").trim())) {
                                        propiedadesDub.setRevNumber(props.getProperty("revisionNumber").trim());
                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "revisionNumber"));
                                    }
                                } else {
                                    propiedadesDub.setRevNumber("0");
                                }
                            } else if (key.equalsIgnoreCase("status")) {
                                propiedadesDub.setStatusText(props.getProperty("status").trim());

                            } else if (key.equalsIgnoreCase("lastModifiedBy")) {
                                propiedadesDub.setLastAuthor(props.getProperty("lastModifiedBy").trim());

                            } else if (key.equalsIgnoreCase("contentType")) {
                                propiedadesDub.setContentType (props.getProperty("contentType").trim());

                            } else if (key.equalsIgnoreCase("company")) {
                                propiedadesDub.setCompany (props.getProperty("company").trim());

                            } else if (key.equalsIgnoreCase("template")) {
                                propiedadesDub.setTemplate(props.getProperty("template").trim());

                            } else if (key.equalsIgnoreCase("manager")) {
                                propiedadesDub.setManager (props.getProperty("manager").trim());

                            } else if (key.equalsIgnoreCase("editionTotalTime")) {
                                if (props.getProperty ("editionTotalTime").trim().length() > 0) {
                                    if (AppUtils.isInteger(props.getProperty("editionTotalTime").trim())) {
                                        // Same rule for edit time; an empty value gives 0.
                                        propiedadesDub.setEditTime(Integer.parseInt(props.getProperty("editionTotalTime").trim()));
                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "editionTotalTime"));
                                    }
                                } else {
                                    propiedadesDub.setEditTime(0L);
                                }
                            } else if (key.equalsIgnoreCase("application")) {
                                propiedadesDub.setApplicationName(props.getProperty("application").trim());

                            } else if (key.equalsIgnoreCase("lastPrintedBy")) {
                                propiedadesDub.setComment(props.getProperty("lastPrintedBy").trim());

                            } else if (key.equalsIgnoreCase("creationDate")) {
                                // Dates pass through AppUtils.normalizeDate twice, and a null
                                // result marks the template dirty. An empty value sets "" for the
                                // document dates but null for the three file dates below.
                                if (props.getProperty("creationDate").trim().length() > 0) {
                                    if (AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty("creationDate").trim())) != null) {
                                        propiedadesDub.setCreateDateTime(AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("creationDate").trim())));
                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "creationDate"));
                                    }
                                } else {
                                    propiedadesDub.setCreateDateTime("");
                                }
                            } else if (key.equalsIgnoreCase("modificationDate")) {
                                if (props.getProperty("modificationDate").trim().length() > 0) {
                                    if (AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty("modificationDate").trim())) != null) {
                                        propiedadesDub.setLastSaveDateTime(AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("modificationDate").trim())));
                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "modificationDate"));
                                    }
                                } else {
                                    propiedadesDub.setLastSaveDateTime("");
                                }
                            } else if (key.equalsIgnoreCase("lastPrintedDate")) {
                                if (props.getProperty("lastPrintedDate").trim().length() > 0) {
                                    if (AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("lastPrintedDate").trim())) != null) {
                                        propiedadesDub.setLastPrinted(AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty("lastPrintedDate").trim())));
                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "lastPrintedDate"));
                                    }
                                } else {
                                    propiedadesDub.setLastPrinted ("");
                                }
                            } else if (key.equalsIgnoreCase("creationDateFile")) {
                                if (props.getProperty("creationDateFile").trim().length() > 0) {
                                    if (AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty("creationDateFile").trim())) != null) {

                                        propiedadesDub.setCreationDateFile(AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty("creationDateFile").trim())));

                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "creationDateFile"));
                                    }
                                } else {
                                    propiedadesDub.setCreationDateFile(null);
                                }
                            } else if (key.equalsIgnoreCase("lastAccessDateFile")) {
                                if (props.getProperty("lastAccessDateFile").trim().length() > 0) {
                                    if (AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("lastAccessDateFile").trim())) != null) {

                                        propiedadesDub.setLastAccessDateFile(AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("lastAccessDateFile").trim())));

                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "lastAccessDateFile"));
                                    }
                                } else {
                                    propiedadesDub.setLastAccessDateFile(null);
                                }
                            } else if (key.equalsIgnoreCase("modificationDateFile")) {
                                if (props.getProperty("modificationDateFile").trim().length() > 0) {

                                    if (AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("modificationDateFile").trim())) != null) {

                                        propiedadesDub.setModificationDateFile(AppUtils.normalizeDate(AppUtils.normalizeDate(props.getProperty ("modificationDateFile").trim())));
                                    } else {
                                        propiedadesDub.setDirty(true);
                                        propiedadesDub.setOriginalName(bundle.getString("ScheduledTaskMsg19").replace("XXX", "modificationDateFile"));
                                    }
                                } else {
                                    propiedadesDub.setModificationDateFile(null);
                                }
                            } else {
                                // Unknown keys become custom properties. With allowConnect, the
                                // listed configuration keys are skipped, so they are not added to
                                // the custom properties.
                                if (license.isAllowConnect()) {
                                    if (key.equalsIgnoreCase("MetaCleanPower") || key.equalsIgnoreCase("fileType-PDF") || key.equalsIgnoreCase("fileType-MO") || key.equalsIgnoreCase("fileType-OO") || key.equalsIgnoreCase("fileType-MM")
                                            || key.equalsIgnoreCase("fileType-ZIP") || key.equalsIgnoreCase("removeAllMetadata") || key.equalsIgnoreCase("fileType-PDFSigned") || key.equalsIgnoreCase("excluded-Domains") || key.equalsIgnoreCase("keyWordsAlert")
                                            || key.equalsIgnoreCase("debugMode") || key.equalsIgnoreCase("metadataTemplateDashBoardSHA256")) {
                                        continue;
                                    }

                                    //  Propiedades personalizadas
                                    propiedadesDub.getProperties().put(key, props.getProperty(key));
                                } else {
                                    propiedadesDub.getProperties().put(key, props.getProperty(key));
                                }
                            }
                        }
                    }
                    return (propiedadesDub);
                } catch (IOException ex) {
                    propiedadesDub.setDirty(true);
                    // XXX gets the install folder and YYY the path that was tried.
                    propiedadesDub.setOriginalName (bundle.getString("ScheduledTaskMsg13").replace("XXX", license.getInstallDir()).replace("YYY", cuentaPre));
                    return (propiedadesDub);
                }
            } catch (Throwable err1) {
                propiedadesDub.setDirty(true);
                propiedadesDub.setOriginalName(String.valueOf(err1.getMessage()));
                return (propiedadesDub);
            }
        }

        //  Si es un borrado total o una simple lectura de Metadatos se dejan los valores vacíos
        propiedadesDub.setSubject("");
        // Reached for remove, view and runs without a template action. Every text field becomes
        // "", with revision "0" and edit time 0.
        propiedadesDub.setAuthor("");
        propiedadesDub.setTitle("");
        propiedadesDub.setKeywords("");
        propiedadesDub.setCreateDateTime("");
        propiedadesDub.setLastSaveDateTime("");
        propiedadesDub.setLastAuthor("");
        propiedadesDub.setRevNumber("0");
        propiedadesDub.setComment("");
        propiedadesDub.setProducer("");
        propiedadesDub.setEditTime(0L);
        propiedadesDub.setLastPrinted ("");
        propiedadesDub.setOwnerName ("");
        propiedadesDub.setApplicationName ("");
        propiedadesDub.setDisplayName("");
        propiedadesDub.setCompany("");
        propiedadesDub.setManager("");
        propiedadesDub.setCategory("");
        propiedadesDub.setStatusText("");
        propiedadesDub.setTemplate("");
        propiedadesDub.setContentType("");
        return (propiedadesDub);
    }

    /**
     * Prints one file's metadata to the console or the sync log. When the tool's report has
     * entries, as after an ExifTool view, it prints those: null-valued keys starting "----" are
     * section headings, and other keys lose their first word, so "0001 Title" prints "Title:
     * value". Otherwise it builds a label-to-value map from the non-empty template fields and
     * prints that, or a no-metadata line.
     */
    public static final void printMetadata(FileMetadata properties) {

        MetadataReport sMeta = new MetadataReport();

        if (properties.getParent () != null && properties.getParent().getEntries () != null && !properties.getParent().getEntries().isEmpty()) {

            //  Imprimimos las propiedades en el log
            MetadataReport props = properties.getParent ();

            if (logFileHandler != null) {
                schedulerLogger.log(Level.INFO, bundle.getString("metadatosDelFicheroSub"));
                schedulerLogger.log(Level.INFO, bundle.getString("metadatosDelFichero") + ": " + properties.getParentName ());
                schedulerLogger.log(Level.INFO, bundle.getString("metadatosDelFicheroSub"));
            } else {
                // %42s right-aligns the text in 42 columns; the underline printed next has no
                // trailing newline in this layout.
                System.out.format("%n%42s%n", bundle.getString("metadatosDelFichero") + ": " + properties.getParentName ());
                System.out.format("%42s", bundle.getString("metadatosDelFicheroSub"));
            }

            for (Object obj : props.getEntries().entrySet()) {
                Map.Entry entry = (Map.Entry) obj;
                if (entry.getValue() == null && ((String) entry.getKey()).startsWith("----")) {
                    if (logFileHandler != null) {
                        schedulerLogger.log(Level.INFO, "");
                        schedulerLogger.log(Level.INFO, (String) entry.getKey());
                    } else {
                        System.out.println();
                        System.out.println((String) entry.getKey());
                    }
                } else {
                    if (logFileHandler != null) {
                        // Splits at the first space only, so the rest of the key keeps its spaces.
                        schedulerLogger.log(Level.INFO, ((String) entry.getKey()).split(" ", 2)[1] + ": " + (String) entry.getValue());
                    } else {
                        System.out.println(((String) entry.getKey()).split(" ", 2)[1] + ": " + (String) entry.getValue());
                    }
                }
            }

            if (logFileHandler != null) {
                schedulerLogger.log(Level.INFO, "");
            }

            // The report layout is finished, and the field layout below is not used.
            return;
        }

        if (properties.getTitle () != null && ! properties.getTitle().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkTitulo")), properties.getTitle ());
        }
        if (properties.getSubject () != null && ! properties.getSubject().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkAsunto")), properties.getSubject ());
        }
        if (properties.getAuthor () != null && ! properties.getAuthor().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkAutor")), properties.getAuthor ());
        }
        if (properties.getKeywords () != null && ! properties.getKeywords().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkPalabrasClave")), properties.getKeywords ());
        }
        if (properties.getCreateDateTime () != null && ! properties.getCreateDateTime().isEmpty()) {
            // PDF dates are decoded with PdfDate before formatting. Other formats go straight to
            // AppUtils.formatDate, and a ParseException there drops the field after logging it.
            if (properties.getParentName().toLowerCase().endsWith(".pdf")) {
                sMeta.getEntries().put((bundle.getString("checkboxCreado")), AppUtils.formatDate(PdfDate.decode(properties.getCreateDateTime())));
            } else {
                try {
                    sMeta.getEntries().put((bundle.getString("checkboxCreado")), AppUtils.formatDate(properties.getCreateDateTime()));
                } catch (ParseException ex) {
                    Logger.getLogger(MetaCleanCL.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        if (properties.getLastSaveDateTime () != null && ! properties.getLastSaveDateTime().isEmpty()) {
            if (properties.getParentName().toLowerCase().endsWith(".pdf")) {
                sMeta.getEntries().put((bundle.getString("checkboxModificado")), AppUtils.formatDate(PdfDate.decode(properties.getLastSaveDateTime())));
            } else {
                try {
                    sMeta.getEntries().put((bundle.getString("checkboxModificado")), AppUtils.formatDate(properties.getLastSaveDateTime()));
                } catch (ParseException ex) {
                    Logger.getLogger(MetaCleanCL.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // "0" counts as no revision.
        if (properties.getRevNumber () != null && ! properties.getRevNumber().isEmpty() && ! properties.getRevNumber().contentEquals("0")) {
            sMeta.getEntries().put((bundle.getString("jCheckNRevision")), properties.getRevNumber ());
        }
        if (properties.getContentType () != null && ! properties.getContentType().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckTipoContenido")), properties.getContentType ());
        }
        // Edit time appears only when positive.
        if (properties.getEditTime() > 0L) {
            sMeta.getEntries().put((bundle.getString("jCheckTiempoEdicion")), Long.toString(properties.getEditTime()));
        }
        if (properties.getApplicationName () != null && ! properties.getApplicationName().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkCreatorTool")), properties.getApplicationName ());
        }
        if (properties.getProducer () != null && ! properties.getProducer ().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkProducerTool")), properties.getProducer ());
        }
        if (properties.getLastAuthor () != null && ! properties.getLastAuthor ().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckModifiedBy")), properties.getLastAuthor ());
        }
        if (properties.getLastPrinted () != null && ! properties.getLastPrinted ().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckFechaImpresion")), properties.getLastPrinted ());
        }
        if (properties.getComment () != null && ! properties.getComment ().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckImpresoPor")), properties.getComment ());
        }
        if (properties.getOwnerName() != null && ! properties.getOwnerName().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckComentarios")), properties.getOwnerName ());
        }
        if (properties.getTemplate() != null && ! properties.getTemplate().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckPlantilla")), properties.getTemplate ());
        }
        if (properties.getCategory() != null && ! properties.getCategory().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckCategoria")), properties.getCategory ());
        }
        if (properties.getCompany () != null && ! properties.getCompany().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkCompany")), properties.getCompany ());
        }
        if (properties.getManager() != null && ! properties.getManager().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("checkManager")), properties.getManager ());
        }
        if (properties.getStatusText() != null && ! properties.getStatusText().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckEstatus")), properties.getStatusText ());
        }
        // Custom properties print as the map's toString, e.g. "{client=A, project=B}".
        if (properties.getProperties() != null && !properties.getProperties().isEmpty()) {
            sMeta.getEntries().put((bundle.getString("jCheckPropPersonalizadas")), properties.getProperties ().toString());
        }

        // Indicamos el fichero analizado
        if (logFileHandler != null) {

            schedulerLogger.log(Level.INFO, bundle.getString("metadatosDelFicheroSub"));
            schedulerLogger.log(Level.INFO, bundle.getString("metadatosDelFichero") + ": " + properties.getParentName ());
            schedulerLogger.log(Level.INFO, bundle.getString("metadatosDelFicheroSub"));

        } else {

            System.out.format("%n%42s%n", bundle.getString("metadatosDelFichero") + ": " + properties.getParentName ());
            System.out.format("%42s%n", bundle.getString("metadatosDelFicheroSub"));
        }

        // sMeta is never null here; whether its entries are empty decides between the listing and
        // the no-metadata line.
        if (sMeta != null && sMeta.getEntries() != null && ! sMeta.getEntries().isEmpty()) {

            //  Imprimimos los metadatos
            for (Object obj : sMeta.getEntries().entrySet()) {
                Map.Entry entry = (Map.Entry) obj;

                if (logFileHandler != null) {
                    schedulerLogger.log(Level.INFO, (String) entry.getKey() + " " + (String) entry.getValue());
                } else {
                    System.out.println((String) entry.getKey() + " " + (String) entry.getValue());
                }
            }
        } else {

            // The no-metadata text drops its ": XXX" placeholder. A set originalName replaces it,
            // looked up as a bundle key when it is one, with placeholders stripped.
            String strT = bundle.getString("ficheroSinMetadatos").replace(": XXX", "");
            if (properties.getOriginalName() != null && ! properties.getOriginalName().isEmpty()) {

                strT = (bundle.containsKey(properties.getOriginalName()) ? bundle.getString(properties.getOriginalName()) : properties.getOriginalName()).replace(": XXX", "").replace("XXX :::: ", "");
            }

            if (logFileHandler != null) {
                schedulerLogger.log(Level.INFO, strT);
            } else {
                System.out.println(strT);
            }
        }

        if (logFileHandler != null) {
            schedulerLogger.log(Level.INFO, "");
        }
    }

    /**
     * Entry point. "-mailFiles" as the first argument turns on allowConnect. For a blocked
     * license, a fixed literal token among the arguments unblocks it as type "17", which the
     * constructor then limits to a few commands. The locale and bundle are loaded before the
     * constructor runs, because it and logMessage use bundle throughout. A shutdown hook is
     * registered, and on Windows hosts "tool.exe" processes are force-ended before the run and
     * after an exception.
     */
    public static final void main(String[] args) throws IOException {
        MetaCleanCL instance = null;
        try {

            if(args != null && args.length > 0 && args[0].contentEquals("-mailFiles")) {

                //  Licencia de Outlook
                license.setAllowConnect (true);

                if (license.isBlocked()) {
                    if (Arrays.asList(args).contains("f.Rt{GTrep}-#ds.")) {
                        license.setBlocked(false);
                        license.setLicenseType ("17");
                    }
                }
            }

            //  Cargamos el locale
            if (Locale.getDefault().getLanguage().contentEquals("es")) {
                // Spanish when the JVM default language is "es", and US English for every other
                // language.
                locale = new Locale("es", "ES");
            } else {
                locale = new Locale("en", "US");
            }

            //  Cargar los recursos International
            bundle = ResourceBundle.getBundle("properties.MyResources", locale);

            //  Crear el shutdown para aplicar acciones "housekeeping" cuando se cierra el programa
            Runtime.getRuntime().addShutdownHook(new MonitorShutdownThread());
            if (license.isWindowsHost()) {
                // The command is started without waiting for it, and it targets every process with
                // that image name.
                Runtime.getRuntime().exec("taskkill /F /IM tool.exe");
            }

            //  Iniciamos el proceso
            instance = new MetaCleanCL(args);
        } catch (Exception ex) {
            logMessage(ex.getMessage(), bundle.getString("ScheduledTaskTitle"), 2);
            if (license.isWindowsHost()) {
                Runtime.getRuntime().exec("taskkill /F /IM tool.exe");
            }
        } finally {
            if (instance != null) {
                try {
                    // finalize is called directly once the constructor returns, and anything it
                    // throws is logged.
                    instance.finalize();
                } catch (Throwable throwable) {
                    logMessage(throwable.getMessage(), bundle.getString("ScheduledTaskTitle"), 2);
                }
            }
        }
    }

    /**
     * Package-level access to the export writer; it is null until an export run has opened one.
     */
    static final MetadataReportWriter getExporter() {
        return (MetaCleanCL.reportWriter);
    }

}
