package com.ibm.tools.antz.ut;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * StopInfocenter is an Ant Task for stopping the infocenter running on Linux
 * 
 * This will attempt to run the IC_end.sh script, waiting a few seconds. If the
 * infocenter is still running after that, it will forcefully kill all
 * processes for that infocenter's port.
 * 
 */
public class StopInfocenter extends Task
{
    /** stream that we save all the incoming data from */
    private class StreamSaver implements Runnable, Iterable<String>
    {
        /** stream to read lines from */
        private final InputStream is;

        /** lines retrieved from the stream */
        private List<String> lines = new ArrayList<String>();

        /** ready only once the stream has come to an end */
        boolean ready = false;

        /**
         * create a new stream saver to run in another thread awaiting input.
         * This is used to collect up the output streams of child processes.
         * 
         * @param is
         *            the stream to run in a separate thread to retrieve the
         *            output from it.
         */
        StreamSaver(InputStream is)
        {
            // The reader thread starts here, before the caller waits on the process, so draining
            // begins at once.
            this.is = is;
            (new Thread(this)).start();
        }

        /**
         * {@link java.lang.Runnable#run()}
         */
        public void run()
        {
            try
            {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                while ((line = br.readLine()) != null)
                {
                    lines.add(line);
                }
                br.close();
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("IOException receiving data from child process.");
            }
            finally
            {
                // Set in finally so waiters are released even when reading fails; they then see
                // the lines read up to that point.
                ready = true;
                synchronized (this)
                {
                    notifyAll();
                }
            }
        }

        /**
         * Blocks until the child closes the stream, normally when it exits. The loop rechecks
         * ready after each wakeup.
         */
        public boolean isEmpty() throws InterruptedException
        {
            synchronized (this)
            {
                while (!ready)
                    wait();
            }
            return lines.isEmpty();
        }

        /**
         * A for-each over a saver therefore blocks until the stream ends. Interruption fails the
         * build.
         */
        public Iterator<String> iterator()
        {
            try
            {
                synchronized (this)
                {
                    while (!ready)
                        wait();
                }
            }
            catch (InterruptedException e)
            {
                throw new BuildException("Interrupted waiting for stream to end", e);
            }

            return lines.iterator();
        }
    }

    private int port = 0;

    /** base location of the infocenter distribution */
    private File dir;

    /**
     * Rejects Windows as soon as the task is created, since stopping relies on ps, kill and a
     * shell script.
     */
    public void init()
    {
        if (System.getProperty("os.name", "").startsWith("Windows"))
            throw new BuildException("stopinfocenter task not available for Windows");
    }

    /**
     * Order: run IC_end.sh, poll up to 5 times a second apart, then kill every matching PID and
     * poll up to 10 more times. The build fails only if processes still remain after that.
     * Interrupted sleeps are ignored.
     */
    @Override
    public void execute() throws BuildException
    {
        if (isRunning()) {
            log("Running IC_end.sh");
            runIcEnd();

            // counter-- > 0 runs the body 5 times, checking at roughly 1 to 5 seconds.
            int counter = 5;
            while (counter-- > 0) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                }
                if (!isRunning())
                    break;
            }

            if (isRunning()) {
                log("IC_end.sh did not stop the infocenter");
                log("Forcefully stopping infocenter on port " + port);

                if (!killProcesses())
                    log("No kill attempts returned a successful result");

                counter = 10;
                while (counter-- > 0) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                    if (!isRunning())
                        break;
                }

