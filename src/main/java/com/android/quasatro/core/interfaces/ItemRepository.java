/*
 * Adds title lookup, with an articles-omitted flag, to a Repository of Itemizable entities.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.interfaces.Itemizable;

public interface ItemRepository<T extends Itemizable> extends Repository<T>
{
    T findByTitle(String title, boolean articlesOmitted);
}
