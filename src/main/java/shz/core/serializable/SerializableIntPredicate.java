/*
 * Makes IntPredicate serializable, so lambdas of this type can be serialized.
 */
package shz.core.serializable;

import java.io.Serializable;
import java.util.function.IntPredicate;

@FunctionalInterface
public interface SerializableIntPredicate extends IntPredicate, Serializable {
}
