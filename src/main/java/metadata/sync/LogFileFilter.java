/*
 * Accepts only names ending in lowercase ".log", so "a.LOG" and "a.log.gz" are both rejected.
 */
package metadata.sync;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter {
    final LogUploadTask uploadTask;
    
    LogFileFilter(LogUploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".log");
    }
}
