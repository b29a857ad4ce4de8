package editor.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.qcm.editor.QcmEditorFragment;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * One editor page per question of the questionnaire. The pages and the questionnaire's questions
 * stay in step: adding, inserting or removing a page adds, inserts or removes its question. Each
 * page keeps its fragment while the pager shows it and an id of its own, so pages can be inserted
 * or removed anywhere; the resource changes of a page whose fragment is gone are kept in its
 * snapshot and given back to the next fragment.
 */
public class EditorPagerAdapter extends FragmentPagerAdapter {
    final List<Page> pages = new ArrayList<>();
    final FragmentManager fragmentManager;
    Questionnaire questionnaire;
    long nextPageId = 0;

    public EditorPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        fragmentManager = fm;
    }

    public class Page {
        long id = nextPageId++;
        Qcm qcm;
        QcmEditorFragment fragment;
        QcmEditorFragment.ResourceSnapshot snapshot;

        Page(Qcm qcm, QcmEditorFragment fragment) {
            this.qcm = qcm;
            this.fragment = fragment;
        }

        public Qcm getQcm() {
            return fragment != null ? fragment.getQcm() : qcm;
        }
    }

    /**
     * Builds one page per question; the previous pages are dropped.
     */
    public void setQuestionnaire(Questionnaire questionnaire) {
        this.questionnaire = questionnaire;
        pages.clear();
        if (questionnaire != null)
            for (Qcm qcm : questionnaire.getQcms())
                pages.add(new Page(qcm, null));
        notifyDataSetChanged();
    }

    public List<Page> getItems() {
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * The page's fragment, made on first use (on the main thread) when the pager has not made it.
     */
    public QcmEditorFragment getFragment(int position) {
        if (position < 0 || position >= pages.size())
            return null;
        return (QcmEditorFragment) getItem(position);
    }

    public Qcm getQcmAt(int position) {
        return pages.get(position).getQcm();
    }

    public QcmEditorFragment.ResourceSnapshot getSnapshot(int position) {
        return pages.get(position).snapshot;
    }

    public void setSnapshot(int position, QcmEditorFragment.ResourceSnapshot snapshot) {
        Page page = pages.get(position);
        page.snapshot = snapshot;
        if (page.fragment != null)
            page.fragment.restoreResources(snapshot);
    }

    @Override
    public Fragment getItem(int position) {
        Page page = pages.get(position);
        if (page.fragment == null)
            page.fragment = QcmEditorFragment.newInstance(page.qcm, page.snapshot);
        return page.fragment;
    }

    @Override
    public long getItemId(int position) {
        return pages.get(position).id;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        QcmEditorFragment fragment = (QcmEditorFragment) super.instantiateItem(container, position);
        pages.get(position).fragment = fragment;
        return fragment;
    }

    /**
     * A page's fragment goes with its view (QcmEditorFragment builds its proposition view once per
     * fragment): it is removed, not only detached, and its page keeps the question and resources
     * under a new id, so the pager makes a new fragment when it comes back.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        for (Page page : pages)
            if (page.fragment == object) {
                page.qcm = page.fragment.getQcm();
                page.snapshot = page.fragment.createResourceSnapshot();
                page.fragment = null;
                page.id = nextPageId++;
            }
        fragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).fragment == object)
                return i;
        return POSITION_NONE;
    }

    public QcmEditorFragment addBlankPage() {
        Qcm qcm = new Qcm();
        QcmEditorFragment fragment = QcmEditorFragment.newInstance(qcm);
        insertPage(pages.size(), fragment, qcm);
        return fragment;
    }

    public void addBlankPages(int count) {
        for (int i = 0; i < count; i++)
            addBlankPage();
    }

    /**
     * Puts the page and its question at the position; the fragment may be null, it is then made
     * when the pager needs it.
     */
    public void insertPage(int position, QcmEditorFragment fragment, Qcm qcm) {
        position = Math.max(0, Math.min(position, pages.size()));
        pages.add(position, new Page(qcm, fragment));
        if (questionnaire != null && qcm != null && !questionnaire.getQcms().contains(qcm))
            questionnaire.addQcm(Math.min(position, questionnaire.getQuestionCount()), qcm);
        notifyDataSetChanged();
    }

    public void insertQcms(ViewPager pager, int position, List<Qcm> qcms) {
        for (Qcm qcm : qcms)
            insertPage(position++, null, qcm);
    }

    /**
     * Gives a page that was reset in place its question back.
     */
    public void restorePage(QcmEditorFragment fragment, Qcm qcm) {
        for (Page page : pages) {
            if (page.fragment == fragment) {
                Qcm replaced = page.getQcm();
                page.qcm = qcm;
                if (questionnaire != null) {
                    int index = questionnaire.indexOfQcm(replaced);
                    if (index >= 0)
                        questionnaire.getQcms().set(index, qcm);
                }
                if (fragment != null)
                    fragment.setQcm(qcm);
            }
        }
        notifyDataSetChanged();
    }

    public Page removeAt(int position) {
        return removePage(null, position, true);
    }

    public Page removePage(ViewPager pager, int position, boolean notify) {
        if (position < 0 || position >= pages.size())
            return null;
        Page page = pages.remove(position);
        if (questionnaire != null)
            questionnaire.removeQcm(page.getQcm());
        if (notify)
            notifyDataSetChanged();
        return page;
    }

    /**
     * Replaces the page's fragment with a new one made from its current question and resources.
     */
    public QcmEditorFragment reload(ViewPager pager, int position) {
        Page page = pages.get(position);
        if (page.fragment != null) {
            page.qcm = page.fragment.getQcm();
            page.snapshot = page.fragment.createResourceSnapshot();
        }
        page.fragment = null;
        page.id = nextPageId++;
        notifyDataSetChanged();
        return page.fragment;
    }

    public void refreshPage(ViewPager pager, int position) {
        QcmEditorFragment fragment = getFragment(position);
        if (fragment != null)
            fragment.notifyDataSetChanged();
        else
            notifyDataSetChanged();
    }
}
