/*
 * Holds the settings a crawler gets for one target: endpoint and UI URLs, a list of
 * username/password pairs, nested filter maps, a throttle factor and a CrawlerConfig. Jackson
 * reads it with unknown properties ignored. The filters object is unwrapped, and its any-setter
 * collects property names that match no declared field into the filter map. Setters and
 * addCredential return this for chaining.
 */
package com.torrotro.impact.api;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrawlerCredentialsDTO implements Serializable {

  private URL endpoint;
  private URL baseUiUrl;
  /**
   * Starts empty and mutable, so addCredential can append without any setup.
   */
  private List<CredentialsWrapper> credentials = new ArrayList<>();
  @JsonUnwrapped
  private CredentialFilters filters = new CredentialFilters();
  /**
   * Stays 1 when no value is supplied.
   */
  private double throttleFactor = 1d;

  //TODO: do we need specifics of that type to DI layer?
  private CrawlerConfig crawlerConfig;

  public CredentialFilters getFilters() {
    return filters;
  }

  public CrawlerCredentialsDTO setFilters(CredentialFilters filters) {
    this.filters = filters;
    return this;
  }

  public double getThrottleFactor() {
    return throttleFactor;
  }

  public CrawlerCredentialsDTO setThrottleFactor(double throttleFactor) {
    this.throttleFactor = throttleFactor;
    return this;
  }

  /**
   * Returns the URL's text form, or null when no endpoint was set. The setter takes a URL, so a
   * malformed address fails when that URL is built, before it reaches this object.
   */
  public String getEndpoint() {
    return endpoint != null ? endpoint.toString() : null;
  }

  public CrawlerCredentialsDTO setEndpoint(URL endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public String getBaseUiUrl() {
    return baseUiUrl != null ? baseUiUrl.toString() : null;
  }

  public CrawlerCredentialsDTO setBaseUiUrl(URL baseUiUrl) {
    this.baseUiUrl = baseUiUrl;
    return this;
  }

  public List<CredentialsWrapper> getCredentials() {
    return credentials;
  }

  /**
   * Appends to whatever list is currently held, including one passed to setCredentials, so that
   * list must accept additions.
   */
  public CrawlerCredentialsDTO addCredential(CredentialsWrapper credential) {
    this.credentials.add(credential);
    return this;
  }

  public CrawlerCredentialsDTO setCredentials(List<CredentialsWrapper> credentials) {
    this.credentials = credentials;
    return this;
  }

  public CrawlerConfig getCrawlerConfig() {
    return crawlerConfig;
  }

  public CrawlerCredentialsDTO setCrawlerConfig(CrawlerConfig crawlerConfig) {
    this.crawlerConfig = crawlerConfig;
    return this;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CredentialFilters implements Serializable {
    /**
     * Keyed by filter name; each value maps a second key to a list of strings.
     */
    private Map<String, Map<String, List<String>>> filters = new HashMap<>();

    public Map<String, Map<String, List<String>>> getFilters() {
      return filters;
    }

    public CredentialFilters setFilters(Map<String, Map<String, List<String>>> filters) {
      this.filters = filters;
      return this;
    }

    @JsonAnySetter
    public void add(String key, Map<String, List<String>> value){
      this.filters.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CredentialFilters that = (CredentialFilters) o;
      return Objects.equals(filters, that.filters);
    }

    @Override
    public int hashCode() {
      return Objects.hash(filters);
    }

    @Override
    public String toString() {
      return "CredentialFilters{" + "filters=" + filters + '}';
    }
  }

  public static class CredentialsWrapper implements Serializable {
    private String username;
    private String password;

    public String getUsername() {
      return username;
    }

    public CredentialsWrapper setUsername(String username) {
      this.username = username;
      return this;
    }

    public String getPassword() {
      return password;
    }

    public CredentialsWrapper setPassword(String password) {
      this.password = password;
      return this;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CredentialsWrapper that = (CredentialsWrapper) o;
      return Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
      return Objects.hash(username, password);
    }

    @Override
    public String toString() {
      return "CredentialsWrapper{" + "username='" + username + '\'' + ", password='" + password + '\'' + '}';
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CrawlerCredentialsDTO that = (CrawlerCredentialsDTO) o;
    // Double.compare is used, so two NaN throttle factors count as equal while 0.0 and -0.0 do
    // not. crawlerConfig takes no part in equality or hashing.
    return Double.compare(that.throttleFactor, throttleFactor) == 0 && Objects.equals(endpoint, that.endpoint) && Objects.equals(baseUiUrl, that.baseUiUrl) && Objects.equals(credentials, that.credentials) && Objects.equals(filters, that.filters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(endpoint, baseUiUrl, credentials, filters, throttleFactor);
  }

  @Override
  public String toString() {
    return "CrawlerCredentialsDTO{" + "endpoint=" + endpoint + ", baseUiUrl=" + baseUiUrl + ", credentials=" + credentials + ", filters=" + filters + ", throttleFactor=" + throttleFactor + '}';
  }
}
