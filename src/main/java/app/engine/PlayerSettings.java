/*
 * Builds quiz player options, label text sizes, the replay mode and the auto-adapt flag from a
 * preference store. Each value is resolved through up to three layers: the user's stored key, a
 * "default_value_"-prefixed key, and an app resource. Some methods read only the last two layers
 * to give the default view, while buildQuizPlayerSettings, buildLabelTextSettings,
 * getReplayHandler and isAutoAdaptEnabled let the user key win. The isDefault* and *Changed
 * methods compare these two views, and hasAnyChangedSettings ORs the comparisons. savePreferences
 * writes user values under the same preferences name that getPreferences reads, and getInstance
 * returns a lazily created shared instance built on the context from QcmMaker.getInstance2().
 */
package app.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BaseBundle;

import app.resid.AnimIds;
import app.resid.DimenIds;

import app.dialogs.TestDialogBase;
import app.storage.PrefsHelper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;

import json.JsonMapper;
import app.storage.PreferenceStore;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Cette classe contient tous paramètres relatifs au Lecture du quiz
 * Assure la gestion et la récupération des paramètres
 */

public class PlayerSettings {
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    static  PlayerSettings instance;
    Context context;
    /**
     * Filled on the first getPreferences call; all reads and clearPreferences go through this one
     * object.
     */
    PreferenceStore preferences;

    PlayerSettings(Context context){
        this.context = context;
    }

    /**
     * Default layer only: the value under key prefixed with "default_value_", or what when that
     * entry is absent.
     */
    private boolean readDefaultBoolean(PreferenceStore store, String key, boolean what) {
        return store.getBoolean("default_value_" + key, what);
    }
    private int readDefaultInt(PreferenceStore store, String key, int what) {
        return store.getInt("default_value_" + key, what);
    }
    /**
     * The user's entry under key wins, else the "default_value_" entry, else what. For example,
     * with no "loop_question_media" entry but "default_value_loop_question_media" set to false,
     * the result is false whatever the resource holds.
     */
    private boolean readBoolean(PreferenceStore store, String key, boolean what) {
        return store.getBoolean(key, readDefaultBoolean(store, key, what));
    }

    private int readIntWithDefault(PreferenceStore store, String key, int what) {
        return store.getInt(key, readDefaultInt(store, key, what));
    }

    public static PlayerSettings getInstance() {
         if(instance ==null) {
             instance = new PlayerSettings(QcmMaker.getInstance2());
         }
         return instance;
    }

    /**
     * Compares the effective label sizes, always built from the instance's own context, against
     * the default sizes built from context.
     */
    public boolean hasCustomLabelSettings(Context context ){
        ExerciseActivity.ThemeStyle labelSettings = getLabelTextSettings();
        return !isDefaultLabelSettings(labelSettings,context);
    }

    public boolean isDefaultPlayerOptions(ExerciseActivity.ExerciseSettings settings, Context context){
        ExerciseActivity.ExerciseSettings defaultOptions = buildPlayerOptions(context);
        // A null settings is reported as not default.
        if(settings == null){
            return  false;
        }
        BaseBundle defaultBundle = defaultOptions.toBundle();
        BaseBundle settingsBundle = settings.toBundle();
        // Only keys of the compared bundle are walked, so a key held only by the default bundle is
        // never checked. A key missing from the default bundle compares against null.
        for(String key:settingsBundle.keySet()){
            if( !Objects.equals( settingsBundle.get( key ), defaultBundle.get( key ) ) ){
                return  false;
            }
        }
        return  true;
    }

    /**
     * Same key-by-key comparison as isDefaultPlayerOptions, applied to label sizes built from the
     * default layer.
     */
    public boolean isDefaultLabelSettings(ExerciseActivity.ThemeStyle settings, Context context){
        ExerciseActivity.ThemeStyle  defaultSettings = buildLabelSettings(context);
        if(settings == null){
            return  false;
        }
        BaseBundle defaultBundle = defaultSettings.toBundle();
        BaseBundle settingsBundle = settings.toBundle();
        for(String key:settingsBundle.keySet()){
            if(!Objects.equals(settingsBundle.get(key), defaultBundle.get(key))){
                return  false;
            }
        }
        return  true;
    }

    /**
     * Checks the user key only; a "default_value_" entry does not count.
     */
    public boolean hasPreference(String key){
        return this.getPreferences().contains(key);
    }

