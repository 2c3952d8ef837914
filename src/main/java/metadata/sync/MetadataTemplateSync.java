/*
 * Holds one template's synchronization settings and result. It builds the dashboard query URL,
 * starts a daemon Timer running a MetadataTemplateTask, and exposes the FileMetadata that the task
 * refills in place whenever the downloaded template changes. Package-level static accessors let
 * the task read the private fields. Other code reads the metadata and the updated flag through the
 * public getters.
 */
package metadata.sync;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;

import app.model.FileMetadata;
import view.MetaCleanCL;

public class MetadataTemplateSync {

    public Timer timer;
    public MetadataTemplateTask task;
    private final String fetchUrl;
    private boolean updated = false;
    private FileMetadata metadata = new FileMetadata();
    private final String templateName;
    private final String templateId;
    private boolean writeToFile = false;

    public MetadataTemplateSync(String templateId, String templateName, long initialDelay, long period, boolean writeToFile) throws UnsupportedEncodingException {
        // A daemon timer does not keep the JVM running. With initialDelay 10 and period 5, the
        // first run comes after 10000 ms and then every 300000 ms.
        this.timer = new Timer(true);
        this.templateName = templateName;
        this.templateId = templateId;
        this.writeToFile = writeToFile;
        // Each query value is URL-encoded as UTF-8, and templateLDAP=enable is added only when the
        // license uses templates.
        this.fetchUrl = MetaCleanCL.license.getDashboardUrl() + "?computerName=" + URLEncoder.encode(MetaCleanCL.license.getComputerName(), "UTF-8") + "&userName=" + URLEncoder.encode(System.getProperty("user.name"), "UTF-8") + "&templateName=" + URLEncoder.encode(templateName, "UTF-8") + (MetaCleanCL.license.isUseTemplates() ? "&templateLDAP=enable" : "");
        // The task is built after the name and id are set, because its constructor logs them.
        this.task = new MetadataTemplateTask(this);
        // initial delay in seconds, period in minutes
        this.timer.schedule(this.task, initialDelay * 1000L, period * 60L * 1000L);
    }

    public final boolean isUpdated() {
        return this.updated;
    }

    public final void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Returns the live object that the timer thread mutates, not a copy.
     */
    public final FileMetadata getMetadata() {
        return this.metadata;
    }

    static final String getTemplateName(MetadataTemplateSync sync) {
        return sync.templateName;
    }

    static final String getTemplateId(MetadataTemplateSync sync) {
        return sync.templateId;
    }

    static final String getFetchUrl(MetadataTemplateSync sync) {
        return sync.fetchUrl;
    }

    static final FileMetadata metadataOf(MetadataTemplateSync sync) {
        return sync.metadata;
    }

    static final boolean shouldWriteFile(MetadataTemplateSync sync) {
        return sync.writeToFile;
    }
}
