/*
 * Holds the state shared by the test dialogs: the test manager, a copy sheet that is filled from
 * the manager when absent, and a default ResultHandler. The default handler offers each retake
 * source to the registered handlers in queue order until one accepts it. Subclasses pass
 * resultHandler into their reset paths, so registered handlers decide whether a reset is requested
 * at once or later.
 */
package app.dialogs;

import app.util.CommonUtils;
import app.util.PromiseSource;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class TestDialogBase extends MenuPopupDialog {

    public enum ExecutionMode{
        SIMPLE,
        ADVANCED,
        ADAPTIVELY,
        NONE
    }

    public enum RetakeMode{
        ALL,
        FAILURE_ONLY,
        MISTAKE_ONLY,
        UNKNOWN
    }

    /**
     * Returning true means the handler has taken the source and will request it itself; false
     * makes the caller request it immediately.
     */
    public interface ResultHandler{
        boolean handle(RetakeMode retakeMode, PromiseSource source);
    }

    /**
     * Set in the constructor to notifyListeners, so with no handlers registered every source is
     * requested at once.
     */
    protected ResultHandler resultHandler;

    /**
     * Queue of ResultHandler instances. A ConcurrentLinkedQueue can be iterated while handlers are
     * being added.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue<>();

    protected TestManager testManager;

    protected CopySheet copySheet;

    public TestDialogBase() {
        this.resultHandler = (retakeMode, source) ->
                TestDialogBase.this.notifyListeners(retakeMode, source)
        ;
    }
    /**
     * Stops at the first handler that returns true; an empty queue returns false.
     */
    private boolean notifyListeners(RetakeMode retakeMode, PromiseSource source){
        for(ResultHandler listener : (ConcurrentLinkedQueue<ResultHandler>) listeners){
            if(listener.handle(retakeMode, source))
                return true;
        }
        return false;
    }
    public boolean addResultHandler(ResultHandler listener) {
        return addResultHandlerAt(listener, -1);
    }
    public boolean addResultHandlerAt(ResultHandler listener, int index) {
        return CommonUtils.addToQueue(this.listeners, listener, true, index);
    }
    /**
     * Fills the copy sheet from the manager on first use; it stays null when no manager is set.
     */
    protected CopySheet getCopySheet() {
        if (copySheet==null && testManager!=null){
            this.copySheet = this.testManager.getTestCopySheet();
        }
        return copySheet;
    }

    protected TestManager getTestManager(){
        return this.testManager;
    }

    /**
     * A null argument falls back to the manager's copy sheet when a manager is set; otherwise the
     * given value is stored as it is.
     */
    public TestDialogBase setCopySheet(CopySheet copySheet) {
        if(copySheet==null && this.testManager!=null)
            this.copySheet = this.testManager.getTestCopySheet();
        else
            this.copySheet = copySheet;
        return this;
    }

    /**
     * The argument must not be null when no copy sheet is set yet, because the manager's copy
     * sheet is read to fill it.
     */
    public TestDialogBase setTestManager(TestManager testManager) {
        this.testManager = testManager;
        if(this.copySheet==null)
            this.copySheet = testManager.getTestCopySheet();
        return this;
    }

    /**
     * A dialog created without a test manager is cancelled during setup.
     */
    @Override
    protected void onSetupDialog(FragmentActivity activity, Dialog dialog) {
        if(this.testManager==null)
            dialog.cancel();
    }

}
