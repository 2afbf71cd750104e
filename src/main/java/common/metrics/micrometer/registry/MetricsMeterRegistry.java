/*
 * Periodic step registry that filters meters, stamps them with host and appId tags, can bind JVM
 * and processor meters, and each step formats every meter and, when enabled, sends them through a
 * sender. The constructor wires these parts in a fixed order and then adds the instance to the
 * global Metrics composite, so meters created through the static Metrics API also land here.
 */
package common.metrics.micrometer.registry;

import common.base.tools.sys.SystemTools;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.step.StepMeterRegistry;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Metrics Meter Registry
 */
public class MetricsMeterRegistry extends StepMeterRegistry {

    private IMetricsMeterRegistryConfig config;
    private MetricMeterSender          meterSender;

    public MetricsMeterRegistry(IMetricsMeterRegistryConfig config, Clock clock) {
        super(config, clock);
        this.config = config;

        // The filter and common tags must be set before any meter is bound, because Micrometer
        // applies them when a meter registers; without this, the JVM meters bound below would miss
        // them.
        config().meterFilter(new MetricsMeterFilter(config));
        meterSender = new MetricMeterSender(config);
        config().commonTags("host", SystemTools.getHostname(), "appId", config.getAppId());

        bindJvmMeter(config);
        // Publishing starts only after the config and sender fields are assigned, because publish
        // runs on the scheduler thread and uses both.
        start(Executors.defaultThreadFactory());

        Metrics.addRegistry(this);
    }

    private void bindJvmMeter(IMetricsMeterRegistryConfig config) {
        Tags tags = Tags.of("category", "system");
        if (config.getBoolean(MetricsMeterConstants.CONFIG_ENABLE_JVM_MEMORY)) {
            new JvmMemoryMetrics(tags).bindTo(this);
        }
        if (config.getBoolean(MetricsMeterConstants.CONFIG_ENABLE_JVM_GC)) {
            new JvmGcMetrics(tags).bindTo(this);
        }
        if (config.getBoolean(MetricsMeterConstants.CONFIG_ENABLE_JVM_THREAD)) {
            new JvmThreadMetrics(tags).bindTo(this);
        }
        if (config.getBoolean(MetricsMeterConstants.CONFIG_ENABLE_PROCESSOR)) {
            new ProcessorMetrics(tags).bindTo(this);
        }
    }

    public MetricsMeterRegistry(IMetricsMeterRegistryConfig config) {
        this(config, Clock.SYSTEM);
    }

    @Override
    protected void publish() {

        // Formats every meter, then sends them only when the registry is enabled; the meters stay
        // registered, as the step values restart each step.
        boolean pretty = config.getBoolean(MetricsMeterConstants.CONFIG_PRETTY_PRINT);
        MetricsMeterFormat.formatMeters(getMeters(), pretty);

        if (config.enabled()) {
            meterSender.sendReport(getMeters());
        }
    }

    /**
     * Timers and other time-based meters in this registry report in milliseconds.
     */
    @Override
    protected TimeUnit getBaseTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }
}
