/*
 * ItemRepository specialized to Subject, with no methods of its own.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Subject;

public interface SubjectRepository extends ItemRepository<Subject>
{

}
