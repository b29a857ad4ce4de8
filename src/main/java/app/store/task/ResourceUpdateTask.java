/*
 * Stores, replaces or removes one media resource of a Qcm entity and keeps the editor's two path
 * lists in step with it. execute reads, by position, the context, the editor, a (Qcm, entity)
 * pair, the source uri and the resource part. addResource then publishes a resource_added event
 * and goes on only if publishing returns true. storeResource either deletes the resource, records
 * a remote reference, or copies a content or file stream into the package, and returns the stored
 * path or null.
 */
package app.store.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.android.quasatro.core.app.editor.EditorContext;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import background.BackgroundTask;
import app.events2.EventBus;
import app.qcm.ui.MediaUtils;
import app.util2.StringUtils;
import promise.Promise;

public class ResourceUpdateTask extends BackgroundTask<String> {

    Context context;
    Qcm qcm;

    EditorContext editor;


    /**
     * Moves the path from the user list to the owner list, whose paths QuestionnaireLoadTask
     * deletes on save by default. Returns true only when the path was newly added to the owner
     * list.
     */
    private boolean markUsed(String path) {
        List<String> list = editor.getUserPasswordProviders();
        list.remove(path);
        if (!StringUtils.isEmpty(path)) {
            List<String> idxs = editor.getOwnerPasswordProviders();
            if (!idxs.contains(path)) {
                idxs.add(path);
                return true;
            }
        }
        return false;
    }

    private Qcm getQcm() {
        return qcm;
    }

    private QcmFile.ResEditor findEntityResEditor(Qcm.QcmEntity entity) {
        QcmFile.QcmResEditor qcmResEditor = getResEditor();
        if (qcmResEditor == null)
            return null;
        return qcmResEditor.getEntityResEditor(entity);
    }

    private String computeEntityPath(Qcm.QcmEntity entity, String part, String extra) {
        return MediaUtils.generateEntityName(getQcm(), entity, part, extra);
    }

    @Nullable
    private QcmFile.QcmResEditor getResEditor() {
        // The res editor is chosen by the Qcm's position in getZalmeRel. A Qcm that is not in that
        // list yields null, and addResource then returns null without storing anything.
        int qIdx = editor.getQcmFile().getZalmeRel().indexOf(getQcm());

        if (qIdx < 0)
            return null;

        return editor.getQcmFile().getQcmResEditor(qIdx);
    }

    private String addResource(Qcm.QcmEntity entity, @Nullable String extra, String uri) throws IOException {
        if (EventBus.getInstance().publish("resource_added", this, entity, extra, uri)) {
            QcmFile.ResEditor resEditor = findEntityResEditor(entity);
            if (resEditor == null)
                return null;
            String path = storeResource(resEditor, computeEntityPath(entity, extra, uri), extra, uri);
            // This also runs after a removal, when the returned path is null.
            entity.notifyUpdated();
            return path;
        }
        return null;
    }

    private String storeResource(QcmFile.ResEditor editor, String path, String extra, String uri) throws IOException {

        boolean wasNew;

        if (uri == null) {
            // A null uri removes the resource of the given type
            String resPath = editor.deleteByType(extra);
            if (resPath != null)
                markUsed(resPath);
            return null;
        } else {

            // These prefixes are stored as references through set(extra, uri), without copying
            // bytes. For example, if the part already maps to the same https uri, wasNew is false
            // and only unmarkUsed runs.
            boolean urlSrc = uri.startsWith("http://")
                    || uri.startsWith("https://")
                    || uri.startsWith("res/")
                    || uri.startsWith("base64://");

            if (urlSrc) {
                String src = editor.getUriMap().get(extra);

                wasNew = !Objects.equals(src, uri);

                uri = editor.set(extra, uri);
            } else if (uri.startsWith(ContentResolver.SCHEME_CONTENT)) {
                Uri contentUri = Uri.parse(uri);
                wasNew = !editor.getResEntry(extra, path).exists();

                try (InputStream in = context.getContentResolver().openInputStream(contentUri)) {
                    uri = editor.set(extra, in, path);
                }
            } else {
                File file = DirectoryFileIoInterface.resolveFile(uri);
                wasNew = !editor.getResEntry(extra, path).exists();
                try (FileInputStream in = new FileInputStream(file)) {
                    uri = editor.set(extra, in, path);
                }
            }
        }


        // uri now holds the value returned by set, so both lists track the stored path rather than
        // the source.
        if (wasNew) {
            markAdded(uri);
        }

        // Removing the stored path from the owner list keeps it from being deleted at the next
        // save.
        unmarkUsed(uri);


        return uri;
    }

    private boolean unmarkUsed(String path) {
        List<String> list = editor.getOwnerPasswordProviders();
        return list.remove(path);
    }

    private boolean markAdded(String path) {
        List<String> list = editor.getUserPasswordProviders();
        list.remove(path);
        if (!StringUtils.isEmpty(path)) {
            List<String> addList = editor.getUserPasswordProviders();
            if (!addList.contains(path)) {
                addList.add(path);
                return true;
            }
        }
        return false;
    }

    @Override
    protected String execute(Promise.TaskContext ctx) throws IOException {
        this.context = (Context) ctx.get(0);
        this.editor = (EditorContext) ctx.get(1);
        Pair<Qcm, Qcm.QcmEntity> pair = (Pair<Qcm, Qcm.QcmEntity>) ctx.get(2);
        String rid = (String) ctx.get(3);
        String part = (String) ctx.get(4);

        this.qcm = pair.first;

        return addResource(pair.second, part, rid);
    }
}
