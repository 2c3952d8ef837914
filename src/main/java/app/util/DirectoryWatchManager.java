package app.util;

import java.io.UnsupportedEncodingException;
import java.util.Timer;

import app.exiftool.WatchDirectoryMonitor;
import app.model.FileMetadata;
import metadata.sync.MetadataLogSender;
import view.MetaCleanCL;

/*
 * Directory Watch Manager
 * 
 */
public class DirectoryWatchManager {
	// -- Variables globales
	private FileMetadata metadata;
	/**
	 * Each row holds [0] directory, [1] option, [2] recursive, [3] action and [4] signed-PDF flag.
	 * Columns 2 and 3 must be non-null for every row with a directory, and column 4 too when no
	 * metadata is passed.
	 */
	private String[][] watchConfig = null;

	// Clase que implementa los servicios de monitoreo
	public WatchDirectoryMonitor monitor0 = null;
	public WatchDirectoryMonitor monitor1 = null;
	public WatchDirectoryMonitor monitor2 = null;
	public WatchDirectoryMonitor monitor3 = null;
	public WatchDirectoryMonitor monitor4 = null;

	// Clase que implementa los servicios de monitoreo alternativos
	public DirectoryWatcher dirWatcher0 = null;
	public DirectoryWatcher dirWatcher1 = null;
	public DirectoryWatcher dirWatcher2 = null;
	public DirectoryWatcher dirWatcher3 = null;
	public DirectoryWatcher dirWatcher4 = null;

	// Clase que implementa los threads para los servicios de monitoreo
	public Thread thread0 = null;
	public Thread thread1 = null;
	public Thread thread2 = null;
	public Thread thread3 = null;
	public Thread thread4 = null;

	// Monitores creados por Java que se detienen al cerrar la aplicación
	public DirectoryWatchManager scheduler = null;

	// Clase que implementa el servicios de envío de logs a Dashboard
	private MetadataLogSender logSender = null;

