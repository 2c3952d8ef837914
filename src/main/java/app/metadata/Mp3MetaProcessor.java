/*
 * Removes the ID3v1, ID3v2 and custom tags from an MP3 with mp3agic, can write a new ID3v2 tag
 * from a FileMetadata, saves to a separate path and reports the outcome as a status string instead
 * of throwing. When tracing is on, processMp3 first captures the old tags through extractMetadata
 * and passes them to AppUtils.restoreMetadata in its finally block. After saving, it either swaps
 * the output over the input or applies file metadata to the output, then increments the shared
 * processed counter.
 */
package app.metadata;

import app.model.FileMetadata;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

import view.MetaCleanCL;

//
// Carga los metadatos en los mp3
//
public class Mp3MetaProcessor {

	/**
	 * Identical input and output paths are refused before the try, so that return skips both the
	 * finally block and the counter.
	 */
	public static final String processMp3(String entrada, String salida, FileMetadata datosAplicar, boolean verificar) {

		String tipoError = "NoInicializado";
		FileMetadata fileMetadata = null;

		if (entrada.contentEquals(salida)) {
			tipoError = "ScheduledTaskMsg14";
			return tipoError;
		}

		try {

			if (!new File(MetaCleanCL.tempZipDir).exists()) {
				new File(MetaCleanCL.tempZipDir).mkdirs();
			}

			Mp3File mp3file = new Mp3File(entrada);

			// Extraccion Metadatos
			if (MetaCleanCL.license.isTraceEnabled()) {

				// Captured before any tag is removed, so it reflects the original file; the
				// finally block restores it only when this capture ran.
				fileMetadata = extractMetadata(mp3file);

				fileMetadata.setParentName(entrada);
				fileMetadata.setDocumentType("MP3");
			}

			// A dummy run ends here: nothing is removed or saved and the counter is not
			// incremented.
			if (datosAplicar.isDummy()) {
				tipoError = "correcto::::Dummie";
				return tipoError;
			}

			// Procesado de Metadatos

			if (mp3file.hasId3v1Tag())
				mp3file.removeId3v1Tag();

			if (mp3file.hasId3v2Tag())
				mp3file.removeId3v2Tag();

			if (mp3file.hasCustomTag())
				mp3file.removeCustomTag();

			// Si no esta marcado, se copian los datos;
			// en caso contrario se elimina pero no se copia nada
			if (!datosAplicar.isReadOnly()) {

				ID3v2 id3v2Tag;

				// After the removals above, a new ID3v2.4 tag is created and attached whenever
				// none remains, so the setters below always have a target.
				if (mp3file.hasId3v2Tag()) {
					id3v2Tag = mp3file.getId3v2Tag();
				} else {
					// mp3 does not have an ID3v2 tag, let's create one..
					id3v2Tag = new ID3v24Tag();
					mp3file.setId3v2Tag(id3v2Tag);
				}

				// Escribo los nuevos datos de las etiquetas

				try {
					// Each value is applied only when it is non-null and inside its own try, so a
					// rejected value is skipped without stopping the others.
					if (datosAplicar.getAuthor() != null)
						id3v2Tag.setArtist(datosAplicar.getAuthor()); // Nombre Autor
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getTitle() != null)
						id3v2Tag.setTitle(datosAplicar.getTitle()); // Nombre de la Cancion
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getDisplayName() != null)
						id3v2Tag.setAlbum(datosAplicar.getDisplayName()); // Album
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getCompany() != null)
						id3v2Tag.setGenreDescription(datosAplicar.getCompany()); // Genero
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getProducer() != null)
						id3v2Tag.setYear(datosAplicar.getProducer()); // Año
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getOwnerName() != null)
						id3v2Tag.setComment(datosAplicar.getOwnerName()); // Comentario
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getKeywords() != null)
						id3v2Tag.setUrl(datosAplicar.getKeywords()); // URL
				} catch (Exception e) {

				}
			}

			mp3file.save(salida);

			tipoError = "correcto";

			// Needs a value longer than 10 characters; the part after its last ':' is replaced by
			// ":15" for read-only or ":18" otherwise, e.g. "aaaa:bbbbb:1" becomes "aaaa:bbbbb:15".
			// A value with no ':' makes substring throw, and the generic catch reports it.
			if (MetaCleanCL.license.isAllowTitle() && datosAplicar.getModificationDateFile() != null
					&& datosAplicar.getModificationDateFile().length() > 10) {
				String mensaje = datosAplicar.getModificationDateFile().substring(0, datosAplicar.getModificationDateFile().lastIndexOf(":"));
				if (datosAplicar.isReadOnly())
					mensaje = mensaje + ":15";
				else
					mensaje = mensaje + ":18";
				datosAplicar.setModificationDateFile(mensaje);
				AppUtils.applyMetadata(datosAplicar, salida);
			}

			// With verificar, the output replaces the input, and metadata goes to the input only
			// if that replacement succeeded and the title option is off; without verificar, it
			// goes to the output.
			if (verificar) {
				tipoError = AppUtils.replaceFile(salida, entrada);
				if (tipoError.contains("correcto")) {
					if (!MetaCleanCL.license.isAllowTitle()) {
						tipoError = AppUtils.applyMetadata(datosAplicar, entrada);
					}
				}
			} else {
				tipoError = AppUtils.applyMetadata(datosAplicar, salida);
			}

			MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount() + 1);

		} catch (FileNotFoundException e) {

			// Codes come from checking the input in this order: missing, empty, unreadable,
			// unwritable, then the exception message, then "error".
			File fichero = new File(entrada);

			if (!fichero.exists()) {
				tipoError = "ficheroNoExiste";
			} else if (fichero.length() == 0) {
				tipoError = "ficheroVacio";
			} else if (!fichero.canRead()) {
				tipoError = "PermisosLectura";
			} else if (!fichero.canWrite()) {
				tipoError = "PermisosEscritura";
			} else if (e.getMessage() != null) {
				tipoError = e.getMessage();
			} else {
				tipoError = "error";
			}

		} catch (Exception e) {

			File fichero = new File(entrada);

			if (!fichero.exists()) {
				tipoError = "ficheroNoExiste";
			} else if (fichero.length() == 0) {
				tipoError = "ficheroVacio";
			} else if (!fichero.canRead()) {
				tipoError = "PermisosLectura";
			} else if (!fichero.canWrite()) {
				tipoError = "PermisosEscritura";
			} else if (e.toString().contains("NullPointerException")) {
				// Reached only when all the file-state checks above pass.
				tipoError = "ficheroCorrupto";
			} else if (e.getMessage() != null) {
				tipoError = e.getMessage();
			} else {
				tipoError = "error";
			}

		} finally {
			if (MetaCleanCL.license.isTraceEnabled() && fileMetadata != null)
				AppUtils.restoreMetadata(fileMetadata, false);
		}

		return tipoError;

	}

	/**
	 * Prefers ID3v2 over ID3v1 and returns an empty FileMetadata if neither tag exists; frames
	 * land in differently named slots, such as track in owner name, year in template and URL in
	 * revision number.
	 */
	public static final FileMetadata extractMetadata(Mp3File mp3file) {

		FileMetadata mDatos = new FileMetadata();

		// Metadata Extraction
		if (mp3file.hasId3v2Tag()) {
			ID3v2 id3v2Tag = mp3file.getId3v2Tag();

			mDatos.setAuthor(StringUtils.defaultString(id3v2Tag.getArtist())
					+ (id3v2Tag.getOriginalArtist() != null ? " Original-Artist: " + id3v2Tag.getOriginalArtist() : ""));
			mDatos.setTitle(id3v2Tag.getTitle());
			mDatos.setDisplayName(id3v2Tag.getAlbum());
			mDatos.setOwnerName(id3v2Tag.getTrack());
			mDatos.setApplicationName(id3v2Tag.getEncoder());
			mDatos.setComment(id3v2Tag.getLyrics());
			mDatos.setCompany(id3v2Tag.getPublisher());
			mDatos.setTemplate(id3v2Tag.getYear());
			mDatos.setManager(id3v2Tag.getPartOfSet());
			mDatos.setKeywords(
					StringUtils.defaultString(id3v2Tag.getCopyright()) + (id3v2Tag.getKey() != null ? " Key: " + id3v2Tag.getKey() : ""));
			mDatos.setLastAuthor(id3v2Tag.getComposer());
			mDatos.setSubject(id3v2Tag.getComment());
			mDatos.setRevNumber(id3v2Tag.getUrl());

		} else if (mp3file.hasId3v1Tag()) {
			ID3v1 id3v1Tag = mp3file.getId3v1Tag();

			mDatos.setAuthor(id3v1Tag.getArtist());
			mDatos.setTitle(id3v1Tag.getTitle());
			mDatos.setCompany(id3v1Tag.getGenreDescription());
			mDatos.setSubject(id3v1Tag.getComment());
			mDatos.setTemplate(id3v1Tag.getYear());
			mDatos.setComment(id3v1Tag.getAlbum());
			mDatos.setRevNumber(id3v1Tag.getTrack());
		}

		return mDatos;
	}

}
