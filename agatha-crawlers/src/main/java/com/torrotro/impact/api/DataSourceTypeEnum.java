/*
 * Names the kinds of data source as plain constants with no fields.
 */
package com.torrotro.impact.api;

public enum DataSourceTypeEnum {
  FIELDS,
  BUILD, BUILD_TEMPLATE, COMMIT, PULL_REQUEST, LABEL, TICKET, XLR,
  JENKINS, GITHUB, JIRA, BITBUCKET, TRAVIS, SERVICENOW
}
