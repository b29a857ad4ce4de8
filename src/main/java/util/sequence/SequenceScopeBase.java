/*
 * An abstract SequenceOperations subtype with no members of its own.
 */
package util.sequence;

public abstract class SequenceScopeBase extends SequenceOperations {
}
