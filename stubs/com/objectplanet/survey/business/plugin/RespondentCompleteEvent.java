/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

public class RespondentCompleteEvent extends PluginBusEvent
{
    private long surveyId;
    private long respondentId;

    public RespondentCompleteEvent(long surveyId, long respondentId)
    {
        this.surveyId = surveyId;
        this.respondentId = respondentId;
    }

    public long getSurveyId()
    {
        return surveyId;
    }

    public long getRespondentId()
    {
        return respondentId;
    }
}
