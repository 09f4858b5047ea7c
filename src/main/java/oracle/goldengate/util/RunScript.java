package oracle.goldengate.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external process and writes messages to its stdin.
 * <p>
 * The constructor launches the process; {@link #start()} starts relaying its stdout and stderr
 * to this process's System.out and System.err. A message is one or more {@link #send} calls
 * followed by {@link #eot()}. Every send ends on a line break (one is added unless the text
 * already ends with one), and eot writes the EOT character (U+0004) with no line break after it
 * and flushes. So a reader sees "event\nseqno\nrba\n[data lines\n]\u0004": it can read the three
 * header lines and then everything up to the EOT character, and the next message starts right
 * after that character.
 */
public class RunScript {

    private static final Logger logger = LoggerFactory.getLogger(RunScript.class);

    /** End of transmission: ends each message. */
    private static final String EOT = "\u0004";

    /** How long {@link #destroy()} waits for the process to end by itself, then after killing. */
    private static final long EXIT_WAIT_MS = 5000;

    private final String[] cmd;
    private final String info;
    private final Process process;
    private final Writer stdin;
    private Thread outPump;
    private Thread errPump;

    /**
     * Launches the process.
     *
     * @param cmd the command line (program and arguments)
     * @param info short description, e.g. the script name
     * @throws IOException if the process cannot be started
     */
    public RunScript(String[] cmd, String info) throws IOException {
        this.cmd = cmd.clone();
        this.info = info;
        logger.debug("starting process: {}", String.join(" ", this.cmd));
        this.process = new ProcessBuilder(this.cmd).start();
        this.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), Charset.defaultCharset()));
    }

    /**
     * Starts relaying the process's stdout and stderr to System.out and System.err.
     */
    public synchronized void start() {
        if (outPump == null) {
            outPump = pump(process.getInputStream(), System.out, "stdout");
            errPump = pump(process.getErrorStream(), System.err, "stderr");
        }
    }

    /**
     * Writes the text to the process's stdin, ending it with a line break if it has none.
     *
     * @throws GGException if the process no longer accepts input
     */
    public synchronized void send(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        write(text.endsWith("\n") ? text : text + "\n");
    }

    /**
     * Writes the number on a line of its own.
     */
    public synchronized void send(long number) {
        write(number + "\n");
    }

    /**
     * Ends the message: writes the EOT character and flushes.
     */
    public synchronized void eot() {
        write(EOT);
        try {
            stdin.flush();
        } catch (IOException e) {
            throw new GGException("Unable to send to " + getDescription() + ": " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Closes the process's stdin, waits a few seconds for it to end, then kills it.
     */
    public synchronized void destroy() {
        try {
            stdin.close();
        } catch (IOException e) {
            logger.debug("closing stdin of {}: {}", info, e.toString());
        }
        try {
            if (!process.waitFor(EXIT_WAIT_MS, TimeUnit.MILLISECONDS)) {
                logger.warn("{} did not end within {}ms after its input was closed; killing it.", getDescription(), EXIT_WAIT_MS);
                process.destroy();
                if (!process.waitFor(EXIT_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
            }
            // let the relays pass on the last output
            for (Thread t : new Thread[] {outPump, errPump}) {
                if (t != null) {
                    t.join(1000);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
        if (!process.isAlive()) {
            logger.info("{} ended, exit code {}", getDescription(), process.exitValue());
        }
    }

    /**
     * @return the description and command line
     */
    public String getDescription() {
        return "script '" + info + "' (" + String.join(" ", cmd) + ")";
    }

    private void write(String s) {
        try {
            stdin.write(s);
        } catch (IOException e) {
            throw new GGException("Unable to send to " + getDescription() + ": " + e.getLocalizedMessage(), e);
        }
    }

    private Thread pump(InputStream in, PrintStream to, String name) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream src = in) {
                int n;
                while ((n = src.read(buf)) >= 0) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                logger.debug("{} of {} closed: {}", name, info, e.toString());
            }
        }, "RunScript-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
