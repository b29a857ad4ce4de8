/*
 * Collects decoders that each turn a QPackage into a test runner definition, then builds a
 * provider that runs every decoder, in append order, on the package it receives. A definition can
 * be a fixed value, or built from a ReaderLauncher whose reader intent is made for that package.
 * An optional interceptor sees the finished list before it is returned. The provider reads the
 * builder's list and interceptor on each call rather than copying them, so later appends or
 * interceptor changes also affect providers already created.
 */
package com.android.quasatro.core.app.editor;

import android.content.Context;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.qmaker.core.app.reader.ReaderLauncher;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleTestRunnerProviderBuilder {
    final List<Decoder<EditorLauncher.TestRunnerDefinition, QPackage>> testRunnerDefinitionDecoderList = new ArrayList<Decoder<EditorLauncher.TestRunnerDefinition, QPackage>>();
    ProviderInterceptor providerInterceptor;

    public SimpleTestRunnerProviderBuilder appendTestRunners(Decoder<EditorLauncher.TestRunnerDefinition, QPackage>... testRunnerDecoders) {
        for (Decoder<EditorLauncher.TestRunnerDefinition, QPackage> decoder : testRunnerDecoders)
            this.testRunnerDefinitionDecoderList.add(decoder);
        return this;
    }


    public SimpleTestRunnerProviderBuilder appendTestRunners(final EditorLauncher.TestRunnerDefinition... testRunners) {
        for (EditorLauncher.TestRunnerDefinition definition : testRunners)
            this.testRunnerDefinitionDecoderList.add(new Decoder<EditorLauncher.TestRunnerDefinition, QPackage>() {
                @Override
                public EditorLauncher.TestRunnerDefinition decode(QPackage file) {
                    // Ignores the package, so every call returns this same definition object.
                    return definition;
                }
            });
        return this;
    }

    public SimpleTestRunnerProviderBuilder appendTestRunner(final Context context, final String runnerTitle, final ReaderLauncher readerLauncher) {
        this.testRunnerDefinitionDecoderList.add(new Decoder<EditorLauncher.TestRunnerDefinition, QPackage>() {
            @Override
            public EditorLauncher.TestRunnerDefinition decode(QPackage file) throws IOException {
                // The package is set on the shared launcher before its reader is requested, so
                // each call replaces the package left by the previous one.
                readerLauncher.setQPackage(file);
                return new EditorLauncher.TestRunnerDefinition(runnerTitle, readerLauncher.getReader(context).getIntent());
            }
        });
        return this;
    }


    public EditorLauncher.TestRunnerProvider create() {
        return new EditorLauncher.TestRunnerProvider() {
            @Override
            public List<EditorLauncher.TestRunnerDefinition> getTestRunner(QPackage file) throws Exception {
                List<EditorLauncher.TestRunnerDefinition> testRunnerDefinitions = new ArrayList<EditorLauncher.TestRunnerDefinition>();
                for (Decoder<EditorLauncher.TestRunnerDefinition, QPackage> decoder : testRunnerDefinitionDecoderList) {
                    // One entry per decoder keeps list order equal to append order; a decoder that
                    // throws ends the call with no list returned.
                    testRunnerDefinitions.add(decoder.decode(file));
                }
                // Runs after all decoders and receives the same list object that is returned.
                if (providerInterceptor != null)
                    providerInterceptor.onProvide(file, testRunnerDefinitions);
                return testRunnerDefinitions;
            }
        };
    }

    /**
     * Replaces any earlier interceptor; passing null turns interception off.
     */
    public SimpleTestRunnerProviderBuilder useProviderInterceptor(ProviderInterceptor interceptor) {
        this.providerInterceptor = interceptor;
        return this;
    }

    public interface ProviderInterceptor {
        void onProvide(QPackage qPackage, List<EditorLauncher.TestRunnerDefinition> testRunnerDefinitionList);
    }
}
