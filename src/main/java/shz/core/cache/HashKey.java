package shz.core.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link Cacheable} {@code scope}分片方法参数
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface HashKey {

    /**
     * hash分片 SpEL表达式
     *
     * @return hash分片 SpEL表达式
     */
    String[] value() default {};
}
