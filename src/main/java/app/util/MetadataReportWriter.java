/*
 * Builds an .xls metadata report with Apache POI. The constructor prepares the workbook and a
 * bold, centred, filled title style; open(path) creates the output stream; each writeRow call
 * appends one row for a file, adding the sheet and its title row on the first call; save writes
 * the workbook to that stream and closes it. Calls go open, writeRow as often as needed, then
 * save. Each step reports through one shared FileEntry whose status starts as "correcto" and whose
 * file-name field is overwritten with an error text when a step fails.
 */
package app.util;

import com.lowagie.text.pdf.PdfDate;
import app.model.FileMetadata;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import view.MetaCleanCL;

/**
 * Metadata Report Writer
 *
 */


public class MetadataReportWriter {

    /**
     * Opened by open and closed by save; save before a successful open has no stream to write to.
     */
    private FileOutputStream outputStream = null;
    private HSSFWorkbook workbook = null;
    private HSSFSheet sheet = null;
    private HSSFFont headerFont = null;
    private HSSFCellStyle headerStyle = null;
    private String filePath = null;
    /**
     * Next row to create: 0 for the title row, then one more per written row, so the first data
     * row lands at 1.
     */
    private int rowIndex = 0;
    private boolean sheetCreated = false;
    private ResourceBundle messages;    // Recursos de internacionalización
    private Boolean flushed = false;    // Control de Flush
    /**
     * Status object shared by every method and returned by each; writeRow hands it back unchanged,
     * so a failure recorded by open is still visible after rows are written.
     */
    private FileEntry result = null;


    /**
     * Inicializar Clase
     *
     */
    public MetadataReportWriter() {
        // Inicializar objetos
        this.result = new FileEntry("correcto", null, null, null, 0L, 0L);
        // Title labels and the sheet name come from the application's bundle, taken once here.
        this.messages = MetaCleanCL.bundle;

        // Crear libro y estilo de la fila de títulos
        workbook = new HSSFWorkbook();
        headerFont = workbook.createFont();
        headerFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        headerStyle = workbook.createCellStyle();
        // Fill colour index 22 with a solid pattern; together with the bold font and centring this
        // is the look given to each title cell.
        headerStyle.setFillForegroundColor((short) 22);
        headerStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        headerStyle.setFont(headerFont);
        headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

    }

    /**
     * Open a file to write the metadata info
     */
    public final FileEntry open(String path) {

        try {
            // Inicializar Objetos
            filePath = path;
            // Each open starts a fresh result, so an error from an earlier report does not carry
            // over.
            result = new FileEntry("correcto", null, null, null, 0L, 0L);

            // Crear Objeto .xls a Nivel de Path
            outputStream = new FileOutputStream(filePath);
        } catch (NullPointerException npe) {
            // A null path reaches this branch; the exception message, which may itself be null, is
            // stored as the file name.
            result.setFileName(npe.getMessage());
        } catch (FileNotFoundException fe) {
            // A path that is a directory, cannot be created or cannot be opened for writing is
            // reported with the fixed marker ficheroAbierto instead of the exception text.
            result.setFileName("ficheroAbierto");
        } catch (Exception e) {
            result.setFileName(e.getMessage());
        } finally {
            // Returning from finally means open never throws; callers tell failure by a non-null
            // file name, though an exception without a message also leaves it null.
            return result;
        }

    }

