/*
 * Immutable-from-outside settings for deploying a project file as a Virt, filled in only through
 * the nested Builder. Callers read it through getters.
 */
package com.welvitro.virtservercli;

import java.io.File;

public class VirtDeployment
{
    private File projectFile;
    private String virtName;
    private boolean replace;
    /**
     * Boxed so it can stay null when never set, unlike replace, which defaults to false.
     */
    private Integer port;
    private Boolean autoStart;
    private String projectPassword;

    /**
     * Private so the Builder is the only way to create an instance.
     */
    private VirtDeployment()
    {
    }

    public File getProjectFile()
    {
        return projectFile;
    }

    public String getVirtName()
    {
        return virtName;
    }

    public String getProjectPassword()
    {
        return projectPassword;
    }

    public boolean isReplace()
    {
        return replace;
    }

    public Integer getPort()
    {
        return port;
    }

    public Boolean isAutoStart()
    {
        return autoStart;
    }

    static public class Builder
    {
        /**
         * All with-calls write into this single instance. build returns that same object, not a
         * copy, so calls made after build still change the returned deployment.
         */
        private VirtDeployment virtDeployment = new VirtDeployment();

        public Builder withProjectFile(File projectFile)
        {
            virtDeployment.projectFile = projectFile;
            return this;
        }

        public Builder withVirtName(String virtName)
        {
            virtDeployment.virtName = virtName;
            return this;
        }

        public Builder withPort(Integer port)
        {
            virtDeployment.port = port;
            return this;
        }

        public Builder replaceExisting(boolean replaceExistingVirt)
        {
            virtDeployment.replace = replaceExistingVirt;
            return this;
        }

        /**
         * Start deployed Virt
         */
        public Builder autoStart(Boolean autoStart)
        {
            virtDeployment.autoStart = autoStart;
            return this;
        }

        public Builder withProjectPassword(String projectPassword)
        {
            virtDeployment.projectPassword = projectPassword;
            return this;
        }

        public VirtDeployment build()
        {
            return virtDeployment;
        }
    }
}
