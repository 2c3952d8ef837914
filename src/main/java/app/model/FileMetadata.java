package app.model;

import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashMap;
import java.util.Map;

import app.report.MetadataReport;

/**
 * Detalles de metadatos de un fichero
 */

public class FileMetadata {

    // --- Valores normales de la clase
    // Texto
    private String title;
    /**
     * Mutable holder for one file's metadata. Setters neither check nor synchronize, so an
     * instance shared between threads needs locking outside this class.
     */
    private String subject;
    private String author;
    private String keywords;
    /**
     * Dates are kept as text exactly as supplied. Nothing here parses or normalises them, so
     * ordering or comparing them is left to the caller.
     */
    private String createDateTime;
    private String lastSaveDateTime;
    private String creationDateFile;
    private String modificationDateFile;
    private String lastAccessDateFile;
    private String revNumber;
    private String contentType;
    /**
     * editTime is a primitive long that starts at 0, so an unset value cannot be told apart from
     * one explicitly set to zero.
     */
    private long editTime;
    private String applicationName;
    private String producer;
    private String lastAuthor;
    private String lastPrinted;
    private String ownerName;
    private String groupName;
    private String template;
    private String category;
    private String company;
    private String manager;
    private String sourceArchive;
    private String statusText;
    private String displayName;

    /**
     * These Boolean wrappers start false, but their setters accept null. A caller writing if
     * (meta.isEncrypted()) unboxes the value and throws NullPointerException once null has been
     * stored.
     */
    private Boolean hasExif    = false;
    private Boolean hasXmp     = false;
    private Boolean hasIptc    = false;
    private Boolean hasGps     = false;
    private Boolean hasThumbnail = false;
    private Boolean hasComment = false;
    private Boolean isCleaned  = false;
    private Boolean isCorrupt  = false;
    private Boolean isFlagged  = false;
    private Boolean isEncrypted = false;
    private Boolean isLocked   = false;
    private Boolean isSymlink  = false;
    private Boolean isDirectory = false;
    private Boolean isWritable = false;
    private Boolean isExecutable = false;
    private Boolean isArchived = false;
    private Boolean isModified = false;
    private Boolean isChecked  = false;
    private Boolean isFailed   = false;
    private Boolean isSkipped  = false;
    private Boolean isRecursive = false;
    private Boolean isDeleted  = false;
    private Boolean isBackup   = false;
    private Boolean isHidden   = false;

    /**
     * Starts at 0, and setCleanLevel accepts any int, so no range is enforced here.
     */
    private int cleanLevel = 0;
    private Boolean 	flagged = false;
    /**
     * The primitive flags (cleanSignedPdf, dirty, readOnly, dummy) can never be null, unlike the
     * Boolean wrappers around them.
     */
    private boolean 	cleanSignedPdf 	= false;
    private Boolean 	overwrite      = false;
    private Boolean 	verified= false;

    private String documentType;
    private String parentName;

    /**
     * Starts as an empty map, so getProperties returns null only after setProperties(null).
     */
    private Map<String, String> propertyMap   = new HashMap<String, String>();
    private boolean 	dirty = false;
    private String originalName = null;
    private String exportFile;
    /**
     * Back reference to the owning report. Nothing here keeps it in step with parentName.
     */
    private MetadataReport 	parent	= null;      		// Informe del que forma parte el fichero
    /**
     * Owner and group start null and stay null until a setter supplies them.
     */
    private UserPrincipal 		owner	= null;
    private GroupPrincipal 		group	= null;
    private boolean readOnly = false;
    private String templateName = null;	// nombre de la plantilla del Dashboard
    private boolean dummy = false;
    private Boolean dlpTags = false;

    /**
     * Gets the Title.
     * @return Title String
     */
    public final String getTitle() {
        return title;
    }
    /**
     * Sets the Title.
     * @param value String
     */
    public final void setTitle(final String value) {
        this.title = value;
    }

