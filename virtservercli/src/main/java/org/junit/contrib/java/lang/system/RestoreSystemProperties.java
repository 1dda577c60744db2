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
        // Tests work on a full copy of the originals, so their writes and removals land only in the
        // copy.
        System.setProperties((Properties) this.originalProperties.clone());
    }

    @Override
    protected void after() {
        // Reinstates the untouched original object.
        System.setProperties(this.originalProperties);
    }
}
