/*
 * Deploys virts to a server REST API. deploy reads the virt ID from the project file, then either
 * replaces an existing deployment or creates a new one. Both paths stop the virt, apply port and
 * autoStart metadata and start it again, all through the one shared apiClient. Each request is put
 * together with buildCall using the basicAuth scheme and run for a String body, which Gson then
 * parses. setEndpoint and setBasicAuth set the base path and the credentials on that same client,
 * and every later request uses them.
 */
package com.welvitro.virtservercli.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvitro.virtservercli.DeploymentException;
import com.welvitro.virtservercli.VirtAlreadyExistsException;
import com.welvitro.virtservercli.VirtDeployment;
import com.welvitro.virtservercli.VirtNotFoundException;
import com.welvitro.virtservercli.VirtServerAuthException;
import com.welvitro.virtservercli.client.ApiClient;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.ApiResponse;
import com.welvitro.virtservercli.client.Configuration;
import com.welvitro.virtservercli.client.Pair;
import com.welvitro.virtservercli.client.model.Metadata;
import com.welvitro.virtservercli.gson.AuditLogEntry;
import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.DeploymentsInformation;
import com.welvitro.virtservercli.gson.TagsSummary;
import com.welvitro.virtservercli.xml.ProjectFileUtils;
import com.squareup.okhttp.Call;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;

public class VirtServerApi extends DefaultApi {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String DEPLOYMENT_CONTENT_TYPE = "application/ready-api-project-zip";

    /**
     * Names the authentication scheme that every request built in this class is created with, so
     * each call uses the credentials set by setBasicAuth.
     */
    private final String[] authNames = new String[]{"basicAuth"};
    /**
     * Used by every request method; setApiClient replaces it, so calls made after that go through
     * the new client.
     */
    private ApiClient apiClient;

    public VirtServerApi() {
        this(Configuration.getDefaultApiClient());
    }

    public VirtServerApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public ApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Resolves the virt ID by virt name and project password, then chooses replace or a fresh
     * deploy from isReplace(). The catch for FileNotFoundException has to come before the
     * IOException catch because it is a subclass of IOException; it passes through unchanged, and
     * other IOExceptions are wrapped in a RuntimeException.
     */
    public DeploymentResult deploy(VirtDeployment virtDeployment) throws
            DeploymentException, VirtServerAuthException, VirtAlreadyExistsException, FileNotFoundException,
            XMLStreamException, VirtNotFoundException {
        //Find Virt ID
        String virtId;
        try {
            virtId = ProjectFileUtils.findVirtIdForDeployment(virtDeployment.getProjectFile(),
                    virtDeployment.getVirtName(), virtDeployment.getProjectPassword());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException("Unexpected IOException while finding virt ID", e);
        }

        // An empty string from the lookup is treated as the virt name not being present in the
        // project file.
        if (virtId.equals("")) {
            throw new VirtNotFoundException("Could not find specified virt name in project file");
        }

        if (virtDeployment.isReplace()) {
            return replaceVirt(virtDeployment, virtId);
        } else {
            return deployVirt(virtDeployment, virtId);
        }
    }

    /**
     * With no deployment yet holding this virt, this falls back to a fresh deploy. Otherwise it
     * uploads the new project over the existing deployment with PUT and keeps the same deployment
     * ID. deploymentId is declared outside the try so that a DeploymentException raised after the
     * lookup carries the ID of the deployment being changed.
     */
    private DeploymentResult replaceVirt(VirtDeployment virtDeployment, String virtId) throws DeploymentException {

        String deploymentId = null;
        boolean wasRunning = false;

        try {
            DeploymentSummary deploymentSummary = loadExistingDeploymentSummaryForVirtId(virtId);

            if (deploymentSummary != null) {
                deploymentId = deploymentSummary.deploymentID;
                wasRunning = deploymentSummary.virtItem.running;
            }

            if (deploymentId == null) {
                return doDeployVirt(virtDeployment, virtId);
            } else {
                updateDeployment(virtDeployment.getProjectFile(), deploymentId, virtDeployment.getProjectPassword());

                // The virt is stopped before the metadata change and started after it when
                // autoStart is TRUE or the virt was running before the replace.
                // Boolean.TRUE.equals treats a null autoStart as false. Example: autoStart null
                // and wasRunning true give stop, metadata update, start, so a running virt ends up
                // running again.
                if(Boolean.TRUE.equals(virtDeployment.isAutoStart()) || wasRunning) {
                    stopVirt(deploymentId);
                }

                updateMetadata(deploymentId, virtDeployment.getPort(), virtDeployment.isAutoStart());

                if(Boolean.TRUE.equals(virtDeployment.isAutoStart()) || wasRunning) {
                    startVirt(deploymentId);
                }

                // The port reported is the requested one and is null when no port was given.
                return new DeploymentResult(deploymentId, virtDeployment.getPort());
            }
        } catch (ApiException e) {
            throw new DeploymentException(e, deploymentId);
        }
    }


