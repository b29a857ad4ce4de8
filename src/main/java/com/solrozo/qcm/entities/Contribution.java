package com.solrozo.qcm.entities;

import com.quasatro.core.entities.Author;

/**
 * One author's share of a package. A percentage of 0 means no share and -1 or less means the
 * share is unknown.
 */
public class Contribution {
    final Author author;
    final float percentage;

    public Contribution(Author author, Float percentage) {
        this.author = author;
        this.percentage = percentage == null ? -1 : percentage;
    }

    public Author getAuthor() {
        return author;
    }

    public float getPercentage() {
        return percentage;
    }
}
