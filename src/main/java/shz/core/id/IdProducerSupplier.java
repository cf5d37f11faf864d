/*
 * Names a Supplier that yields IdProducer objects for an id type and R.
 */
package shz.core.id;

import java.util.function.Supplier;

@FunctionalInterface
public interface IdProducerSupplier<ID, R> extends Supplier<IdProducer<ID, R>> { }
