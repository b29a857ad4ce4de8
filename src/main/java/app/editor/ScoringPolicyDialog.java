/*
 * Lists the available scoring policies in a RecyclerView and lets the user choose, add, edit,
 * duplicate, delete or drag-reorder them. A choice goes through applyPolicy, which publishes it on
 * the EventBus and, if the publish returns true, passes it to each result listener. Opening an
 * editor dismisses this dialog, and the editor's callbacks build a fresh one with create, carrying
 * over the source, the result listeners and maxHeight. maxHeight, when set, caps the scroll
 * container's height, and it survives state saving through SCROLL_HEIGHT_KEY.
 */
package app.editor;

import com.quasatro.core.interfaces.Callback;
import app.callbacks.ItemProvider;

import app.dialogs.MessageDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.RatingPolicyDefinition;

import editor.adapters.RatingPolicyAdapter;

import ui.decor.DividerItemDecoration;

import app.events2.EventBus;

import providers.EditableProvider;
import providers.KeyedProvider;
import providers.SortableProvider;

import editor.RatingPolicyRepository;

import resources.CommonStringRes;
import resources.LayoutIds;
import resources.MenuIds;
import resources.StringIds;
import resources.ViewIds;

import toolkit.GenericTypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for showing available scoring policies
 */
public class ScoringPolicyDialog extends MessageDialog implements RatingPolicyAdapter.OnDeleteListener, View.OnClickListener, RatingPolicyAdapter.OnInfoClickListener {

    /**
     * Bundle key under which maxHeight is saved and restored.
     */
    private static String SCROLL_HEIGHT_KEY="nested_scrollview_height_extra";
    // Policy provider
    ItemProvider policySource;
    // Selection
    RatingPolicyDefinition policy;
    // Recycler
    RecyclerView recyclerView;
    // Adapter
    RatingPolicyAdapter adapter;

    // Listeners
    final List<Callback> resultListeners =new ArrayList<>();
    /**
     * Scroll container whose height is capped at maxHeight.
     */
    private View nestedScrollView;
    /**
     * Height cap in pixels; null means no cap. Each recreated dialog receives it through
     * setMaxHeight.
     */
    Integer maxHeight;



    /**
     * Helper dragger
     */
    ItemTouchHelper dragHelper=new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

        // Swaps the two rows in the adapter's own list and repeats the move on a SortableProvider
        // so the stored order follows. Returning true lets the drag continue.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            int toPosition = target.getAdapterPosition();
            int fromPosition = viewHolder.getAdapterPosition();

            Collections.swap(adapter.getItems(),fromPosition, toPosition);
            ((RatingPolicyAdapter.PolicyViewHolder) viewHolder).itemView.setBackgroundColor(Color.LTGRAY);
            adapter.notifyItemMoved(fromPosition, toPosition);


            if(policySource!=null && policySource instanceof SortableProvider)
                ((SortableProvider)policySource).move(fromPosition,toPosition);


