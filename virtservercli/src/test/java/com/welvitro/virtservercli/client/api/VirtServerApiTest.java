/*
 * One test drives VirtServerApi directly against a VirtServerStub over TLS, setting the JVM-wide
 * trust store properties, creating two tags and reading them back. The other test checks that the
 * RestoreSystemProperties rule, which undoes those property changes after each test, hands the
 * test a copy of the properties and puts the original object back afterwards.
 */
package com.welvitro.virtservercli.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welvitro.virtservercli.client.model.Tag;
import com.welvitro.virtservercli.gson.TagsSummary;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.RestoreSystemProperties;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import stubs.virtserver.VirtServerStub;

public class VirtServerApiTest {

    @Rule
    public RestoreSystemProperties restoreSystemProperties = new RestoreSystemProperties();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getsTheServerTags() throws Exception {
        File trustStore = new File(folder.getRoot(), "virt-server-stub.p12");
        VirtServerStub server = new VirtServerStub(0, "admin", "Secret1", trustStore);
        // These properties are JVM-wide; the rule at the top of the class restores them after the
        // test, so later tests are unaffected.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            VirtServerApi api = new VirtServerApi();
            api.setEndpoint("localhost:" + server.getPort(), false);
            api.setBasicAuth("admin", "Secret1");
            api.createTag(new Tag().name("red"));
            api.createTag(new Tag().name("blue"));
            // The tags must come back in creation order; the list comparison relies on TagsSummary
            // equality.
            assertEquals(Arrays.asList(new TagsSummary("red"), new TagsSummary("blue")), api.getServerTags(true));
        } finally {
            // The finally block stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void restoreSystemPropertiesGivesACopyAndRestoresTheOriginals() throws Throwable {
        Properties original = System.getProperties();
        // The rule is applied by hand to a statement, so its effect can be checked both during and
        // after evaluation.
        new RestoreSystemProperties().apply(new Statement() {
            @Override
            public void evaluate() {
                assertEquals(original.stringPropertyNames(), System.getProperties().stringPropertyNames());
                System.setProperty("virtservercli.test", "set");
                // The properties seen inside are a different object, so the change above never
                // touches the original.
                assertNotSame(original, System.getProperties());
                assertEquals(original.getProperty("java.home"), System.getProperty("java.home"));
                // Clearing a property as central as java.home does no harm here, because only the
                // copy changes.
                System.clearProperty("java.home");
                assertNull(System.getProperty("java.home"));
            }
        }, Description.EMPTY).evaluate();
        // After evaluation the original Properties object is back, so neither the added nor the
        // cleared property persists.
        assertSame(original, System.getProperties());
        assertNull(System.getProperty("virtservercli.test"));
    }
}
