/*
 * Prints deployment summaries as a fixed-layout text table on standard output. A first pass over
 * the list finds the widest name, path and joined-tag values, and builds one format string and one
 * matching delimiter line from those widths. A second pass prints a row for each summary.
 * tagsToString is shared by both passes, so the measured width and the printed text stay in step.
 */
package com.welvitro.virtservercli;

import com.welvitro.virtservercli.gson.DeploymentSummary;
import com.welvitro.virtservercli.gson.TagsSummary;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DeploymentListingPrinter
{
    public static void printListing(List<DeploymentSummary> deploymentSummaries)
    {
        // Width floors come from the header texts, so a column is never narrower than its heading;
        // tags start at a floor of 7.
        int nameMaxLength = "Virt name".length();
        int pathMaxLength = "Path".length();
        int tagMaxLength = 7;
        for(DeploymentSummary deploymentSummary  : deploymentSummaries)
        {
            if(deploymentSummary.virtItem.title.length() > nameMaxLength)
            {
                nameMaxLength = deploymentSummary.virtItem.title.length();
            }
            String path = deploymentSummary.virtItem.virtItemProperties.Path;
            // A missing path leaves the width unchanged; String.format then prints it as "null".
            if(null != path && path.length() > pathMaxLength)
            {
                pathMaxLength = path.length();
            }
            List<TagsSummary> tags = deploymentSummary.virtItem.tags;
            String allTags = tagsToString(tags);
            if(allTags.length() > tagMaxLength)
            {
                tagMaxLength = allTags.length();
            }
        }
        // Widths are fixed for identification, port, running and auto start. The tag column gets
        // two extra characters for the surrounding brackets added per row. For example, tags "a"
        // and "bc" join to "a,bc" (4 characters), which stays under the floor of 7, so the field
        // is 9 wide.
        String formatString = "| %-13s | %-" + nameMaxLength + "s | %-" + pathMaxLength + "s | %-6s | %-7s | %-10s | %-" +
                (tagMaxLength+2) + "s |%n";
        // Each dash run equals its column's field width plus the two padding spaces, so the
        // borders line up with the rows. For example, 15 dashes cover the 13-wide ID field.
        String delimiterString = "+---------------+-"+StringUtils.repeat("-", nameMaxLength)+"-+-"+
                StringUtils.repeat("-", pathMaxLength)+"-+--------+---------+------------+-"+
                StringUtils.repeat("-", tagMaxLength + 2)+ "-+";
        System.out.println(delimiterString);
        System.out.format(formatString, "Deployment ID", "Virt name", "Path","Port", "Running", "Auto start", "Tags");
        System.out.println(delimiterString);
        deploymentSummaries.stream().forEach(deploymentSummary ->{
            System.out.format(formatString,
                    deploymentSummary.deploymentID,
                    deploymentSummary.virtItem.title,
                    deploymentSummary.virtItem.virtItemProperties.Path,
                    deploymentSummary.virtItem.virtItemProperties.Port,
                    deploymentSummary.virtItem.running,
                    deploymentSummary.virtItem.virtItemProperties.autoStart,
                    "["+tagsToString(deploymentSummary.virtItem.tags)+"]");
        });
        System.out.println(delimiterString);
    }

    private static String tagsToString(List<TagsSummary> tags)
    {
        // Returns an empty string for an empty tag list, which prints as "[]".
        return tags.stream().map(tagsSummary -> tagsSummary.name).collect(Collectors.joining(","));
    }
}
