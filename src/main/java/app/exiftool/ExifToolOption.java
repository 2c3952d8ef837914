package app.exiftool;

/**
 * Modos de ejecución de exiftool.
 */
public enum ExifToolOption {
    // Un único proceso exiftool (-stay_open) atiende todas las peticiones
    STAY_OPEN
}