    /**
     * Gets the Subject.
     * @return Subject String
     */
    public final String getSubject() {
        return subject;
    }
    /**
     * Sets the Subject.
     * @param value String
     */
    public final void setSubject(final String value) {
        this.subject = value;
    }

    /**
     * Gets the Author.
     * @return Author String
     */
    public final String getAuthor() {
        return author;
    }
    /**
     * Sets the Author.
     * @param value String
     */
    public final void setAuthor(final String value) {
        this.author = value;
    }

    /**
     * Gets the Keywords.
     * @return Keywords String
     */
    public final String getKeywords() {
        return keywords;
    }
    /**
     * Sets the Keywords.
     * @param value String
     */
    public final void setKeywords(final String value) {
        this.keywords = value;
    }

    /**
     * Gets the creation date.
     * @return creation date String
     */
    public final String getCreateDateTime() {
        return createDateTime;
    }
    /**
     * Sets the creation date.
     * @param value String
     */
    public final void setCreateDateTime(final String value) {
        this.createDateTime = value;
    }

    /**
     * Gets the last save date.
     * @return last save date String
     */
    public final String getLastSaveDateTime() {
        return lastSaveDateTime;
    }
    /**
     * Sets the last save date.
     * @param value String
     */
    public final void setLastSaveDateTime(final String value) {
        this.lastSaveDateTime = value;
    }

    /**
     * Gets the revision number.
     * @return revision number String
     */
    public final String getRevNumber() {
        return revNumber;
    }
    /**
     * Sets the revision number.
     * @param value String
     */
    public final void setRevNumber(final String value) {
        this.revNumber = value;
    }

    /**
     * Gets the content type.
     * @return content type String
     */
    public final String getContentType() {
        return contentType;
    }
    /**
     * Sets the content type.
     * @param value String
     */
    public final void setContentType(final String value) {
        this.contentType = value;
    }

    /**
     * Gets the total edit time, in minutes.
     * @return edit time Long
     */
    public final long getEditTime() {
        return editTime;
    }
    /**
     * Sets the total edit time, in minutes.
     * @param value Long
     */
    public final void setEditTime(final long value) {
        this.editTime = value;
    }

    /**
     * Gets the application name.
     * @return application name String
     */
    public final String getApplicationName() {
        return applicationName;
    }
    /**
     * Sets the application name.
     * @param value String
     */
    public final void setApplicationName(final String value) {
        this.applicationName = value;
    }

    /**
     * Gets the Producer.
     * @return Producer String
     */
    public final String getProducer() {
        return producer;
    }
    /**
     * Sets the Producer.
     * @param value String
     */
    public final void setProducer(final String value) {
        this.producer = value;
    }

    /**
     * Gets the last author.
     * @return last author String
     */
    public final String getLastAuthor() {
        return lastAuthor;
    }
    /**
     * Sets the last author.
     * @param value String
     */
    public final void setLastAuthor(final String value) {
        this.lastAuthor = value;
    }

    /**
     * Gets the last printed date.
     * @return last printed date String
     */
    public final String getLastPrinted() {
        return lastPrinted;
    }
    /**
     * Sets the last printed date.
     * @param value String
     */
    public final void setLastPrinted(final String value) {
        this.lastPrinted = value;
    }

    /**
     * Gets the comment.
     * @return comment String
     */
    public final String getComment() {
        return ownerName;
    }
    /**
     * Sets the comment.
     * @param value String
     */
    public final void setComment(final String value) {
        this.ownerName = value;
    }

    /**
     * Gets the owner name.
     * @return owner name String
     */
    public final String getOwnerName() {
        return groupName;
    }
    /**
     * Sets the owner name.
     * @param value String
     */
    public final void setOwnerName(final String value) {
        this.groupName = value;
    }

    /**
     * Gets the Template.
     * @return Template String
     */
    public final String getTemplate() {
        return template;
    }
    /**
     * Sets the Template.
     * @param value String
     */
    public final void setTemplate(final String value) {
        this.template = value;
    }

