/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import java.util.ArrayList;

/**
 * The bus of admin events: each component on it is there once.
 */
public class PluginBusAdmin
{
    private static ArrayList components = new ArrayList();

    public static synchronized void addToBus(IPBComponent c)
    {
        if (!components.contains(c))
            components.add(c);
    }

    public static synchronized void removeFromBus(IPBComponent c)
    {
        components.remove(c);
    }

    /**
     * Called by the host: hands the event to each component on the bus.
     */
    public static void sendEvent(PluginBusEvent ev)
    {
        Object[] list;
        synchronized (PluginBusAdmin.class)
        {
            list = components.toArray();
        }
        for (int i = 0; i < list.length; i++)
            ((IPBComponent)list[i]).handleEvent(ev);
    }
}
