/*
 * Reflection helpers. One creates an instance through the no-argument constructor, forcing access
 * so private constructors work, and wraps any failure in PRException. The other scans the class
 * path in two phases. First it collects class names from every class-path directory and jar into
 * an ordered set, following jar manifest Class-Path entries. Then it loads each name without
 * initialising it and feeds each loaded class to a callback whose int results are summed against a
 * limit.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;

/**
 * 反射访问助手类
 */
public final class AccessibleHelp {

    /**
     * Refuses construction, including a reflective call that forces access.
     */
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * 通过无参构造器创建实例, 必要时设为可访问
     *
     * @param cls 类
     * @param <T> 泛型
     * @return 实例
     */
    public static <T> T newInstance(final Class<T> cls) {
        try {
            final Constructor<T> constructor = cls.getDeclaredConstructor();
            // Lets private and package-private no-argument constructors be called; a class without
            // one fails earlier, at getDeclaredConstructor.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    /**
     * 遍历类路径上的类(不初始化, 无法加载的类跳过)
     *
     * @param func  对每个类执行, 返回值累加
     * @param limit 累加值达到limit时停止, limit不大于0时遍历全部
     */
    public static void consumerClasses(final ToIntFunction<Class<?>> func, final int limit) {
        // The LinkedHashSet keeps first-found order across class-path entries and drops a name
        // found in two of them, so each class is loaded once.
        final Set<String> names = new LinkedHashSet<>();
        // Holds the absolute files already scanned, so repeated entries and manifest Class-Path
        // cycles are walked only once.
        final Set<File> seen = new HashSet<>();
        // An absent property splits into one empty entry, which the check below skips.
        for (String path : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!path.isEmpty()) addClassNames(new File(path), seen, names);
        int sum = 0;
        for (String name : names) {
            final Class<?> c = ClassLoaderHelp.load(name);
            // Names that cannot be loaded are skipped and add nothing to the sum.
            if (c == null) continue;
            sum += func.applyAsInt(c);
            // Example: with limit 2 and a callback returning 1 per class, the scan stops after the
            // second loaded class; a limit of 0 or less visits every class.
            if (limit > 0 && sum >= limit) return;
        }
    }

    /**
     * 收集目录或jar中的类名, jar清单的Class-Path条目一并收集
     */
    private static void addClassNames(final File file, final Set<File> seen, final Set<String> names) {
        if (!seen.add(file.getAbsoluteFile())) return;
        if (file.isDirectory()) {
            final Path root = file.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                // Gives paths relative to the root with '/' separators, so a/b/C.class becomes
                // a.b.C; the root itself, directories and non-class files are dropped by
                // addClassName.
                paths.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                        .forEach(n -> addClassName(n, names));
            } catch (IOException | RuntimeException ignore) {
            }
            return;
        }
        // A missing path is ignored; any other regular file is opened as a jar.
        if (!file.isFile()) return;
        final List<String> classPath = new ArrayList<>();
        try (JarFile jar = new JarFile(file)) {
            jar.stream().forEach(e -> addClassName(e.getName(), names));
            final Manifest manifest = jar.getManifest();
            final String value = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            // The manifest Class-Path value is a whitespace-separated list of URLs relative to the
            // jar.
            if (value != null) for (String s : value.trim().split("\\s+")) if (!s.isEmpty()) classPath.add(s);
        } catch (IOException ignore) {
            // A file that cannot be read as a jar is skipped, and its Class-Path entries are not
            // followed.
            return;
        }
        // Entries are followed after the jar is closed, each resolved against the jar's own URI,
        // so lib/x.jar listed in /app/main.jar means /app/lib/x.jar.
        for (String s : classPath) {
            try {
                // A resolved URI that File cannot take as a plain file URI throws
                // IllegalArgumentException, and that entry is skipped.
                addClassNames(new File(file.toURI().resolve(s)), seen, names);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    private static void addClassName(final String path, final Set<String> names) {
        // Cuts the 6-character .class suffix: com/x/Y.class gives com.x.Y, and nested classes keep
        // their $ names.
        if (path.endsWith(".class")) names.add(path.substring(0, path.length() - 6).replace('/', '.'));
    }
}
