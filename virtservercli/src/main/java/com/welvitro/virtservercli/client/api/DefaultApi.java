/*
 * Maps each deployment and tag operation to one path and HTTP method under the client's base path,
 * and sends it through call. Ids and tag names are joined into the path as they are, and Tag or
 * Metadata bodies are written as JSON by the client's Gson. call asks for basic auth and drops the
 * body of a successful answer, so these methods return nothing; a non-2xx answer or a failed
 * connection reaches the caller as ApiException.
 */
package com.welvitro.virtservercli.client.api;

import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.model.Metadata;
import com.welvitro.virtservercli.client.model.Tag;

import java.util.HashMap;

/**
 * Calls on deployments and tags. Each goes through getApiClient(), so a subclass that keeps its
 * own client sends them through that one.
 */
public class DefaultApi {

    private ApiClient apiClient;

    /**
     * Uses the shared client from Configuration, so a base path or credentials set there apply
     * here.
     */
    public DefaultApi() {
        this(Configuration.getDefaultApiClient());
    }

    public DefaultApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void startVirt(String deploymentId) throws ApiException {
        // No body is given; buildCall sends an empty one because POST needs a body.
        call("/deployments/" + deploymentId + "/start", "POST", null);
    }

    public void stopVirt(String deploymentId) throws ApiException {
        call("/deployments/" + deploymentId + "/stop", "POST", null);
    }

    public void deleteDeployment(String deploymentId) throws ApiException {
        call("/deployments/" + deploymentId, "DELETE", null);
    }

    public void updateDeploymentMetadata(String deploymentId, Metadata metadata) throws ApiException {
        // Only the Metadata fields that are set are sent, e.g. a port of 8081 alone gives
        // {"port":8081}.
        call("/deployments/" + deploymentId + "/metadata", "PUT", metadata);
    }

    public void createTag(Tag tag) throws ApiException {
        call("/tags", "POST", tag);
    }

    public void deleteTag(String tagName) throws ApiException {
        call("/tags/" + tagName, "DELETE", null);
    }

    public void updateTag(String tagName, Tag tag) throws ApiException {
        call("/tags/" + tagName, "PUT", tag);
    }

    public void assignTag(String deploymentId, Tag tag) throws ApiException {
        call("/deployments/" + deploymentId + "/tags", "POST", tag);
    }

    public void unassignTag(String deploymentId, String tagName) throws ApiException {
        call("/deployments/" + deploymentId + "/tags/" + tagName, "DELETE", null);
    }

    private void call(String path, String method, Object body) throws ApiException {
        ApiClient client = getApiClient();
        // Sends no query pairs and an empty header map, because buildCall needs a non-null map.
        // Naming "basicAuth" adds the Authorization header once both username and password are
        // set. The null return type leaves the response data null.
        client.execute(client.buildCall(path, method, null, body, new HashMap<>(), null, new String[]{"basicAuth"}, null), null);
    }
}
