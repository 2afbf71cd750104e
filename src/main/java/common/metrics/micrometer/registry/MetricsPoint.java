/*
 * Flattens one Micrometer meter into a row of strings for reporting. valueOf copies the app id,
 * host, name, type, an item label and all tags, then stores count, max and avg figures that depend
 * on the meter kind. getTextAsCollection emits ten columns in the same order as
 * getHeaderAsCollection and fills missing figures and empty text with a dash. The tags and values
 * text leaves out the entries that already have their own columns.
 */
package common.metrics.micrometer.registry;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Timer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MetricsPoint {

    private String               appid;
    private String               host;
    private String               type;
    private String               name;
    /**
     * valueOf sets this from the apiName tag, else the item tag, else the empty string.
     */
    private String               item;
    /**
     * Linked maps keep insertion order, so the tags and values text follow the order in which
     * valueOf added the entries.
     */
    private Map<String, String>  tags   = Maps.newLinkedHashMap();
    private Map<String, String>  values = Maps.newLinkedHashMap();

    public String getType() {
        return type;
    }

    public MetricsPoint setType(String type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public MetricsPoint setName(String name) {
        this.name = name;
        return this;
    }

    public String getItem() {
        return item;
    }

    public MetricsPoint setItem(String item) {
        this.item = item;
        return this;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public MetricsPoint setTags(Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public MetricsPoint addTag(String key, String value) {
        this.tags.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public MetricsPoint setValues(Map<String, String> values) {
        this.values = values;
        return this;
    }

    public MetricsPoint addValue(String key, String value) {
        this.values.put(key, value);
        return this;
    }

    public String getAppid() {
        return appid;
    }

    public MetricsPoint setAppid(String appid) {
        this.appid = appid;
        return this;
    }

    public String getHost() {
        return host;
    }

    public MetricsPoint setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Each figure falls back to a dash when valueOf did not store it; a counter, for example, has
     * no max or avg, so its row shows - for both.
     */
    public String getCount() {
        return values.getOrDefault("count", "-");
    }

    public String getMax() {
        return values.getOrDefault("max", "-");
    }

    public String getAvg() {
        return values.getOrDefault("avg", "-");
    }

    /**
     * Returns a dash when there are no tags or all of them were skipped, so the column is never
     * blank.
     */
    public String getTagsStr() {
        String str = formatTags(tags);
        if (!Strings.isNullOrEmpty(str)) {
            return str;
        }
        return "-";
    }

    public String getValuesStr() {
        String str = formatValues(values);
        if (!Strings.isNullOrEmpty(str)) {
            return str;
        }
        return "-";
    }

    /**
     * Prefers a non-empty apiName tag over item: with apiName="" and item="login" the result is
     * login, and with neither tag it is the empty string.
     */
    private static String getItem(Meter.Id id) {
        String item = id.getTag("apiName");
        if (Strings.isNullOrEmpty(item)) {
            item = id.getTag("item");
        }
        return Strings.nullToEmpty(item);
    }

    public static MetricsPoint valueOf(Meter meter) {

        MetricsPoint point = new MetricsPoint();
        // The appId and host tags are the common tags that the registry adds to its meters.
        point.setAppid(meter.getId().getTag("appId"));
        point.setHost(meter.getId().getTag("host"));
        point.setName(meter.getId().getName());
        point.setType(meter.getId().getType().name());
        point.setItem(getItem(meter.getId()));
        meter.getId().getTags().forEach(t -> point.addTag(t.getKey(), t.getValue()));

        // A timer gives its call count and, in milliseconds, its max and mean duration; a long
        // task timer uses its number of active tasks as the count.
        if (meter instanceof Timer) {
            Timer timer = (Timer) meter;
            point.addValue("count", MetricsMeterFormat.measureValueToString(timer.count()));
            point.addValue("max", MetricsMeterFormat.measureValueToString(timer.max(TimeUnit.MILLISECONDS)));
            point.addValue("avg", MetricsMeterFormat.measureValueToString(timer.mean(TimeUnit.MILLISECONDS)));
            return point;

        } else if (meter instanceof LongTaskTimer) {
            LongTaskTimer timer = (LongTaskTimer) meter;
            point.addValue("count", MetricsMeterFormat.measureValueToString(timer.activeTasks()));
            point.addValue("max", MetricsMeterFormat.measureValueToString(timer.max(TimeUnit.MILLISECONDS)));
            point.addValue("avg", MetricsMeterFormat.measureValueToString(timer.mean(TimeUnit.MILLISECONDS)));
            return point;
        } else if (meter instanceof Gauge) {
            Gauge gauge = (Gauge) meter;
            point.addValue("avg", MetricsMeterFormat.measureValueToString(gauge.value()));
            return point;
        } else if (meter instanceof Counter) {
            Counter counter = (Counter) meter;
            point.addValue("count", MetricsMeterFormat.measureValueToString(counter.count()));
            return point;
        }
        // Any other meter kind stores each measurement under its statistic name, such as total or
        // value.
        meter.measure().forEach(e -> point.addValue(e.getStatistic().getTagValueRepresentation(), MetricsMeterFormat.measureValueToString(e.getValue())));
        return point;
    }

    /**
     * Skips the three keys that have their own columns, matched case-insensitively, and joins the
     * rest as key:value pairs, each followed by a space; values {count=3, total=12} give "total:12
     * ".
     */
    private String formatValues(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("count")
                    || entry.getKey().equalsIgnoreCase("max")
                    || entry.getKey().equalsIgnoreCase("avg")) {
                continue;
            }
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Skips the apiName, appId, host and item tags, which already fill their own columns, and
     * joins the rest the same way; {host=a, category=system} gives "category:system ".
     */
    private String formatTags(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("apiName")
                    || entry.getKey().equalsIgnoreCase("appId")
                    || entry.getKey().equalsIgnoreCase("host")
                    || entry.getKey().equalsIgnoreCase("item")) {
                continue;
            }
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
        }
        return sb.toString();
    }

    /**
     * This order must match getHeaderAsCollection, where avg comes before max.
     */
    public Collection<String> getTextAsCollection() {
        return ImmutableList.of(
                this.getAppid(),
                this.getHost(),
                this.getType(),
                this.getName(),
                this.getItem(),
                this.getCount(),
                this.getAvg(),
                this.getMax(),
                this.getTagsStr(),
                this.getValuesStr()
        );
    }

    public static List<String> getHeaderAsCollection() {
        return ImmutableList.of("appid",
                "host",
                "type",
                "name",
                "item",
                "count",
                "avg",
                "max",
                "tags",
                "values");
    }
}
