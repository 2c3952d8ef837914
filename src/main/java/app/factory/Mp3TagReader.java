package app.factory;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import app.report.MetadataReport;
import app.model.FileMetadata;

import java.io.File;

/**
 * Clase para la obtención de etiquetas ID3v1 e ID3v2 de ficheros MP3
 */
public class Mp3TagReader 
{
	
	/**
	 * Obtiene las etiquetas ID3v1 e ID3v2 de un fichero MP3
	 * @param aPath Ruta del fichero MP3
	 * @return FileMetadata con su informe rellenado
	 */
	public static final FileMetadata readMp3Tags(String aPath) {
		String wErrorString = "";
		FileMetadata wMetadata = new FileMetadata();
		MetadataReport wReport = new MetadataReport();
		try {
	        Mp3File mp3file = new Mp3File(aPath);
	        if (mp3file.hasId3v1Tag()) {
	            ID3v1 id3v1Tag = mp3file.getId3v1Tag();
	            wReport.getEntries().put("---- ID3v1 Tags ----", null);
	            if (id3v1Tag.getTrack() != null) {
		            wReport.getEntries().put("[ID3v1] Track", id3v1Tag.getTrack());
	            }
	            if (id3v1Tag.getArtist() != null) {
		            wReport.getEntries().put("[ID3v1] Artist", id3v1Tag.getArtist());
	            }
	            if (id3v1Tag.getTitle() != null) {
		            wReport.getEntries().put("[ID3v1] Title", id3v1Tag.getTitle());
	            }
	            if (id3v1Tag.getAlbum() != null) {
		            wReport.getEntries().put("[ID3v1] Album", id3v1Tag.getAlbum());
	            }
	            if (id3v1Tag.getYear() != null) {
		            wReport.getEntries().put("[ID3v1] Year", id3v1Tag.getYear());
	            }
	            if (id3v1Tag.getGenreDescription() != null) {
		            wReport.getEntries().put("[ID3v1] Genre", id3v1Tag.getGenre() + " (" + id3v1Tag.getGenreDescription() + ")");
	            }
	            if (id3v1Tag.getComment() != null) {
		            wReport.getEntries().put("[ID3v1] Comment", id3v1Tag.getComment());
	            }
	        }
	        if (mp3file.hasId3v2Tag()) {
	            ID3v2 id3v2Tag = mp3file.getId3v2Tag();
	            wReport.getEntries().put("---- ID3v2 Tags ----", null);
	            if (id3v2Tag.getTrack() != null) {
		            wReport.getEntries().put("[ID3v2] Track", id3v2Tag.getTrack());
	            }
	            if (id3v2Tag.getArtist() != null) {
		            wReport.getEntries().put("[ID3v2] Artist", id3v2Tag.getArtist());
	            }
	            if (id3v2Tag.getTitle() != null) {
		            wReport.getEntries().put("[ID3v2] Title", id3v2Tag.getTitle());
	            }
	            if (id3v2Tag.getAlbum() != null) {
		            wReport.getEntries().put("[ID3v2] Album", id3v2Tag.getAlbum());
	            }
	            if (id3v2Tag.getYear() != null) {
		            wReport.getEntries().put("[ID3v2] Year", id3v2Tag.getYear());
	            }
	            if (id3v2Tag.getGenreDescription() != null) {
		            wReport.getEntries().put("[ID3v2] Genre", id3v2Tag.getGenre() + " (" + id3v2Tag.getGenreDescription() + ")");
	            }
	            if (id3v2Tag.getComment() != null) {
		            wReport.getEntries().put("[ID3v2] Comment", id3v2Tag.getComment());
	            }
	            if (id3v2Tag.getLyrics() != null) {
		            wReport.getEntries().put("[ID3v2] Lyrics", id3v2Tag.getLyrics());
	            }
	            if (id3v2Tag.getComposer() != null) {
		            wReport.getEntries().put("[ID3v2] Composer", id3v2Tag.getComposer());
	            }
	            if (id3v2Tag.getPublisher() != null) {
		            wReport.getEntries().put("[ID3v2] Publisher", id3v2Tag.getPublisher());
	            }
	            if (id3v2Tag.getOriginalArtist() != null) {
		            wReport.getEntries().put("[ID3v2] OriginalArtist", id3v2Tag.getOriginalArtist());
	            }
	            if (id3v2Tag.getAlbumArtist() != null) {
		            wReport.getEntries().put("[ID3v2] AlbumArtist", id3v2Tag.getAlbumArtist());
	            }
	            if (id3v2Tag.getCopyright() != null) {
		            wReport.getEntries().put("[ID3v2] Copyright", id3v2Tag.getCopyright());
	            }
	            if (id3v2Tag.getUrl() != null) {
		            wReport.getEntries().put("[ID3v2] URL", id3v2Tag.getUrl());
	            }
	            if (id3v2Tag.getEncoder() != null) {
		            wReport.getEntries().put("[ID3v2] Encoder", id3v2Tag.getEncoder());
	            }
	            byte[] albumImageData = id3v2Tag.getAlbumImage();
	            if (albumImageData != null) {
	                if (albumImageData.length > 0) { // Check having image data at all
	                    wReport.getEntries().put("[ID3v2] AlbumImageLength", albumImageData.length + " bytes");
	                }
	                if (id3v2Tag.getAlbumImageMimeType() != null) {
		                wReport.getEntries().put("[ID3v2] AlbumImageMimeType", id3v2Tag.getAlbumImageMimeType());
	                }
	            }
	        }        	
		} catch (Exception e) {
			File wFichero = new File(aPath);
			if(!wFichero.exists()) {
				wErrorString = "ficheroNoExiste";
			}
			else if(wFichero.length() == 0) {
				wErrorString = "ficheroVacio";
			}			
			else 
				if(!wFichero.canRead()) {
					wErrorString = "PermisosLectura";
				}
				else if(!wFichero.canWrite()) {
					wErrorString = "PermisosEscritura";
				}
				else 
					if (e.toString().contains("NullPointerException")) {
						wErrorString = "ficheroCorrupto";
					}
					else 
						if (e.getMessage() != null) {
							wErrorString = e.getMessage();
						}
						else { 
							wErrorString = "error";
						}
		} finally {
        	if(!wErrorString.isEmpty()) {
				wMetadata.setDirty(true);
				wMetadata.setOriginalName(wErrorString);
        	}
        	else {
        		wMetadata.setParent(wReport);
        	}
		}
		return wMetadata;
	}
}
