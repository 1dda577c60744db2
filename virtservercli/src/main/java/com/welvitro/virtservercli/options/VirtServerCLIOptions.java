/*
 * Builds the Commons CLI option table of the client. Each entry gives a short name, an optional
 * long name, the number of values it takes, the name of that value and its help text. Options that
 * take two values read them in order, e.g. -ut old new. Their argName holds "> <" because the help
 * printer wraps argName in angle brackets, so the help shows "<old tag> <new tag>".
 */
package com.welvitro.virtservercli.options;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Every option that VirtServerCLI reads.
 */
public final class VirtServerCLIOptions {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private VirtServerCLIOptions() {
    }

    /**
     * Returns a fresh Options on each call. Entries with a null long name can only be given in
     * their short form, e.g. -ppw.
     */
    public static Options initOptions() {
        Options options = new Options();
        options.addOption(option("d", "deploy", 1, "project file", "Deploy a virt from the given project file"));
        options.addOption(option("n", null, 1, "virt name", "Name of the virt to deploy"));
        options.addOption(option("r", "replace", 0, null, "Replace the virt if it is already deployed"));
        options.addOption(option("a", null, 1, "true|false", "Start the virt automatically"));
        options.addOption(option("p", null, 1, "port", "Port of the virt"));
        options.addOption(option("ppw", null, 1, "password", "Password of an encrypted project"));
        options.addOption(option("u", null, 1, "user", "Virt server user name"));
        options.addOption(option("pw", null, 1, "password", "Virt server password"));
        options.addOption(option("s", null, 1, "host:port", "Virt server"));
        options.addOption(option("legacy", "legacy", 0, null, "Use the legacy API"));
        options.addOption(option("ls", "list", 0, null, "List the deployments"));
        options.addOption(option("start", "start", 1, "deployment ID", "Start a deployment"));
        options.addOption(option("stop", "stop", 1, "deployment ID", "Stop a deployment"));
        options.addOption(option("delete", "delete", 1, "deployment ID", "Delete a deployment"));
        options.addOption(option("update", "update", 1, "deployment ID", "Update the port (-p) and/or auto start (-a) of a deployment"));
        options.addOption(option("ct", null, 1, "tag", "Create a tag"));
        options.addOption(option("dt", null, 1, "tag", "Delete a tag"));
        options.addOption(option("ut", null, 2, "old tag> <new tag", "Rename a tag"));
        options.addOption(option("at", null, 2, "deployment ID> <tag", "Assign a tag to a deployment"));
        options.addOption(option("uat", null, 2, "deployment ID> <tag", "Unassign a tag from a deployment"));
        options.addOption(option("startwt", null, 1, "tag", "Start every deployment with the tag"));
        options.addOption(option("stopwt", null, 1, "tag", "Stop every deployment with the tag"));
        options.addOption(option("audit", "audit", 0, null, "Print the audit log"));
        options.addOption(option("h", "help", 0, null, "Print this usage"));
        return options;
    }

    private static Option option(String shortName, String longName, int args, String argName, String description) {
        // A null long name leaves no long form. A count of 0 makes the option a flag, and 1 or 2
        // is the number of values the parser takes after it.
        return Option.builder(shortName).longOpt(longName).numberOfArgs(args).argName(argName).desc(description).build();
    }
}