                if (isRunning())
                    throw new BuildException("Could not stop information center.");
            }

            log("Successfully stopped information center");
        }
        else
            log("Infocenter not running, nothing to stop.");
    }

    /**
     * run the IC_end.sh script to kill the server
     */
    private void runIcEnd()
    {
        // A missing script or an IOException is only logged; execute then goes on to polling and
        // killing.
        try {
            final File script = new File(dir, "IC_end.sh");

            if (script.exists()) {
                final ProcessBuilder pb = new ProcessBuilder(script.getAbsolutePath());
                // With a null dir the script path resolves against the current directory and runs
                // there.
                pb.directory(dir);
                final Process p = pb.start();

                final StreamSaver stdout = new StreamSaver(p.getInputStream());
                final StreamSaver stderr = new StreamSaver(p.getErrorStream());

                try {
                    p.waitFor();
                }
                catch (InterruptedException e) {
                    log("Interrupted waiting for IC_end.sh to run", Project.MSG_ERR);
                }

                // Output is logged only after the script exits, all of stdout before stderr.
                for (String line : stdout) {
                    log(line);
                }
                for (String line : stderr) {
                    log(line, Project.MSG_ERR);
                }
            }
            else {
                log("IC_end.sh doesn't exist");
            }
        }
        catch (IOException e) {
            e.printStackTrace();

            log("IOException running IC_end.sh: " + e.getMessage(), Project.MSG_ERR);
        }
    }

    /**
     * Sends kill with its default signal to each PID. Returns true if at least one kill exited 0,
     * so it is also false when no PID matched. A failure on one PID is logged and the loop goes
     * on.
     */
    private boolean killProcesses()
    {
        boolean success = false;
        for (Integer pid : getProcesses()) {
            try {
                final ProcessBuilder pb = new ProcessBuilder("kill", pid.toString());

                final Process p = pb.start();

                final StreamSaver stdout = new StreamSaver(p.getInputStream());
                final StreamSaver stderr = new StreamSaver(p.getErrorStream());

                p.waitFor();

                success |= p.exitValue() == 0;
            }
            catch (InterruptedException e) {
                log("Interrupted waiting to forcefully stop infocenter", Project.MSG_ERR);
            }
            catch (IOException e) {
                log("IOException running kill: " + e.getMessage(), Project.MSG_ERR);
            }
        }

        return success;
    }

    /**
     * Running<em>infocenter</em> is defined as there still being one or more
     * processes with <code>-port</code> configured for the port we are stoping.
     * this will be either under option <code>-port</code> or system property
     * <code>_port</code>
     * 
     * @return <code>true</code> if the infocenter is running still
     */
    private boolean isRunning()
    {
        log("Checking if infocenter is running", Project.MSG_VERBOSE);
        if (getProcesses().size() > 0)
            return true;

        return false;
    }

    /**
     * Lists the PIDs from "ps -e --format pid,args" whose arguments carry the port. Any stderr
     * output from ps fails the build, as do I/O errors and interruption.
     */
    private List<Integer> getProcesses()
    {
        // With port 8080, "  4321 java ... -port 8080" yields 4321. The port must end at a space or
        // the end of the line, so port 80 does not match "-port 8080".
        Pattern pattern = Pattern.compile("^\\s*([0-9]+) .*(-port |_port=)" + port + "(\\s.*)?$");
        List<Integer> pids = new ArrayList<Integer>(2);

        try {
            ProcessBuilder pb = new ProcessBuilder("ps", "-e", "--format", "pid,args");

            Process p = pb.start();
            StreamSaver stdout = new StreamSaver(p.getInputStream());
            StreamSaver stderr = new StreamSaver(p.getErrorStream());
            // stderr is checked first, which waits for ps to close it before stdout is read.
            if (!stderr.isEmpty()) {
                for (String line : stderr) {
                    log(line, Project.MSG_ERR);
                }
                throw new BuildException("Could not check if infocenter is running");
            }

            for (String line : stdout) {
                final Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    log("Process: " + line, Project.MSG_VERBOSE);
                    pids.add(Integer.parseInt(m.group(1)));
                }
            }
        }
        catch (IOException e) {
            throw new BuildException("Could not check if infocenter is running");
        }
        catch (InterruptedException e) {
            throw new BuildException("Could not check if infocenter is running");
        }

        return pids;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public File getDir()
    {
        return dir;
    }

    public void setDir(File distdir)
    {
        dir = distdir;
    }
}
