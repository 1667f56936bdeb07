/*
 * Static helpers shared by the tasks: building platform paths, copying files, and reaching the
 * running build's executor and name. The executor and name lookups go through reflection against
 * two known build classes. They try the first and fall back to the second only when the first
 * class cannot be loaded, and they turn every reflective failure into a BuildException.
 */
package com.ibm.tools.antz.ut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

import org.apache.tools.ant.BuildException;

public class Util
{
    /**
     * Appends each part to base in order after turning both / and \ into the platform separator,
     * so on Linux resolveFile(d, "a\b", "c") gives d/a/b/c. With no parts, base is returned
     * unchanged.
     */
    public static File resolveFile(File base, String ...parts) {
        File file = base;
        for (String part : parts)
            file = new File(file, part.replace("/", System.getProperty("file.separator")).replace("\\",
                                                                                                  System.getProperty("file.separator")));

        return file;
    }

    public static void copyFile(final File in, final File out) throws IOException
    {
        // Creates missing parent folders first so out can be opened; a bare file name has no
        // parent and is written relative to the current folder.
        final File dir = out.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();

        // Closing each channel in try-with-resources also closes the stream it came from.
        try (final FileChannel inC = new FileInputStream(in).getChannel();
             final FileChannel outC = new FileOutputStream(out).getChannel())
        {
            // one transfer may move fewer bytes than asked for, and none past the end of the file
            long done = 0, moved;
            final long size = inC.size();
            // The loop ends once size bytes are copied, or early if a transfer moves nothing, so
            // it cannot spin forever.
            while (done < size && (moved = inC.transferTo(done, size - done, outC)) > 0)
                done += moved;
        }
    }

    /**
     * Returns the running build's executor. Only a ClassNotFoundException from the first lookup
     * triggers the fallback; a missing method on the first class fails at once. Exceptions thrown
     * inside the invoked methods arrive as InvocationTargetException and are wrapped as well.
     */
    public static ExecutorService getExecutorService()
    {
        try
        {
            // use reflection so that no Antz class is referenced directly:
            // com.ibm.tools.antz.AntzBuild is tried first, then
            // com.ibm.tools.antz.database.Build on a failed class lookup
            try
            {
                final Class<?> klass = Class.forName("com.ibm.tools.antz.AntzBuild");
                final Method getdefault = klass.getMethod("getDefault");
                final Object antzbuild = getdefault.invoke(null);
                // getExecutorService is looked up on the runtime class of the object getDefault
                // returns, not on the class loaded above.
                final Method getexecutorservice = antzbuild.getClass().getMethod("getExecutorService");

                return (ExecutorService) getexecutorservice.invoke(antzbuild);
            }
            catch (final ClassNotFoundException e)
            {
                final Class<?> klass = Class.forName("com.ibm.tools.antz.database.Build");
                final Method getexecutorservice = klass.getMethod("getExecutorService");
                // In the fallback class the executor comes from a static method, hence the null
                // target.
                return (ExecutorService) getexecutorservice.invoke(null);
            }
        }
        catch (final ClassNotFoundException e)
        {
            // Reached only when the fallback class is also missing, because the first class's
            // lookup failure is caught inside.
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
        catch (final NoSuchMethodException e)
        {
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
        catch (final InvocationTargetException e)
        {
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
        catch (final IllegalAccessException e)
        {
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
    }

    /**
     * Each call makes a new completion service over the shared executor; results of tasks
     * submitted through it are taken only from this service's own queue.
     */
    public static <T> CompletionService<T> newCompletionService()
    {
        return new ExecutorCompletionService<T>(getExecutorService());
    }

    /**
     * Same lookup order as getExecutorService; the fallback goes through getPrimary instead of
     * getDefault.
     */
    public static String getBuildName()
    {
        try
        {
            // use reflection so that no Antz class is referenced directly:
            // com.ibm.tools.antz.AntzBuild is tried first, then
            // com.ibm.tools.antz.database.Build on a failed class lookup
            try
            {
                final Class<?> klass = Class.forName("com.ibm.tools.antz.AntzBuild");
                final Method getdefault = klass.getMethod("getDefault");
                final Object antzbuild = getdefault.invoke(null);
                final Method getname = antzbuild.getClass().getMethod("getName");

                return (String) getname.invoke(antzbuild);
            }
            catch (final ClassNotFoundException e)
            {
                final Class<?> klass = Class.forName("com.ibm.tools.antz.database.Build");
                // The fallback's build object comes from getPrimary, and getName is then found on
                // that object's runtime class.
                final Method getprimary = klass.getMethod("getPrimary");
                final Object build = getprimary.invoke(null);
                final Method getname = build.getClass().getMethod("getName");
                return (String) getname.invoke(build);
            }
        }
        catch (final ClassNotFoundException e)
        {
            // As in getExecutorService, only a missing fallback class lands here; the first
            // class's lookup failure is handled inside.
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
        catch (final NoSuchMethodException e)
        {
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
        catch (final InvocationTargetException e)
        {
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
        catch (final IllegalAccessException e)
        {
            throw new BuildException("Using a version of Antz I don't recognize.", e);
        }
    }
}
