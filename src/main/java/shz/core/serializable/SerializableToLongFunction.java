/*
 * Makes ToLongFunction serializable, so lambdas targeting it can be serialized.
 */
package shz.core.serializable;

import java.io.Serializable;
import java.util.function.ToLongFunction;

@FunctionalInterface
public interface SerializableToLongFunction<T> extends ToLongFunction<T>, Serializable {
}
