/*
 * Stand-in for the outside data sources that crawlers fetch; they can't be had here. It serves the
 * files of a folder over HTTP on localhost, only to requests whose Authorization header matches one
 * of its credentials, answers 429 to a credential that has made more than MAX_REQUESTS requests in
 * the last WINDOW_SECONDS seconds, and prints one line for each call it gets.
 *
 * Start: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubs.datasource.DataSourceStub PORT FOLDER MAX_REQUESTS WINDOW_SECONDS CREDENTIAL...
 * where each CREDENTIAL is user:password (basic) or a token (bearer).
 */
package stubs.datasource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataSourceStub {

    private final HttpServer server;
    private final Path folder;
    private final int maxRequests;
    private final long windowMs;
    private final Map<String, Deque<Long>> requestTimes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        DataSourceStub stub = new DataSourceStub(Integer.parseInt(args[0]), new File(args[1]).toPath(), Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), Arrays.copyOfRange(args, 4, args.length));
        System.out.println("Data source stand-in on http://localhost:" + stub.getPort());
    }

    public DataSourceStub(int port, Path folder, int maxRequests, int windowSeconds, String... credentials) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.maxRequests = maxRequests;
        this.windowMs = windowSeconds * 1000L;
        for (String credential : credentials) {
            requestTimes.put(credential.contains(":")
                    ? "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8))
                    : "Bearer " + credential, new ArrayDeque<>());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Deque<Long> times = requestTimes.get(exchange.getRequestHeaders().getFirst("Authorization"));
        Path file = folder.resolve("." + exchange.getRequestURI().getPath()).normalize();
        long now = System.currentTimeMillis();
        int status;
        byte[] body = new byte[0];
        if (times == null) {
            status = 401;
        } else {
            while (!times.isEmpty() && times.peekFirst() <= now - windowMs) {
                times.removeFirst();
            }
            if (times.size() >= maxRequests) {
                status = 429;
            } else if (!file.startsWith(folder) || !Files.exists(file)) {
                times.addLast(now);
                status = 404;
            } else {
                times.addLast(now);
                status = 200;
                body = Files.isDirectory(file) ? listing(file) : Files.readAllBytes(file);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] listing(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8);
        }
    }
}
