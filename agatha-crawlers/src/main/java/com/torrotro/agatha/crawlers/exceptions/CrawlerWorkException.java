/*
 * Checked exception a crawler raises when a job fails, carrying a message or a wrapped cause.
 */
package com.torrotro.agatha.crawlers.exceptions;

/**
 * A crawl job that could not be done.
 */
public class CrawlerWorkException extends Exception {

    public CrawlerWorkException(String message) {
        super(message);
    }

    public CrawlerWorkException(Throwable cause) {
        super(cause);
    }
}
