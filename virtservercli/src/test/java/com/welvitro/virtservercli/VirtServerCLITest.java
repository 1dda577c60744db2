/*
 * Each test launches the command-line client in a separate JVM against a VirtServerStub started
 * fresh for that test, then checks the child's exit code and its combined output. cli adds the
 * server address and credentials to the arguments, while run passes them exactly as given so that
 * missing-flag errors can be tested. Both build the java command line in run and return a Run,
 * whose exits, prints and refuses methods chain assertions. Because the server lives for one test
 * only, deployment IDs start at 1 in every test, and each call sees the state left by the calls
 * before it.
 */
package com.welvitro.virtservercli;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.virtserver.VirtServerStub;

/**
 * Runs the client as a user does, in a JVM of its own, against the virt server stand-in.
 */
public class VirtServerCLITest {

    /**
     * The name is resolved against the working directory of the test run, which the child JVM
     * inherits.
     */
    private static final String ORDERS = "sample-project.xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VirtServerStub server;
    /**
     * The stub is given this file and the child JVM is told to trust it, so certificate checks
     * pass only against this server.
     */
    private File trustStore;

    @Before
    public void startServer() throws Exception {
        trustStore = new File(folder.getRoot(), "virt-server-stub.p12");
        // Port 0 is passed, so every address is built from getPort() rather than from a fixed
        // number.
        server = new VirtServerStub(0, "admin", "Secret1", trustStore);
    }

    @After
    public void stopServer() {
        // Stopping after every test, failed ones included, frees the port and drops deployments,
        // tags and login failures.
        server.stop();
    }

    @Test
    public void deploysWithPortAndAutoStart() {
        Run run = cli("--deploy", ORDERS, "-n", "customers", "-p", "9090", "-a", "true");
        run.exits(0, "Virt customers successfully deployed on server.");
        run.prints("Port: 9090", "Deployment ID: 1");
        // The expected row pins the exact column padding of the list table, so any change to
        // column widths breaks this match.
        cli("--list").prints("| 1             | Customers | /customers | 9090   | true    | true ");
    }

