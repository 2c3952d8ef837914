package app.exiftool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.report.MetadataReport;
import flags.ExifToolFlags;
import view.MetaCleanCL;

/**
 * Proceso exiftool (LicenseManager.getToolPath()) que lee y escribe los metadatos de imágenes, audio y vídeo.
 * Se ejecuta en modo -stay_open: cada petición se escribe en su entrada terminada en -execute y
 * la respuesta se lee hasta la línea {ready}.
 */
public class ExifToolProcess {

    private final boolean stayOpen;

    private Process process = null;
    private BufferedReader reader = null;
    private OutputStreamWriter writer = null;

    public ExifToolProcess(ExifToolOption... options) {
        // STAY_OPEN must be among the options to keep one process alive. Without it, execute stops
        // the process after every answer, so each request starts a new one.
        this.stayOpen = Arrays.asList(options).contains(ExifToolOption.STAY_OPEN);
    }

    /**
     * Lee los metadatos del fichero: cabeceras "---- Grupo ----" (valor null) y entradas "[Grupo] Etiqueta".
     */
    public final synchronized MetadataReport readMetadata(File file, ExifToolFlags... flags) throws IOException {
        String answer = execute(Arrays.asList("-g", "-s", file.getAbsolutePath()));
        MetadataReport report = new MetadataReport();
        String group = null;
        // Lines before the first group header are ignored. Lines without a colon are also ignored.
        for (String line : answer.split("\n")) {
            if (line.startsWith("---- ") && line.endsWith(" ----")) {
                // Strips the five-character markers on each side. For example, "---- File ----"
                // (14 characters) becomes substring(5, 9), which is "File".
                group = line.substring(5, line.length() - 5);
                // The header line itself is stored with a null value, so the ordered map keeps
                // each group ahead of its entries.
                report.getEntries().put(line, null);
            } else if (group != null && line.contains(":")) {
                // Splits only at the first colon, so colons inside the value stay. For example,
                // "Date   : 2020:01:01" gives the key "Date" and the value "2020:01:01", after one
                // leading space is dropped.
                String value = line.substring(line.indexOf(':') + 1);
                report.getEntries().put("[" + group + "] " + line.substring(0, line.indexOf(':')).trim(), value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        report.setSummary(answer);
        return report;
    }

    /**
     * Escribe las etiquetas (clave "-Grupo:Etiqueta", valor vacío = borrar) en el fichero, o en una copia
     * dentro de outputDir si no está vacío. Devuelve la respuesta de exiftool en una línea.
     */
    public final synchronized String writeMetadata(File file, Map<String, String> tags, String outputDir) throws IOException {
        List<String> args = new ArrayList<String>();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            // A null value is written the same way as an empty one, as "-Tag=".
            args.add(tag.getKey() + "=" + (tag.getValue() == null ? "" : tag.getValue()));
        }
        if (outputDir != null && !outputDir.isEmpty()) {
            args.add("-o");
            // The trailing separator makes "-o" name a directory, so the copy keeps the file's own
            // name.
            args.add(outputDir + File.separator);
        } else {
            // Without an output directory, the file is replaced in place and no backup copy is
            // kept.
            args.add("-overwrite_original");
        }
        args.add(file.getAbsolutePath());
        // Collapses runs of whitespace and line breaks. For example, "    1 image files updated\n"
        // becomes "1 image files updated".
        return execute(args).trim().replaceAll("\\s+", " ");
    }

    /**
     * Termina el proceso exiftool.
     */
    public final synchronized void stop() {
        if (process == null) {
            return;
        }
        try {
            // This tells the stay_open loop to exit. The process then gets 5 seconds before it is
            // destroyed.
            writer.write("-stay_open\nFalse\n");
            writer.flush();
            writer.close();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
            reader.close();
        } catch (IOException | InterruptedException e) {
            process.destroy();
        }
        // Cleared on every path, so the next execute starts a new process.
        process = null;
    }

    // Envía una petición al proceso (arrancándolo si no está vivo) y devuelve la respuesta hasta {ready}
    private String execute(List<String> args) throws IOException {
        if (process == null || !process.isAlive()) {
            // The process died or was stopped, so the old streams are dropped before a new process
            // is started.
            org.apache.commons.io.IOUtils.closeQuietly(reader, writer);
            // "-@ -" reads arguments from standard input, one per line. Merging stderr puts error
            // text into the answer ahead of {ready}.
            process = new ProcessBuilder(MetaCleanCL.license.getToolPath(), "-stay_open", "True", "-@", "-").redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        }
        StringBuilder answer = new StringBuilder();
        try {
            for (String arg : args) {
                // Un argumento de varias líneas va como cadena C (#[CSTR]): el fichero de argumentos lleva uno por línea
                writer.write((arg.contains("\n") || arg.contains("\r") ? "#[CSTR]" + arg.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") : arg) + "\n");
            }
            writer.write("-execute\n");
            writer.flush();
            String line;
            // A null line means the process ended before answering.
            while ((line = reader.readLine()) != null && !line.equals("{ready}")) {
                answer.append(line).append('\n');
            }
            if (line == null) {
                throw new IOException("exiftool ended: " + answer);
            }
        } catch (IOException e) {
            // Stops on any failure, so a half-read answer is never left for the next request to
            // pick up.
            stop();
            throw e;
        }
        // Callers are synchronized, so requests and answers never interleave.
        if (!stayOpen) {
            stop();
        }
        return answer.toString();
    }
}
