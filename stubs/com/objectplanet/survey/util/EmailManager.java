/*
 * Stand-in for the survey server's class of this name: only the members that the plug-in
 * and the example host call.
 */
package com.objectplanet.survey.util;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail over SMTP with JavaMail, to the server that the system properties mail.smtp.host
 * and mail.smtp.port name (localhost when unset).
 */
public class EmailManager
{
    /**
     * Throws nothing: a failed send is logged.
     */
    public void sendEmail(String fromName, String fromEmail, EmailRecipient[] recipients,
                          String subject, String message, String contentType)
    {
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
            msg.setFrom(new InternetAddress(fromEmail, fromName));
            for (int i = 0; i < recipients.length; i++)
                msg.addRecipient(Message.RecipientType.TO,
                                 new InternetAddress(recipients[i].email, recipients[i].name));
            msg.setSubject(subject);
            msg.setContent(message, contentType);
            Transport.send(msg);
        } catch (Exception e) {
            SystemGlobals.log("Mail could not be sent: " + e, 3);
        }
    }
}
