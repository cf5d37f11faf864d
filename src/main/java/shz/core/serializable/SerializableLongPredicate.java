/*
 * Makes LongPredicate serializable, so lambdas targeting it can be serialized.
 */
package shz.core.serializable;

import java.io.Serializable;
import java.util.function.LongPredicate;

@FunctionalInterface
public interface SerializableLongPredicate extends LongPredicate, Serializable {

}
