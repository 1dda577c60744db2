/*
 * Command-line entry point that parses arguments with Apache Commons CLI, picks one action, calls
 * the VirtServer client and turns the outcome into console text and a process exit code. The
 * constructor checks action flags in a fixed order, and only the first one present runs. Each
 * action first checks that the needed flags are present, then builds a fresh client with setupApi
 * and calls it. Any ApiException goes to handleApiException, which exits. The tag-wide start and
 * stop actions instead report each deployment's failure through handleApiExceptionNoExit, so the
 * rest of the batch still runs.
 */
package com.welvitro.virtservercli;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvitro.virtservercli.client.ApiException;
import com.welvitro.virtservercli.client.api.DeploymentResult;
import com.welvitro.virtservercli.client.api.VirtServerApi;
import com.welvitro.virtservercli.client.model.Tag;
import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.TagsSummary;
import com.welvitro.virtservercli.options.VirtServerCLIOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

public class VirtServerCLI {

    /**
     * Built once per JVM and used both by the parser and by printUsage, so the help text always
     * lists exactly the options that parsing accepts.
     */
    private static Options options = VirtServerCLIOptions.initOptions();

    public static void main(String[] args) {
        // All work happens inside the constructor; most paths end in System.exit, so the created
        // object is never used afterwards.
        new VirtServerCLI(args);
    }

