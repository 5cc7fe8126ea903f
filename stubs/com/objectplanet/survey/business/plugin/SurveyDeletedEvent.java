/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import com.objectplanet.survey.business.User;

public class SurveyDeletedEvent extends AdminEvent
{
    private long surveyId;

    public SurveyDeletedEvent(User user, long surveyId)
    {
        super(user);
        this.surveyId = surveyId;
    }

    public long getSurveyId()
    {
        return surveyId;
    }
}
