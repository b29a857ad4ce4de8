/*
 * Map of last-play values that logExerciserLeft writes into the log store for a state-6 test:
 * leave time, score, questionnaire id and the test state as finalization cause; the tracker and
 * test fields are kept but not written.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.entities.Test;

import java.util.HashMap;

class LastPlayBundle extends HashMap {
    final AnalyticsTracker tracker;
    final double score;
    final Test test;

    LastPlayBundle(AnalyticsTracker tracker, double score, Test test) {
        this.tracker = tracker;
        this.score = score;
        this.test = test;

        put("last_player_left_time", System.currentTimeMillis());
        put("last_play_reached_score", score);
        put("last_played_qid", test.getQuestionnaire().getId());
        int cause = test.state;
        // state 1 is stored as finalization cause 2
        if (cause == 1) {
            cause = 2;
        }
        put("last_test_finalization_cause", cause);


    }
}
