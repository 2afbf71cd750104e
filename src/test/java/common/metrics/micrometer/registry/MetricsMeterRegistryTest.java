/*
 * Each test sets its settings as metrics.* system properties and builds a registry on a mock
 * clock, so that time moves only when a test advances it. The tests then check what the registry
 * exposes: the factory singleton and its common tags, filtering, binder switches, the logged
 * table, the MetricsPoint rows and the HTTP report. tearDown undoes the registry, the global
 * Metrics state, the properties and the locale. This keeps the tests independent of one another,
 * because the config reads system properties before the properties file.
 */
package common.metrics.micrometer.registry;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import common.base.tools.sys.SystemTools;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.MockClock;
import io.micrometer.core.instrument.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registry's jobs, through MetricsMeterRegistry built from MetricsMeterRegistryConfig with the
 * settings given as system properties.
 */
class MetricsMeterRegistryTest {

    /**
     * The registry reads time from this clock, so the step in which values were recorded ends only
     * when a test calls add.
     */
    private final MockClock clock  = new MockClock();
    /**
     * The default locale is saved here because one test switches to GERMANY and tearDown has to
     * restore it.
     */
    private final Locale    locale = Locale.getDefault();
    /**
     * The expected host tag and host column are resolved the same way the registry is expected to
     * resolve them.
     */
    private final String    host   = SystemTools.getHostname();
    private MetricsMeterRegistry registry;

    /**
     * Builds the registry from "key=value" settings; the binders are off unless a setting turns
     * one on.
     */
    private void registry(String... settings) {
        // The four binder switches come first, so a later setting with the same key, such as
        // jvm.memory.enable=true, overwrites them. Splitting with a limit of 2 keeps any '=' that
        // appears inside a value.
        Stream.concat(Stream.of("jvm.memory.enable=false", "jvm.gc.enable=false", "jvm.thread.enable=false",
                "processor.enable=false"), Stream.of(settings)).map(s -> s.split("=", 2))
                .forEach(kv -> System.setProperty("metrics." + kv[0], kv[1]));
        // The config is built only after the properties are set, since get reads
        // System.getProperty each time it is called.
        registry = new MetricsMeterRegistry(new MetricsMeterRegistryConfig(), clock);
    }

    private List<String> meterNames() {
        return registry.getMeters().stream().map(m -> m.getId().getName()).sorted().collect(Collectors.toList());
    }

    @AfterEach
    void tearDown() {
        // Clearing the meters first means close has nothing left to work on.
        registry.clear();
        registry.close();
        // The factory test joined the registry to Metrics, and global meters would otherwise carry
        // over into later tests.
        Metrics.removeRegistry(registry);
        Metrics.globalRegistry.clear();
        // Without this, settings such as filter lists or server.host would still apply to the next
        // test's config.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("metrics."))
                .forEach(System::clearProperty);
        Locale.setDefault(locale);
    }

    @Test
    void factoryBuildsOneRegistryJoinedToMetrics() {
        System.setProperty("metrics.appid", "factory-app");
        registry = MetricsRegistryFactory.getRegistry();
        // A second call must return the same instance, so the factory keeps a single registry.
        assertSame(registry, MetricsRegistryFactory.getRegistry());
        assertTrue(Metrics.globalRegistry.getRegistries().contains(registry));

        // The counter is created through the global Metrics and must land in the joined registry,
        // carrying the appId and host common tags.
        Metrics.counter("factory.calls").increment();
        Meter.Id id = registry.get("factory.calls").counter().getId();
        assertEquals("factory-app", id.getTag("appId"));
        assertEquals(host, id.getTag("host"));
    }

    @Test
    void filterAllowsAndDeniesByNameAndTag() {
        // Tracing the expected result: app.kept and extra.kept pass every rule. app.secret hits
        // the deny name, app.test hits the deny tag env:test, app.web fails the team:core allow
        // tag, and other.core fails both name prefixes.
        registry("filter.names.allow=app, extra", "filter.names.deny=app.secret",
                "filter.tags.allow=team:core", "filter.tags.deny=env:test");
        registry.counter("app.kept", "team", "core");
        registry.counter("extra.kept", "team", "core");
        registry.counter("app.secret", "team", "core");
        registry.counter("app.web", "team", "web");
        registry.counter("other.core", "team", "core");
        registry.counter("app.test", "team", "core", "env", "test");
        assertEquals(Arrays.asList("app.kept", "extra.kept"), meterNames());
    }

    @Test
    void bindersFollowTheirSwitches() {
        registry("jvm.memory.enable=true");
        assertTrue(meterNames().stream().anyMatch(n -> n.startsWith("jvm.memory.")));
        // With only memory turned on, every meter present comes from that binder, and each one is
        // tagged category=system.
        assertTrue(registry.getMeters().stream().allMatch(m -> "system".equals(m.getId().getTag("category"))));
        assertTrue(meterNames().stream().noneMatch(n -> n.startsWith("jvm.threads.") || n.startsWith("jvm.gc.")
                || n.startsWith("system.cpu.")));
    }

    private static List<String> cells(String table) {
        // Lines are split on any line break, then trimmed and their runs of spaces collapsed, so
        // plain and padded tables compare equal.
        return Arrays.stream(table.split("\\R")).map(l -> l.trim().replaceAll(" +", " ")).collect(Collectors.toList());
    }

