/*
 * Hosts one settings page, chosen from a route string taken from the launching intent's data or
 * from saved state, and keeps the action-bar title, the registered fragment listeners and the
 * analytics screen name in step with whichever page is on top. Going back compares the
 * "single_tab" preference with the current workspace mode. If they differ, it asks for
 * confirmation, optionally offering a migration, before switching. A changed mode or a changed app
 * language makes the activity relaunch home and finish after a short delay. The static start
 * methods build the launching intent and log the opening.
 */
package com.solrozo.qcm.activities;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.dialogs.QcmDialogs;
import app.events2.ActivityTaskScheduler;
import app.events2.LinkHandler;
import app.licence.MigrateTask;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util.CommonUtils;
import app.util2.ScreenUtils;
import app.util2.StringUtils;

import app.callback.Callback2;
import callbacks.MenuListener;

import app.core.QuasatroApp;

import fragments.ProductPageBase;

import tasks.Task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.EditorSettingPage;
import com.solrozo.qcm.page.settings.MainSettingPage;
import com.solrozo.qcm.page.settings.PlayerSettingPage;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;
import com.solrozo.qcm.page.settings.WorkspaceSettingPage;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.utils.PayLoad;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SettingActivity extends AppCompatActivity {
    /**
     * Route used to pick the first page. It is read from the intent data on a fresh start and from
     * "settings_route" after recreation, so the same page is rebuilt.
     */
    String settingsRoute;
    private Menu optionsMenu;
    /**
     * ISO3 language code captured on first creation and carried through recreation, so
     * onBackPressed can tell whether the language changed while settings were open.
     */
    String initialLocale;
    /**
     * Set in onAttachFragment only for ProductPageBase or PreferenceFragmentCompat pages;
     * findTopFragment falls back to it when the fragment manager offers nothing usable.
     */
    Fragment currentFragment;
    /**
     * Posts the delayed title refresh after back navigation; onDestroy clears its pending
     * callbacks.
     */
    Handler handler = new Handler();

    /**
     * The iterators of ConcurrentLinkedQueue are weakly consistent, so a listener may be added or
     * removed while the queue is being walked during a notification without a
     * ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue<FragmentListener> fragmentListeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<MenuListener> menuListeners = new ConcurrentLinkedQueue<>();

    /**
     * Only an empty route, a route with no scheme, or one with the "settings" scheme is inspected.
     * Any other scheme keeps the path "/" and gives the main page, as does a parsed route whose
     * path is null.
     */
    private Fragment createFragment(String isSettingHome){
        Fragment fragment = null;
        String path = "/";
        if (!StringUtils.isEmpty(isSettingHome)){
            Uri uri = Uri.parse(isSettingHome);
            if (uri.getScheme() == null || "settings".equals(uri.getScheme())){
                path = uri.getPath();
                if (path == null) return new MainSettingPage();
                // Normalising to a trailing slash lets "/player" and "/player/" both become
                // "/player/" and match the same case below.
                if (!path.endsWith("/")){
                    path = path + "/";
                }
            }
        }

        // Unknown paths fall to MainSettingPage. The permissions route downgrades to
        // WorkspaceSettingPage when StorageAccessSettingPage.isAvailable() is false.
        switch (path){
            case "/player/":
                fragment = new PlayerSettingPage();
                break;
            case "/workspace/permissions/":
                fragment = StorageAccessSettingPage.isAvailable()?
                    new StorageAccessSettingPage(): new WorkspaceSettingPage();
                break;
            case "/workspace/":
                fragment = new WorkspaceSettingPage();
                break;
            default:fragment = new MainSettingPage();
        }
        return fragment;
    }


    /**
     * Exit path after a mode or language change. It starts home with a cleared task first, then
     * finishes this activity 800 ms later through QcmMaker's main-thread poster.
     */
    private void finishAfterDelay(){
        QcmMaker.launchHomeClearTask(this);
        QcmMaker.postOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 800);
    }

    /**
     * Returns true when no workspace mode has been stored yet, or when switching to SINGLE while
     * the "home"/"single_screen_set_up" onboarding is not marked done. A DUAL switch with a stored
     * mode is always false.
     */
    private boolean needsCharityOnboarding(QcmMaker.WorkspaceMode newMode){
        if (!QcmMaker.hasWorkspaceMode()){
            return true;
        }
        if (newMode == QcmMaker.WorkspaceMode.SINGLE) {

            return !OnBoardingManager.isDone("home", "single_screen_set_up");
        }
        return false;
    }

    /**
     * Does nothing for a null fragment or null resources, including no listener calls. Otherwise
     * it sets a title by page type, leaves the title unchanged for other types, notifies every
     * FragmentListener, and reports the page's simple class name to analytics. It is called from
     * both onAttachFragment and onResumeFragments, so listeners can hear about the same page more
     * than once.
     */
    private void applyFragmentTitle(Fragment fragment){
        if (fragment == null || getResources() == null){
            return;
        }
        if (fragment instanceof EditorSettingPage){
            setTitle(ResourceIds.title_editor_settings);
        }
        else if (fragment instanceof PlayerSettingPage){
            setTitle(ResourceIds.title_player_settings);
        }
        else if (fragment instanceof MainSettingPage){
            setTitle(ResourceIds.title_settings);
        }
        else if (fragment instanceof StorageAccessSettingPage){
            setTitle(ResourceIds.title_storage_access);
        }
        else if (fragment instanceof WorkspaceSettingPage){
            setTitle(ResourceIds.title_workspace_settings);
        }
        for (FragmentListener listener:fragmentListeners){
            listener.onFragmentChanged(fragment);
        }

        AnalyticsTracker analyticsTracker = QcmMaker.getAnalytics();
        if (analyticsTracker != null){
            analyticsTracker.setScreen(this, fragment.getClass().getSimpleName());
        }
    }

    /**
     * Shows a non-cancellable loading dialog that locks orientation and keeps the screen on, then
     * runs the engine registry migration. When the migration completes, it removes the dialog,
     * shows the result dialog and switches to SINGLE mode.
     */
    private void showImportPicker(){
        final ProgressDialogFragment dialog = ProgressDialogFragment.show(this, getString(ResourceIds.message_loading));
        dialog.setLockOrientation(true).keepScreenOn(true);
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        QcmMaker.getEngineRegistry().migrate(true).then(new Task.PromiseCallback<Task>() {
            @Override
            public void onPromise(Task promise) {
                // Only a dialog that is still on screen is cancelled.
                if (dialog.isShowingDialog()){
                    dialog.cancel2();
                }
                // The promise is cast to MigrateTask and its result to MigrationResult; any other
                // type would throw ClassCastException here.
                SettingActivity.this.showInfoDialog((MigrateTask.MigrationResult) ((MigrateTask)promise).getResult());
                // The mode is stored after the result dialog is shown; that dialog's button is
                // what finishes the activity.
                setWorkspaceMode(QcmMaker.WorkspaceMode.SINGLE);
            }
        });
    }

    /**
     * When onboarding is needed and the mode is SINGLE, the "single_screen_set_up" onboarding is
     * scheduled on HomeActivity once it is resumed, 1000 ms later, and its onPrepare clears three
     * onboarding flags so those screens replay. Any other mode clears the same three flags
     * immediately. In every case the new mode is then stored.
     */
    private void setWorkspaceMode(QcmMaker.WorkspaceMode newMode){

        if (needsCharityOnboarding(newMode)){
            if (newMode == QcmMaker.WorkspaceMode.SINGLE){
                final OnBoardingManager onboarding = OnBoardingManager.getInstance();
                ActivityTaskScheduler.scheduleCallbackDelayed(QcmMaker.getInstance2(), HomeActivity.class, new ActivityTaskScheduler.ActivityCallback() {
                    @Override
                    public void onRun(Activity activity, int state) {
                        onboarding.start((FragmentActivity) activity, "home", "single_screen_set_up", true, new OnboardingStep.OnboardingListener() {
                            @Override
                            public void onOnboardingStarted(OnboardingStep onboarding) {

                            }
                            @Override
                            public void onOnboardingFinished(OnboardingStep onboarding, int code, PayLoad payLoads) {

                            }

                            @Override
                            public void onPrepare(OnboardingStep onboarding) {
                                OnBoardingManager.clearDone("home", "welcome");
                                OnBoardingManager.clearDone("preview", "overview");
                                OnBoardingManager.clearDone("project_preview", "overview");
                            }

                            @Override
                            public void onPrepared(OnboardingStep onboarding) {

                            }
                        });
                    }
                }, ActivityTaskScheduler.RESUMED, 1000 );
            }
            else {
                OnBoardingManager.clearDone("home", "welcome");
                OnBoardingManager.clearDone("preview", "overview");
                OnBoardingManager.clearDone("project_preview", "overview");
            }
        }

        QcmMaker.setWorkspaceMode(newMode);
    }


    /**
     * The button listener ignores which button was pressed. It shows the onboarding hint toast
     * while SINGLE would still need onboarding, then takes the delayed-finish exit.
     */
    private void showInfoDialog(MigrateTask.MigrationResult result){
        QcmDialogs.createResultDialog(this, result, new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                if (SettingActivity.this.needsCharityOnboarding(QcmMaker.WorkspaceMode.SINGLE)){
                    ToastHelper.makeToast(SettingActivity.this, getString(ResourceIds.message_onboarding_hint), Toast.LENGTH_LONG).show();
                }
                finishAfterDelay();
            }
        });
    }

    /**
     * Returns true when a dialog was shown, in which case onBackPressed stops and the dialog's
     * callback completes the switch. Returns false when DialogHelper gave back null, and the
     * caller then applies the mode itself.
     */
    private boolean confirmModeChange(final boolean to_single){



        String[] buttons = new String[]{getString(ResourceIds.action_ok)};

        String msg = "";

        if (to_single){
            msg = getString(ResourceIds.message_switch_to_single);
        }
        else {
            msg = getString(ResourceIds.message_switch_to_dual) + " " + getString(ResourceIds.message_mode_change_notice);
        }


        // Leaving DUAL while the app-dir engine has content appends the migration count and
        // notice, joined with "<br/>" breaks, and replaces the single OK button with switch-mode
        // and migrate buttons.
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL && QuasatroApp.getAppDirEngine().hasContent()){
            msg += "<br/><br/>"+ getString(ResourceIds.message_migration_count, QcmMaker.getEngineRegistry().count())+"<br/><br/>"+getString(ResourceIds.message_mode_change_notice);
            buttons = new String[]{getString(ResourceIds.action_switch_mode), getString(ResourceIds.action_migrate)};
        }
        else if (needsCharityOnboarding(to_single?QcmMaker.WorkspaceMode.SINGLE: QcmMaker.WorkspaceMode.DUAL)){
            msg += "<br/><br/>"+ getString(ResourceIds.message_onboarding_hint);
        }

        MessageDialog dialog = DialogHelper.showCheckableDialog(
                false, "workspace_mode_changed", this, LayoutIds.ic_workspace_mode, getString(ResourceIds.title_workspace_mode),
                msg,
                getString(ResourceIds.label_remember_choice),  buttons, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        // Any result other than BUTTON_POSITIVE goes to the migration flow, which
                        // sets SINGLE itself when done. BUTTON_POSITIVE applies the requested mode
                        // and finishes after the delay.
                        if (result != DialogInterface.BUTTON_POSITIVE){
                            showImportPicker();
                        }
                        else {
                            setWorkspaceMode(to_single? QcmMaker.WorkspaceMode.SINGLE: QcmMaker.WorkspaceMode.DUAL);
                            if (result == DialogInterface.BUTTON_POSITIVE){
                                finishAfterDelay();
                            }
                        }
                    }
                });
        if (dialog != null){
            dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                @Override
                public void onLinkClicked(String link, LinkHandler.LinkInfo linkHandler, String url) {


                }

                @Override
                public void onLongClick(String url) {

                }
            });
        }

        return dialog != null;
    }


    /**
     * Holds the menu captured in onCreateOptionsMenu; it is null before that call.
     */
    public Menu getOptionsMenu(){
        return optionsMenu;
    }

    public Menu findTopMenu(){
        return getOptionsMenu();
    }

    public Fragment getCurrentFragment(){
        return currentFragment;
    }

    /**
     * Each registered MenuListener may change the menu in queue order before it is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (MenuListener listener:menuListeners){
            listener.onPrepareMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Returns the first attached fragment that is not a DialogFragment. Falls back to currentFragment
     * when the list is empty or none qualifies.
     */
    public Fragment findTopFragment(){
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (!fragments.isEmpty()){
            for (Fragment f:fragments){
                // DialogFragments are skipped so that a dialog over a page does not take over the
                // title or the back handling.
                if (!(f instanceof androidx.fragment.app.DialogFragment)){
                    return f;
                }
            }
        }
        return currentFragment;
    }


    /**
     * Example: the preference says single while the mode is DUAL, so confirmModeChange(true) runs.
     * If it showed a dialog, back stops here. If not, SINGLE is stored and, because recreateEngine
     * is true, the activity exits through finishAfterDelay. With no mode change, a different
     * language still forces that exit; otherwise the main page finishes and a subpage pops back.
     */
    @Override
    public void onBackPressed() {
        Fragment topFragment = findTopFragment();

        boolean recreateEngine = false;
        if (topFragment != null && (topFragment instanceof WorkspaceSettingPage || topFragment instanceof MainSettingPage)){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaulting to the current mode means an unset preference never counts as a change.
            boolean to_single = prefs.getBoolean("single_tab", QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE);
            if (to_single != (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE)){
                recreateEngine = true;

                if (confirmModeChange(to_single)){
                    return;
                }
                else {
                    setWorkspaceMode(to_single? QcmMaker.WorkspaceMode.SINGLE: QcmMaker.WorkspaceMode.DUAL);
                }
            }
        }
        // The language is checked on every back press, whatever page is on top.
        recreateEngine = recreateEngine || !Objects.equals(initialLocale, QcmMaker.getInstance2().getCurrentLocale().getISO3Language());


        if (recreateEngine){
            finishAfterDelay();
            return;
        }


        // The main page is the root, so back finishes the activity instead of popping a page.
        if (topFragment instanceof MainSettingPage){
            finish();
        }
        else {
            super.onBackPressed();

            // refresh the shown fragment once the back navigation has been applied
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the refresh when the activity is already going away.
                    if (isFinishing()) return;

                    // Re-runs the title, listener and analytics update for the page now on top
                    // once the pop has settled.
                    onResumeFragments();
                }
            }, 50);
        }
    }

    /**
     * The page is built from the route and replaced into the container even on recreation.
     * initialLocale is taken from saved state in that case, so a language change made earlier is
     * still detected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.toggleOrientationLock(this);

        setContentView(MenuIds.activity_settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        if (savedInstanceState != null){
            settingsRoute = savedInstanceState.getString("settings_route");
        }
        else {
            settingsRoute = getIntent().getDataString();
        }

        Fragment fragment = createFragment(settingsRoute);
        getSupportFragmentManager().beginTransaction().replace(StringIds.settings_container, fragment).commit();

        if (savedInstanceState == null){
            initialLocale = QcmMaker.getInstance2().getCurrentLocale().getISO3Language();
        }
        else   {
            initialLocale = savedInstanceState.getString("initial_locale_iso3");
        }
    }

    /**
     * The up button goes through onBackPressed so it gets the same mode and language checks; super
     * is still called afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending refresh so it never runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only ProductPageBase and PreferenceFragmentCompat fragments are remembered as currentFragment; every fragment
        // still updates the title.
        if (fragment instanceof ProductPageBase || fragment instanceof androidx.preference.PreferenceFragmentCompat ){
            currentFragment = fragment;
        }
        applyFragmentTitle(fragment);
    }

    /**
     * Refreshes the title and notifies listeners for the top page each time fragments resume.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Fragment topFragment = findTopFragment();
        if (topFragment != null){
            applyFragmentTitle(topFragment);

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The route is stored only when present, so restoration reads null otherwise and
        // createFragment falls back to the main page.
        outState.putString("initial_locale_iso3", initialLocale);
        if (settingsRoute != null){
            outState.putString("settings_route", settingsRoute);
        }
    }

    /**
     * Opens the main settings page, since a null route adds no intent data.
     */
    public static final void start(Context context){

        startRoute(context, null);
    }

    public static final void startRoute(Context context, final String sub_route){

        startRouteNewTask(context, sub_route, false);
    }


    public static final void startRouteNewTask(Context context, final String sub_route, boolean newTask){

        startRouteWithState(context, sub_route, newTask, null);
    }

    /**
     * SINGLE_TOP is always set. From an Activity without newTask, CLEAR_TOP is added; any other
     * context gets NEW_TASK, which Android requires when starting from a non-activity context. The
     * data URI is set only for a non-empty route. The opening is logged with the route and state,
     * and state is only supplied through this method.
     */
    public static final void startRouteWithState(Context context, final String sub_route, boolean newTask, String state){

        Intent intent = new Intent(context, SettingActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (context instanceof Activity && !newTask){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!StringUtils.isEmpty(sub_route)){
            intent.setData(Uri.parse(sub_route));
        }
        context.startActivity(intent);
        QcmMaker.getAnalytics().logSettingsOpened(sub_route, state);
    }


    /**
     * Delegates with weight -1; how weight orders listeners is decided by CommonUtils.addToQueue.
     */
    public boolean addFragmentListener(FragmentListener listener){
        return addFragmentListenerAt(listener, -1);
    }

    public boolean addFragmentListenerAt(FragmentListener listener, int weight){
        return CommonUtils.addToQueue(fragmentListeners, listener, true, weight);
    }

    public boolean addMenuListener(MenuListener listener){
        return addMenuListenerAt(listener, -1);
    }

    public boolean addMenuListenerAt(MenuListener listener, int weight){
        return CommonUtils.addToQueue(menuListeners, listener, true, weight);
    }

    /**
     * Returns whether the listener was present in the queue.
     */
    public boolean removeFragmentListener(FragmentListener listener){
        return fragmentListeners.remove(listener);
    }

    public boolean removeMenuListener(MenuListener listener){
        return menuListeners.remove(listener);
    }

    /**
     * Notified from applyFragmentTitle whenever a page is attached or fragments resume.
     */
    public interface FragmentListener {
        void onFragmentChanged(Fragment fragment);
    }

}
