/*
 * Resolves which class a subclass supplies for a named type parameter of an ancestor class. It
 * walks up the generic superclass chain. At each level it carries a map from that level's type
 * variables to their actual arguments.
 */
package shz.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 泛型助手类
 */
public final class TypeHelp {

    private TypeHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取子类为父类泛型参数绑定的类
     *
     * @param cls        子类
     * @param superClass 父类
     * @param name       父类泛型参数名
     * @param <T>        泛型
     * @return 绑定的类, 未绑定到具体类时为null
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(final Class<?> cls, final Class<?> superClass, final String name) {
        Map<TypeVariable<?>, Type> bindings = Collections.emptyMap();
        Class<?> c = cls;
        // Walks up the generic superclasses, resolving each type argument through the bindings of
        // the level below, until superClass is reached.
        while (c != null && c != superClass) {
            final Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                final ParameterizedType pt = (ParameterizedType) type;
                c = (Class<?>) pt.getRawType();
                final TypeVariable<?>[] variables = c.getTypeParameters();
                final Type[] arguments = pt.getActualTypeArguments();
                final Map<TypeVariable<?>, Type> next = new HashMap<>();
                for (int i = 0; i < variables.length; i++) {
                    final Type argument = arguments[i];
                    // A variable argument is looked up in the level below. For example, if A
                    // extends B<String> and B<T> extends C<T>, then C's T is bound to String. An
                    // unbound variable maps to null.
                    next.put(variables[i], argument instanceof TypeVariable ? bindings.get(argument) : argument);
                }
                bindings = next;
            } else {
                // A raw superclass clears the bindings. Running past Object gives null, which
                // means superClass was not a class ancestor.
                c = type instanceof Class ? (Class<?>) type : null;
                bindings = Collections.emptyMap();
            }
        }
        if (c == null) return null;
        // Example: name T with C's T bound to List<String> returns List.class. A wildcard, an
        // array type, or a variable still unbound, as when cls is superClass itself, returns null.
        for (TypeVariable<?> variable : c.getTypeParameters()) {
            if (!variable.getName().equals(name)) continue;
            final Type type = bindings.get(variable);
            if (type instanceof Class) return (Class<T>) type;
            if (type instanceof ParameterizedType) return (Class<T>) ((ParameterizedType) type).getRawType();
            return null;
        }
        return null;
    }
}
