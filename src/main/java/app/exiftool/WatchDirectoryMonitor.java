/*
 * Starts an external directory watcher as a child process and turns each path it prints into a
 * metadata-cleaning job. The constructor builds the command line for the host, which is a Windows
 * executable, a Python script or inotifywait. run starts the watcher, reads its merged output line
 * by line and sends every line that names an existing file to processFile. processFile filters the
 * file, picks a processor by extension, then logs the outcome and restores Linux ownership; zip
 * and 7z files go to processArchive, which extracts them, calls processFile back for each entry
 * and repacks the result. run writes the static process field under the class lock, and
 * fileMetadata, allSucceeded and retryPath carry state between the nested calls.
 */
package app.exiftool;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.metadata.Mp3MetaProcessor;
import app.metadata.Mp3MetadataCleaner;
import app.metadata.RtfMetaProcessor;
import app.model.FileMetadata;
import app.sevenzip.SevenZipUtil;
import app.zip.ZipCompressor;
import app.zip.ZipExtractor;
import metadata.sync.MetadataTemplateSync;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import view.MetaCleanCL;

/*
 * Runs a directory watcher as an external process (WatchDirectory.exe, inotifywait or a Python script)
 * and processes the files it reports.
 */

public class WatchDirectoryMonitor implements Runnable {



    /**
     * Supplies the numeric suffixes that keep temporary names apart: 0 to 9999 for output files
     * and rebuilt archives, and 0 to 99999 for archive extraction directories.
     */
    private final Random                            random                      = new Random();

    // Metadata settings applied to the processed files
    private FileMetadata                            fileMetadata;

     // Specifies whether all files within Zip/7z were successfully managed
    private boolean allSucceeded = true;

    // Extracted files from Zip/7z
    private String[] extractedFiles = null;

    private HashMap    cache     = new HashMap(100);

    // Zip extraction and compression helpers (used in case of managing Zip files)
    private final ZipExtractor zipExtractor = new ZipExtractor();
    private final ZipCompressor    zipCompressor       = new ZipCompressor();



    LinkedHashMap<String, String> pendingWrites  = new LinkedHashMap<String, String>(50);
    LinkedHashMap<String, Object> pendingCancels = new LinkedHashMap<String, Object>(50);


    /**
     * Path of the file currently being retried after a "ficheroAbierto" result. processFile
     * retries a path only while it is not contained in this string, so a second consecutive
     * open-file result is logged instead of retried again. It is set back to empty once the retry
     * returns.
     */
    private String retryPath     = "";

    // File type to watch
    private String fileType      = "";

    // Extensions allowed for the watched file type
    private String extensions    = "";


    // Absolute path to the WatchDirectory executable
    public static String watchDirectoryExe     = MetaCleanCL.license.getInstallDir() + File.separator + "resources" + File.separator + "WatchDirectory.exe";
    /**
     * Read once in the static block from the system property exiftool.processCleanupDelay,
     * defaulting to 600000 when the property is absent or not a number.
     */
    public static final long   processCleanupDelay;
    /**
     * Compiled in the static block: this one matches a colon followed by a space, and spacePattern
     * matches a single space.
     */
    protected static final Pattern colonPattern;
    protected static final  Pattern spacePattern;
    /**
     * Last watcher process started by startProcess in any instance. run copies it into watcher
     * while still holding the class lock, so a monitor starting in parallel cannot swap in its own
     * process between the start and the copy. The field keeps its old value when a start throws.
     */
    private static Process          process;

    // External watcher process of this monitor
    private Process                 watcher;

    /**
     * Passed unchanged to the MetadataTemplateSync constructor each time run creates a template
     * sync.
     */
    private boolean flush = false;

    // Downloads updated metadata template to remove/override existing metadata values
    private MetadataTemplateSync metadataSync = null;

    // Directory to monitor
    private final String        watchDir;


    // Process streams reader/writer
    private ProcessStreams      streams;

    // Process command line
    private List<String>        command                     = new ArrayList<String>(64);

    // Metadata template
    private String templateName = "";