            return true;
        }

        // Swipe directions are 0 in the constructor, so no swipe is reported here.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            ((RatingPolicyAdapter.PolicyViewHolder) viewHolder).itemView.setBackground(null);
        }
    });

    /**
     * Builds and shows a fresh selector. definition becomes the preselected policy, and the
     * negative button reads "save" when one is given and "add" otherwise. The event is published
     * before show() so subscribers receive the dialog before it appears.
     */
    private static  ScoringPolicyDialog create(FragmentActivity activity, ItemProvider policySource, RatingPolicyDefinition definition, List<Callback> resultListeners){

        ScoringPolicyDialog dialog=new ScoringPolicyDialog();
        dialog.setTitle3(activity.getString(StringIds.scoringPolicyTitle));
        dialog.setLayoutResId(LayoutIds.scoringPolicyLayout);
        dialog.policy =definition;
        dialog.policySource =policySource;

        if(resultListeners!=null && !resultListeners.isEmpty())
            dialog.resultListeners.addAll(resultListeners);

        dialog.setIconResource(CommonStringRes.policyIcon);
        dialog.setNegativeText(activity.getString(definition!=null?StringIds.saveLabel:StringIds.addLabel));
        // Listeners get the dialog before it shows, so they can attach their show listeners.
        EventBus.getInstance().publish("show_scoring_policy_selector", dialog);
        dialog.show(activity.getSupportFragmentManager(),"MarksDefEditDialog");

        return dialog;
    }

    public static ScoringPolicyDialog newInstance(FragmentActivity activity, ItemProvider policySource, RatingPolicyDefinition selectedDefinition, final Callback callback){

        // A single callback is wrapped in a one-element list; a null callback gives no listeners.
        return create(activity, policySource, selectedDefinition,callback==null?null:new ArrayList<Callback>(){{add(callback);}});

    }

    public static ScoringPolicyDialog newInstanceForPolicy(FragmentActivity activity, RatingPolicyDefinition selectedDefinition, final Callback callback){

        // With a null source, getPolicySource later falls back to a RatingPolicyRepository.
        return newInstance(activity,null, selectedDefinition, callback);

    }


    /**
     * Publish the choice on the event bus, then notify the result listeners
     * @param ratingPolicy the chosen policy
     */
    private void applyPolicy(RatingPolicyDefinition ratingPolicy) {


        EventBus eventBus = EventBus.getInstance();
        // Listeners are reached only when publish returns true; otherwise the choice stops at the
        // bus.
        if(eventBus.publish("scoring_policy_selected",ratingPolicy,this)) {
            if (!this.resultListeners.isEmpty())
                for (Callback s : this.resultListeners)
                    s.onComplete(ratingPolicy);
        }
    }

    /**
     * Captures the current selection, activity and source first, because this dialog dismisses
     * itself before the editor's callbacks run. A positive editor result opens a new selector with
     * the result preselected and confirm/cancel buttons; its positive button then applies the
     * result through onButtonClicked. Any other choice applies the result at once. Cancel or the
     * neutral button reopens the selector with the previous selection.
     */
    final RatingPolicyEditDialog openEditor(RatingPolicyDefinition policy) {
        RatingPolicyDefinition selected=adapter.getSelectedPolicy();
        final FragmentActivity activity = getActivity();
        final ItemProvider source = getPolicySource();

        RatingPolicyEditDialog.OnPolicyChangedListener onPolicyChanged=new RatingPolicyEditDialog.OnPolicyChangedListener() {
            @Override
            public void onPolicyChanged(int choice, RatingPolicyDefinition result) {

                if(choice==DialogInterface.BUTTON_POSITIVE) {

                    MessageDialog explainDialog = create(activity, source, result, resultListeners).setMaxHeight(maxHeight);
                    explainDialog.setPositiveText(activity.getString(StringIds.confirmLabel));
                    explainDialog.setNegativeText(activity.getString(StringIds.cancelLabel));
                }
                else
                    applyPolicy(result);
            }
        };

        // Event payload: [0] the policy being edited (null for a new one), [1] the editor dialog,
        // [2] this selector.
        Object[] eventArgs=new Object[3];
        eventArgs[0]=policy;

        RatingPolicyEditDialog editDialog= RatingPolicyEditDialog.newInstance(activity, source, policy,true,null);
        eventArgs[1]=editDialog;
        eventArgs[2]=this;

        editDialog.setOnPolicyChangedListener(onPolicyChanged);
        editDialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reopening on cancel or neutral keeps the result listeners.
                create(activity, source, selected,resultListeners).setMaxHeight(maxHeight);
            }
        });
        editDialog.addClickListener(new ButtonClickListener() {
            @Override
            public void onClick(app.dialog.MessageDialog dialog, int which) {
                if(which==DialogInterface.BUTTON_NEUTRAL)
                    create(activity, source, selected,resultListeners).setMaxHeight(maxHeight);
            }
        });


        EventBus.getInstance().publish("start_rating_policy_editor",eventArgs);
        this.dismiss();

        return editDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(maxHeight!=null)
            outState.putInt(SCROLL_HEIGHT_KEY, maxHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the cap saved by onSaveInstanceState so a recreated dialog keeps its height
        // limit.
        if(savedInstanceState !=null && savedInstanceState.containsKey(SCROLL_HEIGHT_KEY)) {
            maxHeight=savedInstanceState.getInt(SCROLL_HEIGHT_KEY);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public RatingPolicyAdapter getAdapter() {
        return adapter;
    }

    /**
     * Created lazily on first access; later calls return the same instance.
     */
    public ItemProvider getPolicySource() {

        if(policySource==null)
                policySource =new RatingPolicyRepository(getActivity());

        return policySource;
    }

    public ScoringPolicyDialog setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        // Only the positive button applies a policy, and only when this dialog was opened with one
        // or onDelete has set it.
        if(which==DialogInterface.BUTTON_POSITIVE && this.policy !=null)
            applyPolicy(this.policy);
    }

    @Override
    protected void onDialogReady(View dlgView) {
        super.onDialogReady(dlgView);
        TextView addLink= dlgView.findViewById(ViewIds.addLink);
        addLink.setText(Html.fromHtml(getString(StringIds.addLinkText)));
        addLink.setOnClickListener(this);

        nestedScrollView =dlgView.findViewById(ViewIds.scrollViewId);
        recyclerView =dlgView.findViewById(ViewIds.recyclerViewId);

        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setScrollBarSize(8);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), CommonStringRes.dividerDrawable, 1));

        ItemProvider source= getPolicySource();

        // Drag reordering is attached only to a SortableProvider whose first type argument
        // resolves to Integer. A reflection failure leaves dragging off.
        if(source instanceof SortableProvider) {

            try {
                if (GenericTypeUtils.getTypeArgument(source.getClass(), 0, 0) == Integer.class)
                    dragHelper.attachToRecyclerView(recyclerView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The adapter is filled once from findAll, with the dialog's policy marked as selected.
        adapter=new RatingPolicyAdapter(source.findAll());
        adapter.setOnInfoClickListener(this);
        adapter.setOnDeleteListener(this);
        adapter.setSelectedPolicy(this.policy);
        recyclerView.setAdapter(adapter);

        int nested=nestedScrollView.getHeight();
        int parent=((View)recyclerView.getParent()).getHeight();
        // Height taken by content other than the list, e.g. scroll view 900 px minus list parent
        // 600 px gives 300 px.
        int extra=nested-parent;

        // Rough estimate of 150px per item
        int estimate=adapter.getItemCount()*150+extra;
        // Example: 5 items at 150 px plus 300 px extra gives 1050 px; with maxHeight 800 the
        // scroll view is set to 800 px before it shows.
        if(maxHeight!=null && estimate > maxHeight) {

            ViewGroup.MarginLayoutParams rvLP = (ViewGroup.MarginLayoutParams) nestedScrollView.getLayoutParams();
            rvLP.height = maxHeight;
            nestedScrollView.setLayoutParams(rvLP);
        }

    }

    /**
     * Re-checks the cap after layout settles. Each layout change cancels the pending check and
     * schedules a new one 10 ms later, so a burst of changes leads to one check. That check
     * removes the listener before clamping, so clamping happens at most once per show.
     */
    @Override
    protected void onDialogShown(View dlgView) {
        super.onDialogShown(dlgView);

        // Observe changes
        if(this.nestedScrollView !=null && maxHeight!=null)
            this.nestedScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // The no-argument Handler posts to the looper of the thread that creates the
                // listener.
                Handler handler=new Handler();

                private void clampHeight() {

                    if(ScoringPolicyDialog.this.nestedScrollView.getHeight() > maxHeight) {
                        // Clamp height
                        ViewGroup.MarginLayoutParams rvLP = (ViewGroup.MarginLayoutParams) ScoringPolicyDialog.this.nestedScrollView.getLayoutParams();
                        rvLP.height = maxHeight;
                        ScoringPolicyDialog.this.nestedScrollView.setLayoutParams(rvLP);
                    }

                }

                private void removeAndRun(View.OnLayoutChangeListener listener,Runnable runnable){
                    ScoringPolicyDialog.this.nestedScrollView.removeOnLayoutChangeListener(listener);
                    runnable.run();
                }

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    View.OnLayoutChangeListener myself = this;
                    Runnable clamp = this::clampHeight;

                    // Passing null clears every pending post on this handler, not only the clamp.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(()->removeAndRun(myself,clamp),10);

                }
            });

    }

    /**
     * A delete reported by the adapter records the item, closes the dialog and reports the item
     * through applyPolicy.
     */
    @Override
    public void onDelete(RatingPolicyDefinition item, int position) {
        policy=item;
        dismiss();
        applyPolicy(item);
    }

    @Override
    public void onInfoClick(View view, RatingPolicyDefinition item, int position) {

        final FragmentActivity activity = getActivity();
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.inflate(MenuIds.policyMenu);

        try {
            KeyedProvider serializer = (KeyedProvider) policySource;
            // Delete is hidden when the source is null and left as inflated when the cast fails;
            // the exception is caught below.
            popupMenu.getMenu().findItem(ViewIds.deleteItem).setVisible(serializer!=null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaults to true. A source that is not an EditableProvider, or a null source, ends in
        // the catch and keeps editing allowed.
        boolean canModify=true;

        try {

            final EditableProvider itemProvider= (EditableProvider)policySource;
            // Shall we allow the modification of this policy ?
            canModify=itemProvider.isEditable(item);
            MenuItem editMenuItem=popupMenu.getMenu().findItem(ViewIds.editItem);
            MenuItem deleteMenuItem=popupMenu.getMenu().findItem(ViewIds.deleteItem);
            if(!canModify){
                // Add the X strike at the end of the menu item
                editMenuItem.setTitle(getString(StringIds.editLabel)+" (X)");
                deleteMenuItem.setTitle(getString(StringIds.deleteLabel)+" (X)");
            }
        }catch (Exception ignored){ ignored.printStackTrace(); canModify=true;}

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PolicyMenuListener(this,canModify,activity,position,item));

        EventBus eventBus=EventBus.getInstance();
        // Subscribers get the item, its position, the source (created here if still null), the
        // menu, the anchor view and this dialog, after the menu is already showing.
        eventBus.publish("show_rating_policy_popup_menu", item,position, getPolicySource(), popupMenu, view,this);

    }

    @Override
    public void onClick(View v) {

        // A null policy opens the editor to create a new one.
        if(v.getId()==ViewIds.addLink){
            openEditor(null);
        }

    }
}
