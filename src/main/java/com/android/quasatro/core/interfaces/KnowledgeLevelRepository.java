/*
 * ItemRepository specialized to KnowledgeLevel; it adds no methods of its own.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.KnowledgeLevel;

public interface KnowledgeLevelRepository extends ItemRepository<KnowledgeLevel>
{

}
