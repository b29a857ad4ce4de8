/*
 * Shows one exercise page: the question text, image and sound, an input view picked from the
 * question type, and a correction area for the first comment. onAttach collects host collaborators
 * from the attaching context by interface. onCreate decides whether the Qcm is valid and picks the
 * layout, then onViewCreated finds the views, builds the input view through createInputView, fills
 * the question with onShowQuestion and applies the theme. onPageShown and onPageHidden track
 * visibility and, while a test runs, the time spent on the page. enterCorrectionMode locks input
 * and fills the comment area through prepareCorrection. Every pageNumber-based lookup goes through
 * the host's exercise provider on each call.
 */
package app.page;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import core.AudioPlayerFactory;
import exercise.ExerciseBoard;
import common.ExerciseClickListener;
import exercise.ExerciseInput;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import common.ExerciserHolder;
import promise.Promise;

import app.dialog.ContentDialog;
import app.dialog.ImageViewer;

import app.page.BaseFragment;

import app.adapter.PropositionAdapter;
import app.core.QuasatroApp;
import codec.ValueDecoder;
import app.events2.ImageLoader;
import app.events2.LinkHandler;
import app.exercise.callbacks.ExerciseStateProvider;
import app.exercise.callbacks.ExerciseViewProvider;
import app.exercise.callbacks.PackageProvider;
import app.exercise.callbacks.SpeechController;
import app.exercise.callbacks.ValueFilter;
import app.media.MediaController;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.DefaultPromise;
import app.util.QcmValidator;
import app.util2.DeviceUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import app.checkup.CheckupStrings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ExerciseKeyboardView;
import com.android.quasatro.core.uis.views.EmptyExerciseRecycleView;
import com.android.quasatro.core.uis.views.EmptyExerciseView;
import com.android.quasatro.core.uis.views.ExercisePanelView;
import com.android.quasatro.core.uis.views.ExercisePropositionView;
import com.android.quasatro.core.uis.views.MatchColumnView;
import com.android.quasatro.core.uis.views.NoOpExerciseRecycleView;
import com.android.quasatro.core.uis.views.OrderablePropositionView;
import com.android.quasatro.core.uis.views.PropositionListView;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity.ExerciseSettings;
import com.android.qmaker.exercise.activities.ExerciseActivity.ThemeStyle;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Fragment that displays a single exercise page.
 **/
public class ExercisePageFragment extends BaseFragment implements ExerciseStateListener, View.OnClickListener, ExerciseClickListener, PackageProvider, QRunner.StateListener {

    /**
     * Handed to the proposition-based input views; taps on a proposition's image or sound button
     * go to onPropositionClick.
     */
    PropositionAdapter.ItemClickListener itemClickListener = this::onPropositionClick;

