/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business;

public class SurveyProxy
{
    long id;
    private String name;

    public SurveyProxy(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getSurveyName()
    {
        return name;
    }
}
