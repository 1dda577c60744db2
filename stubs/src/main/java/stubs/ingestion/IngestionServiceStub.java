/*
 * Stand-in for the ingestion service that the crawler library (agatha-crawlers) talks to; the real
 * service can't be had here. It serves the /api/crawler/... calls of IngestionApiRestImpl over
 * HTTP on localhost, keeps its queue, dead-letter list, pushed data, probes and logs in memory and
 * prints one line for each call it gets.
 *
 * Start: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubs.ingestion.IngestionServiceStub PORT SEED_FILE
 *
 * The seed file holds the credentials package of each data source, the runtime configuration of
 * each plug-in and the first work messages:
 * {"credentials": {"DATA_SOURCE_ID": {...}}, "runtimeConfig": {"PLUGIN_ID": {"throttleFactor": 1.0}},
 *  "messages": [{"tenantId": ..., "pluginId": ..., "networkId": ..., "dataSourceId": ..., "messages": [{...}]}]}
 */
package stubs.ingestion;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IngestionServiceStub {

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final JsonNode credentials;
    private final JsonNode runtimeConfig;
    private final List<ObjectNode> queue = new ArrayList<>();
    private final Map<String, ObjectNode> handedOut = new LinkedHashMap<>();
    private final List<ObjectNode> deadLetters = new ArrayList<>();
    private final Map<String, ObjectNode> artefacts = new LinkedHashMap<>();
    private final List<JsonNode> probes = new ArrayList<>();
    private final List<JsonNode> logs = new ArrayList<>();
    private int lastMessageId;

    public static void main(String[] args) throws Exception {
        IngestionServiceStub stub = new IngestionServiceStub(Integer.parseInt(args[0]), new ObjectMapper().readTree(new File(args[1])));
        System.out.println("Ingestion service stand-in on http://localhost:" + stub.getPort());
    }

    public IngestionServiceStub(int port, JsonNode seed) throws IOException {
        credentials = seed.path("credentials");
        runtimeConfig = seed.path("runtimeConfig");
        seed.path("messages").forEach(push -> queue(push, queue));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/crawler/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Messages waiting to be handed out: tenantId, pluginId, networkId, dataSourceId and message. */
    public synchronized List<ObjectNode> getQueue() {
        return new ArrayList<>(queue);
    }

    /** Messages handed out and not acknowledged yet, by message id. */
    public synchronized Map<String, ObjectNode> getHandedOut() {
        return new LinkedHashMap<>(handedOut);
    }

    public synchronized List<ObjectNode> getDeadLetters() {
        return new ArrayList<>(deadLetters);
    }

    /** Pushed artefacts by tenant/type/plugin/data source/artefact: version, data and raw content. */
    public synchronized Map<String, ObjectNode> getArtefacts() {
        return new LinkedHashMap<>(artefacts);
    }

    public synchronized List<JsonNode> getProbes() {
        return new ArrayList<>(probes);
    }

    public synchronized List<JsonNode> getLogs() {
        return new ArrayList<>(logs);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/crawler/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonNode answer;
        try {
            answer = answer(call, body);
        } catch (Exception e) {
            status = e instanceof IllegalArgumentException ? 404 : 400;
            answer = mapper.createObjectNode().put("error", String.valueOf(e.getMessage()));
            System.out.println(call + ": " + status + " " + e.getMessage());
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonNode answer(String call, byte[] body) throws IOException {
        JsonParser parser = mapper.createParser(body);
        JsonNode request = mapper.readTree(parser);
        switch (call) {
            case "pull-um-messages":
                return pull(request);
            case "push-um-messages":
                boolean dlq = request.path("dlq").asBoolean();
                queue(request, dlq ? deadLetters : queue);
                System.out.println(call + ": " + request.path("messages").size() + " message(s) of " + request.path("dataSourceId").asText()
                        + (dlq ? " to the dead-letter list" : " queued") + ", failures " + request.path("messages").findValuesAsText("failures"));
                return mapper.createObjectNode();
            case "ack-um-messages":
                request.path("messageIds").forEach(id -> handedOut.remove(id.asText()));
                System.out.println(call + ": acknowledged " + request.path("messageIds"));
                return mapper.createObjectNode();
            case "push-um-data-with-streaming":
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                parser.releaseBuffered(content);
                return pushData(request, content.toString(StandardCharsets.UTF_8.name()));
            case "check-which-um-artefacts-are-known":
                ArrayNode known = mapper.createArrayNode();
                request.path("artefacts").forEach(artefact -> known.addObject()
                        .put("artefactId", artefact.path("artefactId").asText())
                        .put("isKnown", isKnown(String.join("/", request.path("tenantId").asText(), request.path("dataSourceType").asText(),
                                request.path("pluginId").asText(), request.path("dataSourceId").asText(), artefact.path("artefactId").asText()),
                                artefact.path("version").asText(null))));
                System.out.println(call + ": " + known);
                return mapper.createObjectNode().set("artefacts", known);
            case "push-probe-um-status":
                probes.add(request);
                System.out.println(call + ": probe " + request.path("probeId").asText() + " of " + request.path("dataSourceId").asText()
                        + ": " + request.path("probeStatus").path("results"));
                return mapper.createObjectNode();
            case "report-crawler-log":
                logs.add(request);
                String line = request.path("logContent").asText();
                System.out.println(call + ": " + request.path("logLevel").asText() + " " + (line.length() > 200 ? line.substring(0, 200) + "..." : line));
                return mapper.createObjectNode();
            case "resources/metrics":
                System.out.println(call + ": " + request);
                JsonNode config = runtimeConfig.path(request.path("pluginId").asText());
                return config.isObject() ? config : mapper.createObjectNode();
            default:
                throw new IllegalArgumentException("No such call: " + call);
        }
    }

    private JsonNode pull(JsonNode request) {
        ArrayNode messages = mapper.createArrayNode();
        for (Iterator<ObjectNode> waiting = queue.iterator(); waiting.hasNext() && messages.size() < request.path("n").asInt(1); ) {
            ObjectNode entry = waiting.next();
            JsonNode delayUntil = entry.path("message").path("metadata").path("delayUntil");
            if (!entry.path("tenantId").equals(request.path("tenantId")) || !entry.path("pluginId").equals(request.path("pluginId"))
                    || !entry.path("networkId").equals(request.path("networkId")) || delayUntil.asLong() > System.currentTimeMillis()) {
                continue;
            }
            waiting.remove();
            String messageId = "message-" + ++lastMessageId;
            handedOut.put(messageId, entry);
            ObjectNode handed = messages.addObject().put("messageId", messageId).put("tenantId", entry.path("tenantId").asText())
                    .put("dataSourceId", entry.path("dataSourceId").asText());
            handed.set("message", entry.get("message"));
            handed.set("credentials", credentials.get(entry.path("dataSourceId").asText()));
            System.out.println("pull-um-messages: handed out " + messageId + " of " + entry.path("dataSourceId").asText()
                    + (handed.get("credentials").isNull() ? " without credentials" : ""));
        }
        return mapper.createObjectNode().set("messages", messages);
    }

    private void queue(JsonNode push, List<ObjectNode> into) {
        push.path("messages").forEach(message -> {
            ObjectNode entry = mapper.createObjectNode();
            for (String field : new String[]{"tenantId", "pluginId", "networkId", "dataSourceId"}) {
                entry.set(field, push.get(field));
            }
            entry.set("message", message);
            into.add(entry);
        });
    }

    /**
     * Stores each artefact of the tenant / type / plug-in / data source / artefact map that comes
     * with data or raw content; a push with neither only asks. Known means stored at that version.
     */
    private JsonNode pushData(JsonNode request, String content) {
        boolean known = true;
        List<String> pushed = new ArrayList<>();
        for (Map.Entry<String, JsonNode> leaf : leaves(request, "", 5).entrySet()) {
            String version = leaf.getValue().path("dedupeData").path("version").asText(null);
            known &= isKnown(leaf.getKey(), version);
            if (leaf.getValue().has("data") || !content.isEmpty()) {
                ObjectNode artefact = mapper.createObjectNode().put("version", version).put("content", content);
                artefact.set("data", leaf.getValue().get("data"));
                artefacts.put(leaf.getKey(), artefact);
                pushed.add(leaf.getKey());
            }
        }
        System.out.println("push-um-data-with-streaming: " + (pushed.isEmpty() ? "asked only" : "stored " + pushed
                + (content.isEmpty() ? "" : " with " + content.length() + " characters of content")) + ", known " + known);
        return mapper.createObjectNode().put("known", known);
    }

    private Map<String, JsonNode> leaves(JsonNode node, String path, int depth) {
        Map<String, JsonNode> leaves = new LinkedHashMap<>();
        node.fields().forEachRemaining(field -> {
            String key = path.isEmpty() ? field.getKey() : path + "/" + field.getKey();
            if (depth == 1) {
                leaves.put(key, field.getValue());
            } else {
                leaves.putAll(leaves(field.getValue(), key, depth - 1));
            }
        });
        return leaves;
    }

    private boolean isKnown(String key, String version) {
        ObjectNode stored = artefacts.get(key);
        return stored != null && Objects.equals(stored.path("version").asText(null), version);
    }
}