	/**
	 * Directory Watch Manager
	 */
	public DirectoryWatchManager(String[][] config, FileMetadata metadata)
			throws UnsupportedEncodingException, InterruptedException {
		// Inicializar Objetos
		String dir = null;
		String option = null;
		String recursive = "false";
		String action = null;

		// Inicializar Metadata
		this.metadata = metadata;

		// Inicializar Watch Config
		this.watchConfig = config;

		// Verificar estado de la licencia
		if (MetaCleanCL.license.isBlocked() && MetaCleanCL.license.isAllowDelete()) {

			// Salir
			return;
			
		} else {
			// This is reached only when the license is not both blocked and allow-delete;
			// otherwise the constructor returns with nothing started. A single directory on a
			// non-local drive also returns before any watcher, log sender or activation task
			// starts.
			for (int a = 0; a < this.watchConfig.length; a++) {
				// Verificar si directorio contiene volumen externo
				if ((this.watchConfig[a][0] != null) && !this.watchConfig[a][0].trim().isEmpty()) {
					if (AppUtils.isLocalDrive(this.watchConfig[a][0].trim()) == false) {
						MetaCleanCL.logMessage("--------------------------------------------------------------------------------------------------------------------------------", MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
						MetaCleanCL.logMessage(MetaCleanCL.bundle.getString("watchDirVolumenesExternos"),
								MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
						MetaCleanCL.logMessage("--------------------------------------------------------------------------------------------------------------------------------", MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);
						// Salir en caso de error
						return;

					}
				}
			}
		}

		// DEBUG
		System.out.println("---------------------------------------------------------------");
		System.out.println(MetaCleanCL.bundle.getString("salirProcesoWatchDirectory"));
		System.out.println("---------------------------------------------------------------");

		// Recorrer configuracion de directorios de watch
		for (int i = 0; i < this.watchConfig.length; i++) {
			// Verificar si el directorio está vacío
			if ((this.watchConfig[i][0] != null) && !this.watchConfig[i][0].trim().isEmpty()) {

				// Verificar si ExifTool está listo
				if (AppUtils.isExifToolReady() == false) {

					// Verificar directorio
					String msgDir = AppUtils.checkDirectory(this.watchConfig[i][0].trim());
					// A blank message means the directory check passed. The one-second wait
					// happens once per row, and the watcher below starts whether or not ExifTool
					// became ready.
					if (msgDir.isEmpty() == false)
						MetaCleanCL.logMessage(msgDir, MetaCleanCL.bundle.getString("tituloVentanaGuardando"), 0);

					// Aguardar un segundo
					Thread.sleep(1000L);

				}

				// En caso de ser mas de un directorio configurado para realizar watch directory. se lanza un servicio para cada uno

				// Get Monitor Settings
				dir = this.watchConfig[i][0].trim();
				option = this.watchConfig[i][1];
				// This is a substring test: any value containing 'yes' in any case enables
				// recursion, and everything else gives "false".
				recursive = (this.watchConfig[i][2].trim().toLowerCase().contains("yes")) ? "true" : "false";
				action = this.watchConfig[i][3].trim().toLowerCase();

				// -- Verdadero si ningún directorio anterior tiene la misma acción
				boolean isLastAction = false;

				// This tests the argument, not the field. With no metadata passed, every row
				// reloads this.metadata from its own action, and 'yes' in column 4 sets
				// cleanSignedPdf to false.
				if (metadata == null) {
					// Inicializar Metadata
					this.metadata = MetaCleanCL.loadMetadataTemplate(this.watchConfig[i][3].trim());
					// Indicador tomado de la quinta columna de configuración (proteger los PDF firmados)
					this.metadata.setCleanSignedPdf(!this.watchConfig[i][4].trim().toLowerCase().contains("yes"));
				}

				if (MetaCleanCL.license.getDashboardUrl() != null && MetaCleanCL.license.getDashboardUrl().length() > 8) {
					if (action.equals("remove") == false) {

						// Recorrer los directorios anteriores para saber si alguno ya tiene
						// este tipo de cleaning
						isLastAction = true;
						// Earlier rows count even when their directory is blank. Example: actions
						// clean, remove, clean give true, false, false.
						for (int x = i - 1; x >= 0; x--)
							if (this.watchConfig[x][3] != null)
								if (this.watchConfig[x][3].trim().toLowerCase().equals(action)) {
									// Un directorio anterior ya tiene esta acción
									isLastAction = false;
									break;
								}
					}
				}

				// Iniciar Servicio de Watcher Directory
				try {

					// Verificar si existe servicios para el Thread
					switch (i) {

						// Only rows 0 to 4 have a case, so a sixth directory or later starts
						// nothing. isAllowOut selects DirectoryWatcher, which does not receive
						// isLastAction.
						case 0:
							if (MetaCleanCL.license.isAllowOut()) {
								// Crear nuevo Directory Watcher
								this.dirWatcher0 = new DirectoryWatcher(dir, recursive, option, action, this.metadata);
								this.thread0 = new Thread(this.dirWatcher0);
								// Asignar Ejecución
								this.thread0.start();
							} else {
								// Crear nuevo Watch Directory Monitor Instance
								this.monitor0 = new WatchDirectoryMonitor(dir, recursive, option, action, this.metadata, isLastAction);
								this.thread0 = new Thread(this.monitor0);
								// Asignar Ejecución
								this.thread0.start();
							}
							break;
						case 1:
							if (MetaCleanCL.license.isAllowOut()) {
								// Crear nuevo Directory Watcher
								this.dirWatcher1 = new DirectoryWatcher(dir, recursive, option, action, this.metadata);
								this.thread1 = new Thread(this.dirWatcher1);
								// Asignar Ejecución
								this.thread1.start();
							} else {
								// Crear nuevo Watch Directory Monitor Instance
								this.monitor1 = new WatchDirectoryMonitor(dir, recursive, option, action, this.metadata, isLastAction);
								this.thread1 = new Thread(this.monitor1);
								// Asignar Ejecución
								this.thread1.start();
							}
							break;
						case 2:
							if (MetaCleanCL.license.isAllowOut()) {
								// Crear nuevo Directory Watcher
								this.dirWatcher2 = new DirectoryWatcher(dir, recursive, option, action, this.metadata);
								this.thread2 = new Thread(this.dirWatcher2);
								// Asignar Ejecución
								this.thread2.start();
							} else {
								// Crear nuevo Watch Directory Monitor Instance
								this.monitor2 = new WatchDirectoryMonitor(dir, recursive, option, action, this.metadata, isLastAction);
								this.thread2 = new Thread(this.monitor2);
								// Asignar Ejecución
								this.thread2.start();
							}
							break;
						case 3:
							if (MetaCleanCL.license.isAllowOut()) {
								// Crear nuevo Directory Watcher
								this.dirWatcher3 = new DirectoryWatcher(dir, recursive, option, action, this.metadata);
								this.thread3 = new Thread(this.dirWatcher3);
								// Asignar Ejecución
								this.thread3.start();
							} else {
								// Crear nuevo Watch Directory Monitor Instance
								this.monitor3 = new WatchDirectoryMonitor(dir, recursive, option, action, this.metadata, isLastAction);
								this.thread3 = new Thread(this.monitor3);
								// Asignar Ejecución
								this.thread3.start();
							}
							break;
						case 4:
							if (MetaCleanCL.license.isAllowOut()) {
								// Crear nuevo Directory Watcher
								this.dirWatcher4 = new DirectoryWatcher(dir, recursive, option, action, this.metadata);
								this.thread4 = new Thread(this.dirWatcher4);
								// Asignar Ejecución
								this.thread4.start();
							} else {
								// Crear nuevo Watch Directory Monitor Instance
								this.monitor4 = new WatchDirectoryMonitor(dir, recursive, option, action, this.metadata, isLastAction);
								this.thread4 = new Thread(this.monitor4);
								// Asignar Ejecución
								this.thread4.start();
							}
							break;
					}

				} catch (Exception e) {
					// A failed start is only printed, and later rows still start.
					System.out.println("Excepcion ocurrida al iniciar el monitor para el directorio: " + dir + " :::: " + e.getMessage());
				}

			}
		}

		// Verificar si existe servicio de envío de metadata logs
		if (MetaCleanCL.license.getDashboardUrl() != null && MetaCleanCL.license.getDashboardUrl().length() > 8)
		{
			if(this.logSender != null) {

				// Verificar si exuste servicio activo de envío de logs y Cancelar servicio de envío de Logs existente
				if (this.logSender.timer != null) {
					this.logSender.timer.cancel();
					this.logSender.timer.purge();
				}

			}
			// Crear servicio de logs
			this.logSender = new MetadataLogSender(5L, MetaCleanCL.license.getLogInterval());
		}

		// After this the activation task is scheduled: first run after 10 seconds, then every 180
		// seconds. No reference to its Timer is kept.
		this.scheduler = this;

		// Iniciar ActivationKeyTask
		new Timer().schedule(new ActivationKeyTask(this), 10000L, 180000L);

	}

	/**
	 * Detiene los monitores de directorios y los procesos externos que los atienden.
	 */
	public final void stop() {
		// Only DirectoryWatcher instances receive stop(); WatchDirectoryMonitor threads are not
		// signalled here.
		for (DirectoryWatcher watcher : new DirectoryWatcher[] {dirWatcher0, dirWatcher1, dirWatcher2, dirWatcher3, dirWatcher4}) {
			if (watcher != null) {
				watcher.stop();
			}
		}
		// cancel() lets a running task finish but schedules no further runs.
		if (logSender != null && logSender.timer != null) {
			logSender.timer.cancel();
		}
		// This asks every descendant process of this JVM to terminate, not only those a watcher
		// started, and destroy() does not wait for them to exit.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
	}
}
