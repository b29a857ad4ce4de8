package app.zalmerel;

import static app.zalmerel.StartToHomeTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.PreviewLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeAndPreviewerTest {

    static HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        RecyclerView list = home.findViewById(R.id.root_view);
        idleUntil(() -> list.getChildCount() > 0);
        return home;
    }

    static boolean shows(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    @Test
    public void homeRowsShowTheQuizTitlesOfTheWorkspace() throws InterruptedException {
        HomeActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.root_view);
        View row = list.getChildAt(0);
        TextView title = row.findViewById(R.id.textTitle);
        assertEquals("Demo", title.getText().toString());
        assertTrue(shows(list) && shows(row) && shows(title));
        assertTrue(shows(row.findViewById(R.id.buttonAction)));
    }

    @Test
    public void previewerShowsTheQuizTitleAndQuestionCount() throws InterruptedException {
        HomeActivity home = startHome();
        QPackage demo = ((PackageListFragment) home.getFragment(0)).getPackageAdapter().getItem(0);
        assertTrue(PreviewLauncher.preview(home, demo));
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, started[0]).setup().get();
        TextView title = previewer.findViewById(R.id.title);
        RecyclerView properties = previewer.findViewById(R.id.properties);
        idleUntil(() -> properties.getChildCount() > 0 && title.getText().length() > 0);
        assertEquals("Demo", title.getText().toString());
        assertTrue(shows(title));
        View countRow = properties.getChildAt(0);
        assertEquals(previewer.getString(R.string.total_question_count),
                ((TextView) countRow.findViewById(R.id.propertyName)).getText().toString());
        TextView count = countRow.findViewById(R.id.propertyValue);
        assertEquals("2", count.getText().toString());
        assertTrue(shows(properties) && shows(count));
    }

    static Intent startedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    @Test
    public void aRowsPlayButtonStartsThePlayer() throws InterruptedException {
        HomeActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.root_view);
        assertTrue(list.getChildAt(0).findViewById(R.id.buttonAction).performClick());
        assertEquals(ExerciseActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void thePreviewersPlayCardStartsThePlayer() throws InterruptedException {
        HomeActivity home = startHome();
        QPackage demo = ((PackageListFragment) home.getFragment(0)).getPackageAdapter().getItem(0);
        assertTrue(PreviewLauncher.preview(home, demo));
        PreviewerActivity previewer = Robolectric.buildActivity(PreviewerActivity.class, startedActivity()).setup().get();
        TextView play = previewer.findViewById(R.id.config);
        idleUntil(() -> play.getText().length() > 0);
        assertTrue(play.performClick());
        assertEquals(ExerciseActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void mySpaceOpensWithItsProjectsTab() throws InterruptedException {
        QcmMaker.applyWorkspaceMode(QcmMaker.WorkspaceMode.DUAL, true);
        Intent intent = QcmMaker.getHomeIntent(RuntimeEnvironment.getApplication());
        MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class, intent).setup().get();
        Menu menu = ((Toolbar) space.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.cycle_disposition).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.cycle_disposition, 0));
        space.getViewPager().setCurrentItem(1);
        idleUntil(() -> space.getFragment(1).getView() != null && shows(space.getFragment(1).getView()));
        assertTrue(space.getFragment(1) instanceof ProjectListFragment);
        assertTrue(shows(space.getFragment(1).getView()));
    }

    @Test
    public void theQcmFilesScreenLogsHowManyFilesItShows() throws InterruptedException {
        HomeActivity home = startHome();
        QcmFileActivity.start(home, ((PackageListFragment) home.getFragment(0)).getPackageAdapter().getItem(0));
        QcmFileActivity files = Robolectric.buildActivity(QcmFileActivity.class, startedActivity()).setup().get();
        Bundle[] focus = new Bundle[1];
        idleUntil(() -> {
            for (Bundle event : FirebaseAnalytics.getInstance(files).getLoggedEvents())
                if ("qcm_file_page_focus".equals(event.getString("name"))) focus[0] = event.getBundle("params");
            return focus[0] != null;
        });
        assertTrue(focus[0] != null && focus[0].containsKey("content_length"));
    }
}
