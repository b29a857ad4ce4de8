/*
 * Shows a list of Property rows, each inflated from one layout resource and displaying the
 * property's name and value. Binding fills the two text views and wires a click listener to a
 * dedicated click area or to the whole row. It then hands the holder to an optional bind listener
 * for extra setup. Clicks reach the optional click listener together with the property bound to
 * that row, and lookup by extra scans the rows in order.
 */
package app.adapter;

import app.res.ViewIds;
import app.res.LayoutIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.entities.Property;

import java.util.List;

import app.util2.StringUtils;

public class PropertyAdapter extends BaseListAdapter {

    /**
     * Looks up the name and value text views once per inflated row, so binding does not search the
     * view tree again.
     */
    public class PropertyViewHolder extends RecyclerView.ViewHolder{
        public final View itemView;
        public final  TextView titleView, valueView;

        public PropertyViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(ViewIds.propertyName);
            valueView = itemView.findViewById(ViewIds.propertyValue);
        }

        public boolean showProperty(Property property){
            titleView.setText(property.name);
            valueView.setText(property.value);
            return  false;
        }
    }

    public static interface OnPropertyBindListener{
        void onBind(PropertyViewHolder viewHolder, Property property, int atPosition);
    }

    public static interface OnPropertyClickListener{
        void onItemClick(View v, Property property, int position);
    }

    int layoutRes;

    OnPropertyBindListener bindListener;
    OnPropertyClickListener itemClickListener;

    public PropertyAdapter(){
        // The cast selects the two-argument constructor; with null properties the row list stays
        // the empty one made by the base constructor.
        this(LayoutIds.propertyRow, (List)null);
    }

    /**
     * The implicit base constructor creates a fresh empty list, so the given properties are copied
     * into it and the caller's list is not kept.
     */
    public PropertyAdapter(int layoutRes, List properties) {
        this.layoutRes  = layoutRes;
        if(properties != null && !properties.isEmpty()){
            items.addAll(properties);
        }
    }

    /**
     * Returns the first row whose extra equals the argument, or null when nothing matches or the
     * argument is empty; every row must be a Property or the cast loop fails.
     */
    public Property findPropertyByExtra(String extra){
        if(StringUtils.isEmpty(extra)) {
            return null;
        }
        for(Property property: (List<Property>)getItems()){
            if(extra.equals(property.getExtra())){
                return property;
            }
        }
       return  null;
    }

    public void bindProperty(PropertyViewHolder holder, int position){
        Property property = (Property) getItem(position);
        // The listener captures the property bound now, while the position is read only when the
        // click happens.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                    // The position reported is the holder's current adapter position.
                    itemClickListener.onItemClick(v, property, holder.getAdapterPosition());
                }
            }
        };

        // A layout that contains the click-area view receives clicks only there; otherwise the
        // whole row is clickable.
        if(holder.itemView.findViewById(ViewIds.propertyClickArea) != null){
            holder.itemView.findViewById(ViewIds.propertyClickArea).setOnClickListener(onClickListener);
        }
        else{
            holder.itemView.setOnClickListener(onClickListener);
        }

        holder.showProperty(property);
        // This runs after the default texts are set, so the bind listener can override them.
        if(bindListener != null) bindListener.onBind(holder, property, position);
    }

    @Override
    public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; layoutRes is read
        // here, so setLayoutRes affects only holders created afterwards.
        return  new PropertyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layoutRes,parent,false));
    }

    public void setOnItemClickListener(OnPropertyClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setOnBindListener(OnPropertyBindListener bindListener){
        this.bindListener = bindListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds unless a subclass creates
        // other holders.
        bindProperty((PropertyViewHolder)holder, position);
    }
}
