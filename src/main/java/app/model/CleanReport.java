package app.model;

/**
 * Detalle del informe de redacción
 */

public class CleanReport {

    // --- Valores normales de la clase
    // Texto
    private String inputPath;
    /**
     * Plain holder for one file's clean result. No setter checks its input: nulls and empty
     * strings are stored as given, and every String field stays null until it is set.
     */
    private String outputDir;
    private String reportPath;
    private String sourceName;
    private String errorText;
    /**
     * All flags start false, so a report nobody has filled in reads as not cleaned, not skipped,
     * not backed up and without errors or warnings.
     */
    private boolean hasErrors = false;
    private boolean hasWarnings = false;
    /**
     * wasCleaned and wasSkipped are set independently. Nothing here stops both being true at once,
     * so callers must decide which one wins.
     */
    private boolean wasCleaned = false;
    private boolean wasSkipped = false;
    private boolean wasBackedUp = false;
    private boolean fileFound = false;
    private boolean fileCorrupt = false;
    private boolean metadataRemoved = false;
    private boolean thumbnailRemoved = false;
    private boolean gpsRemoved = false;
    private String statusText;
    private String timeText;
    /**
     * Sizes, counts and totals are kept as text. Nothing here parses or formats them, so any
     * arithmetic has to be done by the caller before storing the result.
     */
    private String sizeText;
    private String countText;
    private String totalText;
    private String outputFile;
    private String backupFile;
    private String tempFile;
    private String logText;
    private String summaryText;
    private String notesText;
    private String resultText;

    private boolean verbose = false;
    /**
     * This is the result before any setter runs. setResultValue(null) replaces it with null rather
     * than restoring this default.
     */
    private String resultValue = "correcto";
    /**
     * Only setFinished changes this flag. No other setter marks the report as finished.
     */
    private boolean finished = false;


    /**
     * Gets the file to clean path.
     * @return file to clean path String
     */
    public final String getInputPath() {
        return inputPath;
    }
    /**
     * Sets the file to clean path.
     * @param inputPath String
     */
    public final void setInputPath(final String inputPath) {
        this.inputPath = inputPath;
    }

