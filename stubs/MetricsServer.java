/*
 * Stand-in for the metrics server that MetricMeterSender reports to; it is not the real server.
 * For each POST to /report it prints the appid header and the body it received, and answers 200.
 * Start it with: java stubs/MetricsServer.java [port]   (default 8088, as in metrics.properties)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MetricsServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/report", exchange -> {
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("report from appid " + exchange.getRequestHeaders().getFirst("appid") + ": " + body);
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in metrics server listening on " + server.getAddress());
    }
}
