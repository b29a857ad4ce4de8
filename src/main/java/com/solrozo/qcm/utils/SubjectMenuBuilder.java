/*
 * Fills an Android menu with one item per subject, titled with the capitalized subject title and
 * its count, and checks the item matching the current subject id. It keeps a map from item id to
 * subject, which click handling and lookups use, so populateMenu has to run first. Each populate
 * removes the items it added before. Subject icons load asynchronously and are set as the item's
 * action view.
 */
package com.solrozo.qcm.utils;

import app.core.QEngine;
import app.core.QuasatroApp;
import app.events2.ImageLoader;
import res.Dimens;
import app.util2.BitmapScaler;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.quasatro.core.entities.Subject;

import java.util.ArrayList;
import java.util.List;

public class SubjectMenuBuilder {
    /**
     * Maps each item id, which is the subject's 1-based order, to its subject; it is rebuilt by
     * every populateMenu.
     */
    SparseArray subjectsById = new SparseArray();
    public final List menuItems = new ArrayList();

    Menu menu;
    Context context;
    ImageLoader imageLoader;
    QEngine.SubjectCounts selectionHost;
    SubjectSelectionListener selectionListener;

    public SubjectMenuBuilder(Context context, Menu menu) {
        this.menu = menu;
        this.context = context;
        imageLoader = QuasatroApp.createImageLoader();
    }

    /**
     * Skipped when there is no loader or the icon URI is empty. A ready bitmap is scaled to the
     * menu icon size and set as the item's action view. If scaling fails, the item keeps no icon
     * view and false is returned.
     */
    private void loadSubjectIcon(final MenuItem item, final Subject subject) {
        final String uri = subject.getIconUri();
        if (imageLoader != null && !StringUtils.isEmpty(uri)) {
            ImageView iv = new ImageView(context);

            imageLoader.load(uri, iv, new ImageLoader.ImageLoadListener() {
                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable e) {
                    return false;
                }

                @Override
                public boolean onBitmapReady(ImageLoader.ImageLoadTarget target, Bitmap bmp) {
                    int size = context.getResources().getDimensionPixelSize(Dimens.menu_icon_size);
                    try {
                        target.view.setImageBitmap(BitmapScaler.scale(bmp, size));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    item.setActionView(target.view);
                    return true /*loaded*/;
                }

                public boolean onLoadCancelled(ImageLoader.ImageLoadTarget target) {
                    return false;
                }

                public void onTargetReleased(ImageLoader.ImageLoadTarget target, boolean explicitly) {}
            });
        }
    }

    /**
     * Returns true only for items built here, and calls the listener only when one is set.
     */
    public boolean onMenuItemClicked(MenuItem item) {
        Subject subject = (Subject) subjectsById.get(item.getItemId());
        SubjectSelectionListener l = this.selectionListener;

        if (l != null && subject != null)
            l.onSubjectSelected(item, subject, selectionHost);
        return subject != null;
    }

    /**
     * The item is one of the subject items this builder put in the menu.
     */
    public boolean ownsItem(MenuItem item) {
        return item != null && subjectsById.get(item.getItemId()) != null;
    }

    public Subject getSubject(MenuItem item) {
        return (Subject) subjectsById.get(item.getItemId());
    }

    /**
     * For example, subjects A with 5 and B with 2 give item ids 1 "A (5)" and 2 "B (2)" in the
     * given group. The returned map is the live field, so the next call clears it.
     */
    public SparseArray populateMenu(int group, QEngine.SubjectCounts counts, String currentSubjectId) {
        selectionHost = counts;
        for (Object old : menuItems) {
            menu.removeItem(((MenuItem) old).getItemId());
        }
        menuItems.clear();
        subjectsById.clear();
        int order = 1;
        for (Subject subject:(List<Subject>) counts.subjects()) {
            MenuItem item = menu.add(group, order, order, StringUtils2.capitalize(subject.getTitle()) + " (" + counts.countOf(subject) + ")");
            // A null or empty current id leaves every item unchecked.
            if (!StringUtils.isEmpty(currentSubjectId) && currentSubjectId.equals(subject.getId())) {
                item.setChecked(true);
            }

            loadSubjectIcon(item, subject);
            menuItems.add(item);
            subjectsById.put(order, subject);
            ++order;
        }
        return subjectsById;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public interface SubjectSelectionListener {
        void onSubjectSelected(MenuItem item, Subject subject, QEngine.SubjectCounts counts);
    }

    public void setSelectionListener(SubjectSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
