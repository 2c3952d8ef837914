package app.report;

import java.util.LinkedHashMap;

/**
 * Informe de metadatos de un fichero: grupos ("---- Grupo ----", sin valor) y entradas "[Grupo] Etiqueta".
 */
public class MetadataReport {

    /**
     * Insertion order is kept, so group headers come before their entries. Putting an existing key
     * replaces its value but keeps its position.
     */
    private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();

    private String summary = null;

    /**
     * Entradas del informe, en el orden en que se leyeron.
     * @return entries LinkedHashMap
     */
    public final LinkedHashMap<String, String> getEntries() {
        // Returns the live map, which readers fill directly.
        return entries;
    }

    /**
     * Respuesta completa de la herramienta que leyó los metadatos.
     * @return summary String
     */
    public final String getSummary() {
        return summary;
    }

    /**
     * Respuesta completa de la herramienta que leyó los metadatos.
     * @param summary String
     */
    public final void setSummary(final String summary) {
        this.summary = summary;
    }
}
