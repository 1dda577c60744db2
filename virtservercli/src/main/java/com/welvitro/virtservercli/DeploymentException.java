/*
 * Checked exception that ties an ApiException to the ID of the deployment it concerns, so a
 * handler can report which deployment failed.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.client.ApiException;

/**
 * Root exception of deployment
 */
public class DeploymentException extends Exception
{
    private final ApiException apiException;
    private final String deploymentId;

    public DeploymentException(ApiException cause, String deploymentId)
    {
        // The ApiException is both the chained cause and a typed field, so getApiException needs
        // no cast from getCause.
        super(cause);
        this.apiException = cause;
        this.deploymentId = deploymentId;
    }


    public String getDeploymentId()
    {
        return deploymentId;
    }

    public ApiException getApiException()
    {
        return apiException;
    }
}
