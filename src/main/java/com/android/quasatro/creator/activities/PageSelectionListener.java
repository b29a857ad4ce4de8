/*
 * Finishes a QuestionnaireLoadTask on the first page selection after the load chose a start page
 * above 0, then unregisters itself so later page changes no longer reach the task.
 */
package com.android.quasatro.creator.activities;

import androidx.viewpager.widget.ViewPager;

class PageSelectionListener implements ViewPager.OnPageChangeListener {
    final EditorActivity editor;
    final EditorActivity.QuestionnaireLoadTask loadTask;

    PageSelectionListener(EditorActivity editorActivity, EditorActivity.QuestionnaireLoadTask questionnaireLoadTask) {
        editor = editorActivity;
        loadTask = questionnaireLoadTask;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Removed before finishing, so one selection finishes the task exactly once.
        editor.viewPager.removeOnPageChangeListener(this);
        loadTask.finish();
    }
}
