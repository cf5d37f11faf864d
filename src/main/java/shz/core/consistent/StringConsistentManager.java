package shz.core.consistent;

/**
 * {@link ConsistentManager}<{@link String}>
 */
public interface StringConsistentManager extends ConsistentManager<String> {
}
