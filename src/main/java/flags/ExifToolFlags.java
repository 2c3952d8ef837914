package flags;

/**
 * Grupos de etiquetas que se leen con exiftool.
 */
public enum ExifToolFlags {
    // Todas las etiquetas, con su grupo
    ALL
}
