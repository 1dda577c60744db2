/*
 * Body of a metadata update, written by Gson under the keys port and autoStart; Gson leaves out
 * any field that is still null.
 */
package com.welvitro.virtservercli.client.model;

/**
 * Deployment settings to change; a field left null is not sent.
 */
public class Metadata {

    private Integer port;
    private Boolean autoStart;

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }
}
