/*
 * Keeps a name-to-repository registry of editor snapshots behind one lazily created instance.
 * Handles wrap one registered repository and run delete, load and save as background tasks through
 * a shared executor, each returning a promise over that task. The executor receives arguments by
 * position, and each task reads them back from its TaskContext at the same indexes. A snapshot
 * records an editor's target URI, its questionnaire's Qcm list, two pending lists, metadata and
 * editor class name, and converts to and from JSON. A repository must be registered under a name
 * before getHandle can return a handle for it.
 */
package com.android.quasatro.core.app.editor;

import promise.Promise;

import app.util.TaskPromise;

import app.util2.StringUtils;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import background.BackgroundTask;

import tasks.TaskExecutor;

import json.JsonMapper;

import promise.BasePromise.TaskContext;

public class EditorSnapshotManager {

    static EditorSnapshotManager instance;

    private EditorSnapshotManager(){};

    /**
     * Creates the instance on the first call; every later call returns that same object, so all
     * callers share one registry.
     */
    public static EditorSnapshotManager getInstance() {
        if(instance == null)
            instance = new EditorSnapshotManager();
        return instance;
    }

    /**
     * Shared by every handle; task methods pass the repository at index 0 followed by the
     * task-specific arguments.
     */
    TaskExecutor logger = new TaskExecutor("EditorSnapshotManager");

    /**
     * Keys are repository names and values are SnapshotRepository objects; putting an existing
     * name again replaces the earlier repository.
     */
    HashMap snapshots = new HashMap();

    /**
     * Returns null until setDefaultRepository has been called.
     */
    public SnapshotHandle getDefaultHandle(){
        return getHandle("default_snapshot_repository");
    }

    public SnapshotRepository getRepository(String name){
        return (SnapshotRepository) snapshots.get(name);
    }

    /**
     * Null for an empty name or a name with no registered repository; otherwise a new handle on
     * each call, so handles never share their committed flag.
     */
    public SnapshotHandle getHandle(String name){
        if(StringUtils.isEmpty(name))
            return null;
        SnapshotRepository repos = getRepository(name);
        if(repos == null)
            return null;

        return new SnapshotHandle(repos);
    }

    public EditorSnapshotManager setDefaultRepository(SnapshotRepository repos){
        return registerRepository("default_snapshot_repository", repos);
    }

    /**
     * Returns this so registrations can be chained.
     */
    public EditorSnapshotManager registerRepository(String name, SnapshotRepository repos){
        snapshots.put(name, repos);
        return this;
    }

    public static class EditorSnapshot {

        /**
         * The questionnaire must be non-null; the signature is the string form of
         * ToolKits.computeSignature over the Qcm list, and the lists and bundle are kept as the
         * same references the caller passed.
         */
        public static EditorSnapshot create(String targetUri, Questionnaire pickedQuestionnaire, List pendingResPathsToAppendList, List pendingResPathsToDeleteList, Bundle editingMetaData, String editorName) {
            EditorSnapshot snapshot = new EditorSnapshot();
            snapshot.targetUri = targetUri;
            snapshot.zalmeRel = pickedQuestionnaire.getQcms();
            snapshot.pendingResPathToAppend = pendingResPathsToAppendList;
            snapshot.pendingResPathToDelete = pendingResPathsToDeleteList;
            snapshot.signature = "" + ToolKits.computeSignature(snapshot.zalmeRel);
            snapshot.editingMetaData = editingMetaData;
            snapshot.editorName = editorName;
            return snapshot;
        }

        private EditorSnapshot(){}

        /**
         * Null for a null editor or an editor with no file. The editor name is the canonical class
         * name, which Java gives as null for anonymous and local classes.
         */
        public static EditorSnapshot fromEditor(EditorContext editorContext) {
            if(editorContext != null && editorContext.getQcmFile() != null)
                return create(editorContext.getQcmFile()
                    .getUriString(), editorContext.getQcmFile().getQuestionnaire(), editorContext.getUserPasswordProviders(), editorContext.getOwnerPasswordProviders(), editorContext.getExtras(),editorContext.getClass().getCanonicalName());
            return null;
        }

        /**
         * Milliseconds since the epoch, taken when the object is constructed.
         */
        long createdAt = System.currentTimeMillis();

        List<String> pendingResPathToAppend;

        List<String> pendingResPathToDelete;

        String signature;

        Bundle editingMetaData;
        String editorName;
        List<Qcm> zalmeRel = new ArrayList<>();

        public Bundle getEditingMetaData() {
            return editingMetaData;
        }


        public List getZalmeRel() {
            return zalmeRel;
        }

        @Override
        public String toString() {
            return new JsonMapper().toJson(this);
        }

        /**
         * Reports 0 rather than failing when the Qcm list is null.
         */
        public int getQcmCount() {
            return zalmeRel != null ? zalmeRel.size() : 0;
        }

        public String getTargetUri() {
            return targetUri;
        }

        String targetUri;

        public static EditorSnapshot fromJson(String json){
            return new JsonMapper().fromJson(json, EditorSnapshot.class);
        }
    }

    /**
     * Callers pass the editor file's URI string as the key; a null from load is reported by
     * LoadSnapshotTask as not found, and false from delete makes DeleteSnapshotTask throw.
     */
    public interface SnapshotRepository {
        EditorSnapshot load(String questionnaireFileName);


        boolean delete(String questionnaireFileName);

        boolean exists2(String questionnaireFileName);

        boolean store(EditorSnapshot snapshot);

    }

