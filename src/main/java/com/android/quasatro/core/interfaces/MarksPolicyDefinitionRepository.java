/*
 * Repository of the deprecated MarksPolicyDefinition type, with no extra methods.
 */
package com.android.quasatro.core.interfaces;

public interface MarksPolicyDefinitionRepository extends Repository<MarksPolicyDefinition>
{

}
