package app.qcm.editor;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.adapter.EditableItemAdapter;
import app.proposition.ui.SimplePropositionView;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.AudioPlayerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor page's proposition rows: a tap on a proposition's options view opens its menu. The
 * page is hosted alone, in an activity that gives it what the editor gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class QcmEditorFragmentTest {

    /** The host that a page is attached to: the edited file and the page's sound players. */
    public static class Host extends FragmentActivity implements AudioPlayerFactory, EditorContext {
        public static QcmFile file;

        @Override
        public MediaPlayer createPlayer(String uri) {
            return new MediaPlayer();
        }

        public boolean isPermissionProtected() { return false; }
        public EditorSnapshotManager.SnapshotHandle getDescriptor() { return null; }
        public List getOwnerPasswordProviders() { return null; }
        public QcmFile getQcmFile() { return file; }
        public List getUserPasswordProviders() { return null; }
        public com.quasatro.core.utils.Bundle getExtras() { return new com.quasatro.core.utils.Bundle(); }
    }

    /** The first shown view with the given id under the given view. */
    static View shown(View view, int id) {
        if (view.getId() == id && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    static boolean shownText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown())
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shownText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTapOnAPropositionsOptionsViewOpensItsMenu() throws Exception {
        Host.file = Quasatro.newQcmFile("file://" + folder.newFolder("project").getAbsolutePath() + "/");
        Qcm qcm = new Qcm(new Qcm.Question("Where is Lima?"));
        qcm.addProposition(new Qcm.Proposition("Peru", true));
        QcmEditorFragment page = new QcmEditorFragment();
        page.setQcm(qcm);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        View options = shown(host.getWindow().getDecorView(), R.id.menuLongPress);
        assertNotNull(options);
        options.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        assertTrue(Arrays.stream(windows.getViewRootNames())
                .anyMatch(name -> shownText(windows.getRootView(name), "Eval equals")));
    }

    @Test
    public void aMatchRowsOwnMenuButtonShowsAndOpensItsOptions() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SimplePropositionView view = new SimplePropositionView(host);
        List<String> opened = new ArrayList<>();
        view.setOnItemViewClickListener((v, holder, item, position) -> opened.add(item.getLabel()));
        View row = LayoutInflater.from(host).inflate(R.layout.proposition_checkable_item, null);
        EditableItemAdapter adapter = new EditableItemAdapter(R.layout.proposition_checkable_item) {
        };

        view.onBindViewHolder(adapter.new PropositionHolder(row), new Qcm.Proposition("Paris", true), 0);
        View menuButton = row.findViewById(R.id.menuButton);
        menuButton.performClick();

        assertEquals(View.VISIBLE, menuButton.getVisibility());
        assertEquals(Arrays.asList("Paris"), opened);
    }
}
