/*
 * Stand-in for the Antz build runtime (com.ibm.tools.antz.AntzBuild), the outside program that hosts
 * the 013_ut Ant tasks. Only what those tasks call is here: the running build (getDefault), its
 * name (getName) and the thread pool that runs the tasks' work in parallel (getExecutorService).
 */
package com.ibm.tools.antz;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AntzBuild {

    private static AntzBuild current;

    private final String name;

    private final ExecutorService executor;

    /**
     * The build of this JVM, made on first use. Its name is the system property antz.build.name,
     * else "build-" and the time the build started.
     */
    public static synchronized AntzBuild getDefault() {
        if (current == null) {
            current = new AntzBuild(System.getProperty("antz.build.name",
                    "build-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())));
        }
        return current;
    }

    AntzBuild(final String name) {
        this.name = name;
        // Work may wait on other work of the same build, so the pool grows as needed; its threads
        // are daemons so that the end of the build ends the JVM.
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "antz-" + name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public ExecutorService getExecutorService() {
        return executor;
    }
}
