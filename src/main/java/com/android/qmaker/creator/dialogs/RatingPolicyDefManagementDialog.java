/*
 * Shows a dialog listing every rating policy definition from a repository in a vertical list, with
 * an optional current definition passed to the list as selected, and reports the one the user
 * taps. The first three show overloads fill in whichever of repository, current definition and
 * listener they were given and pass null for the rest to the four-argument form, which sets up and
 * shows the dialog. When the view is refreshed the list is read from the given repository or, if
 * none was given, from the editor's repository. A tap cancels the dialog and then hands the tapped
 * definition to the listener.
 */
package com.android.qmaker.creator.dialogs;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.Repository;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.creator.R;
import com.android.qmaker.creator.adapters.RatingPolicyDefAdapter;
import com.quasatro.core.entities.RatingPolicyDefinition;

public class RatingPolicyDefManagementDialog extends Dialog implements RatingPolicyDefAdapter.SelectionListener {
    public static final String TAG = "MarksDefEditDialog";
    CompletionListener<RatingPolicyDefinition> listener;
    /**
     * Current definition passed to the adapter as the selected item when the list is built; may be
     * null.
     */
    RatingPolicyDefinition mkDef;
    Repository<RatingPolicyDefinition> ratingPolicyRepository;

    public static RatingPolicyDefManagementDialog show(FragmentActivity activity, CompletionListener<RatingPolicyDefinition> listener) {
        return show(activity, null, null, listener);
    }

    public static RatingPolicyDefManagementDialog show(FragmentActivity activity, RatingPolicyDefinition mkDef, CompletionListener<RatingPolicyDefinition> listener) {
        return show(activity, null, mkDef, listener);
    }

    public static RatingPolicyDefManagementDialog show(FragmentActivity activity, Repository<RatingPolicyDefinition> repository, CompletionListener<RatingPolicyDefinition> listener) {
        return show(activity, repository, null, listener);
    }

    /**
     * Repository, current definition and listener may each be null: a null repository is resolved
     * later by getRatingPolicyDefRepository, and a null listener means taps only close the dialog.
     * The fields are set before show so that onRefresh can read them when the view is built.
     */
    public static RatingPolicyDefManagementDialog show(FragmentActivity activity, Repository<RatingPolicyDefinition> ratingPolicyRepository, RatingPolicyDefinition mkDef, CompletionListener<RatingPolicyDefinition> listener) {
        RatingPolicyDefManagementDialog dialog = new RatingPolicyDefManagementDialog();
        dialog.setTitle(activity.getString(R.string.prompt_marks_policy));
        dialog.mkDef = mkDef;
        dialog.ratingPolicyRepository = ratingPolicyRepository;
        dialog.listener = listener;
        dialog.setIcon(R.drawable.ic_action_white_round_checker);
        // The label depends on whether a current definition was passed, reading validate when one
        // was and close when it is null.
        dialog.setNegativeButtonTitle(activity.getString(mkDef != null ? R.string.action_validate : R.string.action_close));
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;

    }

    @Override
    protected void onRefresh(View dialogView) {
        super.onRefresh(dialogView);
        // The list view is built in code and added to the base dialog's content layout, matching
        // its width and wrapping its items in height.
        ViewGroup contentLayout = dialogView.findViewById(R.id.layout_content);
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setScrollBarSize(8);
        recyclerView.setPadding(0, 15, 0, 15);
        contentLayout.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AndroidQuasatro.editor();
        // The whole list is loaded on each refresh, and the adapter shows this result.
        RatingPolicyDefAdapter adapter = new RatingPolicyDefAdapter(getRatingPolicyDefRepository().findAll());
        adapter.setSelectionListener(this);
        adapter.setSelected(mkDef);
        recyclerView.setAdapter(adapter);

    }

    public Repository<RatingPolicyDefinition> getRatingPolicyDefRepository() {
        // Falls back to the editor's repository without storing it
        return ratingPolicyRepository == null ? AndroidQuasatro.editor().getRatingPolicyDefinitionRepository() : ratingPolicyRepository;
    }

    @Override
    public void onSelected(RatingPolicyDefinition ratingPolicyDefinition, int position) {
        // Any tap closes the dialog; the listener, if set, gets the tapped definition only after
        // cancel has been called.
        cancel();
        if (listener != null) listener.onComplete(ratingPolicyDefinition);
    }
}
