package app.metadata;

import app.model.FileMetadata;

import mp3.Id3Tag;
import mp3.Id3v1Tag;
import mp3.Id3v2Tag;
import mp3.Mp3File;

import util.MetaUtils;

import java.io.File;
import java.io.FileNotFoundException;

import view.MetaCleanCL;

//
// Carga los metadatos en los mp3
//
public class Mp3MetaProcessor {

	public static final String processMp3(String entrada, String salida, FileMetadata datosAplicar, boolean verificar) {

		String tipoError = "NoInicializado";
		FileMetadata fileMetadata = null;

		if (entrada.contentEquals(salida)) {
			tipoError = "ScheduledTaskMsg14";
			return tipoError;
		}

		try {

			if (!new File(MetaCleanCL.workDir).exists()) {
				new File(MetaCleanCL.workDir).mkdirs();
			}

			Mp3File mp3file = new Mp3File(entrada);

			// Extraccion Metadatos
			if (MetaCleanCL.license.isExtractMetadata()) {

				fileMetadata = extractMetadata(mp3file);

				fileMetadata.setParentName(entrada);
				fileMetadata.setTempPath("MP3");
			}

			if (datosAplicar.isHiddenFlag()) {
				tipoError = "correcto::::Dummie";
				return tipoError;
			}

			// Procesado de Metadatos

			if (mp3file.hasId3v1())
				mp3file.removeId3v1();

			if (mp3file.hasId3v2())
				mp3file.removeId3v2();

			if (mp3file.hasApeTag())
				mp3file.removeApeTag();

			// Si no esta marcado, se copian los datos;
			// en caso contrario se elimina pero no se copia nada
			if (!datosAplicar.isReadOnly()) {

				Id3Tag id3v2Tag;

				if (mp3file.hasId3v2()) {
					id3v2Tag = mp3file.getId3v2Tag();
				} else {
					// mp3 does not have an ID3v2 tag, let's create one..
					id3v2Tag = new Id3v2Tag();
					mp3file.setId3v2Tag(id3v2Tag);
				}

				// Escribo los nuevos datos de las etiquetas

				try {
					if (datosAplicar.getAuthor() != null)
						id3v2Tag.setArtist(datosAplicar.getAuthor()); // Nombre Autor
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getFileName() != null)
						id3v2Tag.setTitle(datosAplicar.getFileName()); // Nombre de la Cancion
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getDisplayName() != null)
						id3v2Tag.setAlbum(datosAplicar.getDisplayName()); // Album
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getSource() != null)
						id3v2Tag.setGenre(datosAplicar.getSource()); // Genero
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getChecksum() != null)
						id3v2Tag.setYear(datosAplicar.getChecksum()); // Año
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getOwnerName() != null)
						id3v2Tag.setComment(datosAplicar.getOwnerName()); // Comentario
				} catch (Exception e) {
				}
				try {
					if (datosAplicar.getSubject() != null)
						id3v2Tag.setUrl(datosAplicar.getSubject()); // URL
				} catch (Exception e) {

				}
			}

			mp3file.save(salida);

			tipoError = "correcto";

			if (MetaCleanCL.license.isUpdateTimestamp() && datosAplicar.getWarning() != null
					&& datosAplicar.getWarning().length() > 10) {
				String mensaje = datosAplicar.getWarning().substring(0, datosAplicar.getWarning().lastIndexOf(":"));
				if (datosAplicar.isReadOnly())
					mensaje = mensaje + ":15";
				else
					mensaje = mensaje + ":18";
				datosAplicar.setWarning(mensaje);
				MetaUtils.applyMetadata(datosAplicar, salida);
			}

			if (verificar) {
				tipoError = MetaUtils.verifyMetadata(salida, entrada);
				if (tipoError.contains("correcto")) {
					if (!MetaCleanCL.license.isUpdateTimestamp()) {
						tipoError = MetaUtils.applyMetadata(datosAplicar, entrada);
					}
				}
			} else {
				tipoError = MetaUtils.applyMetadata(datosAplicar, salida);
			}

			MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount() + 1);

		} catch (FileNotFoundException e) {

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
				tipoError = "ficheroCorrupto";
			} else if (e.getMessage() != null) {
				tipoError = e.getMessage();
			} else {
				tipoError = "error";
			}

		} finally {
			if (MetaCleanCL.license.isExtractMetadata() && fileMetadata != null)
				MetaUtils.finishExtraction(fileMetadata, false);
		}

		return tipoError;

	}

	public static final FileMetadata extractMetadata(Mp3File mp3file) {

		FileMetadata mDatos = new FileMetadata();

		// Metadata Extraction
		if (mp3file.hasId3v2()) {
			Id3Tag id3v2Tag = mp3file.getId3v2Tag();

			mDatos.setAuthor(id3v2Tag.getArtist()
					+ (id3v2Tag.getOriginalArtist() != null ? " Original-Artist: " + id3v2Tag.getOriginalArtist() : ""));
			mDatos.setFileName(id3v2Tag.getTitle());
			mDatos.setDisplayName(id3v2Tag.getAlbum());
			mDatos.setOwnerName(id3v2Tag.getTrack());
			mDatos.setEncoding(id3v2Tag.getAlbum());
			mDatos.setComment(id3v2Tag.getLyrics());
			mDatos.setPublisher(id3v2Tag.getPublisher());
			mDatos.setGroupName(id3v2Tag.getYear());
			mDatos.setTarget(id3v2Tag.getDiscNumber());
			mDatos.setSubject(
					id3v2Tag.getCopyright() + (id3v2Tag.getKey() != null ? " Key: " + id3v2Tag.getKey() : ""));
			mDatos.setSize(id3v2Tag.getComposer());
			mDatos.setTitle(id3v2Tag.getComment());
			mDatos.setPath(id3v2Tag.getUrl());

		} else if (mp3file.hasId3v1()) {
			Id3v1Tag id3v1Tag = mp3file.getId3v1Tag();

			mDatos.setAuthor(id3v1Tag.getArtist());
			mDatos.setFileName(id3v1Tag.getTitle());
			mDatos.setSize(id3v1Tag.getGenre());
			mDatos.setTitle(id3v1Tag.getComment());
			mDatos.setGroupName(id3v1Tag.getYear());
			mDatos.setComment(id3v1Tag.getAlbum());
			mDatos.setPath(id3v1Tag.getTrack());
		}

		return mDatos;
	}

}
