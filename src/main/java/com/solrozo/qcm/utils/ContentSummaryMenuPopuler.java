/*
 * Fills an Android menu with one item per subject of a content summary and maps item ids back to
 * subjects. populate() adds the items, checks the selected subject, and for each subject with an
 * icon URI asks the image loader for a cropped icon that becomes the item's action view.
 * dispatchSelectionEvent() later uses the id map to turn a chosen item into a subject callback
 * carrying the last populated summary.
 */
package com.solrozo.qcm.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.qmaker.core.engines.QContentHandler;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.Subject;

import istat.android.base.tools.Bitmaps;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation drawer menu Utils
 */
public class ContentSummaryMenuPopuler {
    /**
     * Group id passed to Menu.add by the populate overloads that take no id.
     */
    public static final int DEFAULT_GROUP_ID = 6;
    /**
     * Every item added by populate, in insertion order; nothing here removes entries.
     */
    public final List<MenuItem> menuItemList;
    /**
     * Maps item id to subject, for lookups and selection dispatch.
     */
    SparseArray<Subject> subjectMenuId;

    Menu menu;
    Context context;
    ImageLoader imageLoader;
    QContentHandler.ContentSummary contentSummary;

    public ContentSummaryMenuPopuler(Context context, Menu menu) {
        this.subjectMenuId = new SparseArray<>();
        this.menuItemList = new ArrayList<>();
        this.menu = menu;
        this.context = context;
        // This constructor always sets both a context and a loader, so subject icons can be
        // loaded.
        this.imageLoader = QcmMaker.newImageLoader();
    }

    /**
     * The context comes from the loader. With a null loader the context stays null until a loader
     * is set, and no subject icons are loaded.
     */
    public ContentSummaryMenuPopuler(Menu menu, ImageLoader imageLoader) {
        this.subjectMenuId = new SparseArray<>();
        this.menuItemList = new ArrayList<>();
        this.menu = menu;
        this.imageLoader = imageLoader;
        if (imageLoader != null)
            this.context = imageLoader.getContext();
    }

    /**
     * The context is taken from the loader only when none is set yet, so an existing context is
     * kept.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        if (this.context == null && imageLoader != null)
            this.context = imageLoader.getContext();
    }

    public Subject getMenuItemSubject(int itemId) {
        return subjectMenuId.get(itemId);
    }

    public Subject getMenuItemSubject(MenuItem item) {
        return subjectMenuId.get(item.getItemId());
    }

    public void populate(QContentHandler.ContentSummary contentSummary) {
        populate(contentSummary, null);
    }

    public void populate(QContentHandler.ContentSummary contentSummary, String selectedSubjectId) {
        populate(DEFAULT_GROUP_ID, contentSummary, selectedSubjectId);
    }

    /**
     * The first argument goes to Menu.add as the group id. Item ids and orders start at 1 and
     * follow the subject list, so a subject with 3 questionnaires listed second becomes item 2
     * titled with its name and " (3)". A later call restarts ids at 1, replacing the map entries
     * for those ids while menuItemList keeps the earlier items. Returns the shared map itself.
     */
    public SparseArray<Subject> populate(int menuId, QContentHandler.ContentSummary contentSummary, String selectedSubjectId) {
        this.contentSummary = contentSummary;
        int index = 1;
        for (final Subject subject : contentSummary.getSubjectList()) {
            MenuItem menuItem = menu.add(menuId, index, index, ToolKits.Word.beginByUpperCase(subject.getTitle())
                    + " (" + contentSummary.getQuestionnaireCountForSubject(subject) + ")");
            // Checked only for a non-empty selected id equal to the subject's id.
            if (!TextUtils.isEmpty(selectedSubjectId) && selectedSubjectId.equals(subject.getId()))
                menuItem.setChecked(true);
            applyImage(menuItem, subject);
            menuItemList.add(menuItem);
            subjectMenuId.put(index, subject);
            index++;
        }
        return subjectMenuId;
    }

    private void applyImage(final MenuItem menuItem, final Subject subject) {
        final String uri = subject.getIconUri();
        // Without a loader or an icon URI nothing is loaded and the item gets no action view.
        if (imageLoader != null && !TextUtils.isEmpty(uri)) {
            final ImageView imageView = new ImageView(context);
            ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {

                @Override
                public boolean onLoadSucceed(ImageLoader.PhotoToLoad photoToLoad, Bitmap bitmap) {
                    // The bitmap is cropped to the subject_nav_menu_image_size dimension; if
                    // cropping or display throws, the callback returns false and the item gets no
                    // action view.
                    Resources resources = context.getResources();
                    int imageSize = resources.getDimensionPixelSize(R.dimen.subject_nav_menu_image_size);
                    try {
                        bitmap = Bitmaps.getCroppedBitmap(bitmap, imageSize);
                        photoToLoad.imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    menuItem.setActionView(photoToLoad.imageView);
                    return true;
                }

                // The other callbacks return false or do nothing.
                @Override
                public boolean onLoad(ImageLoader.PhotoToLoad photoToLoad) {
                    return false;
                }

                @Override
                public void onLoadCompleted(ImageLoader.PhotoToLoad photoToLoad, boolean b) {

                }

                @Override
                public boolean onLoadError(ImageLoader.PhotoToLoad photoToLoad, Throwable throwable) {
                    return false;
                }
            };
            imageLoader.displayImage(uri, imageView, callback);
        }

    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * @param item the navigation drawer menu item that was selected
     * @return true when the menuItem is assigned to a subject and handled, false otherwise
     */
    public boolean dispatchSelectionEvent(MenuItem item) {
        // Returns true for any item mapped to a subject even when no listener is set; the listener
        // also receives the summary from the last populate call.
        Subject subject = subjectMenuId.get(item.getItemId());
        if (navigationSubjectSelectedListener != null && subject != null)
            navigationSubjectSelectedListener.onSubjectMenuItemSelected(item, subject, contentSummary);
        return subject != null;
    }

    NavigationSubjectSelectedListener navigationSubjectSelectedListener;

    public void setNavigationSubjectSelectedListener(NavigationSubjectSelectedListener navigationSubjectSelectedListener) {
        this.navigationSubjectSelectedListener = navigationSubjectSelectedListener;
    }

    public interface NavigationSubjectSelectedListener {
        void onSubjectMenuItemSelected(MenuItem item, Subject subject, QContentHandler.ContentSummary contentSummary);
    }
}
