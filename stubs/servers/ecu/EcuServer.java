/*
 * Stand-in for the machine's controller (the ECU), which can't be had here. It listens on
 * 127.0.0.1, takes the target rate that the work screens post as {"targetRate":"12.5"}, prints
 * each one, and answers a GET with a plain page showing the last one (the machine page).
 *
 * Run: java stubs/servers/ecu/EcuServer.java PORT
 */
package ecu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcuServer {

    public static void main(String[] args) throws IOException {
        EcuServer ecu = new EcuServer(Integer.parseInt(args[0]));
        System.out.println("ECU stand-in on http://127.0.0.1:" + ecu.port());
    }

    private static final Pattern TARGET_RATE = Pattern.compile("\"targetRate\"\\s*:\\s*\"([^\"<>&]*)\"");

    /** Every target rate received, oldest first. */
    public final List<String> targetRates = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EcuServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher rate = TARGET_RATE.matcher(body);
            if (!rate.find()) {
                send(exchange, 400, "text/plain", "no targetRate in " + body + "\n");
                return;
            }
            targetRates.add(rate.group(1));
            System.out.println("ECU target rate: " + rate.group(1));
            send(exchange, 200, "application/json", "{\"targetRate\":\"" + rate.group(1) + "\"}");
        } else {
            String last = targetRates.isEmpty() ? "none yet" : targetRates.get(targetRates.size() - 1);
            send(exchange, 200, "text/html", "<html><body><h1>Machine controller</h1>"
                    + "<p>Target rate: " + last + "</p></body></html>");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
