/*
 * Gson fills these public fields from the JSON keys of the same names.
 */
package com.welvitro.virtservercli.gson;

/**
 * One record of the server's audit log: when, who, what action, on what.
 */
public class AuditLogEntry {
    public String time;
    public String user;
    public String action;
    public String target;
}
