/*
 * Stand-in for the virt server that the command-line client (virtservercli) talks to; the real server
 * can't be had here. It serves HTTPS on localhost with a self-signed certificate made at start,
 * under /api/v1.2 and /api/v1.1, keeps its deployments, tags and audit log in memory and prints
 * one line for each call it gets. The certificate is kept in the PKCS12 store KEYSTORE (password
 * changeit) while the stand-in runs, for the client's -Djavax.net.ssl.trustStore.
 *
 * Start: java -cp stubs/target/classes:<jackson, not-yet-commons-ssl> stubs.virtserver.VirtServerStub PORT USER PASSWORD KEYSTORE
 */
package stubs.virtserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.ssl.OpenSSL;

public class VirtServerStub {

    private static final Pattern ROUTE = Pattern.compile("/api/v1\\.[12](/[^/?]+)(?:/([^/?]+))?(?:/([^/?]+))?(?:/([^/?]+))?");
    private static final int MAX_FAILED_LOGINS = 5;

    private final ObjectMapper mapper = new ObjectMapper();
    private final String user;
    private final String password;
    private final HttpsServer server;
    private final Map<String, ObjectNode> deployments = new LinkedHashMap<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final ArrayNode auditLog = mapper.createArrayNode();
    private int failedLogins;
    private int lastDeploymentId;

    public static void main(String[] args) throws Exception {
        VirtServerStub stub = new VirtServerStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Virt server stand-in on https://localhost:" + stub.getPort());
    }

