package logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formato de las líneas de los ficheros de log: fecha, nivel y mensaje.
 */
public class LogFormatter extends Formatter {

    @Override
    public final String format(LogRecord record) {
        // A new SimpleDateFormat is made per record because it is not thread-safe. Times use the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis())) + " " + record.getLevel().getName() + " "
                + formatMessage(record) + System.lineSeparator();
    }
}
