package app.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Crea un fichero ZIP con el contenido de una carpeta.
 */
public class ZipCompressor {

    private String outputPath = null;
    private String basePath = null;
    private final List<File> files = new ArrayList<File>();

    public final void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Carpeta a partir de la cual se nombran las entradas del ZIP.
     */
    public final void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Añade un fichero, o el contenido de una carpeta y sus subcarpetas.
     */
    public final void addFiles(File file) {
        // Each subfolder is added before its contents, so every folder gets its own entry, even an
        // empty one. The folder passed in is not added itself.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be read, and the folder is then skipped.
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        files.add(child);
                    }
                    addFiles(child);
                }
            }
        } else if (file.isFile()) {
            files.add(file);
        }
    }

    /**
     * Escribe el ZIP con los ficheros añadidos (rutas relativas a la carpeta base) y vacía la lista.
     */
    public final void writeZip(String zipFile) throws IOException {
        // With a null argument, the path set by setOutputPath is used.
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new File(zipFile == null ? outputPath : zipFile))) {
            for (File file : files) {
                String name = basePath == null ? file.getName()
                        : new File(basePath).toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                ZipArchiveEntry entry = out.createArchiveEntry(file, file.isDirectory() ? name + "/" : name);
                out.putArchiveEntry(entry);
                if (file.isFile()) {
                    Files.copy(file.toPath(), out);
                }
                out.closeArchiveEntry();
            }
        } finally {
            // The list is emptied even when writing fails, so the next call starts from nothing.
            files.clear();
        }
    }
}
