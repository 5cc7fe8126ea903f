/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business;

import com.objectplanet.survey.persistence.PersistenceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the host's surveys in memory, by id.
 */
public class SurveyManager
{
    private static Map surveys = new HashMap();

    public static synchronized void addSurvey(SurveyProxy survey)
    {
        surveys.put(new Long(survey.id), survey);
    }

    /**
     * Returns the survey with that id, or null when there is none.
     */
    public static synchronized SurveyProxy getSurvey(User user, long id)
        throws PersistenceException, SurveySecurityException
    {
        return (SurveyProxy)surveys.get(new Long(id));
    }
}
