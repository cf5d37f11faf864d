package shz.core.id;

/**
 * Maps an R value to an ID.
 */
@FunctionalInterface
public interface IdProducer<ID, R> {

    /**
     * Its only abstract method, so a lambda or method reference can implement the interface.
     */
    ID apply(R r);
}
