package com.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Runs an outside program and waits for it to end. Its output is always read, so a program that
 * writes much cannot block.
 */
public class ProcessUtils
{
    /**
     * Runs cmd with args in dir; standard output goes to out, error output to err.
     * @return the exit code
     */
    public static int exec(OutputStream out, OutputStream err, String dir, String cmd, String... args)
        throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<String>();
        command.add(cmd);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        if (dir != null)
        {
            builder.directory(new File(dir));
        }
        return run(builder, out, err);
    }

    /**
     * Runs the command in dir; standard and error output both go to out, or are dropped when out
     * is null.
     * @return the exit code
     */
    public static int exec(OutputStream out, String dir, String... command)
        throws IOException, InterruptedException
    {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(new File(dir));
        builder.redirectErrorStream(true);
        return run(builder, out, null);
    }

    /**
     * Runs cmd with args in the current directory, dropping its output.
     * @return the exit code
     */
    public static int exec(String cmd, String... args) throws IOException, InterruptedException
    {
        return exec(null, null, null, cmd, args);
    }

    private static int run(ProcessBuilder builder, OutputStream out, OutputStream err)
        throws IOException, InterruptedException
    {
        Process process = builder.start();
        process.getOutputStream().close();
        Thread errPump = null;
        if (!builder.redirectErrorStream())
        {
            errPump = pump(process.getErrorStream(), err);
            errPump.start();
        }
        Thread outPump = pump(process.getInputStream(), out);
        outPump.run();
        int code = process.waitFor();
        if (errPump != null)
        {
            errPump.join();
        }
        return code;
    }

    private static Thread pump(final InputStream in, final OutputStream out)
    {
        return new Thread("ProcessUtils")
        {
            public void run()
            {
                try
                {
                    IOUtils.copy(in, out != null ? out : NullOutputStream.INSTANCE);
                }
                catch (IOException e)
                {
                    // The process has closed its side; nothing more to read.
                }
                finally
                {
                    IOUtils.closeQuietly(in);
                }
            }
        };
    }
}
