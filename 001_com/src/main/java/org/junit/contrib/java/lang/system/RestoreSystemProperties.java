package org.junit.contrib.java.lang.system;

import java.util.Properties;

import org.junit.rules.ExternalResource;

public class RestoreSystemProperties extends ExternalResource {
    private Properties originalProperties;

    public RestoreSystemProperties() {
    }

    @Deprecated
    public RestoreSystemProperties(String... properties) {
    }

    @Deprecated
    public void add(String property) {
    }

    @Override
    protected void before() throws Throwable {
        this.originalProperties = System.getProperties();
        // The originals become defaults, so tests read every property while their writes land only
        // in the copy.
        System.setProperties(new Properties(this.originalProperties));
    }

    @Override
    protected void after() {
        // Reinstates the untouched original object.
        System.setProperties(this.originalProperties);
    }
}