    /**
     * Long-click listener shared by the list, matching and ordering views; returning false leaves
     * the long click unconsumed, so the view's own handling still runs.
     */
    PropositionAdapter.ItemLongClickListener itemLongClickListener = new PropositionAdapter.ItemLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int pos) {
            return false;
        }
    };

    /**
     * Host collaborators, each set in onAttach only when the attaching context implements that
     * interface, and cleared in onDetach when it is that activity; any of them may be null, so
     * callers check them or fall back to defaults.
     */
    PageHost pageHost;
    ExerciseProvider exerciseProvider;
    PackageProvider packageProvider;
    AudioPlayerFactory mediaProvider;
    SpeechController speechController;
    ExerciseViewProvider activityStyleProvider;
    ExerciseStateProvider styleSheetProvider;
    ExerciserHolder exerciserHolder;


    /**
     * Parent that receives the input view from setupInputView and, on failure, the error label
     * from showError.
     */
    ViewGroup inputContainer;
    /**
     * Default for smart input; createInputView lets the per-Qcm smart-input extra override it. It
     * is stored in the arguments and saved state so it survives recreation.
     */
    boolean alwaysCheckBox = false;
    /**
     * Set by disableInput and enterCorrectionMode, saved in onSaveInstanceState and read back in
     * restoreState.
     */
    boolean correctionMode = false;
    TextView questionLabel, commentView;
    /**
     * Index handed to the exercise provider; stays -1 until newInstance or restoreState sets it.
     */
    protected int pageNumber = -1;
    /**
     * Result of Qcm validation from onCreate; it picks the layout, and onShowQuestion and
     * playQuestionSound do nothing while it is false.
     */
    protected boolean isValid = false;
    View imageHintView, soundContainer, correctionContainer, imageContainer;
    /**
     * Created on demand for the question sound and for the comment sound; paused in onStop and
     * when the runner pauses, released in onPageHidden and onDestroy.
     */
    MediaController questionSoundController, propositionSoundController;

    /**
     * Main-looper handler used for the delayed text-size pass and to start the question sound from
     * speech callbacks; onDetach removes everything still queued on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak reference to the context given to onAttach, so the fragment does not hold the context
     * strongly.
     */
    WeakReference contextRef;
    NestedScrollView scrollView;
    ImageView imageView;
    /**
     * Written to the saved state under the arrow-down key in onSaveInstanceState.
     */
    String arrowDownState;
    /**
     * Cache filled on first use by getImageLoader and reused for the question, propositions and
     * comment images.
     */
    ImageLoader imageLoader;
    /**
     * resumed backs isPageVisible and follows onPageShown and onPageHidden rather than the
     * fragment lifecycle; wasStarted is set once the page has been shown.
     */
    boolean resumed = false, wasStarted = false;
    //The exercise View to display the inputs
    ExerciseView exerciseView;
    /**
     * Host filter for link taps; when null, setupLinkHandling installs a plain LinkMovementMethod.
     */
    ValueFilter linkHandler;
    /**
     * restoreState stores the saved value plus one, so a first creation from arguments (no key)
     * gives 1 and a recreation that saved 2 gives 3.
     */
    protected int restoreCount = 0;
    /**
     * Bundle last given to restoreState: the saved instance state on recreation, otherwise the
     * fragment arguments.
     */
    Bundle savedState;
    /**
     * Question label size in pixels captured on the first shrink in adjustTextSize; -1 means it
     * has not been captured yet.
     */
    float baseTextSize = -1;

    /**
     * Public no-argument constructor needed for the platform to recreate the fragment; values
     * reach it through the arguments set in newInstance.
     */
    public ExercisePageFragment() {
    }

    /**
     * Sets up the link handling for a TextView.
     */
    private void setupLinkHandling(TextView textView) {
        // With a host filter, taps go through LinkHandler: web or untyped links the filter accepts
        // are consumed without launching anything, and every other link is opened with a browsable
        // ACTION_VIEW intent.
        if (this.linkHandler != null) {
            LinkHandler linkHandler = new LinkHandler(new LinkHandler.LinkClickListener() {
                @Override
                public void onLinkClicked(String text, LinkHandler.LinkInfo linkInfo, String link) {
                    // Web or plain links accepted by the link filter are handled internally.
                    if (((linkInfo == LinkHandler.LinkInfo.WEB_URL || linkInfo == LinkHandler.LinkInfo.NONE) && ExercisePageFragment.this.linkHandler.isValidKey(link))) {
                        return;

                    }

                    // For all other links, use the standard Android Intent system to open them.
                    try {
                        // A failure to launch, such as no app for the URI or a null activity after
                        // detach, is caught and printed, so a link tap does not crash the page.
                        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        viewIntent.setData(Uri.parse(link));
                        ExercisePageFragment.this.getActivity().startActivity(viewIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Long presses on links are ignored.
                @Override
                public void onLongClick(String link) {
                }
            }, getActivity());

            // Installed as the movement method so LinkHandler receives the taps on link spans of
            // this TextView.
            textView.setMovementMethod(linkHandler);
        } else {
            // If there's no link filter, fall back to the default behavior.
            textView.setMovementMethod(new LinkMovementMethod());
        }
    }

    /**
     * Adds the view from createInputView at full width and wrap-content height, then calls
     * prepare. Any exception while creating, adding or preparing it shows the error label in
     * inputContainer instead.
     */
    private void setupInputView() {
        inputContainer = (ViewGroup) findViewById(ViewIds.inputContainer);
        try {
            exerciseView = createInputView();
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputContainer.addView((View) exerciseView, layoutParams);
            exerciseView.prepare();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * The player factory defers creating the MediaPlayer to loadMediaPlayer until the controller
     * needs it, and looping follows the live-hint setting. The seek bar, play button and loading
     * view are looked up inside the given root. If building fails, the root is hidden and null is
     * returned, so every caller must null-check the result.
     */
    private MediaController createSoundController(Qcm.QcmEntity item, View view) {
        try {
            MediaController mediaController = new MediaController.Builder().setPlayerFactory(() -> loadMediaPlayer(item)).setLooping(getStyle().isLiveHintEnabled()).setSeekBarId(ViewIds.soundSeekBar).setPlayButtonId(ViewIds.soundPlayButton).setLoadingViewId(ViewIds.soundLoadingView).setRootView(view).build(getActivity());

            return mediaController;
        } catch (Exception e) {
            e.printStackTrace();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return null;
        }
    }

    /**
     * May store null when the controller cannot be built; later callers check for that.
     */
    private void setupQuestionSound(Qcm.Question question) {
        questionSoundController = createSoundController(question, this.soundContainer);

    }

    /**
     * Passes -1 as the empty-text visibility, so an entity with an empty label leaves the view's
     * text and visibility as they were.
     */
    private void setCommentText(TextView view, Qcm.QcmEntity entity, String defaultEnd) {
        setEntityText(view, entity, defaultEnd, -1);
    }

    /**
     * A null view does nothing; a null entity clears the text but keeps the visibility. The engine
     * comes from the entity's text-engine extra, and its default "default" reaches the plain
     * branch of applyTextEngine.
     */
    private void setEntityText(TextView view, Qcm.QcmEntity entity, String defaultEnding, int visibilityOnEmpty) {
        // Check if the view is valid.
        if (view != null) {
            if (entity != null) {
                // If the entity is not null, get its label and text engine.
                String label = entity.getLabel();
                String textEngine = entity.getExtras().getString("quasatro_text_engine", "default");
                // Apply the text to the view using the specified engine.
                applyTextEngine(view, label, textEngine, defaultEnding, visibilityOnEmpty);
            } else {
                // If the entity is null, clear the text in the view.
                view.setText(null);
            }
        }
    }

    /**
     * Same as applyTextEngine with -1 visibility, so empty text leaves the view untouched.
     */
    private void setTextByEngine(TextView view, String text, String engine, String defaultEnding) {
        // Call the helper method with the default visibility.
        applyTextEngine(view, text, engine, defaultEnding, -1);
    }

    /**
     * For empty text the view is cleared and given visibilityOnEmpty only when that value is
     * VISIBLE, INVISIBLE or GONE; any other value, such as -1, returns with the old text still
     * shown. Only the plain branch adds the ending and calls onTextSet.
     */
    private void applyTextEngine(TextView view, String text, String engine, String defaultEnding, int visibilityOnEmpty) {
        // Handle empty text case.
        if (TextUtils.isEmpty(text)) {
            if (visibilityOnEmpty == View.VISIBLE || visibilityOnEmpty == View.GONE || visibilityOnEmpty == View.INVISIBLE) {
                view.setVisibility(visibilityOnEmpty);
                view.setText("");
            }
            return;
        }

        // Apply the correct rendering engine based on the provided name.
        switch (engine) {
            // commonmark turns the Markdown into HTML and Html.fromHtml turns that into styled
            // text; bare web URLs are also auto-linked and routed through setupLinkHandling.
            case "md":
                // Parse Markdown and render it as HTML.
                Node markdownNode = Parser.builder().build().parse(text);
                String htmlText = HtmlRenderer.builder().build().render(markdownNode);
                view.setText(Html.fromHtml(htmlText));
                view.setLinksClickable(true);
                view.setAutoLinkMask(Linkify.WEB_URLS);
                setupLinkHandling(view);
                break;

            // The HTML branch adds no ending and does not call onTextSet.
            case "html":
                // Render the text as HTML.
                view.setText(Html.fromHtml(text));
                break;

            // Both engine names share the warning: the question text itself is not shown, and the
            // view gets the warning colour at 10sp.
            case "LaTex":
            case "KaTex":
                // Handle unsupported engines with a placeholder message.
                view.setText(Html.fromHtml("<b>The text engine</b> attached to this question is <b>not supported</b> by the current version" + " of this app. Please look for an app update and come back to try again!"));
                view.setTextColor(getResources().getColor(ColorIds.warningText));
                view.setTextSize(10);
                break;

            // Any other engine name, including "plain" and "default", lands here. The ending is
            // applied only when one is given: onShowQuestion passes "?" for the question and "."
            // for the comment.
            default:
                // Default plain text rendering, appending the default ending.
                if (defaultEnding != null) {
                    text = StringUtils2.ensureEndsWithPunctuation(text, defaultEnding);
                }
                view.setText(text);


                // Called only on this plain path, with the text after the ending was applied.
                onTextSet(text);
                break;
        }
    }

    /**
     * Called once a plain text has been set on a view; subclasses may react to it.
     */
    protected void onTextSet(String text) {
    }

    /**
     * Shrinks the question label when the label, image and sound heights plus a 100px margin pass
     * half the scroll view height. Example: scroll view 1000px gives a limit of 500; label 300px
     * plus image 400px gives 800; a 48px base becomes 48 × 500 / 800 = 30px. A null scroll view
     * skips the pass.
     */
    private void adjustTextSize() {
        if (this.scrollView == null) {
            return;
        }
        View mRoot = questionLabel;
        float childSize = 100;
        if (mRoot != null) {
            childSize += mRoot.getHeight();
        }

        if (imageView != null) {
            childSize += imageView.getHeight();
        }


        if (soundContainer != null) {
            childSize += soundContainer.getHeight();
        }

        // Float division, so an odd height such as 999px gives 499.5.
        double halfHeight = scrollView.getHeight() / 2f;
        if (childSize > halfHeight) {

            // Captured on the first shrink so later calls can compare against the unshrunk size.
            if (baseTextSize < 0) {
                baseTextSize = questionLabel.getTextSize();
            }
            float currentTextSize = questionLabel.getTextSize();
            // Shrinks only while the label is still at its base size, so repeated calls do not
            // compound the reduction.
            if (currentTextSize == baseTextSize) {
                float newSize = (float) (baseTextSize * (halfHeight / childSize));
                // Floor at half the base: with a 48px base, a computed 20px becomes 24px.
                if (newSize < baseTextSize / 2f) {
                    newSize = baseTextSize / 2f;
                }
                // getTextSize returns pixels, so the new size is set in pixel units; the plain
                // setTextSize(float) would read it as sp and scale it again.
                questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            }
        }

    }

    /**
     * Plays the question sound (text-to-speech) if available.
     */
    private boolean playQuestionSound() {
        // Check if the activity is available, and if the speech service and the question are ready.
        if (getActivity() == null || !isSpeechReady() || !isValid()) {
            // Returns false when there is no activity, speech is not ready or the Qcm is invalid.
            // true means speaking was requested, not that it finished.
            return false;
        }

        // Use the speechController to speak the exercise.
        speechController.speak(getExercise(), new UtteranceProgressListener() {
            // Start of speech needs no action.
            @Override
            public void onStart(String utteranceId) {
                // This method is called when the utterance begins.
            }

            // Only the utterance whose id is the exercise id plus "_question" triggers the
            // recorded sound, and only when the question has a sound URI and a controller was
            // built.
            @Override
            public void onDone(String utteranceId) {
                // Check if the utteranceId is the one for the question and there's a sound file.
                // If so, start playing the pre-recorded sound after the TTS has finished.
                if (utteranceId != null && utteranceId.equals(getExerciseId() + "_question") && !TextUtils.isEmpty(getQuestion().getSoundUri()) && questionSoundController != null) {
                    // Start the sound from the main thread.

                    handler.post(this::startQuestionSound);
                }
            }

            // Speech errors are ignored, so the recorded sound is not started.
            @Override
            public void onError(String utteranceId) {
                // This method is called if an error occurs during the utterance.
            }


            // Reached through the listener's own method reference posted to the main handler.
            private void startQuestionSound() {
                questionSoundController.prepareAndStart();

            }
        });
        return true;
    }

    /**
     * Returns a promise that resolves with the bitmap or rejects. An empty URI hides the container
     * and returns an already rejected promise. A success while the activity is gone or finishing
     * leaves the promise unsettled. Exceptions thrown while starting the load also reject it.
     */
    private Promise loadImage(Qcm.QcmEntity entity, View container, ImageView view, View hintView) {
        // Create a Promise to handle the asynchronous loading of the image.
        DefaultPromise promise = new DefaultPromise();

        try {
            // Check if the image URI is empty or null.
            if (TextUtils.isEmpty(entity.getImageUri())) {
                container.setVisibility(View.GONE);
                // Reject the promise if there is no image URI.
                promise.reject(new IllegalArgumentException("The submitted QcmEntity has a Null or empty imageUri"));
                return promise;
            }

            // Make the container visible before loading starts.
            container.setVisibility(View.VISIBLE);

            // Use the ImageLoader to load the image from the URI.
            getImageLoader().load(entity.getImageUri(), view, new ImageLoader.ImageLoadListener() {
                // The image is centred inside its bounds while it loads, and the optional progress
                // hint is shown.
                @Override
                public boolean onLoadStarted(ImageLoader.ImageLoadTarget imageLoadTarget) {
                    imageLoadTarget.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    // Show hint view if it exists.
                    if (hintView != null) {
                        hintView.setVisibility(View.VISIBLE);
                    }
                    return false;
                }

                // Styling from the entity is applied before resolving, so then-callbacks see the
                // styled view.
                @Override
                public boolean onLoadSucceeded(ImageLoader.ImageLoadTarget target, Bitmap resource) {
                    // Check if the activity is still in a valid state to interact with the view.
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // Apply the image entity to the view, which may involve additional styling.
                        QuasatroViewUtils.applyImageEntity(target.imageView, entity);
                        // Resolve the promise with the loaded bitmap.
                        promise.resolve(resource);
                    }
                    return false;
                }

                // On failure the same scale type is kept and the promise is rejected with the
                // loader's error, which may be null.
                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable e) {
                    // Set the scale type for a consistent look even on failure.
                    if (target.imageView != null) {
                        target.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    // Reject the promise with the occurred error.
                    promise.reject(e);
                    if (e != null) {
                        e.printStackTrace(); // Log the stack trace for debugging.
                    }
                    return false;
                }

                // The progress hint is hidden once the loader reports completion.
                @Override
                public void onLoadCompleted(ImageLoader.ImageLoadTarget target, boolean aSync) {
                    // Hide the hint view after the load is done.
                    if (hintView != null) {
                        hintView.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Reject the promise if any exception occurs.
            promise.reject(e);
        }

        return promise;
    }


    /**
     * The then-callback runs only on success and sets the image background colour; a rejected load
     * changes nothing more.
     */
    private Promise loadQuestionImage(Qcm.Question question) {
        return loadImage(question, imageContainer, imageView, imageHintView).then(o -> {
            onImageLoaded((Bitmap) o);
        });

    }

    /**
     * Does nothing for an invalid page or an exercise without a question. It binds the exercise to
     * the input view, sets the question and comment text, then loads the image and sets up the
     * sound only when their URIs are non-empty; otherwise it hides their containers.
     */
    public void onShowQuestion() {
        if (!isValid) {
            return;
        }
        Exercise exercise = getExercise();
        if (exercise == null || exercise.getQuestion() == null) {
            return;
        }

        Qcm.Question question = exercise.getQuestion();
        String text = question.getLabel();
        // Default "plain" is none of the named engines, so a question without the extra is
        // rendered as plain text with "?" ensured.
        String textEngine = question.getExtras().getString("quasatro_text_engine", "plain");
        Qcm.Comment comment = exercise.getFirstComment();
        setCommentText(commentView, comment, ".");
        // The comment view always gets the link movement method here, whatever engine its text
        // used.
        setupLinkHandling(commentView);

        if (this.exerciseView != null) {
            // Only exercises with propositions are bound; this fragment then receives state
            // changes and forwards them to the host in onExerciseChanged.
            if (exercise.hasProposition()) {
                this.exerciseView.setExercise(getExercise());
                this.exerciseView.setExerciseStateChangeListener(this);
            }
        }
        if (!TextUtils.isEmpty(text)) {
            setTextByEngine(questionLabel, text, textEngine, "?");
            questionLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space in the layout, and the 10sp size keeps that space
            // small.
            questionLabel.setTextSize(10);
            questionLabel.setVisibility(View.INVISIBLE);
        }

        // Layouts without an image or sound container skip that media entirely.
        if (imageContainer != null) {
            if (!TextUtils.isEmpty(question.getImageUri())) {
                loadQuestionImage(question);
            } else {
                imageContainer.setVisibility(View.GONE);
            }
        }
        if (soundContainer != null) {
            if (!TextUtils.isEmpty(question.getSoundUri())) {
                setupQuestionSound(question);
            } else {
                soundContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns true if a saved state is available, false otherwise.
     *
     * @return true if the saved state is not null, false otherwise.
     */
    private boolean hasSavedState() {
        // Reflects the bundle last given to restoreState, which on first creation is the
        // arguments.
        return savedState != null;
    }

    /**
     * Returns true if the speechController is initialized and ready to speak.
     *
     * @return true if the speech service is ready, false otherwise.
     */
    private boolean isSpeechReady() {
        // Both the controller and its readiness are required before playQuestionSound speaks.
        return speechController != null && speechController.isReady();
    }


    /**
     * The bitmap is not used here; only the image background colour is set.
     */
    private void onImageLoaded(Bitmap resource) {
        imageView.setBackgroundColor(getResources().getColor(ColorIds.imageBackground));
    }


    /**
     * Returns true when the tap was handled: the proposition image opens in ImageViewer, and the
     * sound button opens a content dialog that loops when live hints are on. Any other view
     * returns false.
     */
    private boolean onPropositionClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int pos) {
        int viewId = view.getId();
        if (viewId == ViewIds.propositionImage) {
            ImageViewer.show(getActivity(), getImageLoader(), proposition.getImageUri());
            return true;
        }
        if (viewId == ViewIds.propositionSoundButton) {
            ContentDialog.showDialog(getActivity(), getMediaProvider(), proposition.getSoundUri(), getStyle().isLiveHintEnabled());
            return true;
        }

        return false;
    }

    /**
     * Called by the controller's player factory. It returns null when the host gives no audio
     * factory, and IOException from creating the player goes back to the controller.
     */
    private MediaPlayer loadMediaPlayer(Qcm.QcmEntity entity) throws IOException {
        // Check if the mediaProvider instance is initialized.
        if (mediaProvider == null) {
            // If it's null, the player factory is not available,
            // so return null to indicate that a media player cannot be created.
            return null;
        }

        // Create a player for the sound URI of the entity.
        return mediaProvider.createPlayer(entity.getSoundUri());
    }

    /**
     * Shows the given image in ImageViewer with the shared loader.
     */
    private void openImage(String imageUri, View v) {
        ImageViewer.show(getActivity(), getImageLoader(), imageUri);
    }

    /**
     * Creates a new instance of ExercisePageFragment with the given arguments.
     *
     * @param pageNumber       The page number for this fragment.
     * @param alwaysCheckBox   Default value of the smart input flag.
     * @param layoutResourceId Optional layout to inflate, or null for the default one.
     * @return A new instance of ExercisePageFragment.
     */
    public static ExercisePageFragment newInstance(int pageNumber, boolean alwaysCheckBox, Integer layoutResourceId) {
        // Values go both into the fields and into the arguments; onCreate reads the arguments back
        // through restoreState, so they survive recreation. The layout id is stored only when
        // given and is used only for a valid Qcm.
        ExercisePageFragment fragment = new ExercisePageFragment();
        fragment.alwaysCheckBox = alwaysCheckBox;
        fragment.pageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putInt("pageNumber", pageNumber);
        args.putBoolean("alwaysCheckBox", fragment.alwaysCheckBox);
        if (layoutResourceId != null) {
            args.putInt("layout_id", layoutResourceId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a package, the app-wide loader is returned with no width limit. Otherwise the loader
     * comes from the app-directory engine when it owns the package, from the content engine for
     * URIs starting with "content", or from the user engine. A null packageProvider throws here,
     * and getImageLoader catches that.
     */
    private ImageLoader createImageLoader() {
        QPackage pkg = packageProvider.getPackage();
        ImageLoader loader;
        if (pkg == null) {
            return QuasatroApp.createImageLoader();
        }
        if (QuasatroApp.getAppDirEngine().isOwnerOf(pkg)) {
            loader = QuasatroApp.getAppDirEngine().createLoader(pkg);
        } else if (pkg.getUriString().startsWith("content")) {
            loader = QuasatroApp.getContentUriEngine().createLoader(pkg);
        } else {
            loader = QuasatroApp.getUserEngine().createLoader(pkg);
        }

        // Limit the target width to the screen width in density-independent pixels.
        WindowManager wm = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width in pixels divided by density: 1080px at density 3.0 gives a 360 target
        // width.
        int width = (int) (size.x / metrics.density);
        loader.setTargetWidth(width);
        return loader;
    }

    /**
     * Prints the error and adds a centred label with the load-error text in the error colour to
     * inputContainer. It does nothing once the activity is gone or finishing, and any failure
     * here, such as a missing inputContainer, is only printed.
     */
    private void showError(Exception error) {
        try {
            if (error != null) {
                error.printStackTrace();
            }
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            TextView view = new TextView(getActivity());
            view.setVisibility(View.VISIBLE);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(20);
            view.setTextColor(getResources().getColor(ColorIds.errorText));
            view.setText(StringIds.exerciseLoadError);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputContainer.addView(view, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Pauses both sounds when the fragment stops; releasing them happens in onPageHidden and
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.questionSoundController != null) {
            questionSoundController.pauseIfPlaying();
        }
        if (this.propositionSoundController != null) {
            propositionSoundController.pauseIfPlaying();
        }
    }

    /**
     * Called by the input view bound in onShowQuestion; forwards the change to the host.
     */
    @Override
    public void onExerciseChanged(Exercise exercise) {
        pageHost.refreshExercise(exercise);
    }

    /**
     * Always returns the input view's correction (null when there is no input view or correction
     * container). The comment area is filled only when there is a current test with a
     * questionnaire, a Qcm and a first comment. Mode 0 always fills it; mode 2 fills it only when
     * every answer is correct and no test is running. Other modes leave it as it was.
     */
    protected ExerciseView.Correction prepareCorrection() {
        if (exerciseView == null || this.correctionContainer == null) {
            return null;
        }
        View commentSoundContainer = correctionContainer.findViewById(ViewIds.commentSoundContainer);
        View mediaDivider = correctionContainer.findViewById(ViewIds.commentMediaDivider);
        View imageBar = correctionContainer.findViewById(ViewIds.commentImageContainer);
        ExerciseView.Correction correction = exerciseView.getCorrection();
        // Without a test manager or current test, the correction comes back without touching the
        // comment views.
        TestManager exerciserHandler = getTestManager();
        if (exerciserHandler == null || exerciserHandler.getCurrentTest() == null) {
            return correction;

        }
        Questionnaire questionnaire = exerciserHandler.getCurrentTest().getQuestionnaire();
        if (questionnaire == null) {
            return correction;
        }
        Qcm qcm = getQcm();
        if (qcm == null) {
            return correction;
        }
        // Only the first comment is shown.
        Qcm.QcmEntity entity = qcm.hasComment() ? qcm.getComment(0) : null;
        if (entity == null) {
            return correction;
        }
        int correctionDisplayMode = questionnaire.getConfig().getShowCorrectionMode();
        boolean hasSound, hasContent, hasImage;
        hasSound = hasContent = hasImage = false;
        // Example with mode 2 and no test running: 3 correct of 3 fills the comment area, while 2
        // of 3 leaves it untouched.
        if (correctionDisplayMode == 0 || (correction != null && correctionDisplayMode == 2 && correction.getCorrectCount() == correction.getTotal() && !isTestRunning())) {

            if (commentView != null) {
                if (!TextUtils.isEmpty(entity.getLabel())) {
                    commentView.setVisibility(View.VISIBLE);
                    hasContent = true;
                } else {
                    commentView.setVisibility(View.GONE);
                }
            }

            if (imageBar != null) {

                String imageUri = entity.getImageUri();

                if (!TextUtils.isEmpty(imageUri)) {
                    imageBar.setVisibility(View.VISIBLE);
                    // Tapping the comment image opens it in ImageViewer.
                    ImageView imageView = correctionContainer.findViewById(ViewIds.commentImage);
                    loadImage(entity, imageBar, imageView, correctionContainer.findViewById(ViewIds.commentImageProgress));
                    imageView.setOnClickListener(v -> openImage(imageUri, v));
                    hasImage = true;
                    hasContent = true;
                } else {
                    imageBar.setVisibility(View.GONE);
                }
            }

            if (commentSoundContainer != null) {

                if (!TextUtils.isEmpty(entity.getSoundUri())) {
                    commentSoundContainer.setVisibility(View.VISIBLE);
                    // Kept in propositionSoundController, so onStop, onPageHidden and onDestroy
                    // also pause or release the comment sound.
                    propositionSoundController = createSoundController(entity, commentSoundContainer);
                    hasSound = true;
                    hasContent = true;
                } else {
                    commentSoundContainer.setVisibility(View.GONE);
                }
            }
            if (mediaDivider != null) {
                // Divider is shown only when the comment has a sound or an image.
                mediaDivider.setVisibility(hasSound || hasImage ? View.VISIBLE : View.GONE);
            }

            // Container is hidden when the comment has no label, image or sound to show.
            correctionContainer.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        }

        return correction;
    }


    /**
     * Saves the current state of the fragment to the provided Bundle.
     * This is called when the system is about to destroy the fragment,
     * allowing for a later restoration.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the state of the alwaysCheckBox.
        outState.putBoolean("alwaysCheckBox", alwaysCheckBox);
        // Save the state of the arrow down state.
        outState.putString("arrowDownEnable", arrowDownState);
        // Save the state of the correction mode.
        outState.putBoolean("correctionMode", correctionMode);
        // Save the state of the restore count.
        outState.putInt("restoreCount", restoreCount);
        // Save the state of the page number.
        outState.putInt("pageNumber", pageNumber);
        // Save the state of the isValid flag.
        outState.putBoolean("isValid", isValid);
        // Call the superclass's method to handle any framework-specific saving.
        super.onSaveInstanceState(outState);
    }

    /**
     * Follows onPageShown and onPageHidden, not onResume, because pages can be swapped while the
     * fragment stays resumed.
     */
    @Override
    public boolean isPageVisible() {
        return this.resumed;
    }

    /**
     * Views are looked up first because setupInputView, onShowQuestion and applyStyle all use
     * these fields. The input view is built only when none exists yet.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.questionLabel = (TextView) findViewById(ViewIds.questionLabel);
        this.commentView = (TextView) findViewById(ViewIds.commentLabel);
        this.imageView = (ImageView) findViewById(ViewIds.questionImage);
        this.scrollView = (NestedScrollView) findViewById(ViewIds.scrollView);
        this.imageContainer = findViewById(ViewIds.questionImageContainer);
        this.imageHintView = findViewById(ViewIds.questionImageProgress);
        this.soundContainer = findViewById(ViewIds.questionSoundContainer);
        this.correctionContainer = findViewById(ViewIds.correctionContainer);
        if (this.exerciseView == null) {
            setupInputView();
        }
        // Comment links are auto-detected as web URLs, so a comment layout must contain the
        // comment label.
        this.commentView.setLinksClickable(true);
        this.commentView.setAutoLinkMask(Linkify.WEB_URLS);
        // Tapping the question reads it aloud through playQuestionSound.
        this.questionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExercisePageFragment.this.playQuestionSound();

            }
        });
        // A long press copies the exercise id, vibrates for 90ms and consumes the press.
        this.questionLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ExercisePageFragment.this.copyText(getExerciseId());

                DeviceUtils.vibrate2(getActivity(), 90L);

                return true;
            }
        });


        // Scroll changes are forwarded to the host, when there is one.
        this.scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (ExercisePageFragment.this.pageHost != null) {
                    ExercisePageFragment.this.pageHost.onScrollChanged(ExercisePageFragment.this.scrollView);
                }
            }
        });
        // The question image opens in the viewer through onClick.
        imageView.setOnClickListener(this);
        // Content is filled before the delayed size pass, so the label and media already hold
        // their content when it is measured.
        onShowQuestion();
        // The 200ms delay gives layout a chance to run; before layout the heights read as 0 and
        // the sum would be only the 100px margin.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ExercisePageFragment.this.adjustQuestionSize();
            }
        }, 200);


        // Applied last, so the theme's question text size replaces sizes set earlier, such as the
        // 10sp used for an empty label.
        applyStyle(getStyleSheet());

    }

    /**
     * Disables user input on the exercise view and marks the fragment as being in correction mode.
     */
    public void disableInput() {
        // Unlike enterCorrectionMode, this does not fill the correction area.
        this.correctionMode = true;
        if (this.exerciseView != null) {
            this.exerciseView.setInputEnable(false);
        }
    }

    /**
     * Replaces the scroll listener with one that still forwards to the host, then toggles the
     * position: past 100px it jumps to the top, otherwise it scrolls to the bottom. Example:
     * scrollY 250 scrolls to the top and returns true. The result reads the position right after
     * the request.
     */
    public boolean scrollAndCheck() {
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (pageHost != null) {
                    pageHost.onScrollChanged(v);
                }
            }
        });
        int limit = 100;
        System.out.println("scrollY=" + scrollView.getScrollY() + ", h=" + getView().getHeight() +
                ", scH=" + getView().getHeight() + ", maxScroll" + scrollView.getMaxScrollAmount() +
                ", limit=" + limit
        );
        if (scrollView.getScrollY() > limit) {
            scrollView.scrollTo(0, 0);
        } else {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }


        return scrollView.getScrollY() < limit;
    }

    /**
     * Re-prepares the input view and, when content is taller than the scroll view (flag 0), adds
     * 100px bottom padding without clipping so the last item can scroll clear of the bottom edge.
     * Padding already set stays when the flag is false.
     */
    public void applyPadding() {
        if (exerciseView != null) {
            exerciseView.prepare();
            boolean[] flags = getScrollFlags();
            if (flags != null && flags.length > 0 && flags[0] && scrollView != null) {
                scrollView.setPadding(0, 0, 0, 100);
                scrollView.setClipToPadding(false);

            }
        }
    }


    /**
     * This fragment is itself a PackageProvider and forwards to the host's provider.
     */
    @Override
    public QPackage getPackage() {
        return packageProvider.getPackage();
    }

    /**
     * Each null style value leaves the current setting. The question size is always set, from the
     * style's maximum or else the default dimension converted to dp. Answer colour applies only to
     * ExerciseInput views and proposal size only to ExerciseBoard views. The magnifier hint
     * changes only when the style sets that flag.
     */
    public void applyStyle(ThemeStyle style) {
        if (this.questionLabel != null) {
            if (style.getQuestionLabelColor() != null) {
                questionLabel.setTextColor(style.getQuestionLabelColor());
            }


            Float questionLabelTextSizeOr = style.getMaxQuestionLabelTextSizeOr(QuasatroViewUtils.dimenToDp(getActivity(), DimenIds.questionTextSize));
            questionLabel.setTextSize(questionLabelTextSizeOr);


        }


        if (style.getAnswerLabelColor() != null) {
            if (exerciseView instanceof ExerciseInput) {
                ((ExerciseInput) exerciseView).setPropositionTextDefaultColor(style.getAnswerLabelColor());
            }
        }
        if (style.getAnswerSectionBackgroundColor() != null) {
            if (inputContainer != null) {
                inputContainer.setBackgroundColor(style.getAnswerSectionBackgroundColor());
            }
        }
        if (style.getPageBackgroundColor() != null) {
            if (scrollView != null) {
                scrollView.setBackgroundColor(style.getPageBackgroundColor());
            }
        }
        if (commentView != null) {
            if (style.getCommentLabelColor() != null) {
                commentView.setTextColor(style.getCommentLabelColor());
            }
            if (style.getCommentBackgroundColor() != null) {
                commentView.setBackgroundColor(style.getCommentBackgroundColor());
            }
            Float commentsTextSize = style.getCommentsTextSize();
            if (commentsTextSize != null) {
                commentView.setTextSize((float) commentsTextSize);
            }
        }
        if (style.isMagnifierEnabled() != null) {
            View imageHint = findViewById(ViewIds.magnifierHint);
            if (imageHint != null) {
                imageHint.setVisibility(style.isMagnifierEnabledOr(true) ? View.VISIBLE : View.GONE);
            }
        }


        if (exerciseView instanceof ExerciseBoard) {
            Float answerProposalsTextSize = style.getAnswerProposalsTextSize();
            if (answerProposalsTextSize != null) {
                ((ExerciseBoard) exerciseView).setTextSize(answerProposalsTextSize);
            }
        }

    }

    /**
     * A null bundle does nothing. From the newInstance arguments, pageNumber and alwaysCheckBox
     * come back, correctionMode defaults to false and restoreCount becomes 1. isValid is restored
     * in onCreate instead.
     */
    protected void restoreState(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;
        if (!hasSavedState()) {
            return;
        }


        pageNumber = savedInstanceState.getInt("pageNumber", 0);
        alwaysCheckBox = savedInstanceState.getBoolean("alwaysCheckBox");
        correctionMode = savedInstanceState.getBoolean("correctionMode");
        restoreCount = savedInstanceState.getInt("restoreCount", 0) + 1;

    }

    /**
     * Enters the correction mode by disabling user input and preparing the correction UI.
     */
    public void enterCorrectionMode() {
        // Locks input and then fills the comment area in correction mode.
        this.correctionMode = true;
        if (this.exerciseView != null) {
            this.exerciseView.setInputEnable(false);
        }
        prepareCorrection();
    }

    /**
     * Creates and configures the appropriate ExerciseView based on the question type.
     * This method acts as a factory, choosing the correct UI component.
     *
     * @return An instance of a class that implements the ExerciseView interface.
     */
    protected ExerciseView createInputView() {
        // Returns null when there is no exercise or Qcm, which makes setupInputView show the error
        // label. Open questions are checked first, then the type strings, and unmatched types fall
        // back to a proposition list. Example: speech recognition with 3 propositions gets the
        // list.
        Exercise exercise = getExercise();
        if (exercise == null) {
            return null;
        }
        Qcm qcm = exercise.getQcm();
        if (qcm == null) {
            return null;
        }

        // Retrieve common UI and game settings.
        ExerciseSettings settings = getStyle();
        ThemeStyle themeStyle = getStyleSheet();

        // Helper booleans and strings for view configuration.
        boolean isCaseSensitive;
        boolean showCorrectAnswerOnCorrection;
        try {
            // Shows the right answer when the package config uses mode 0, or when reading it
            // throws, for example when there is no package.
            showCorrectAnswerOnCorrection = getPackage().getSummary().getConfig().getShowCorrectionMode() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            showCorrectAnswerOnCorrection = true;
        }
        // The per-Qcm "quasatro_allow_smart_input" extra overrides the fragment's alwaysCheckBox
        // default.
        boolean isSmartInputEnabled = qcm.getExtras().getBoolean("quasatro_allow_smart_input", alwaysCheckBox);

        // Default hint; case-sensitive Qcms get the note appended on a new line.
        String clueText = getString(StringIds.answerHint); // Default hint
        isCaseSensitive = qcm.isCaseSensitive();
        if (isCaseSensitive) {
            String defaultSuffix = requireContext().getString(CheckupStrings.caseSensitiveHint);
            clueText += "\n(Ps: " + defaultSuffix + ')';
        }

        // --- Main Factory Logic: Choose the correct view based on question type ---
        ExerciseView exerciseView;
        if (qcm.isTypeOpen()) {
            // --- Open Question (User types the answer) ---
            final ExerciseKeyboardView keyboardView = new ExerciseKeyboardView(getActivity());
            exerciseView = keyboardView;
            // With exactly one proposition, its clue extra replaces the default hint, keeping the
            // case note when needed.
            if (qcm.getPropositionCount() == 1) {
                String hint = qcm.getProposition(0).getExtras().getString("quasatro_clue_text");
                if (!TextUtils.isEmpty(hint)) {
                    if (isCaseSensitive) {
                        String defaultSuffix = requireContext().getString(CheckupStrings.caseSensitiveHint);
                        clueText = hint + "\n(Ps: " + defaultSuffix + ')';
                    } else {
                        clueText = hint;
                    }
                }
            }

            keyboardView.getEditText().setHint(clueText);
            keyboardView.getEditText().setSingleLine(true);
            keyboardView.getEditText().setAllowInputTextAutoTrimming(true);
            keyboardView.setFeedbackVibrationDuration(settings.getVibrationDuration(25));

            // Smart input stays on only if no proposition is case-sensitive or complex. A label
            // counts as simple when it is non-null, has no whitespace or line break and is not a
            // run of 30 or more word characters, and its eval type is null or one of the three
            // equality types. "Paris" is simple; "New York" is complex because of its space.
            if (qcm.hasProposition()) {
                boolean containsCaseSensitivePropositions = false;
                boolean containsComplexPropositions = false;

                for (Qcm.Proposition proposition : qcm.getPropositions()) {
                    containsCaseSensitivePropositions |= proposition.isCaseSensitive();
                    // A proposition is complex unless it is a short single-word label evaluated by plain equality.
                    containsComplexPropositions |= !(proposition.getLabel() != null
                            && !proposition.getLabel()
                            .matches("(.*(\\s+|\\n+|(\\n\\r)+).*)|\\w{30,}")
                            && (proposition.getEvalType() == null || "equals".equals(proposition.getEvalType()) || "label_equals".equals(proposition.getEvalType()) || "math_label_equals".equals(proposition.getEvalType())));
                }
                // Any case-sensitive or complex proposition turns smart input off, which turns off
                // the embedded keyboard below.
                isSmartInputEnabled = isSmartInputEnabled && !containsCaseSensitivePropositions && !containsComplexPropositions;
            }
            keyboardView.setEmbeddedKeyboardEnable(isSmartInputEnabled);

        } else if ("match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {
            // --- Matching Question (Connect items from two columns) ---
            final MatchColumnView matchColumnView = new MatchColumnView(getActivity());
            exerciseView = matchColumnView;
            matchColumnView.setImageLoader(getImageLoader());
            matchColumnView.setOnItemViewClickListener(this.itemClickListener);
            matchColumnView.setOnItemViewLongClickListener(this.itemLongClickListener);

        } else if ("put_in_order".equals(qcm.getType())) {
            // --- Put in Order Question ---
            final OrderablePropositionView orderablePropositionView = new OrderablePropositionView(getActivity());
            exerciseView = orderablePropositionView;
            orderablePropositionView.setImageLoader(getImageLoader());
            orderablePropositionView.setOnItemViewClickListener(this.itemClickListener);
            orderablePropositionView.setOnItemViewLongClickListener(this.itemLongClickListener);

        } else if ("fill_in_each_blank".equals(qcm.getType()) || "fill_in_all_blank".equals(qcm.getType())) {
            // --- Fill in the Blanks ---
            final ExercisePropositionView propositionView = new ExercisePropositionView(getActivity());
            exerciseView = propositionView;
            propositionView.setAllowInputTextAutoTrimming(true);
            propositionView.setOnItemViewClickListener(this.itemClickListener);
            propositionView.setImageLoader(getImageLoader());

            if (isCaseSensitive) {
                // Case-sensitive blanks get a hint per blank index: the blank's clue extra, a
                // newline and the case note, or just the note. Example: a blank with clue
                // "Capital" shows "Capital" followed by the note on the next line.
                propositionView.setInputHint(new ValueDecoder<Integer, String>() {
                    final String hintSuffix = "(Ps: " + requireContext().getString(CheckupStrings.caseSensitiveHint) + ")";

                    @Override
                    public String decode(Integer key) {
                        String hint = null;
                        Qcm.QcmEntity proposition = qcm.getProposition(key);
                        if (proposition != null) {
                            hint = proposition.getExtras().getString("quasatro_clue_text", null);
                        }
                        if (TextUtils.isEmpty(hint)) {
                            hint = hintSuffix;
                        } else {
                            hint += "\n" + hintSuffix;
                        }
                        return hint;
                    }
                });
            } else {
                propositionView.setClueAsTextHint(clueText);
            }
        } else if ("enumerate_each".equals(qcm.getType()) || "enumerate_all".equals(qcm.getType())) {
            // --- Enumerate ---
            final ExercisePanelView enumeratePanel = new ExercisePanelView(getActivity());
            exerciseView = enumeratePanel;
            enumeratePanel.setAllowInputTextAutoTrimming(true);
            // Dynamic input fields are allowed only while smart input is off.
            enumeratePanel.setAllowDynamicInputField(!isSmartInputEnabled);
            enumeratePanel.setTextHint(clueText);
            enumeratePanel.setAppendButtonTextLabel(getString(StringIds.appendButtonLabel));

        } else if ("jumbled_word".equals(qcm.getType())) {
            // --- Jumbled Word ---
            final NoOpExerciseRecycleView recycleView = new NoOpExerciseRecycleView(getActivity());
            exerciseView = recycleView;

        } else if ("jumbled_sentence".equals(qcm.getType())) {
            // --- Jumbled Sentence ---
            final EmptyExerciseRecycleView recycleView = new EmptyExerciseRecycleView(getActivity());
            exerciseView = recycleView;

        } else if (qcm.getPropositionCount() <= 1 && "speech_recognition".equals(qcm.getType())) {
            // --- Speech Recognition ---
            final EmptyExerciseView emptyView = new EmptyExerciseView(requireContext());
            exerciseView = emptyView;

        } else {
            // --- Default to Proposition List ---
            final boolean isMultipleChoice = qcm.isTypeMultiple();
            // Shuffled unless smart input is on and the question is single-choice; a
            // multiple-choice Qcm is always shuffled.
            final PropositionListView propositionListView = new PropositionListView(getActivity()).setShuffle(!isSmartInputEnabled || isMultipleChoice);
            exerciseView = propositionListView;

            propositionListView.setInputMode(2);
            propositionListView.setImageLoader(this.getImageLoader());
            propositionListView.setOnItemViewClickListener(this.itemClickListener);
            propositionListView.setOnItemViewLongClickListener(this.itemLongClickListener);
        }

        // --- Configure generic properties applicable to all view types ---
        exerciseView.setDisplayGoodAnswerOnCorrection(showCorrectAnswerOnCorrection);

        // Apply theme styling.
        if (themeStyle != null && exerciseView instanceof ExerciseBoard) {
            // Same proposal size that applyStyle sets later, here applied when the view is
            // created.
            final Float answerProposalsTextSize = themeStyle.getAnswerProposalsTextSize();
            if (answerProposalsTextSize != null) {
                ((ExerciseBoard) exerciseView).setTextSize(answerProposalsTextSize);
            }
        }

        return exerciseView;
    }

    /**
     * Gets the exercise data for the current page.
     */
    public Exercise getExercise() {
        // Looked up through the provider on every call with the current pageNumber; null when
        // there is no provider.
        return (exerciseProvider != null) ? exerciseProvider.getExercise(pageNumber) : null;
    }

    public String getExerciseId() {
        // Null when there is no exercise.
        return getExercise() != null ? getExercise().getId() : null;
    }

    public Qcm getQcm() {
        Exercise exercise = getExercise();
        return exercise != null ? exercise.getQcm() : null;
    }

    /**
     * Returns the media player factory provided by the host activity.
     */
    public AudioPlayerFactory getMediaProvider() {
        return mediaProvider;
    }

    protected Qcm.Question getQuestion() {
        // Expects an exercise to exist; callers only reach it for valid pages.
        return getExercise().getQuestion();
    }


    /**
     * Built once and cached. Any exception from createImageLoader, including a missing package
     * provider, falls back to a plain ImageLoader for the activity.
     */
    protected ImageLoader getImageLoader() {
        if (imageLoader != null) {
            return imageLoader;
        }
        try {
            this.imageLoader = createImageLoader();
        } catch (Exception e) {
            this.imageLoader = new ImageLoader(getActivity());
        }
        return this.imageLoader;

    }

    /**
     * Each interface is checked separately, so one host activity can fill several roles at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.contextRef = new WeakReference<Context>(context);
        if (context instanceof ExercisePageFragment.PageHost) {
            this.pageHost = (ExercisePageFragment.PageHost) context;
        }

        if (context instanceof ExerciseProvider) {
            this.exerciseProvider = (ExerciseProvider) context;
        }
        if (context instanceof PackageProvider) {
            this.packageProvider = (PackageProvider) context;
        }
        if (context instanceof AudioPlayerFactory) {
            this.mediaProvider = (AudioPlayerFactory) context;
        }
        if (context instanceof SpeechController) {
            this.speechController = (SpeechController) context;
        }
        if (context instanceof ExerciserHolder) {
            this.exerciserHolder = (ExerciserHolder) context;
        }
        if (context instanceof ValueFilter) {
            this.linkHandler = (ValueFilter) context;
        }
        if (context instanceof ExerciseViewProvider) {
            this.activityStyleProvider = (ExerciseViewProvider) context;
        }
        if (context instanceof ExerciseStateProvider) {
            this.styleSheetProvider = (ExerciseStateProvider) context;
        }


    }


    /**
     * Looks up its own layout and scroll view. Example: a scroll view of 1000px gives a limit of
     * 1000 + 100 = 1100, so content of 1150px sets flag 0. A max scroll of 800 gives a quarter of
     * 200, and scrollY 200 sets flag 1. Missing views leave both false.
     */
    public boolean[] getScrollFlags() {
        // Flags: [0] = content taller than the scroll view, [1] = scrolled past a quarter of the max scroll amount.
        boolean[] flags = {false, false};

        LinearLayout linearLayout = (LinearLayout) findViewById(ViewIds.contentLayout);
        NestedScrollView scrollView = (NestedScrollView) findViewById(ViewIds.scrollView);

        // Check if views are available
        if (linearLayout != null && scrollView != null) {
            // The first flag checks if the content height exceeds the scroll view height.
            // A 10% tolerance is added.
            flags[0] = linearLayout.getHeight() > (scrollView.getHeight() + (scrollView.getHeight() / 10));

            // The second flag checks if the current scroll position
            // reaches a quarter of the max scroll amount.
            flags[1] = scrollView.getScrollY() >= (scrollView.getMaxScrollAmount() / 4);
        }

        return flags;
    }

    /**
     * Defaults come from createDefault when no host provides settings.
     */
    protected ExerciseSettings getStyle() {
        return activityStyleProvider != null ? activityStyleProvider.getExerciseView() : ExerciseSettings.createDefault();
    }

    public TestManager getTestManager() {
        return exerciserHolder != null ? exerciserHolder.getTestManager() : null;
    }

    /**
     * On first creation, validity comes from validating the current exercise's Qcm, and a missing
     * exercise leaves it false. On recreation it comes from the saved state, because pageNumber is
     * still -1 here until restoreState runs below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Exercise exercise = getExercise();
            if (exercise != null) {
                this.isValid = QcmValidator.isQcmValidQuietly(exercise.getQcm());
            }

        } else {
            this.isValid = savedInstanceState.getBoolean("isValid", false);
        }

        Bundle arguments = this.getArguments();
        // Invalid pages always use the undisplayable layout; valid pages use the argument's layout
        // id when present, otherwise the default exercise layout.
        int layoutRes = isValid ? (arguments == null || !arguments.containsKey("layout_id")) ? LayoutIds.exercisePage : arguments.getInt("layout_id", LayoutIds.exercisePage) : LayoutIds.undisplayableExercisePage;
        // Set before the view is created so the base fragment inflates this layout.
        setLayoutResource(layoutRes);
        restoreState(savedInstanceState != null ? savedInstanceState : arguments);

    }


    /**
     * Defaults come from createDefault when no host provides a theme.
     */
    protected ThemeStyle getStyleSheet() {
        return (styleSheetProvider != null ? styleSheetProvider.getExerciseState() : ThemeStyle.createDefault());
    }

    /**
     * Checks if the fragment is currently in the correction state.
     */
    public boolean isCorrectionMode() {
        return this.correctionMode;
    }

    /**
     * false when there is no holder or test manager.
     */
    public boolean isTestPaused() {
        return exerciserHolder != null && exerciserHolder.getTestManager() != null && exerciserHolder.getTestManager().isPaused();
    }

    /**
     * Only taps on the question image are handled: an empty URI is ignored, and viewer failures
     * are printed.
     */
    @Override
    public void onClick(View v) {
        if (v == imageView) {
            String uri = getQuestion().getImageUri();

            if (!StringUtils.isEmpty(uri)) {
                try {
                    ImageViewer.show(getActivity(), getImageLoader(), uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Of the runner callbacks, only onRunnerPaused acts; every callback returns false.
     */
    @Override
    public boolean onFinishRunning(QPackage aPackage, Test test) {
        return false;
    }


    @Override
    public boolean onResetRunner(QPackage aPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage aPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage aPackage, Test test) {
        // Pauses the question sound while the runner is paused.
        if (questionSoundController != null) {
            questionSoundController.pauseIfPlaying();
        }
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String message) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage aPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage aPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage aPackage, Test test, Exercise exercise, int index) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage aPackage, Test test) {
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage aPackage, Test test) {
        return false;
    }

    /**
     * Releases both sounds and unregisters from the runner, matching the registration in
     * onPageShown.
     */
    @Override
    public void onDestroy() {
        if (this.questionSoundController != null) {
            questionSoundController.release();
        }
        if (this.propositionSoundController != null) {
            propositionSoundController.release();
        }

        QRunner.getInstance().unregisterStateListener(this);
        super.onDestroy();
    }

    public boolean isTestRunning() {
        // false when there is no holder or test manager.
        return this.exerciserHolder != null && this.exerciserHolder.getTestManager() != null && this.exerciserHolder.getTestManager().isTestRunning();
    }

    /**
     * A helper method to check if the question data is valid.
     *
     * @return true if the fragment's data is valid, false otherwise.
     */
    /**
     * Ready once its view exists.
     */
    public boolean isReady() {
        // true once the fragment's view has been created.
        return getView() != null;
    }

    public boolean isValid() {
        return this.isValid;
    }

    /**
     * Sets the visible flags. While a test runs, it marks the exercise as prospected and records
     * the show time that onPageHidden reads back. It registers with the runner whenever the runner
     * is running, whether or not a test is.
     */
    @Override
    public void onPageShown() {
        this.resumed = true;
        this.wasStarted = true;
        Exercise exercise = getExercise();

        if (exercise != null) {
            // Marks the exercise as prospected and records when it was shown while a test is running
            if (exerciserHolder != null && isTestRunning()) {
                exercise.setProspected(true);
                exercise.putExtra("quasatro_last_prospected_time", System.currentTimeMillis());
            }

            QRunner runner = QRunner.getInstance();
            if (runner.isRunning()) {
                runner.registerStateListener(this);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Clears the input view's answers, when an input view exists.
     */
    public void reset() {
        if (exerciseView != null) {
            exerciseView.reset();
        }
    }

    /**
     * Removes queued handler work, such as the delayed size pass or a pending sound start, so it
     * cannot run after detach. Each host reference is cleared only when it is the same object as
     * the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacksAndMessages(null);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity == pageHost) {
                pageHost = null;
            }
            if (activity == exerciseProvider) {
                exerciseProvider = null;
            }
            if (activity == packageProvider) {
                packageProvider = null;
            }
            if (activity == mediaProvider) {
                mediaProvider = null;
            }
            if (activity == speechController) {
                speechController = null;
            }
            if (activity == exerciserHolder) {
                exerciserHolder = null;
            }
            if (activity == linkHandler) {
                linkHandler = null;
            }
            if (activity == activityStyleProvider) {
                activityStyleProvider = null;
            }

            if (activity == styleSheetProvider) {
                styleSheetProvider = null;
            }
        }

    }

    /**
     * Clears the visible flag, adds the shown time while a test runs, stops speech and releases
     * both sound controllers.
     */
    @Override
    public void onPageHidden() {
        this.resumed = false;


        Exercise exercise = getExercise();
        if (exercise != null) {
            // Updates the elapsed time when a test is running
            if (isTestRunning()) {
                long time = System.currentTimeMillis();
                long lastProspectedTime = exercise.getExtras().getLong("quasatro_last_prospected_time", time);
                // Time shown is added to "quasatro_elapsed_time" on every hide. If no show time was
                // recorded, the default of "now" adds 0. For example, shown at 10000 ms and hidden
                // at 25000 ms adds 15000 ms.
                exercise.putExtra("quasatro_elapsed_time", exercise.getExtras().getLong("quasatro_elapsed_time") + (time - lastProspectedTime));
                // The runner listener is removed here only when a test is running; onDestroy
                // removes it in every case.
                QRunner.getInstance().unregisterStateListener(this);
            }
        }

        if (this.speechController != null) {
            speechController.stop();
        }
        if (this.questionSoundController != null) {
            questionSoundController.release();
        }
        if (this.propositionSoundController != null) {
            propositionSoundController.release();
        }


    }

    /**
     * Leaves menu handling to the base fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook around adjustTextSize that subclasses can override; onViewCreated runs it 200ms after
     * the view is created.
     */
    protected void adjustQuestionSize() {
        adjustTextSize();
    }

    /**
     * Runs on the main-looper handler, so onDetach also removes anything posted here.
     */
    public void postDelayed(Runnable runnable, int delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }


    /**
     * Interface definition for a callback to be invoked from the {@link ExercisePageFragment}.
     * This interface allows the fragment to communicate with its host activity.
     */
    public interface PageHost {
        /**
         * Called when the state of the exercise shown by the fragment changes.
         *
         * @param exercise The exercise whose state changed.
         */
        void refreshExercise(Exercise exercise);

        /**
         * Called when the scroll position of the exercise view changes.
         * The host activity can use this to update other UI elements.
         *
         * @param view The {@link NestedScrollView} that was scrolled.
         */
        void onScrollChanged(NestedScrollView view);
    }

}
