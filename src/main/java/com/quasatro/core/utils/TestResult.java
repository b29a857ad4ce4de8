package com.quasatro.core.utils;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Test;

/**
 * A test run on a source (a package, a survey...) and its copy sheet.
 */
public class TestResult<S> {
    final S source;
    final Test test;
    CopySheet copySheet;

    public TestResult(S source, Test test) {
        this.source = source;
        this.test = test;
    }

    public S getSource() {
        return source;
    }

    public Test getTest() {
        return test;
    }

    public CopySheet getCopySheet() {
        if (copySheet == null && test != null)
            copySheet = test.getCopySheet();
        return copySheet;
    }
}