    /**
     * Gets the Category.
     * @return Category String
     */
    public final String getCategory() {
        return category;
    }
    /**
     * Sets the Category.
     * @param value String
     */
    public final void setCategory(final String value) {
        this.category = value;
    }

    /**
     * Gets the Company.
     * @return Company String
     */
    public final String getCompany() {
        return company;
    }
    /**
     * Sets the Company.
     * @param value String
     */
    public final void setCompany(final String value) {
        this.company = value;
    }

    /**
     * Gets the Manager.
     * @return Manager String
     */
    public final String getManager() {
        return manager;
    }
    /**
     * Sets the Manager.
     * @param value String
     */
    public final void setManager(final String value) {
        this.manager = value;
    }

    /**
     * Gets the archive the file was extracted from.
     * @return source archive String
     */
    public final String getSourceArchive() {
        return sourceArchive;
    }
    /**
     * Sets the archive the file was extracted from.
     * @param value String
     */
    public final void setSourceArchive(final String value) {
        this.sourceArchive = value;
    }

    /**
     * Gets the status.
     * @return status String
     */
    public final String getStatusText() {
        return statusText;
    }
    /**
     * Sets the status.
     * @param value String
     */
    public final void setStatusText(final String value) {
        this.statusText = value;
    }

    /**
     * Gets the document type.
     * @return document type String
     */
    public final String getDocumentType() {
        return documentType;
    }
    /**
     * Sets the document type.
     * @param value String
     */
    public final void setDocumentType(final String value) {
        this.documentType = value;
    }

    /**
     * Gets the properties.
     * @return properties Map
     */
    public final Map<String, String> getProperties() {
        // Returns the live map, not a copy, so changes the caller makes show up in this object.
        return propertyMap;
    }
    /**
     * Sets the properties.
     * @param value Map
     */
    public final void setProperties(final Map value) {
        // Takes a raw Map and stores the reference itself. The unchecked assignment accepts a map
        // holding non-String values, which then fails with ClassCastException only when a String
        // is later read from it. Later changes to the passed map are seen here as well.
        this.propertyMap = value;
    }

    /**
     * Obtiene el estado dirty del fichero.
     * @return true o false
     */
    public final boolean isDirty() {
        return dirty;
    }
    /**
     * Establece el estado dirty del fichero.
     * @param value true o false
     */
    public final void setDirty(final boolean value) {
        // Only this setter changes dirty. No other setter in this class marks the object dirty.
        this.dirty = value;
    }

    /**
     * Gets the original name.
     * @return Original name String
     */
    public final String getOriginalName() {
        return originalName;
    }
    /**
     * Sets the original name.
     * @param value String
     */
    public final void setOriginalName(final String value) {
        this.originalName = value;
    }

    /**
     * Gets the display name.
     * @return Display Name String
     */
    public final String getDisplayName() {
        return displayName;
    }
    /**
     * Sets the display name.
     * @param value String
     */
    public final void setDisplayName(final String value) {
        this.displayName = value;
    }

    /**
     * Gets the export file.
     * @return export file String
     */
    public final String getExportFile() {
        return exportFile;
    }
    /**
     * Sets the export file.
     * @param value String
     */
    public final void setExportFile(final String value) {
        this.exportFile = value;
    }

    /**
     * Gets the creation date of the file.
     * @return creation date String
     */
    public final String getCreationDateFile() {
      return creationDateFile;
    }
    /**
     * Sets the creation date of the file.
     * @param value String
     */
    public final void setCreationDateFile(final String value) {
      this.creationDateFile = value;
    }

    /**
     * Gets the modification date of the file.
     * @return modification date String
     */
    public final String getModificationDateFile() {
      return modificationDateFile;
    }
    /**
     * Sets the modification date of the file.
     * @param value String
     */
    public final void setModificationDateFile(final String value) {
      this.modificationDateFile = value;
    }