    public VirtServerStub(int port, String user, String password, File keyStoreFile) throws Exception {
        this.user = user;
        this.password = password;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(keyStoreFile)));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext selfSignedContext(File keyStoreFile) throws Exception {
        char[] storePassword = "changeit".toCharArray();
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(storePassword), "-keypass", new String(storePassword))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make a certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            if (!route.matches()) {
                throw new StubError(404, "No such path");
            }
            answer = route(exchange, route.group(1), route.group(2), route.group(3), route.group(4));
        } catch (StubError e) {
            status = e.status;
            answer = mapper.createObjectNode().put("error", e.getMessage()).toString();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void authenticate(String authorization) {
        if (failedLogins >= MAX_FAILED_LOGINS) {
            throw new StubError(401, "The maximum number of login attempts has been reached. " +
                    "Please contact your VirtServer Administrator to immediately unlock your account.");
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization)) {
            failedLogins++;
            throw new StubError(401, "The username or password is incorrect. " +
                    "After 5 consecutive unsuccessful login attempts, your account will be locked");
        }
        failedLogins = 0;
    }

    private String route(HttpExchange exchange, String resource, String id, String sub, String subId) throws IOException {
        String call = exchange.getRequestMethod() + " " + resource + (id == null ? "" : "/{}") + (sub == null ? "" : "/" + sub) + (subId == null ? "" : "/{}");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (call) {
            case "GET /deployments":
                ArrayNode list = mapper.createArrayNode().addAll(deployments.values());
                return mapper.createObjectNode().set("deploymentSummaryList", list).toString();
            case "POST /deployments":
                return deploy(query.get("virtID"), body, exchange.getRequestHeaders().getFirst("projectPassword")).toString();
            case "PUT /deployments/{}":
                ObjectNode replaced = deployment(id);
                ObjectNode service = findService(body, exchange.getRequestHeaders().getFirst("projectPassword"), replaced.path("virtItem").path("virtID").asText());
                describe(replaced, service);
                audit("replace deployment", id);
                return replaced.toString();
            case "DELETE /deployments/{}":
                deployment(id);
                deployments.remove(id);
                audit("delete deployment", id);
                return "{}";
            case "POST /deployments/{}/start":
                start(id);
                return "{}";
            case "POST /deployments/{}/stop":
                virtItem(id).put("running", false);
                audit("stop deployment", id);
                return "{}";
            case "PUT /deployments/{}/metadata":
                updateMetadata(id, mapper.readTree(body));
                return "{}";
            case "POST /deployments/{}/tags":
                String assigned = tagName(body);
                knownTag(assigned);
                ArrayNode deploymentTags = virtItem(id).withArray("tags");
                deploymentTags.forEach(tag -> {
                    if (tag.path("name").asText().equals(assigned)) {
                        throw new StubError(409, "The tag is already assigned");
                    }
                });
                deploymentTags.addObject().put("name", assigned);
                audit("assign tag " + assigned, id);
                return "{}";
            case "DELETE /deployments/{}/tags/{}":
                knownTag(subId);
                if (!removeTag(virtItem(id), subId)) {
                    throw new StubError(404, "The tag is not assigned to this deployment");
                }
                audit("unassign tag " + subId, id);
                return "{}";
            case "GET /tags":
                return tagList(Boolean.parseBoolean(query.get("showUsage"))).toString();
            case "POST /tags":
                String created = tagName(body);
                if (!tags.add(created)) {
                    throw new StubError(409, "Tag " + created + " already exists");
                }
                audit("create tag", created);
                return "{}";
            case "PUT /tags/{}":
                renameTag(id, tagName(body));
                return "{}";
            case "DELETE /tags/{}":
                knownTag(id);
                tags.remove(id);
                deployments.values().forEach(deployment -> removeTag((ObjectNode) deployment.get("virtItem"), id));
                audit("delete tag", id);
                return "{}";
            case "GET /info/{}":
                if ("audit-log".equals(id)) {
                    return auditLog.toString();
                }
                // falls through
            default:
                throw new StubError(404, "No such path");
        }
    }

    private ObjectNode deploy(String virtId, byte[] zippedProject, String projectPassword) throws IOException {
        ObjectNode service = findService(zippedProject, projectPassword, virtId);
        String deploymentId = String.valueOf(++lastDeploymentId);
        ObjectNode deployment = mapper.createObjectNode().put("deploymentID", deploymentId);
        deployment.putObject("virtItem").put("virtID", virtId).put("running", false).putArray("tags");
        describe(deployment, service);
        deployments.put(deploymentId, deployment);
        audit("deploy", deploymentId);
        return deployment;
    }

    private void describe(ObjectNode deployment, ObjectNode service) {
        ObjectNode virtItem = (ObjectNode) deployment.get("virtItem");
        virtItem.put("title", service.path("name").asText());
        ObjectNode properties = virtItem.withObjectProperty("virtItemProperties").put("Path", service.path("path").asText(null));
        if (service.hasNonNull("port")) {
            properties.put("Port", service.get("port").asInt());
        }
        if (!properties.has("autoStart")) {
            properties.put("autoStart", false);
        }
    }

    /**
     * Finds the service whose id is virtId in the zipped project: in its plain XML, or, given the
     * project password, in its encrypted content.
     */
    private ObjectNode findService(byte[] zippedProject, String projectPassword, String virtId) throws IOException {
        String xml;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zippedProject))) {
            if (zip.getNextEntry() == null) {
                throw new StubError(400, "The project archive is empty");
            }
            xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder encrypted = new StringBuilder();
        ObjectNode service = findService(xml, virtId, encrypted);
        if (service == null && encrypted.length() > 0 && projectPassword != null) {
            try {
                byte[] decrypted = OpenSSL.decrypt("des3", URLDecoder.decode(projectPassword, "UTF-8").toCharArray(),
                        Base64.getDecoder().decode(encrypted.toString().trim()));
                service = findService(new String(decrypted, StandardCharsets.UTF_8), virtId, new StringBuilder());
            } catch (Exception e) {
                throw new StubError(400, "Unable to decrypt the project with the given password");
            }
        }
        if (service == null) {
            throw new StubError(400, "No virt with ID " + virtId + " in the project");
        }
        return service;
    }

    private ObjectNode findService(String xml, String virtId, StringBuilder encryptedContent) {
        try {
            XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(xml));
            ObjectNode found = null;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                if (!event.isStartElement()) {
                    continue;
                }
                StartElement element = event.asStartElement();
                String name = element.getName().getLocalPart();
                if (name.matches("(?i)restMockService|mockService|customMockService")) {
                    ObjectNode service = mapper.createObjectNode();
                    element.getAttributes().forEachRemaining(attribute -> service.put(attribute.getName().getLocalPart(), attribute.getValue()));
                    if (virtId.equals(service.path("id").asText())) {
                        found = service;
                    }
                } else if (name.equalsIgnoreCase("encryptedContent")) {
                    encryptedContent.append(reader.getElementText());
                }
            }
            return found;
        } catch (Exception e) {
            throw new StubError(400, "The project is not valid XML: " + e.getMessage());
        }
    }

    private void start(String id) {
        ObjectNode virtItem = virtItem(id);
        if (virtItem.path("running").asBoolean()) {
            throw new StubError(409, "The Virt is already running");
        }
        JsonNode port = virtItem.path("virtItemProperties").path("Port");
        for (ObjectNode other : deployments.values()) {
            JsonNode otherItem = other.get("virtItem");
            if (otherItem.path("running").asBoolean() && !port.isMissingNode() && port.equals(otherItem.path("virtItemProperties").path("Port"))) {
                throw new StubError(409, "Port " + port.asInt() + " is in use. Please choose another port.");
            }
        }
        virtItem.put("running", true);
        audit("start deployment", id);
    }

    private void updateMetadata(String id, JsonNode metadata) {
        ObjectNode properties = (ObjectNode) virtItem(id).get("virtItemProperties");
        if (metadata.has("port")) {
            int port = metadata.get("port").asInt();
            if (port < 1 || port > 65535) {
                throw new StubError(400, "Invalid port specified");
            }
            properties.put("Port", port);
        }
        if (metadata.has("autoStart")) {
            properties.put("autoStart", metadata.get("autoStart").asBoolean());
        }
        audit("update metadata " + metadata, id);
    }

    private ArrayNode tagList(boolean showUsage) {
        ArrayNode list = mapper.createArrayNode();
        for (String tag : tags) {
            ObjectNode entry = list.addObject().put("name", tag);
            if (showUsage) {
                entry.put("usage", deployments.values().stream()
                        .filter(deployment -> deployment.get("virtItem").get("tags").findValuesAsText("name").contains(tag)).count());
            }
        }
        return list;
    }

    private void renameTag(String oldName, String newName) {
        knownTag(oldName);
        if (tags.contains(newName)) {
            throw new StubError(409, "Tag " + newName + " already exists");
        }
        tags.remove(oldName);
        tags.add(newName);
        deployments.values().forEach(deployment -> deployment.get("virtItem").get("tags").forEach(tag -> {
            if (tag.get("name").asText().equals(oldName)) {
                ((ObjectNode) tag).put("name", newName);
            }
        }));
        audit("rename tag to " + newName, oldName);
    }

    private static boolean removeTag(ObjectNode virtItem, String tagName) {
        for (Iterator<JsonNode> tags = virtItem.withArray("tags").elements(); tags.hasNext(); ) {
            if (tags.next().path("name").asText().equals(tagName)) {
                tags.remove();
                return true;
            }
        }
        return false;
    }

    private String tagName(byte[] body) throws IOException {
        String name = mapper.readTree(body).path("name").asText("");
        if (name.isEmpty()) {
            throw new StubError(400, "A tag needs a name");
        }
        return name;
    }

    private void knownTag(String tagName) {
        if (!tags.contains(tagName)) {
            throw new StubError(404, "No tag " + tagName);
        }
    }

    private ObjectNode deployment(String id) {
        ObjectNode deployment = deployments.get(id);
        if (deployment == null) {
            throw new StubError(404, "No deployment " + id);
        }
        return deployment;
    }

    private ObjectNode virtItem(String id) {
        return (ObjectNode) deployment(id).get("virtItem");
    }

    private void audit(String action, String target) {
        auditLog.addObject().put("time", Instant.now().toString()).put("user", user).put("action", action).put("target", target);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static class StubError extends RuntimeException {
        private final int status;

        StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