    /**
     * Non-static, so its tasks run on the enclosing manager's shared executor; the key is a fresh
     * random UUID per handle.
     */
    public class SnapshotHandle {

        SnapshotRepository repository;
        String key;

        SnapshotHandle(SnapshotRepository repos) {
            this.repository = repos;
            this.key = UUID.randomUUID().toString();
        }

        /**
         * The URI is wrapped in a Callable, so the editor's file is read when the background task
         * runs, not when delete is called.
         */
        public Promise delete(EditorContext editorContext) {
            DeleteSnapshotTask task = new DeleteSnapshotTask();
            logger.execute(task, repository, (Callable<String>) () -> {return getEditorUri(editorContext);});
            return new TaskPromise(task);
        }

        /**
         * Expects the editor to have a file attached.
         */
        private static String getEditorUri(EditorContext editorContext) {
            return editorContext.getQcmFile().getUriString();
        }

        /**
         * Wraps the fixed URI in a Callable so DeleteSnapshotTask treats both delete paths the
         * same way.
         */
        public Promise deleteByUri(String uri) {
            DeleteSnapshotTask task = new DeleteSnapshotTask();
            logger.execute(task, repository, (Callable<String>) () -> {return identity(uri);});
            return new TaskPromise(task);
        }

        private static String identity(String uri) {
            return uri;
        }

        /**
         * Only sets the flag, so the result is always true.
         */
        public boolean commit() {
            committed = true;
            return committed;
        }

        private boolean committed = false;

        /**
         * Lets go of the repository once the editor is done with it; tasks already started keep
         * the repository they were given.
         */
        public void release() {
            repository = null;
            committed = false;
        }

        /**
         * Runs on the caller's thread, unlike the task-based methods; null when the editor has no
         * file, otherwise whatever the repository loads for the file URI.
         */
        public EditorSnapshot getSnapshot(EditorContext editor) {
            if(editor.getQcmFile() == null)
                return null;
            String targetUri = editor.getQcmFile().getUriString();
            return repository.load(targetUri);
        }


        /**
         * Passes the URI at index 1 and null at index 2, so LoadSnapshotTask finds a null editor
         * and falls back to the URI.
         */
        public Promise loadFromUri(String uri) {
            LoadSnapshotTask task = new LoadSnapshotTask();
            logger.execute(task, repository, uri, null);
            return new TaskPromise(task);
        }


        public Promise save(EditorContext editorContext) {
            return saveWithCheck(editorContext, true);
        }

        /**
         * With checkForEdition true the save fails unless the editor reports
         * isPermissionProtected; save always passes true.
         */
        public Promise saveWithCheck(EditorContext editorContext, boolean checkForEdition) {
            SaveSnapshotTask task = new SaveSnapshotTask();
            logger.execute(task, repository, editorContext, checkForEdition);
            return new TaskPromise(task);
        }
    }

    /**
     * Arguments are the repository at index 0 and a Callable giving the URI at index 1; a false
     * from delete becomes an IllegalArgumentException naming that URI.
     */
    private static class DeleteSnapshotTask extends BackgroundTask {
        @Override
        protected Void doInBackground(TaskContext taskContext) throws Exception {
            SnapshotRepository repository = taskContext.getArg(0);
            String targetUri = ((Callable<String>)taskContext.getArg(1)).call();
            if(!repository.delete(targetUri)) {
                throw new IllegalArgumentException("Unable to delete any snapshot attached to the current editor for file at uri : "+targetUri);
            }
            return null;
        }
    }

    private static class SaveSnapshotTask extends BackgroundTask {


        @Override
        protected EditorSnapshot doInBackground(TaskContext taskContext) {
            return createAndStore((SnapshotRepository)taskContext.getArg(0), (EditorContext)taskContext.getArg(1), taskContext.getBooleanArg(2));
        }

        /**
         * The snapshot is built first, so an editor with no file fails with the missing-file error
         * before the edit check runs; each failure reports through fail and returns null.
         */
        EditorSnapshot createAndStore(SnapshotRepository repository, EditorContext editorContext, boolean checkForEdition) {
            EditorSnapshot snapshot = EditorSnapshot.fromEditor(editorContext);
            if(snapshot == null) {
                fail(new IllegalStateException("No file is attached to the current editor."));
                return null;
            }
            if(checkForEdition && !editorContext.isPermissionProtected()) {
                fail(new IllegalStateException("No modification found on your work."));
                return null;
            }
            // the snapshot is returned whether or not the repository managed to store it
            repository.store(snapshot);
            return snapshot;

        }
    }

    /**
     * Throws when the repository returns null for the chosen URI, otherwise returns the loaded
     * snapshot.
     */
    private static class LoadSnapshotTask extends BackgroundTask {
        @Override
        protected EditorSnapshot doInBackground(TaskContext taskContext) {
            SnapshotRepository repository = taskContext.getArg(0);
            EditorContext editorContext = null;
            String targetUri = null;
            // an editor passed as third argument takes precedence over the uri
            if(taskContext.argCount() >= 3 && (editorContext = (EditorContext)taskContext.getArg(2)) != null)
                targetUri = editorContext.getQcmFile().getUriString();
            else
                targetUri = taskContext.getStringArg(1);
            EditorSnapshot snapshot = repository.load(targetUri);
            if(snapshot == null)
                throw new IllegalMonitorStateException("No snapshot found for the given edited file at uri : "+targetUri);
            return snapshot;
        }
    }

}
