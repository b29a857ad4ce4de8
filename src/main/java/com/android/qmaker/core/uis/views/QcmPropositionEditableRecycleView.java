/*
 * Edits a multiple-choice question's propositions as a list. Each row has a label editor and a
 * cancel action that removes it. The view owns one adapter, created in the constructor. setQcm()
 * or setProposition() fill it, and appendEditableField() adds blank rows. Check changes return
 * through onCheckedChanged(), which forwards them to the question and proposition listeners. An
 * optional data observer is registered on the adapter when set and again on attach, and removed on
 * detach.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.PropositionStateChangeListener;
import com.android.quasatro.core.interfaces.QcmEditionHandler;
import com.android.quasatro.core.interfaces.QcmStateChangeListener;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.quasatro.core.entities.Qcm;

import java.util.List;

@Deprecated
public class QcmPropositionEditableRecycleView extends RecyclerView implements QcmEditionHandler, CompoundButton.OnCheckedChangeListener {

    PropositionAdapter propositionAdapter;

    Qcm qcm;

    /**
     * When true, every bind requests focus for that row's label, so the last row bound, such as a
     * just-appended field, holds the focus.
     */
    boolean fieldRequestFocusOnAppendEnable = true;

    QcmStateChangeListener qcmStateChangeListener;

    PropositionStateChangeListener propositionStateChangeListener;

    public QcmPropositionEditableRecycleView(Context context) {
        this(context, null);
    }

    public QcmPropositionEditableRecycleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QcmPropositionEditableRecycleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The adapter is configured before it is set, and this view is its check listener, so
        // onCheckedChanged() receives each row's check change.
        setLayoutManager(ViewTools.createPatchedLinearLayoutManager(context));
        propositionAdapter = createAdapter();
        propositionAdapter.setCheckOnItemClickEnable(false);
        propositionAdapter.setOnItemCheckedStateChangeListener(this);
        setAdapter(propositionAdapter);
    }

   public void addProposition(com.quasatro.core.entities.Qcm.Proposition proposition){
        propositionAdapter.addItem(proposition);
   }

    public void addPropositions(List<com.quasatro.core.entities.Qcm.Proposition> propositions){
        propositionAdapter.addItems(propositions);
    }

    protected PropositionAdapter createAdapter() {
        return new PropositionAdapter() {
            @Override
            public PropositionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // Runs on every holder creation, so the adapter is in multiple mode before any row
                // is shown.
                setMultiple(true, false);

                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_proposition_editor, parent, false);
                return new PropositionViewHolder(rootView);
            }

            @Override
            public void onBindViewHolder(PropositionViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The editor layout must contain action_cancel, because the result is used without
                // a null check.
                final View cancelActionView = holder.getBaseView().findViewById(R.id.action_cancel);
                // The listener reads the holder's position at click time rather than at bind time,
                // so it removes the right row even after rows above it were removed.
                cancelActionView.setOnClickListener(createOnCancelActionListener(holder));

                if (fieldRequestFocusOnAppendEnable) {
                    holder.label.requestFocus();
                }
            }
        };
    }

    public void setFieldRequestFocusOnAppendEnable(boolean fieldRequestFocusOnAppendEnable) {
        this.fieldRequestFocusOnAppendEnable = fieldRequestFocusOnAppendEnable;
    }

    RecyclerView.AdapterDataObserver observer;

    public void setDataObserver(RecyclerView.AdapterDataObserver observer) {
        // The old observer is unregistered first. A null observer only clears it.
        safeUnregisterDataObserver();
        this.observer = observer;
        if (observer != null)
            propositionAdapter.registerAdapterDataObserver(observer);
    }

    /**
     * Unregistering a null or never-registered observer makes the platform Observable throw; the
     * exception is swallowed so callers need not check first.
     */
    private void safeUnregisterDataObserver() {
        try {
            propositionAdapter.unregisterAdapterDataObserver(observer);
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering an observer that is already registered, for example one set while attached,
        // throws, and that exception is ignored.
        if (observer != null) {
            try {
                propositionAdapter.registerAdapterDataObserver(observer);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (observer != null) safeUnregisterDataObserver();
    }

    private View.OnClickListener createOnCancelActionListener(final RecyclerView.ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                propositionAdapter.remove(holder.getAdapterPosition());
            }
        };
    }

    /**
     * Counts adapter items, including blank rows added by appendEditableField().
     */
    public int getItemCount() {
        return propositionAdapter.getItemCount();
    }

    @Override
    public void appendEditableField() {
        // Adds an empty, unchecked proposition. With the focus flag on, its label takes focus when
        // the row is bound.
        propositionAdapter.addItem(new com.quasatro.core.entities.Qcm.Proposition("", false));
    }

    @Override
    public void clear() {
        propositionAdapter.clear();
    }

    @Override
    public void setInputEnable(boolean inputEnable) {
        propositionAdapter.setInputEnable
                (inputEnable);
    }

    @Override
    public void refresh() {
        propositionAdapter.notifyDataSetChanged();
    }

    @Override
    public void setQcm(Qcm qcm) {
        this.qcm = qcm;
        // qcm must not be null, and its propositions are shown at once.
        internalSetProposition(qcm.getPropositions());
    }

    @Override
    public void setProposition(List<Qcm.Proposition> pps) {
        // Requires a prior setQcm(), since the list is also written into the stored question.
        qcm.setPropositions(pps);
        internalSetProposition(pps);
    }

    private void internalSetProposition(List<Qcm.Proposition> pps) {
        // A null or empty list leaves the adapter's current items in place; only the redraw below
        // happens.
        if (pps != null && !pps.isEmpty()) {
            if (propositionAdapter != null) {
                propositionAdapter.setPropositions(pps);
            }
        }

        // If a PropositionAdapter is still set, it is told to redraw; otherwise the owned adapter
        // is put back.
        @SuppressWarnings("unchecked") RecyclerView.Adapter<PropositionAdapter.PropositionViewHolder> adapter = (RecyclerView.Adapter<PropositionAdapter.PropositionViewHolder>) getAdapter();
        if (adapter != null && adapter instanceof PropositionAdapter) {
            adapter.notifyDataSetChanged();
        } else if (propositionAdapter != null) {
            setAdapter(propositionAdapter);
        }
    }


    @Override
    public void setQcmStateChangeListener(QcmStateChangeListener listener) {
        this.qcmStateChangeListener = listener;
    }

    @Override
    public void setPropositionStateChangeListener(PropositionStateChangeListener propositionStateChangeListener) {
        this.propositionStateChangeListener = propositionStateChangeListener;
    }

    @Override
    public List<com.quasatro.core.entities.Qcm.Proposition> getPropositions() {
        return propositionAdapter.getItems();
    }

    @Override
    public void reset() {
        // Like refresh(), this only redraws every row and changes no data.
        propositionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The question listener receives the whole question on each change. The proposition
        // listener receives the row found by walking up from the button to its item view.
        if (qcmStateChangeListener != null) {
            qcmStateChangeListener.onQcmStateChanged(qcm);
        }
        if (propositionStateChangeListener != null) {
            int position = getChildAdapterPosition(findContainingItemView(buttonView));
            Qcm.Proposition proposition = propositionAdapter.getItem(position);
            propositionStateChangeListener.onPropositionStateChanged(propositionAdapter.getItems(), proposition, position);
        }
    }
}
