/*
 * Stand-in for the purchase-log report server (no such server can be had here): takes the reports
 * LogReporter posts on loopback, prints each with its fields, and answers 200 with a short JSON that
 * counts the reports taken. Start: java stubs/server/ReportServer.java [port], 8765 by default.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer {

    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> fields = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            int count = reports.size() + 1;
            System.out.println("report " + count + " " + exchange.getRequestURI() + ":");
            fields.forEach((key, value) -> System.out.println("  " + key + " = " + value));
            byte[] answer = ("{\"code\":0,\"reports\":" + count + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            // kept once answered, so that a caller who sees it may stop the server
            reports.add(fields);
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReportServer reportServer = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("report server on http://127.0.0.1:" + reportServer.getPort() + "/report");
    }
}
