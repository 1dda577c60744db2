/*
 * Gives the JSON body {"name": ...} of the tag calls; name() sets the field and returns this.
 */
package com.welvitro.virtservercli.client.model;

public class Tag {

    private String name;

    public Tag name(String name) {
        this.name = name;
        return this;
    }
}
