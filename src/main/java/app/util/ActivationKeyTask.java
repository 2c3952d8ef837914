/*
 * Each run deletes activation/monitor.key under the licence install directory;
 * DirectoryWatchManager schedules it after 10 seconds, then every 3 minutes.
 */
package app.util;

import java.io.File;
import java.util.TimerTask;

import view.MetaCleanCL;

class ActivationKeyTask extends TimerTask {
   final DirectoryWatchManager manager;

   ActivationKeyTask(DirectoryWatchManager manager) {
      this.manager = manager;
   }

   @Override
   public final void run() {
      AppUtils.deleteFile(MetaCleanCL.license.installDir + File.separator + "activation" + File.separator + "monitor.key");
   }
}
