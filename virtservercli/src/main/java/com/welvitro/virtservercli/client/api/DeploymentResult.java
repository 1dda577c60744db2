/*
 * Read-only holder for the deployment ID and the port, which may be null, that deploy returns for
 * a new or replaced virt.
 */
package com.welvitro.virtservercli.client.api;

public class DeploymentResult {
    private String deploymentId;
    private Integer port;

    DeploymentResult(String deploymentId, Integer port) {
        this.deploymentId = deploymentId;
        this.port = port;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public Integer getPort() {
        return port;
    }
}
