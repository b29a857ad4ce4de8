/*
 * Supplies EditorPage fragments to a pager, one per Qcm in zalmeRel, which also decides the count.
 * Slot i of pages belongs to item i of zalmeRel. The add and remove methods edit both lists at the
 * same index, then call notifyDataSetChanged. getItem builds fragments lazily, and instantiateItem
 * records the fragment the FragmentManager actually attached. getItemPosition reports each
 * fragment's current index in pages, or POSITION_NONE once it has been removed, which keeps the
 * pager in step with the lists.
 */
package com.android.qmaker.creator.adapters;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.qmaker.creator.pages.EditorPage;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;

import istat.android.base.tools.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pager of EditorPage fragments, one per Qcm. pages holds fragments by position next to zalmeRel,
 * and a slot may be null until getItem fills it.
 */
public class EditorPageAdapter extends FragmentPagerAdapter {
    FragmentManager fragMan;
    /**
     * Final, so the list is never swapped; it is cleared and edited in place.
     */
    final List<EditorPage> pages = new ArrayList<>();
    List<Qcm> zalmeRel;

    public EditorPageAdapter(FragmentManager fm) {
        this(fm, new ArrayList<Qcm>());
    }

    public EditorPageAdapter(FragmentManager fm, Questionnaire questionnaire) {
        this(fm, questionnaire.getQcms());
    }

    public EditorPageAdapter(FragmentManager fm, List<Qcm> contentList) {
        super(fm);
        this.fragMan = fm;
        // A null list is replaced by an empty one here, so getCount can read zalmeRel.
        this.zalmeRel = contentList != null ? contentList : new ArrayList<Qcm>();
    }

    public void setData(Questionnaire questionnaire) {
        setData(questionnaire, true);
    }

    public void setData(List<Qcm> questionnaire) {
        setData(questionnaire, true);
    }

    public void setData(List<Qcm> questionnaire, boolean notifySetChanged) {
        // Dropping every cached fragment makes getItem rebuild pages from the new list.
        pages.clear();
        zalmeRel = questionnaire;
        // With notifySetChanged false, the caller must notify before the pager reads the new
        // count.
        if (notifySetChanged)
            notifyDataSetChanged();
    }

