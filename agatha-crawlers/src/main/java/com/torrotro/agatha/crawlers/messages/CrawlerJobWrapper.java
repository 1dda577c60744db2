/*
 * Immutable holder that carries one polled work message through a crawl or a probe, together with
 * its message id, its tenant and the credentials package of its data source. All values are set in
 * the constructor and only read after that.
 */
package com.torrotro.agatha.crawlers.messages;

import com.torrotro.impact.api.BaseCrawlerMessage;
import com.torrotro.impact.api.CrawlerCredentialsDTO;

/**
 * A polled message with its id and the credentials package to crawl it with.
 */
public class CrawlerJobWrapper {

    private final String messageId;
    private final String tenantId;
    private final BaseCrawlerMessage message;
    private final CrawlerCredentialsDTO credentialsPackage;

    public CrawlerJobWrapper(String messageId, String tenantId, BaseCrawlerMessage message, CrawlerCredentialsDTO credentialsPackage) {
        this.messageId = messageId;
        this.tenantId = tenantId;
        this.message = message;
        this.credentialsPackage = credentialsPackage;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public BaseCrawlerMessage getMessage() {
        return message;
    }

    public CrawlerCredentialsDTO getCredentialsPackage() {
        return credentialsPackage;
    }

    /**
     * Leaves out the credentials package, whose passwords would otherwise reach the logs.
     */
    @Override
    public String toString() {
        // The message part comes from BaseCrawlerMessage.toString, which prints only ids and the
        // failure count.
        return "CrawlerJobWrapper{" + "messageId='" + messageId + '\'' + ", tenantId='" + tenantId + '\'' + ", message=" + message + '}';
    }
}
