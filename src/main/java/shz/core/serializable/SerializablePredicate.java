/*
 * Serializable Predicate whose argument type must itself be Serializable too.
 */
package shz.core.serializable;

import java.io.Serializable;
import java.util.function.Predicate;

@FunctionalInterface
public interface SerializablePredicate<T extends Serializable> extends Predicate<T>, Serializable {
}
