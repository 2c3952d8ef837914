/*
 * Copies an ODF document from a source path to a destination path, overwriting its meta fields
 * with values from a FileMetadata, and reads those fields back into a FileMetadata. writeMetadata
 * loads the source and may first call readMetadata to check custom properties against the
 * license's tag labels. It then writes the fields, replaces all user-defined properties, saves,
 * and passes the result to AppUtils for file-level handling. Both methods use the static license
 * held by MetaCleanCL, updating its processed count and search-matched flag. Results come back as
 * status strings rather than exceptions.
 */
package app.metadata;

import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.datatype.DatatypeFactory;

import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.dom.OdfMetaDom;
import org.odftoolkit.simple.meta.Meta;

import view.MetaCleanCL;

public class MetadataWriter {
	
    /**
     * Returns "correcto" or whatever AppUtils returns afterwards, "correcto::::DlpWarning" or
     * "correcto::::Dummie" for the early exits, or an error code; identical path strings return
     * without opening any file.
     */
    public static final String writeMetadata(String origen,String destino, FileMetadata meta, boolean bVerificar){  
    	String output="NoInicializado";
        OdfDocument odfDocument = null;
        FileMetadata exifData = null;
    	if (origen.contentEquals(destino)) output = "ScheduledTaskMsg14";
        else {
	        try {  			
				if (!new File(MetaCleanCL.tempZipDir).exists()) new File(MetaCleanCL.tempZipDir).mkdirs();
				
	        	odfDocument = OdfDocument.loadDocument(new File(origen));
				// Automatic update is switched off so that saving keeps the values written below
				// instead of replacing them with library-generated ones.
				odfDocument.getOfficeMetadata().setAutomaticUpdate(false);
				OdfMetaDom odfMetaDom = odfDocument.getMetaDom();
				Meta metaOdf = new Meta(odfMetaDom);
				
				//Si está disponible el servicio DLP, comprobar los metadatos.
				if (MetaCleanCL.license.isDlpEnabled() || (MetaCleanCL.license.isDlpEnabled() && MetaCleanCL.license.getDlpTagLabels() != null && MetaCleanCL.license.getDlpTagLabels().length>0)) {
	    			// Reading before any write captures the source's original metadata; the
	    			// finally block hands this snapshot to AppUtils.restoreMetadata.
	    			exifData = MetadataWriter.readMetadata(metaOdf);
	    			exifData.setParentName(origen);
	    			exifData.setDocumentType("Open/Libre Office");
	    			if (exifData.hasDlpTags()) {
	    				// Returning here means nothing is saved to the destination, but the
	    				// finally block still closes the document and runs the restore.
	    				output = "correcto::::DlpWarning";
	    				return output;
	    			}
		        }

				if (meta.isDummy()) {
    				output = "correcto::::Dummie";
	    			return output;
				}
				
				//Escribir los nuevos metadatos en memoria
				if (meta.getTitle()!=null) metaOdf.setTitle(meta.getTitle());
				if (meta.getSubject()!=null) metaOdf.setSubject(meta.getSubject());
				if (meta.getLastAuthor()!=null) metaOdf.setCreator(meta.getLastAuthor());		//Último autor
				if (meta.getAuthor()!=null) metaOdf.setInitialCreator(meta.getAuthor());		//Creador/Autor inicial
				// The owner name is stored as the description, and readMetadata maps the
				// description back to the owner name.
				if (meta.getOwnerName()!=null) metaOdf.setDescription(meta.getOwnerName());
				// For each date, a non-blank string is parsed by AppUtils.parseDate, a blank
				// string replaces an existing date with the current time, and null leaves the date
				// as it is.
				if (meta.getCreateDateTime()!=null && !meta.getCreateDateTime().trim().isEmpty()) {
					metaOdf.setCreationDate(AppUtils.parseDate(meta.getCreateDateTime()));
				} else if (meta.getCreateDateTime()!=null && metaOdf.getCreationDate()!=null) metaOdf.setCreationDate(Calendar.getInstance());
				if (meta.getLastSaveDateTime() != null) {
					if (!meta.getLastSaveDateTime().trim().isEmpty()) {
						/**
						 * Procesar las fechas
						 */
						metaOdf.setDcdate(AppUtils.parseDate(meta.getLastSaveDateTime()));
					} else if (metaOdf.getDcdate()!=null) metaOdf.setDcdate(Calendar.getInstance());
				}
				if (meta.getLastPrinted() != null) {
					if (!meta.getLastPrinted().trim().isEmpty()) {
						/**
						 * Procesar las fechas
						 */
						metaOdf.setPrintDate(AppUtils.parseDate(meta.getLastPrinted()));
					} else if (metaOdf.getPrintDate()!=null) metaOdf.setPrintDate(Calendar.getInstance());
				}
				if (meta.getComment()!=null) metaOdf.setPrintedBy(meta.getComment());	//Impreso por
				// A revision starting with "-1" leaves editing cycles unchanged; any other value
				// must be a plain integer, otherwise parseInt throws and the generic handler sets
				// the status.
				if (!meta.getRevNumber().startsWith("-1")) metaOdf.setEditingCycles(Integer.parseInt(meta.getRevNumber()));
				
				//Tiempo de edición
				if (meta.getEditTime()>= 0) {
					DatatypeFactory dataFactory = DatatypeFactory.newInstance();
					if (meta.getEditTime()>0) {
						int mins = (int) meta.getEditTime();
						metaOdf.setEditingDuration(new org.odftoolkit.odfdom.type.Duration(dataFactory.newDurationDayTime(true, 0, 0, mins, 0)));
					} else metaOdf.setEditingDuration(new org.odftoolkit.odfdom.type.Duration(dataFactory.newDurationDayTime(true, 0, 0, 0, 0)));
				}
				// While the license is blocked, the generator gets fixed trial text whatever
				// application name meta carries.
				if (MetaCleanCL.license.isBlocked()) metaOdf.setGenerator("Developed by MetaClean (www.vendor.example) -Trial License-");
				else if (meta.getApplicationName()!=null) metaOdf.setGenerator(meta.getApplicationName());
				// Keywords are split on commas without trimming, so "a, b" becomes "a" and " b";
				// readMetadata joins them back with commas.
				if (meta.getKeywords()!=null) metaOdf.setKeywords(Arrays.asList(meta.getKeywords().split(",")));
				
				//Eliminar todos los metadatos personalizados anteriores
				List<String> DataName = metaOdf.getUserDefinedDataNames();
				// Every existing user-defined property is removed first, so the saved file holds
				// exactly meta's properties, each typed "String".
				if (DataName!=null) for (String property:DataName) metaOdf.removeUserDefinedDataByName(property);
				//Añadir los nuevos metadatos personalizados en memoria
				if (!meta.getProperties().isEmpty()) {
					for (Entry<String, String> oProps: meta.getProperties().entrySet()) {
						metaOdf.setUserDefinedData(oProps.getKey(), "String", oProps.getValue());
					}
				}
				
				odfDocument.save(destino);
				output = "correcto";
				
				//Si el servicio Rename está activo cambiar el estado del documento
				if (MetaCleanCL.license.isAllowTitle()) {
					// Everything after the last colon is replaced with ":15" for read-only files
					// and ":18" otherwise, e.g. "abcdefghijk:03" becomes "abcdefghijk:15".
					if (meta.getModificationDateFile()!=null && meta.getModificationDateFile().length()>10) {
						int idx = meta.getModificationDateFile().lastIndexOf(":");
						String status = meta.getModificationDateFile().substring(0,idx);
						meta.setModificationDateFile(status + (meta.isReadOnly()?":15":":18"));
						output = AppUtils.applyMetadata(meta, destino);
					}
				}
				//Verificar la copia
				if (bVerificar) {
					output = AppUtils.replaceFile(destino,origen);
					if (output.contains("correcto") && !MetaCleanCL.license.isAllowTitle()) {	//Si no está activo el servicio de renombrado, procesar el fichero original
						output = AppUtils.applyMetadata(meta, origen);
					}
				} else {
					output = AppUtils.applyMetadata(meta, destino);
				}
				
				// The count grows only on this path; early returns and exceptions skip it.
				MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount() + 1);
				
			} catch (FileNotFoundException e){
				File f = new File(origen);
				if (!f.exists())
					output = "ficheroNoExiste";
				else if (f.length()==0)
					output = "ficheroVacio";
				else if (!f.canRead())
					output = "PermisosLectura";
				else if (!f.canWrite())
					output = "PermisosEscritura";
				else if (e.getMessage()!=null)
					output = e.getMessage();
			} catch (Exception e){
				File f = new File(origen);
				if (!f.exists())
					output = "ficheroNoExiste";
				else if (f.length()==0)
					output = "ficheroVacio";
				else if (!f.canRead())
					output = "PermisosLectura";
				else if (!f.canWrite())
					output = "PermisosEscritura";
				else if (e.toString().contains("NullPointerException"))
					output = "ficheroCorrupto";
				else if (e.getMessage()!=null)
					output = e.getMessage();
				else output = "error";
			} finally {
			    try {
			    	if (odfDocument!= null) odfDocument.close();
			    } catch (Exception e) {
					// A failure while closing overwrites the status already computed, even a
					// success.
					if (e.getMessage()!=null) output = e.getMessage();
					else output = "error";
			    } finally {
			    	// The restore runs whenever DLP is enabled and a snapshot was taken, including
			    	// after early returns and failures.
			    	if (MetaCleanCL.license.isDlpEnabled() && exifData != null) {
			    		AppUtils.restoreMetadata(exifData, false);
			    	}
			    }
			}
        }
        return output;
    }

    public static final FileMetadata readMetadata(Meta metaOdf) { 
    	FileMetadata meta = new FileMetadata();
    	// Dates are formatted in English with day name, month, time, zone and year.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
    	meta.setSubject(metaOdf.getSubject());

    	if (metaOdf.getCreationDate() != null) {
	        final String creationDate = dateFormat.format(metaOdf.getCreationDate().getTime());
	        meta.setCreateDateTime(creationDate);	//Fecha Creación
    	} else meta.setCreateDateTime(null);
    	if (metaOdf.getDcdate() != null) {
	    	final String date = dateFormat.format(metaOdf.getDcdate().getTime());
	    	meta.setLastSaveDateTime(date);	//Fecha modificación
    	} else meta.setLastSaveDateTime(null);
    	meta.setLastAuthor(metaOdf.getCreator());
    	meta.setOwnerName(metaOdf.getDescription());
    	
		if (metaOdf.getEditingDuration() != null) {
			// Minutes are totalled using 365-day years and 30-day months, with seconds truncated:
			// 1 day, 2 hours, 30 minutes and 59 seconds give 1440+120+30+0 = 1590.
			int mins = metaOdf.getEditingDuration().getValue().getYears()*(365*24*60);
			mins = mins + (metaOdf.getEditingDuration().getValue().getMonths()*(30*24*60));
			mins = mins + (metaOdf.getEditingDuration().getValue().getDays()*(24*60));
			mins = mins + (metaOdf.getEditingDuration().getValue().getHours()*60);
			mins = mins + (metaOdf.getEditingDuration().getValue().getMinutes());
			mins = mins + (metaOdf.getEditingDuration().getValue().getSeconds() / 60);

			String ms = metaOdf.getEditingDuration().getValue().toString();
			meta.setEditTime(Long.valueOf(mins));
		} else meta.setEditTime(0);
		meta.setApplicationName(metaOdf.getGenerator());
    	meta.setAuthor(metaOdf.getInitialCreator());
    	if (metaOdf.getKeywords()!=null) {
    		String keywords = "";
	    	for (String name:metaOdf.getKeywords()) {
	    		keywords = keywords + name + ",";
	    	}
	    	// Each name is followed by a comma, and the last one is cut off, so ["a","b"] gives
	    	// "a,b".
	    	meta.setKeywords(keywords.substring(0, keywords.lastIndexOf(",")));
    	} else meta.setKeywords(null);
    	if (metaOdf.getPrintDate() != null) {
	    	final String printDate = dateFormat.format(metaOdf.getPrintDate().getTime());
	    	meta.setLastPrinted(printDate);	//Fecha de impresión
    	} else meta.setLastPrinted(null);
    	meta.setComment(metaOdf.getPrintedBy());
    	meta.setTitle(metaOdf.getTitle());
    	// writeMetadata skips revision strings starting with "-1" and parses any other value back
    	// as an integer.
    	meta.setRevNumber(String.valueOf(metaOdf.getEditingCycles()));

		List<String> DataName = metaOdf.getUserDefinedDataNames();
		if (DataName!=null) {
			Map<String, String> properties = meta.getProperties();
			for (String name:DataName) {properties.put(name, metaOdf.getUserDefinedDataValue(name));} 
			meta.setProperties(properties);
			if (MetaCleanCL.license.isDlpEnabled() && MetaCleanCL.license.getDlpTagLabels() != null && MetaCleanCL.license.getDlpTagLabels().length>0) {
				//Comprobar si algún metadato corresponde a palabras clave
				if (properties != null && properties.size()>0) {
			    	try {
			    		for (Entry<String, String> property:properties.entrySet()) {
							for (String filter:MetaCleanCL.license.getDlpTagLabels()) {
				    			// Matching is a case-insensitive substring test; break only leaves
				    			// the label loop, and an exception, such as a null property value,
				    			// ends the scan silently with any flags already set kept.
				    			if (property.getValue().toLowerCase().contains(filter.toLowerCase())) {
				    				meta.setDlpTags(true);
				    				MetaCleanCL.license.setSearchMatched(true);
				    				break;
				    			}
			    			}
			    		}
			    	} catch (Exception e) {}
				}
			}
		}
    	return meta;
    }
}
