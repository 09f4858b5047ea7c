package oracle.goldengate.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer to a file that is rolled over when one of its strategies says so.
 * <p>
 * Output always goes to the file named at construction. A rollover closes that file and renames
 * it to "&lt;file name&gt;.&lt;yyyyMMdd_HHmmss_SSS&gt;" (the time of the rollover), adding ".1",
 * ".2", ... if that name is taken, so no file is ever overwritten; the next write opens a fresh
 * file under the original name, so a rollover leaves no empty file behind. A non-empty file found
 * under that name at construction is first renamed the same way. Text is encoded with the
 * platform charset, as by FileWriter.
 */
public class RollingWriter extends Writer {

    private static final Logger logger = LoggerFactory.getLogger(RollingWriter.class);

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    private final File file;
    private final List<RolloverStrategy> strategies;
    private final ErrorReporter errorReporter;

    /** Counts the bytes that reach the current file. */
    private CountingOutputStream bytes;
    private Writer out;
    private long openedAt;
    private boolean closed = false;

    /**
     * Opens the file.
     *
     * @param fileName file to write to
     * @param strategies rollover conditions; none (or an empty list) never rolls over
     * @param errorReporter receives the errors of {@link #doRolloverCheck()} and
     *        {@link #doRollover()}, and of writes before they are thrown
     * @throws ConfigException if the file cannot be opened
     */
    public RollingWriter(String fileName, List<RolloverStrategy> strategies, ErrorReporter errorReporter) {
        this.file = new File(fileName);
        this.strategies = strategies == null ? new ArrayList<>() : new ArrayList<>(strategies);
        this.errorReporter = errorReporter;
        try {
            if (file.length() > 0) {
                Path old = moveAside();
                logger.info("Existing file {} renamed to {}", file, old);
            }
            open();
        } catch (IOException e) {
            throw new ConfigException("Can't open rolling output file \"" + file.getAbsolutePath() + "\": "
                    + e.getLocalizedMessage(), e);
        }
        logger.info("Rolling file {} opened, strategies: {}", file, this.strategies);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            try {
                ensureOpen();
                out.write(cbuf, off, len);
            } catch (IOException e) {
                report("Unable to write to file " + file, e);
                throw e;
            }
        }
    }

    @Override
    public void flush() throws IOException {
        synchronized (lock) {
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    report("Unable to flush file " + file, e);
                    throw e;
                }
            }
        }
    }

    /**
     * Closes the current file; it keeps its name (it is not rolled over).
     */
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            closed = true;
            closeCurrent();
        }
    }

    /**
     * Flushes the current file and asks the strategies, with the bytes written to it and its
     * age. An empty file is never rolled over.
     *
     * @return true if any strategy says the file is due for rollover
     */
    public boolean doRolloverCheck() {
        synchronized (lock) {
            if (out == null || strategies.isEmpty()) {
                return false;
            }
            try {
                out.flush();
            } catch (IOException e) {
                report("Unable to flush file " + file + " for rollover check", e);
                return false;
            }
            long size = bytes.count;
            if (size == 0) {
                return false;
            }
            long age = System.currentTimeMillis() - openedAt;
            for (RolloverStrategy s : strategies) {
                if (s.isTimeToRoll(size, age)) {
                    logger.debug("rollover due for {} (size={} bytes, age={}ms): {}", file, size, age, s);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Closes the current file and renames it under a unique name; the next write opens a fresh
     * file under the original name. On failure the error is reported and writing continues in (or
     * is appended to) the file under the original name.
     *
     * @return true if the file was rolled over
     */
    public boolean doRollover() {
        synchronized (lock) {
            try {
                closeCurrent();
                Path rolled = moveAside();
                logger.info("Rolled over file {} to {}", file, rolled);
                return true;
            } catch (IOException e) {
                report("Unable to roll over file " + file, e);
                return false;
            }
        }
    }

    private void closeCurrent() throws IOException {
        if (out != null) {
            Writer w = out;
            out = null;
            w.close();
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Rolling writer is closed: " + file);
        }
        if (out == null) {
            open();
        }
    }

    /** Opens the file for appending, so a file left by a failed rename is never truncated. */
    private void open() throws IOException {
        bytes = new CountingOutputStream(new FileOutputStream(file, true), file.length());
        out = new OutputStreamWriter(bytes, Charset.defaultCharset());
        openedAt = System.currentTimeMillis();
    }

    /** Renames the file to the first free "name.stamp[.n]". */
    private Path moveAside() throws IOException {
        String base = file.getPath() + "." + LocalDateTime.now().format(STAMP);
        for (int n = 0;; n++) {
            Path target = Paths.get(n == 0 ? base : base + "." + n);
            if (Files.exists(target)) {
                continue;
            }
            try {
                return Files.move(file.toPath(), target);
            } catch (FileAlreadyExistsException e) {
                // taken meanwhile; try the next number
            }
        }
    }

    private void report(String description, IOException e) {
        if (errorReporter != null) {
            errorReporter.error(description, e, true);
        } else {
            logger.warn(description, e);
        }
    }

    @Override
    public String toString() {
        return "RollingWriter[" + file + "]";
    }

    /** Passes bytes through and counts them. */
    private static final class CountingOutputStream extends FilterOutputStream {
        long count;

        CountingOutputStream(OutputStream out, long initial) {
            super(out);
            this.count = initial;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }
}
