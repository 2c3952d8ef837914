package app.util;

/**
 * Datos resumidos de un fichero.
 */
public class FileEntry {

  /**
   * Package-private, so only classes in app.util can build an empty entry.
   */
  FileEntry() { }

  /**
   * Constructor.
   * @param fileName nombre del fichero
   * @param filePath ruta al fichero
   * @param checksum suma de control
   * @param mimeType tipo mime del fichero
   * @param fileSize tamaño en bytes
   * @param modifiedTime marca de tiempo de la modificación
   */
  public FileEntry(final String fileName, final String filePath, final String checksum, final String mimeType, final long fileSize, final long modifiedTime) {
    this.fileName = fileName;
    this.filePath = filePath;
    this.checksum = checksum;
    this.mimeType = mimeType;
    this.fileSize = fileSize;
    this.modifiedTime = modifiedTime;
  }

  /**
   * Only fileName has accessors. The other fields are set once by the constructor and are not read
   * here.
   */
  private String fileName;
  private String filePath;
  private String checksum;
  private String mimeType;
  private long fileSize;
  private long modifiedTime;

  /**
   * Nombre del fichero.
   * @return fileName String
   */
  public final String getFileName() {
    return fileName;
  }

  /**
   * Nombre del fichero.
   * @param fileName String
   */
  public final void setFileName(final String fileName) {
    this.fileName = fileName;
  }
}
