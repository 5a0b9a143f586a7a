package app.browser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The static-state registry: for the index each class registers, clears(N) puts each of its
 * statics back to the Java default and cinitclones(N) gives back the values the class starts with.
 */
public class RegistryTest {
    private static final Pattern REG = Pattern.compile("Static\\.regClass\\(\\s*(\\d+)\\s*\\)");
    /** Statics that the initialiser takes from the clock. */
    private static final List<String> CLOCK = Arrays.asList("SyncManager.lastFailTime");

    private static List<Field> statics(Class c) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /** A value as it can be compared across class loaders: arrays item by item, other objects by class. */
    private static String shape(Object v) {
        if (v != null && v.getClass().isArray()) {
            StringBuilder s = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(v); i++)
                s.append(shape(Array.get(v, i))).append(',');
            return s.append(']').toString();
        }
        return v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
                ? String.valueOf(v) : v.getClass().getName();
    }

    /** The class's statics as its own initialisation leaves them, in a class loader of its own. */
    private static List<String> startValues(String name) throws Exception {
        URL classes = new File("target/classes").toURI().toURL();
        ClassLoader own = new URLClassLoader(new URL[] { classes }, RegistryTest.class.getClassLoader()) {
            protected Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.startsWith("app.browser."))
                    return super.loadClass(n, resolve);
                Class c = findLoadedClass(n);
                return c != null ? c : findClass(n);
            }
        };
        List<String> values = new ArrayList<String>();
        for (Field f : statics(Class.forName(name, true, own)))
            values.add(shape(f.get(null)));
        return values;
    }

    @Test
    public void clearsResetsAndCinitclonesRestoresEachRegisteredClass() throws Exception {
        KeyBindingTest.launch();
        // its timer would go on running the browser's jobs while the statics are reset
        BrowserContext.timer.cancel();
        Static registry = new Static();
        List<String> wrong = new ArrayList<String>();
        for (File src : new File("src/main/java/app/browser").listFiles()) {
            Matcher m = REG.matcher(new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8));
            if (!m.find())
                continue;
            Class c = Class.forName("app.browser." + src.getName().replace(".java", ""));
            int index = Integer.parseInt(m.group(1));
            List<Field> fields = statics(c);
            Object[] running = new Object[fields.size()];
            List<String> start = new ArrayList<String>();
            for (int i = 0; i < running.length; i++) {
                running[i] = fields.get(i).get(null);
                start.add(shape(running[i]));
            }
            try {
                start = startValues(c.getName());
            } catch (ExceptionInInitializerError e) {
                // a class whose initialisation needs the running program starts as the program left it
            }
            registry.clears(index);
            for (Field f : fields)
                if (!Objects.equals(Array.get(Array.newInstance(f.getType(), 1), 0), f.get(null)))
                    wrong.add(c.getSimpleName() + "." + f.getName() + " not cleared by clears(" + index + ")");
            registry.cinitclones(index);
            for (int i = 0; i < running.length; i++) {
                String name = c.getSimpleName() + "." + fields.get(i).getName();
                if (!CLOCK.contains(name) && !start.get(i).equals(shape(fields.get(i).get(null))))
                    wrong.add(name + " not restored by cinitclones(" + index + ")");
                // the next class meets the running program as it was
                fields.get(i).set(null, running[i]);
            }
        }
        assertEquals(String.join("\n", wrong), 0, wrong.size());
    }
}