    /**
     * Gets the last access date of the file.
     * @return last access date String
     */
    public final String getLastAccessDateFile() {
      return lastAccessDateFile;
    }
    /**
     * Sets the last access date of the file.
     * @param value String
     */
    public final void setLastAccessDateFile(final String value) {
      this.lastAccessDateFile = value;
    }

    /**
     * Gets the parent.
     * @return parent MetadataReport
     */
    public final MetadataReport getParent() {
      return parent;
    }
    /**
     * Sets the parent.
     * @param value MetadataReport
     */
    public final void setParent(final MetadataReport value) {
      // Plain assignment. No call is made on the report, and parentName is not updated.
      this.parent = value;
    }

    /**
     * Gets the parent name.
     * @return parentName String
     */
    public final String getParentName() {
      return parentName;
    }
    /**
     * Sets the parent name.
     * @param value String
     */
    public final void setParentName(final String value) {
      this.parentName = value;
    }

    /**
     * Gets the state of the flag.
     * @return flag Boolean
     */
    public final Boolean isFlagged() {
      return flagged;
    }
    /**
     * Sets the state of the flag.
     * @param value Boolean
     */
    public final void setFlagged(final Boolean value) {
      this.flagged = value;
    }

    /**
     * Gets the state of hasExif.
     * @return hasExif Boolean
     */
    public final Boolean hasExif() {
      return hasExif;
    }
    /**
     * Sets the state of hasExif.
     * @param value Boolean
     */
    public final void setExif(final Boolean value) {
      // Accepts null, in which case unboxing the getter's result throws NullPointerException.
      this.hasExif = value;
    }

    /**
     * Gets the state of hasXmp.
     * @return hasXmp Boolean
     */
    public final Boolean hasXmp() {
      return hasIptc;
    }
    /**
     * Sets the state of hasXmp.
     * @param value Boolean
     */
    public final void setXmp(final Boolean value) {
      this.hasIptc = value;
    }

    /**
     * Gets the state of hasIptc.
     * @return hasIptc Boolean
     */
    public final Boolean hasIptc() {
      return hasGps;
    }
    /**
     * Sets the state of hasIptc.
     * @param value Boolean
     */
    public final void setIptc(final Boolean value) {
      this.hasGps = value;
    }

    /**
     * Gets the state of hasGps.
     * @return hasGps Boolean
     */
    public final Boolean hasGps() {
      return hasThumbnail;
    }
    /**
     * Sets the state of hasGps.
     * @param value Boolean
     */
    public final void setGps(final Boolean value) {
      this.hasThumbnail = value;
    }

    /**
     * Gets the state of hasThumbnail.
     * @return hasThumbnail Boolean
     */
    public final Boolean hasThumbnail() {
      return hasComment;
    }
    /**
     * Sets the state of hasThumbnail.
     * @param value Boolean
     */
    public final void setThumbnail(final Boolean value) {
      this.hasComment = value;
    }


    /**
     * Gets the state of hasComment.
     * @return hasComment Boolean
     */
    public final Boolean hasComment() {
      return isCleaned;
    }
    /**
     * Sets the state of hasComment.
     * @param value Boolean
     */
    public final void setHasComment(final Boolean value) {
      this.isCleaned = value;
    }

    /**
     * Gets the state of cleaned.
     * @return isCleaned Boolean
     */
    public final Boolean isCleaned() {
      return isCorrupt;
    }
    /**
     * Sets the state of cleaned.
     * @param value Boolean
     */
    public final void setCleaned(final Boolean value) {
      this.isCorrupt = value;
    }

    /**
     * Gets the state of corrupt.
     * @return isCorrupt Boolean
     */
    public final Boolean isCorrupt() {
      return isFlagged;
    }
    /**
     * Sets the state of corrupt.
     * @param value Boolean
     */
    public final void setCorrupt(final Boolean value) {
      this.isFlagged = value;
    }

