/*
 * Configures each property row of the project viewer's list as the adapter binds it, choosing the
 * click listener for the row's value view from the property's extra key. Most keys also get a
 * clickable background, taken from a theme attribute resolved by the caller, plus an end icon: the
 * count icon for some keys and the chevron for others. On every bind the summary and its config
 * are read fresh from the holder and handed to the listeners, so each listener works on the
 * summary that was current when its row was bound. The duration row also has its title and value
 * text rewritten here. Keys that match no case are left as the adapter drew them.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter;
import res.Strings;
import app.summary.PackageSummaryHolder;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.android.quasatro.core.entities.Property;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

class PropertyBinder implements PropertyAdapter.OnPropertyBindListener {

    final ProjectViewerActivity activity;
    /**
     * Resolved theme value; only its resourceId is used, as the background of styled value views.
     */
    final TypedValue backgroundValue;
    final PackageSummaryHolder holder;
    final Drawable countIcon;
    final Drawable chevronIcon;

    PropertyBinder(ProjectViewerActivity activity, TypedValue backgroundValue, PackageSummaryHolder holder, Drawable countIcon, Drawable chevronIcon) {
        this.activity = activity;
        this.backgroundValue = backgroundValue;
        this.holder = holder;
        this.countIcon = countIcon;
        this.chevronIcon = chevronIcon;
    }

    // Turns the value view into a clickable item with the given end icon.
    private void styleItem(PropertyAdapter.PropertyViewHolder viewHolder, Drawable arrowIcon) {
        viewHolder.valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowIcon, null);
        // The caller must have resolved the TypedValue to a resource, since resourceId is applied
        // directly as a background.
        viewHolder.valueView.setBackgroundResource(backgroundValue.resourceId);
        viewHolder.valueView.setClickable(true);
    }


    @Override
    public void onBind(PropertyAdapter.PropertyViewHolder viewHolder, Property property, int position) {
        // Fetched on each bind rather than cached, so a row rebound after a reload sees the new
        // summary and config.
        final QSummary summary = holder.getSummary();
        final QSummary.Config config = summary.getConfig();
        // getExtra must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (property.getExtra()) {

            case "totalQuestionCount": {
                styleItem(viewHolder, countIcon);
                // This listener gets only the binder, not the view holder or config.
                viewHolder.valueView.setOnClickListener(new ItemActionClickListener(this));
            }
            break;

            case "autoCorrectionEnable": {
                styleItem(viewHolder, chevronIcon);
                viewHolder.valueView.setOnClickListener(new AutoCorrectionClickListener(this, viewHolder, config));
            }
            break;

            case "showCorrectionEnable": {
                styleItem(viewHolder, chevronIcon);
                viewHolder.valueView.setOnClickListener(new CorrectionModeClickListener(this, viewHolder, config));
            }
            break;

            case "language": {
                styleItem(viewHolder, chevronIcon);
                viewHolder.valueView.setOnClickListener(new LanguageClickListener(this, viewHolder, config));
            }
            break;

            case "supports": {
                styleItem(viewHolder, chevronIcon);
                viewHolder.valueView.setOnClickListener(new SupportsClickListener(this, viewHolder));
            }
            break;

            // No styleItem call, so this row keeps its default look and icon, although attaching
            // the listener still makes it clickable.
            case "buildToolsVersion": {
                viewHolder.valueView.setOnClickListener(new ProxyClickListener(this, viewHolder));
            }
            break;

            case "smartChoiceEnable": {
                styleItem(viewHolder, chevronIcon);
                viewHolder.valueView.setOnClickListener(new SmartChoiceClickListener(this, viewHolder, config));
            }
            break;

            case "randomEnable": {
                styleItem(viewHolder, chevronIcon);
                viewHolder.valueView.setOnClickListener(new RandomEnableClickListener(this, viewHolder, config));
            }
            break;

            case "maxRandom": {
                styleItem(viewHolder, countIcon);
                viewHolder.valueView.setOnClickListener(new MaxQuestionClickListener(this, viewHolder, config));
            }
            break;

            case "duration": {
                styleItem(viewHolder, countIcon);
                // A computed duration is stored in the summary extras under this key; -1 is used
                // when it is absent.
                long tts = summary.getExtras().getLong(QcmMaker.ComputeDurationConfig.computeDurationKey, -1);
                // For example, tts 90000 gives the computed title and value text
                // timeToString(90000), while tts -1 gives the plain title and leaves the value
                // text the adapter set.
                viewHolder.titleView.setText((tts > 0L) ? Strings.durationComputedTitle : Strings.durationTitle);
                if (tts > 0)
                    viewHolder.valueView.setText(ToolKits.timeToString((tts <= 0L) ? config.getDuration() : tts));
                // Unlike the other listeners, this one also receives the whole summary, not just
                // its config.
                viewHolder.valueView.setOnClickListener(new DurationClickListener(this, config, summary, viewHolder));
            }
            break;

            case "codeVersion": {
                styleItem(viewHolder, countIcon);
                viewHolder.valueView.setOnClickListener(new VersionClickListener(this, viewHolder, config));
            }
            break;

            case "config_editing_protected": {
                styleItem(viewHolder, chevronIcon);
                // Receives the Property itself instead of the config.
                viewHolder.valueView.setOnClickListener(new PermissionClickListener(this, viewHolder, property));
            }
            break;
        }

    }

}
