package app.metadata;

import app.factory.DocumentMetadataFactory;
import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.RevisionMarkAuthorTable;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import view.MetaCleanCL;

public class OfficeDocumentCleaner
{
    public static final String cleanOfficeMetadata(String inputPath, String outputPath, FileMetadata global_metadata, boolean replace)
    {
        String result = "NoInicializado";
        String result_add = "";
        InputStream in = null;
        POIFSFileSystem fs = null;
        DocumentInputStream dis = null;
        SummaryInformation si = null;
        DocumentSummaryInformation dsi = null;
        OutputStream out = null;

        String log_mode = "correcto";
        String ext = FilenameUtils.getExtension(inputPath).toLowerCase();	// Obtiene únicamente la extension sin el punto
        File inputBackupCopy = null;
        FileMetadata dlpMetadata = null;

        if(inputPath.contentEquals(outputPath))
        {
            result = "ScheduledTaskMsg14";
            return result;
        }
        if(MetaCleanCL.license.isDlpEnabled() || (MetaCleanCL.license.isAuditEnabled() && (MetaCleanCL.license.getDlpTagLabels() != null) && (MetaCleanCL.license.getDlpTagLabels().length > 0)))
        {
            dlpMetadata = app.factory.DocumentMetadataFactory.create(inputPath);
            dlpMetadata.setParentName(inputPath);
            dlpMetadata.setDocumentType("Microsoft Office 97");    // Set document type
            if(dlpMetadata.hasDlpTags())	//If the file has DLP policy tags no further processing is necessary at this point
            {
                result = log_mode + "::::DlpWarning";
                return result;
            }
        }
        try
        {
            if(global_metadata.isDummy())
            {
                result = "correcto::::Dummie";	// Dummie documents are reported without being processed
                return result;
            }
            if(!new File(MetaCleanCL.tempZipDir).exists())
            {
                new File(MetaCleanCL.tempZipDir).mkdirs();
            }
            if(!MetaCleanCL.license.isOfficeEnabled() || !MetaCleanCL.license.isFullClean() || !MetaCleanCL.license.isAllowSave() || (!ext.startsWith("do") && !ext.startsWith("xl")))
            {
                if(MetaCleanCL.license.isOfficeEnabled() && MetaCleanCL.license.isAuditEnabled() && ext.startsWith("do"))
                {
                    int changes_detected = 0;
                    int comments_detected = 0;
                    try
                    {
                        try(HWPFDocument doc = new HWPFDocument(new FileInputStream(new File(inputPath))))	//Detectar siempre la existencia de comentarios y cambios
                        {
                            RevisionMarkAuthorTable tab = doc.getRevisionMarkAuthorTable();
                            for(int a = 0; a < tab.getSize(); a++)
                            {
                                String author = tab.getAuthor(a);
                                if(!author.equalsIgnoreCase("unknown"))
                                {
                                    changes_detected = 1;
                                    break;
                                }
                            }
                            Range range_comments = doc.getCommentsRange();
                            for(int p = 0; p<range_comments.numParagraphs();p++)
                            {
                                Paragraph paragraph = range_comments.getParagraph(p);
                                String comment = paragraph.text();
                                if(!comment.isEmpty())
                                {
                                    comments_detected = 1;
                                    break;
                                }
                            }
                            if((changes_detected == 1) && (comments_detected == 1)) result_add = "ControlCambiosComentariosActivo";
                            else if(comments_detected == 1) result_add = "ControlComentariosActivo";
                            else if(changes_detected == 1) result_add = "ControlCambiosActivo";
                        }
                    }
                    catch (Exception e0) { changes_detected = 0; }
                    if((changes_detected == 1) && MetaCleanCL.license.isTrackedChangesCleanEnabled() && MetaCleanCL.license.isAllowSave())
                    {
                        String status = AppUtils.checkFileStatus(inputPath, "2");
                        if(status.startsWith("Error:"))   { MetaCleanCL.license.setAllowSave(false); }
                        else if(status.contentEquals("ficheroAbierto") || status.contentEquals("ficheroNoExiste") || status.contentEquals("ficheroProtegido"))
                        {
                            result = status;
                            return result;
                        }
                    }
                }
            }
            else
            {
                if(!replace)
                {
                    inputBackupCopy = new File(MetaCleanCL.tempZipDir + File.separator + new File(inputPath).getName());
                    if(AppUtils.copyFile(new File(inputPath), inputBackupCopy).contains("correcto"))
                    {
                        inputPath = MetaCleanCL.tempZipDir + File.separator + new File(inputPath).getName(); // use the local copy
                    }
                }
                String status = AppUtils.checkFileStatus(inputPath, "2");
                if(status.startsWith("Error:")) { MetaCleanCL.license.setAllowSave(false); }
                else if(status.contentEquals("ficheroAbierto") || status.contentEquals("ficheroNoExiste") || status.contentEquals("ficheroProtegido"))
                {
                    result = status;
                    return result;	//Abort Cleanup
                }
            }
            in = new FileInputStream(new File(inputPath));
            if ( ! in.markSupported() ) in = new PushbackInputStream( in, 8 );
            if ( POIFSFileSystem.hasPOIFSHeader( in ) )
            {
                fs = new POIFSFileSystem( in );
                in.close();
            }
            else
            {
                in.close();
                throw new OfficeXmlFileException("");	//The file is not an OLE2 Office file
            }
            DirectoryEntry root=  fs.getRoot();
            try
            {
                DocumentEntry entry = (DocumentEntry) root.getEntry("\u0005SummaryInformation");
                dis = new DocumentInputStream(entry);
                PropertySet ps = new PropertySet(dis);
                dis.close();
                si = new SummaryInformation( ps );
            }
            catch ( Exception ex ) { si = PropertySetFactory.newSummaryInformation(); }
            if(global_metadata.getAuthor() != null) { si.setAuthor(global_metadata.getAuthor()); }
            if(global_metadata.getKeywords() != null) { si.setKeywords(global_metadata.getKeywords()); }
            if(global_metadata.getSubject() != null) { si.setSubject(global_metadata.getSubject()); }
            if(global_metadata.getTitle() != null) { si.setTitle(global_metadata.getTitle()); }
            if(global_metadata.getOwnerName() != null) { si.setComments(global_metadata.getOwnerName()); }
            if(global_metadata.getLastAuthor() != null) { si.setLastAuthor(global_metadata.getLastAuthor()); }
            if(global_metadata.getRevNumber() != null) { si.setRevNumber(global_metadata.getRevNumber()); }
            if(global_metadata.getEditTime() >= 0) { si.setEditTime(global_metadata.getEditTime()*600000000L); }
            if(global_metadata.getTemplate() != null) { si.setTemplate(global_metadata.getTemplate()); }
            if(global_metadata.getCreateDateTime() != null)
            {
                if(global_metadata.getCreateDateTime().trim().isEmpty()) { si.removeCreateDateTime(); }
                else { si.setCreateDateTime(AppUtils.parseDate(global_metadata.getCreateDateTime()).getTime()); }
            }
            if(global_metadata.getLastSaveDateTime() != null)
            {
                if(global_metadata.getLastSaveDateTime().trim().isEmpty()) { si.removeLastSaveDateTime(); }
                else { si.setLastSaveDateTime(AppUtils.parseDate(global_metadata.getLastSaveDateTime()).getTime()); }
            }
            if(global_metadata.getLastPrinted() != null)
            {
                if(global_metadata.getLastPrinted().trim().isEmpty()) { si.removeLastPrinted(); }
                else { si.setLastPrinted(AppUtils.parseDate(global_metadata.getLastPrinted()).getTime()); }
            }
            if(MetaCleanCL.license.isBlocked()) { si.setApplicationName("Developed by MetaClean (www.vendor.example) -Trial License-"); }
            else if(global_metadata.getApplicationName() != null) { si.setApplicationName(global_metadata.getApplicationName()); }

            try
            {
                DocumentEntry entry = (DocumentEntry) root.getEntry("\u0005DocumentSummaryInformation");
                dis = new DocumentInputStream(entry);
                PropertySet ps = new PropertySet(dis);
                dis.close();
                dsi = new DocumentSummaryInformation( ps );
            }
            catch (Exception ex) { dsi = PropertySetFactory.newDocumentSummaryInformation(); }
            if(global_metadata.getCategory() != null) { dsi.setCategory(global_metadata.getCategory()); }
            if(global_metadata.getCompany() != null) { dsi.setCompany(global_metadata.getCompany()); }
            if(global_metadata.getManager() != null) { dsi.setManager(global_metadata.getManager()); }
            if(global_metadata.getContentType() != null) { dsi.setPresentationFormat(global_metadata.getContentType()); }
            if(global_metadata.getStatusText() != null) { dsi.setContentStatus(global_metadata.getStatusText()); }
            CustomProperties userdefs = dsi.getCustomProperties();
            if(userdefs == null) { userdefs = new CustomProperties(); }
            userdefs.clear();
            if(!global_metadata.getProperties().isEmpty())
            {
                Set<Map.Entry<String,String>> entrySet = global_metadata.getProperties().entrySet();
                for (Map.Entry<String, String> entry : entrySet)
                {
                    userdefs.put(entry.getKey(), entry.getValue());
                }
            }
            dsi.setCustomProperties(userdefs);
            dsi.write(root, "\u0005DocumentSummaryInformation");
            si.write(root, "\u0005SummaryInformation");
            new File(outputPath).getAbsoluteFile().getParentFile().mkdirs();
            out = new FileOutputStream(outputPath);
            fs.writeFilesystem(out);
            out.close();
            result = "correcto";

            if(MetaCleanCL.license.isAllowTitle() && (global_metadata.getModificationDateFile() != null) && (global_metadata.getModificationDateFile().length() > 10))
            {
                String status = global_metadata.getModificationDateFile().substring(0, global_metadata.getModificationDateFile().lastIndexOf(":"));
                if(global_metadata.isReadOnly())	global_metadata.setModificationDateFile(status + ":15");
                else global_metadata.setModificationDateFile(status + ":18");
                result = AppUtils.applyMetadata(global_metadata, outputPath);
            }
            if(!replace)
            {
                result = AppUtils.applyMetadata(global_metadata, outputPath);
                if((inputBackupCopy != null) && inputBackupCopy.exists()) FileUtils.forceDelete(inputBackupCopy);
            }
            else
            {   //Update the input file in place
                result = AppUtils.replaceFile(outputPath, inputPath);
                if(result.contains("correcto"))
                {
                    if( !MetaCleanCL.license.isAllowTitle() ) result = AppUtils.applyMetadata(global_metadata, inputPath);
                }
            }
            //Añadimos 1 a un contador de documentos procesados
            MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount()+1);
        }
        catch(OfficeXmlFileException ee)
        {
            if(ee.getMessage() != null) result = ee.getMessage();
            File in_file = new File(inputPath);
            if(out != null)
            {
                out.close();
                File out_file = new File (outputPath);
                if(!in_file.getAbsolutePath().contentEquals(out_file.getAbsolutePath()))
                {
                    FileUtils.forceDelete(out_file);
                }
            }
            result = MetadataCleaner.cleanDocument(inputPath, outputPath, global_metadata, replace);	// Try again with the fallback document cleaner
        }
        catch(FileNotFoundException nf)
        {
            if(nf.getMessage() != null) result = nf.getMessage();
            final File in_file = new File(inputPath);
            if(out != null)
            {
                out.close();
                File out_file = new File (outputPath);
                if(!in_file.getAbsolutePath().contentEquals(out_file.getAbsolutePath()))	FileUtils.forceDelete(out_file);
            }
            if (!in_file.exists()) result = "ficheroNoExiste";
            else if(!in_file.canRead())   result = "PermisosLectura";
            else if(!in_file.canWrite())  result = "PermisosEscritura";
            else result = nf.getMessage();
        }
        catch(Exception e1)
        {
            if(e1.getMessage() != null) result = e1.getMessage();
            final File in_file = new File(inputPath);
            if(out != null)
            {
                out.close();
                File out_file = new File (outputPath);
                if(!in_file.getAbsolutePath().contentEquals(out_file.getAbsolutePath()))	FileUtils.forceDelete(out_file);
            }
            if (!in_file.exists()) result = "ficheroNoExiste";
            else if (in_file.length() == 0) result = "ficheroVacio";
            else if(!in_file.canRead())   result = "PermisosLectura";
            else if(!in_file.canWrite())  result = "PermisosEscritura";
            else if(e1.toString().contains("NullPointerException")) result = "ficheroCorrupto";
            else if(e1.getMessage() != null) result = e1.getMessage();
            else result = "error";
        }
        finally
        {
            try
            {
                if(in != null) in.close();
                if(dis != null) dis.close();
                if(out != null) out.close();
            }
            catch(Exception e2)
            {
                if(e2.getMessage() != null) result = e2.getMessage();
                else result = "error";
            }
            if((inputBackupCopy != null) && inputBackupCopy.exists()) inputBackupCopy.delete();
            if(MetaCleanCL.license.isDlpEnabled() && (dlpMetadata != null)) AppUtils.restoreMetadata(dlpMetadata, false);
            if(!result_add.isEmpty()) result = result + "::::" + result_add;
            return result;
        }
    }
}
