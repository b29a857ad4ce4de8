package utils;

import app.util.Triplet;
import async.Dialog2;

/**
 * One waiting stage of PromiseWaiter.watch: the indicator, its message and the delay in ms before it shows.
 */
public class ProgressStage extends Triplet<Dialog2, String, Long> {
    public ProgressStage(Dialog2 indicator, String message, long delay) {
        super(indicator, message, delay);
    }
}
