/*
 * Reads the four filter lists once, at construction, and answers each meter id against them. Deny
 * checks run first: a name starting with any deny prefix, or any tag equal to a deny "key:value"
 * entry, rejects the meter. After that, each allow list that is not empty must also match, so when
 * both allow lists are set a meter has to pass both. Anything left gets NEUTRAL, which leaves the
 * decision to later filters.
 */
package common.metrics.micrometer.registry;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.config.MeterFilterReply;

import java.util.List;

/**
 * Allows or denies meters by name prefix and by "key:value" tag, per the filter.* settings. Deny
 * wins over allow; an allow list that is set lets through only what it matches.
 */
public class MetricsMeterFilter implements MeterFilter {

    private final List<String> allowNames;
    private final List<String> denyNames;
    private final List<String> allowTags;
    private final List<String> denyTags;

    public MetricsMeterFilter(IMetricsMeterRegistryConfig config) {
        allowNames = readList(config, MetricsMeterConstants.CONFIG_FILTER_ALLOW_NAMES);
        denyNames  = readList(config, MetricsMeterConstants.CONFIG_FILTER_DENY_NAMES);
        allowTags  = readList(config, MetricsMeterConstants.CONFIG_FILTER_ALLOW_TAGS);
        denyTags   = readList(config, MetricsMeterConstants.CONFIG_FILTER_DENY_TAGS);
    }

    private static List<String> readList(IMetricsMeterRegistryConfig config, String key) {
        // Splits on commas, trims each entry and drops blank ones, so "app, extra" gives [app,
        // extra], while ",," or an unset key gives an empty list.
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(Strings.nullToEmpty(config.getString(key)));
    }

    private static boolean nameMatches(Meter.Id id, List<String> names) {
        // This is a plain prefix test with no regard for dots, so "app" also matches
        // "application.x".
        return names.stream().anyMatch(id.getName()::startsWith);
    }

    private static boolean tagMatches(Meter.Id id, List<String> tags) {
        // The tag's key and value are joined by a colon and must equal a list entry exactly, case
        // included.
        return id.getTags().stream().anyMatch(t -> tags.contains(t.getKey() + ":" + t.getValue()));
    }

    @Override
    public MeterFilterReply accept(Meter.Id id) {
        if (nameMatches(id, denyNames) || tagMatches(id, denyTags)) {
            return MeterFilterReply.DENY;
        }
        // An empty allow list imposes nothing. For example, other.core fails the name allow list
        // and app.web fails the tag allow list.
        if ((!allowNames.isEmpty() && !nameMatches(id, allowNames))
                || (!allowTags.isEmpty() && !tagMatches(id, allowTags))) {
            return MeterFilterReply.DENY;
        }
        return MeterFilterReply.NEUTRAL;
    }
}
