/*
 * Watches one directory, or a whole tree in recursive mode, through the JDK WatchService and
 * strips or rewrites metadata in matching files as they are created, modified or released by an
 * editor. The constructor registers directories, and run() then blocks on the service, resolves
 * each event's relative name against the directory stored for its key in watchedPaths, and passes
 * qualifying files to cleanFile. cleanFile applies the license check and isSkipped, then
 * dispatches by extension to format processors or to processArchive. processArchive unpacks an
 * archive, cleans each entry through cleanFile in retry mode and repacks it. Files held by an
 * editor are remembered in lockedFiles until their lock file is deleted, or handed to a timer
 * through the static scheduled map, and stop() closes the service to end the loop.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import app.exiftool.ExifToolOption;
import app.exiftool.ExifToolProcess;
import app.metadata.Mp3MetaProcessor;
import app.metadata.Mp3MetadataCleaner;
import app.metadata.RtfMetaProcessor;
import app.model.FileMetadata;
import app.sevenzip.SevenZipUtil;
import app.zip.ZipCompressor;
import app.zip.ZipExtractor;
import view.MetaCleanCL;

public class DirectoryWatcher implements Runnable {
    private final WatchService watchService;
    /**
     * Maps each WatchKey to the directory it was registered for; run() needs it because event
     * contexts are only names relative to that directory. Entries are dropped when a key becomes
     * invalid, and the loop ends once the map is empty.
     */
    private final Map watchedPaths;
    private boolean verbose = false;
    private FileMetadata fileMetadata;
    private HashMap cache = new HashMap(100);
    private String[] archiveFiles = null;
    /**
     * Absolute system temp directory; created or modified files whose path starts with it are
     * ignored by run() and scanDirectory.
     */
    private final String tempDir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().toString();
	private final String trashPath = "/.local/share/Trash";
    /**
     * Lock-file path to document path, filled by isSkipped when a document is skipped because a
     * '~$' lock file exists beside it, and drained by run() when that lock file is deleted, which
     * is when the document is finally cleaned.
     */
    LinkedHashMap lockedFiles = new LinkedHashMap(50);
    /**
     * Static, so shared by every watcher in the process: path mapped to itself, used as a set of
     * files that already have a retry timer, and cleared for a file when cleanFile succeeds
     * outside retry mode.
     */
    public static LinkedHashMap scheduled = new LinkedHashMap(50);
    /**
     * Source of the numeric suffixes that keep temporary names apart: 0 to 9999 for cleaned copies
     * and 0 to 99999 for archive work directories.
     */
    private final Random random = new Random();
    /**
     * Cleared by cleanFile when an archive entry fails (reTry true) and reset to true by
     * processArchive before it cleans entries; processArchive reads it to choose between a success
     * log and an error log for the whole archive.
     */
    private boolean processingAllowed = true;    
	private final ZipCompressor zipCompressor = new ZipCompressor();
    private final ZipExtractor zipExtractor = new ZipExtractor();
    private boolean closed = false;
    private String extensionList = "";
    private String watchPath = "";
    private boolean recursive = false;
	private String typeFilter = "";
	private String suffix = "";
    /**
     * AtomicBoolean gives visibility across threads, since stop() can be called from a thread
     * other than the one executing run().
     */
    private AtomicBoolean running; 
    
    /**
     * Unchecked cast of a raw event so its context() can be cast to Path; it is only called for
     * create, delete and modify events, whose context is a Path.
     */
    @SuppressWarnings(value = "unchecked")
    private static final WatchEvent castEvent(WatchEvent e) {
        return e;
    }

    /**
     * Modifier to specify how sensitive to changes the file system should be
     */
    private final WatchEvent.Modifier getSensitivityModifier() {
        try {
            // Looks up the JDK-specific high-sensitivity modifier by reflection so the class still
            // works where it is absent; any failure yields null and register falls back to the
            // plain registration.
            Class c = Class.forName("com.sun.nio.file.SensitivityWatchEventModifier");
            return (WatchEvent.Modifier) c.getField("HIGH").get(c);
        } catch (Exception e) {
            return null;
        }
    }
    
   /**
     * Register the directory at the given path
     * 
     * @param p
     * @throws IOException
     */
    private void register(Path p) throws IOException {
        WatchEvent.Modifier modifier = getSensitivityModifier();
        // Registers for create, delete and modify events, adding the modifier only when one was
        // found; registering a directory that is already watched returns its existing key.
        WatchKey watchKey = (modifier == null) ? p.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY) : p.register(watchService, new WatchEvent.Kind[] { StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY }, modifier);

    	if (verbose) {
            // Only in verbose mode: a key already in the map means the directory was registered
            // before, and a different stored path is reported as an update.
            Path prev = (Path) watchedPaths.get(watchKey);
            if (prev == null) {
                System.out.format("Register: %s\n", p);
            } else {
                if (!p.equals(prev)) {
                    System.out.format("Update: %s -> %s\n", prev, p);
                }
            }
        }
        // Stored after the log so that prev above still saw the old mapping.
        watchedPaths.put(watchKey, p);
    }

    /**
     * Register a directory and sub-directories
     * 
     * @param path
     * @throws IOException
     */
    private void walkTree(Path path) throws IOException {
        // Files.walkFileTree visits path and everything below it with a DirectoryScanVisitor built
        // around this watcher.
        DirectoryScanVisitor visitor = new DirectoryScanVisitor(this);
        Files.walkFileTree(path, visitor);
    }