    public List<Qcm> getData() {
        return zalmeRel;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // The FragmentManager can hand back an existing fragment found by tag instead of
            // calling getItem, so the slot is overwritten with the one actually attached.
            Object object = super.instantiateItem(container, position);
            if (pages.size() > position)
                pages.set(position, (EditorPage) object);
            else {
                // Pads with nulls so the fragment lands at its index; for example size 1 and
                // position 3 adds nulls at 1 and 2, then the fragment at 3.
                for (int i = pages.size(); i < position; i++)
                    pages.add(null);
                pages.add((EditorPage) object);
            }
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EditorAdapter", "error:instantiateItem:" + position);
            // Falls back to whatever pages holds there, which may be a null slot.
            return pages.get(position);
        }
    }

    public void setData(Questionnaire questionnaire, boolean notifySetChanged) {
        setData(questionnaire.getQcms(), notifySetChanged);
    }

    public void appendNewPage() {
        Qcm qcm = new Qcm();
        qcm.setId(UUID.randomUUID().toString());
        zalmeRel.add(qcm);
        // Builds the fragment now, so pages is as long as zalmeRel before the pager is told.
        getItem(zalmeRel.size() - 1);
        notifyDataSetChanged();
    }

    public void appendNewPages(int n) {
        for (int i = 0; i < n; i++) {
            Qcm qcm = new Qcm();
            qcm.setId(UUID.randomUUID().toString());
            zalmeRel.add(qcm);
            getItem(zalmeRel.size() - 1);
        }
        // One notification after all n items are added.
        notifyDataSetChanged();
    }

    public void appendNewPages(ViewGroup container, List<Qcm> qcms) {
        appendNewPages(container, -1, qcms);
    }

    public void appendNewPages(ViewGroup container, int index, List<Qcm> qcms) {
        // a negative index appends at the end
        if (index < 0)
            index = getCount();
        // s is the count before removing; each removal shifts later items down, so index is
        // removed again each time. For example, count 5 and index 2 removes three items, leaving
        // two, and qcms is then inserted at 2.
        int s = getCount();
        for (int i = index; i < s; i++)
            remove(container, index);
        for (Qcm item : qcms) {
            // Blank ids get a random UUID, so every inserted Qcm has one.
            if (TextUtils.isEmpty(item.getId()))
                item.setId(UUID.randomUUID().toString());
        }
        zalmeRel.addAll(index, qcms);
        notifyDataSetChanged();
    }

    public void addNewPage(int index) {
        Qcm question = new Qcm();
        question.setId(UUID.randomUUID().toString());
        // Past the last slot, getItem fills every missing slot up to index. Otherwise the new
        // fragment is inserted, so later pages shift with their Qcms.
        if (index > pages.size() - 1) {
            zalmeRel.add(index, question);
            getItem(index);
        } else {
            zalmeRel.add(index, question);
            pages.add(index, EditorPage.newInstance(zalmeRel.get(index)));
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a cached fragment, fills a null slot, or creates every missing slot up to
        // position. For example, size 2 and position 4 creates 2, 3 and 4. zalmeRel must hold
        // position+1 items.
        if (pages.size() > position) {
            if (pages.get(position) != null)
                return pages.get(position);
            // Fills a null slot left by padding in instantiateItem.
            pages.set(position, EditorPage.newInstance(zalmeRel.get(position)));
        } else {
            for (int i = pages.size(); i <= position; i++)
                pages.add(EditorPage.newInstance(zalmeRel.get(i)));
        }
        return pages.get(position);
    }

    public List<EditorPage> getPages() {
        return pages;
    }

    @Override
    public int getCount() {
        return zalmeRel.size();
    }

    public EditorPage getPage(int position) {
        // Returns null for a negative position or one beyond pages, and creates a fragment only
        // for a null slot inside the list.
        if (position < 0)
            return null;
        EditorPage fragment = null;
        if (pages.size() > position) {
            fragment = pages.get(position);
            if (fragment == null)
                fragment = (EditorPage) getItem(position);
        }
        return fragment;
    }

    public void clear(ViewGroup viewGroup) {
        for (int i = 0; i < pages.size(); i++) {
            // Null slots are passed to destroyItem as null.
            destroyItem(viewGroup, i, pages.get(i));
        }
        zalmeRel.clear();
        pages.clear();
    }

    public EditorPage remove(ViewGroup viewGroup, int index) {
        EditorPage pageFragment = null;
        // Bounds come from zalmeRel; pages can be shorter, so the result is null when no fragment
        // exists at index.
        if (index >= 0 && index < getCount()) {
            if (pages.size() > index) {
                destroyItem(viewGroup, index, pages.get(index));
                pageFragment = pages.remove(index);
            }
            if (zalmeRel.size() > index)
                zalmeRel.remove(index);
        }
        return pageFragment;
    }

    public void remove(ViewGroup container, Qcm qcm) {
        // indexOf gives -1 for an absent Qcm, which the bounds check in remove ignores.
        remove(container, zalmeRel.indexOf(qcm));
    }

    @Override
    public int getItemPosition(Object object) {
        int index = pages.indexOf(object);
        // POSITION_NONE makes the pager drop a fragment no longer in pages; the others report
        // their current index, so shifted pages are moved rather than recreated.
        return index < 0 ? POSITION_NONE : (index);
    }

    @Override
    public long getItemId(int position) {
        Qcm qcm = zalmeRel.get(position);
        // FragmentPagerAdapter puts this id in the tag it uses to find fragments again, so a page
        // is reused only while its Qcm's hashCode stays the same.
        return qcm.hashCode();
    }

    public void addContentPage(int index, Qcm qcm, EditorPage pageFragment) {
        // The caller supplies the fragment, and both lists take the new entry at the same index.
        pages.add(index, pageFragment);
        zalmeRel.add(index, qcm);
        pageFragment.render(qcm);
        notifyDataSetChanged();
    }

    public Qcm getData(int position) {
        return zalmeRel.get(position);
    }

    public boolean applyContent(EditorPage pageFragment, Qcm qcm) {
        // Replaces the Qcm at the page's own index and renders it again; false when the page is
        // not tracked.
        int index = pages.indexOf(pageFragment);
        if (index >= 0) {
            zalmeRel.set(index, qcm);
            pageFragment.render(qcm);
            return true;
        }
        return false;
    }
}