    /**
     * Launches the command with the child's error stream merged into its output, so status
     * messages the watcher writes to stderr reach the same reader that run scans. The reader
     * decodes with the platform default charset. When the start throws, it logs host-specific
     * hints and returns null. On success it replaces the shared static process, which is why run
     * calls it inside the class lock.
     */
    protected static final ProcessStreams startProcess(final List command) {
        ProcessStreams streams = null;
        try {
            WatchDirectoryMonitor.process = new ProcessBuilder(command).redirectErrorStream(true).start();
            streams = new ProcessStreams(new BufferedReader(new InputStreamReader(WatchDirectoryMonitor.process.getInputStream())), new OutputStreamWriter(WatchDirectoryMonitor.process.getOutputStream()));
        }
        catch (Exception e) {
            // On Windows only the executable path is reported. Slashes become backslashes and
            // doubled backslashes collapse, so "C:/app//resources/WatchDirectory.exe" is logged as
            // "C:\app\resources\WatchDirectory.exe". The exception text itself is not logged on
            // this host.
            if (MetaCleanCL.license.isWindowsHost()) {
                // Error information and observations
                String exe = WatchDirectoryMonitor.watchDirectoryExe.replace("/", "\\").replace("\\\\", "\\");
                MetaCleanCL.logMessage("Error, unable to execute the file: " + exe + " --> Check whether the file exists and has execute permissions.", "", 5);
            }
            else {
	    	// Report which watcher component needs to be installed
                if (MetaCleanCL.license.isBlocked() && MetaCleanCL.license.getPythonPath().isEmpty()) {
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("installiNotify0"), "", 5);
                }
                else if (MetaCleanCL.license.getPythonPath().isEmpty()) {
                    // Reached when no Python path is set and the license is not blocked; four
                    // resource lines are logged in order.
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("installiNotify1"), "", 5);
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("installiNotify2"), "", 5);
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("installiNotify3"), "", 5);
		    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("installiNotify4"), "", 5);
                }
                else if (!MetaCleanCL.license.getPythonPath().isEmpty()) {
                    // A Python path is configured, so the start failure is reported with the
                    // installPythonWatchDog resource message instead of the inotify install hints.
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("installPythonWatchDog"), "", 5);
                }
                // Logged on every non-Windows failure, after whichever hint branch ran.
                MetaCleanCL.logMessage("Exception :::: " + e.getMessage(), "", 5);
            }
        }
        // Null means the watcher did not start; run then skips the sync setup and the read loop.
        return streams;
    }
    /**
     * Drives one monitoring session: start the watcher, set up the template sync, consume output
     * until the watcher closes it, then release the streams and the sync timer. streams is never
     * reset to null after closing, so a second call on the same instance takes the final else
     * branch and only logs an error. An IOException while reading jumps to the catch at the end,
     * which skips the close and the timer cancellation.
     */
    @Override
    public final void run() {
        if (streams == null) {
            try {
                // startProcess and the read of the static process must happen as one step.
                // Otherwise another monitor's run could overwrite process in between, and this
                // instance would hold the wrong watcher when it later destroys it.
                synchronized (WatchDirectoryMonitor.class) {
                    streams = WatchDirectoryMonitor.startProcess(command);
                    watcher = (streams != null) ? WatchDirectoryMonitor.process : null;
                }

                if (streams != null) {
                    // Nothing is written to the watcher; the writer is only flushed once here.
                    streams.writer.flush();

                    try {
                        if (MetaCleanCL.license.getDashboardUrl() != null && MetaCleanCL.license.getDashboardUrl().length() > 8 && !templateName.toLowerCase().equals("remove")) {
                            // Cancel a previous sync timer before creating a new one
                            if (metadataSync != null && metadataSync.timer != null) {
                                metadataSync.timer.cancel();
                                metadataSync.timer.purge();
                            }
                            // The third argument is a random value from 0 to 14 from a fresh
                            // Random, and the fourth is the license's template interval.
                            metadataSync = new MetadataTemplateSync(watchDir, templateName, (new Random()).nextInt(15), MetaCleanCL.license.getTemplateInterval(), flush);
                        }
                        else {
                            metadataSync = null;
                        }
                    }
                    catch (Exception e) {
                        MetaCleanCL.logMessage("Failed to download metadata template :::: " + e.getMessage(), "", 0);
                    }
                }

                String line = null;
                boolean watchesEstablished = false;

                // The separator line is logged only when MetaCleanCL.syncConfig is null.
                if (MetaCleanCL.syncConfig == null) {
                    MetaCleanCL.logMessage("--------------------------------------------------------------------------------------------------------------------------------", MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
                }
                final Charset utf8 = Charset.forName("UTF-8");

                // readLine blocks until the watcher prints a full line and returns null once the
                // watcher closes its output, for example after processFile destroys it when the
                // trial has expired; that ends the loop.
                while (streams != null && (line = streams.reader.readLine()) != null) {

                    // Re-encodes the line with the platform default charset and decodes the bytes
                    // as UTF-8. Where the default charset is UTF-8 this returns the same text;
                    // elsewhere non-ASCII characters are reinterpreted.
                    line = utf8.decode(ByteBuffer.wrap(line.getBytes())).toString();

                    // Ignore files written to the output directory
                    if (line.startsWith(MetaCleanCL.tempZipDir)) {
                        // processFile writes temporary outputs under tempZipDir, so when the
                        // watcher reports those paths they are dropped here instead of being
                        // cleaned again.
                        continue;
                    }
                    else if (new File(line).exists()) {

                        // Check whether a new metadata template has been downloaded to check for new values
                        if (metadataSync != null && metadataSync.isUpdated()) {
                            // A newly downloaded template replaces fileMetadata before the file is
                            // handled, and clearing the updated flag makes the swap happen once
                            // per download. processFile then derives per-file settings from this
                            // value.
                            fileMetadata = metadataSync.getMetadata();
                            MetaCleanCL.logMessage("Updating metadata template values :::: " + templateName + " :::: " + watchDir, "", 0);
                            metadataSync.setUpdated(false);
                        }

                        // Top-level files are passed with compressedFile false and no parent
                        // directory; the boolean result is not used here.
                        processFile(line, false , "");
                    }

                    // Monitoring is stopped
                    else if (line.startsWith("ParandoMonitorizacion:::: ")) {
                        // Keeps the text after the first space, so "ParandoMonitorizacion::::
                        // C:\data" becomes "C:\data", which replaces XXX in the localized message.
                        line = line.substring(line.indexOf(" ") + 1);
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ParandoMonitorizacion").replace("XXX", line), "", 5);
                    } else if (line.startsWith("The FileSystemWatcher has detected an error:")) {
                        // The substring starts at the first colon, so the colon is kept: "The
                        // FileSystemWatcher has detected an error: Access denied" yields ": Access
                        // denied".
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirErrorMonitoring").replace("XXX", line.substring(line.indexOf(":"))), "", 5);
                    } else if (MetaCleanCL.license.isWindowsHost() && line.contains("Press q to quit.")) {
                        // On Windows the constructor puts the watched directory at index 1 of the
                        // command, right after the executable.
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMonitorStarted").replace("XXX", command.get(1)), "", 0);
                    }
                    else if (!MetaCleanCL.license.isWindowsHost()) {
                        // On non-Windows hosts this branch takes every remaining line that does
                        // not name an existing file, so the overflow check at the bottom of the
                        // chain is reached only on Windows.
                        if (line.contains("Watches established.")) {
                            // In the inotifywait command built by the constructor, index 6 is the
                            // watched directory. It follows inotifywait, the -m or -mr flag,
                            // --format, its pattern, -e and the event list.
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMonitorStarted").replace("XXX", command.get(6)), "", 0);
                            // Once this is set, the startup diagnostics below stop applying, and
                            // later unrecognized lines are no longer echoed to the log.
                            watchesEstablished = true;
                        } else if (!watchesEstablished && line.contains("upper limit on inotify watches reached")) {
                            MetaCleanCL.logMessage(line, "", 5);
                        } else if (!watchesEstablished && line.contains("Please increase the amount of inotify watches")) {
                            MetaCleanCL.logMessage(line, "", 5);
                            MetaCleanCL.logMessage("More info in: https://github.com/guard/listen/wiki/Increasing-the-amount-of-inotify-watchers", "", 5);
                            MetaCleanCL.logMessage("", "", 5);
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("iNotifyUpperLimit1"), "", 5);
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("iNotifyUpperLimit2"), "", 5);
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("iNotifyUpperLimit3"), "", 5);
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("iNotifyUpperLimit4"), "", 5);
                            MetaCleanCL.logMessage("", "", 5);
                        } else if (!watchesEstablished && line.contains("Beware: since -r was given, this may take a while")) {
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("iNotifyOpcRecurs"), "", 0);
                        }
                        else if (!watchesEstablished) {
                            // Before watches are established, every other line is logged at level
                            // 0 so the watcher's startup output stays visible.
                            MetaCleanCL.logMessage(line, "", 0);
                        }
                    }

                    // The watcher reported a buffer overflow
                    else if (line.startsWith("The file system watcher experienced an internal buffer overflow:")) {
                        // Reached only on Windows hosts, because on other hosts the branch above
                        // consumes every remaining line.
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirOverFlowMonitoring"), "", 5);
                    }
                }
                // Reached when the watcher closes its output; streams is still non-null here
                // because it is never cleared.
                if (streams != null) {
                    streams.close();
                    MetaCleanCL.logMessage("watchDir process stopped: " + watchDir, "", 0);

                    // Stop the template sync timer
                    if (metadataSync != null && metadataSync.timer != null) {
                        // Stops the periodic template download for this directory so no timer
                        // outlives the watcher.
                        metadataSync.timer.cancel();
                        metadataSync.timer.purge();
                    }
                }
            }
            catch (IOException e) {
                // Read failures end the session with a level-5 log entry naming the watched
                // directory.
                MetaCleanCL.logMessage("Error, IOException watchDir process :::: " + watchDir + " :::: " + e.getMessage(), "", 5);
            }
        }
        else {
            // streams was already set, which only happens in an earlier run of this instance.
            MetaCleanCL.logMessage("Error start running watchDir process, streams Nor NULL :::: " + watchDir, "", 5);
        }
    }

   	// Processes files notified by the WatchDirectory process (or the inotifywait/python alternative for Linux)
    private boolean processFile(String line, boolean compressedFile, String parentDir) {
        // Cleans one file and reports the outcome. It returns true when the file is deliberately
        // skipped or succeeds. It returns false when the file was already processed, the trial
        // stops the monitor, or a processor reports a failure. writeFlag collects the processor's
        // status text; only "correcto", "correctoPDFSigned", "procesoZIPCorrecto" and values
        // starting with "correcto::::Dummie" count as success, and any other value is mapped to a
        // localized log message. The method calls itself for archive entries through
        // processArchive, and once more for files found open.
        String writeFlag = "";
        // Passed as true to shouldProcessFile and to each processor below; it never changes.
        final boolean cancel = true;
        final File file = new File(line);
        // Takes the text after the last dot in lower case, so "/data/Report.PDF" gives "pdf".
        final String extension = line.substring(line.lastIndexOf(".") + 1).toLowerCase();

       	// If it is the Linux version, check if a tmp lock file exists.
        if (!MetaCleanCL.license.isWindowsHost()) {

                // Check the event through the file extension
            if (!StringUtils.contains(extensions, extension)) {
                // extensions is a single string and this is a substring test. It is filled only by
                // the constructor's Linux branch, so when it is empty every file with an extension
                // is skipped here, returning true with no log.
                return true;
            }

            // Skip LibreOffice backup files
            if (new File(line).getParent().contains("/.config/libreoffice/")) {
                if (new File(line).getParent().contains("/user/backup")) {
                    // Both path fragments must be present for a file to be treated as a backup and
                    // skipped.
                    return true;
                }
            }

            // Check the existence of a LibreOffice lock file for the file
            final String  tmpFile  = new File(line).getParent() + "/.~lock." + new File(line).getName() + "#";
            // The lock name is built next to the file, so "/home/u/a.odt" gives
            // "/home/u/.~lock.a.odt#". If that lock exists, the method waits 500 ms and checks
            // once more. A lock still present skips the file. An interrupted wait is ignored and
            // processing continues.
            if (new File(tmpFile).exists()) {
                try {
                    // If it exists, we wait half a second to check again whether the file exists.
                    TimeUnit.MILLISECONDS.sleep(500);

                    // Still locked: skip the file
                    if (new File(tmpFile).exists()) {
                        return true;
                    }
                }
                catch (InterruptedException ex) {
                }
            }
        }

        // Checks whether the file has been processed previously
        if (!MetaCleanCL.shouldProcessFile(line, cancel, fileMetadata.isReadOnly())) {
            // Files that shouldProcessFile rejects, given the read-only flag of the current
            // settings, return false. The note is logged at level 999, and only when tracing is
            // on.
            if (MetaCleanCL.license.getTraceFlag()) {
                MetaCleanCL.logMessage("Fichero procesado previamente (libre de metadatos): " + line, "", 999);
            }
            return false;
        }

        // Trial version whose checks passed
        if (MetaCleanCL.license.isBlocked() && checkLicense()) {
            // Both branches apply only to a blocked license, since checkLicense is evaluated only
            // then. When the checks pass, one file is counted and processing continues; an
            // unblocked license skips both branches.
            AppUtils.logCount(1, false);
        }
        // Comprobar si ha caducado el tiempo de prueba: se detiene el monitor
        else if (MetaCleanCL.license.isBlocked()) {
            // Failing checks log the expiry message, keep the license blocked and destroy this
            // instance's watcher. That closes the watcher's output, so the read loop in run ends
            // and monitoring stops.
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("licenciaWatchDirectoryExpired").replace("XXX", line ), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 5);
            MetaCleanCL.license.setBlocked(true);
            if (watcher != null) {
                watcher.toHandle().destroy();
            }
            return false;
        }

        // Refresh the metadata settings for this file
        fileMetadata = AppUtils.readMetadataFor(fileMetadata, line);

        // Guardar propietario y grupo del fichero en la versión Linux
        if (!MetaCleanCL.license.isWindowsHost()) {
            try {
                // NOFOLLOW_LINKS reads the attributes of a symbolic link itself rather than its
                // target. Owner and group are stored on fileMetadata so they can be set back on
                // the path after a successful rewrite. A read failure is logged and the file is
                // still processed.
                final UserPrincipal owner = Files.readAttributes(Paths.get(line), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).owner();
                final GroupPrincipal group = Files.readAttributes(Paths.get(line), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();

                if (owner != null && group != null) {
                    fileMetadata.setOwner(owner);
                    fileMetadata.setGroup(group);
                }
            }
            catch (IOException ex) {
                MetaCleanCL.logMessage(ex.getMessage(), "", 5);
            }
        }

        // Create the output file name in the target directory.
        final String outputFile = MetaCleanCL.tempZipDir + File.separator + file.getName();
        // The output name gains a random suffix before the extension. With tempZipDir "/tmp/out"
        // and "report.docx", outputFile is "/tmp/out/report.docx" and targetFile could be
        // "/tmp/out/report_4821.docx". The format-specific processors receive targetFile, while
        // the metadata-writer branch works with outputFile.
        String targetFile = outputFile.substring(0, outputFile.lastIndexOf(".")) + "_" + this.random.nextInt(10000) + "." + extension;

        // If the output folder does not exist, we create it
        if (!new File(MetaCleanCL.tempZipDir).exists()) {
            // Created with any missing parents before a processor needs it; the result of mkdirs
            // is not checked.
            new File(MetaCleanCL.tempZipDir).mkdirs();
        }

        // New file type
        if (extension.equals("docx") || extension.equals("docm") || extension.equals("dotx") || extension.equals("dotm") || extension.equals("pptx") ||
                extension.equals("pptm") || extension.equals("potx") || extension.equals("potm") ||
                extension.equals("xlsx") || extension.equals("xlsm") || extension.equals("xltx") || extension.equals("xltm") || extension.equals("xlsb") ||
                extension.equals("ppsm") || extension.equals("ppsx")) {

            // Skip xlsx files of exactly 6235 bytes
            if (extension.equals("xlsx")) {
                // An xlsx of exactly 6235 bytes is treated like other skips: true is returned and
                // nothing is logged.
                if (new File(line).length() == 6235L) {
                    return true;
                }
            }
            // OOXML documents, templates and shows all go through processOfficeFile tagged
            // "Office2007"; the legacy binary formats below use the same call tagged "Office97".
            writeFlag = MetaCleanCL.processOfficeFile(line, targetFile, "Office2007", cancel, fileMetadata);
            

        }
        // Old legacy file
        else if (extension.equals("doc") || extension.equals("dot") || extension.equals("ppt") || extension.equals("pot") || extension.equals("xls") || extension.equals("xlt") || extension.equals("vsd")) {
            writeFlag = MetaCleanCL.processOfficeFile(line, targetFile, "Office97", cancel, fileMetadata);
        }
        // ODF file
        else if (extension.equals("odt") || extension.equals("ods") || extension.equals("odp")) {
            // ODF text, spreadsheet and presentation files use their own processor with the "ODF"
            // tag.
            writeFlag = MetaCleanCL.processOdfFile(line, targetFile, "ODF", cancel, fileMetadata);
        }
        // PDF file
        else if (extension.equals("pdf")) {
            writeFlag = MetaCleanCL.processPdfFile(line, targetFile, cancel, fileMetadata);
        }
        // RTF file
        else if (extension.equals("rtf")) {
            writeFlag = RtfMetaProcessor.processRtf(line, targetFile, fileMetadata, cancel);
        }
        // MP3 file
        else if (extension.equals("mp3")) {
            // mp3 is caught here before the generic list below, even though that list also names
            // .mp3.
            writeFlag = Mp3MetaProcessor.processMp3(line, targetFile, fileMetadata, cancel);
        }
        // Video file
        else if (extension.equals("avi") && AppUtils.isLegacyEncoding()) {
            // avi uses this cleaner only when AppUtils.isLegacyEncoding() is true; otherwise it
            // falls through to the generic list, which includes .avi.
            writeFlag = Mp3MetadataCleaner.cleanMp3(line, targetFile, fileMetadata, cancel);
        }
        // Zip or 7z file
        else if (extension.equals("zip") || extension.equals("7z")) {
            // compressedFile is set so this call's own result goes through the archive reporting
            // below. processArchive logs the archive's overall success itself.
            writeFlag = processArchive(line);
            compressedFile = true;
        }
        // Remaining file types are processed with the metadata writer
        else if (StringUtils.contains(".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, .jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, .vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, .pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, .f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", extension) && !fileMetadata.isDummy()) {
            // The extension has no dot and is searched as a substring of the comma-separated list,
            // so "jpg" matches ".jpg". Dummy settings skip this branch and are reported as a dummy
            // success further down. The writer process is created once, in stay-open mode, and
            // kept in a static field of MetaCleanCL, so later files reuse it.
            if (MetaCleanCL.exifTool == null) {
                MetaCleanCL.exifTool = new ExifToolProcess(ExifToolOption.STAY_OPEN);
            }
            final File sourceFile = new File(line);
            // The checks run in this order, and the first failure sets a status key that is turned
            // into a localized message after the dispatch.
            if (!sourceFile.exists()) {
                writeFlag = "ficheroNoExiste";
            }
            else if (sourceFile.length() == 0L) {
                writeFlag = "ficheroVacio";
            }
            else if (!sourceFile.canRead()) {
                writeFlag = "PermisosLectura";
            }
            else if (!sourceFile.canWrite()) {
                writeFlag = "PermisosEscritura";
            }
            else {
                try {
                    final LinkedHashMap<String, String> options = new LinkedHashMap<String, String>(20);
                    options.put("-All:all", "");

                    // Remove a previous output file with the same name
                    final File previousOutput = new File(outputFile);
                    // The writer places its output under tempZipDir with the source's own name,
                    // not the random targetFile, so a leftover file with that name is removed
                    // first. If the delete fails, its message becomes the status and the write
                    // below is skipped.
                    if (previousOutput.exists()) {
                        try {
                            FileUtils.forceDelete(previousOutput);
                        }
                        catch (IOException ex) {
                            writeFlag = ex.getMessage();
                        }
                    }
                    if (writeFlag.isEmpty()) {
                        // If the reply does not contain "error" in any letter case, replaceFile
                        // moves the output over the source. If replaceFile's reply then contains
                        // "correcto", the metadata settings are applied to the source; any other
                        // reply is prefixed with "Error: ".
                        writeFlag = MetaCleanCL.exifTool.writeMetadata(sourceFile, options, MetaCleanCL.tempZipDir);
                        if (!writeFlag.toLowerCase().contains("error")) {
                            writeFlag = AppUtils.replaceFile(MetaCleanCL.tempZipDir + File.separator + sourceFile.getName(), sourceFile.getAbsolutePath());
                            if (writeFlag.contains("correcto")) {
                                AppUtils.applyMetadata(fileMetadata, sourceFile.getAbsolutePath());
                            }
                            else {
                                writeFlag = "Error: " + writeFlag;
                            }
                        }
                    }
                    // The writer's rename failure is mapped to "ficheroAbierto", which triggers
                    // the single retry below. Any status without "error" is normalized to
                    // "correcto", and other error texts reach the generic message at the end of
                    // the chain.
                    if (writeFlag.toLowerCase().contains("error renaming temporary file to")) {
                        writeFlag = "ficheroAbierto";
                    }
                    else if (!writeFlag.toLowerCase().contains("error")) {
                        writeFlag = "correcto";
                    }
                }
                catch (Exception ex) {
                    // The exception message becomes the status and is reported through the generic
                    // message.
                    writeFlag = ex.getMessage();
                }
            }
        }
        else if (fileMetadata.isDummy()) {
            // Dummy settings on an extension that none of the dedicated branches handle count as
            // success without touching the file.
            writeFlag = "correcto::::Dummie";
        }
        else {
            // Any other extension is unsupported, and the message names the extension.
            writeFlag = "ScheduledTaskMsg31";
        }

        // If it was processed without incident
        if (writeFlag.contentEquals("correcto") || writeFlag.contentEquals("correctoPDFSigned") || writeFlag.contentEquals("procesoZIPCorrecto") || writeFlag.startsWith("correcto::::Dummie")) {
        }
        else {
            // Every non-success status ends here with false. For archive entries allSucceeded is
            // cleared, and processArchive checks it after handling all entries.
            if (compressedFile) {
                this.allSucceeded = false;
            }
            if (writeFlag.contentEquals("error")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("errorGuardarFichero").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("ScheduledTaskMsg31")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg31").replace("XXX", extension), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("ficheroVacio")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroVacio").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("PermisosLectura")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosLectura").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("PermisosEscritura")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosEscritura").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("ficheroNoExiste")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroNoExiste").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("formatoFicheroIncorrecto")) {
                // YYY receives the extension with an x appended, so "doc" is shown as "docx".
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("formatoFicheroIncorrecto").replace("XXX", line).replace("YYY", extension + "x"), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("ficheroCorrupto")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirFicheroCorrupto").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            } else if (writeFlag.contains("ficheroProtegido")) {
                // Documento protegido
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroProtegido").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            } else if (writeFlag.contains("PDFContrasenaNoProcesado")) {
                // PDF protegido con contraseña
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirPDFContrasenaNoProcesado").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else if (writeFlag.contentEquals("ScheduledTaskMsg14")) {
                if (targetFile.startsWith(MetaCleanCL.tempZipDir)) {
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg14").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                }
                else {
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg14").replace("XXX", targetFile), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                }
            }
            else if (writeFlag.contains("ficheroAbierto")) {
                // The first open-file result for a path stores the path in retryPath, sleeps 900
                // ms and processes it once more as a top-level file. If the retry also finds it
                // open, retryPath already contains the path and the message is logged instead.
                // This call still returns false whatever the retry achieved. The message is
                // suppressed when syncConfig is set.
                if (!retryPath.contains(line)) {
                    try {
                        retryPath = line;

                        // Si está abierto espera 900 ms
                        TimeUnit.MILLISECONDS.sleep(900);

                        // Volver a intentar procesar el fichero
                        this.processFile(line, false, "");
                        retryPath = "";
                    }
                    catch (final InterruptedException ex) {
                        MetaCleanCL.logMessage(ex.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                }
                else {
                    if (targetFile.startsWith(MetaCleanCL.tempZipDir) && (MetaCleanCL.syncConfig == null)) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroAbierto").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (MetaCleanCL.syncConfig == null) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroAbierto").replace("XXX", targetFile), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                }
            }
            else if (writeFlag.contentEquals("OpenXML-Estricto")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("OpenXML-Estricto").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            else {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("MsgErrorFichero") + " " + line + " :::: " + writeFlag, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            }
            return false;
        }

        // Report the result
        if (writeFlag.contentEquals("procesoZIPCorrecto") || compressedFile) {
            // "procesoZIPCorrecto" has a capital C, so contains("correcto") is false for it, and a
            // top-level archive skips this block and returns true at the end with no message here.
            // Successful archive entries, whose status is lower-case, are logged with a "..... "
            // prefix and their path inside the extracted tree.
            if (writeFlag.contains("correcto") && compressedFile) {

                // Show the path relative to the extraction directory
                if (!parentDir.isEmpty()) {
                    // With parentDir "/tmp/x/tempZip_123", the entry
                    // "/tmp/x/tempZip_123/docs/a.pdf" is logged as "/docs/a.pdf".
                    line  = line.substring(parentDir.length());
                }

                MetaCleanCL.logMessage ("..... " +  MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX", line), "", 0);
                return true;
            }
        }
        else  {

            // Restablece propietario y grupo en la versión Linux tras actualizar los metadatos
            if (!MetaCleanCL.license.isWindowsHost() && (fileMetadata != null) && (fileMetadata.getOwner() != null) && (fileMetadata.getGroup() != null) && !fileMetadata.isDummy()) {
                // Only non-dummy files on non-Windows hosts get their saved owner and group back,
                // and only when both were read. A failure is logged and the file still counts as
                // processed. Archive entries never reach this step.
                try {
                    // Establecer propietario y grupo del fichero
                    Files.getFileAttributeView(Paths.get(line), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setOwner(fileMetadata.getOwner());
                    Files.getFileAttributeView(Paths.get(line), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(fileMetadata.getGroup());
                }
                catch (final Exception ex) {
                    MetaCleanCL.logMessage("Excepcion al establecer propietario y grupo :::: " + ex.getMessage(), "", 5);
                }
            }

            // Mensaje personalizado firmado PDF
            if (writeFlag.contentEquals("correctoPDFSigned")) {
                // Signed PDFs and dummy runs get their own wording; every other success uses the
                // standard message.
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMensajeActMetasFirmado").replace("XXX", line), "", 0);
            }
            else if  (writeFlag.contentEquals("correcto::::Dummie")) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("FuncionDummieActiva").replace("XXX", line), "", 0);
            }
            else {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX", line), "", 0);
            }
            return true;
        }
        // Reached only when the status is "procesoZIPCorrecto", from a top-level or nested
        // archive.
        return true;
    }

  	// Processes files within the Zip/7z file
    private String processArchive(final String line) {
        // Extracts an archive into a fresh temporary directory, cleans each extracted file through
        // processFile, repacks the directory under tempZipDir and replaces the original with it.
        // The status starts as "correcto", so an archive whose extraction yields no matching files
        // is left untouched and still reported as "procesoZIPCorrecto". Any status containing
        // lower-case "correcto" is returned as "procesoZIPCorrecto", which processFile treats as
        // success.
        String writeFlag = "correcto";
        final File evento = new File(line);
        final HashMap evidencias = new HashMap(3);
        // For example "<tempZipXxDir>/tempZip_58213", where the suffix ranges from 0 to 99999.
        final String extractDir = MetaCleanCL.tempZipXxDir + File.separator + "tempZip_" + this.random.nextInt(100000);
        final String extension = FilenameUtils.getExtension(line);

        try {
            // Every archive waits a fixed 500 ms before extraction; an interrupt during the wait
            // is handled by the general catch below.
            TimeUnit.MILLISECONDS.sleep(500);

            // Extract files to processing path
            if (extension.toLowerCase().contains("zip")) {
                // The extension test is case-insensitive and uses contains, so "ZIP" and "zip"
                // both select the zip extractor.
                this.zipExtractor.extract(evento.getAbsolutePath(), extractDir, false);
            }
            else if (extension.toLowerCase().contains("7z")) {
                SevenZipUtil.extractArchive(evento.getAbsolutePath(), new File(extractDir));
            }

            // expandFiles receives the extraction directory, a recursive flag and this monitor's
            // fileType, and returns the paths of the extracted files to clean.
            evidencias.put("inputDirectory", extractDir);
            evidencias.put("recursive", "true");
            evidencias.put("type", this.fileType);

            this.extractedFiles = AppUtils.expandFiles(evidencias);
            if (this.extractedFiles.length > 0) {
                // Reset before the entries run, and each failing entry sets it to false in
                // processFile. The loop walks the array captured at its start, even though nested
                // archives replace the extractedFiles field.
                this.allSucceeded = true;

                // All files extracted to be processed as unzipped documents and their metadata updated
                for (final String sUnzippedFile : this.extractedFiles) {
                    // Entries go back through processFile with compressedFile true and extractDir
                    // as parentDir, so logs show paths inside the archive.
                    this.processFile(Paths.get(sUnzippedFile).toAbsolutePath().toString(), true, extractDir);
                }

                // Regenerate Zip/7z file
                String targetPath = MetaCleanCL.tempZipDir + File.separator + evento.getName();
                // "/data/pack.zip" becomes "<tempZipDir>/pack_317.zip" with a suffix from 0 to
                // 9999. The rebuilt archive is created there and then moved over the original.
                targetPath = targetPath.substring(0, targetPath.lastIndexOf(".")) + "_" + this.random.nextInt(10000) + "." + extension;

                if (extension.toLowerCase().contains("zip")) {
                    // The zip compressor gets the output path and extractDir as base before the
                    // tree is added and written. 7z archives are packed from the whole extraction
                    // directory instead.
                    this.zipCompressor.setOutputPath(targetPath);
                    this.zipCompressor.setBasePath(extractDir);
                    this.zipCompressor.addFiles(new File(extractDir));
                    this.zipCompressor.writeZip(targetPath);
                }
                else if (extension.toLowerCase().contains("7z")) {
                    SevenZipUtil.compressFiles(targetPath, new File[] { new File(extractDir) });
                }
                // Replace the original archive with the regenerated one
                writeFlag = AppUtils.replaceFile(targetPath, line);
                // A failed replacement is reported here with the same status keys processFile
                // uses. The status is then returned without the success mapping.
                if (!writeFlag.contains("correcto")) {
                    if (writeFlag.contentEquals("error")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("errorGuardarFichero").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("ficheroVacio")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroVacio").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("PermisosLectura")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosLectura").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("PermisosEscritura")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosEscritura").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("ficheroNoExiste")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroNoExiste").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("ficheroCorrupto")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroCorrupto").replace("XXX", line), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("ScheduledTaskMsg14")) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg14").replace("XXX", targetPath), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else if (writeFlag.contentEquals("ficheroAbierto") && (MetaCleanCL.syncConfig == null)) {
                        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroAbierto").replace("XXX", targetPath), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                    else {
                        MetaCleanCL.logMessage("Error in file: " + line + " :::: " + writeFlag, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                    }
                }
                else {
                    // Apply the metadata settings to the archive
                    writeFlag = AppUtils.applyMetadata(fileMetadata, line);
                    // After the metadata settings are applied to the archive itself, the success
                    // message appears only when every entry succeeded. Otherwise a plain error
                    // line is logged at level 0, although the archive has already been replaced.
                    if (writeFlag.contains("correcto")) {
                        // Report success only if every extracted file was processed
                        if (this.allSucceeded) {
                            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX", Paths.get(line).toAbsolutePath().toString()), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
                        }
                        else {
                            MetaCleanCL.logMessage("Error in file: " + line, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
                        }
                    }
                    else {
                        MetaCleanCL.logMessage("Error in file: " + line + " :::: " + writeFlag, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
                    }
                }
            }
        }
        catch (Exception ex2) {
            // Mostrar exception al escribir el log
            MetaCleanCL.logMessage(ex2.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            // Any exception during extraction, entry processing or repacking is logged and turns
            // the result into "error", which processFile reports with the errorGuardarFichero
            // message.
            writeFlag = "error";
        }
        finally {
            // The extraction directory is removed on every exit, including after exceptions; a
            // failed delete is only logged.
            final File dir = new File(extractDir);
            if (dir.exists()) {
                try {
                    FileUtils.deleteDirectory(dir);
                }
                catch (IOException ex) {
                    // Exception when trying to remove temporary directory
                    MetaCleanCL.logMessage("Remove file Error:: " + extractDir + " :::: " + ex.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                }
            }
        }
        // Maps success to the archive-specific key; any other status is returned unchanged.
        if (writeFlag.contains("correcto")) {
            return "procesoZIPCorrecto";
        }
        return writeFlag;
    }
    /**
     * Trial checks, evaluated only while the license is blocked. The first matching condition logs
     * at level 10, turns off writing on the license and returns false; true means none of the
     * three conditions matched. When isAllowDelete is true but neither isShared nor
     * maxFilesReached holds, the method fails without a message.
     */
    private boolean checkLicense() {
        // Trial version checks
        if (MetaCleanCL.license.isAllowDelete()) {
            if (MetaCleanCL.license.isShared()) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgTrialSegundaVuelta"), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
            } else if (MetaCleanCL.maxFilesReached) {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgMaxFilesReached"), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
            }
            MetaCleanCL.license.setAllowWrite(false);
            return false;
        } else if (!MetaCleanCL.license.isAllowRename()) {
            // The message names the JVM temporary directory, read from java.io.tmpdir.
            final String tmpdir = System.getProperty("java.io.tmpdir");
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgFicherosTmp").replace("XXX", tmpdir), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
            MetaCleanCL.license.setAllowWrite(false);
            return false;
        } else if (MetaCleanCL.license.isAllowMove()) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgFicherosTmpManipulados"), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
            MetaCleanCL.license.setAllowWrite(false);
            return false;
        }
        return true;
    }

    /**
     * Records the monitor's settings and builds the watcher command that run later launches. On
     * Windows, if the bundled executable exists but cannot be executed, it tries to grant
     * permission and throws IllegalArgumentException with the status when that fails. Elsewhere
     * the command is built only when inotify is available; otherwise it stays empty,
     * ProcessBuilder.start throws in startProcess, which logs and returns null, and no monitoring
     * happens. The allowed extensions are loaded only in that branch.
     */
    public WatchDirectoryMonitor(final String watchDir, final String monitorSubdirs, final String fileType, final String templateName, final FileMetadata fileMetadata, final boolean flush) {
        this.fileMetadata = fileMetadata;
        this.fileType = fileType;
        this.templateName = templateName;
        this.flush = flush;
        this.watchDir = watchDir;

        if (MetaCleanCL.license.isWindowsHost() && (new File(WatchDirectoryMonitor.watchDirectoryExe)).isFile() && !(new File(WatchDirectoryMonitor.watchDirectoryExe)).canExecute()) {
            final String exeResult = AppUtils.setPermissions(new File(WatchDirectoryMonitor.watchDirectoryExe), true, false, true);
            if (!exeResult.contentEquals("correcto")) {
                throw new IllegalArgumentException(exeResult);
            }
        }

        this.command.clear();
        if (this.streams == null) {
            if (MetaCleanCL.license.isWindowsHost()) {
                this.command.add(WatchDirectoryMonitor.watchDirectoryExe);
                this.command.add(Paths.get(watchDir).toString());
                this.command.add(monitorSubdirs);
                this.command.add(fileType);
                this.command.add(templateName);
                // The Windows argument order is fixed: directory, subdirectory flag, file type,
                // template name, then a log file in the JVM temporary directory. run relies on the
                // directory being at index 1.
                this.command.add(System.getProperty("java.io.tmpdir") + File.separator + "metaCleanMonitor.log");
            }
            // Linux: use the Python watcher or inotifywait
            else if (AppUtils.isInotifyAvailable()) {

                // A configured Python path takes priority over inotifywait. The script gets the
                // directory, then "-r" when monitorSubdirs contains "true", and "-nfs" when NFS
                // monitoring is enabled.
                if (!MetaCleanCL.license.getPythonPath().isEmpty()) {
                    this.command.add(MetaCleanCL.license.getPythonPath());
                    this.command.add(MetaCleanCL.license.installDir + File.separator + "resources" + File.separator + "startMetaCleanMonitor.py");
                    this.command.add(Paths.get(watchDir).toString());

                    //  Specifies whether the command line will include the "-r" argument for recursive monitoring.
                    if (monitorSubdirs.contains("true")) {
                        this.command.add("-r");
                    }
                    // NFS mode
                    if (MetaCleanCL.license.getNfsMonitoring()) {
                        this.command.add("-nfs");
                    }
                }
                else {
                    // inotifywait prints the full path of each written or moved file
                    this.command.add("inotifywait");
                    // monitorSubdirs is matched with contains, so any value containing "true"
                    // enables recursion.
                    if (monitorSubdirs.contains("true")) {
                        this.command.add("-mr");
                    }
                    else {
                        this.command.add("-m");
                    }
                    this.command.add("--format");
                    this.command.add("%w%f");
                    // Only close_write and moved_to events are requested, so each reported path is
                    // a file that was closed after writing or moved into the watched tree.
                    this.command.add("-e");
                    this.command.add("close_write,moved_to");
                    this.command.add(Paths.get(watchDir).toString());
                }
                // Load the extensions allowed for the file type
                this.extensions = AppUtils.getAllowedExtensions(fileType);
            }
        }
    }


    static {
        processCleanupDelay = Long.getLong("exiftool.processCleanupDelay", 600000L).longValue();
        colonPattern = Pattern.compile(": ");
        spacePattern = Pattern.compile(" ");

    }

    /**
     * Returns the process most recently started by startProcess in any instance, or null if none
     * has started yet; it may belong to another monitor.
     */
    static final Process getProcess() {
        return WatchDirectoryMonitor.process;
    }
}
