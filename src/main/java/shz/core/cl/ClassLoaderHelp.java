/*
 * Loads a class by name without running its static initialisers. It prefers the thread's context
 * class loader and falls back to this class's loader when none is set. Any failure to find or link
 * the class gives null.
 */
package shz.core.cl;

/**
 * 类加载助手类
 */
public final class ClassLoaderHelp {

    private ClassLoaderHelp() {
        throw new IllegalStateException();
    }

    /**
     * 通过线程上下文类加载器(否则本类的加载器)加载类, 不初始化
     *
     * @param name 类全名
     * @return 类, 无法加载时为null
     */
    public static Class<?> load(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ClassLoaderHelp.class.getClassLoader();
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
