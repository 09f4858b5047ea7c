package oracle.goldengate.format;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.util.DsMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PrintWriter that passes all output to the wrapped writer, adds the number of characters written
 * to a {@link DsMetric}, and can hold back a "prefix" whose values are only known later.
 * <p>
 * Prefix rule: text written while {@link #setPrefixWriter(boolean) prefix writing} is on is held
 * back as the prefix (e.g. a transaction start tag with "%s" placeholders). While a prefix is held,
 * text written after prefix writing is switched off is held back too, behind it. Formatters add
 * the placeholder values to {@link #getPrefixParams()} in order. The held text is released on
 * {@link #flush()} (also by checkError) once prefix writing is off and there is a value for
 * every "%s": each "%s" of the prefix is replaced by the next value (as String.format would), and
 * the completed prefix goes out first, then the text held behind it; the values are then cleared.
 * Switching prefix writing on again, or {@link #close()}, releases any held text at once (a "%s"
 * without a value then stays as written). Without a prefix, output passes straight through.
 */
public class NgPrintWriterDecorator extends PrintWriter {

    private static final Logger logger = LoggerFactory.getLogger(NgPrintWriterDecorator.class);

    private final Holder holder;

    /**
     * @param out the writer that receives the output
     * @param metric metric to which the written size is added; may be null
     */
    public NgPrintWriterDecorator(PrintWriter out, DsMetric metric) {
        this(new Holder(out, metric));
    }

    private NgPrintWriterDecorator(Holder holder) {
        // every print, write and println of PrintWriter reaches the holder
        super(holder);
        this.holder = holder;
    }

    /**
     * @return the live, mutable list of values for the "%s" placeholders of the held prefix
     */
    public List<String> getPrefixParams() {
        return holder.params;
    }

    /**
     * Switches prefix writing on or off; see the class comment.
     */
    public void setPrefixWriter(boolean on) {
        synchronized (lock) {
            if (on && !holder.prefixMode) {
                holder.release(true);
                holder.params.clear();
            }
            holder.prefixMode = on;
        }
    }

    /**
     * Flushes (see the class comment) and reports errors of this writer and of the wrapped one.
     */
    @Override
    public boolean checkError() {
        boolean err = super.checkError();
        return holder.out.checkError() || err;
    }

    @Override
    public String toString() {
        return "NgPrintWriterDecorator(" + holder.out + ")";
    }

    /**
     * Receives all output of the decorator, holds back the prefix and what follows it, and
     * passes the rest to the wrapped writer.
     */
    private static final class Holder extends Writer {

        private static final String PLACEHOLDER = "%s";

        private final PrintWriter out;
        private final DsMetric metric;
        private final List<String> params = new ArrayList<>();
        private final StringBuilder prefix = new StringBuilder();
        private final StringBuilder body = new StringBuilder();
        private boolean prefixMode = false;

        Holder(PrintWriter out, DsMetric metric) {
            this.out = out;
            this.metric = metric;
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            if (prefixMode) {
                prefix.append(cbuf, off, len);
            } else if (prefix.length() > 0) {
                body.append(cbuf, off, len);
            } else {
                out.write(cbuf, off, len);
                count(len);
            }
        }

        @Override
        public void flush() {
            if (!prefixMode) {
                release(false);
                if (prefix.length() == 0) {
                    // values given without a held prefix have nothing to complete
                    params.clear();
                }
            }
            out.flush();
        }

        @Override
        public void close() {
            release(true);
            out.close();
        }

        /**
         * Writes the held prefix, completed with the values, then the held body.
         *
         * @param force release even if values are missing
         */
        void release(boolean force) {
            if (prefix.length() == 0) {
                return;
            }
            String p = prefix.toString();
            int placeholders = 0;
            for (int at = p.indexOf(PLACEHOLDER); at >= 0; at = p.indexOf(PLACEHOLDER, at + PLACEHOLDER.length())) {
                placeholders++;
            }
            if (!force && params.size() < placeholders) {
                return;
            }
            if (params.size() != placeholders) {
                logger.warn("Prefix has {} placeholder(s) but {} value(s) were given: {}", placeholders, params.size(), params);
            }
            StringBuilder sb = new StringBuilder(p.length() + body.length() + 32);
            int from = 0;
            int at;
            int i = 0;
            while ((at = p.indexOf(PLACEHOLDER, from)) >= 0 && i < params.size()) {
                sb.append(p, from, at).append(params.get(i++));
                from = at + PLACEHOLDER.length();
            }
            sb.append(p, from, p.length()).append(body);
            prefix.setLength(0);
            body.setLength(0);
            params.clear();
            out.write(sb.toString());
            count(sb.length());
        }

        private void count(int len) {
            if (metric != null) {
                metric.addDataSize(len);
            }
        }
    }
}
