/*
 * Every default ends in one of three lookups (index, page, count), which try the names of INDEX,
 * PAGE or COUNT in order through Overrides.call and use the first one the host class overrides.
 */
package common;

import androidx.fragment.app.Fragment;

/**
 * A host of swiped pages. Hosts name the same query differently (getCurrentPage, getCurrentIndex,
 * getFragment, getFragmentAt...); each name here answers with whichever one the host implements.
 */
public interface PageController {
    String[] INDEX = {"getCurrentIndex", "getCurrentPosition", "getCurrentPage", "getCurrentPageIndex"};
    String[] PAGE = {"getFragment", "getPage", "getPageFragment", "getFragmentAt"};
    String[] COUNT = {"getCount", "getPageCount"};

    default int getCurrentIndex() {
        // Example: a host overriding only getCurrentPage gets its answer here, because the
        // defaults for getCurrentIndex and getCurrentPosition are skipped first; with no override
        // the result is 0.
        return (Integer) Overrides.call(this, PageController.class, INDEX, new Class[0], new Object[0], 0);
    }

    default int getCurrentPosition() {
        return getCurrentIndex();
    }

    default int getCurrentPage() {
        return getCurrentIndex();
    }

    default int getCurrentPageIndex() {
        return getCurrentIndex();
    }

    default Fragment getFragment(int index) {
        // Only host methods taking one int match; with none overridden the page is null.
        return (Fragment) Overrides.call(this, PageController.class, PAGE, new Class[]{int.class}, new Object[]{index}, null);
    }

    default Fragment getPage(int index) {
        return getFragment(index);
    }

    default Fragment getPageFragment(int index) {
        return getFragment(index);
    }

    default Fragment getFragmentAt(int index) {
        return getFragment(index);
    }

    default int getCount() {
        // With no COUNT name overridden the count is 0.
        return (Integer) Overrides.call(this, PageController.class, COUNT, new Class[0], new Object[0], 0);
    }

    default int getPageCount() {
        return getCount();
    }
}
