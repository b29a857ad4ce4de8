/*
 * Stores each editor snapshot as a JSON text file in one directory, named by the hash code of the
 * snapshot's target uri. Load, delete, exists2 and store all resolve the same file through
 * fileFor. Failures in load and store are printed and returned as null or false rather than
 * thrown.
 */
package com.android.quasatro.core.app.editor;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.util2.FileUtils2;
import app.util2.StreamUtils;

public class FileSnapshotRepository implements EditorSnapshotManager.SnapshotRepository {

    File directory;

    public FileSnapshotRepository(File directory) {
        this.directory = directory;

    }

    // file names are derived from the hash code of the target uri
    private String hashName(String name){
        // For example, the uri "abc" has hash code 96354, so its file is named "96354". Distinct
        // uris with equal hash codes map to the same file, and a null name throws
        // NullPointerException.
        return ""+name.hashCode();
    }

    File fileFor(String uri) {
        return new File(directory, hashName(uri));
    }

    @Override
    public EditorSnapshotManager.EditorSnapshot load(String questionnaireFileName) {
        try {
            File file = fileFor(questionnaireFileName);
            // A missing file and a failed read or parse both return null.
            if(!file.exists())
                return null;
            String content = StreamUtils.readToString(new FileInputStream(file));
            EditorSnapshotManager.EditorSnapshot snapshot = EditorSnapshotManager.EditorSnapshot.fromJson(content);
            return snapshot;
        }catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }


    @Override
    public boolean delete(String questionnaireFileName) {
        File file = fileFor(questionnaireFileName);
        // File.delete returns false when the file is absent, so deleting a snapshot that does not
        // exist reports failure.
        boolean result = file.delete();
        Log.d("file_snapshot_cache", "removed : "+result+"->"+file.getAbsolutePath());
        return result;
    }

    @Override
    public boolean exists2(String questionnaireFileName) {
        return fileFor(questionnaireFileName).exists();
    }

    @Override
    public boolean store(EditorSnapshotManager.EditorSnapshot snapshot) {
        File file = fileFor(snapshot.getTargetUri());
        try {
            FileUtils2.writeTextFile(snapshot.toString(), file.getAbsolutePath());
            return true;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
