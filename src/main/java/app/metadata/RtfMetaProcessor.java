/*
 * Strips the document-information fields and any user-properties group from an RTF file by plain
 * string search, writes the result to a separate path and reports the outcome as a status string.
 * The text between "{\info" and "{\vern" is removed while both markers are kept, and processRtf
 * returns an error message when either marker is missing or appears twice. When tracing is on,
 * extractMetadata parses the fields before they are removed, and the capture is handed to
 * AppUtils.restoreMetadata in the finally block. Saving, replacing and counting then follow the
 * same steps as the MP3 processor.
 */
package app.metadata;

import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

import view.MetaCleanCL;

public class RtfMetaProcessor {

	//
	// Elimina los metadatos de un fichero RTF y devuelve el resultado del proceso
	//
	public static final String processRtf(String entrada, String salida, FileMetadata mDatos, boolean verificar) {

		String tipoError = "NoInicializado";
		FileMetadata fileMetadata = null;

		// Identical paths return before the try, so neither the finally block nor the counter
		// runs.
		if (entrada.contentEquals(salida)) {
			tipoError = "ScheduledTaskMsg14";
			return tipoError;
		}

		try {

			if (!new File(MetaCleanCL.tempZipDir).exists()) {
				new File(MetaCleanCL.tempZipDir).mkdirs();
			}

			byte[] originalBytes = Files.readAllBytes(Paths.get(entrada));
			// ISO-8859-1 a la lectura y a la escritura: cada byte del RTF se conserva tal cual
			String original = new String(originalBytes, StandardCharsets.ISO_8859_1);

			// Busqueda de Metadatos
			int inicioMetadatos = original.indexOf("{\\info");
			// The end marker is searched for only after the start, so a "{\vern" that comes before
			// "{\info" counts as missing.
			int finMetadatos = original.indexOf("{\\vern", inicioMetadatos);
			int otroInicioMetadatos = 0;
			int otroFinMetadatos = 0;

			if (inicioMetadatos < 0) {
				tipoError = "Error en el procesamiento de metadatos, no se encuentra inicio de cabecera de metadatos";
				return tipoError;
			}

			if (finMetadatos < 0) {
				tipoError = "Error en el procesamiento de metadatos, no se encuentra fin de cabecera de metadatos";
				return tipoError;
			}

			// Searching from inicio+6, the length of "{\info", skips the first match; any later
			// occurrence makes the file be rejected.
			otroInicioMetadatos = original.indexOf("{\\info", inicioMetadatos + 6);

			// Comprobación de más de una cabecera de metadatos
			if (otroInicioMetadatos > 0) {
				tipoError = "Error en el procesamiento de metadatos, cabecera inicio de metadatos duplicada";
				return tipoError;
			}

			otroFinMetadatos = original.indexOf("{\\vern", finMetadatos + 6);

			// Comprobación de más de una cabecera de metadatos
			if (otroFinMetadatos > 0) {
				tipoError = "Error en el procesamiento de metadatos, cabecera fin de metadatos duplicada";
				return tipoError;
			}

			if (MetaCleanCL.license.isTraceEnabled()) {
				// Each field is parsed up to the next "}{", so the last field can only be found
				// when the opening brace of the \vern group is included.
				fileMetadata = extractMetadata(original.substring(inicioMetadatos + 6, finMetadatos + 1));	// con la { de \vern, que cierra el último campo
				fileMetadata.setDocumentType("RTF");
				fileMetadata.setParentName(entrada);
			}

			// Procesado de Fichero
			if (mDatos.isDummy()) {
				// Dummy runs stop after the optional capture: no output is written and the counter
				// is left untouched.
				tipoError = "correcto::::Dummie";
				return tipoError;
			}

			// Keeps "{\info" and everything from "{\vern" on, dropping only the fields between,
			// e.g. "{\info{\title X}{\vern1}}" becomes "{\info{\vern1}}".
			String modificado = original.substring(0, inicioMetadatos + 6) + original.substring(finMetadatos);

			// User properties are looked for after the info start and cut through the first "}}"
			// that follows, inclusive; a start with no "}}" after it aborts with an error before
			// anything is written.
			int inicioPropiedadesPersonalizadas = modificado.indexOf("{\\*\\userprops", inicioMetadatos + 6);
			int finPropiedadesPersonalizadas = 0;

			if (inicioPropiedadesPersonalizadas > 0)
				finPropiedadesPersonalizadas = modificado.indexOf("}}", inicioPropiedadesPersonalizadas);

			if (inicioPropiedadesPersonalizadas > 0 && finPropiedadesPersonalizadas < 0) {
				tipoError = "Error en el procesamiento del fichero (Parseo de Metadatos Personalizados)";
				return tipoError;
			}

			if (inicioPropiedadesPersonalizadas > 0 && finPropiedadesPersonalizadas > 0) {
				modificado = modificado.substring(0, inicioPropiedadesPersonalizadas)
						+ modificado.substring(finPropiedadesPersonalizadas + 2);
			}

			FileUtils.writeStringToFile(new File(salida), modificado, StandardCharsets.ISO_8859_1);
			tipoError = "correcto";

			// The same ":15"/":18" rewrite as for MP3, e.g. "xxxx:yyyyy:2" becomes "xxxx:yyyyy:18"
			// when not read-only; the stored result is then replaced by the verificar branch.
			if (MetaCleanCL.license.isAllowTitle() && mDatos.getModificationDateFile() != null
					&& mDatos.getModificationDateFile().length() > 10) {
				String mensaje = mDatos.getModificationDateFile().substring(0, mDatos.getModificationDateFile().lastIndexOf(":"));
				if (mDatos.isReadOnly())
					mensaje = mensaje + ":15";
				else
					mensaje = mensaje + ":18";
				mDatos.setModificationDateFile(mensaje);
				tipoError = AppUtils.applyMetadata(mDatos, salida);
			}

			// The final code is that of replaceFile, of applyMetadata on the input when that
			// replacement succeeded and the title option is off, or of applyMetadata on the output
			// without verificar.
			if (verificar) {
				tipoError = AppUtils.replaceFile(salida, entrada);
				if (tipoError.contains("correcto")) {
					if (!MetaCleanCL.license.isAllowTitle()) {
						tipoError = AppUtils.applyMetadata(mDatos, entrada);
					}
				}
			} else {
				tipoError = AppUtils.applyMetadata(mDatos, salida);
			}

			MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount() + 1);

		} catch (FileNotFoundException e) {

			// Codes come from checking the input in this order: missing, empty, unreadable,
			// unwritable, then the message, then "error".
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

			// Also catches failures from extractMetadata, such as a field with no following "}{",
			// whose substring call throws.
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
			if (MetaCleanCL.license.isTraceEnabled() && fileMetadata != null)
				AppUtils.restoreMetadata(fileMetadata, false);
			// El retorno desde finally descarta cualquier otro Throwable y devuelve el estado actual
			return tipoError;
		}

	}

	/**
	 * Line breaks are removed first so that a value split across lines is joined. Each field runs
	 * from just after its control word to the next "}{" after that word; absent fields stay unset.
	 */
	public static final FileMetadata extractMetadata(String datos) {

		datos = datos.replaceAll("\r\n", "");

		FileMetadata mDatos = new FileMetadata();
		String buscado = "";

		if (datos.indexOf(buscado = "{\\title ") >= 0)
			mDatos.setTitle(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\subject ") >= 0)
			mDatos.setSubject(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\author ") >= 0)
			mDatos.setAuthor(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\keywords ") >= 0)
			mDatos.setKeywords(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		// Here \doccomm is stored as owner name and \operator as last author.
		if (datos.indexOf(buscado = "{\\doccomm ") >= 0)
			mDatos.setOwnerName(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\operator ") >= 0)
			mDatos.setLastAuthor(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\*\\manager ") >= 0)
			mDatos.setManager(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\*\\company ") >= 0)
			mDatos.setCompany(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));
		if (datos.indexOf(buscado = "{\\*\\category ") >= 0)
			mDatos.setCategory(
					datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado))));

		// A date is parsed only when yr, mo, dy, hr and min are all present; after stripping them,
		// "yrY\moM\dyD\hrH\minN" becomes "Y\M\D\H\N", is split on backslashes and is reordered as
		// "D/M/Y, H:N:00" for AppUtils.normalizeDate. Any failure, such as too few parts, leaves
		// the date unset.
		if (datos.indexOf(buscado = "{\\creatim\\") >= 0) {
			String fecha = datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado)));
			if (fecha.contains("yr") && fecha.contains("mo") && fecha.contains("dy") && fecha.contains("hr")
					&& fecha.contains("min"))
				try {
					fecha = fecha.replace("yr", "").replace("mo", "").replace("dy", "").replace("hr", "").replace("min", "");
					String[] numeros = fecha.split("\\\\");
					mDatos.setCreateDateTime(AppUtils.normalizeDate(numeros[2] + "/" + numeros[1] + "/" + numeros[0] + ", " + numeros[3]
							+ ":" + numeros[4] + ":00"));
				} catch (Exception e) {
				}
		}

		// Parsed the same way as the creation date, but stored as the last save time.
		if (datos.indexOf(buscado = "{\\revtim\\") >= 0) {
			String fecha = datos.substring(datos.indexOf(buscado) + buscado.length(), datos.indexOf("}{", datos.indexOf(buscado)));
			if (fecha.contains("yr") && fecha.contains("mo") && fecha.contains("dy") && fecha.contains("hr")
					&& fecha.contains("min"))
				try {
					fecha = fecha.replace("yr", "").replace("mo", "").replace("dy", "").replace("hr", "").replace("min", "");
					String[] numeros = fecha.split("\\\\");
					mDatos.setLastSaveDateTime(
							AppUtils.normalizeDate(numeros[2] + "/" + numeros[1] + "/" + numeros[0] + ", " + numeros[3] + ":" + numeros[4] + ":00"));
				} catch (Exception e) {
				}
		}

		return mDatos;
	}

}
