/*
 * The two ways AbstractHttpCrawler builds its Authorization header.
 */
package com.torrotro.agatha.crawlers;

/**
 * How an HTTP crawler sends its credentials: BASIC as user name and password, TOKEN as a bearer
 * token.
 */
public enum AuthenticationTypes {
    BASIC, TOKEN
}
