/*
 * Specialises IdProducerSupplier with Long as the id type.
 */
package shz.core.id;

@FunctionalInterface
public interface LongIdProducerSupplier<R> extends IdProducerSupplier<Long, R> { }