    private VirtServerCLI(String[] args) {
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine commandLine = parser.parse( options, args );

            // Catches an argument list with no recognised options at all; a list holding only
            // non-action flags such as -u falls through the chain to the same error at the end.
            if (commandLine.getOptions().length <= 0) {
                exitWithErrorMessage(1, "No options specified", true);
            }
            // The else-if chain means that when several action flags are given, only the earliest
            // one in this order runs, e.g. -d together with -ls only deploys.
            if (commandLine.hasOption("d")) {
                // Returns null when -u, -pw or -s is missing, which leads to the error branch
                // below; it may also exit directly with code 668.
                VirtDeployment virtDeployment = buildVirtDeployment(commandLine);

                if (virtDeployment != null) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);

                        DeploymentResult result = virtServerApi.deploy(virtDeployment);

                        // The wording depends on the --replace flag that was put into the
                        // deployment, so the same success path serves both a new deploy and a
                        // replace.
                        System.out.println("Virt " + virtDeployment.getVirtName() + " successfully " + (virtDeployment.isReplace() ? "replaced" : "deployed") + " on server.\n");
                        // The port line is printed only when the server reported one.
                        if (result.getPort() != null) {
                            System.out.println("Port: " + result.getPort());
                        }
                        System.out.println("Deployment ID: " + result.getDeploymentId());
                        exit(0);
                    } catch (VirtServerAuthException vsae) {
                        exitWithErrorMessage(9876, vsae.getMessage(), false);
                    } catch (VirtNotFoundException vne) {
                        exitWithErrorMessage(1234, vne.getMessage(), false);
                    } catch (VirtAlreadyExistsException veae) {
                        exitWithErrorMessage(6, "Virt already exists on the server, rerun with --replace to replace it", true);
                    } catch (DeploymentStartException dse) {
                        exitWithErrorMessage(7, "Could not start virt: " + dse.getApiException().getResponseBody(), false);
                    } catch (DeploymentException de) {
                        // Other deployment failures keep the server's ApiException and the
                        // deployment id, so handleApiException can match known response phrases
                        // and include the id in its message.
                        handleApiException(de.getApiException(), de.getDeploymentId());
                    } catch (FileNotFoundException e) {
                        exitWithErrorMessage(6665, "Specified project file not found: " + e.getMessage(), false);
                    } catch (XMLStreamException e) {
                        exitWithErrorMessage(6666, "Cannot parse provided project file: " + e.getMessage(), false);
                    }
                } else {
                    exitWithErrorMessage(1337, "Not all flags needed for deployment present. Flags needed are: -u, -pw, -n and -s", true);
                }
            } else if (commandLine.hasOption("ls")) {
                if (hasAllServerArguments(commandLine)){
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        List<DeploymentSummary> deploymentSummaries = virtServerApi.getDeployedVirts();
                        // Every deployed virt is printed; no filtering is applied here.
                        DeploymentListingPrinter.printListing(deploymentSummaries);
                        exit(0);
                    } catch (ApiException ae) {
                        handleApiException(ae, null);
                    }
                } else {
                    exitWithErrorMessage(1338, "Not all flags needed for listing present. Flags needed are -u, -pw and -s", true);
                }
            } else if (commandLine.hasOption("start")) {
                if (hasAllServerArguments(commandLine)){
                    // The argument given to --start is taken as the server's deployment id; --stop
                    // and --delete below read their ids the same way.
                    String deploymentId = commandLine.getOptionValue("start");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        virtServerApi.startVirt(deploymentId);
                        exitWithMessage(0, "Virt successfully started");
                    } catch (ApiException ae) {
                        handleApiException(ae, deploymentId);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for starting Virt are present. Flags needed are -u, -pw, -s and --start", true);
                }
            } else if (commandLine.hasOption("stop")) {
                if (hasAllServerArguments(commandLine)){
                    String deploymentId = commandLine.getOptionValue("stop");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        virtServerApi.stopVirt(deploymentId);
                        exitWithMessage(0, "Virt successfully stopped");
                    } catch (ApiException ae) {
                        handleApiException(ae, deploymentId);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for stopping Virt are present. Flags needed are -u, -pw, -s and --stop", true);
                }
            } else if (commandLine.hasOption("delete")) {
                if (hasAllServerArguments(commandLine)){
                    String deploymentId = commandLine.getOptionValue("delete");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        virtServerApi.deleteDeployment(deploymentId);
                        exitWithMessage(0, "Virt successfully removed");
                    } catch (ApiException ae) {
                        handleApiException(ae, deploymentId);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for deleting Virt are present. Flags needed are -u, -pw, -s and --delete", true);
                }
            } else if (commandLine.hasOption("update")) {
                if (hasAllUpdateArguments(commandLine)) {
                    // Update needs the server flags plus at least one of -p and -a, as checked by
                    // hasAllUpdateArguments.
                    String deploymentId = commandLine.getOptionValue("update");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        // A missing or empty -p or -a becomes null, so only the supplied metadata
                        // is passed; e.g. "-a true" alone sends a null port and TRUE.
                        virtServerApi.updateMetadata(deploymentId, getPort(commandLine), isAutoStart(commandLine));
                        exitWithMessage(0, "Virt successfully updated");
                    } catch (ApiException ae) {
                        handleApiException(ae, deploymentId);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for update present. Flags needed are -u, -pw, -a and/or -p and -s", true);
                }
            } else if (commandLine.hasOption("ct")) {
                if(hasAllServerArguments(commandLine)) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        String deploymentTag = commandLine.getOptionValue("ct");
                        // The new tag is sent as a Tag object holding only the name given to -ct.
                        virtServerApi.createTag(new Tag().name(deploymentTag));
                        exitWithMessage(0, "Tag [" + deploymentTag + "] created successfully");
                    } catch (ApiException ae) {
                        // Tag operations have no deployment id, so null is passed and would appear
                        // as "DeploymentID: null" if a deployment-specific phrase matched.
                        handleApiException(ae, null);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for creating Tag are present. Flags needed are -u, -pw, -s and -ct", true);
                }
            } else if (commandLine.hasOption("dt")) {
                if(hasAllServerArguments(commandLine)) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        String deploymentTag = commandLine.getOptionValue("dt");
                        virtServerApi.deleteTag(deploymentTag);
                        exitWithMessage(0, "Tag [" + deploymentTag + "] deleted successfully");
                    } catch (ApiException ae) {
                        handleApiException(ae, null);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for deleting Tag are present. Flags needed are -u, -pw, -s and -dt", true);
                }
            } else if (commandLine.hasOption("ut")) {
                if(hasAllServerArguments(commandLine)) {
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        // -ut expects two values: index 0 is the current tag name, index 1 the new
                        // name.
                        String[] optionValues = commandLine.getOptionValues("ut");
                        virtServerApi.updateTag(optionValues[0], new Tag().name(optionValues[1]));
                        exitWithMessage(0, "Tag [" + optionValues[0] + "] update to [" + optionValues[1] + "] successfully");
                    } catch (ApiException ae) {
                        handleApiException(ae, null);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for update Tag are present. Flags needed are -u, -pw, -s and -ut", true);
                }

            } else if (commandLine.hasOption("at")) {
                if(hasAllServerArguments(commandLine)) {
                    // Values are read before the try so the deployment id at index 0 is still in
                    // scope for the error handler; index 1 is the tag name.
                    String[] optionValues = commandLine.getOptionValues("at");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        virtServerApi.assignTag(optionValues[0], new Tag().name(optionValues[1]));
                        exitWithMessage(0, "Virt successfully updated");
                    } catch (ApiException ae) {
                        handleApiException(ae, optionValues[0]);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for assign Tag are present. Flags needed are -u, -pw, -s and -at", true);
                }

            } else if (commandLine.hasOption("uat")) {
                if(hasAllServerArguments(commandLine)) {
                    // Index 0 is the deployment id and index 1 the tag name, passed as a plain
                    // string rather than a Tag object.
                    String[] optionValues = commandLine.getOptionValues("uat");
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        virtServerApi.unassignTag(optionValues[0], optionValues[1]);
                        exitWithMessage(0, "Virt successfully updated");
                    } catch (ApiException ae) {
                        handleApiException(ae, optionValues[0]);
                    }
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for assign Tag are present. Flags needed are -u, -pw, -s and -at", true);
                }
            } else if (commandLine.hasOption("startwt")) {
                if (hasAllServerArguments(commandLine)) {
                    String deploymentTag = commandLine.getOptionValue("startwt");
                    // Stays 0 until the stream below has run; an ApiException never reaches the
                    // final message because handleApiException exits.
                    long success = 0;
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        List<DeploymentSummary> withTag = getDeploymentsWithTag(deploymentTag, virtServerApi);
                        // With no matching deployments the command ends here with code 0, and no
                        // start calls are made.
                        if (withTag.isEmpty()) {
                            exitWithMessage(0, "There is no Virtual API with tag '" + deploymentTag + "'");
                        }
                        // The filter runs startVirtualApi for its side effect and counts only true
                        // results. For example, with three tagged virts where one is already
                        // running, one starts and one is rejected, success is 1 and the others are
                        // only reported.
                        success = withTag.stream()
                                        .filter(ds -> startVirtualApi(virtServerApi, ds))
                                        .count();
                    } catch (ApiException ae) {
                        handleApiException(ae, deploymentTag);
                    }
                    // Pluralises by count: 1 gives "1 Virtual API successfully started.", 2 gives
                    // "2 Virtual API's ...", and 0 prints an empty line; the exit code is 0 in
                    // every case.
                    exitWithMessage(0, success > 0 ? success + " Virtual API" + (success > 1 ? "\'s" : "") + " successfully started." : "");
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for starting Virtual API are present. Flags needed are -u, -pw, -s and -startwt", true);
                }
            } else if (commandLine.hasOption("stopwt")) {
                if (hasAllServerArguments(commandLine)) {
                    String deploymentTag = commandLine.getOptionValue("stopwt");
                    long success = 0;
                    try {
                        VirtServerApi virtServerApi = setupApi(commandLine);
                        List<DeploymentSummary> withTag = getDeploymentsWithTag(deploymentTag, virtServerApi);
                        if (withTag.isEmpty()) {
                            exitWithMessage(0, "There is no Virtual API with tag '" + deploymentTag + "'");
                        }
                        // Same counting pattern as the start branch, but through stopVirtualApi,
                        // so virts that are already stopped are reported and left out of the
                        // count.
                        success = withTag.stream()
                                        .filter(ds -> stopVirtualApi(virtServerApi, ds))
                                        .count();
                    } catch (ApiException ae) {
                        handleApiException(ae, deploymentTag);
                    }
                    exitWithMessage(0, success > 0 ? success + " Virtual API" + (success > 1 ? "\'s" : "") + " successfully stopped." : "");
                } else {
                    exitWithErrorMessage(1339, "Not all flags needed for stopping Virtual API are present. Flags needed are -u, -pw, -s and -stopwt", true);
                }
            } else if (commandLine.hasOption("audit")) {
                // Audit is rejected outright when --legacy is given, before the server flags are
                // checked.
                if (!commandLine.hasOption("legacy")) {
                    if (hasAllServerArguments(commandLine)) {
                        try {
                            VirtServerApi virtServerApi = setupApi(commandLine);
                            // No exit call follows, so after printing the log the constructor
                            // simply returns and main ends normally.
                            System.out.println(virtServerApi.getAuditLog());
                        } catch (ApiException ae) {
                            handleApiException(ae, "");
                        }
                    } else {
                        exitWithErrorMessage(1339, "Not all flags needed for audit are present. Flags needed are -u, -pw, -s", true);
                    }
                } else {
                    exitWithErrorMessage(668, "Audit log extraction cannot be run in legacy mode", true);
                }
            } else if (commandLine.hasOption("h")) {
                // Help is reached only when no earlier action flag is present, and it ends without
                // an explicit exit call.
                printUsage();
            } else {
                exitWithErrorMessage(1, "No options specified", true);
            }
        } catch (ParseException pe) {
            // A parse failure uses exit code 667, the same code getPort uses for a non-numeric
            // port.
            exitWithErrorMessage(667, "Unable to parse command line arguments: " + pe.getMessage(), true);
        }
    }

    /**
     * Fetches the full deployment listing and filters it on the client side. A deployment matches
     * when its tag list contains an element equal to a new TagsSummary built from the name, so
     * matching depends on TagsSummary's equals.
     */
    private List<DeploymentSummary> getDeploymentsWithTag(final String tag, final VirtServerApi api) throws ApiException {
        List<DeploymentSummary> deploymentSummaries = api.getDeployedVirts();
        return deploymentSummaries.stream()
                .filter(ds -> ds.virtItem.tags.contains(new TagsSummary(tag)))
                .collect(Collectors.toList());
    }

    /**
     * Returns true only when the server accepted the start call. The running flag comes from the
     * listing fetched earlier and is not refreshed, and errors are printed without exiting so the
     * calling stream keeps going.
     */
    private boolean startVirtualApi(VirtServerApi api, DeploymentSummary ds) {
        try {
            if (ds.virtItem.running) {
                System.out.println("Virtual API '" + ds.virtItem.title + "' with deploymentID " + ds.deploymentID +
                        " was already running.");
                return false;
            }

            api.startVirt(ds.deploymentID);
            System.out.println("Virtual API '" + ds.virtItem.title + "' with deploymentId '" +ds.deploymentID +
                    "' successfully started.");
            return true;
        } catch (ApiException apie) {
            handleApiExceptionNoExit(apie, ds);
        }
        return false;
    }

    /**
     * Stops only deployments the earlier listing showed as running; non-running ones are reported
     * as already stopped. Returns true only for a successful stop call, and server errors are
     * printed without ending the batch.
     */
    private boolean stopVirtualApi(VirtServerApi api, DeploymentSummary ds) {
        try {
            if (ds.virtItem.running) {
                api.stopVirt(ds.deploymentID);
                System.out.println("Virtual API '" + ds.virtItem.title + "' with deploymentId '" +ds.deploymentID +
                        "' successfully stopped.");
                return true;
            }
            System.out.println("Virtual API '" + ds.virtItem.title + "' with deploymentID " + ds.deploymentID +
                    " was already stopped.");
        } catch (ApiException apie) {
            handleApiExceptionNoExit(apie, ds);
        }
        return false;
    }

    /**
     * Creates a new client for each command. The endpoint comes from -s, and --legacy selects the
     * legacy mode; basic-auth credentials come from -u and -pw. Callers check
     * hasAllServerArguments first, so all three options are present.
     */
    private static VirtServerApi setupApi(CommandLine commandLine) {
        VirtServerApi virtServerApi = new VirtServerApi();
        virtServerApi.setEndpoint(commandLine.getOptionValue("s"), commandLine.hasOption("legacy"));
        virtServerApi.setBasicAuth(commandLine.getOptionValue("u"), commandLine.getOptionValue("pw"));
        return virtServerApi;
    }

    /**
     * Every termination in this class goes through here; System.exit does not return, so no code
     * after a call to it runs.
     */
    private static void exit(int exitCode) {
        System.exit(exitCode);
    }

    /**
     * Normal and informational results go to standard output.
     */
    private static void exitWithMessage(int exitCode, String message) {
        System.out.println(message);
        exit(exitCode);
    }

    /**
     * Errors go to standard error, and the hint is printed only when the caller judges the problem
     * to be in the arguments.
     */
    private static void exitWithErrorMessage(int exitCode, String errorMessage, boolean printHint) {
        System.err.println(errorMessage);
        if (printHint) {
            System.err.println("Command failed. For details see --help");
        }
        exit(exitCode);
    }

    private static void printUsage() {
        // The usage line lists only some actions; the option table printed after it comes from the
        // shared options field.
        new HelpFormatter().printHelp("virtservercli --deploy|--start|--update|--list|--stop|--delete [options]", options);
    }

    /**
     * Scans the response body for known phrases in a fixed order, and the first match exits with
     * its own code. For example, a body containing "Error 403 Forbidden" but none of the earlier
     * phrases exits with 69. An empty or null body falls back to the exception's own message, with
     * code 1442.
     */
    private static void handleApiException(ApiException apiException, String deploymentId) {
        String responseBody = apiException.getResponseBody();
        if (StringUtils.isNotEmpty(responseBody)) {
            if (responseBody.contains("We're sorry, but you've reached the limit of concurrent running virts pool.")) {
                exitWithMessage(3, "You've reached the limit of concurrent running virts\n" +
                        "The Virt was successfully deployed, but cannot be started\n" +
                        "Stop a running Virt on the Virt Server and issue the start command again\n" +
                        "DeploymentID: " + deploymentId);
            } else if (responseBody.contains("Please choose another port.")) {
                exitWithMessage(4, "The Virt was successfully deployed, but cannot be started: " +
                        "The port specified is in use by another Virt or process\n" +
                        "Change the port assigned on either this or another Virt\n" +
                        "DeploymentID: " + deploymentId);
            } else if (responseBody.contains("Invalid port specified")) {
                exitWithMessage(5, "The Virt was successfully deployed, but cannot be started: " +
                        "The port specified is invalid\n" +
                        "The virt has been deployed using the port specified in the project file\n" +
                        "If you want to change it please issue an update command with a valid port\n"+
                        "DeploymentID: " + deploymentId);
            } else if (responseBody.contains("Please contact your VirtServer Administrator to immediately unlock your account.") ||
                        responseBody.contains("maximum number of login attempts has been reached.")) {
                exitWithMessage(66, "Maximum login attempts reached; this account has been locked. " +
                        "Please contact your VirtServer Administrator to immediately unlock your account\n");
            } else if (responseBody.contains("After 5 consecutive unsuccessful login attempts")) {
                exitWithMessage(67, "The username or password is incorrect. After 5 consecutive unsuccessful login attempts, " +
                        "your account will be locked\n");
            } else if (responseBody.contains("The password must be at least 6 characters long")) {
                exitWithMessage(68, "The password must be at least 6 characters long, and requires at least one " +
                        "capital letter and one numeric character. Please reset your password in the VirtServer Command Line " +
                        "Tool to meet security requirements.\n");
            } else if (responseBody.contains("Error 403 Forbidden")) {
                exitWithMessage(69, "The username or password is incorrect");
            }
            // Reached only when no phrase above matched, since each of those branches exits before
            // getting here; the raw body is printed.
            exitWithErrorMessage(1442, "Error during VirtServer communication:\n" + responseBody, false);
        } else {
            exitWithErrorMessage(1442, "Error during VirtServer communication: " + apiException.getLocalizedMessage(), false);
        }
    }

    /**
     * Variant used for tag-wide batches. It prints a message for the one deployment to standard
     * error and returns instead of exiting. It checks a different phrase for the concurrency limit
     * than handleApiException does, and names the virt by title and id.
     */
    private static void handleApiExceptionNoExit(ApiException apiException, DeploymentSummary deploymentSummary) {
        String responseBody = apiException.getResponseBody();
        if (StringUtils.isNotEmpty(responseBody)) {
            if (responseBody.contains("Limit of concurrently running virts reached")) {
                System.err.println(
                        "Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID +
                        "' cannot be started: You've reached the limit of concurrent running Virtual API's."
                );
            } else if (responseBody.contains("Please choose another port.")) {
                // For the busy-port case the body is parsed as a JSON object of string values, and
                // its "error" entry is printed; the entry prints as null when the key is absent.
                Map<String, String> fromJson = new Gson().fromJson(responseBody, new TypeToken<Map<String, String>>() {
                }.getType());
                System.err.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "'" +
                                " cannot be started: " + fromJson.get("error"));
            } else if (responseBody.contains("Invalid port specified")) {
                System.err.println("Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID + "'" +
                        " cannot be started: " +
                        "The port specified is invalid\n" +
                        "The virt has been deployed using the port specified in the project file\n" +
                        "If you want to change it please issue an update command with a valid port");
            } else if (responseBody.contains("The Virt is already running")) {
                System.err.println(
                        "Virtual API '" + deploymentSummary.virtItem.title + "' with deploymentId '" + deploymentSummary.deploymentID +
                        "' is already running");
            } else {
                System.err.println("Error during VirtServer communication:\n" + responseBody);
            }
        } else {
            System.err.println("Error during VirtServer communication: " + apiException.getLocalizedMessage());
        }
    }

    /**
     * Returns null when any of -u, -pw or -s is missing, and the caller then prints the
     * missing-flags error. Otherwise every option is copied into the builder, and an absent option
     * supplies null, e.g. no -ppw gives a null project password.
     */
    private static VirtDeployment buildVirtDeployment(CommandLine commandLine) {
        VirtDeployment virtDeployment = null;
        if (hasAllServerArguments(commandLine)) {
            if (commandLine.hasOption("ppw") && commandLine.hasOption("legacy")) {
                // An encrypted-project password together with --legacy exits with code 668 before
                // any deployment is built.
                exitWithErrorMessage(668, "Encrypted projects are not supported in legacy mode", true);
            }
            final VirtDeployment.Builder builder = new VirtDeployment.Builder();

            virtDeployment = builder
                            .withProjectFile(new File(commandLine.getOptionValue("d")))
                            .withVirtName(commandLine.getOptionValue("n"))
                            .replaceExisting(commandLine.hasOption("r"))
                            .autoStart(isAutoStart(commandLine))
                            .withPort(getPort(commandLine))
                            .withProjectPassword(commandLine.getOptionValue("ppw"))
                            .build();
        }
        return virtDeployment;
    }

    /**
     * Returns null when -p is absent or empty, so the project file's port is kept. Non-numeric
     * text such as "80a" exits with code 667; range is not checked here.
     */
    private static Integer getPort(CommandLine commandLine) {
        String portString = commandLine.getOptionValue("p");
        if (StringUtils.isEmpty(portString)) {
            return null;
        } else {
            try {
                // Integer.valueOf accepts a leading sign, so "-1" yields -1, and the value is
                // passed on without a range check.
                return Integer.valueOf(portString);
            } catch (NumberFormatException e) {
                exitWithErrorMessage(667, "Invalid port: " + portString, true);
                // Satisfies the compiler after the exit call; since System.exit does not return,
                // this null never reaches a caller.
                return null;
            }
        }
    }

    /**
     * Returns null when -a is absent or empty, so the setting is left unspecified. Otherwise
     * Boolean.valueOf gives TRUE only for "true" in any letter case, so "yes" or "1" become FALSE.
     */
    private static Boolean isAutoStart(CommandLine commandLine) {
        String autoStartString = commandLine.getOptionValue("a");
        if (StringUtils.isEmpty(autoStartString)) {
            return null;
        } else {
            return Boolean.valueOf(autoStartString);
        }
    }

    /**
     * Checks only that the three options are present; their values are not checked for emptiness
     * here.
     */
    private static boolean hasAllServerArguments(CommandLine commandLine) {
        return commandLine.hasOption("u") &&
                commandLine.hasOption("pw") &&
                commandLine.hasOption("s");
    }

    /**
     * Update needs the server options plus at least one of -p or -a. For example, -u, -pw, -s and
     * -p 8080 pass, while the server options alone do not.
     */
    private static boolean hasAllUpdateArguments(CommandLine commandLine) {
        return hasAllServerArguments(commandLine) && (commandLine.hasOption("p") || commandLine.hasOption("a"));
    }
}