    @Test
    void formatLogsEveryMeterAsATable() {
        registry("appid=shop");
        registry.counter("shop.sold", "item", "apple").increment(3);
        registry.timer("shop.call", "apiName", "checkout").record(120, TimeUnit.MILLISECONDS);
        // Advancing a minute ends the step, so the rows show the recorded count of 3 rather than
        // values from an unfinished step.
        clock.add(1, TimeUnit.MINUTES);

        String plain = MetricsMeterFormat.formatMeters(registry.getMeters(), false);
        List<String> lines = cells(plain);
        // The table starts with a line separator, so four lines come out: an empty one, the header
        // and one row per meter.
        assertEquals(4, lines.size());
        assertEquals("", lines.get(0));
        assertEquals("appid | host | type | name | item | count | avg | max | tags | values", lines.get(1));
        assertTrue(lines.contains("shop | " + host + " | COUNTER | shop.sold | apple | 3 | - | - | - | -"));
        assertTrue(lines.contains("shop | " + host + " | TIMER | shop.call | checkout | 1 | 120 | 120 | - | -"));

        String pretty = MetricsMeterFormat.formatMeters(registry.getMeters(), true);
        assertEquals(lines, cells(pretty));
        // Every character except '|' is blanked in each line after the empty one, so the lines
        // collapse to a single distinct shape only when padding aligns all separators in the same
        // columns.
        assertEquals(1, Arrays.stream(pretty.split("\\R")).skip(1).map(l -> l.replaceAll("[^|]", " ")).distinct().count());
        // An empty list returns an empty string and logs nothing.
        assertEquals("", MetricsMeterFormat.formatMeters(Collections.emptyList(), true));
    }

    @Test
    void pointTurnsEachKindOfMeterIntoARow() {
        // With GERMANY the decimal separator would be a comma, but "20.5" is still expected
        // because values are formatted with Locale.ROOT.
        Locale.setDefault(Locale.GERMANY);
        registry();
        Timer timer = registry.timer("timer", "item", "cart", "apiName", "checkout", "zone", "eu");
        timer.record(10, TimeUnit.MILLISECONDS);
        timer.record(31, TimeUnit.MILLISECONDS);
        registry.more().longTaskTimer("task").start();
        Gauge.builder("gauge", () -> 2).register(registry);
        Counter counter = registry.counter("counter");
        counter.increment(3);
        DistributionSummary summary = registry.summary("summary");
        summary.record(4);
        summary.record(0.333);
        clock.add(1, TimeUnit.MINUTES);

        MetricsPoint point = MetricsPoint.valueOf(timer);
        // The average is (10 + 31) / 2 = 20.5. The item column holds the apiName value checkout
        // rather than the item tag cart, and only the leftover zone tag is listed, with a trailing
        // space.
        assertEquals(Arrays.asList("TIMER", "checkout", "2", "31", "20.5", "zone:eu "),
                Arrays.asList(point.getType(), point.getItem(), point.getCount(), point.getMax(), point.getAvg(), point.getTagsStr()));
        point = MetricsPoint.valueOf(registry.get("task").longTaskTimer());
        // The task was started before the clock moved one minute, so one active task shows 60000
        // ms as both max and average.
        assertEquals(Arrays.asList("1", "60000", "60000"), Arrays.asList(point.getCount(), point.getMax(), point.getAvg()));
        point = MetricsPoint.valueOf(registry.get("gauge").gauge());
        // A gauge has no count and no extra tags, shown as "-", and its value 2 appears in the avg
        // column.
        assertEquals(Arrays.asList("-", "2", "-"), Arrays.asList(point.getCount(), point.getAvg(), point.getTagsStr()));
        assertEquals("3", MetricsPoint.valueOf(counter).getCount());
        point = MetricsPoint.valueOf(summary);
        // The summary total is 4 + 0.333 = 4.333, which is shown as 4.33 after rounding to two
        // decimals.
        assertEquals(Arrays.asList("2", "4", "total:4.33 "), Arrays.asList(point.getCount(), point.getMax(), point.getValuesStr()));
    }

    @Test
    void publishSendsTheMetersToTheServer() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        AtomicInteger status = new AtomicInteger(200);
        // Port 0 lets the system choose a free loopback port, which is then read back into
        // server.host.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            received.add(headers.getFirst("appid") + " " + headers.getFirst("appkey") + " " + headers.getFirst("Content-Type")
                    + " " + new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // Length -1 answers with no body, using whatever status the test has set.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        registry("appid=shop", "appkey=secret", "server.host=localhost:" + server.getAddress().getPort());
        registry.counter("shop.sold", "item", "apple").increment(3);
        registry.timer("shop.call").record(120, TimeUnit.MILLISECONDS);
        clock.add(1, TimeUnit.MINUTES);
        registry.publish();

        String[] request = received.remove().split(" ", 4);
        assertEquals(Arrays.asList("shop", "secret", "application/json"), Arrays.asList(request).subList(0, 3));
        List<String> rows = new ArrayList<>();
        for (JsonElement row : JsonParser.parseString(request[3]).getAsJsonArray()) {
            JsonObject point = row.getAsJsonObject();
            rows.add(point.get("appid").getAsString() + " " + point.get("host").getAsString() + " " + point.get("name").getAsString());
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("shop " + host + " shop.call", "shop " + host + " shop.sold"), rows);
        // Publishing sends the meters but keeps them in the registry.
        assertEquals(Arrays.asList("shop.call", "shop.sold"), meterNames());

        // A server error and a server that is gone are logged, not thrown.
        status.set(500);
        registry.counter("shop.sold").increment();
        registry.publish();
        // The earlier request was already removed from the queue, so this single entry is the one
        // answered with 500, and publish still returned normally.
        assertEquals(1, received.size());
        server.stop(0);
        registry.counter("shop.sold").increment();
        // With the server stopped, the connection fails; the test passes as long as this call does
        // not throw.
        registry.publish();
    }
}