    /**
     * Removing a user key makes later reads fall back to its "default_value_" entry, then to the
     * resource.
     */
    public void clearPreferences(String...keys){
        PrefsHelper store = getPreferences();
        for(String key: keys){
            store.remove(key);
        }
    }
    public boolean isAutoAdaptEnabled() {
        return isAutoAdaptEnabled(null);
    }

    /**
     * A null context falls back to the one given at construction. The resource value is the last
     * fallback.
     */
    public boolean isAutoAdaptEnabled(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        PreferenceStore store = getPreferences();
        return readBoolean(store, "player_auto_adapt_to_quiz_language", resources.getBoolean(app.resid.DimenIds.player_auto_adapt_to_quiz_language));
    }

    public void savePreferences(Map varOptions) {
        this.savePreferences(varOptions, true);
    }

    /**
     * Writes every non-null entry as a user value through one editor. With update false, keys
     * already stored are left untouched. A null or empty map writes nothing.
     */
    public void savePreferences(Map varOptions, boolean update) {
        if (varOptions !=null ){
            if(!varOptions.isEmpty()) {
                // Opened under the same name that getPreferences passes to QcmMaker, so values
                // written here form the user layer those reads see.
                SharedPreferences prefs = this.context.getSharedPreferences(this.context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                Set<Map.Entry>  entries = varOptions.entrySet();
                for( Map.Entry entry:entries){
                    // Checks stored values, not edits queued earlier in this loop.
                    if(!update && prefs.contains((String)entry.getKey())){
                            continue;
                    }
                    Object value= entry.getValue();
                    // Null values are skipped, so they neither store nor remove anything.
                    if(value== null){
                        continue;
                    }
                    // Tests whether the value's class is a supertype of the listed type. A String
                    // matches here, while other CharSequence classes fall through to the JSON
                    // branch.
                    if(value.getClass().isAssignableFrom(CharSequence.class) || value.getClass().isAssignableFrom(String.class) ){
                        edit.putString((String) entry.getKey(), value.toString());
                    } else if(value.getClass().isAssignableFrom(Float.class) || value.getClass().isAssignableFrom(Float.TYPE) || value.getClass().isAssignableFrom(Double.class) || value.getClass().isAssignableFrom(Double.TYPE)){
                        // Doubles are narrowed to float because this branch stores floats; for
                        // example, 0.1d is saved as 0.1f.
                        edit.putFloat((String) entry.getKey(), ((Number) value).floatValue());
                    } else if(value.getClass().isAssignableFrom(Long.class) || value.getClass().isAssignableFrom(Long.TYPE)){
                        edit.putLong((String) entry.getKey(), (Long)value);
                    } else if(value.getClass().isAssignableFrom(Boolean.class) || value.getClass().isAssignableFrom(Boolean.TYPE)){
                        edit.putBoolean((String) entry.getKey(), (Boolean)value);
                    } else if(value.getClass().isAssignableFrom(Integer.class) || value.getClass().isAssignableFrom(Integer.TYPE)){
                        edit.putInt((String) entry.getKey(), (Integer)value);
                    } else {
                        // Any other type, such as a Short or a collection, is stored as its JSON
                        // text.
                        String jsonText = new JsonMapper().toJson(value);
                        edit.putString((String) entry.getKey(), jsonText);
                    }
                }
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, reporting no failure.
                edit.apply();
            }
        }
    }

    /**
     * Reads only the "default_value_" layer and resources, checking the flags in a fixed order.
     * The first true flag wins: with mixed false and both advanced and simple true, the result is
     * ADVANCED. All three false gives NONE.
     */
    public TestDialogBase.ExecutionMode getReplayHandlerDefault(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        PreferenceStore store = getPreferences();

        if( readDefaultBoolean(store, "replay_handler_mixed", resources.getBoolean(  app.resid.DimenIds.replay_handler_mixed)  )){
            return  TestDialogBase.ExecutionMode.ADAPTIVELY;
        }
        if( readDefaultBoolean(store, "replay_handler_advanced", resources.getBoolean(app.resid.DimenIds.replay_handler_advanced)   )){
            return  TestDialogBase.ExecutionMode.ADVANCED;
        }
        if(readDefaultBoolean(store, "replay_handler_simple", resources.getBoolean( app.resid.DimenIds.replay_handler_simple)  )){
            return TestDialogBase.ExecutionMode.SIMPLE;
        }
        return  TestDialogBase.ExecutionMode.NONE;
    }


    public ExerciseActivity.ExerciseSettings getPlayerOptions() {
        return buildPlayerOptions(context);
    }

    /**
     * Default-layer counterpart of buildQuizPlayerSettings. Each option reads only its
     * "default_value_" key and resource.
     */
    public ExerciseActivity.ExerciseSettings buildPlayerOptions(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        PreferenceStore store = getPreferences();

        QuizActivity.PlayerSettings.SettingsBuilder builder = new QuizActivity.PlayerSettings.SettingsBuilder();
        builder.setAnswerAutoSubmit(readDefaultBoolean(store, "player_answer_auto_submission", resources.getBoolean(DimenIds.player_answer_auto_submission)));
        builder.setSwipeToNext(readDefaultBoolean(store, "player_gesture_swipe_to_move_next", resources.getBoolean(DimenIds.player_gesture_swipe_to_move_next)));
        builder.setTouchToPause(readDefaultBoolean(store, "player_gesture_auto_swipe_pause_on_touch", resources.getBoolean(DimenIds.player_gesture_auto_swipe_pause_on_touch)));
         // Uses the same flag values as buildQuizPlayerSettings. A false setting disables the
         // feature, and a true one leaves the builder as it is.
         if(!readDefaultBoolean(store, "player_sound_auto_play", resources.getBoolean(DimenIds.player_sound_auto_play))) {
            builder.disableAutoPlay(16);
        }
        if(!readDefaultBoolean(store, "loop_question_media", resources.getBoolean(DimenIds.loop_question_media))){
            builder.disable(32);
        }
        if( !readDefaultBoolean(store, "allow_ambience_sound_auto_play_on_starting", resources.getBoolean(  DimenIds.allow_ambience_sound_auto_play_on_starting)) ){
            builder.disable(1);
        }
        if( !readDefaultBoolean(store, "player_page_auto_swipe", resources.getBoolean(DimenIds.player_page_auto_swipe)) ){
            builder.disableAutoSwipe();
        }
        return  builder.build();
    }

    public ExerciseActivity.ThemeStyle getLabelSettings() {
        return this.buildLabelSettings(null);
    }

    /**
     * Sets every size, each from its "default_value_" key or else its integer resource.
     */
    public ExerciseActivity.ThemeStyle buildLabelSettings(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        QuizActivity.QuizState.StateBuilder builder = new QuizActivity.QuizState.StateBuilder();
        PreferenceStore store = getPreferences();
        builder.setMaxQuestionTextSize(readDefaultInt(store, "player_max_question_label_text_size", resources.getInteger(AnimIds.player_max_question_label_text_size)));
        builder.setMinQuestionTextSize(readDefaultInt(store, "player_min_question_label_text_size", resources.getInteger(AnimIds.player_min_question_label_text_size)));
        builder.setAnswerProposalsTextSize(readDefaultInt(store, "player_answer_proposals_label_text_size", resources.getInteger(AnimIds.player_answer_proposals_label_text_size)));
        builder.setCommentTextSize(readDefaultInt(store, "player_comment_label_text_size", resources.getInteger(AnimIds.player_comment_label_text_size)));
        return builder.build();
    }

    /**
     * Default-layer value of the auto-adapt flag, while isAutoAdaptEnabled lets the user key win.
     */
    public boolean readAutoAdapt(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        return  readDefaultBoolean(getPreferences(),"player_auto_adapt_to_quiz_language", resources.getBoolean(  app.resid.DimenIds.player_auto_adapt_to_quiz_language));
    }


    public TestDialogBase.ExecutionMode getReplayHandler(){
        return getReplayHandler(null);
    }

    /**
     * Same priority order as getReplayHandlerDefault, but each flag lets a stored user value
     * override its default.
     */
    public TestDialogBase.ExecutionMode getReplayHandler(Context context){
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        PreferenceStore store = getPreferences();

        if( readBoolean(store, "replay_handler_mixed", resources.getBoolean(  app.resid.DimenIds.replay_handler_mixed)  )){
            return  TestDialogBase.ExecutionMode.ADAPTIVELY;
        }
        if( readBoolean(store, "replay_handler_advanced", resources.getBoolean(app.resid.DimenIds.replay_handler_advanced)   )){
            return  TestDialogBase.ExecutionMode.ADVANCED;
        }
        if(readBoolean(store, "replay_handler_simple", resources.getBoolean( app.resid.DimenIds.replay_handler_simple)  )){
            return TestDialogBase.ExecutionMode.SIMPLE;
        }
        return  TestDialogBase.ExecutionMode.NONE;
    }

    public String getPreviewQuizId() {
        // Null when no preview quiz id is stored.
        return getPreferences().getStringOrDefault("player_quiz_to_use_for_preview", null);
    }


    public QuizActivity.PlayerSettings getQuizPlayerSettings() {
        // Always uses the instance's context, never a caller's.
        return buildQuizPlayerSettings(this.context);
    }


    /**
     * Each option goes through readBoolean, so user entries override the default layer.
     */
    public QuizActivity.PlayerSettings buildQuizPlayerSettings(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        PreferenceStore store = getPreferences();

        QuizActivity.PlayerSettings.SettingsBuilder builder = new QuizActivity.PlayerSettings.SettingsBuilder();
        builder.setAnswerAutoSubmit(readBoolean(store, "player_answer_auto_submission", resources.getBoolean(DimenIds.player_answer_auto_submission)));
        builder.setSwipeToNext(readBoolean(store, "player_gesture_swipe_to_move_next", resources.getBoolean(DimenIds.player_gesture_swipe_to_move_next)));
        builder.setTouchToPause(readBoolean(store, "player_gesture_auto_swipe_pause_on_touch", resources.getBoolean(DimenIds.player_gesture_auto_swipe_pause_on_touch)));
        if( !readBoolean(store, "player_sound_auto_play", resources.getBoolean(DimenIds.player_sound_auto_play)) ){
            builder.disableAutoPlay(16);
        }
        if( !readBoolean(store, "loop_question_media", resources.getBoolean(DimenIds.loop_question_media))){
            builder.disable(32);
        }
        if(!readBoolean(store, "allow_ambience_sound_auto_play_on_starting", resources.getBoolean(DimenIds.allow_ambience_sound_auto_play_on_starting))){
            builder.disable(1);
        }
        if(!readBoolean(store, "player_page_auto_swipe", resources.getBoolean(DimenIds.player_page_auto_swipe))){
            builder.disableAutoSwipe();
        }
        return  builder.build();
    }

    public QuizActivity.QuizState getLabelTextSettings() {
        return buildLabelTextSettings(context);
    }

    public QuizActivity.QuizState buildLabelTextSettings(Context context) {
        if(context == null){
            context = this.context;
        }
        Resources resources = context.getResources();
        QuizActivity.QuizState.StateBuilder builder = new QuizActivity.QuizState.StateBuilder();
        PreferenceStore store = getPreferences();
        // A size is set only when its user key is stored. Sizes with no user key are left to the
        // builder's own values, not to the default layer.
        if(store.contains("player_max_question_label_text_size")){
            builder.setMaxQuestionTextSize(readIntWithDefault(store, "player_max_question_label_text_size", resources.getInteger(AnimIds.player_max_question_label_text_size)));
        }
        if(store.contains("player_min_question_label_text_size")){
            builder.setMinQuestionTextSize(readIntWithDefault(store, "player_min_question_label_text_size", resources.getInteger(AnimIds.player_min_question_label_text_size)));
        }

        if(store.contains("player_answer_proposals_label_text_size")){
            builder.setAnswerProposalsTextSize(readIntWithDefault(store, "player_answer_proposals_label_text_size", resources.getInteger(AnimIds.player_answer_proposals_label_text_size)));
        }
        if(store.contains("player_comment_label_text_size")){
            builder.setCommentTextSize(readIntWithDefault(store, "player_comment_label_text_size", resources.getInteger(AnimIds.player_comment_label_text_size)));
        }
        return builder.build();
    }


    /**
     * Opened once under the package name plus "_preferences", then reused for every read.
     */
    public PreferenceStore getPreferences() {
        if(preferences ==null) {
            preferences = QcmMaker.getInstance2().getPreferenceStore(context.getPackageName() + "_preferences");
        }
        return preferences;
    }

    /**
     * True when the effective auto-adapt flag differs from its default-layer value.
     */
    public boolean isAutoAdaptChanged(Context context) {
        return isAutoAdaptEnabled(context) != readAutoAdapt(context);
    }

    public boolean hasChangedSettings(){
        return  hasAnyChangedSettings(null);
    }


    /**
     * ORs the four checks in this order and stops at the first true one. In each check a null
     * context falls back to the instance's own.
     */
    public boolean hasAnyChangedSettings(Context context){
        return  isPlayerOptionsChanged(context) || hasCustomLabelSettings(context) || isAutoAdaptChanged(context) || isReplayHandlerChanged(context);
    }

    public boolean isReplayHandlerChanged(Context context){
        return  getReplayHandler(context)!=getReplayHandlerDefault(context);
    }
    /**
     * The current options always come from the instance's context; context is used only for the
     * default side.
     */
    public boolean isPlayerOptionsChanged(Context context){
        return !isDefaultPlayerOptions(getQuizPlayerSettings(), context);
    }

}
