/*
 * Filename filter accepting names ending in .log; the match is case-sensitive.
 */
package app.util;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {

   @Override
   public final boolean accept(File dir, String name) {
      return name.endsWith(".log");
   }
}
