/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import com.objectplanet.survey.business.User;

public class AdminEvent extends PluginBusEvent
{
    private User user;

    public AdminEvent(User user)
    {
        this.user = user;
    }

    public User getUser()
    {
        return user;
    }
}
