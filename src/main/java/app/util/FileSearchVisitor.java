package app.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.swing.DefaultListModel;

import view.MetaCleanCL;

/**
 * Obtiene la lista de ficheros encontrados que coinciden.
 */

public class FileSearchVisitor extends SimpleFileVisitor<Path> {

    private final PathMatcher matcher;
    private DefaultListModel results;
    private boolean stopOnDirectory = false;
    private boolean showProgress = false;

    /**
     * Constructor
     * @param pattern Patrón de búsqueda (regex)
     * @param showProgress verdadero si ha de enviar progresos a la cola de ficheros, falso si no
     */
    public FileSearchVisitor(final String pattern, final boolean showProgress) {
        // The pattern is a java.util.regex expression matched against the whole file name, not the
        // path. For example, "r.*\.pdf" matches report.pdf but not myreport.pdf.
        this.matcher = FileSystems.getDefault().getPathMatcher("regex:" + pattern);
        this.results = new DefaultListModel();
        this.showProgress = showProgress;
    }


    /**
     * Compara y registra el nombre del fichero y su progreso.
     * @param file Path
     */
    private void recordMatch(final Path file) {
        Path name = file.getFileName();
        // getFileName returns null for a root path, so such entries are never matched.
        if (name != null && matcher.matches(name)) {
            results.addElement(file);
            // Overwrites the last queue entry with the running count instead of adding a new one.
            // The isEmpty check avoids index -1 on an empty queue.
            if (showProgress && MetaCleanCL.syncConfig != null && !MetaCleanCL.fileQueue.isEmpty()) {
                MetaCleanCL.fileQueue.setElementAt(MetaCleanCL.bundle.getString("jLabelFicherosEncontrados") + " " + results.getSize(), MetaCleanCL.fileQueue.getSize() - 1);
            } else {
                // Without a progress queue, one dot per match is printed to the console when
                // tracing is on.
                if (MetaCleanCL.license.getTraceFlag()) {
                    System.out.print(".");
                }
            }
        }
    }

    /**
     * Devuelve la lista de ficheros encontrados.
     * @return lista de ficheros encontrados
     */
    public final DefaultListModel getResults() {
        // Ends the line of progress dots. Nothing is printed when no file matched.
        if (MetaCleanCL.license.getTraceFlag() && !results.isEmpty()) {
            System.out.println("");
        }
        return results;
    }


    /**
     * Usado por visitFile(...)
     * @param file Path
     * @param attr BasicFileAttributes
     * @return FileVisitResult
     */
    public final FileVisitResult visitEntry(final Path file, final BasicFileAttributes attr) {
        // Only regular files are matched. Symbolic links the walk does not follow, and other
        // special files, are skipped.
        if(attr.isRegularFile()) {
            recordMatch(file);
        } else {
            if (stopOnDirectory) {
                return FileVisitResult.TERMINATE;
            }
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Usado por preVisitDirectory(...)
     * @param dir Path
     * @param attrs BasicFileAttributes
     * @return FileVisitResult
     */
    public final FileVisitResult checkDirectory(final Path dir, final BasicFileAttributes attrs) {
        // stopOnDirectory is false unless changed in this class. When true, the walk ends at the
        // first directory, which is the start directory itself.
        if (stopOnDirectory) {
            return FileVisitResult.TERMINATE;
        }
        return FileVisitResult.CONTINUE;
    }


    /**
     * Usado por postVisitDirectory(...)
     * @param path Path
     * @param ioe IOException
     * @return FileVisitResult
     */
    public final FileVisitResult finishDirectory(final Path path, final IOException ioe) {
        return FileVisitResult.CONTINUE;
    }

    /**
     * Usado por visitFileFailed(...)
     * @param path Path
     * @param ioe IOException
     * @return FileVisitResult
     */
    public final FileVisitResult handleFailure(final Path path, final IOException ioe) {
        // Unreadable entries are ignored, so one access error does not stop the search.
        return FileVisitResult.CONTINUE;
    }

    @Override
    public final FileVisitResult postVisitDirectory(final Path path, final IOException ioe) {
        return finishDirectory(path, ioe);
    }

    @Override
    public final FileVisitResult visitFileFailed(final Path path, final IOException ioe) {
        return handleFailure(path, ioe);
    }

    @Override
    public final FileVisitResult visitFile(final Path file, final BasicFileAttributes attr) {
        return visitEntry(file, attr);
    }

    @Override
    public final FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
        return checkDirectory(dir, attrs);
    }

}
