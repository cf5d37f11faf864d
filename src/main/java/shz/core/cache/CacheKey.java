package shz.core.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link Cacheable} {@code key}方法参数
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface CacheKey {

    /**
     * Key SpEL表达式
     *
     * @return Key SpEL表达式
     */
    String[] value() default {};
}
