package app.zalmerel;

import static app.zalmerel.StartToHomeTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.core.QPackageManager;
import app.core.QuasatroApp;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QcmFile;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    public void deletingOneOfTwoCopiesOfAQuizShowsTheOtherInItsRowInMySpace() throws Exception {
        QcmMaker.applyWorkspaceMode(QcmMaker.WorkspaceMode.DUAL, true);
        QPackageManager engine = QuasatroApp.getUserEngine();
        File rome = new File(QcmMaker.getDataStorage().getWorkspaceFile(), "rome.qcm");
        File copy = new File(rome.getParentFile(), "rome-copy.qcm");
        String romeUri = WorkspaceFilesTest.quiz(rome, "Rome"), copyUri = "file://" + copy.getAbsolutePath();
        Files.copy(rome.toPath(), copy.toPath());
        MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class,
                QcmMaker.getHomeIntent(RuntimeEnvironment.getApplication())).setup().get();
        QcmPackagesFragment page = (QcmPackagesFragment) space.getFragment(0);
        idleUntil(() -> page.getAdapter() != null && page.getAdapter().getItemCount() > 0);
        engine.importPackage(romeUri);
        idleUntil(() -> page.getAdapter().indexOfUri(romeUri) >= 0);
        // the copy, with the same id, takes the quiz's row
        engine.importPackage(copyUri);
        idleUntil(() -> page.getAdapter().indexOfUri(copyUri) >= 0);
        int row = page.getAdapter().indexOfUri(copyUri);
        assertTrue(engine.deletePackage(page.getAdapter().getItem(row)));
        idleUntil(() -> page.getAdapter().indexOfUri(romeUri) >= 0);
        assertEquals(row, page.getAdapter().indexOfUri(romeUri));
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

    // A quiz of the workspace, which the home lists through the storage's documents provider.
    static void quiz(String name, String title, Subject subject) throws Exception {
        QcmFile file = Quasatro.read(WorkspaceFilesTest.quiz(new File(QcmMaker.getDataStorage().getWorkspaceFile(), name), title));
        file.getSummary().setSubject(subject);
        file.save();
    }

    static List<String> shownTitles(PackageListFragment page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.getPackageAdapter().getItemCount(); i++)
            titles.add(page.getPackageAdapter().getItem(i).getSummary().getTitle());
        return titles;
    }

    @Test
    public void aDrawerSubjectFiltersTheHomeListAndAllSubjectsBringsThemBack() throws Exception {
        host.ExternalStorageDocuments.install();
        quiz("peru.qcm", "Peru", new Subject("geography", "Geography"));
        quiz("sums.qcm", "Sums", new Subject("mathematics", "Mathematics"));
        HomeActivity home = startHome();
        PackageListFragment page = (PackageListFragment) home.getFragment(0);
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigationView)).getMenu();
        Menu subjects = drawer.findItem(R.id.navSubjectsMenu).getSubMenu();
        MenuItem[] geography = new MenuItem[1];
        idleUntil(() -> {
            for (int i = 0; i < subjects.size(); i++)
                if ("Geography (1)".equals(subjects.getItem(i).getTitle().toString())) geography[0] = subjects.getItem(i);
            return geography[0] != null && shownTitles(page).size() == 3;
        });
        assertTrue(drawer.performIdentifierAction(geography[0].getItemId(), 0));
        assertEquals(List.of("Peru"), shownTitles(page));
        assertTrue(drawer.performIdentifierAction(0, 0));
        assertTrue(shownTitles(page).containsAll(List.of("Peru", "Sums")));
    }

    @Test
    public void theWorkspaceItemIsHiddenOnTheSingleWorkspaceHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        assertFalse(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_workspace).isVisible());
    }

    @Test
    public void aRowsMenuViewOpensItsItemMenuOnTheHomeAndOnTheQcmFilesScreen() throws InterruptedException {
        HomeActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.root_view);
        assertTrue(list.getChildAt(0).findViewById(R.id.label_list_item_format_txtview).performClick());
        PopupWindow homeMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(homeMenu != null && homeMenu.isShowing());
        QcmFileActivity.start(home, ((PackageListFragment) home.getFragment(0)).getPackageAdapter().getItem(0));
        QcmFileActivity files = Robolectric.buildActivity(QcmFileActivity.class, startedActivity()).setup().get();
        RecyclerView rows = files.findViewById(R.id.success);
        idleUntil(() -> rows.getChildCount() > 0);
        assertTrue(rows.getChildAt(0).findViewById(R.id.label_list_item_format_txtview).performClick());
        PopupWindow filesMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(filesMenu != homeMenu && filesMenu.isShowing());
    }

    @Test
    public void aRowsCountBadgeOpensTheQcmFilesScreenOnThePackagesTwoFiles() throws Exception {
        host.ExternalStorageDocuments.install();
        quiz("peru.qcm", "Peru", null);
        File workspace = QcmMaker.getDataStorage().getWorkspaceFile();
        Files.copy(new File(workspace, "peru.qcm").toPath(), new File(workspace, "peru copy.qcm").toPath());
        HomeActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.root_view);
        View[] badge = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if ("Peru".equals(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText().toString()))
                    badge[0] = list.getChildAt(i).findViewById(R.id.footer);
            return badge[0] != null && badge[0].isShown();
        });
        assertEquals("2", ((TextView) badge[0].findViewById(R.id.textCount)).getText().toString());
        assertTrue(badge[0].performClick());
        QcmFileActivity files = Robolectric.buildActivity(QcmFileActivity.class, startedActivity()).setup().get();
        RecyclerView rows = files.findViewById(R.id.success);
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals(2, rows.getChildCount());
    }
}
