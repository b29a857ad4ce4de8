/*
 * Copies a bundled demo quiz into the user's workspace on a background task and records the demo
 * version it installed. create runs initDemo, which starts a copy only under these conditions:
 * storage access is held, the stored version is below 8, and either no version was ever stored or
 * Demo.qcm is already in the qcm-files cache folder. getDemoTask picks a document-provider copy or
 * a plain file copy, depending on all-files access, and schedules it under one fixed task name.
 * Both kinds of task register the written file with the user engine and store version 8.
 */
package app.engine;

import android.net.Uri;

import tasks.Executor;
import promise.Promise;
import app.core.QuasatroApp;
import app.document.DocumentInfo;
import app.io.StreamCopier;
import app.resid.ArrayIds;
import tasks.TaskManager;
import com.android.quasatro.core.memories.FileCache;
import app.task.WorkerTask;
import app.util.DocumentFileUtils;
import app.util.PermissionUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

 public class DemoFileDeployer
{
	/**
	 * Stays 2 when no copy is started. Once a started copy settles, the callback sets it to 1, or
	 * to 0 if the promise was cancelled.
	 */
	int demoState;
	QcmMaker maker;
	TaskManager taskManager;

	private DemoFileDeployer(QcmMaker instance){
		this.maker=instance;
		this.taskManager=new TaskManager();
	}
	public static final DemoFileDeployer create(QcmMaker instance){
		DemoFileDeployer deployer = new DemoFileDeployer(instance);
		deployer.initDemo();
		return deployer;
	}
	/* The demo file is deployed when its version code is outdated and
	either this is a fresh install (version code -1) or a demo file already exists
	 */
	private void initDemo(){
		// deploy the Demo file if necessary
		this.demoState =2;
		if(PermissionUtils.hasStorageAccess(maker) && needsDemoUpgrade() && (isFreshInstall() || hasDemoFile())){
			getDemoTask().addCallback(new Promise.PromiseCallback() {
				public void applyResult( Promise promise) {
					demoState=!promise.isCancelled()? 1:0;
				}

				@Override
				public void onPromise(Object o) {
					applyResult((Promise) o);
				}
			});
		}
	}
	private boolean hasDemoFile(){
		return FileCache.forSubdirectory(maker, "qcm-files")
				.getFile("Demo.qcm").exists();
	}
	private boolean isFreshInstall(){
		int demoVersion=this.maker.getPreferenceStore()
				.getInt("last_know_demo_version", -1);
		return demoVersion ==-1;
	}
	/**
	 * The default here is 0 rather than -1, so a missing key also counts as outdated (0 < 8). A
	 * stored value of 8 or more stops any redeploy.
	 */
	private boolean needsDemoUpgrade(){
		int demoVersion=this.maker.getPreferenceStore()
				.getInt("last_know_demo_version", 0);
		return demoVersion <8;
	}
	public DemoTask getDemoTask(){
		DemoTask demoTask = QcmMaker.getDataStorage().lacksAllFilesAccess()
				? new SafDemoTask() :
				new FileDemoTask();
		// If scheduling under the fixed name fails, the task already holding that name is looked
		// up. A DemoTask is returned as is. Anything else is cancelled, and scheduling is tried
		// again by recursion.
		try {
			this.taskManager.getExecutor().executeNamed("d9f890ee-677e-4d72-895d-f84813d5e150",demoTask);
		} catch (Executor.ExecutorException e) {
			e.printStackTrace();
			Promise promise = this.taskManager.getExecutor().getTask("d9f890ee-677e-4d72-895d-f84813d5e150");
			if(promise instanceof DemoTask){
				return (DemoTask)promise;
			}
			promise.cancel();
			return getDemoTask();
		}
		return demoTask;
	}
	public DemoTask deployDemo(){
		return getDemoTask();
	}
	public DemoTask createDefaultPackage(){
		return getDemoTask();
	}
	public boolean isDeploying(){
		return isDemoLoaded();
	}
	public boolean isDemoLoaded(){
		return this.taskManager.getExecutor().isRunning("d9f890ee-677e-4d72-895d-f84813d5e150");
	}
	public boolean isDemoPackage(QPackage qPackage){
		return qPackage !=null && "d9f890ee-677e-4d72-895d-f84813d5e150".equals(qPackage.getSummary().getId());
	}
	public boolean isDemoId(String id){
		return ("d9f890ee-677e-4d72-895d-f84813d5e150").equals(id);
	}
	public abstract class DemoTask extends WorkerTask{

	}
	public class SafDemoTask extends DemoTask{
		@Override
		protected void execute(Promise.TaskContext context) throws IOException {
			// Creates Demo.qcm in the workspace through the document provider and opens it with
			// mode "rwt", so an existing document is truncated before the copy. A missing
			// workspace or a failed create throws before the version preference is written, so the
			// stored version stays unchanged.
			QcmMaker maker = DemoFileDeployer.this.maker;
			Uri targetUri = QcmMaker.getDataStorage().getWorkspaceUri();
			if(targetUri == null) {
				throw new IllegalArgumentException("There is no workspace directory to deploy the demo file");
			}
			DocumentInfo documentInfo = DocumentFileUtils.createFile(maker, targetUri, "Demo.qcm");
			if(documentInfo == null){
				throw new IllegalStateException("Unable to create the destination document file at uri: "+targetUri);
			}
			targetUri=documentInfo.getUri();
			OutputStream outputStream= maker.getContentResolver().openOutputStream(targetUri,"rwt");
			try {
				InputStream inputStream=maker.getResources().openRawResource(ArrayIds.demo);
				try {
					StreamCopier.copy(inputStream,outputStream,4096);
				} finally {
					inputStream.close();
				}
			} finally {
				outputStream.close();
			}
			QuasatroApp.getUserEngine().registerUri(targetUri);
			maker.getPreferenceStore()
					.putInt("last_know_demo_version",8);

			this.resolve(targetUri);
		}
	}
	public class FileDemoTask extends DemoTask{
		@Override
		protected void execute(Promise.TaskContext context)
				throws IOException {
			QcmMaker maker = DemoFileDeployer.this.maker;
			File target = FileCache.forDirectory(DemoFileDeployer.this.maker,
					QcmMaker.getDataStorage()
							.getChildFile("qcm-files"))
					.getFile("Demo.qcm");
			// When the target lies under the app's cache directory, an analytics no-sdcard event
			// is logged, and the copy still goes ahead.
			if (target.getAbsolutePath()
					.contains(DemoFileDeployer.this.maker.getCacheDir().getAbsolutePath())) {
				AnalyticsTracker.getInstance(DemoFileDeployer.this.maker).logNoSdcard();
			}
			InputStream inputStream=maker.getResources()
					.openRawResource(ArrayIds.demo);
			try {
				OutputStream outputStream = new FileOutputStream(target);
				try {
					StreamCopier.copy(inputStream,outputStream,4096);
				} finally {
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}
			QuasatroApp.getUserEngine().registerFile(target);
			maker.getPreferenceStore()
					.putInt("last_know_demo_version",8);
			this.resolve(Uri.parse("file://"+target.getAbsolutePath()));

		}
	}
}
