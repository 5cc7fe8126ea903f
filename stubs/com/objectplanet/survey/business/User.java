/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.business;

public class User
{
    private String login;

    public User(String login)
    {
        this.login = login;
    }

    public String getLogin()
    {
        return login;
    }
}
