/*
 * On each timer tick, calls AppUtils.writeMetadataLog with a new FileMetadata when the current log
 * file is over 300 bytes. It then uploads every .log file in the send directory to the dashboard,
 * but only if the sender's URL answers. Errors are logged at level 5.
 */
package metadata.sync;

import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.File;
import java.util.TimerTask;

import view.MetaCleanCL;

class LogUploadTask extends TimerTask {
    final MetadataLogSender sender;
    
    public LogUploadTask(MetadataLogSender sender) {
        this.sender = sender;
        MetaCleanCL.logMessage("Started scheduled task for upload metadata log files", "", 0);
    }

    @Override
    public final void run() {
        try {
            // File.length() is 0 for a missing file, so a missing log never triggers the call.
            if (new File(MetaCleanCL.license.getLogFilePath()).length() > 300L) {
                AppUtils.writeMetadataLog(new FileMetadata(), true);
            }

            if (new File(MetaCleanCL.sendLogDirectory).exists()) {
                File[] logFiles = (new File(MetaCleanCL.sendLogDirectory)).listFiles(new LogFileFilter(this));
                if (logFiles != null && logFiles.length > 0) {
                    // If the server is unavailable, the run ends without uploading and the files
                    // wait for the next tick.
                    if (!AppUtils.isServerAvailable(MetadataLogSender.getUploadUrl(this.sender))) {
                        return;
                    }

                    // Uploads go to the dashboard URL without the query string. The catch is
                    // outside the loop, so an exception in one upload leaves the later files for
                    // the next tick.
                    for (File logFile : logFiles) {
                        AppUtils.uploadLogFile(MetaCleanCL.license.getDashboardUrl(), logFile);
                    }
                } else {
                    MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("NoFicherosLogPendientesEnvio"), "", 0);
                }
            } else {
                MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("NoFicherosLogPendientesEnvio"), "", 0);
            }
        } catch (Exception e) {
            // Catching here keeps the timer alive, because an exception escaping a TimerTask ends
            // its Timer.
            MetaCleanCL.logMessage("Error in SendMetadataLogFileTask :::: " + e.getMessage(), "", 5);
        }

    }
}
