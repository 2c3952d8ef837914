/*
 * Retries one file of a DirectoryWatcher from a Timer. Each run stops the retries once the file no
 * longer exists, or once it is not skipped and cleanFileFor returns true; stopping drops the file
 * from DirectoryWatcher.scheduled and cancels its timer.
 */
package app.util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reintenta procesar un fichero que estaba abierto hasta que se libera o desaparece.
 */
class FileCleanupTask extends TimerTask {
    final DirectoryWatcher watcher;
    final String file;
    final Timer timer;

    FileCleanupTask(DirectoryWatcher watcher, String file, Timer timer) {
        this.watcher = watcher;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public final void run() {
        if (!new File(this.file).exists() || (!DirectoryWatcher.isSkippedFor(this.watcher, this.file)
                && DirectoryWatcher.cleanFileFor(this.watcher, this.file, false, false, ""))) {
            DirectoryWatcher.scheduled.remove(this.file);
            this.timer.cancel();
        }
    }
}
