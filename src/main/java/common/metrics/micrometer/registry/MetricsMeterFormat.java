package common.metrics.micrometer.registry;

import com.google.common.base.Strings;

import io.micrometer.core.instrument.Meter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes meters as the text table that each publish logs, and their values as strings.
 */
public class MetricsMeterFormat {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsMeterFormat.class);

    /**
     * A whole value without a fraction, any other rounded to at most two decimals, in any locale.
     */
    public static String measureValueToString(double value) {
        // 20.5 stays "20.5", 4.333 gives "4.33", 3.0 gives "3". Locale.ROOT keeps the dot under a
        // German default locale. A new DecimalFormat each call, as one is not safe to share
        // between threads.
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    /**
     * Logs the table of the meters as one INFO message, a header line then a line per meter, and
     * returns it; with pretty, each cell is padded to the widest cell of its column.
     */
    public static String formatMeters(List<Meter> meters, boolean pretty) {
        // Nothing is logged for no meters.
        if (meters.isEmpty()) {
            return "";
        }
        List<List<String>> rows = new ArrayList<>();
        rows.add(MetricsPoint.getHeaderAsCollection());
        // Every row must have at least as many cells as the header, or row.get fails; extra cells
        // are dropped.
        meters.forEach(meter -> rows.add(new ArrayList<>(MetricsPoint.valueOf(meter).getTextAsCollection())));

        // Without pretty every width stays 0, so padEnd leaves each cell as it is.
        int[] widths = new int[rows.get(0).size()];
        if (pretty) {
            for (List<String> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = Math.max(widths[i], row.get(i).length());
                }
            }
        }
        StringBuilder table = new StringBuilder();
        for (List<String> row : rows) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < widths.length; i++) {
                cells.add(Strings.padEnd(row.get(i), widths[i], ' '));
            }
            // Each line, the header too, starts with a separator, so the text opens with an empty
            // line.
            table.append(System.lineSeparator()).append(String.join(" | ", cells));
        }
        LOGGER.info("{}", table);
        return table.toString();
    }
}
