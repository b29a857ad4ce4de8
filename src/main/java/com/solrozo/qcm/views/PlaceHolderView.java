/*
 * Shows a loading, error or hidden overlay for content that a source produces asynchronously. load
 * passes an AdConfig to bindSource, which shows the loading layout and takes the Promise returned
 * by source.get(). The view hides on success and shows error details on failure. The retry button
 * asks the stored source for a fresh Promise and subscribes after a short delay. Each show and
 * hide method sets the child views' visibility together with the state field, so getState reports
 * what the user last saw.
 */
package com.solrozo.qcm.views;

import promise.Promise;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import ads.AdConfig;

public class PlaceHolderView extends LinearLayout {

    public static enum  State{

        LOADING,ERROR,HIDDEN

    }
    ProgressBar progressBar;
    ImageView iconView;
    TextView messageView;
    TextView retryView;

    /**
     * Starts as HIDDEN even though the constructors never change the view's visibility; the field
     * changes only when hide or a show method runs.
     */
    private State state = State.HIDDEN;
    AdConfig source;

    /**
     * These hold the last arguments given to bindSource. Only the first load uses them; a retry
     * failure falls back to the default error instead.
     */
    String loadingMessage;
    String errorMessage;
    Integer errorImageRes;

    public PlaceHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, LayoutIds.place_holder_view, attrs, defStyleAttr);
    }

    /**
     * Inflates layoutRes with this view as the parent, so the layout must contain the icon,
     * progress, message and retry ids. If the retry id is missing, findViewById returns null and
     * the listener call below throws.
     */
    public PlaceHolderView(Context context, int layoutRes, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        View self = LayoutInflater.from(context)
                .inflate(layoutRes, this);

        iconView = self.findViewById(StringIds.place_holder_icon);
        progressBar = self.findViewById(StringIds.place_holder_progress);
        messageView = self.findViewById(StringIds.place_holder_message);

        retryView = self.findViewById(StringIds.place_holder_retry);
        retryView.setOnClickListener(this::onRetryClick);

    }
    /**
     * Returns the Promise from source.get(), or null when source is null or get() gives null. A
     * non-null source shows the loading message first in either case, so a null Promise leaves the
     * view in LOADING.
     */
    private Promise bindSource(AdConfig source, String loadingMessage, String errorMessage, Integer errorImageRes) {

        Promise promise;
        this.source = source;
        this.loadingMessage = loadingMessage;
        this.errorMessage = errorMessage;
        this.errorImageRes = errorImageRes;

        if(source != null) {

            showLoadingMessage(loadingMessage);
            promise = (Promise) source.get();
            if(promise!=null){

                promise.then(this::onLoadSuccess)
                        .catchError(error -> PlaceHolderView.this.onLoadError(errorMessage, errorImageRes, error));
            }
        }
        else promise = null;

        return promise;

    }

    private void onLoadSuccess(Object o){
        hide();
    }
    private void onLoadError(String errorMessage, Integer errorImageRes, Object error){
        showErrorDetails(errorMessage, errorImageRes);
    }

    private void onReloadSuccess(Object o){
        hide();
    }
    private void onReloadError(Object error){
        showDefaultError();
    }
    private void subscribeReload(Promise subscription) {

        subscription.then(this::onReloadSuccess)
                .catchError(this::onReloadError);
    }
    /**
     * Does nothing when no source is bound or the source gives no Promise. Otherwise the loading
     * state shows at once, and subscribeReload attaches 500 ms later through postDelayed on the UI
     * thread.
     */
    private void onRetryClick(View v) {

        if(source!=null) {

            Promise subscription = (Promise) source.get();
            if(subscription!=null) {
                showLoading();
                postDelayed(()->subscribeReload(subscription), 500);
            }

        }

    }

    public Promise load(AdConfig source){
        return bindSource(source, null, null, null);
    }

    public State getState() {
        return state;
    }

    public void hide() {
        setVisibility(GONE);
        state = State.HIDDEN;
    }

    public void showDefaultError(){
        showError(null);
    }

    public void showError(String errorMessage) {
        showErrorDetails(errorMessage, null);
    }
    /**
     * A null or empty message falls back to the default error string. A null image leaves whatever
     * icon was set last, so an earlier custom icon can still show.
     */
    public void showErrorDetails(String errorMessage, Integer errorImageRes) {

        setVisibility(VISIBLE);
        state = State.ERROR;
        progressBar.setVisibility(GONE);
        iconView.setVisibility(VISIBLE);
        messageView.setVisibility(VISIBLE);
        retryView.setVisibility(VISIBLE);

        String e = TextUtils.isEmpty(errorMessage) ? getContext().getString(ResourceIds.default_error_message) : errorMessage;
        messageView.setText(e);

        if(errorImageRes != null) iconView.setImageResource(errorImageRes);

    }

    public void showLoading() {
        showLoadingMessage(null);
    }

    /**
     * messageView is never set to GONE in this class, so only its text changes here. An empty
     * message falls back to the default loading string.
     */
    public void showLoadingMessage(String message) {

        setVisibility(VISIBLE);
        state = State.LOADING;
        progressBar.setVisibility(VISIBLE);
        iconView.setVisibility(GONE);
        retryView.setVisibility(GONE);

        message = TextUtils.isEmpty(message) ? getContext().getString(ResourceIds.default_loading_message) : message;
        messageView.setText(message);

    }
}
