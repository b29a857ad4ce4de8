/*
 * Shows a list of name/value properties in a RecyclerView, inflating one configurable layout per
 * row and filling its two text views from each Property. Binding attaches a click listener to a
 * dedicated clickable area if the layout has one, and otherwise to the whole row. It then hands
 * the holder to an optional bind listener for further changes. Properties can also be looked up by
 * their extra string.
 */
package com.android.qmaker.core.uis.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.entities.Property;
import com.android.quasatro.core.interfaces.Updatable;

import istat.android.base.tools.TextUtils;

import java.util.List;

public class PropertyAdapter extends AbstractAdapter<Property, PropertyAdapter.PropertyViewHolder> {
    int layout = R.layout.layout_name_value;
    ItemEventListener eventListener;
    OnBindViewHolderListener onBindViewHolderListener;


    /**
     * Items are copied into the inherited list only when the given list has entries; a null or
     * empty list leaves the adapter empty.
     */
    public PropertyAdapter(int layout, List<Property> items) {
        this.layout = layout;
        if (items != null && !items.isEmpty())
            this.items.addAll(items);
    }


    public PropertyAdapter() {
        this(R.layout.layout_name_value, null);
    }

    public PropertyAdapter(List<Property> items) {
        this(R.layout.layout_name_value, items);
    }

    @Override
    public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the layout current at creation time, so setLayout affects only holders created
        // afterwards.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new PropertyViewHolder(view);
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setLayout(int layout, OnBindViewHolderListener onBindViewHolderListener) {
        this.layout = layout;
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    @Override
    public void onBindViewHolder(PropertyViewHolder holder, final int position) {
        final Property property = getItem(position);
        // The property and position are captured as they were at this bind and stay so until the
        // row is rebound; eventListener is checked at click time, so a listener set later still
        // receives clicks.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null)
                    eventListener.onItemClicked(v, property, position);
            }
        };
        // In a layout with an R.id.layoutClickable view, only that view takes clicks; otherwise
        // the whole row is clickable.
        if (holder.baseView.findViewById(R.id.layoutClickable) != null) {
            holder.baseView.findViewById(R.id.layoutClickable).setOnClickListener(listener);
        } else
            holder.baseView.setOnClickListener(listener);

        holder.update(property);
        // Runs after update so the listener can override the texts just set.
        if (onBindViewHolderListener != null) {
            onBindViewHolderListener.onBind(holder, property, position);
        }
    }


    public void setEventListener(ItemEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener onBindViewHolderListener) {
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    public interface OnBindViewHolderListener {
        public void onBind(PropertyViewHolder holder, Property property, int position);
    }

    public interface ItemEventListener {
        void onItemClicked(View view, Property property, int position);
    }

    public class PropertyViewHolder extends RecyclerView.ViewHolder implements Updatable<Property> {
        public final View baseView;
        public final TextView textViewName;
        public final TextView textViewValue;

        /**
         * Both text views are looked up once; a custom layout needs views with the ids
         * textViewName and textViewValue for update to fill them.
         */
        public PropertyViewHolder(View itemView) {
            super(itemView);
            baseView = itemView;
            textViewName = itemView.findViewById(R.id.textViewName);
            textViewValue = itemView.findViewById(R.id.textViewValue);
        }

        @Override
        public boolean update(Property property) {
            textViewName.setText(property.name);
            textViewValue.setText(property.value);
            // Always reports false after setting both texts.
            return false;
        }

    }

    /**
     * Returns the first property in list order whose extra equals the given string, or null when
     * TextUtils treats the string as empty or no property matches.
     */
    public Property getPropertyByExtra(String extra) {
        if (TextUtils.isEmpty(extra))
            return null;
        for (Property property : getItems()) {
            // Calling equals on the argument means a property whose extra is null simply does not
            // match.
            if (extra.equals(property.getExtra()))
                return property;
        }
        return null;
    }
}
