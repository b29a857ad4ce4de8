package progress;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrozo.qcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.dialog.DialogHelper;
import app.dialog.ProgressDialogFragment;
import app.util.DefaultPromise;
import app.util.PromiseWaiter;
import app.util.Triplet;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressIndicatorTest {
    AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void waitDialogShowsUntilThePromiseEnds() {
        DefaultPromise promise = new DefaultPromise();
        ConfirmationOptions waiting = new ConfirmationOptions(DialogHelper.createBaseDialog());
        PromiseWaiter.waitForPromise(activity, promise, new Triplet(waiting, "loading", 0L));
        idle();
        assertTrue(waiting.isShowing());

        promise.resolve("done");
        idle();
        assertFalse(waiting.isShowing());
    }

    @Test
    public void cancellingACancelableIndicatorCancelsThePromise() {
        DefaultPromise promise = new DefaultPromise();
        ProgressIndicator indicator = new ProgressIndicator(new ProgressDialogFragment()).setCancelable(true);
        PromiseWaiter.waitForPromise(activity, promise, new Triplet(indicator, "loading", 0L));
        idle();
        assertTrue(indicator.isShowing());

        indicator.getDialog().getDialog().cancel();
        idle();
        assertTrue(promise.isCanceled());
    }

    @Test
    public void notCancelableIndicatorLeavesThePromiseRunning() {
        DefaultPromise promise = new DefaultPromise();
        ProgressIndicator indicator = new ProgressIndicator(new ProgressDialogFragment()).setCancelable(false);
        PromiseWaiter.waitForPromise(activity, promise, new Triplet(indicator, "loading", 0L));
        idle();

        indicator.getDialog().getDialog().cancel();
        idle();
        assertFalse(promise.isCanceled());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    @Test
    public void aProgressDialogKeepsItsMessageWhenTheActivityIsRecreated() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ProgressDialogFragment.show(controller.get(), "Saving");
        idle();

        controller.recreate();
        idle();

        ProgressDialogFragment restored = (ProgressDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("ProgressDialog");
        assertTrue(texts(restored.getDialog().getWindow().getDecorView()).contains("Saving"));
    }
}