    /**
     * Throws VirtAlreadyExistsException when any current deployment already holds this virt ID, so
     * a non-replace deploy does not add a second deployment of it.
     */
    private DeploymentResult deployVirt(VirtDeployment virtDeployment, String virtId) throws DeploymentException, VirtAlreadyExistsException {

        if(loadExistingDeploymentSummaryForVirtId(virtId) != null){
            throw new VirtAlreadyExistsException();
        }

        return doDeployVirt(virtDeployment, virtId);
    }

    private DeploymentResult doDeployVirt(VirtDeployment virtDeployment, String virtId) throws DeploymentException {

        String deploymentId = null;

        try {
            ApiResponse<String> response = createDeployment(virtDeployment, virtId);
            // The POST response body is parsed as a DeploymentSummary; virtItem.running is taken
            // as the project's own auto-start state.
            DeploymentSummary deploymentResponse = new Gson().fromJson(response.getData(), DeploymentSummary.class);
            deploymentId = deploymentResponse.deploymentID;
            boolean autoStartInProject = deploymentResponse.virtItem.running;

            // The virt is stopped when it is running or a port is being set, and started again
            // only when autoStart is TRUE or it was running from the project. Example: autoStart
            // FALSE with running true sends autoStart false in the metadata and still calls
            // startVirt, because autoStartInProject alone triggers the start.
            if (autoStartInProject || virtDeployment.getPort() != null) {
                stopVirt(deploymentId);
            }

            updateMetadata(deploymentId, virtDeployment.getPort(), virtDeployment.isAutoStart());

            if(Boolean.TRUE.equals(virtDeployment.isAutoStart()) || autoStartInProject) {
                startVirt(deploymentId);
            }

            return new DeploymentResult(deploymentId, virtDeployment.getPort());
        } catch (ApiException e) {
            throw new DeploymentException(e, deploymentId);
        }
    }

    /**
     * Fetches every deployment and returns the first whose virtItem.virtID matches ignoring case,
     * or null when none does; a failed listing becomes a DeploymentException with no deployment
     * ID.
     */
    private DeploymentSummary loadExistingDeploymentSummaryForVirtId(String virtId) throws DeploymentException {
        List<DeploymentSummary> deploymentSummaries;

        try {
            deploymentSummaries = getDeployedVirts();
        } catch (ApiException e) {
            throw new DeploymentException(e, null);
        }

        for (DeploymentSummary deploymentSummary : deploymentSummaries) {
            if (virtId.equalsIgnoreCase(deploymentSummary.virtItem.virtID)) {
                return deploymentSummary;
            }
        }

        return null;

    }

    /**
     * Sends port and autoStart as two separate metadata updates, each carrying only one field, and
     * skips any null value, so passing both as null makes no request. The port update goes first;
     * if it throws, autoStart is not sent.
     */
    public void updateMetadata(String deploymentId, Integer port, Boolean autoStart) throws ApiException {

        if (port != null) {
            Metadata portMetadata = new Metadata();
            portMetadata.setPort(port);
            updateDeploymentMetadata(deploymentId, portMetadata);
        }

        if(autoStart != null){
            Metadata autoStartMetadata = new Metadata();
            autoStartMetadata.setAutoStart(autoStart);
            updateDeploymentMetadata(deploymentId, autoStartMetadata);
        }
    }

    /**
     * Runs the PUT built by createUpdateCall and returns the raw String response; replaceVirt does
     * not read the body.
     */
    private ApiResponse<String> updateDeployment(File projectFile, String deploymentId, String projectPassword)
            throws ApiException {
        Call call = createUpdateCall(projectFile, deploymentId, projectPassword);
        return apiClient.execute(call, String.class);
    }

