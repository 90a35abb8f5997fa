// Stand-in for the SDK's backend servers, which cannot be had here: the request endpoint
// (POST /i: events, sessions, tokens, crashes), the custom-channel tracker
// (GET /api/sdk/track/clicked|delivered?token=) and the log server (POST /loki/api/v1/push).
// It answers 200 to every request, records each one in memory and prints it.
// Run: java stubs/server/TrackServer.java 8080
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackServer {
    static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                body = URLDecoder.decode(body, StandardCharsets.UTF_8);
            }
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
            received.add(line);
            System.out.println("[server #" + received.size() + "] " + line);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("[server] listening on 127.0.0.1:" + port);
    }
}
