/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import java.util.Map;

/**
 * The plug-in protocol that the host calls.
 */
public abstract class Plugin
{
    /** Set by processSetup when a save fails. */
    protected String errorMsg;

    public abstract String getSetupHTML();

    public abstract String getActionHTML();

    public abstract String getHelpHTML();

    public abstract void start();

    public abstract void stop();

    /**
     * Takes the posted setup form, field name to String[], and returns the answer page.
     */
    public abstract String processSetup(Map p);
}
