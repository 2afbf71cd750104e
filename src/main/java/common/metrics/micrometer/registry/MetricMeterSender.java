/*
 * Turns a batch of meters into MetricsPoint rows, serializes them with Gson into one UTF-8 JSON
 * array and POSTs it to the report path of the configured server host. The appid and appkey
 * settings go along as request headers. The sender holds only the config, so each sendReport call
 * opens its own connection. Non-2xx answers and I/O errors end in a warning, and the caller sees
 * no exception.
 */
package common.metrics.micrometer.registry;

import com.google.gson.Gson;

import io.micrometer.core.instrument.Meter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Posts meters as one JSON array of MetricsPoint rows to http://server.host/report, with the appid
 * and appkey headers. A failure is logged as a warning, never thrown.
 */
public class MetricMeterSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricMeterSender.class);
    private static final Gson   GSON   = new Gson();

    private IMetricsMeterRegistryConfig config;

    public MetricMeterSender(IMetricsMeterRegistryConfig config) {
        this.config = config;
    }

    public void sendReport(List<Meter> meters) {
        // An empty batch sends no request at all, so the server never receives an empty array.
        if (meters.isEmpty()) {
            return;
        }
        List<MetricsPoint> points = meters.stream().map(MetricsPoint::valueOf).collect(Collectors.toList());
        byte[] body = GSON.toJson(points).getBytes(StandardCharsets.UTF_8);
        String url = "http://" + config.getString(MetricsMeterConstants.CONFIG_SERVER_HOST) + "/report";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("appid", config.getString(MetricsMeterConstants.CONFIG_APPID));
            connection.setRequestProperty("appkey", config.getString(MetricsMeterConstants.CONFIG_APPKEY));
            // Closing the body stream before asking for the response code finishes the request
            // body; the status is then read from the server's answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx code counts as success; a 500, for example, is only logged.
            if (code < 200 || code > 299) {
                LOGGER.warn("Metrics report to {} answered {}", url, code);
            }
        } catch (IOException e) {
            // A refused connection, an unreachable host or a malformed URL (MalformedURLException
            // is an IOException) all end here, and only the exception text is logged.
            LOGGER.warn("Metrics report to {} failed: {}", url, e.toString());
        }
    }
}
