/*
 * Checks ProjectFileUtils.findVirtIdForDeployment, which takes a project file, a service name and
 * an optional project password and returns the id of the matching service. The lookup ignores case
 * and follows the encoding the XML declares. It finds services in encrypted content only with the
 * correct password and throws VirtNotFoundException otherwise.
 */
package com.welvitro.virtservercli.xml;

import static org.junit.Assert.assertEquals;

import com.welvitro.virtservercli.VirtNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectFileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsAServiceByNameWhateverItsCase() throws Exception {
        // The file is resolved against the working directory, and the name is asked in upper case
        // yet still matches.
        assertEquals("5a1c7d2e-0002-4c1a-9d2e-customers", ProjectFileUtils.findVirtIdForDeployment(new File("sample-project.xml"), "CUSTOMERS", null));
    }

    @Test
    public void readsTheProjectInTheEncodingItDeclares() throws Exception {
        File project = folder.newFile("latin.xml");
        // Ä is written as a single ISO-8859-1 byte, which is not valid UTF-8 on its own, so the
        // match succeeds only if the parser honours the declared encoding.
        Files.write(project.toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
                "<project><restMockService id=\"m-1\" name=\"Bestellungen-\u00c4\"/></project>").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("m-1", ProjectFileUtils.findVirtIdForDeployment(project, "Bestellungen-\u00c4", null));
    }

    @Test
    public void findsAServiceInEncryptedContentWithTheRightPassword() throws Exception {
        assertEquals("9e4b0c1f-0003-4c1a-9d2e-payments", ProjectFileUtils.findVirtIdForDeployment(new File("sample-project-encrypted.xml"), "Payments", "Project1"));
    }

    @Test(expected = VirtNotFoundException.class)
    public void refusesEncryptedContentWithAWrongPassword() throws Exception {
        // A wrong password gives a not-found exception rather than a decryption error.
        ProjectFileUtils.findVirtIdForDeployment(new File("sample-project-encrypted.xml"), "Payments", "wrong");
    }

    @Test(expected = VirtNotFoundException.class)
    public void refusesEncryptedContentWithoutAPassword() throws Exception {
        // Without a password, the service inside encrypted content is not found either.
        ProjectFileUtils.findVirtIdForDeployment(new File("sample-project-encrypted.xml"), "Payments", null);
    }
}
