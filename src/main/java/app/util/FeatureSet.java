/*
 * Records which feature references are supported and at what version, then compares a package's
 * used features against them. A set is built with fromList or of, optionally narrowed with
 * exclude, and queried with diff. diff puts each used feature that is absent or held only at a
 * lower version into the required or optional list of a FeatureDiff, according to the feature's
 * own required flag.
 */
package app.util;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FeatureSet {
    /**
     * References listed here are skipped by diff whatever their version.
     */
    final List excluded;
    final HashMap versions;
    /**
     * versions maps a reference to its version, and features maps it to the Feature object;
     * register fills both under the same key.
     */
    final HashMap features;

    private FeatureSet() {
        this.excluded = new ArrayList();
        this.versions = new HashMap();
        this.features = new HashMap();
    }

    private void register(QSummary.Feature ref) {

        String reference = ref.getReference();
        // Registering a reference again replaces the earlier entry in both maps.
        versions.put(reference, ref.getVersion());
        features.put(reference, ref);
    }

    public static FeatureSet fromList(List references) {
        FeatureSet set = new FeatureSet();
        for (String reference : (List<String>) references) {
            // Each version comes from the Feature built here, as returned by its getVersion.
            set.register(QSummary.Feature.create(reference, null));
        }
        return set;
    }

    public static FeatureSet of(String... reference) {
        return fromList(Arrays.asList(reference));
    }

    // Collects the used features that are missing or only known in an older version.
    public FeatureDiff diff(QPackage qcm) {
        List<QSummary.Feature> usedFeatures = qcm.getSummary().getUsedFeatures();
        FeatureDiff diff = new FeatureDiff();
        for (QSummary.Feature f : usedFeatures) {
            String ref = f.getReference();
            if (ref != null) {
                // Features with a null reference never reach this check, so they are never
                // reported.
                if (excluded.contains(ref))
                    continue;
                Integer v = (Integer) versions.get(ref);
                // Example: a package uses feature "x" at version 3. If the set holds "x" at 2, or
                // does not hold "x" at all, it is reported. If the set holds "x" at 3 or more, it
                // is not.
                if (v == null || v < f.getVersion()) {
                    if (f.isRequired())
                        diff.required.add(f);
                    else
                        diff.optional.add(f);
                }
            }
        }
        return diff;
    }

    public FeatureSet exclude(List reference) {
        // Adds to the references already excluded and allows duplicates. It must run before diff
        // for the exclusion to take effect.
        this.excluded.addAll(reference);
        return this;
    }

    /**
     * The getters return the live lists rather than copies, so callers that change them change the
     * diff.
     */
    public static final class FeatureDiff {
        List optional;
        List required;

        public FeatureDiff() {
            this.optional = new ArrayList();
            this.required = new ArrayList();
        }

        public List getRequired() {
            return required;
        }

        public List getOptional() {
            return optional;
        }

        public boolean hasRequired() {
            return !required.isEmpty();
        }

        public boolean hasOptional() {
            return !optional.isEmpty();
        }

        public boolean isEmpty() {
            return optional.isEmpty() && required.isEmpty();
        }
    }

}
