/*
 * Migrates every project file known to the engine registry, either in place or into a destination
 * folder, and records the outcome of each file in a MigrationResult. The destination is a local
 * file URI or a document tree URI; it is checked and created before any file is touched, and any
 * other URI aborts with an exception. Each file is then migrated by the build engine, optionally
 * deleted afterwards, and a state of 31 is sent after each file. The task resolves with the
 * result, which getMigrationResult also returns while the task runs.
 */
package app.licence;

import app.task.WorkerTask;

import app.core.QuasatroApp;

import app.util.DocumentFileUtils;
import app.util.FileUtils2;

import promise.BasePromise.TaskContext;

import android.net.Uri;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrateTask extends WorkerTask
{

    MigrationResult result=new MigrationResult();
    @Override
    protected void execute(TaskContext taskContext) {
        final Uri destinationFolder=taskContext.get(0);
        final boolean deleteOldProject=taskContext.getBoolean(1);
        final QcmMaker maker=QcmMaker.getInstance2();
        // Validation happens before the loop, so a bad destination fails the task with no file
        // migrated.
        if(destinationFolder !=null){
            if(FileUtils2.isLocalFileUri(destinationFolder)){
                final File folder=new File(destinationFolder.getPath());
                if(folder.exists()&&!folder.isDirectory())
                    throw new IllegalArgumentException("The given file is not a directory: "+folder.getAbsolutePath());
                if(!folder.exists())
                    folder.mkdirs();
            }
            else if(DocumentFileUtils.isTreeUri(destinationFolder)){
                // For a tree URI, missing folders are created, and the task stops if that fails.
                if(!DocumentFileUtils.exists(maker,destinationFolder))
                    if(!DocumentFileUtils.ensureParentDirectories(maker,destinationFolder))
                        throw new IllegalArgumentException("Unable neither to found nor to create the destination directory to save the migrated quiz files");
            }
            else throw new IllegalArgumentException("The submitted destination uri is neither a valid ioFile directory not a TreeDocumentUri");
        }
        List<QcmFile> files= QcmMaker.getEngineRegistry().getFiles();
        // An empty or missing registry list is an error, not an empty result.
        if(files==null||files.isEmpty())
            throw new  IllegalStateException("There is no project to migrate");
        for(QcmFile file:files)
        {
            try {
                // A null destination means each file is migrated where it is.
                if(destinationFolder ==null)
                    QuasatroApp.getBuildEngine().migrate(file,false);
                else{

                    String fileName=file.getName();
                    // The extension check ignores case: "Quiz" becomes "Quiz.qcm", while
                    // "quiz.QCM" is kept.
                    if(!fileName.toLowerCase().endsWith(".qcm"))
                        fileName+=".qcm";
                    String fixedFile=null;



                    if(FileUtils2.isLocalFileUri(destinationFolder)){
                        final File folder=new File(destinationFolder.getPath());
                        final File target=new File(folder,fileName);
                        fixedFile="file://"+target.getAbsolutePath();
                    }
                    else fixedFile= DocumentFileUtils.childDocumentUri(destinationFolder,fileName).toString();

                    QuasatroApp.getBuildEngine().migrateTo(file,fixedFile,false);
                }
                result.addSuccess(file);
                // The old project is deleted only after a successful migration, and a delete error
                // is recorded as a failure for that file.
                if(deleteOldProject)
                    file.delete();
            } catch (Exception e) {
                // A failure is recorded and the loop goes on with the next file.
                result.addFailure(file,e);
            }
            notifyState(31);
        }
        resolve(result);
    }

    public MigrationResult getMigrationResult() {
        return result;
    }

    public static class MigrationResult
    {
        List<QcmFile> files=new ArrayList<>();
        /**
         * Keyed by the file's URI string, so two failures for the same URI count as one error.
         */
        HashMap<String,Exception> errors=new HashMap<>();
        public int getErrorCount() {
            return errors.size();
        }

        public int getTotalCount() {
            return files.size();
        }

        public int getSuccessCount() {
            // Example: 5 files with 2 errors give 3 successes.
            return getTotalCount()-errors.size();
        }

        public boolean hasErrors()
        {return !errors.isEmpty();}

        public boolean allFailed() {
            // Requires at least one error, so an empty result is not counted as all failed.
            return hasErrors()&&files.size()==errors.size();
        }

        void addFailure(QcmFile file, Exception Exception) {
            files.add(file);
            errors.put(file.getUriString(),Exception);
        }

        void addSuccess(QcmFile file) {
            files.add(file);
        }
    }
}
