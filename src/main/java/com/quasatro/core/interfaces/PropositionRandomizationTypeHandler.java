package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Decides whether the propositions of a qcm are shuffled when it becomes an exercise.
 */
public interface PropositionRandomizationTypeHandler {

    boolean shouldRandomize(Qcm qcm);

    default List<Qcm.Proposition> arrange(Qcm qcm, List<Qcm.Proposition> propositions, Random random) {
        List<Qcm.Proposition> list = new ArrayList<>(propositions);
        if (shouldRandomize(qcm))
            Collections.shuffle(list, random != null ? random : new Random());
        return list;
    }

    PropositionRandomizationTypeHandler NEVER = qcm -> false;

    PropositionRandomizationTypeHandler ALWAYS = qcm -> true;

    /**
     * Shuffles where the order of the propositions tells nothing: selections. The other types
     * keep their order, which is the expected one (ordering, matching pairs, blanks).
     */
    PropositionRandomizationTypeHandler IF_NEEDED = qcm -> {
        String type = qcm.getType();
        return type == null || Qcm.TYPE_AUTO.equals(type) || Qcm.TYPE_SELECT_EACH.equals(type) || Qcm.TYPE_SELECT_ALL.equals(type);
    };
}
