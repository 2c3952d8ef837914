package app.exiftool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Salida y entrada de un proceso externo (monitor de directorios).
 */
class ProcessStreams {

    final BufferedReader reader;
    final OutputStreamWriter writer;

    ProcessStreams(BufferedReader reader, OutputStreamWriter writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Closes the writer before the reader. An IOException from either one ends the close quietly.
     */
    final void close() {
        try {
            this.writer.close();
            this.reader.close();
        } catch (IOException e) {
            // el proceso ya ha terminado
        }
    }
}
