/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import com.objectplanet.survey.business.User;

public class NewUserEvent extends AdminEvent
{
    private User newUser;

    public NewUserEvent(User user, User newUser)
    {
        super(user);
        this.newUser = newUser;
    }

    public User getNewUser()
    {
        return newUser;
    }
}
