/*
 * Lazily created singleton that lists stored projects and hands out migration, save, import and
 * backup tasks built by one MigrationTaskFactory. listProjects and countProjects read the
 * "projects" directory under the app's files dir. recoverProjects and loadProjects attach a
 * callback that records the task's final status, the version code and the time in preferences
 * through saveMigrationState. importPackages attaches a success callback that adds each saved
 * package to the app-dir engine. getInstance is not synchronized.
 */
package app.engine;

import promise.Promise;

import app.core.QuasatroApp;
import com.android.quasatro.core.memories.FileCache;
import app.licence.BatchTask;
import app.licence.BroadcastTask;
import app.licence.MigrateTask;
import app.licence.MigrationTaskFactory;
import app.licence.SaveTask;
import app.storage.PrefsHelper;

import android.content.Context;
import android.net.Uri;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ProjectRepository {


	static ProjectRepository instance;
	MigrationTaskFactory taskRunner;
	public ProjectRepository(){
		taskRunner = new MigrationTaskFactory();
	}
	public static ProjectRepository getInstance() {
		if(instance == null){
			instance = new ProjectRepository();
		}
		return instance;
	}

	public MigrationTaskFactory getTaskRunner() {
		return taskRunner;
	}

	/**
	 * Counts every entry in the directory, project or not; returns 0 when listFiles gives null, as
	 * for a missing directory.
	 */
	public int countProjects() {
		Context context = QcmMaker.getInstance2();
		FileCache fileCache = FileCache.fromDirectory(context, new File(context.getFilesDir(), "projects"));
		File dir = fileCache.getDirectory();
		File[] files = dir.listFiles();
		return files!=null?files.length:0;
	}

	public List listProjects(){
		Context context = QcmMaker.getInstance2();
		FileCache fileCache = FileCache.fromDirectory(context, new File(context.getFilesDir(), "projects"));
		File dir = fileCache.getDirectory();
		File[] files = dir.listFiles();
		if(files!=null){
			List<File> fileList = Arrays.asList(files);
			// most recently modified first
			Collections.sort(fileList, new Comparator<File>() {
				long lastDiff = -1;
				@Override
				public int compare(File lhs, File rhs) {
					lastDiff = (rhs.lastModified()-lhs.lastModified());
					return lastDiff < 0 ? -1 : (lastDiff == 0 ? 0 : (lastDiff > 0 ? 1 : 0));
				}
			});

			List result = new ArrayList();
			for(File file:fileList){
				try {
					String uri = file.getAbsolutePath()+"/";
					if(!uri.startsWith("file://"))uri = "file://"+uri;
					result.add(Quasatro.read(uri));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}
		return new ArrayList();
	}

	/**
	 * Overwrites the previous record; the version code written is always 159.
	 */
	public void saveMigrationState(int state) {
		PrefsHelper store = QuasatroApp.getStorage("MigrationManager");
		store.putInt("last_migration_finish_state", state);
		store.putInt("last_migration_version_code", 159);
		store.putLong("last_migration_finish_time", System.currentTimeMillis());
	}



	/**
	 * Exports every project the memory engine holds into the "recovered" directory.
	 */
	public BatchTask recoverProjects(BatchTask.BatchListener justExtractedListener) {
		final BatchTask task = getTaskRunner().createExportTask(new Callable<List<QPackage>>() {
			@Override
			public List<QPackage> call() throws Exception {
				return new ArrayList<QPackage>(QuasatroApp.getMemoryEngine().getAllProjects());
			}
		}, FileCache.fromName(QcmMaker.getInstance2(), "recovered").getDirectory().getAbsolutePath(), justExtractedListener);
		task.addCallback(new Promise.PromiseCallback<Promise>() {
			@Override
			public void onPromise(Promise promise) {
				// The status falls back to 111 when the task finished without a result.
				int state = 111;
				if (task.getResult() != null) {
					state = task.getResult().getStatus();
				}
				saveMigrationState(state);
			}
		});
		return task;
	}
	public BroadcastTask loadProjectsAsync(){

		// Lists the user engine's projects through the factory's delete task.
		return getTaskRunner().createDeleteTask(new Callable<List<QPackage>>() {
			@Override
			public List<QPackage> call() throws Exception {
				return QuasatroApp.getUserEngine().listProjects(true);
			}
		});
	}

	public SaveTask loadProjects(int mode) {

		// Copies the app-dir projects into a new list for the save task.
		final SaveTask task = getTaskRunner().createSaveTask(mode, new Callable<List<QPackage>>() {
			@Override
			public List<QPackage> call() throws Exception {
				List saveFiles = new ArrayList();
				List<QProject> files = QuasatroApp.getAppDirEngine().getProjects();
				for (QProject file : files) {
					saveFiles.add(file);
				}
				return saveFiles;
			}
		});

		task.addCallback(new Promise.PromiseCallback<Promise>() {
			@Override
			public void onPromise(Promise promise) {
				int state = 111;
				if (task.getResult() != null) {
					state = task.getResult().getStatus();
				}
				saveMigrationState(state);
			}
		});

		return task;
	}

	public SaveTask importPackages(int mode, final QPackage... packages) {


		SaveTask task = getTaskRunner().createSaveTask(mode, new Callable<List<QPackage>>() {
			@Override
			public List<QPackage> call() throws Exception {
				return Arrays.asList(packages);
			}
		});

		// The success callback is attached only when the factory returns a task; a null task is
		// returned as is.
		if (task != null) {
			task.onSuccess(new Promise.PromiseCallback<SaveTask.SaveResult>() {
				@Override
				public void onPromise(SaveTask.SaveResult saveResult) {
					List<QPackage> files = saveResult.getFiles();

					for (QPackage file : files) {
						QuasatroApp.getAppDirEngine().add(file);
					}
				}
			});

		}

		return task;

	}

	public MigrateTask backupProjects() {
		return createBackup(true);
	}

	public MigrateTask createBackup(boolean saveToStorage) {
		// The timestamp uses hyphens instead of colons, so the name holds only characters that are
		// valid in file names.
		String name = "migration-" + new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss").format(new Date());
		Uri uri;
		// Uri-based storage gets a child URI; otherwise a child file with a trailing slash is
		// turned into a file URI.
		if (QcmMaker.getDataStorage().isUriBased()) {
			uri = QcmMaker.getDataStorage().getChildUri(name);
		} else {
			uri = Uri.fromFile(QcmMaker.getDataStorage().getChildFile(name + "/"));
		}
		return getTaskRunner().createMigrateTask(uri, saveToStorage);
	}
}
