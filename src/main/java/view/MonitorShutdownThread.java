package view;

import app.util.AppUtils;

import java.io.File;

/**
 * Stops the metadata tool, saves the exporter, stops the monitors created from Java, then deletes
 * monitor.key, in that order.
 */
final class
        MonitorShutdownThread
    extends
        Thread
{
    @Override public final
    void
        run()
    {
        // All steps share one try, so an exception in any step skips every later step, including
        // deletion of the monitor key.
        try
        {
            if( MetaCleanCL.exifTool != null )
            {
                MetaCleanCL.exifTool.stop();
            }

            if( MetaCleanCL.getExporter() != null )
            {
                MetaCleanCL.getExporter().save();
            }

            /**
             * Cuando se cierra la aplicacion, debemos cerrar todos los monitores
             * que fueron creados a partir de instancias de Java, para eso
             * primero validamos que exista la referencia al monitor,
             * luego lo detenemos.
             */
            if
                ( MetaCleanCL.directoryMonitor!= null && MetaCleanCL.directoryMonitor.scheduler != null )
            {
                System.out.println( "Detenemos Monitores creados por Java" );
                MetaCleanCL.directoryMonitor.scheduler.stop();
            }

            /**
             * Se borra la llave de monitor.
             */
            AppUtils.deleteFile (
                MetaCleanCL.license.installDir +
                File.separator +"activation" + File.separator +"monitor.key"
                );
        }
        catch( Exception e )
        {
            MetaCleanCL.logMessage(e.getMessage(), MetaCleanCL.bundle.getString("ScheduledTaskTitle"), 2);
        }
    }
}
