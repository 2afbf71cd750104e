/*
 * Builds one shared registry on the first getRegistry call; the holder's class initialization
 * makes that creation lazy and happen once.
 */
package common.metrics.micrometer.registry;

public class MetricsRegistryFactory {

    private static class MetricsMeterRegistryHolder {
        private final static MetricsMeterRegistry INSTANCE = new MetricsMeterRegistry(new MetricsMeterRegistryConfig());
    }

    public static MetricsMeterRegistry getRegistry() {
        return MetricsMeterRegistryHolder.INSTANCE;
    }
}
