package app.factory;

import app.model.FileMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Clase para la obtención de metadatos de ficheros RTF
 */
public class RtfMetadataReader {

	/**
	 * Obtiene los metadatos de un fichero RTF
	 * @param aPath Ruta del fichero RTF
	 * @return FileMetadata con sus metadatos rellenados
	 */
	public static final FileMetadata readRtfMetadata(String aPath) {
		FileMetadata wMetadata = new FileMetadata();
		String wErrorString = "";
		try {
			String wContent = new String(Files.readAllBytes(Paths.get(aPath)));
	    	String wStartTagString = "{\\info";
	    	String wEndTagString = "{\\vern";
			int wStartIndex = wContent.indexOf(wStartTagString);
			int wEndIndex = wContent.indexOf(wEndTagString, wStartIndex);
			if (wStartIndex < 0)
				wErrorString = "Error en el procesamiento de metadatos, no se encuentra inicio de cabecera de metadatos";
			else if (wEndIndex < 0)
				wErrorString = "Error en el procesamiento de metadatos, no se encuentra fin de cabecera de metadatos";
			else if (wContent.indexOf(wStartTagString, wStartIndex + wStartTagString.length()) > 0)
				wErrorString = "Error en el procesamiento de metadatos, cabecera inicio de metadatos duplicada";
			else if (wContent.indexOf(wEndTagString, wEndIndex + wEndTagString.length()) > 0)
				wErrorString = "Error en el procesamiento de metadatos, cabecera fin de metadatos duplicada";
			else
				wMetadata = parseRtfInfo(wContent.substring(wStartIndex + wStartTagString.length(), wEndIndex + 1));	// con la { de \vern, que cierra el último campo
		} catch (FileNotFoundException e) {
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
					if (e.getMessage() != null) {
						wErrorString = e.getMessage();
					}
					else { 
						wErrorString = "error";
					}
		} catch (Exception e) {
			File wFichero = new File(aPath);
			if(!wFichero.exists()) {
				wErrorString = "ficheroNoExiste";
			}
			else 
				if (wFichero.length() == 0) {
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
		}
		return wMetadata;
	}
	
	/**
	 * Extrae los metadatos del bloque de información de un fichero RTF;
	 * las fechas se devuelven con formato en inglés
	 */
	public static final FileMetadata parseRtfInfo(String aContent) {
		FileMetadata wMeta = new FileMetadata();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH); 
		aContent = aContent.replaceAll("\r\n", "");
		String tag1 = "";
		tag1 = "{\\title ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setTitle(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\subject ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setSubject(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\author ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setAuthor(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\keywords ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setKeywords(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\doccomm ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setOwnerName(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\operator ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setLastAuthor(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\*\\manager ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setManager(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\*\\company ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setCompany(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\*\\category ";
		if (aContent.indexOf(tag1) >= 0) {
			wMeta.setCategory(aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1))));
		}
		tag1 = "{\\creatim\\";
		if (aContent.indexOf(tag1) >= 0) {
			String dateText = aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1)));
			if (dateText.contains("yr") && dateText.contains("mo") && dateText.contains("dy") && dateText.contains("hr") && dateText.contains("min")) {
				try {
					dateText = dateText.replace("yr", "").replace("mo", "").replace("dy", "").replace("hr", "").replace("min", "");
					String[] dateArray = dateText.split("\\\\");
					dateText = dateArray[2] + "/" + dateArray[1] + "/" + dateArray[0] + ", " + dateArray[3] + ":" + dateArray[4] + ":00";
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss");
					TimeZone wTimezone = TimeZone.getDefault();
					sdf2.setTimeZone(wTimezone);
					long wMillis = sdf2.parse(dateText).getTime();
					wMeta.setCreateDateTime(sdf.format(wMillis));
				} catch (Exception e) {
				}
			}
		}
		tag1 = "{\\revtim\\";
		if (aContent.indexOf(tag1) >= 0) {
			String dateText = aContent.substring(aContent.indexOf(tag1) + tag1.length(), aContent.indexOf("}{", aContent.indexOf(tag1)));
			if (dateText.contains("yr") && dateText.contains("mo") && dateText.contains("dy") && dateText.contains("hr") && dateText.contains("min")) {
				try {
					dateText = dateText.replace("yr", "").replace("mo", "").replace("dy", "").replace("hr", "").replace("min", "");
					String[] dateArray = dateText.split("\\\\");
					dateText = dateArray[2] + "/" + dateArray[1] + "/" + dateArray[0] + ", " + dateArray[3] + ":" + dateArray[4] + ":00";
					SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss");
					TimeZone wTimezone = TimeZone.getDefault();
					sdf2.setTimeZone(wTimezone);
					long wMillis = sdf2.parse(dateText).getTime();
					wMeta.setLastSaveDateTime(sdf.format(wMillis));
				} catch (Exception e) {
				}
			}
		}
		return wMeta;
	}	
}
