package common.metrics.micrometer.registry;

import io.micrometer.core.instrument.Metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: records a few meters through Metrics, waits past a step, then closes the
 * registry, so that its table is logged and its report sent. Run it as the README says.
 */
public class MetricsExample {

    public static void main(String[] args) throws InterruptedException {
        // The factory's registry is joined to Metrics, so the Metrics calls below are recorded in
        // it.
        MetricsMeterRegistry registry = MetricsRegistryFactory.getRegistry();

        Metrics.counter("shop.sold", "item", "apple").increment(3);
        Metrics.counter("shop.sold", "item", "pear").increment();
        Metrics.timer("shop.call", "apiName", "checkout").record(120, TimeUnit.MILLISECONDS);
        Metrics.timer("shop.call", "apiName", "search").record(15, TimeUnit.MILLISECONDS);
        // Micrometer gauges hold their object weakly; keeping cart referenced until the end keeps
        // the gauge readable.
        List<String> cart = Metrics.gauge("shop.cart", new ArrayList<>(Arrays.asList("apple", "pear")), List::size);

        // One step plus a second, so at least one step ends before close.
        Thread.sleep(new MetricsMeterRegistryConfig().step().toMillis() + 1000);
        registry.close();
        System.out.println("Example done; the cart held " + cart.size() + " items.");
    }
}
