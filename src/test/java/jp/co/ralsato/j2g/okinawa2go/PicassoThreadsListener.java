package jp.co.ralsato.j2g.okinawa2go;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Test host only (surefire's listener): the app builds a Picasso per screen, adapter or banner page and
 * never shuts it down, and Picasso's threads never end by themselves, so one test JVM would pile up
 * thousands of them. After each test the dispatcher, stats and clean-up threads of every Picasso but
 * the shared singleton are ended, as a device's process ends with its app.
 */
public class PicassoThreadsListener extends RunListener {

    @Override
    public void testFinished(Description description) {
        Set<Thread> kept = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Picasso-") && kept.isEmpty()) {
                kept.addAll(singletonThreads(thread.getClass().getClassLoader()));
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (kept.contains(thread)) {
                continue;
            }
            try {
                if (name.equals("Picasso-Dispatcher") || name.equals("Picasso-Stats")) {
                    thread.getClass().getMethod("quit").invoke(thread);
                } else if (name.equals("Picasso-refQueue")) {
                    thread.interrupt();
                }
            } catch (ReflectiveOperationException e) {
                // not a Picasso thread after all
            }
        }
    }

    /** The threads of Picasso.get(), which later tests share. */
    private static Set<Thread> singletonThreads(ClassLoader loader) {
        Set<Thread> threads = new HashSet<>();
        try {
            Class<?> picasso = Class.forName("com.squareup.picasso.Picasso", false, loader);
            Object singleton = field(picasso, null, "singleton");
            threads.add(new Thread()); // marks the look-up as done
            if (singleton != null) {
                Object dispatcher = field(picasso, singleton, "dispatcher");
                threads.add((Thread) field(dispatcher.getClass(), dispatcher, "dispatcherThread"));
                threads.add((Thread) field(picasso, singleton, "cleanupThread"));
                Object stats = field(picasso, singleton, "stats");
                threads.add((Thread) field(stats.getClass(), stats, "statsThread"));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Picasso not loaded by this class loader
        }
        return threads;
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
