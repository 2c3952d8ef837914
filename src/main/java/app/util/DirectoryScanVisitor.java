/*
 * Walks a directory tree and registers each directory it enters with its DirectoryWatcher,
 * skipping the subtrees of the watcher's temporary directory and of any path containing
 * /.local/share/Trash. A path that cannot be visited is logged and its subtree skipped, so the
 * walk goes on.
 */
package app.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import view.MetaCleanCL;

/**
 * Extends the raw SimpleFileVisitor, so the overrides take Object and cast it to Path.
 */
class DirectoryScanVisitor extends SimpleFileVisitor {
   final DirectoryWatcher watcher;

   DirectoryScanVisitor(DirectoryWatcher monitor) {
      this.watcher = monitor;
   }

   public final FileVisitResult handleDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
      // Ignorar el directorio temporal y la papelera
      if (dir.toString().startsWith(DirectoryWatcher.getTempDir(this.watcher)) ||
          dir.toString().contains("/.local/share/Trash")) {
    	  return FileVisitResult.SKIP_SUBTREE;
      }
      else {
	      DirectoryWatcher.registerFor(this.watcher, dir);
	      return FileVisitResult.CONTINUE;
      }
   }

   public final FileVisitResult handleFailure(Path file, IOException exc) {
      // The XXX placeholder in the bundle message is replaced with the failing path.
      MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirPermisosRWConsola2").replace("XXX", file.toString()), "", 0);
      return FileVisitResult.SKIP_SUBTREE;
   }

   @Override
   public final FileVisitResult visitFileFailed(Object file, IOException exc) {
      return this.handleFailure((Path)file, exc);
   }

   @Override
   public final FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
      return this.handleDirectory((Path)dir, attrs);
   }
}
