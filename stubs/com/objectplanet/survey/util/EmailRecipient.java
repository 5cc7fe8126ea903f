/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.util;

public class EmailRecipient
{
    String email;
    String name;

    public EmailRecipient(String email, String name)
    {
        this.email = email;
        this.name = name;
    }
}
