/*
 * Deployment failure raised for the start step, carrying the same API error and deployment ID.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.client.ApiException;

public class DeploymentStartException extends DeploymentException
{
    public DeploymentStartException(ApiException cause, String deploymentId)
    {
        super(cause, deploymentId);
    }
}
