/*
 * Serializable predicate with its argument type fixed to String values.
 */
package shz.core.serializable;

@FunctionalInterface
public interface SerializableStringPredicate extends SerializablePredicate<String> {
}