    /**
     * Gets the output directory path.
     * @return output directory path String
     */
    public final String getOutputDir() {
        return outputDir;
    }
    /**
     * Sets the output directory path.
     * @param outputDir String
     */
    public final void setOutputDir(final String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Gets the report file path.
     * @return report file path String
     */
    public final String getReportPath() {
        return reportPath;
    }
    /**
     * Sets the report file path.
     * @param reportPath String
     */
    public final void setReportPath(final String reportPath) {
        this.reportPath = reportPath;
    }

    /**
     * Gets the source file name.
     * @return source file name
     */
    public final String getSourceName() {
      return sourceName;
    }
    /**
     * Sets the source file name.
     * @param sourceName String
     */
    public final void setSourceName(final String sourceName) {
      this.sourceName = sourceName;
    }

    /**
     * Gets the output error.
     * @return output error String
     */
    public final String getErrorText() {
      return errorText;
    }
    /**
     * Sets the output error.
     * @param errorText String
     */
    public final void setErrorText(final String errorText) {
      // The message and the hasErrors flag are separate. Storing a message does not raise the
      // flag, and clearing the flag keeps the message.
      this.errorText = errorText;
    }

    /**
     * Gets the state of hasErrors.
     * @return hasErrors boolean
     */
    public final boolean hasErrors() {
      return hasErrors;
    }
    /**
     * Sets the state of hasErrors.
     * @param value boolean
     */
    public final void setHasErrors(final boolean value) {
      // Changing this flag leaves errorText and statusText untouched.
      this.hasErrors = value;
    }

    /**
     * Gets the state of hasWarnings.
     * @return hasWarnings boolean
     */
    public final boolean hasWarnings() {
      return hasWarnings;
    }
    /**
     * Sets the state of hasWarnings.
     * @param value boolean
     */
    public final void setHasWarnings(final boolean value) {
      this.hasWarnings = value;
    }


    /**
     * Gets the state of wasCleaned.
     * @return wasCleaned boolean
     */
    public final boolean wasCleaned() {
      return wasCleaned;
    }
    /**
     * Sets the state of wasCleaned.
     * @param value boolean
     */
    public final void setWasCleaned(final boolean value) {
      this.wasCleaned = value;
    }

    /**
     * Gets the state of wasSkipped.
     * @return wasSkipped boolean
     */
    public final boolean wasSkipped() {
      return wasSkipped;
    }
    /**
     * Sets the state of wasSkipped.
     * @param value boolean
     */
    public final void setWasSkipped(final boolean value) {
      this.wasSkipped = value;
    }

    /**
     * Gets the state of wasBackedUp.
     * @return wasBackedUp boolean
     */
    public final boolean wasBackedUp() {
      return wasBackedUp;
    }
    /**
     * Sets the state of wasBackedUp.
     * @param value boolean
     */
    public final void setWasBackedUp(final boolean value) {
      this.wasBackedUp = value;
    }

    /**
     * Gets the status of the clean file processing.
     * @return status of the clean file processing String
     */
    public final String getStatusText() {
        return statusText;
    }
    /**
     * Sets the status of the clean file processing.
     * @param statusText String
     */
    public final void setStatusText(final String statusText) {
        this.statusText = statusText;
    }

    /**
     * Sets the verbose property.
     * @param value Boolean
     */
    public final void setVerbose(final boolean value) {
      this.verbose = value;
    }

    /**
     * Gets the state of finished.
     * @return Boolean
     */
    public final boolean isFinished() {
      return finished;
    }
    /**
     * Sets the state of finished.
     * @param value Boolean
     */
    public final void setFinished(final boolean value) {
      this.finished = value;
    }

    /**
     * Gets the text field timeText.
     * @return timeText
     */
    public final String getTimeText() {
        return timeText;
    }
    /**
     * Sets the text field timeText.
     * @param timeText String
     */
    public final void setTimeText(final String timeText) {
        this.timeText = timeText;
    }

    /**
     * Gets the field sizeText.
     * @return sizeText
     */
    public final String getSizeText() {
        return sizeText;
    }
    /**
     * Sets the field sizeText.
     * @param sizeText String
     */
    public final void setSizeText(final String sizeText) {
        this.sizeText = sizeText;
    }

    /**
     * Gets the state of GPS removal.
     * @return GPS removed boolean
     */
    public final boolean wasGpsRemoved() {
        return fileFound;
    }
    /**
     * Sets the state of GPS removal.
     * @param value boolean
     */
    public final void setGpsRemoved(final boolean value) {
        this.fileFound = value;
    }

    /**
     * Gets the state of thumbnail removal.
     * @return thumbnail removed boolean
     */
    public final boolean wasThumbnailRemoved() {
        return fileCorrupt;
    }
    /**
     * Sets thumbnail removal status.
     * @param value boolean
     */
    public final void setThumbnailRemoved(final boolean value) {
        this.fileCorrupt = value;
    }

    /**
     * Gets metadata removal status.
     * @return metadata removed boolean
     */
    public final boolean wasMetadataRemoved() {
        return metadataRemoved;
    }
    /**
     * Sets metadata removal status.
     * @param value boolean
     */
    public final void setMetadataRemoved(final boolean value) {
        this.metadataRemoved = value;
    }

    /**
     * Gets verbose output status.
     * @return verbosity status boolean
     */
    public final boolean isVerbose() {
        return thumbnailRemoved;
    }
    /**
     * Sets the file found status.
     * @param value boolean
     */
    public final void setFileFound(final boolean value) {
        this.thumbnailRemoved = value;
    }

    /**
     * Gets file corruption status.
     * @return file corruption status boolean
     */
    public final boolean isFileCorrupt() {
        return gpsRemoved;
    }
    /**
     * Sets file corruption status.
     * @param value boolean
     */
    public final void setFileCorrupt(final boolean value) {
        this.gpsRemoved = value;
    }

    /**
     * Gets the result value.
     * @return result value String
     */
    public final String getResultValue() {
        return resultValue;
    }
    /**
     * Sets the result value.
     * @param resultValue String
     */
    public final void setResultValue(final String resultValue) {
        this.resultValue = resultValue;
    }

    /**
     * Gets the result text.
     * @return result text String
     */
    public final String getResultText() {
        return resultText;
    }
    /**
     * Sets the result text.
     * @param resultText String
     */
    public final void setResultText(final String resultText) {
        this.resultText = resultText;
    }

    /**
     * Gets the output file as a string.
     * @return output file String
     */
    public final String getOutputFile() {
        return outputFile;
    }
    /**
     * Sets the output file as a string.
     * @param value String
     */
    public final void setOutputFile(final String value) {
        this.outputFile = value;
    }

    /**
     * Gets the count text.
     * @return count text String
     */
    public final String getCountText() {
        return countText;
    }
    /**
     * Sets the count text.
     * @param value String
     */
    public final void setCountText(final String value) {
        this.countText = value;
    }

    /**
     * Gets the total text.
     * @return total text String
     */
    public final String getTotalText() {
        return totalText;
    }
    /**
     * Sets the total text.
     * @param value String
     */
    public final void setTotalText(final String value) {
        this.totalText = value;
    }

    /**
     * Gets the backup file of the original.
     * @return backup file String
     */
    public final String getBackupFile() {
        return backupFile;
    }
    /**
     * Sets the backup file of the original.
     * @param backupFile String
     */
    public final void setBackupFile(final String backupFile) {
        // Stores the backup path only. wasBackedUp is set on its own and may disagree with it.
        this.backupFile = backupFile;
    }

    /**
     * Gets the temporary file.
     * @return temporary file String
     */
    public final String getTempFile() {
        return tempFile;
    }
    /**
     * Sets the temporary file.
     * @param tempFile String
     */
    public final void setTempFile(final String tempFile) {
        // Stored as given. Nothing here creates or deletes the file the path names.
        this.tempFile = tempFile;
    }

    /**
     * Gets the processing log.
     * @return processing log String
     */
    public final String getLogText() {
        return logText;
    }
    /**
     * Sets the processing log.
     * @param logText String
     */
    public final void setLogText(final String logText) {
        this.logText = logText;
    }

    /**
     * Gets the summary text.
     * @return summary text String
     */
    public final String getSummaryText() {
        return summaryText;
    }
    /**
     * Sets the summary text.
     * @param summaryText String
     */
    public final void setSummaryText(final String summaryText) {
        this.summaryText = summaryText;
    }


    /**
     * Plantilla o borrado de la quinta fila de sincronización.
     * @return notesText String
     */
    public final String getNotesText() {
        return notesText;
    }

    /**
     * Plantilla o borrado de la quinta fila de sincronización.
     * @param notesText String
     */
    public final void setNotesText(final String notesText) {
        this.notesText = notesText;
    }
}
