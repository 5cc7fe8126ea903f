/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The bus of survey events: components register under a survey id, 0 standing for all surveys.
 */
public class PluginBusSurvey
{
    private static Map components = new HashMap();

    public static synchronized void addToBus(IPBComponent c, int surveyId)
    {
        ArrayList list = (ArrayList)components.get(new Integer(surveyId));
        if (list == null)
            components.put(new Integer(surveyId), list = new ArrayList());
        if (!list.contains(c))
            list.add(c);
    }

    public static synchronized void removeFromBus(IPBComponent c, int surveyId)
    {
        ArrayList list = (ArrayList)components.get(new Integer(surveyId));
        if (list != null)
            list.remove(c);
    }

    /**
     * Called by the host: hands the event to each component registered under that survey id
     * or under 0, once each.
     */
    public static void sendEvent(PluginBusEvent ev, int surveyId)
    {
        ArrayList targets = new ArrayList();
        synchronized (PluginBusSurvey.class)
        {
            int[] ids = { surveyId, 0 };
            for (int i = 0; i < ids.length; i++)
            {
                ArrayList list = (ArrayList)components.get(new Integer(ids[i]));
                for (int j = 0; list != null && j < list.size(); j++)
                    if (!targets.contains(list.get(j)))
                        targets.add(list.get(j));
            }
        }
        for (int i = 0; i < targets.size(); i++)
            ((IPBComponent)targets.get(i)).handleEvent(ev);
    }
}
