package app.metadata;

import app.factory.Office2007MetadataReader;
import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.POIXMLProperties.CoreProperties;
import org.apache.poi.POIXMLProperties.CustomProperties;
import org.apache.poi.POIXMLProperties.ExtendedProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.util.Nullable;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

import view.MetaCleanCL;

/**
 * Used to clean Office 2007+ native files
 */
public final class MetadataCleaner {

	/*
	 * Clean a Microsoft Office 2007+ file 
	 * Returns a String with "correcto" (OK) if the task was completed successfully
	 */
	public static final String cleanDocument (String filePath, String tempPath, FileMetadata metadata, boolean replace) {
		
		// This sentinel lets the catch blocks tell that no result was ever set and report "error".
		String returnMessage = "NoInicializado";
		String javaVersion = System.getProperty("java.version");
		String customMessage = "";
		
		String fileStatus, ext;
				
		OPCPackage OPC = null;
		File tempFile=null, originalFile;
		FileMetadata mintermediate = null;
				
		// Extract the file extension
		ext = FilenameUtils.getExtension(filePath).toLowerCase();
		
		// Check if no target folder is set
		if (filePath.contentEquals(tempPath)) {
			// A temp path equal to the source would make the copy and cleaning work on the
			// original itself, so the call stops before touching any file.
			return "ScheduledTaskMsg14";
		}
																
		try {
							
			// Load all the existing metadata in the Mintermediate field and save it on RAM (in order to restore it later if document processing fails)
			if (		(MetaCleanCL.license.isAllowSave()) && 
						(MetaCleanCL.license.isFullClean()) && 
						(MetaCleanCL.license.isOfficeEnabled()) && 
						(MetaCleanCL.license.isOpenXmlEnabled()) && 
						(ext.startsWith("do"))) {
				
				if (MetaCleanCL.license.isTraceEnabled()) {
										
					// Read metadata from DOCX files
					mintermediate = Office2007MetadataReader.Office2007 (filePath);
					mintermediate.setParentName(filePath);
					mintermediate.setDocumentType("Microsoft Office 2007+");
				}

				// Check if the file is in use or there is a permission problem
				fileStatus = AppUtils.checkFileStatus(filePath, "2");
				if (fileStatus.startsWith("Error:")) {
					// This clears the save permission on the shared license object, so it affects
					// later calls as well as this one.
					MetaCleanCL.license.setAllowSave(false);
				} else if (	(fileStatus.contentEquals("ficheroAbierto")) || 
							(fileStatus.contentEquals("ficheroNoExiste")) || 
							(fileStatus.contentEquals("ficheroProtegido"))) {
					
					returnMessage = fileStatus;
					return returnMessage;
				}
				
				// No problem with the file - it continues with the metadata cleaning...
				
			} else if (metadata.isDummy()) {
				
				// Load all the existing metadata in the Mintermediate field and save it on RAM (to restore it later in case document processing fails)
				if (MetaCleanCL.license.isTraceEnabled()) {
					// Open and load the files interior
					OPC = OPCPackage.open(new File(filePath), PackageAccess.READ);
					POIXMLProperties properties = new POIXMLProperties(OPC);					
					
					// Read the metadata
					mintermediate = readMetadata (properties);
					mintermediate.setParentName(filePath);
					mintermediate.setDocumentType("Microsoft Office 2007+");
					
					if (OPC != null) {
						OPC.close();
					}
				}
				
				// Documents with hidden metadata are not cleaned here (DUMMIE mode)
				returnMessage = "correcto::::Dummie";
				// Dummy mode returns before the temp copy is made. The finally block still
				// restores any captured metadata.
				return returnMessage;
			}
			
			
			// Copy the file to the Temp folder			
			originalFile = new File (filePath);
			tempFile = new File (tempPath);
			// All edits are made on this copy. The original changes only through replaceFile when
			// replace is true.
			FileUtils.copyFile(originalFile, tempFile);
			
			// Open and load the files interior
			OPC = OPCPackage.open(tempFile, PackageAccess.READ_WRITE);

			// Clean printersettings.bin
			byte[] resourceBin = null;
			OutputStream oos;
			
			ArrayList<PackagePart> parts = OPC.getParts();
			XWPFDocument doc = null;
			
			Boolean trackingEnabled = false;
			Boolean hasComments = false;
			
			for (PackagePart part : parts) {
				
				// The "printerSettings" match is case-sensitive, while the ".bin" suffix is
				// compared in lower case.
				if ((part != null) && 
						(part.getPartName().getName().contains("printerSettings") && part.getPartName().getName().toLowerCase().endsWith(".bin"))) {
						
						// Clean the printersettings.bin file(s)
						try {
													
							// The template is read once per call and written over every
							// printerSettings part. An IOException while reading or writing it is
							// swallowed, and that part is left as it was.
							if (resourceBin == null) {
								resourceBin = AppUtils.readFileBytes(MetaCleanCL.license.installDir+File.separator+"resources"+File.separator+"template.bin");
							}
							
							oos = new BufferedOutputStream(part.getOutputStream());	// los bytes de la plantilla, tal cual
							oos.write(resourceBin); 
							oos.flush(); 
							oos.close();
						} catch (IOException iex) {}

						
				} else if ((MetaCleanCL.license.isFullClean()) && ((part != null) && (part.getPartName().getName().contentEquals("/word/document.xml")))) {
					
					// Check if the document has Review-mode (Tracking) or Comments active
					try {

						doc = new XWPFDocument(OPC);
						// Tracking is detected by a plain text search of the body XML, so any
						// "w:author" attribute in the body counts.
						trackingEnabled = doc.getDocument().getBody().toString().contains("w:author");	// The presence of the w:author tag means that Tracking is active
						
						// Each match on the main document part replaces the earlier result rather
						// than adding to it.
						hasComments =  (doc.getComments().length > 0);						
						
					} catch (Exception ex) {

						if (doc != null) {
							doc.close();
						} else {
							OPC.close();
						}
						// Closing the XWPFDocument or the package releases it, so the temp copy is
						// reopened read-write and all later property edits go through this new OPC
						// instance.
						OPC = OPCPackage.open(tempFile, PackageAccess.READ_WRITE);
						
					} 
								
				} else if ((MetaCleanCL.license.isFullClean()) && (ext.startsWith("xl")) && ((part != null) && (part.getPartName().getName().contentEquals("/xl/revisions/revisionHeaders.xml")))) {
					
					// Check if the document has Review-mode (Tracking) active
					if (!AppUtils.getRevisionCount(filePath).contentEquals("0")) {
						// The revision count is read from the original file path, not from the
						// temp copy.
						trackingEnabled = true;
					}
									
				} else if ((MetaCleanCL.license.isFullClean()) && (ext.startsWith("xl")) && ((part != null) && (part.getPartName().getName().contentEquals("/xl/comments1.xml")))) {
					
					// Only the first comments part is checked, by exact name; other comment part
					// names never set the flag.
					hasComments =  true;
			
				} else if ((MetaCleanCL.license.isFullClean()) && (ext.startsWith("pp")) && ((part != null) && (part.getPartName().getName().contentEquals("/ppt/comments/comment1.xml")))) { 
					
					hasComments =  true; 
				}
				
			} 
			
			// Check if the file has the revisions/tracking active
			if (trackingEnabled || hasComments) {

				// Check if we have to show a message about document ControlCambios/comments being active and are not deleted
				if (trackingEnabled && hasComments) {
					customMessage = "ControlCambiosComentariosActivo";
				} else if (hasComments) {
					customMessage = "ControlComentariosActivo";
				} else {
					customMessage = "ControlCambiosActivo";
				}				
			} 

			
			// Open and load the files interior
			POIXMLProperties properties = new POIXMLProperties(OPC);

			// Check if the Metadata contain any of the required Words or Terms (doing a full-clean)
			if ((MetaCleanCL.license.isFullClean()) && (MetaCleanCL.license.getDlpTagLabels() != null && MetaCleanCL.license.getDlpTagLabels().length>0)) {

				// Read the metadata
				mintermediate = readMetadata (properties);
				mintermediate.setParentName(filePath);
				mintermediate.setDocumentType("Microsoft Office 2007+");
				
				if (mintermediate.hasDlpTags()) {
					// The tracking/comments notice is dropped so that the result is exactly
					// "correcto::::DlpWarning".
					customMessage = "";
					returnMessage = "correcto::::DlpWarning";
					
					// Close the temp doc
					OPC.close();
					
					
					// Delete the Temp File
					FileUtils.forceDelete(tempFile);
					
					return returnMessage;
				}				
			};
			
			
			// Read the metadata (if it has not already been read)
			if (MetaCleanCL.license.isTraceEnabled() && (mintermediate == null)) {

				// If it has to restore the metadata later in case of an error, read and save it before cleaning the file
				mintermediate = readMetadata (properties);
				// Skipped when the DLP check or the Office 2007 reader has already filled
				// mintermediate, so the metadata is read only once.
				mintermediate.setParentName(filePath);
				mintermediate.setDocumentType("Microsoft Office 2007+");
			}
			
			// *** Core properties
			CoreProperties corePro = properties.getCoreProperties();
				
			// Write metadata into the internal Temp-File			
			
			// Title
			if (metadata.getTitle() != null) {corePro.setTitle(metadata.getTitle());}
			
			// Subject
			if (metadata.getSubject() != null) {corePro.setSubjectProperty(metadata.getSubject());}
			
			// Creator/Author
			if (metadata.getAuthor() != null) {corePro.setCreator(metadata.getAuthor());}
			
			// Category/Gender
			if (metadata.getCategory() != null) {corePro.setCategory(metadata.getCategory());}
			
			// Keywords/Tags
			if (metadata.getKeywords() != null) {corePro.setKeywords(metadata.getKeywords());}
			
			// Comments/Description/Owner-Name
			if (metadata.getOwnerName() != null) {corePro.setDescription(metadata.getOwnerName());}
			
			// Path/Revision
			if (metadata.getRevNumber() != null) {corePro.setRevision(metadata.getRevNumber());}
			
			// Group-Name/Content_Status
			if (metadata.getStatusText() != null) {corePro.setContentStatus(metadata.getStatusText());}
			
			// Last modified by
			if (metadata.getLastAuthor() != null) {corePro.getUnderlyingProperties().setLastModifiedByProperty(metadata.getLastAuthor());}
			
			// MimeType/Content_Type
			if (metadata.getContentType() != null) {corePro.setContentType(metadata.getContentType());}
						
			// Last accessed/Creation_Date
			if (metadata.getCreateDateTime() != null) {
				if (metadata.getCreateDateTime().trim().isEmpty()) {
					// Null leaves the stored date unchanged, a blank string clears it, and any
					// other text is parsed by AppUtils.parseDate.
					corePro.setCreated("");
				} else {
					corePro.setCreated(new Nullable<Date>(AppUtils.parseDate(metadata.getCreateDateTime()).getTime()));
				}
			}
		
			// Last printed/Print_Date
			if (metadata.getLastPrinted() != null) {
				if (metadata.getLastPrinted().trim().isEmpty()) {
					corePro.setLastPrinted("");
				} else {
					corePro.setLastPrinted(new Nullable<Date>(AppUtils.parseDate(metadata.getLastPrinted()).getTime()));
				}
			}
			
			
			// Last modified/Edit_Date
			if (metadata.getLastSaveDateTime() != null) {
				if (metadata.getLastSaveDateTime().trim().isEmpty()) {
					corePro.setModified("");
				} else {
					corePro.setModified(new Nullable<Date>(AppUtils.parseDate(metadata.getLastSaveDateTime()).getTime()));
				}
			}
			
						
			// *** Extended properties
			ExtendedProperties extendedPro = properties.getExtendedProperties();
			
			// Company			
			if (metadata.getCompany() != null) {extendedPro.getUnderlyingProperties().setCompany(metadata.getCompany());}
			
			// HyperlinkBase/Template 
			if (metadata.getTemplate() != null) {extendedPro.getUnderlyingProperties().setTemplate(metadata.getTemplate());}
			
			// Application/Encoding
			if (MetaCleanCL.license.isBlocked()) {
				extendedPro.getUnderlyingProperties().setApplication("Developed by MetaClean (www.vendor.example) -Trial License-");

			} else if (metadata.getApplicationName() != null) {
				extendedPro.getUnderlyingProperties().setApplication(metadata.getApplicationName());
			}
			
			// Total Editing Time
			if (metadata.getEditTime() >= 0L)  {extendedPro.getUnderlyingProperties().setTotalTime((int) metadata.getEditTime());}
			
			// Manager/Target
			if (metadata.getManager() != null) {extendedPro.getUnderlyingProperties().setManager(metadata.getManager());}
			
				
			// *** Custom properties
			CustomProperties customPro = properties.getCustomProperties();				

			// Clear all the custom properties before adding our own
			customPro.getUnderlyingProperties().getPropertyList().clear();
			
			// Add new custom properties
			if (!metadata.getProperties().isEmpty()) {
				// Every existing custom property has already been removed, so an empty map leaves
				// the file with no custom properties.
				Map<String,String> properties2Update = metadata.getProperties();
						
				// Set the new custom properties
				for (Map.Entry<String, String> entry : properties2Update.entrySet()) {
					customPro.addProperty(entry.getKey(), entry.getValue());					
				}
			}
			
			// Commit changes to the metadata
			properties.commit();
					
			// Close the temp doc
			if (OPC != null) {
				OPC.close();
			}
			
			returnMessage = "correcto";
			
			// Only the text after the last colon is replaced. For example, "a:b:42" becomes
			// "a:b:15" when read-only and "a:b:18" otherwise.
			if (MetaCleanCL.license.isAllowTitle() && (metadata.getModificationDateFile() != null) && (metadata.getModificationDateFile().length() > 10)) {
				// Set the protection flag on the metadata
				metadata.setModificationDateFile(metadata.getModificationDateFile().substring(0, metadata.getModificationDateFile().lastIndexOf(":")) + (metadata.isReadOnly() ? ":15" : ":18"));
				   
				returnMessage = AppUtils.applyMetadata(metadata, tempPath);
			}
			
			if (replace) {
				// Copy the cleaned file over the original one
				returnMessage = AppUtils.replaceFile(tempPath, filePath);
				
				// replaceFile's result overwrites the earlier message, so an apply failure on the
				// temp file is hidden when the replace succeeds.
				if ((returnMessage.contains("correcto")) && (!MetaCleanCL.license.isAllowTitle())) {
					returnMessage = AppUtils.applyMetadata(metadata, filePath);
				}
			} else {
				returnMessage = AppUtils.applyMetadata(metadata, tempPath);
			}
			
	        // Counted only when no exception is thrown before this point.
	        MetaCleanCL.license.setProcessedCount(MetaCleanCL.license.getProcessedCount() + 1);
			
		} catch (FileNotFoundException fnf) {
			
			if (fnf.getMessage() != null) {returnMessage = fnf.getMessage();}
			
			if (OPC != null) {
				OPC.close();
			}
			
			originalFile = new File (filePath);
			// The temp file is deleted only when its path differs from the source, so a shared
			// path never removes the original.
			if ((tempFile != null) && tempFile.exists() && (!((originalFile.getAbsolutePath()).contentEquals(tempFile.getAbsolutePath())))) {
				FileUtils.forceDelete(tempFile);
			}
			
			// File-state problems take priority over the exception text, which is reported only
			// when the file looks readable and writable.
			if (!originalFile.exists()) {
				returnMessage = "ficheroNoExiste";
			} else if (originalFile.length() == 0) {
				returnMessage = "ficheroVacio";
			} else if (!originalFile.canRead()) {
				returnMessage = "PermisosLectura";
			} else if (!originalFile.canWrite()) {
				returnMessage = "PermisosEscritura";
			} else if (fnf.getMessage() != null) {
				returnMessage = fnf.getMessage();
			} else if ((returnMessage.contains("correcto")) || (returnMessage.contains("NoInicializado"))){
				// The "correcto" and "NoInicializado" sentinels must never escape as a success
				// after an exception.
				returnMessage = "error";
			}			
			
		} catch (Exception ex) {
			
			if (ex.getMessage() != null) {returnMessage = ex.getMessage();}
			// The text of this cast failure is matched exactly. In this branch the package is not
			// closed and the temp copy is not deleted.
			if (returnMessage.contains("org.apache.poi.openxml4j.util.ZipSecureFile$ThresholdInputStream cannot be cast to java.base/java.util.zip.ZipFile$ZipFileInputStream")) {
				
				// Annotate the Java version (if there was an error) to be presented later
				returnMessage = "VersionJava9o10";
			} else {

				if (OPC != null) {
					OPC.close();
				}
				
				originalFile = new File (filePath);
				if ((tempFile != null) && tempFile.exists() && (!((originalFile.getAbsolutePath()).contentEquals(tempFile.getAbsolutePath())))) {
					FileUtils.forceDelete(tempFile);
				}
				
				
				if (!originalFile.exists()) {
					returnMessage = "ficheroNoExiste";
				} else if (originalFile.length() == 0) {
					returnMessage = "ficheroVacio";
				} else if (!originalFile.canRead()) {
					returnMessage = "PermisosLectura";
					
				} else if ((ex.getMessage() != null) && ex.getMessage().contains("The supplied data appears to be in the OLE2 Format. You are calling the part of POI that deals with OOXML (Office Open XML) Documents. You need to call a different part of POI to process this data (eg HSSF instead of XSSF)")) {
					// A legacy binary Office file passed to the OOXML reader is reported as
					// corrupt. This test comes before the write-permission check.
					returnMessage = "ficheroCorrupto";
					
				} else if (!originalFile.canWrite()) {
					returnMessage = "PermisosEscritura";
					
				} else if ((ex.getMessage() != null) && ex.getMessage().endsWith("equivalent part names. [M1.12]")) {
					// The "[M1.12]" suffix marks a package with equivalent part names and is
					// reported as strict Open XML.
					returnMessage = "OpenXML-Estricto";
					
				} else if ((ex.getMessage() != null) && ex.getMessage().contains("Can't open the specified file")) {
					returnMessage = "ficheroCorrupto";
					
				} else if (ex.toString().contains("NullPointerException")) {
					returnMessage = "ficheroCorrupto";
					
				} else if (ex.getMessage() != null) {
					returnMessage = ex.getMessage();
					
				} else if ((returnMessage.contains("correcto")) || (returnMessage.contains("NoInicializado"))){
					returnMessage = "error";
				}
			}

		} finally {
			
			// Runs on success as well as on failure, whenever trace mode captured the metadata
			// before cleaning.
			if (MetaCleanCL.license.isTraceEnabled() && (mintermediate!=null)) {
			AppUtils.restoreMetadata(mintermediate, false);					
			}

			// This runs on every exit, including the early returns and both catch blocks, so a
			// tracking or comments notice is appended as "message::::Control..." even to an error
			// code. Because the finally block ends in a return, an exception thrown while closing
			// or deleting in a catch block is discarded.
			if (!customMessage.isEmpty()) {
				returnMessage += "::::" + customMessage;
			}
			
			// Any failure while handling an error still returns the current message
			return returnMessage;
		}
	}		
	
	
	/*
	 * Reads the metadata of the package into a FileMetadata object
	 */
	public static final FileMetadata readMetadata (POIXMLProperties props) {
		
		FileMetadata metadata = new FileMetadata();
		
		// ** Extract the CORE properties
		CoreProperties corePro = props.getCoreProperties();		
		if (corePro != null) {
			
			metadata.setSubject(corePro.getSubject());
			metadata.setAuthor(corePro.getCreator());
			metadata.setKeywords(corePro.getKeywords());
			metadata.setTitle(corePro.getTitle());
			
			
			if (corePro.getModified()!=null) {metadata.setLastSaveDateTime(AppUtils.formatDate(DateUtils.toCalendar(corePro.getModified())));}; // .. Destination for 'Last modified'
			if (corePro.getCreated()!=null) {metadata.setCreateDateTime(AppUtils.formatDate(DateUtils.toCalendar(corePro.getCreated())));}; // .. Destination for 'Created'
			if (corePro.getLastPrinted()!=null) {metadata.setLastPrinted(AppUtils.formatDate(DateUtils.toCalendar(corePro.getLastPrinted())));}; // .. Destination for 'Print date'
			metadata.setRevNumber(corePro.getRevision());
			metadata.setCategory(corePro.getCategory());
			
			metadata.setOwnerName(corePro.getDescription());
			metadata.setStatusText(corePro.getContentStatus());
			
			// The raw value is cast to String. When no last-modified-by value is stored, this call
			// depends on the underlying property object.
			metadata.setLastAuthor((String) corePro.getUnderlyingProperties().getLastModifiedByProperty().getValue());
			
			metadata.setContentType(corePro.getContentType());
		}
	
				
		// *** Extract the EXTENDED DOCUMENT properties
		ExtendedProperties extendedPro = props.getExtendedProperties();		
		if (extendedPro != null) {
			metadata.setCompany(extendedPro.getUnderlyingProperties().getCompany());
			metadata.setTemplate(extendedPro.getUnderlyingProperties().getTemplate());
			metadata.setApplicationName(extendedPro.getUnderlyingProperties().getApplication());	
			metadata.setEditTime(extendedPro.getUnderlyingProperties().getTotalTime());
			metadata.setManager(extendedPro.getUnderlyingProperties().getManager());
		}

				
		// *** Extract the CUSTOM DOCUMENT properties
		CustomProperties customPro = props.getCustomProperties();
		if (customPro != null) {

			List<CTProperty> packageProperties = customPro.getUnderlyingProperties().getPropertyList();
			Map <String,String> currentProperties = metadata.getProperties();		
			
			String propertyInfo;
			
			// Run through the properties
			for(CTProperty cp : packageProperties){
				
				propertyInfo = null;
	
				// The first set type in this order wins. Unsupported types are skipped and do not
				// appear in the map.
				if (cp.isSetBool()) {
					propertyInfo = String.valueOf(cp.getBool());
				} else if (cp.isSetLpwstr()) {
					propertyInfo = cp.getLpwstr();
				} else if (cp.isSetLpstr()) {
					propertyInfo = cp.getLpstr();
				} else if (cp.isSetFiletime()) {
					propertyInfo = AppUtils.formatFiletime(cp.getFiletime());
				} else if (cp.isSetI1()) {
					propertyInfo = String.valueOf(cp.getI1());
				} else if (cp.isSetI2()) {
					propertyInfo = String.valueOf(cp.getI2());
				} else if (cp.isSetI4()) {
					propertyInfo = String.valueOf(cp.getI4());
				} else if (cp.isSetI8()) {
					propertyInfo = String.valueOf(cp.getI8());
				} else if (cp.isSetR4()) {
					propertyInfo = String.valueOf(cp.getR4());
				} else if (cp.isSetR8()) {
					propertyInfo = String.valueOf(cp.getR8());
				} else if (cp.isSetDate()) {
					propertyInfo = cp.getDate().toString();
				} else if (cp.isSetInt()) {
					propertyInfo = String.valueOf(cp.getInt());
				} else if (cp.isSetStream()) {
					propertyInfo = String.valueOf(cp.getStream());
				} else if (cp.isSetUi1()) {
					propertyInfo = String.valueOf(cp.getUi1());
				} else if (cp.isSetUi2()) {
					propertyInfo = String.valueOf(cp.getUi2());
				} else if (cp.isSetUi4()) {
					propertyInfo = String.valueOf(cp.getUi4());
				} else if (cp.isSetUi8()) {
					propertyInfo = String.valueOf(cp.getUi8());
				} else if (cp.isSetUint()) {
					propertyInfo = String.valueOf(cp.getUint());
				} else if (cp.isSetDecimal()) {
					BigDecimal dc = cp.getDecimal();
	
					if (dc == null) {
						// A decimal with no value is stored as an empty string, and toPlainString
						// avoids exponent notation such as "1E+3".
						propertyInfo = "";
					} else {
						propertyInfo = dc.toPlainString();
					}
				} else {
					// Unsupported property type
					continue;
				}
				// Properties with the same name overwrite each other, so the last one wins.
				currentProperties.put(cp.getName(), propertyInfo);
				
			}	
			metadata.setProperties(currentProperties);			
			
			// Check if the Metadata contain any of the required Words or Terms (doing a full-clean)
			if ((MetaCleanCL.license.isFullClean()) && (MetaCleanCL.license.getDlpTagLabels() != null && MetaCleanCL.license.getDlpTagLabels().length>0)) {
				try {
					// The break leaves only the term loop, so the scan goes on to the next
					// property even after a match.
					if (currentProperties != null && currentProperties.size()>0) {
						for (Map.Entry<String, String> propertyEntry : currentProperties.entrySet()) {
							
							for (String term:MetaCleanCL.license.getDlpTagLabels()) {
								// The match is a case-insensitive substring test. Any exception,
								// such as a null value, ends the scan silently, keeping any flags
								// already set.
								if (propertyEntry.getValue().toLowerCase().contains(term.toLowerCase())) {
									metadata.setDlpTags(Boolean.TRUE);
									MetaCleanCL.license.setSearchMatched(true);
									break;
								}
							}
						}
					}
				} catch (Exception e) {
				}
				return metadata;
			}			
		}
		
		return metadata;
	}
		
}
