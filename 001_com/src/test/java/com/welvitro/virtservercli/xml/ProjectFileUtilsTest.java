package com.welvitro.virtservercli.xml;

import static org.junit.Assert.assertEquals;

import com.welvitro.virtservercli.VirtNotFoundException;

import java.io.File;

import org.junit.Test;

public class ProjectFileUtilsTest {

    @Test
    public void findsAServiceByNameWhateverItsCase() throws Exception {
        assertEquals("5a1c7d2e-0002-4c1a-9d2e-customers", ProjectFileUtils.findVirtIdForDeployment(new File("sample-project.xml"), "CUSTOMERS", null));
    }

    @Test
    public void findsAServiceInEncryptedContentWithTheRightPassword() throws Exception {
        assertEquals("9e4b0c1f-0003-4c1a-9d2e-payments", ProjectFileUtils.findVirtIdForDeployment(new File("sample-project-encrypted.xml"), "Payments", "Project1"));
    }

    @Test(expected = VirtNotFoundException.class)
    public void refusesEncryptedContentWithAWrongPassword() throws Exception {
        ProjectFileUtils.findVirtIdForDeployment(new File("sample-project-encrypted.xml"), "Payments", "wrong");
    }

    @Test(expected = VirtNotFoundException.class)
    public void refusesEncryptedContentWithoutAPassword() throws Exception {
        ProjectFileUtils.findVirtIdForDeployment(new File("sample-project-encrypted.xml"), "Payments", null);
    }
}
