/*
 * Decides whether a package's used features are covered by the features this app supports. The
 * static factories build a checker from reference strings or from Feature objects and record each
 * reference with its version and Feature in two maps. checkUp walks the package summary's used
 * features. A feature that is unknown, or that needs a newer version than the one supported, goes
 * into the errors list of a CheckUpResult when it is required and into the warnings list
 * otherwise.
 */
package com.android.qmaker.core.utils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QPackageFeatureChecker {
    /**
     * Filled by ignoreFeartures; checkUp as written reads only the two maps below.
     */
    List<String> featureToIgnores = new ArrayList<>();
    HashMap<String, Integer> descriptionVersionMap = new HashMap<>();
    HashMap<String, QSummary.Feature> descriptionFeatureMap = new HashMap<>();

    private QPackageFeatureChecker() {

    }

    public static QPackageFeatureChecker withFeatureDescriptions(String... supportedFeatureArguments) {
        return withFeatureDescriptions(Arrays.asList(supportedFeatureArguments));
    }

    public static QPackageFeatureChecker withFeatureDescriptions(List<String> supportedFeatureArguments) {
        QPackageFeatureChecker featureChecker = new QPackageFeatureChecker();
        // Built from a bare reference with a null second argument, so the stored version is
        // whatever Feature.create sets for that.
        for (String desc : supportedFeatureArguments)
            featureChecker.putAsSupportedFeature(QSummary.Feature.create(desc, null));
        return featureChecker;
    }

    public static QPackageFeatureChecker withFeatures(List<QSummary.Feature> supportedFeatures) {
        QPackageFeatureChecker featureChecker = new QPackageFeatureChecker();
        for (QSummary.Feature feature : supportedFeatures)
            featureChecker.putAsSupportedFeature(feature);
        return featureChecker;
    }

    public QPackageFeatureChecker ignoreFeartures(List<String> featuresToIgnore) {
        featureToIgnores.addAll(featuresToIgnore);
        return this;
    }

    public QPackageFeatureChecker ignoreFeartures(String... featuresToIgnore) {
        // A null or empty varargs array leaves the list unchanged instead of failing in
        // Arrays.asList.
        if (featuresToIgnore != null && featuresToIgnore.length > 0)
            this.featureToIgnores.addAll(Arrays.asList(featuresToIgnore));
        return this;
    }

    /**
     * Both maps are keyed by reference, so a repeated reference keeps only the last feature and
     * version given.
     */
    private void putAsSupportedFeature(QSummary.Feature feature) {
        String desc = feature.getReference();
        descriptionVersionMap.put(desc, feature.getVersion());
        descriptionFeatureMap.put(desc, feature);
    }

    public CheckUpResult checkUp(QPackage qPackage) {
        CheckUpResult checkUpResult = new CheckUpResult();
        Integer featureVersion;
        for (QSummary.Feature feature : qPackage.getSummary().getUsedFeatures()) {
            String desc = feature.getReference();
            // Used features without a reference cannot be matched and are skipped, not reported.
            if (desc == null) continue;
            featureVersion = descriptionVersionMap.get(desc);
            // With version 2 supported, a used version 3 is flagged and a used version 2 or 1
            // passes; an unsupported reference is always flagged.
            if (featureVersion == null || featureVersion < feature.getVersion()) {
                if (feature.isRequired()) checkUpResult.errors.add(feature);
                else checkUpResult.warnings.add(feature);
            }
        }
        return checkUpResult;
    }

    public static final class CheckUpResult {
        List<QSummary.Feature> warnings = new ArrayList<>();
        List<QSummary.Feature> errors = new ArrayList<>();

        public List<QSummary.Feature> getWarnings() {
            return warnings;
        }

        public List<QSummary.Feature> getErrors() {
            return errors;
        }

        /**
         * True only when neither list has entries, so a single optional mismatch makes the result
         * not safe.
         */
        public boolean isSafe() {
            return warnings.isEmpty() && errors.isEmpty();
        }

        public boolean hasWarning() {
            return !warnings.isEmpty();
        }

        public boolean hasError() {
            return !errors.isEmpty();
        }

        public void addError(QSummary.Feature feature) {
            errors.add(feature);
        }

        public void addWarning(QSummary.Feature feature) {
            warnings.add(feature);
        }
    }


}
