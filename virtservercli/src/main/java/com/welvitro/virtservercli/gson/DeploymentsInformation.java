/*
 * Gson fills the list from the deploymentSummaryList key; if that key is absent, the list stays
 * null.
 */
package com.welvitro.virtservercli.gson;

import java.util.List;

/**
 * The server's answer to a deployment listing.
 */
public class DeploymentsInformation {
    public List<DeploymentSummary> deploymentSummaryList;
}
