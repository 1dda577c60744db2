package com.welvitro.virtservercli.xml;

import com.welvitro.virtservercli.VirtNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.ssl.OpenSSL;

/**
 * Methods in this class are used for reading and packaging the project .xml file.
 *
 **/

public final class ProjectFileUtils {
    /**
     * Charset used for the Base64 text and for decoding the decrypted bytes.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * Takes the <strong>virtName</strong> variable and goes through the
     * <strong>projectFile</strong>, if this virtual service exists it returns
     * its deploymentId. If <strong>projectPassword</strong> is blank it checks whether
     * the file is encrypted and throws an exception.
     *
     * @param projectFile    the read project file
     * @param virtName       Name of the virt in the project file that needs to be deployed
     * @param projectPassword password for project file
     * @return deploymentId for chosen virt
     * @throws IOException IOException
     * @throws XMLStreamException XMLStreamException
     * @throws VirtNotFoundException Virtual service was not found in the project file
     */
    public static String findVirtIdForDeployment(File projectFile, String virtName, String projectPassword) throws
            IOException, XMLStreamException, VirtNotFoundException {
        String id = null;
        boolean encryptedProject = false;
        StringBuilder encryptedElement = new StringBuilder();

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Do not resolve external entities from the project file
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        try(FileInputStream projectFileStream = new FileInputStream(projectFile)) {
            XMLEventReader eventReader = factory.createXMLEventReader(projectFileStream);
            while (eventReader.hasNext()) {
                XMLEvent event = eventReader.nextEvent();
                if (event.getEventType() == XMLEvent.START_ELEMENT) {
                    StartElement startElement = event.asStartElement();
                    if (isMockServiceStartElement(startElement)) {
                        Attribute name = startElement.getAttributeByName(new QName("name"));
                        // Names match without regard to case. If several services match, the id of
                        // the last one is kept.
                        if (name.getValue().equalsIgnoreCase(virtName)) {
                            id = startElement.getAttributeByName(new QName("id")).getValue();
                        }
                    }
                    if (isEncryptedContentElement(startElement)) {
                        encryptedProject = true;
                        // Reads the element's text, which may arrive as several character events.
                        // The first non-text event, normally the closing tag, is consumed and
                        // skipped.
                        while ((event = eventReader.nextEvent()).getEventType() == XMLEvent.CHARACTERS) {
                            encryptedElement.append(event.asCharacters().getData());
                        }
                    }
                }
            }
            // Decryption runs only when both a password and an encrypted block are present. A
            // match in the decrypted content replaces any id found in the plain scan.
            if ((StringUtils.isNotBlank(projectPassword)) && (encryptedProject)) {
                try {
                    byte[] data = OpenSSL.decrypt("des3", projectPassword.toCharArray(),
                            Base64.getDecoder().decode(encryptedElement.toString().getBytes(UTF_8)));
                    String decryptedData = new String(data, UTF_8);
                    // The same factory is reused, so external entities stay off for the decrypted
                    // content too.
                    eventReader = factory.createXMLEventReader(new StringReader(decryptedData));
                    while (eventReader.hasNext()) {
                        XMLEvent event = eventReader.nextEvent();
                        if (event.getEventType() == XMLEvent.START_ELEMENT) {
                            StartElement startElement = event.asStartElement();
                            if (isMockServiceStartElement(startElement)) {
                                Attribute name = startElement.getAttributeByName(new QName("name"));
                                if (name.getValue().equalsIgnoreCase(virtName)) {
                                    id = startElement.getAttributeByName(new QName("id")).getValue();
                                }
                            }
                        }
                    }
                } catch (GeneralSecurityException | IOException ex) {
                    throw new VirtNotFoundException(
                            "Unable to decrypt project file, please make sure that " +
                                    "you're providing a valid password.");
                }
            }
        }
        // This runs after the file is closed. An encrypted project without a password fails even
        // if an id was found in its unencrypted part.
        if (StringUtils.isBlank(projectPassword) && encryptedProject) {
            throw new VirtNotFoundException("'" + projectFile.getName() +
                    "'" + "is an encrypted project file, specify the password using: -ppw");
        }

        if (id == null) {
            throw new VirtNotFoundException("Could not find Virt with name " + virtName + " in project file " +
                    projectFile.getName());
        }

        return id;
    }

    private static boolean isEncryptedContentElement(StartElement startElement) {
        String localPart = startElement.getName().getLocalPart();
        return localPart.equalsIgnoreCase("encryptedContent");
    }

    /**
     * Namespaces are ignored. Only the local name is compared, without regard to case.
     */
    private static boolean isMockServiceStartElement(StartElement startElement) {
        String localPart = startElement.getName().getLocalPart();
        return localPart.equalsIgnoreCase("restMockService") ||
                localPart.equalsIgnoreCase("mockService") ||
                localPart.equalsIgnoreCase("customMockService");
    }

    /**
     * A ready-api-project.xml file will be created in an archive.
     *
     * @param projectFile the read project file
     * @return The temporary archive containing the project file as ready-api-project.xml
     * @throws IOException IOException
     */
    public static File createZip(File projectFile) throws IOException {
        File resultZip = File.createTempFile("project", ".zip");
        // The file is removed only when the JVM terminates normally.
        resultZip.deleteOnExit();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(resultZip))) {
            // The entry name is fixed, whatever the source file is called.
            ZipEntry entry = new ZipEntry("ready-api-project.xml");
            zipOutputStream.putNextEntry(entry);
            FileUtils.copyFile(projectFile, zipOutputStream);
            zipOutputStream.closeEntry();
        }

        return resultZip;
    }

    /**
     * This terminates the JVM, so it never returns to the caller.
     */
    public static void exitWithErrorMessage(int exitCode, String errorMessage, boolean printHint) {
        System.err.println(errorMessage);
        if (printHint) {
            System.err.println("Command failed. For details see --help");
        }
        System.exit(exitCode);
    }
}