    private Call createUpdateCall(File projectFile, String deploymentId, String projectPassword)
            throws ApiException {
        // A PUT to the deployment's own path replaces its project; the body is the zipped project
        // sent with the project-zip content type.
        String basePath = "/deployments/" + deploymentId;
        List<Pair> queryParams = new ArrayList<>();
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put(CONTENT_TYPE, apiClient.parameterToString(DEPLOYMENT_CONTENT_TYPE));

        // A blank or null password adds no header. Otherwise the password is URL-encoded as UTF-8
        // before going into the projectPassword header.
        if (StringUtils.isNotBlank(projectPassword)) {
            try {
                headerParams.put("projectPassword", apiClient.parameterToString(URLEncoder.encode(projectPassword, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new ApiException("Unable to encode project password, " + e.getMessage());
            }
        }

        File entity = null;

        try {
            // The project file is zipped into a File that becomes the request body; if that fails,
            // exitWithErrorMessage is called with the compression error text.
            entity = ProjectFileUtils.createZip(projectFile);
        } catch (Exception e) {
            ProjectFileUtils.exitWithErrorMessage(9, "Could not compress project: " + e.getMessage(), false);
        }

        return apiClient.buildCall(basePath, "PUT", queryParams, entity, headerParams, null, authNames, null);
    }

    /**
     * Get deployed Virtual Services
     *
     * @return List&lt;DeploymentSummary&gt;
     */
    public List<DeploymentSummary> getDeployedVirts() throws ApiException {
        Call call = createGetDeploymentsCall();
        ApiResponse<String> response = apiClient.execute(call, String.class);
        // Only deploymentSummaryList is returned from the parsed DeploymentsInformation;
        // loadExistingDeploymentSummaryForVirtId iterates it directly.
        DeploymentsInformation info = new Gson().fromJson(response.getData(), DeploymentsInformation.class);
        return info.deploymentSummaryList;
    }

    private Call createGetDeploymentsCall()
            throws ApiException {
        String basePath = "/deployments";

        List<Pair> queryParams = new ArrayList<>();
        Map<String, String> headerParams = new HashMap<>();

        return apiClient.buildCall(basePath, "GET", queryParams, null, headerParams, null, authNames, null);
    }

    private ApiResponse<String> createDeployment(VirtDeployment virtDeployment, String virtID)
            throws ApiException {
        // Runs the POST and returns the raw JSON, which doDeployVirt parses into a
        // DeploymentSummary.
        Call call = createDeploymentCall(virtDeployment, virtID);
        return apiClient.execute(call, String.class);
    }

    private Call createDeploymentCall(VirtDeployment virtDeployment, String virtID)
            throws ApiException {
        String basePath = "/deployments";

        List<Pair> queryParams = new ArrayList<>();
        // The virt ID resolved in deploy goes as the virtID query parameter on the POST, next to
        // the zipped project body.
        queryParams.addAll(apiClient.parameterToPairs("", "virtID", virtID));
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put(CONTENT_TYPE, apiClient.parameterToString(DEPLOYMENT_CONTENT_TYPE));

        if (StringUtils.isNotBlank(virtDeployment.getProjectPassword())) {
            try {
                headerParams.put("projectPassword", apiClient.parameterToString(URLEncoder.encode(virtDeployment.getProjectPassword(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new ApiException("Unable to encode project password, " + e.getMessage());
            }
        }

        File entity = null;

        try {
            // Same zipping and error handling as the update call; the zip becomes the POST body.
            entity = ProjectFileUtils.createZip(virtDeployment.getProjectFile());
        } catch (Exception e) {
            ProjectFileUtils.exitWithErrorMessage(9, "Could not compress project: " + e.getMessage(), false);
        }

        return apiClient.buildCall(basePath, "POST", queryParams, entity, headerParams, null, authNames, null);
    }

    public List<TagsSummary> getServerTags(boolean showUsage) throws ApiException {
        Call call = createServerTagsCall(showUsage);
        ApiResponse<String> response = apiClient.execute(call, String.class);
        // The JSON array is returned through Arrays.asList, a fixed-size list, so callers cannot
        // add or remove entries.
        TagsSummary[] result = new Gson().fromJson(response.getData(), TagsSummary[].class);
        return Arrays.asList(result);
    }

    private Call createServerTagsCall(boolean showUsage) throws ApiException {
        String basePath = "/tags";

        List<Pair> queryParams = new ArrayList<>();
        queryParams.addAll(apiClient.parameterToPairs("", "showUsage", showUsage));
        Map<String, String> localVarHeaderParams = new HashMap<>();
        Map<String, Object> localVarFormParams = new HashMap<>();

        // Both candidate arrays are empty, so Accept and Content-Type are whatever
        // selectHeaderAccept and selectHeaderContentType return for no candidates; Accept is added
        // only when that value is non-null.
        final String[] localVarAccepts = new String[]{};
        final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) {
            localVarHeaderParams.put("Accept", localVarAccept);
        }

        final String[] localVarContentTypes = new String[]{
        };
        final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
        localVarHeaderParams.put(CONTENT_TYPE, localVarContentType);

        return apiClient.buildCall(basePath, "GET", queryParams, null, localVarHeaderParams, localVarFormParams, authNames, null);
    }

    public String getAuditLog() throws ApiException {

        Map<String, String> headerParams = new HashMap<>();

        Call call = apiClient.buildCall("/info/audit-log", "GET", null, null, headerParams, null, authNames, null);

        ApiResponse<String> response = apiClient.execute(call, String.class);

        // The entries are parsed and then written out again with pretty printing, so the returned
        // text is indented JSON rather than the raw response body.
        AuditLogEntry[] entries = new Gson().fromJson(response.getData(), AuditLogEntry[].class);

        return new GsonBuilder().setPrettyPrinting().create().toJson(entries);
    }


    /**
     * Set Basic auth parameters
     *
     * @param userName
     * @param password
     */
    public void setBasicAuth(String userName, String password) {
        // The server certificate is checked against the JVM's trust store, which a user can point
        // at a local store with -Djavax.net.ssl.trustStore
        apiClient.setVerifyingSsl(true);
        // Credentials are stored on the shared client and used by every call built with the
        // basicAuth scheme. The Client: CLI default header is added to all later requests.
        apiClient.setUsername(userName);
        apiClient.setPassword(password);
        apiClient.addDefaultHeader("Client", "CLI");
    }

    public void setEndpoint(String endpoint, boolean legacy) {
        //Todo use http if endpoint does not contain host
        if (legacy) {
            apiClient.setBasePath("https://" + endpoint + "/api/v1.1");
        } else {
            apiClient.setBasePath("https://" + endpoint + "/api/v1.2");
        }
    }
}
