/*
 * String keys for the registry's settings: name and tag filter lists, switches for the JVM and
 * processor meters, and server, application and output options.
 */
package common.metrics.micrometer.registry;

public class MetricsMeterConstants {

    public static final String CONFIG_PREFIX                 = "metrics";
    public static final String CONFIG_FILTER_ALLOW_NAMES     = "filter.names.allow";
    public static final String CONFIG_FILTER_DENY_NAMES      = "filter.names.deny";
    public static final String CONFIG_FILTER_ALLOW_TAGS      = "filter.tags.allow";
    public static final String CONFIG_FILTER_DENY_TAGS       = "filter.tags.deny";

    /**
     * The registry reads each of these four switches with getBoolean once, when it is built, to
     * decide whether to bind one group of system meters; pretty.print is read on every publish.
     */
    public static final String CONFIG_ENABLE_JVM_MEMORY      = "jvm.memory.enable";
    public static final String CONFIG_ENABLE_JVM_GC          = "jvm.gc.enable";
    public static final String CONFIG_ENABLE_JVM_THREAD      = "jvm.thread.enable";
    public static final String CONFIG_ENABLE_PROCESSOR       = "processor.enable";
    public static final String CONFIG_SERVER_HOST            = "server.host";
    public static final String CONFIG_APPID                  = "appid";
    public static final String CONFIG_APPKEY                 = "appkey";
    public static final String CONFIG_PRETTY_PRINT           = "pretty.print";
}
