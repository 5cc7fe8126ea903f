/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.util;

import com.objectplanet.survey.business.User;

public class SystemGlobals
{
    private static User surveyUser = new User("system");

    /**
     * The host's home folder: the system property survey.home, the current folder when unset.
     */
    public static String getSystemHome()
    {
        return System.getProperty("survey.home", ".");
    }

    public static void log(String msg, int level)
    {
        System.out.println("[" + level + "] " + msg);
    }

    /**
     * The host's own user, for look-ups.
     */
    public static User getSurveyUser()
    {
        return surveyUser;
    }
}
