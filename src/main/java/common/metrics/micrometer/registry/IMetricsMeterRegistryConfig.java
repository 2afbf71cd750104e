package common.metrics.micrometer.registry;

import io.micrometer.core.instrument.step.StepRegistryConfig;

/**
 * Settings of the registry, its filter and its sender. The keys are the MetricsMeterConstants
 * keys, read under prefix().
 */
public interface IMetricsMeterRegistryConfig extends StepRegistryConfig {

    /**
     * The setting of the key, or null when it is not set.
     */
    String getString(String key);

    /**
     * A missing setting is false.
     */
    boolean getBoolean(String key);

    /**
     * The appid setting; MetricsMeterRegistryConfig returns null when it is not set.
     */
    String getAppId();
}
