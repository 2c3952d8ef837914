package app.factory;

import app.model.FileMetadata;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.dom.OdfMetaDom;
import org.odftoolkit.simple.meta.Meta;

/**
 * Clase para la obtención de metadatos de ficheros ODF (OpenOffice Writer, 
 * OpenOffice Calc).
 *
 */
public class OdfMetadataReader
{
	/**
	 * Obtiene los metadatos de un fichero ODF
	 * @param aPath Ruta del fichero ODF
	 * @return FileMetadata con sus metadatos rellenados
	 */
	public static final FileMetadata readOdfMetadata(String aPath)
	{
		FileMetadata wMetadata = new FileMetadata();
		OdfDocument wDocument = null;
		SimpleDateFormat wSimpleDateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		try 
		{
			wDocument = OdfDocument.loadDocument(new File(aPath));
			OdfMetaDom wOdfMetaDom = wDocument.getMetaDom();
			
			Meta wMeta = new Meta(wOdfMetaDom);
			
			toFileMetadata(wMeta, wSimpleDateFormatter, wMetadata);
			
		}catch(Exception e) {
			wMetadata.setDirty(true);
			File wFile = new File(aPath);
			if (!wFile.exists())
			{
				wMetadata.setOriginalName("ficheroNoExiste");
			}
			else if (wFile.length() == 0)
			{
				wMetadata.setOriginalName("ficheroVacio");
			}
			else if (e.toString().contains("NullPointerException"))
			{
				wMetadata.setOriginalName("ficheroCorrupto");
			}
			else if (e.getMessage() != null && e.getMessage().contains("Bad user password"))
			{
				wMetadata.setOriginalName("ficheroProtegido");
			}
			else if (!wFile.canRead())
			{
				wMetadata.setOriginalName("PermisosLectura");
			}
			else
			{
				wMetadata.setOriginalName("ficheroCorrupto");
			}
		} finally {
			if(wDocument != null) {					
				wDocument.close();
			}
			return wMetadata;
		}
	}
	
	
	/**
	 * Vuelca en un FileMetadata los datos obtenidos de un objeto Meta
	 */
	private static void toFileMetadata (
			Meta aMeta,
			SimpleDateFormat aSimpleDateFormatter,
			FileMetadata aFileMetadata
			)
	{
		aFileMetadata.setSubject(aMeta.getSubject());

		if (aMeta.getCreationDate() != null)
		{
			aFileMetadata.setCreateDateTime(aSimpleDateFormatter.format(aMeta.getCreationDate().getTime()));
		}
		else
		{
			aFileMetadata.setCreateDateTime(null);
		}

		if (aMeta.getDcdate() != null)
		{
			aFileMetadata.setLastSaveDateTime(aSimpleDateFormatter.format(aMeta.getDcdate().getTime()));
		}
		else
		{
			aFileMetadata.setLastSaveDateTime(null);
		}

		aFileMetadata.setLastAuthor(aMeta.getCreator());

		aFileMetadata.setOwnerName(aMeta.getDescription());

		if (aMeta.getEditingDuration() != null)
		{
			int years = aMeta.getEditingDuration().getValue().getYears();
			int months = aMeta.getEditingDuration().getValue().getMonths();
			int days = aMeta.getEditingDuration().getValue().getDays();
			int hours = aMeta.getEditingDuration().getValue().getHours();
			int minutes = aMeta.getEditingDuration().getValue().getMinutes();
			int seconds = aMeta.getEditingDuration().getValue().getSeconds();
			aMeta.getEditingDuration().getValue().toString();

			// Duración total de edición en minutos
			aFileMetadata.setEditTime(years*525600+months*43200+days*1440+hours*60+minutes+seconds/60);
		}
		else 
		{
			aFileMetadata.setEditTime(0);
		}

		aFileMetadata.setApplicationName(aMeta.getGenerator());
		
		aFileMetadata.setAuthor(aMeta.getInitialCreator());

		if (aMeta.getKeywords() != null)
		{
			String content = "";
			for (String keyword : aMeta.getKeywords())
			{
				content += (keyword + ",");
			}

			content = content.substring(0, content.lastIndexOf(","));
			aFileMetadata.setKeywords(content);
		}
		else
		{
			aFileMetadata.setKeywords(null);
		}

		if (aMeta.getPrintDate() != null)
		{
			aFileMetadata.setLastPrinted(aSimpleDateFormatter.format(aMeta.getPrintDate().getTime()));
		}
		else
		{
			aFileMetadata.setLastPrinted(null);
		}

		aFileMetadata.setComment(aMeta.getPrintedBy());

		aFileMetadata.setTitle(aMeta.getTitle());

		aFileMetadata.setRevNumber(String.valueOf(aMeta.getEditingCycles()));		
		
		List<String> namesList = aMeta.getUserDefinedDataNames();
		
		if (namesList != null)
		{
			Map<String, String> wPropMap = aFileMetadata.getProperties();

			for(String name : namesList)
			{ 
				wPropMap.put(name, aMeta.getUserDefinedDataValue(name));
			}
			
			aFileMetadata.setProperties(wPropMap);
		}
	}
}
