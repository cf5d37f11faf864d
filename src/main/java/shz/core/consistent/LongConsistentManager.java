package shz.core.consistent;

/**
 * {@link ConsistentManager}<{@link Long}>
 */
public interface LongConsistentManager extends ConsistentManager<Long> {
}
