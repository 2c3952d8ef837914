/*
 * Builds the dashboard URL used for the availability check and starts a daemon Timer that runs
 * LogUploadTask. The task reads the URL back through getUploadUrl, while its uploads go to the
 * bare dashboard URL.
 */
package metadata.sync;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

import view.MetaCleanCL;

public class MetadataLogSender {
    public Timer timer;
    public LogUploadTask task;
    private String uploadUrl = "";
    
    public MetadataLogSender(long initialDelay, long period) throws UnsupportedEncodingException {
        this.uploadUrl = MetaCleanCL.license.getDashboardUrl() + "?computerName=" + URLEncoder.encode(MetaCleanCL.license.getComputerName(), "UTF-8")
                + "&userName=" + URLEncoder.encode(System.getProperty("user.name"), "UTF-8") 
                + "&metaCleanVersion=" + URLEncoder.encode("MetaClean Sync Server v.2.2.6", "UTF-8");
        
        // The thread is named and is a daemon. The schedule below converts seconds and hours, so
        // initialDelay 60 and period 24 give 60000 ms and 86400000 ms.
        this.timer = new Timer("MetaClean Send Metadata Log File Thread", true);
        this.task = new LogUploadTask(this);
        // initial delay in seconds, period in hours
        this.timer.schedule(this.task, initialDelay * 1000L, period * 60L * 60L * 1000L);
    }

    static final String getUploadUrl(MetadataLogSender sender) {
        return sender.uploadUrl;
    }

}
