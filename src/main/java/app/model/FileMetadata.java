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
    private String fileName;
    private String title;
    private String author;
    private String subject;
    private String keywords;
    private String creator;
    private String producer;
    private String description;
    private String mimeType;
    private String path;
    private String encoding;
    private long fileSize;
    private String checksum;
    private String version;
    private String label;
    private String comment;
    private String ownerName;
    private String groupName;
    private String location;
    private String source;
    private String outputFile;
    private String outputPath;
    private String backupPath;
    private String tempPath;
    private String displayName;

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

    private int cleanLevel = 0;
    private Boolean 	flagged = false;
    private boolean 	locked 	= false;
    private Boolean 	overwrite      = false;
    private Boolean 	verified= false;

    private String properties;
    private String parentName;

    private Map<String, String> propertyMap   = new HashMap<String, String>();
    private boolean 	dirty = false;
    private String originalName = null;
    private String status;
    private MetadataReport 	parent	= null;      		// Informe del que forma parte el fichero
    private UserPrincipal 		owner	= null;
    private GroupPrincipal 		group	= null;
    private boolean readOnly = false;
    private String errorMessage = null;	// null o mensaje
    private boolean hidden = false;
    private Boolean marked = false;

    /**
     * Gets the filename portion of the path.
     * @return filename String
     */
    public final String getFileName() {
        return fileName;
    }
    /**
     * Sets the filename portion of the path.
     * @param value String
     */
    public final void setFileName(final String value) {
        this.fileName = value;
    }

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
     * Gets the Creator.
     * @return Creator String
     */
    public final String getCreator() {
        return creator;
    }
    /**
     * Sets the Creator.
     * @param value String
     */
    public final void setCreator(final String value) {
        this.creator = value;
    }

    /**
     * Gets the file Path.
     * @return file Path String
     */
    public final String getPath() {
        return path;
    }
    /**
     * Sets the file Path.
     * @param value String
     */
    public final void setPath(final String value) {
        this.path = value;
    }

    /**
     * Gets the MimeType or Encoding.
     * @return MimeType or Encoding String
     */
    public final String getMimeType() {
        return encoding;
    }
    /**
     * Sets the MimeType or Encoding.
     * @param value String
     */
    public final void setMimeType(final String value) {
        this.encoding = value;
    }

    /**
     * Gets the File Size.
     * @return File Size Long
     */
    public final long getFileSize() {
        return fileSize;
    }
    /**
     * Sets the File Size.
     * @param value Long
     */
    public final void setFileSize(final long value) {
        this.fileSize = value;
    }

    /**
     * Gets the encoding.
     * @return encoding String
     */
    public final String getEncoding() {
        return checksum;
    }
    /**
     * Sets the encoding.
     * @param value String
     */
    public final void setEncoding(final String value) {
        this.checksum = value;
    }

    /**
     * Gets the checksum.
     * @return checksum String
     */
    public final String getChecksum() {
        return version;
    }
    /**
     * Sets the checksum.
     * @param value String
     */
    public final void setChecksum(final String value) {
        this.version = value;
    }

    /**
     * Gets the version.
     * @return version String
     */
    public final String getVersion() {
        return label;
    }
    /**
     * Sets the version.
     * @param value String
     */
    public final void setVersion(final String value) {
        this.label = value;
    }

    /**
     * Gets the label.
     * @return label String
     */
    public final String getLabel() {
        return comment;
    }
    /**
     * Sets the label.
     * @param value String
     */
    public final void setLabel(final String value) {
        this.comment = value;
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
     * Gets the group name.
     * @return group name String
     */
    public final String getGroupName() {
        return location;
    }
    /**
     * Sets the group name.
     * @param value String
     */
    public final void setGroupName(final String value) {
        this.location = value;
    }

    /**
     * Gets the location.
     * @return location String
     */
    public final String getLocation() {
        return source;
    }
    /**
     * Sets the location.
     * @param value String
     */
    public final void setLocation(final String value) {
        this.source = value;
    }

    /**
     * Gets the source.
     * @return source String
     */
    public final String getSource() {
        return outputFile;
    }
    /**
     * Sets the source.
     * @param value String
     */
    public final void setSource(final String value) {
        this.outputFile = value;
    }

    /**
     * Gets the destination file.
     * @return destination file String
     */
    public final String getTarget() {
        return outputPath;
    }
    /**
     * Sets the destination file.
     * @param value String
     */
    public final void setTarget(final String value) {
        this.outputPath = value;
    }

    /**
     * Gets the backup file.
     * @return backup file String
     */
    public final String getBackupFile() {
        return backupPath;
    }
    /**
     * Sets the backup file.
     * @param value String
     */
    public final void setOutputPath(final String value) {
        this.backupPath = value;
    }

    /**
     * Gets the backup path.
     * @return backup path String
     */
    public final String getBackupPath() {
        return tempPath;
    }
    /**
     * Sets the temp file.
     * @param value String
     */
    public final void setTempFile(final String value) {
        this.tempPath = value;
    }

    /**
     * Gets the temp path.
     * @return temp path String
     */
    public final String getTempPath() {
        return properties;
    }
    /**
     * Sets the temp path.
     * @param value String
     */
    public final void setTempPath(final String value) {
        this.properties = value;
    }

    /**
     * Gets the properties.
     * @return properties Map
     */
    public final Map<String, String> getProperties() {
        return propertyMap;
    }
    /**
     * Sets the properties.
     * @param value Map
     */
    public final void setProperties(final Map value) {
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
     * Gets the status of the file.
     * @return Status String
     */
    public final String getStatus() {
        return status;
    }
    /**
     * Sets the status of the file.
     * @param value String
     */
    public final void setStatus(final String value) {
        this.status = value;
    }

    /**
     * Gets the errorKey.
     * @return errorKey String
     */
    public final String getErrorKey() {
      return producer;
    }
    /**
     * Sets the errorKey.
     * @param value String
     */
    public final void setErrorKey(final String value) {
      this.producer = value;
    }

    /**
     * Gets the warning.
     * @return warning String
     */
    public final String getWarning() {
      return description;
    }
    /**
     * Sets the warning.
     * @param value String
     */
    public final void setWarning(final String value) {
      this.description = value;
    }

    /**
     * Gets the note.
     * @return note String
     */
    public final String getNote() {
      return mimeType;
    }
    /**
     * Sets the note.
     * @param value String
     */
    public final void setNote(final String value) {
      this.mimeType = value;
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
     * Gets the lock state of the file.
     * @return locked Boolean
     */
    public final boolean isLockedFlag() {
      return locked;
    }
    /**
     * Sets the lock state of the file.
     * @param value Boolean
     */
    public final void setLockedFlag(final boolean value) {
      this.locked = value;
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
     * Gets the error message of the file.
     * @return error message String
     */
    public final String getErrorMessage() {
        return errorMessage;
    }
    /**
     * Sets the error message of the file.
     * @param value String
     */
    public final void setErrorMessage(final String value) {
        this.errorMessage = value;
    }

    /**
     * Gets the hidden flag.
     * @return hidden Boolean
     */
    public final boolean isHiddenFlag() {
        return hidden;
    }
    /**
     * Sets the hidden flag.
     * @param value Boolean
     */
    public final void setHiddenFlag(final boolean value) {
        this.hidden = value;
    }


    /**
     * Gets the state of selection marker.
     * @return Boolean
     */
    public final Boolean isSelected() {
      return marked;
    }
    /**
     * Sets the state of selection marker.
     * @param value Boolean
     */
    public final void setSelected(final Boolean value) {
      this.marked = value;
    }

}
