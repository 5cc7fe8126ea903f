/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business.plugin;

import com.objectplanet.survey.business.User;

public class UserDeletedEvent extends AdminEvent
{
    private User deletedUser;

    public UserDeletedEvent(User user, User deletedUser)
    {
        super(user);
        this.deletedUser = deletedUser;
    }

    public User getDeletedUser()
    {
        return deletedUser;
    }
}