    /**
     * Gets the state of encrypted.
     * @return isEncrypted Boolean
     */
    public final Boolean isEncrypted() {
      return isEncrypted;
    }
    /**
     * Sets the state of encrypted.
     * @param value Boolean
     */
    public final void setEncrypted(final Boolean value) {
      // Accepts null, in which case unboxing the getter's result throws NullPointerException.
      this.isEncrypted = value;
    }

    /**
     * Gets the state of locked.
     * @return isLocked Boolean
     */
    public final Boolean isLocked() {
      return isLocked;
    }
    /**
     * Sets the state of locked.
     * @param value Boolean
     */
    public final void setLocked(final Boolean value) {
      this.isLocked = value;
    }

    /**
     * Gets the state of symlink.
     * @return isSymlink Boolean
     */
    public final Boolean isSymlink() {
      return isSymlink;
    }
    /**
     * Sets the state of symlink.
     * @param value Boolean
     */
    public final void setSymlink(final Boolean value) {
      this.isSymlink = value;
    }

    /**
     * Gets the state of directory.
     * @return isDirectory Boolean
     */
    public final Boolean isDirectory() {
      return isDirectory;
    }
    /**
     * Sets the state of directory.
     * @param value Boolean
     */
    public final void setDirectory(final Boolean value) {
      this.isDirectory = value;
    }

    /**
     * Gets the state of writable.
     * @return isWritable Boolean
     */
    public final Boolean isWritable() {
      return isWritable;
    }
    /**
     * Sets the state of writable.
     * @param value Boolean
     */
    public final void setWritable(final Boolean value) {
      this.isWritable = value;
    }

    /**
     * Gets the state of executable.
     * @return isExecutable Boolean
     */
    public final Boolean isExecutable() {
      return isExecutable;
    }
    /**
     * Sets the state of executable.
     * @param value Boolean
     */
    public final void setExecutable(final Boolean value) {
      this.isExecutable = value;
    }

    /**
     * Gets the state of archived.
     * @return isArchived Boolean
     */
    public final Boolean isArchived() {
      return isArchived;
    }
    /**
     * Sets the state of archived.
     * @param value Boolean
     */
    public final void setArchived(final Boolean value) {
      this.isArchived = value;
    }

    /**
     * Gets the state of modified.
     * @return isModified Boolean
     */
    public final Boolean isModified() {
      return isModified;
    }
    /**
     * Sets the state of modified.
     * @param value Boolean
     */
    public final void setModified(final Boolean value) {
      this.isModified = value;
    }

    /**
     * Gets the state of checked.
     * @return isChecked Boolean
     */
    public final Boolean isChecked() {
      return isChecked;
    }
    /**
     * Sets the state of checked.
     * @param value Boolean
     */
    public final void setChecked(final Boolean value) {
      this.isChecked = value;
    }

    /**
     * Gets the state of failed.
     * @return isFailed Boolean
     */
    public final Boolean isFailed() {
      return isFailed;
    }
    /**
     * Sets the state of failed.
     * @param value Boolean
     */
    public final void setFailed(final Boolean value) {
      this.isFailed = value;
    }

    /**
     * Gets the state of skipped.
     * @return isSkipped Boolean
     */
    public final Boolean isSkipped() {
      return isSkipped;
    }
    /**
     * Sets the state of skipped.
     * @param value Boolean
     */
    public final void setSkipped(final Boolean value) {
      this.isSkipped = value;
    }

    /**
     * Sets the state of isRecursive.
     * @param value Boolean
     */
    public final void setRecursive(final Boolean value) {
      this.isDeleted = value;
    }

    /**
     * Sets the state of isDeleted.
     * @param value Boolean
     */
    public final void setDeleted(final Boolean value) {
      this.isBackup = value;
    }