    @Test
    public void deploymentErrorsExitWithTheirCodes() throws Exception {
        // Expected codes above 255 are compared after masking, so 1234 is checked as 210.
        cli("--deploy", ORDERS, "-n", "nothing").exits(1234, "Could not find Virt with name nothing");
        cli("--deploy", "missing.xml", "-n", "orders").exits(6665, "Specified project file not found");
        File notXml = folder.newFile("not.xml");
        Files.write(notXml.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        cli("--deploy", notXml.getPath(), "-n", "orders").exits(6666, "Cannot parse provided project file");
        cli("--deploy", ORDERS, "-n", "orders", "-ppw", "Project1", "--legacy").exits(668, "Encrypted projects are not supported in legacy mode");
        // run sends no server flags, so the client stops on missing flags with 1337, which is seen
        // as 57.
        run("--deploy", ORDERS, "-n", "orders").exits(1337, "Not all flags needed for deployment present");
        cli("--deploy", ORDERS, "-n", "orders").exits(0, "Deployment ID: 1");
        // This must follow the successful deploy above: the name now exists, so without --replace
        // the client exits with 6.
        cli("--deploy", ORDERS, "-n", "orders").exits(6, "Virt already exists on the server, rerun with --replace");
    }

    @Test
    public void replaceKeepsTheDeploymentAndStartsARunningVirtAgain() {
        cli("--deploy", ORDERS, "-n", "orders", "-a", "true").exits(0, "Deployment ID: 1");
        // The replace keeps deployment ID 1, and because the virt was running, the list below
        // shows it running again on port 8081, the port it got when none was passed.
        cli("--deploy", ORDERS, "-n", "orders", "--replace").exits(0, "Virt orders successfully replaced on server.");
        cli("--list").prints("| 1             | Orders    | /orders | 8081   | true ");
    }

    @Test
    public void deploysAnEncryptedProjectWithItsPassword() {
        // The project password given with -ppw lets the client find the service inside encrypted
        // content.
        cli("--deploy", "sample-project-encrypted.xml", "-n", "payments", "-ppw", "Project1").exits(0, "Deployment ID: 1");
        cli("--list").prints("Payments");
    }

    @Test
    public void startsStopsUpdatesAndDeletes() {
        cli("--deploy", ORDERS, "-n", "orders").exits(0, "Deployment ID: 1");
        cli("--start", "1").exits(0, "Virt successfully started");
        cli("--stop", "1").exits(0, "Virt successfully stopped");
        cli("--update", "1", "-p", "9091", "-a", "true").exits(0, "Virt successfully updated");
        // An update with neither port nor auto-start is rejected with 1339 and leaves the earlier
        // update in place, as the list below shows port 9091.
        cli("--update", "1").exits(1339, "Not all flags needed for update present");
        // The update set auto-start without starting the stopped virt, which the row shows as
        // false followed by true.
        cli("--list").prints("| 1             | Orders    | /orders | 9091   | false   | true ");
        cli("--delete", "1").exits(0, "Virt successfully removed");
        // refuses checks that the name appears nowhere in the list output.
        cli("--list").refuses("Orders");
    }

    @Test
    public void managesTags() {
        cli("--deploy", ORDERS, "-n", "orders").exits(0, "Deployment ID: 1");
        cli("-ct", "red").exits(0, "Tag [red] created successfully");
        cli("-ct", "blue").exits(0, "Tag [blue] created successfully");
        // The list later shows only green, because blue is assigned and then removed again with
        // -uat.
        cli("-ut", "red", "green").exits(0, "Tag [red] update to [green] successfully");
        cli("-at", "1", "green").exits(0, "Virt successfully updated");
        cli("-at", "1", "blue").exits(0, "Virt successfully updated");
        cli("-uat", "1", "blue").exits(0, "Virt successfully updated");
        cli("--list").prints("[green]");
        cli("-dt", "green").exits(0, "Tag [green] deleted successfully");
        // Deleting the tag also removes it from the virt, leaving an empty tag list.
        cli("--list").prints("[]");
    }

    @Test
    public void startsAndStopsByTagCountingOnlyWhatChanged() {
        cli("--deploy", ORDERS, "-n", "orders", "-a", "true").exits(0, "Deployment ID: 1");
        cli("--deploy", ORDERS, "-n", "customers").exits(0, "Deployment ID: 2");
        cli("-ct", "shop").exits(0, "created");
        cli("-at", "1", "shop").exits(0, "updated");
        cli("-at", "2", "shop").exits(0, "updated");
        // Virt 1 was deployed with auto-start and is already running, so starting by tag changes
        // only virt 2 and reports 1; stopping then stops both and reports 2.
        cli("-startwt", "shop").exits(0, "1 Virtual API successfully started.");
        cli("-stopwt", "shop").exits(0, "2 Virtual API's successfully stopped.");
        // A second stop changes nothing, so the output reports already-stopped virts and gives no
        // success count.
        cli("-stopwt", "shop").exits(0, "was already stopped.").refuses("successfully stopped");
        // An unknown tag is not an error: the client exits 0 with a message.
        cli("-startwt", "none").exits(0, "There is no Virtual API with tag 'none'");
    }

    @Test
    public void printsTheAuditLog() {
        cli("--deploy", ORDERS, "-n", "orders").exits(0, "Deployment ID: 1");
        // The deploy above must appear as an action entry in the audit output.
        cli("--audit").exits(0, "\"action\": \"deploy\"");
        // This shares exit code 668 with the refusal of encrypted projects in legacy mode.
        cli("--audit", "--legacy").exits(668, "Audit log extraction cannot be run in legacy mode");
    }

    @Test
    public void usesTheLegacyApi() {
        cli("--legacy", "--deploy", ORDERS, "-n", "orders").exits(0, "Deployment ID: 1");
        cli("--legacy", "--list").prints("Orders");
    }

    @Test
    public void printsUsageAndRejectsBadCommandLines() {
        // Help needs no server flags and exits 0 with the usage text.
        run("-h").exits(0, "--deploy <project file>");
        run().exits(1, "No options specified");
        // 667 is checked as 155 after masking.
        run("--bogus").exits(667, "Unable to parse command line arguments");
        // Each command checks its own required flags; start, stop and delete share 1339 (59 after
        // masking) with update.
        run("--list").exits(1338, "Not all flags needed for listing present");
        run("--start", "1").exits(1339, "Not all flags needed for starting Virt are present");
        run("--stop", "1").exits(1339, "Not all flags needed for stopping Virt are present");
        run("--delete", "1").exits(1339, "Not all flags needed for deleting Virt are present");
    }

    @Test
    public void mapsServerErrorsToExitCodes() throws Exception {
        cli("--deploy", ORDERS, "-n", "orders", "-a", "true").exits(0, "Deployment ID: 1");
        // The second virt asks for 8081, which the running virt 1 already holds, so it cannot be
        // started and the client exits with 4.
        cli("--deploy", ORDERS, "-n", "customers", "-p", "8081", "-a", "true").exits(4, "cannot be started: The port specified is in use");
        // 70000 lies outside the 0 to 65535 TCP port range, giving exit code 5.
        cli("--update", "2", "-p", "70000").exits(5, "The port specified is invalid");
        // Starting a running virt and starting an unknown ID both map to 1442 (162 after masking)
        // and differ only in their message.
        cli("--start", "1").exits(1442, "The Virt is already running");
        cli("--start", "9").exits(1442, "No deployment 9");
        // Nothing is expected to answer on port 1, so the connection failure maps to 1442.
        run("-s", "localhost:1", "-u", "admin", "-pw", "Secret1", "--list").exits(1442, "Error during VirtServer communication: Failed to connect");
        // This server gets a different store file from the one the child trusts, so the TLS
        // handshake fails with a PKIX path error.
        VirtServerStub untrusted = new VirtServerStub(0, "admin", "Secret1", new File(folder.getRoot(), "other.p12"));
        try {
            run("-s", "localhost:" + untrusted.getPort(), "-u", "admin", "-pw", "Secret1", "--list").exits(1442, "Error during VirtServer communication: PKIX path");
        } finally {
            // The finally block stops the second server even when the assertion fails.
            untrusted.stop();
        }
        // Five wrong-password logins against the main server each exit with 67.
        for (int i = 0; i < 5; i++) {
            run("-s", "localhost:" + server.getPort(), "-u", "admin", "-pw", "wrong", "--list").exits(67, "The username or password is incorrect");
        }
        // Even the correct password is then refused with 66, so the lockout must come last in this
        // test; the per-test server keeps it from reaching other tests.
        cli("--list").exits(66, "Maximum login attempts reached; this account has been locked.");
    }

    private Run cli(String... args) {
        List<String> withServer = new ArrayList<>(Arrays.asList("-s", "localhost:" + server.getPort(), "-u", "admin", "-pw", "Secret1"));
        withServer.addAll(Arrays.asList(args));
        return run(withServer.toArray(new String[0]));
    }

    private Run run(String... args) {
        try {
            // The child uses the same java binary and class path as the test JVM, and the trust
            // store properties point it at the file the stub was given.
            List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
                    "-cp", System.getProperty("java.class.path"), VirtServerCLI.class.getName()));
            command.addAll(Arrays.asList(args));
            // Merging stderr into stdout lets the assertions see error messages, and a single
            // stream means one read covers all output.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading to the end of the stream before waitFor keeps the child from stalling on a
            // full pipe; the read returns once the child closes its output.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Run(process.waitFor(), output);
        } catch (Exception e) {
            // A launch failure, an I/O failure or an interruption fails the test as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the result of one client run; each assertion method returns this, so checks can be
     * chained.
     */
    private static class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        Run exits(int expectedCode, String expectedOutput) {
            // Only the low eight bits of an exit status reach the parent on POSIX systems, so the
            // expected code is masked: 6665 & 0xFF is 9, and 1442 becomes 162. The output is the
            // failure message, so a mismatch shows what the client printed.
            assertEquals(output, expectedCode & 0xFF, exitCode);
            return prints(expectedOutput);
        }

        Run prints(String... expected) {
            for (String text : expected) {
                // Each text only has to appear somewhere in the output; order and position are not
                // checked.
                assertThat(output, containsString(text));
            }
            return this;
        }

        Run refuses(String unexpected) {
            assertThat(output, not(containsString(unexpected)));
            return this;
        }
    }
}
