/*
 * Gson target for one deployment. Field names, the capitalised Path and Port included, must match
 * the JSON keys exactly; Gson skips keys it cannot match, and fields it never fills stay null or
 * false.
 */
package com.welvitro.virtservercli.gson;

import java.util.List;

/**
 * One deployment as the server describes it.
 */
public class DeploymentSummary {
    public String deploymentID;
    public VirtItem virtItem;

    public static class VirtItem {
        public String virtID;
        public String title;
        public boolean running;
        public List<TagsSummary> tags;
        public VirtItemProperties virtItemProperties;
    }

    public static class VirtItemProperties {
        public String Path;
        public Integer Port;
        public Boolean autoStart;
    }
}