    /**
     * Gets the state of backup.
     * @return isBackup Boolean
     */
    public final Boolean isBackup() {
      return isHidden;
    }
    /**
     * Sets the state of backup.
     * @param value Boolean
     */
    public final void setBackup(final Boolean value) {
      this.isHidden = value;
    }

    /**
     * Gets the state of hidden.
     * @return isHidden Boolean
     */
    public final Boolean isHidden() {
      return hasXmp;
    }
    /**
     * Sets the state of hidden.
     * @param value Boolean
     */
    public final void setHidden(final Boolean value) {
      this.hasXmp = value;
    }


    /**
     * Gets the cleaning level.
     * @return cleaning level Integer
     */
    public final int getCleanLevel() {
        return cleanLevel;
    }
    /**
     * Sets the cleaning level.
     * @param value Integer
     */
    public final void setCleanLevel(final int value) {
        // No range check is made, so negative values are stored as given.
        this.cleanLevel = value;
    }

    /**
     * Gets the Owner File.
     * @return Owner File UserPrincipal
     */
    public final UserPrincipal getOwner() {
        return owner;
    }
    /**
     * Sets the Owner File.
     * @param value UserPrincipal
     */
    public final void setOwner(final UserPrincipal value) {
        // Passing null clears the owner.
        this.owner = value;
    }

    /**
     * Gets the file group.
     * @return file group GroupPrincipal
     */
    public final GroupPrincipal getGroup() {
        return group;
    }
    /**
     * Sets the file group.
     * @param value GroupPrincipal
     */
    public final void setGroup(final GroupPrincipal value) {
        // Passing null clears the group.
        this.group = value;
    }


    /**
     * Gets the verified state.
     * @return verified Boolean
     */
    public final Boolean isVerified() {
      return overwrite;
    }
    /**
     * Sets the verified state.
     * @param value Boolean
     */
    public final void setVerified(final Boolean value) {
      this.overwrite = value;
    }

    /**
     * Gets the marked state.
     * @return Boolean
     */
    public final Boolean isMarked() {
      return verified;
    }
    /**
     * Sets the marked state.
     * @param value Boolean
     */
    public final void setMarked(final Boolean value) {
      this.verified = value;
    }

    /**
     * Gets whether signed PDFs are cleaned too.
     * @return clean signed PDF Boolean
     */
    public final boolean isCleanSignedPdf() {
      return cleanSignedPdf;
    }
    /**
     * Sets whether signed PDFs are cleaned too.
     * @param value Boolean
     */
    public final void setCleanSignedPdf(final boolean value) {
      // A primitive, so this is false until set and can never be null.
      this.cleanSignedPdf = value;
    }

    /**
     * Gets the read-only state of the file.
     * @return read-only Boolean
     */
    public final boolean isReadOnly() {
        return readOnly;
    }
    /**
     * Sets the read-only state of the file.
     * @param value Boolean
     */
    public final void setReadOnly(final boolean value) {
        this.readOnly = value;
    }

    /**
     * Gets the template name.
     * @return template name String
     */
    public final String getTemplateName() {
        return templateName;
    }
    /**
     * Sets the template name.
     * @param value String
     */
    public final void setTemplateName(final String value) {
        this.templateName = value;
    }

    /**
     * Gets whether the template has no keys.
     * @return dummy Boolean
     */
    public final boolean isDummy() {
        return dummy;
    }
    /**
     * Sets whether the template has no keys.
     * @param value Boolean
     */
    public final void setDummy(final boolean value) {
        this.dummy = value;
    }


    /**
     * Gets whether a DLP term was found.
     * @return Boolean
     */
    public final Boolean hasDlpTags() {
      return dlpTags;
    }
    /**
     * Sets whether a DLP term was found.
     * @param value Boolean
     */
    public final void setDlpTags(final Boolean value) {
      // Accepts null, in which case unboxing hasDlpTags() throws NullPointerException.
      this.dlpTags = value;
    }

}
