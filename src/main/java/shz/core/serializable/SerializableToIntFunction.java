/*
 * Makes ToIntFunction serializable, so lambdas of this type can be serialized.
 */
package shz.core.serializable;

import java.io.Serializable;
import java.util.function.ToIntFunction;

@FunctionalInterface
public interface SerializableToIntFunction<T> extends ToIntFunction<T>, Serializable {
}