/**
     * Create a DirectoryWatcher
     * 
     * @throws IOException
     *             if the watch service cannot be created or the directory
     *             cannot be registered
     */
    public DirectoryWatcher(String watchPath, String recursive, String type, String suffix,  FileMetadata fileMetadata) throws IOException {
        // The constructor only prepares state and registers directories; no events are read until
        // run() is called.
        this.watchService = FileSystems.getDefault().newWatchService();
        this.watchedPaths = new HashMap();
        this.fileMetadata = fileMetadata;
        this.running = new AtomicBoolean(false);
        this.watchPath = watchPath;
        // Any value containing "true" turns recursive mode on; a null argument would throw here.
        this.recursive = recursive.contains("true");
		this.typeFilter = type;
		this.suffix = suffix;
    	//Not valid license available
        if (MetaCleanCL.license.isBlocked())
            if (MetaCleanCL.license.isAllowDelete()) return;
    
        // Reached unless the license is blocked and allowDelete is set; in that case the
        // constructor has already returned before any directory is registered and extensionList
        // stays empty.
        extensionList = AppUtils.getAllowedExtensions(this.typeFilter);

        int directoryCount = 0;
        if (MetaCleanCL.syncConfig != null) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirScanning").replace("XXX", (Paths.get(this.watchPath)).toString()), "", 5);
        }
        // Recursive mode registers the whole tree; otherwise only the top directory is watched, so
        // events inside its subdirectories are not reported.
        if (this.recursive) {
			walkTree(Paths.get(this.watchPath));
        } else {
            register(Paths.get(this.watchPath));			
		}	
		if (MetaCleanCL.syncConfig == null) {
            MetaCleanCL.logMessage("--------------------------------------------------------------------------------------------------------------------------------", MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
        }
        MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMonitorStarted").replace("XXX", (Paths.get(this.watchPath)).toString()), "", ((MetaCleanCL.syncConfig == null) ? 0 : 5));
		directoryCount = 1;
	}

    /**
     * Close the watch service and stop the event loop
     */    
	public final void stop() {
		// Closing the service makes a take() blocked in run() throw, which run() handles by
		// calling stop() again and then leaving the loop.
		try {
			if (watchService != null)
				watchService.close();
			running.set(false);
    	} catch (Exception e) {
    		MetaCleanCL.logMessage((e.getMessage() == null || e.getMessage().isEmpty()) ? e.toString() : e.getMessage(), MetaCleanCL.bundle.getString("SyncLabelDirectorios"), 15);
		}
	}
    
    /**
     * Process all events for keys queued to the watcher
     */
    @Override
    public final void run () {
		// The loop runs until stop() clears this flag, an overflow occurs, or every key has become
		// invalid.
		running.set(true);
        while (running.get()) {
            WatchKey key=null;
			Path path=null;
            // wait for key to be signaled
            try {
				// take() blocks until a registered directory has pending events; its key leads
				// back to the directory through watchedPaths.
				key = watchService.take();
				path = (Path) watchedPaths.get(key);
            } catch (Exception e) {
				// Any failure of take(), such as a closed service or an interrupt, stops the
				// watcher.
				stop();
            }
            // path is null when take() failed or the key is not in the map; the message appears
            // only while still running, and continue re-checks the loop flag, so a closed service
            // ends the loop here.
            if (path == null) {
                if (running.get())
					MetaCleanCL.logMessage("WatchKey not recognized!!", MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                continue;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
                // An OVERFLOW event (events were lost) or a cleared running flag stops the
                // watcher; later events of the same key still reach this branch and log again.
                if (kind == StandardWatchEventKinds.OVERFLOW || !running.get()) {
                    if (!running.get()) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirStopingMonitors"), "", 0);						
                    } else {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirOverflowMsg"), "", 5);
                    }
					stop();                    
                } else {
					if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
						// The event context is a name relative to the watched directory, so it is
						// resolved against path to get the full file.
						Path p = path.resolve((Path) castEvent(event).context());
                    	
                        //Filter temporary files
						if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
							&& !(p.toString().startsWith(tempDir))) {
	
							// Files of 500 bytes or less, files whose extension is not in
							// extensionList and files rejected by shouldProcessFile are ignored;
							// exceptions from cleanFile are logged so one bad file does not end
							// the loop.
							if (new File(p.toString()).length() > 500
								&& hasMatchingExtension(p.toString()) 
								&& (MetaCleanCL.shouldProcessFile(p.toString(), true, this.fileMetadata.isReadOnly()))) {
	
								try {
									cleanFile(p.toString(), false, false, "");
								} catch (Exception e) {
									MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("MsgErrorFichero") + " " + p.toString() + " :::: " + e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
				               	}
							}
						}
					}
					// On delete the path no longer exists, so isRegularFile is false for it; the
					// tests below use the name only to recognize the two lock-file styles.
					if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
						Path p = path.resolve((Path) castEvent(event).context());
                      
                        //OpenOffice/LibreOffice lock file was deleted: the document has been closed
                        if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && p.getFileName().toString().startsWith(".~lock.") && p.toString().endsWith("#") 
                        	&& hasMatchingExtension(p.toString().substring(0, p.toString().length() - 1))){
                        	try {
								// Example: deleting '.~lock.report.odt#' tests 'report.odt' (the
								// name minus '#', extension odt); after a 500 ms pause, if the
								// lock has not reappeared, characters 7 to length-1 of the lock
								// name give 'report.odt' in the same directory, which is cleaned.
								TimeUnit.MILLISECONDS.sleep(500);
		                        if (!(new File(p.toString()).exists())) {
		                            cleanFile(p.getParent() + File.separator + p.getFileName().toString().substring(7, p.getFileName().toString().length() - 1), false, false, "");
		                        }
                        	} catch (InterruptedException e) {
                            	MetaCleanCL.logMessage("Timeout Open Office Exception, file: " + p.toString() + " :::: " + e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
                        	}
						} else {
							// Second lock style: a deleted name starting with '~$' whose document
							// was recorded in lockedFiles by isSkipped. Keys are full lock paths,
							// matched by containment against the deleted path.
							if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && !lockedFiles.isEmpty() && lockedFiles.size() > 0 && hasMatchingExtension(p.toString()) && p.getFileName().toString().startsWith("~$")) {
								for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) lockedFiles.entrySet()) {
									if (entry.getKey().contains(p.toString())) {
										cleanFile(entry.getValue(), false, false, "");
										// The loop breaks right after remove because continuing to
										// iterate a LinkedHashMap changed through the map itself
										// would throw ConcurrentModificationException; only the
										// first matching document is cleaned.
										lockedFiles.remove(entry.getKey());
										break;
									}
								}
							}                        	
                        }
					} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
						// Created files pass through the same filters as modified ones.
						Path p = path.resolve((Path) castEvent(event).context());
						// Filter temporary files
						if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) 
							&& !(p.toString().startsWith(tempDir))
                        	) {
							
							if (new File(p.toString()).length() > 500 
								&& hasMatchingExtension(p.toString()) 
								&& (MetaCleanCL.shouldProcessFile(p.toString(), true, this.fileMetadata.isReadOnly()))) {
								
								try {
									cleanFile(p.toString(), false, false, "");
								} catch (Exception e) {
									MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("MsgErrorFichero") + " " + p.toString() + " :::: " + e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
								}
							}
                        }
                        
						// A new directory in recursive mode is scanned first so files already
						// inside it are cleaned, then registered with its subdirectories so later
						// events inside it are seen.
						if (this.recursive) { 
							try {
								if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
									scanDirectory(p);
									walkTree(p);
								}
							} catch (Exception e) {
								MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("MsgErrorFichero") + " " + p.toString() + " :::: " + e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
							}
						}							
					}
				}
            }
            // reset() is required before the key can signal again; it returns false once the
            // directory is no longer accessible, for example deleted, and the key is dropped. With
            // no keys left the loop exits, since no further event can arrive.
            boolean valid = key.reset();
            if (!valid) {
                watchedPaths.remove(key);
                if (watchedPaths.isEmpty()) {
                    break;
				}				
			}	
		}	
	}

   /**
    * Returns true when the file should not be processed now: an editor lock file exists beside it,
    * a legacy binary document cannot be opened for read and write, or the file is gone. As side
    * effects it records '~$'-locked documents in lockedFiles and schedules retries for busy legacy
    * files.
    */
   private boolean isSkipped(String file) {
        // The extension is the text after the last dot, lower-cased; a name without a dot yields
        // the whole name.
        String ext = file.substring(file.lastIndexOf(".") + 1).toLowerCase();
    	// Outside the listed formats only odt, ods and odp are checked here, against a
    	// '.~lock.<name>#' file in the same directory.
    	if (!(ext.equals("docx") || ext.equals("docm") || ext.equals("dotx") || ext.equals("dotm")
			|| ext.equals("pptx") || ext.equals("pptm") || ext.equals("potx") || ext.equals("potm")
			|| ext.equals("xlsx") || ext.equals("xlsm") || ext.equals("xltx") || ext.equals("xltm") || ext.equals("xlsb")
			|| ext.equals("ppsm") || ext.equals("ppsx") || ext.equals("doc") || ext.equals("dot")
			|| ext.equals("ppt") || ext.equals("pot"))) {
            String lockFile;
			if (ext.equals("odt") || ext.equals("ods") || ext.equals("odp")) {
				lockFile = (new File(file)).getParent() + File.separator + ".~lock." + (new File(file)).getName() + "#";
				if (new File(lockFile).exists()) return true;
			} 
		} else {
			// The '~$' lock name comes from the base name: a 7-character base drops its first
			// character, e.g. 'summary.docx' gives '~$ummary.docx'. Other lengths usually end with
			// two characters dropped, e.g. 'report.docx' gives '~$port.docx', because the
			// shorter-than-7 branch stores a full path that is then longer than 7 and is caught by
			// the last branch.
			String lockFile = (new File(file)).getName().substring(0, (new File(file)).getName().lastIndexOf("."));
			if (lockFile.length() < 7) {
            	lockFile = (new File(file)).getParent() + File.separator + "~$" + (new File(file)).getName();
			}
			if (lockFile.length() == 7) {
                lockFile = (new File(file)).getParent() + File.separator + "~$" + (new File(file)).getName().substring(1);
            } else if (lockFile.length() > 7) {
                lockFile = (new File(file)).getParent() + File.separator + "~$" + (new File(file)).getName().substring(2);
            }
			// Fallback lock name with the whole file name after '~$'; whichever of the two exists
			// is recorded in lockedFiles so the document is cleaned when that lock is deleted.
			String lockFile2 = (new File(file)).getParent() + File.separator + "~$" + (new File(file)).getName();
            if (new File(lockFile).exists()) {
                lockedFiles.put(lockFile, file);
                return true;
            } else if (new File(lockFile2).exists()) {
				lockedFiles.put(lockFile2, file);
				return true;
			} else if (new File((new File(file)).getParent() + File.separator + ".~lock." + (new File(file)).getName() + "#").exists()) {
				return true;
			}
        }
		// Legacy binary formats are probed by opening them for read and write; if that throws, the
		// file is treated as in use, a retry is scheduled and the file is skipped.
		if (ext.equals("doc") || ext.equals("dot") || ext.equals("ppt") || ext.equals("pot") 
			|| ext.equals("xls") || ext.equals("xlt") || ext.equals("vsd")) {
        	FileChannel file_channel = null;
        	try {
				file_channel = FileChannel.open(Paths.get(file),  StandardOpenOption.WRITE, StandardOpenOption.READ);
				if (file_channel!= null) file_channel.close();
				
        	} catch (IOException e) {
				if (file_channel!= null) {
					try {				
						file_channel.close();
            		} catch (IOException ex) {
						return true;
                	}
            	}
            	scheduleRetry(file);
				return true;            	
			}				
		}
    	// A file that passed every check is skipped only if it no longer exists.
    	return (!(new File(file)).exists());    
	}

    /**
     * Retries file every 2000 ms after a 2000 ms delay, with one Timer thread per file. A path
     * already present in the static scheduled map is ignored, because put() on an existing key
     * leaves the size unchanged.
     */
    public final void scheduleRetry(String file) {
		int delay = 2000, period = 2000;
		int size = scheduled.size();
        scheduled.put(file, file);
        if (scheduled.size() == size) return;

		//Retry the file every two seconds
		Timer timer = new Timer();
		// The task receives the watcher, the path and its own Timer.
		TimerTask task = new FileCleanupTask(this, file, timer);
        timer.schedule(task, delay, period);
	}
	
    /**
     * Cleans one file; returns false when it was skipped, stopped by the license or failed, and
     * true otherwise, including deliberate no-ops. reTry marks an entry extracted by
     * processArchive: it suppresses the normal success log and clears processingAllowed on
     * failure, while tempDir2 is the work directory stripped from logged paths. Processors answer
     * with result strings such as "correcto", which the tail of the method turns into log
     * messages.
     */
    private boolean cleanFile(String file, boolean reTry, boolean nonRT, String tempDir2) {
        String processResult = "";
        boolean useBackupFile=true;
		File fileToCheck = new File(file);
        // LibreOffice backup copies are left untouched
        if (((new File(file).getParent()).contains("/.config/libreoffice/") && (new File(file).getParent()).contains("/user/backup"))) {
            return true;
        }

    	// Check if we accept more files
		if (MetaCleanCL.license.isBlocked() && checkLicense()) {
			// With a blocked license each file is checked: while checkLicense passes, the file is
			// counted and processing continues; when it fails, the watcher stops itself. An
			// unblocked license skips both.
			AppUtils.logCount(1, false);
		} else if (MetaCleanCL.license.isBlocked()) {
            MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("licenciaWatchDirectoryExpired").replace("XXX", file), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 5);
            MetaCleanCL.license.setBlocked(true);
			this.stop();
			return false;
		}        

        // isSkipped may already have recorded the file in lockedFiles or started a retry timer
        // when it returns true.
        if (isSkipped(file)) return false;

        // Replaces the shared fileMetadata with what AppUtils returns for this file; the
        // processors below receive that value.
        fileMetadata = AppUtils.readMetadataFor(fileMetadata, file);
        
        String baseFile = MetaCleanCL.tempZipDir + File.separator + fileToCheck.getName();
		String ext = file.substring(file.lastIndexOf(".") + 1).toLowerCase();
		// Processors write to a uniquely named copy in tempZipDir, e.g. 'report.docx' becomes
		// '<tempZipDir>/report_4821.docx' with a random 0-9999 suffix.
		String destinationFile = baseFile.substring(0, baseFile.lastIndexOf(".")) + "_" + random.nextInt(10000) + "." + ext;
        if (!(new File(MetaCleanCL.tempZipDir).exists()))
            new File(MetaCleanCL.tempZipDir).mkdirs();        
            // Dispatch by extension: zipped XML document formats, legacy binary documents, ODF,
            // PDF, RTF, MP3, AVI only with legacy encoding, archives, then a list of image and
            // media types; anything else ends as "ScheduledTaskMsg31".
            if (ext.equals("docx") || ext.equals("docm") || ext.equals("dotx") || ext.equals("dotm")
                || ext.equals("pptx") || ext.equals("pptm") || ext.equals("potx") || ext.equals("potm") 
                || ext.equals("xlsx") || ext.equals("xlsm") || ext.equals("xltx") || ext.equals("xltm") || ext.equals("xlsb")
                || ext.equals("ppsm") || ext.equals("ppsx")) {

                // xlsx files of exactly 6235 bytes are left untouched
                if (ext.equals("xlsx") && new File(file).length() == 6235L)
                    return true;
                processResult = MetaCleanCL.processOfficeFile(file, destinationFile, "Office2007", useBackupFile, fileMetadata);
            } else if (ext.equals("doc") || ext.equals("dot") || ext.equals("ppt") || ext.equals("pot") 
					|| ext.equals("xls") || ext.equals("xlt") || ext.equals("vsd")) { 
            	// Legacy binary files are re-checked with shouldProcessFile and left alone,
            	// returning true, if rejected.
            	if (!MetaCleanCL.shouldProcessFile(file, true, this.fileMetadata.isReadOnly())) 
					return true;
				processResult = MetaCleanCL.processOfficeFile(file, destinationFile, "Office97", useBackupFile, fileMetadata);
            } else if (ext.equals("odt") || ext.equals("ods") || ext.equals("odp")) {
                processResult = MetaCleanCL.processOdfFile(file, destinationFile, "ODF",useBackupFile, fileMetadata);
            } else if (ext.equals("pdf")) {
                processResult = MetaCleanCL.processPdfFile(file, destinationFile, useBackupFile, fileMetadata);
            } else if (ext.equals("rtf")) {
                processResult = RtfMetaProcessor.processRtf(file, destinationFile, fileMetadata, useBackupFile);
            } else if (ext.equals("mp3")) {
                processResult = Mp3MetaProcessor.processMp3(file, destinationFile, fileMetadata, useBackupFile);	  
			} else if (ext.equals("avi") && AppUtils.isLegacyEncoding()) {
					processResult = Mp3MetadataCleaner.cleanMp3(file, destinationFile, fileMetadata, useBackupFile);
			} else if (ext.equals("zip") || ext.equals("7z")) {
                // Archive success is reported as "procesoZIPCorrecto" rather than "correcto".
                processResult = processArchive(file);
            } else {
				// Substring test of the extension against this list, so any extension appearing in
				// it goes to the external metadata tool; mp3 is already taken above, and avi
				// reaches here only when isLegacyEncoding() is false.
				if (StringUtils.contains(".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, .jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, .vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, .pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, .f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", ext)) {
					// The shared tool process is created on first use and kept in a static field
					// of MetaCleanCL for later files.
					if(MetaCleanCL.exifTool == null){
						MetaCleanCL.exifTool = new ExifToolProcess(ExifToolOption.STAY_OPEN);
					}						
					File file2 = new File(file);
					
					// Pre-checks map missing, empty, unreadable and unwritable files to result
					// codes handled below.
					if (!file2.exists()) processResult = "ficheroNoExiste";
					else if (file2.length() == 0) processResult = "ficheroVacio";
					else  if (!file2.canRead()) processResult = "PermisosLectura";
					else if (!file2.canWrite()) processResult = "PermisosEscritura";
					else {
						try {
							LinkedHashMap<String, String> options = new LinkedHashMap<String, String>(20);
							options.put("-All:all" , "");
							// The tool writes its output to tempZipDir under the file's own name,
							// so a leftover copy with that name (baseFile) is deleted first; if
							// deletion fails, its message becomes the result and the write is
							// skipped.
							File fileTemp = new File(baseFile);	
							if (fileTemp.exists()) {
								try {
									FileUtils.forceDelete(fileTemp);
								} catch (IOException e) {
									processResult = e.getMessage();
								}
							}	
							if (processResult.isEmpty()) {
								processResult = MetaCleanCL.exifTool.writeMetadata(file2, options, MetaCleanCL.tempZipDir);
								if (! processResult.toLowerCase().contains("error")) {	
									// A result without "error" means the output exists; it then
									// replaces the original, and metadata is applied only when the
									// replacement reports "correcto".
									processResult = AppUtils.replaceFile(MetaCleanCL.tempZipDir + File.separator + file2.getName(), file2.getAbsolutePath());
									if (processResult.contains("correcto")) {
										AppUtils.applyMetadata(fileMetadata,file2.getAbsolutePath());
									} else	processResult = "Error: " + processResult;
								}									
							}
							// A failed rename of the temporary file is reported as
							// "ficheroAbierto"; any other result without "error" is normalized to
							// "correcto".
							if (processResult.toLowerCase().contains("error renaming temporary file to")) {
								processResult = "ficheroAbierto";
							} else if (!processResult.toLowerCase().contains("error"))
								processResult = "correcto";						
						
						} catch (Exception e) {
                    		processResult = e.getMessage();
						}
					}					
				} else {
					processResult = "ScheduledTaskMsg31";
				}
			}
        // On success a normal file is logged and removed from scheduled, so a later scheduleRetry
        // for that path starts a new timer. "procesoZIPCorrecto" matches neither inner branch,
        // since its text holds "Correcto" with a capital C, and falls through to return true;
        // processArchive has already logged it.
        if (processResult.contentEquals("correcto") || processResult.contentEquals("procesoZIPCorrecto")) {
			if (!(processResult.contentEquals("procesoZIPCorrecto")) && !reTry) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX", file), "",  ((MetaCleanCL.syncConfig == null) ? 0 : 5));
				scheduled.remove(file);
				return true;
			}
			if (processResult.contains("correcto") && reTry) {
				// Strips the work directory from the logged path, e.g. '/tmp/t/tempZip_42/a/b.pdf'
				// with tempDir2 '/tmp/t/tempZip_42' logs '/a/b.pdf'.
				if (!tempDir2.isEmpty()) file = file.substring(tempDir2.length());
				MetaCleanCL.logMessage("..... " + MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX",file), "",  ((MetaCleanCL.syncConfig == null) ? 0 : 5));
				return true;
			}
		} else {
			// Error	
			if (reTry) {
				// One failing archive entry marks the whole archive as failed in processArchive's
				// final log.
				this.processingAllowed = false;
			}	
			
			if (processResult.contentEquals("error")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("errorGuardarFichero").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			} else if (processResult.contentEquals("ScheduledTaskMsg31")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg31").replace("XXX", ext), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			} else if (processResult.contentEquals("ficheroVacio")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroVacio").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			} else if (processResult.contentEquals("PermisosLectura")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosLectura").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);	
			} else if (processResult.contentEquals("PermisosEscritura")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosEscritura").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			} else if (processResult.contentEquals("ficheroNoExiste")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroNoExiste").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);			
			} else if (processResult.contentEquals("formatoFicheroIncorrecto")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("formatoFicheroIncorrecto").replace("XXX",file).replace("YYY", ext + "x"), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			} else if (processResult.contentEquals("ficheroCorrupto")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroCorrupto").replace("XXX",file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			} else if (processResult.contentEquals("ScheduledTaskMsg14")) { 
				if (destinationFile.startsWith(MetaCleanCL.tempZipDir)) {	
					MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg14").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
				} else {
					MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg14").replace("XXX", destinationFile), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
				}
			} else if (processResult.contentEquals("ficheroAbierto")) {				
				// Only legacy binary formats get a timed retry when the file is open; the message
				// itself is logged only when syncConfig is null.
				if ((ext.equals("doc") || ext.equals("dot") || ext.equals("ppt") || ext.equals("pot") || ext.equals("xls"))
                    || ext.equals("xlt") || ext.equals("vsd"))
                	scheduleRetry(file);
				if (destinationFile.startsWith(MetaCleanCL.tempZipDir)) {
					if (MetaCleanCL.syncConfig == null) MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroAbierto").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
				} else {
					if (MetaCleanCL.syncConfig == null) MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroAbierto").replace("XXX", destinationFile), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
				}
			} else if (processResult.contentEquals("OpenXML-Estricto")) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("OpenXML-Estricto").replace("XXX",file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);	
			} else {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("MsgErrorFichero") + " " + file + " :::: " + processResult, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
			}        
			// Every error code returns false after its message is logged.
			return false;
		}
		return true;
	}


    /**
     * Extracts a zip or 7z archive into a random work directory, cleans each listed entry through
     * cleanFile in retry mode, repacks the directory into a new archive in tempZipDir and replaces
     * the original with it. Returns "procesoZIPCorrecto" when the final result contains
     * "correcto", otherwise the error text, and the finally block deletes the work directory in
     * every case.
     */
    private String processArchive(String file) {
		String processResult="correcto";

        File zFile = new File(file);
		HashMap params = new HashMap(3);
		String tempDirectory = MetaCleanCL.tempZipXxDir + File.separator + "tempZip_" + random.nextInt(100000);
        String ext = FilenameUtils.getExtension(file);
		try {
			TimeUnit.MILLISECONDS.sleep(500);
     
			if (ext.toLowerCase().contains("zip")) {
				zipExtractor.extract(zFile.getAbsolutePath(), tempDirectory, false);
			} else if (ext.toLowerCase().contains("7z")) {
				SevenZipUtil.extractArchive(zFile.getAbsolutePath(), new File(tempDirectory));
			}            
			params.put("inputDirectory", tempDirectory);
			params.put("recursive", "true");
			params.put("type", this.typeFilter);
			// Lists the extracted tree recursively, passing the watcher's type filter; the result
			// is kept in the archiveFiles field.
			this.archiveFiles = AppUtils.expandFiles(params);
            // An archive with no listed entries is not repacked and still ends as
            // "procesoZIPCorrecto", because processResult keeps its initial "correcto".
            if (this.archiveFiles.length > 0) {
				// Reset before the entries so that only failures in this archive clear it; an
				// entry that is itself an archive runs processArchive again and resets the same
				// field.
				this.processingAllowed = true;
                for (String f : this.archiveFiles) {
                    // Entries are cleaned in place inside tempDirectory, with the work directory
                    // passed so logs show paths relative to it.
                    cleanFile(Paths.get(f).toAbsolutePath().toString(), true, false, tempDirectory);
				}
				
				//Rebuild the archive from the cleaned files
				String destinationFile = MetaCleanCL.tempZipDir + File.separator + zFile.getName();
				// The new archive gets a random 0-9999 suffix, e.g. '<tempZipDir>/photos_317.zip'.
				destinationFile = destinationFile.substring(0, destinationFile.lastIndexOf(".")) + "_" + random.nextInt(10000) + "." + ext;

				if (ext.toLowerCase().contains("zip")) {
					zipCompressor.setOutputPath(destinationFile);
					zipCompressor.setBasePath(tempDirectory);
					zipCompressor.addFiles(new File(tempDirectory));
					zipCompressor.writeZip(destinationFile);
				} else if (ext.toLowerCase().contains("7z")) {
					SevenZipUtil.compressFiles(destinationFile, new File[] {new File(tempDirectory)});
				}
				// Replaces the original with the repacked archive; a result without "correcto" is
				// logged below and returned.
				processResult = AppUtils.replaceFile(destinationFile, file); 
				
				// Archive could not replace the original file
				if (!processResult.contains("correcto")) {
					if (processResult.contentEquals("error")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("errorGuardarFichero").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					} else if (processResult.contentEquals("ficheroVacio")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroVacio").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					} else if (processResult.contentEquals("PermisosLectura")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosLectura").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);	
					}  else if (processResult.contentEquals("PermisosEscritura")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("PermisosEscritura").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					}  else if (processResult.contentEquals("ficheroNoExiste")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroNoExiste").replace("XXX", file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					}  else if (processResult.contentEquals("ficheroCorrupto")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroCorrupto").replace("XXX",file), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					}  else if (processResult.contentEquals("ScheduledTaskMsg14")) {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ScheduledTaskMsg14").replace("XXX", destinationFile), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					} else if (processResult.contentEquals("ficheroAbierto") && MetaCleanCL.syncConfig == null)  {
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ficheroAbierto").replace("XXX",destinationFile), MetaCleanCL.bundle.getString("tituloVentanaGuardando"),5);								
					} else {
						MetaCleanCL.logMessage("Error in file: " + file + " :::: " + processResult, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					}                        
                } else {
					// Archive replaced the original file
					processResult = AppUtils.applyMetadata(fileMetadata, file);
					// After metadata is applied to the new archive, success is logged only if no
					// entry failed, i.e. processingAllowed is still true.
					if (processResult.contains("correcto"))						
						if (this.processingAllowed) {
							MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX", (Paths.get(file)).toAbsolutePath().toString()), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
						} else {
							MetaCleanCL.logMessage("Error in file: " + file, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
						}    
					else {
						MetaCleanCL.logMessage("Error in file: " + file + " :::: " + processResult, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
					}
				}

				//Now we remove the temporary zip directory
				File fileTemp = new File(tempDirectory);
				if (fileTemp.exists()) {							
					try {
						FileUtils.deleteDirectory(fileTemp);
					} catch (IOException e) {
						MetaCleanCL.logMessage("Remove file Error:: " + tempDirectory + " :::: " + e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
				} }
            }						
        } catch (Exception e) {
			MetaCleanCL.logMessage(e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
            processResult = e.getMessage();
        } finally {
			//  También sin ficheros del tipo en el comprimido o tras un error
			FileUtils.deleteQuietly(new File(tempDirectory));
		}
		// The distinct success code lets cleanFile skip its own success log for archives.
		return processResult.contains("correcto") ? "procesoZIPCorrecto" : processResult;
	}
	
	/**
	 * True when the text after the last dot, lower-cased, occurs anywhere in extensionList, e.g.
	 * 'Scan.PDF' is tested as 'pdf'.
	 */
	private boolean hasMatchingExtension(String file) {
		String ext = file.substring(file.lastIndexOf(".") + 1).toLowerCase();	
		return StringUtils.contains(extensionList, ext);
	}

    /**
     * Cleans files already present in a directory; run() calls it for directories created in
     * recursive mode. Matches come from a FileSearchVisitor using a case-insensitive pattern built
     * from extensionList, then pass the same filters as events (regular file, outside tempDir,
     * over 500 bytes); files rejected by shouldProcessFile are logged as updated instead of
     * cleaned.
     */
    private void scanDirectory(Path p) {
        DefaultListModel Results = new DefaultListModel();
    	Path start = p;
        String fileName = "^.*\\.(?i)(" + extensionList + ")$";
    	try {
    		if (MetaCleanCL.syncConfig != null) {
    			MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirSearching").replace("XXX", p.toString()), "", 5);
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("jLabelFicherosEncontrados") + " 0", "", 5);
            }
			final FileSearchVisitor searchVisitor = new FileSearchVisitor(fileName, true);
			// A recursive scan walks the whole tree without following links; otherwise the walk
			// stops at depth 1 and follows links.
			if (recursive)
				Files.walkFileTree(start, searchVisitor);
			else
				Files.walkFileTree(start, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, searchVisitor);
      		
            // If the walk throws, Results stays the empty model created above and nothing is
            // cleaned.
            Results = searchVisitor.getResults();
		} catch (Exception e) {
			MetaCleanCL.logMessage("Searching File Error :::: " + e.getMessage(), MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 5);
        } 
    	
    	Number filesFound;
    	if (Results != null) {
            if (Results.getSize() > 0) {
			if (this.fileMetadata.isReadOnly()) {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("BorrandoMetadatos"), "", 0);
			} else {
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("ModelandoMetadatos"), "", 0);					
			}
			for (int i=0; i<Results.getSize(); i++) {
				Path p2=Paths.get((Results.getElementAt(i)).toString());
				// Filter temporary files
                if (Files.isRegularFile(p2, LinkOption.NOFOLLOW_LINKS) && !(p2.toString().startsWith(tempDir)) && new File(p2.toString()).length() > 500) {
						if (MetaCleanCL.shouldProcessFile(p2.toString(), true, this.fileMetadata.isReadOnly())) {										    				
							cleanFile((Results.getElementAt(i)).toString(), false, true, "");
						} else {
							MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMensajeActMetas").replace("XXX",(Results.getElementAt(i)).toString()), "",  5);
						}		
				}
			}
			// The started message is repeated only when no type filter is set and the scan found
			// files.
			if (typeFilter.isEmpty())
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirMonitorStarted").replace("XXX", p.toString()), "", 5);
		}	
		}
		
	}
	
    //Check the Evaluation state   
	private boolean checkLicense () {
        // Returns false and clears allowWrite when any of three license states holds (allowDelete
        // set, allowRename not set, or allowMove set), each with its own message; true lets
        // cleanFile count and process the current file.
        if (MetaCleanCL.license.isAllowDelete()) {
			if (MetaCleanCL.license.isShared())
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgTrialSegundaVuelta"), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
			else if (MetaCleanCL.maxFilesReached)
				MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgMaxFilesReached"), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
			MetaCleanCL.license.setAllowWrite(false);
			return false;
		} else {
            // Check tempdir is writable
            if (!MetaCleanCL.license.isAllowRename()) {
                String tmpdir = System.getProperty("java.io.tmpdir");
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgFicherosTmp").replace("XXX", tmpdir), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
				MetaCleanCL.license.setAllowWrite(false);
				return false;
			} else {
				if (MetaCleanCL.license.isAllowMove()) {
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("msgFicherosTmpManipulados"), MetaCleanCL.bundle.getString("msgFicherosSeleccionados"), 10);
					MetaCleanCL.license.setAllowWrite(false);
					return false;
	}	}	}
		return true;	
	}


	// Exposes tempDir to the helper classes of this package
	static final String getTempDir (DirectoryWatcher instance) {
		return instance.tempDir;
	}
	
	// Exposes register() to the helper classes of this package
    static final void registerFor (DirectoryWatcher instance, Path p) throws IOException {
		instance.register(p);
	}

	// Exposes isSkipped() to the helper classes of this package
    static final boolean isSkippedFor (DirectoryWatcher instance, String file) {
		return instance.isSkipped(file);
	}

	// Exposes cleanFile() to the helper classes of this package
    static final boolean cleanFileFor (DirectoryWatcher instance, String file, boolean reTry, boolean nonRT, String tempDir2) {
		return instance.cleanFile(file, reTry, nonRT, tempDir2);
	}

}
