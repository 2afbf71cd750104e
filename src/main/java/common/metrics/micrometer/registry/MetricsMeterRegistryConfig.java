package common.metrics.micrometer.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads each setting from the JVM system property of its full name (e.g. -Dmetrics.step=5s),
 * else from metrics.properties on the classpath, which is read once when the config is made.
 */
public class MetricsMeterRegistryConfig implements IMetricsMeterRegistryConfig {

    private final Properties properties = new Properties();

    public MetricsMeterRegistryConfig() {
        // A missing file is not an error; then each setting comes from system properties or is
        // null. A file that cannot be read fails construction.
        try (InputStream in = MetricsMeterRegistryConfig.class.getResourceAsStream("/metrics.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String prefix() {
        return MetricsMeterConstants.CONFIG_PREFIX;
    }

    @Override
    public String get(String key) {
        // A system property wins over the file, and is read on each call, so it may change after
        // construction.
        return System.getProperty(key, properties.getProperty(key));
    }

    @Override
    public String getString(String key) {
        // With prefix "metrics", key appid reads metrics.appid.
        return get(prefix() + "." + key);
    }

    @Override
    public boolean getBoolean(String key) {
        // Only "true", in any case, is true; "yes", "1" or an unset key give false.
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public String getAppId() {
        return getString(MetricsMeterConstants.CONFIG_APPID);
    }
}