    /**
     * Write a row with the metadata info
     */
    public final FileEntry writeRow(FileMetadata file, String tempPath) throws ParseException {

        // Crear la hoja y la fila de títulos si aún no existen
        if (sheet == null) {

            // Obtener Hoja de Metadata Report Excel
            sheet = workbook.createSheet(messages.getString("ExportMetadataReport"));
            // Default width 20 applies to the columns of the sheet, all 24 of which are filled
            // below.
            sheet.setDefaultColumnWidth(20);

            // Row 0 holds the titles; this block runs only while sheet is null, that is on the
            // first writeRow after construction.
            HSSFRow row = sheet.createRow(rowIndex);

            // Escribir fila de títulos (nombres de columnas)
            HSSFCell fileName = row.createCell(0);
            // Each title is a bundle string with every colon removed, so a label such as "Title:"
            // becomes "Title".
            fileName.setCellValue(messages.getString("MsgNombreFichero").replace(":", ""));
            fileName.setCellStyle(headerStyle);

            HSSFCell type = row.createCell(1);
            type.setCellValue(messages.getString("ExportTipoFichero").replace(":", ""));
            type.setCellStyle(headerStyle);

			HSSFCell zipped = row.createCell(2);
            zipped.setCellValue(messages.getString("ExportEsFicheroZIP").replace(":", ""));
			zipped.setCellStyle(headerStyle);

			HSSFCell title = row.createCell(3);
            title.setCellValue(messages.getString("checkTitulo").replace(":", ""));
			title.setCellStyle(headerStyle);

			HSSFCell subject = row.createCell(4);
            subject.setCellValue(messages.getString("checkAsunto").replace(":", ""));
       		subject.setCellStyle(headerStyle);

       		HSSFCell author = row.createCell(5);
    		author.setCellValue(messages.getString("checkAutor").replace(":", ""));
    		author.setCellStyle(headerStyle);

    		HSSFCell keyword = row.createCell(6);
    		keyword.setCellValue(messages.getString("checkPalabrasClave").replace(":", ""));
    		keyword.setCellStyle(headerStyle);

    		HSSFCell created = row.createCell(7);
  		    created.setCellValue(messages.getString("checkboxCreado").replace(":", ""));
  		    created.setCellStyle(headerStyle);

  		    HSSFCell modified = row.createCell(8);
            modified.setCellValue(messages.getString("checkboxModificado").replace(":", ""));
  		    modified.setCellStyle(headerStyle);

  		    HSSFCell creatorTool = row.createCell(9);
            creatorTool.setCellValue(messages.getString("checkCreatorTool").replace(":", ""));
  			creatorTool.setCellStyle(headerStyle);

  		    HSSFCell producerTool = row.createCell(10);
            producerTool.setCellValue(messages.getString("checkProducerTool").replace(":", ""));
			producerTool.setCellStyle(headerStyle);

			HSSFCell manager = row.createCell(11);
            manager.setCellValue(messages.getString("checkManager").replace(":", ""));
			manager.setCellStyle(headerStyle);

    		HSSFCell company = row.createCell(12);
            company.setCellValue(messages.getString("checkCompany").replace(":", ""));
    		company.setCellStyle(headerStyle);

    		HSSFCell modifiedBy = row.createCell(13);
            modifiedBy.setCellValue(messages.getString("jCheckModifiedBy").replace(":", ""));
    		modifiedBy.setCellStyle(headerStyle);

    		HSSFCell props = row.createCell(14);
            props.setCellValue(messages.getString("jCheckPropPersonalizadas").replace(":", ""));
    		props.setCellStyle(headerStyle);

    		HSSFCell category = row.createCell(15);
            category.setCellValue(messages.getString("jCheckCategoria").replace(":", ""));
			category.setCellStyle(headerStyle);

			HSSFCell status = row.createCell(16);
            status.setCellValue(messages.getString("jCheckEstatus").replace(":", ""));
			status.setCellStyle(headerStyle);

    		HSSFCell nrevision = row.createCell(17);
            nrevision.setCellValue(messages.getString("jCheckNRevision").replace(":", ""));
			nrevision.setCellStyle(headerStyle);

			HSSFCell template = row.createCell(18);
            template.setCellValue(messages.getString("jCheckPlantilla").replace(":", ""));
			template.setCellStyle(headerStyle);

			HSSFCell contentType = row.createCell(19);
            contentType.setCellValue(messages.getString("jCheckTipoContenido").replace(":", ""));
          	contentType.setCellStyle(headerStyle);

          	HSSFCell edTime = row.createCell(20);
            edTime.setCellValue(messages.getString("jCheckTiempoEdicion").replace(":", ""));
          	edTime.setCellStyle(headerStyle);

          	HSSFCell printedBy = row.createCell(21);
            printedBy.setCellValue(messages.getString("jCheckImpresoPor").replace(":", ""));
          	printedBy.setCellStyle(headerStyle);

          	HSSFCell printedDate = row.createCell(22);
            printedDate.setCellValue(messages.getString("jCheckFechaImpresion").replace(":", ""));
          	printedDate.setCellStyle(headerStyle);

  		    HSSFCell comments = row.createCell(23);
            comments.setCellValue(messages.getString("jCheckComentarios").replace(":", ""));
  			comments.setCellStyle(headerStyle);

            // Moves past the title row so the first data row is written at index 1.
            rowIndex++;

        }



        // Crear la fila de datos del fichero
        HSSFRow row2 = sheet.createRow(rowIndex);
        // Column 0 takes the tempPath argument, not a name read from the metadata object.
        HSSFCell column1 = row2.createCell(0);
        column1.setCellValue(tempPath);

        HSSFCell column2 = row2.createCell(1);
        // The document type drives the later per-column choices through substring tests: "PDF",
        // "Microsoft Office" or "Open Office" anywhere in it selects a branch.
        column2.setCellValue(file.getDocumentType());

        HSSFCell column3 = row2.createCell(2);
        column3.setCellValue(file.getSourceArchive());

		HSSFCell column4 = row2.createCell(3);
        column4.setCellValue(file.getTitle());

		HSSFCell column5 = row2.createCell(4);
        column5.setCellValue(file.getSubject());

       	HSSFCell column6 = row2.createCell(5);
        column6.setCellValue(file.getAuthor());

        HSSFCell column7 = row2.createCell(6);
        column7.setCellValue(file.getKeywords());

  	    HSSFCell column8 = row2.createCell(7);
		// PDF dates are decoded with PdfDate, others through AppUtils.parseDate; both then pass
		// through AppUtils.formatDate before being stored.
		if (file.getDocumentType().contains("PDF"))
			column8.setCellValue(AppUtils.formatDate(PdfDate.decode(file.getCreateDateTime())));
		else
			column8.setCellValue(AppUtils.formatDate(AppUtils.parseDate(file.getCreateDateTime())));

  	    HSSFCell column9 = row2.createCell(8);
		// Same rule as the creation date, applied to the last-save date.
		if (file.getDocumentType().contains("PDF"))
			column9.setCellValue(AppUtils.formatDate(PdfDate.decode(file.getLastSaveDateTime())));
		else
			column9.setCellValue(AppUtils.formatDate(AppUtils.parseDate(file.getLastSaveDateTime())));

  		HSSFCell column10 = row2.createCell(9);
		column10.setCellValue(file.getApplicationName());

		HSSFCell column11 = row2.createCell(10);
		// Producer is filled only for PDFs; every other type shows the "---" placeholder.
		if (file.getDocumentType().contains("PDF"))
			column11.setCellValue(file.getProducer());
		else
			column11.setCellValue("---");

		HSSFCell column12 = row2.createCell(11);
		// Manager and company come only from Microsoft Office types; others get "---".
		if (file.getDocumentType().contains("Microsoft Office"))
		    column12.setCellValue(file.getManager());
		else
			column12.setCellValue("---");

		HSSFCell column13 = row2.createCell(12);
		if (file.getDocumentType().contains("Microsoft Office"))
		    column13.setCellValue(file.getCompany());
	    else
			column13.setCellValue("---");

		HSSFCell column14 = row2.createCell(13);
		// The inverse test: PDFs get "---" and every other type, Office or not, gets the last
		// author.
		if (file.getDocumentType().contains("PDF"))
    	   	column14.setCellValue("---");
		else
			column14.setCellValue(file.getLastAuthor());

  		HSSFCell column15 = row2.createCell(14);
  		// With no custom properties the cell is created but left without a value, unlike the "---"
  		// used elsewhere.
  		if (file.getProperties().isEmpty()) {
  		} else {
            String prop = "";
         	for (Map.Entry<String, String> entry : file.getProperties().entrySet())
                {
                   // Each entry is appended as key=value plus a comma and space, in the map's
                   // iteration order.
                   prop = prop + entry.getKey() + "=" + entry.getValue() + ", ";
                }
            // Cuts at the last comma to drop the trailing separator: entries a=1 and b=2 give
            // "a=1, b=2, " and then "a=1, b=2".
            column15.setCellValue(prop.substring(0, prop.lastIndexOf(",")));
	    }

		HSSFCell column16 = row2.createCell(15);
		// Category and status text, like template and content type below, are written only for
		// Microsoft Office types.
		if (file.getDocumentType().contains("Microsoft Office"))
			column16.setCellValue(file.getCategory());
		else
			column16.setCellValue("---");

		HSSFCell column17 = row2.createCell(16);
		if (file.getDocumentType().contains("Microsoft Office"))
		    column17.setCellValue(file.getStatusText());
		else
			column17.setCellValue("---");

		HSSFCell column18 = row2.createCell(17);
		// Revision number follows the non-PDF rule, as do edit time, last printed date and owner
		// name further down.
		if (file.getDocumentType().contains("PDF"))
    	   	column18.setCellValue("---");
		else
		    column18.setCellValue(file.getRevNumber());

		HSSFCell column19 = row2.createCell(18);
		if (file.getDocumentType().contains("Microsoft Office"))
			column19.setCellValue(file.getTemplate());
		else
			column19.setCellValue("---");

		HSSFCell column20 = row2.createCell(19);
		if (file.getDocumentType().contains("Microsoft Office"))
			column20.setCellValue(file.getContentType());
		else
			column20.setCellValue("---");

        HSSFCell column21 = row2.createCell(20);
        if (file.getDocumentType().contains("PDF"))
            column21.setCellValue("---");
        else
            column21.setCellValue(file.getEditTime());

         HSSFCell column22 = row2.createCell(21);
         // The only cell gated on "Open Office": the comment text is written for that type and
         // "---" otherwise.
         if (file.getDocumentType().contains("Open Office"))
             column22.setCellValue(file.getComment());
         else
             column22.setCellValue("---");

        HSSFCell column23 = row2.createCell(22);
        if (file.getDocumentType().contains("PDF"))
            column23.setCellValue("---");
        else
            column23.setCellValue(AppUtils.formatDate(AppUtils.parseDate(file.getLastPrinted())));

		HSSFCell column24 = row2.createCell(23);
        if (file.getDocumentType().contains("PDF"))
            column24.setCellValue("---");
        else
            column24.setCellValue(file.getOwnerName());

        // Reached only when every cell was written; a ParseException thrown above skips it, so the
        // next call creates its row at the same index.
        rowIndex++;

        // Obtener resultado
        return result;

    }

    /**
     * Save the spreadsheet on disk
     */
    public final FileEntry save() {

        // Rows live only in memory until this single write; calling save a second time writes to a
        // closed stream and records that error.
        try {
            // Escribir workbook a disco
            workbook.write(outputStream);

            // Cerrar byte stream
            outputStream.flush();
            outputStream.close();
        } catch (IOException | RuntimeException e) {
            // The error text replaces the file name in the shared result, the same signal open
            // uses.
            result.setFileName(e.getMessage());
        } finally {
            // Closes the stream on every path, so a failed write still releases the file;
            // closeQuietly swallows any error from this second close.
            org.apache.commons.io.IOUtils.closeQuietly(outputStream);
        }
        return result;

    }


}
