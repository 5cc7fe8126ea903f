/*
 * Sends plain-text e-mail notifications when respondents start or finish a survey and when surveys
 * or users are created or deleted. Settings are edited through an HTML form and kept in a
 * properties file. start loads that file, and processSetup writes form values into the same
 * Properties object and saves it. Both then call setAttributes, which copies the properties into
 * the message fields and boolean flags and registers the plugin on the admin bus and on one survey
 * bus per configured id. handleEvent checks each event's type against those flags, fills bracketed
 * placeholders in the text with replace, and passes the result to sendEmail.
 */
import com.objectplanet.survey.business.SurveyManager;
import com.objectplanet.survey.business.SurveyProxy;
import com.objectplanet.survey.business.SurveySecurityException;
import com.objectplanet.survey.business.User;
import com.objectplanet.survey.business.plugin.AdminEvent;
import com.objectplanet.survey.business.plugin.IPBComponent;
import com.objectplanet.survey.business.plugin.NewRespondentEvent;
import com.objectplanet.survey.business.plugin.NewSurveyEvent;
import com.objectplanet.survey.business.plugin.NewUserEvent;
import com.objectplanet.survey.business.plugin.Plugin;
import com.objectplanet.survey.business.plugin.PluginBusAdmin;
import com.objectplanet.survey.business.plugin.PluginBusEvent;
import com.objectplanet.survey.business.plugin.PluginBusSurvey;
import com.objectplanet.survey.business.plugin.RespondentCompleteEvent;
import com.objectplanet.survey.business.plugin.SurveyDeletedEvent;
import com.objectplanet.survey.business.plugin.UserDeletedEvent;
import com.objectplanet.survey.persistence.PersistenceException;
import com.objectplanet.survey.util.EmailManager;
import com.objectplanet.survey.util.EmailRecipient;
import com.objectplanet.survey.util.SystemGlobals;
import com.objectplanet.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Plugin that sends e-mail notifications on survey and admin events.
 */
public class ResponseNotifierPlugin extends Plugin implements IPBComponent
{
    /**
     * Placeholder tokens that replace() searches for literally, brackets included; a template must
     * contain exactly this text for a value to be filled in.
     */
    private static final String SURVEY_NAME = "[survey name]";
    private static final String SURVEY_ID = "[survey id]";
    private static final String USER_ID = "[user id]";
    private static final String USER_NAME = "[user name]";
    private static final String NEW_USER_NAME = "[new user name]";
    private static final String DELETED_USER_NAME = "[user deleted name]";
    private static final String RESPONDENT_ID = "[respondent id]";
    /**
     * Default sender address, used until the properties file supplies a "fromEmail" value.
     */
    private static final String FROM_EMAIL = "nobody@nobody.com";

    private static final String PROCESS_OK =
        "<br>The ResponseNotifier setup is saved.<br>&nbsp;";

    private static final String PROCESS_NOK =
        "<br>The configuration values could <b>not</b> be saved.<br>&nbsp;";

    private static final String RESP_COMPLETE_SUBJ = "Survey completed"; 
    /**
     * Default text for the respondent-complete mail; getSurveyMessage fills its survey name and
     * respondent id.
     */
    private static final String RESP_COMPLETE_MSG =
        "Respondent has completed \n\nsurvey: \"[survey name]\"" +
        "\nRespondent id: [respondent id]" + "\n\n";
    
    private static final String NEW_RESP_SUBJ = "New survey started";
    private static final String NEW_RESP_MSG =
        "<br>A new respondent has started to respond to survey \"[survey name]\".\n";

    /**
     * Admin templates are fixed constants, not editable in the setup form; getAdminMessage fills
     * "[user name]" plus one event-specific placeholder.
     */
    private static final String NEW_SURVEY_SUBJ = "Survey created"; 
    private static final String NEW_SURVEY_MSG =
        "A survey was created. \n\nsurvey: [survey id]\ncreated by: [user name]\n";

    private static final String SURVEY_DELETED_SUBJ  = "Survey deleted"; 
    private static final String SURVEY_DELETED_MSG =
        "A survey was deleted \n\nsurvey: [survey name]\ndeleted by: [user name]\n";

    private static final String NEW_USER_SUBJ = "New user created"; 
    private static final String NEW_USER_MSG =
        "A user was created\n\nNew user: [new user name]\nCreated by: [user name]\n";

    private static final String DELETED_USER_SUBJ = "User deleted";
    private static final String DELETED_USER_MSG  =
        "A user was deleted \n\nuser id: [user deleted name]\ndeleted by: [user name]\n";

    EmailManager emailManager = new EmailManager();
    /**
     * A single slot that sendEmail overwrites on every send; if building the new EmailRecipient
     * throws, the exception is logged and whatever the slot already held is used, which is null on
     * the first call.
     */
    EmailRecipient[] recipients = new EmailRecipient[1];
    Properties         props = new Properties();
    /**
     * The path is fixed when the plugin is constructed; start reads this file and processSetup
     * writes back to the same file.
     */
    File               propsFile = new File(SystemGlobals.getSystemHome() +
                                        "/WEB-INF/plugins/ResponseNotifier.properties");
    
    /**
     * Holds the Long survey ids the plugin is currently registered for on PluginBusSurvey;
     * setAttributes relies on the old contents to unregister before replacing the list.
     */
    ArrayList           surveyIds = new ArrayList();

    // Default values.
    String      surveyIdsString = "";
    /**
     * These are only initial values; once setAttributes runs, an absent message property becomes
     * "" rather than the constant, so the constants survive only if start fails to load the file.
     */
    String      newRespondentMessage = NEW_RESP_MSG;
    String      newRespondentSubject = NEW_RESP_SUBJ;
    String      respondentCompleteMessage = RESP_COMPLETE_MSG;
    String      respondentCompleteSubject = RESP_COMPLETE_SUBJ;

    /**
     * Each flag gates one event type in handleEvent and is set to true by setAttributes only when
     * its property is a non-empty string.
     */
    boolean     respondentCompleteOn = false;
    boolean     newRespondentOn = false;
    boolean     newSurveyEventOn = false;
    boolean     surveyDeletedEventOn = false;
    boolean     newUserEventOn = false;
    boolean     userDeletedEventOn = false;
    /**
     * Used by sendEmail as the sender name, the sender address and the only recipient.
     */
    String      fromEmail = FROM_EMAIL;


    /**
     * Constructor.
     */
    public ResponseNotifierPlugin()
    { }

    /**
     * Returns generated HTML to set up the ResponseNotifier
     */
    public String getSetupHTML()
    {
        // Field names here match the keys processSetup reads from the posted map; the "email"
        // field is stored under "fromEmail". Text values pass through escapeHtml so quotes or
        // angle brackets in stored settings cannot end an attribute or the textarea early.
        return "<FORM ACTION=\"plugin.do?action=process\" METHOD=POST>" +
                "<input type=hidden name=pluginName value=ResponseNotifierPlugin>" +

                "<table width=\"100%\">" +
                "\t<tr><td class=form colspan=2 height=5></td></tr>" +
                "\t<tr><td class=listsubtitle colspan=2>Survey events</td></tr>" +
                "\t<tr><td class=form colspan=2 height=5></td></tr>" +
                "\t<tr><td class=form width=\"30%\"><nobr>" +
                "\t\t\tSurvey ids (separated by comma. 0=all):<nobr>" +
                "\t\t</td>" +
                "\t\t<td class=form width=\"70%\">" +
                "\t\t\t<INPUT TYPE=\"text\" class=field400 size=40 " +
                "\t\t\tname=\"surveyId\" value=\"" + escapeHtml(surveyIdsString) + "\">" +
                "\t\t</td>" +
                "\t</tr>" +

                "\t<tr><td class=form>New respondent notification:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=\"checkbox\" class=checkbox " +
                "\t\t\tname=\"newRespondentOn\"" + getChecked(newRespondentOn) + ">" +
                "\t\t</td>" +
                "\t</tr>" +
                
                "\t<tr><td class=form>New respondent message:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<TEXTAREA class=text400 cols=40 rows=4 " +
                "\t\t\tname=\"newRespondentMessage\">" + escapeHtml(newRespondentMessage) +
                "</TEXTAREA>" +
                "\t\t</td>" +
                "\t</tr>" +
                
                "\t<tr><td class=form>Respondent complete notification:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=checkbox class=checkbox " +
                "\t\t\tname=\"respondentCompleteOn\"" + getChecked(respondentCompleteOn) + ">" +
                "\t\t</td>" +
                "\t</tr>" +
                
                "\t<tr><td class=form>Respondent complete message:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<TEXTAREA class=text400 cols=40 rows=4 " +
                "\t\t\tname=\"respondentCompleteMessage\">" + escapeHtml(respondentCompleteMessage) +
                "</TEXTAREA>" +
                "\t\t</td>" +
                "\t</tr>" +
                
                "\t<tr><td class=form>Email address:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=\"text\" class=field400 size=40 " +
                "\t\t\tname=\"email\" value=\"" + escapeHtml(fromEmail) + "\">" +
                "\t\t</td>" +
                "\t</tr>" +

                "\t<tr><td class=form height=10 colspan=2></td></tr>" +

                "\t<tr><td class=listsubtitle colspan=2>Admin events</td></tr>" +
                "\t<tr><td class=form colspan=2 height=5></td></tr>" +

                "\t<tr><td class=form>New user notification:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=checkbox class=checkbox " +
                "\t\t\tname=\"newUserEventOn\"" + getChecked(newUserEventOn) + ">" +
                "\t\t</td>" +
                "\t</tr>" +

                "\t<tr><td class=form>User delete notification:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=checkbox class=checkbox " +
                "\t\t\tname=\"userDeletedEventOn\"" + getChecked(userDeletedEventOn) + ">" +
                "\t\t</td>" +
                "\t</tr>" +

                "\t<tr><td class=form>New survey notification:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=checkbox class=checkbox " +
                "\t\t\tname=\"newSurveyEventOn\"" + getChecked(newSurveyEventOn) + ">" +
                "\t\t</td>" +
                "\t</tr>" +

                "\t<tr><td class=form>Survey delete notification:</td>" +
                "\t\t<td class=form>" +
                "\t\t\t<INPUT TYPE=checkbox class=checkbox " +
                "\t\t\tname=\"surveyDeletedEventOn\"" + getChecked(surveyDeletedEventOn) + ">" +
                "\t\t</td>" +
                "\t</tr>" +
                "\t<tr><td class=form colspan=2 height=5></td></tr>" +
                "</table>" +

                "<center>" +
                "<table width=\"100%\">" +
                "\t<tr><td align=center class=listitemspace>" +
                "\t\t\t<INPUT TYPE=submit class=button name=submitButton value=\"Save\">" +
                "\t\t</td>" +
                "\t</tr>" +
                "</table>" +
                "</center>";
    }

    /**
     * Returns an HTML string displaying the ResponseNotifier plugin.
     */
    public String getActionHTML()
    {
        // Static text; it does not depend on any plugin state.
        return "<br><br>Action screen for the Response notifier plugin<br><br>&nbsp;";
    }

    /**
     * Returns an HTML string displaying a help screen for the ResponseNotifier plugin.
     */
    public String getHelpHTML()
    {
        return "<br><br>Help screen for the Response notifier plugin is not implemented yet" +
               "<br><br>&nbsp;";
    }

    /**
     * Plugin protocol. Called by the plugin handler on application start.
     */
    public void start()
    {
        // Load preference file.
        try {
            // The file is read through a buffered stream wrapped around this one; only the inner
            // stream is closed.
            FileInputStream     fis = new FileInputStream(propsFile);
            BufferedInputStream bis = new BufferedInputStream(fis);

            // Loads into the shared props object that processSetup later updates and saves.
            props.load(bis);
            fis.close();
        } catch(FileNotFoundException e) {
            // Returning here skips setAttributes, so every flag stays false, the plugin joins no
            // bus and no mail is sent until a setup form is saved.
            SystemGlobals.log(propsFile.getAbsolutePath() + " file not found: ", 3);
            return;
        } catch(IOException ie) {
            SystemGlobals.log(propsFile.getAbsolutePath() +
                              "/PluginNotifier.properties file could not be loaded: " +
                              ie.getMessage(), 3);
            return;
        }

        // Applies the loaded values to the fields and bus registrations.
        setAttributes();

        SystemGlobals.log("ResponseNotifierPlugin loaded", 1);
    }

    /**
     * Plugin protocol. Called by the plugin handler on application stop.
     */
    public void stop()
    {
    }   

    /**
     * Processes THIS plugin's setup request.
     */
    public String processSetup( Map p )
    {
        // process the surveyId array
        String[]        pValues = (String[])p.get("surveyId");
        // Each form value arrives as a String array; only its first element is used.
        String          pValue = null;

        // If the form did not send surveyId, the stored id list is left as it was.
        if (pValues != null)
        {
            pValue = pValues[0];
            props.setProperty( "surveyId", pValue );
        }

        // Browsers omit unchecked checkboxes from a post, so a missing key means off and is stored
        // as ""; any non-empty value is stored as "checked", which setAttributes reads as true.
        pValues = (String[])p.get( "newRespondentOn" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];
        if (pValue != null && !pValue.equals("") )
            props.setProperty("newRespondentOn", "checked");
        else props.setProperty("newRespondentOn", "");
            
        pValues = (String[])p.get( "newRespondentMessage" );
        // A missing textarea value leaves the stored message unchanged.
        if (pValues != null)
        {
            pValue = pValues[0];
            props.setProperty("newRespondentMessage", pValue);
        }

        pValues = (String[])p.get( "respondentCompleteOn" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];

        if (pValue != null && !pValue.equals("") )
            props.setProperty("respondentCompleteOn", "checked");
        else props.setProperty("respondentCompleteOn", "");

        pValues = (String[])p.get( "respondentCompleteMessage" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];
        props.setProperty("respondentCompleteMessage", pValue);

        pValues = (String[])p.get( "newUserEventOn" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];
        if (pValue != null && !pValue.equals("") )
            props.setProperty("newUserEventOn","checked");
        else props.setProperty("newUserEventOn","");

        pValues = (String[])p.get( "userDeletedEventOn" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];
        if (pValue != null && !pValue.equals("") )
            props.setProperty("userDeletedEventOn", "checked");
        else props.setProperty("userDeletedEventOn", "");

        pValues = (String[])p.get( "newSurveyEventOn" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];
        if (pValue != null && !pValue.equals("") )
            props.setProperty("newSurveyEventOn", "checked");
        else props.setProperty("newSurveyEventOn", "");

        pValues = (String[])p.get( "surveyDeletedEventOn" );
        pValue = null;
        if (pValues != null) pValue = pValues[0];
        if (pValue != null && !pValue.equals("") )
            props.setProperty("surveyDeletedEventOn", "checked");
        else props.setProperty("surveyDeletedEventOn", "");

        pValues = (String[])p.get( "email" );
        pValue = null;
        if (pValues != null)
            pValue = pValues[0];

        // Stored under "fromEmail", the key setAttributes reads, not under the form field's name
        // "email".
        props.setProperty("fromEmail", pValue);

        // Boolean flags
        setAttributes();
        
        // Write back data to file.
        try {
            // setAttributes has already applied the new settings in memory, so if this write fails
            // they stay active for the running application but are not in the file; the failure
            // text plus the exception message is returned instead of the success text.
            Utilities.storeProps(props, propsFile);
        } catch( IOException e )
        {
            errorMsg = PROCESS_NOK;
            errorMsg += "<br><br>" + e.getMessage();
            return errorMsg;
        }

        // Response to caller.
        return PROCESS_OK;
    }

    /**
     * Handle one plugin event.
     */
    public void handleEvent(PluginBusEvent ev)
    {
        // At most one branch runs per event. An event whose flag is off, or of any other type,
        // sends nothing. Subjects always come from the constants; respondent mails use the
        // configurable message fields, and admin mails use the fixed templates.
        if (ev instanceof NewRespondentEvent &&
            newRespondentOn == true )
        {
            NewRespondentEvent  evt = (NewRespondentEvent)ev;

            // The respondent id is passed here as well, so a "[respondent id]" placed in a custom
            // new-respondent message is filled too.
            sendEmail(NEW_RESP_SUBJ,
                      getSurveyMessage(newRespondentMessage, evt.getSurveyId(),
                                       evt.getRespondentId()));
        } else if (ev instanceof RespondentCompleteEvent &&
                   respondentCompleteOn == true )
        {
            RespondentCompleteEvent evt = (RespondentCompleteEvent)ev;

            sendEmail(RESP_COMPLETE_SUBJ,
                      getSurveyMessage(respondentCompleteMessage,
                                       evt.getSurveyId(),
                                       evt.getRespondentId()));
        } else if (ev instanceof NewSurveyEvent &&
                   newSurveyEventOn == true )
        {
            NewSurveyEvent  evt = (NewSurveyEvent)ev;
            sendEmail(NEW_SURVEY_SUBJ, getAdminMessage(evt));
        } else if (ev instanceof SurveyDeletedEvent &&
                   surveyDeletedEventOn == true )
        {
            SurveyDeletedEvent  evt = (SurveyDeletedEvent)ev;
            sendEmail(SURVEY_DELETED_SUBJ, getAdminMessage(evt));
        } else if (ev instanceof NewUserEvent &&
                   newUserEventOn == true )
        {
            NewUserEvent  evt = (NewUserEvent)ev;
            sendEmail(NEW_USER_SUBJ, getAdminMessage(evt));
        } else if (ev instanceof UserDeletedEvent &&
                   userDeletedEventOn == true )
        {
            UserDeletedEvent  evt = (UserDeletedEvent)ev;
            sendEmail(DELETED_USER_SUBJ, getAdminMessage(evt));
        }
    }

    /*
     * Send stored message by email.
     */
    private void sendEmail(String subject, String message)
    {
        // The configured address serves as display name, sender and sole recipient, so each
        // notification is mailed from that address to itself.
        String fromName = fromEmail;

        try {
            recipients[0] = new EmailRecipient( fromEmail, fromName);
        } catch( Exception x) {
            SystemGlobals.log(x.toString(),
                              3);
        }

        // The body is declared as text/plain.
        emailManager.sendEmail(fromName, fromEmail, recipients,
                               subject, message,
                               "text/plain");
    }

    /*
     * Set default values in case properties file is incomplete.
     */
    private void setAttributes()
    {
        String newRespondentBool;
        String respondentCompleteBool;

        String   adminEventOn;

        // A missing property yields "" rather than the default template.
        if ((newRespondentMessage = props.getProperty("newRespondentMessage")) == null)
            newRespondentMessage = "";
        if ((respondentCompleteMessage =
             props.getProperty("respondentCompleteMessage")) == null)
            respondentCompleteMessage = "";
        // Only a missing key falls back to the default sender; an empty value read from the file
        // is kept as is.
        if ((fromEmail = props.getProperty("fromEmail")) == null)
            fromEmail = FROM_EMAIL;

        // convert to boolean.
        respondentCompleteBool = props.getProperty("respondentCompleteOn");
        // Any non-empty string counts as on; processSetup writes "checked" or "", so for example
        // "checked" gives true and "" gives false.
        if (respondentCompleteBool != null &&
            !respondentCompleteBool.equals(""))
            respondentCompleteOn = true;
        else respondentCompleteOn = false;

        newRespondentBool = props.getProperty("newRespondentOn");
        if (newRespondentBool != null &&
            !newRespondentBool.equals(""))
            newRespondentOn = true;
        else newRespondentOn = false;

        adminEventOn = props.getProperty("newUserEventOn");
        if (adminEventOn != null &&
            !adminEventOn.equals(""))
            newUserEventOn = true;
        else newUserEventOn = false;

        adminEventOn = props.getProperty("userDeletedEventOn");
        if (adminEventOn != null &&
            !adminEventOn.equals(""))
            userDeletedEventOn = true;
        else userDeletedEventOn = false;

        adminEventOn = props.getProperty("newSurveyEventOn");
        if (adminEventOn != null &&
            !adminEventOn.equals(""))
            newSurveyEventOn = true;
        else newSurveyEventOn = false;

        // After this last admin flag is read, the plugin joins PluginBusAdmin if at least one of
        // the four admin flags is on and leaves it otherwise; the two respondent flags play no
        // part in this.
        adminEventOn = props.getProperty("surveyDeletedEventOn");
        if (adminEventOn != null &&
            !adminEventOn.equals(""))
            surveyDeletedEventOn = true;
        else surveyDeletedEventOn = false;

        // Are we listening to admin?
        if (newUserEventOn==false &&
            userDeletedEventOn==false &&
            newSurveyEventOn == false &&
            surveyDeletedEventOn == false)
            PluginBusAdmin.removeFromBus(this);
        else
            PluginBusAdmin.addToBus(this);

        // Get the array of ids and convert to string.
        surveyIdsString = props.getProperty("surveyId");
        // The unregister loop must run while surveyIds still holds the previous ids, before
        // getLongValues replaces the list; otherwise registrations for ids removed from the
        // setting would remain on their survey buses.
        if (surveyIdsString == null)
            surveyIdsString = "";

        // remove from all busses.
        for (int i=0; i<surveyIds.size(); i++)
            PluginBusSurvey.removeFromBus(this,
                                          ((Long)surveyIds.get(i)).intValue());

        // We actually need to retrieve the array to reset
        // our arraylist of values.
        surveyIds = getLongValues(surveyIdsString);
        // Rebuilds the setting from the parsed ids so the form shows a normalized list; for
        // example "5,abc,12" parses to [5, 12] and becomes "5,12".
        StringBuffer b = new StringBuffer();
        for (int i=0; i< surveyIds.size(); i++)
        {
            b.append(((Long)surveyIds.get(i)).toString());
            if (i<(surveyIds.size()-1))
                b.append(",");
        }
        this.surveyIdsString = b.toString();
        
        // Must add it again for deploying. 
        for (int i=0; i<surveyIds.size(); i++)
        {
            // One addToBus call is made per list entry, so a setting such as "4,4" registers twice
            // for survey 4.
            PluginBusSurvey.addToBus(this,
                                     ((Long)surveyIds.get(i)).intValue());
        }

        // Writes to standard output, not to the SystemGlobals log.
        System.out.println("setAttributes end: Survey ids: " + surveyIdsString);
    }

    /**
     * Replace some variable in the respondent conclude
     * message with their real values.
     *
     * @param message The message read in the properties
     * @param surveyId The survey id
     * @param respondentId The respondent id
     * @return The message with the variable replaced.
     */
    private String getSurveyMessage( String message,
                                     long surveyId,
                                     long respondentId
    )
    {
        // A null message is returned as null and passed on to sendEmail unchanged.
        if (message == null)
            return null;

        StringBuffer        buf = new StringBuffer(message);

        SurveyProxy survey = null;

        try {
        // The lookup runs as the system survey user that SystemGlobals supplies, not as the user
        // behind the event.
        survey = SurveyManager.getSurvey(SystemGlobals.getSurveyUser(),
                                         surveyId) ;
        } catch (PersistenceException d) {
            // If the lookup fails, the template is returned with no placeholders filled, so a
            // "[survey name]" in it stays in the mail as written.
            return message;
        } catch (SurveySecurityException e)
        {
            return message;
        }
            
        if (survey == null)
            return message;

        // Every "[survey name]" in the message is replaced with the survey's name, and every
        // "[respondent id]" with the respondent id.
        replace(SURVEY_NAME, survey.getSurveyName(), buf);
        // The id is converted to decimal text; for example 42 becomes "42".
        replace(RESPONDENT_ID, respondentId + "", buf);

        return buf.toString();
    }

    /**
     * Fills only "[user name]" with the acting user's login; a null message or a null user returns
     * the message unchanged, so the placeholder stays.
     */
    private String prepareAdminMessage(String msg, User user )
    {
        if (msg == null || user == null)
            return msg;

        StringBuffer        buf = new StringBuffer(msg);

        replace(USER_NAME, user.getLogin(), buf);

        return buf.toString();
    }
    
    
    /**
     * Each branch first fills the acting user through prepareAdminMessage and then its own
     * placeholder. An event of any other type yields "".
     */
    private String getAdminMessage(AdminEvent event)
    {
        String answer = "";
        StringBuffer buf = null;
        
        if (event instanceof NewSurveyEvent)
        {
            answer = NEW_SURVEY_MSG;
            NewSurveyEvent e = (NewSurveyEvent)event;
            answer = prepareAdminMessage(answer, e.getUser());
            buf = new StringBuffer(answer);
            // The created survey is shown by its numeric id, for example "survey: 17".
            replace(SURVEY_ID, e.getSurveyId() + "", buf);
        } else if (event instanceof SurveyDeletedEvent)
        {
            answer = SURVEY_DELETED_MSG;
            SurveyDeletedEvent e = (SurveyDeletedEvent)event;
            answer = prepareAdminMessage(answer, e.getUser());
            String name = null;
            long id = e.getSurveyId();
            
            try {
                // The deleted survey is looked up by id to get its name; if the lookup throws, the
                // text returned has the user filled in but still contains "[survey name]".
                SurveyProxy p = SurveyManager.getSurvey(SystemGlobals.getSurveyUser(),
                                                        id);
                name = p.getSurveyName();
            } catch (PersistenceException d) {
                return answer;
            } catch (SurveySecurityException x)
            {
                return answer;
            }
            buf = new StringBuffer(answer);

            replace(SURVEY_NAME, name, buf);
        } else if (event instanceof NewUserEvent)
        {
            answer = NEW_USER_MSG;
            NewUserEvent e = (NewUserEvent)event;
            answer = prepareAdminMessage(answer, e.getUser());
            buf = new StringBuffer(answer);

            // The created user's login replaces "[new user name]".
            replace(NEW_USER_NAME, e.getNewUser().getLogin(), buf);
        } else if (event instanceof UserDeletedEvent )
        {
            answer = DELETED_USER_MSG;
            UserDeletedEvent ev = (UserDeletedEvent)event;
            answer = prepareAdminMessage(answer, ev.getUser());
            buf = new StringBuffer(answer);
            
            // The deleted user's login replaces the placeholder, even though the template labels
            // it "user id".
            replace(DELETED_USER_NAME, ev.getDeletedUser().getLogin(), buf);
        }

        // buf is null only when no branch matched, and in that case answer is still "".
        if (buf != null)
            answer = buf.toString();
        
        return answer;
    }

    /*
     * Replace one word in a message.
     */
    private void replace(String old, String replacement,
                         StringBuffer message)
    {
        // Example: replacing "[user name]" (11 characters) with "bob" in "by [user name]." finds
        // pos 3, replaces positions 3 to 14 with "bob", then searches again from 6 and finds
        // nothing.
        int                 keyLength = old.length();

        // Each match is replaced from left to right, and the next search starts right after the
        // inserted text. replacement must not be null, because StringBuffer.replace throws on a
        // null string.
        for (int pos = message.toString().indexOf(old, 0);
             pos > -1;
             pos = message.toString().indexOf(old, pos + replacement.length()))
            message.replace(pos, pos + keyLength, replacement);
    }

    /**
     * Parse the string to its value. The format of the string
     * is 
     * <value>[<value>,]*
     *
     * @param s The string of values
     * @return An arraylist with all the values.
     */
    private ArrayList getLongValues(String s)
    {
        // null or "" gives an empty list, which leaves the plugin on no survey bus.
        ArrayList answer = new ArrayList();

        if (s == null || s.equals(""))
            return answer;

        // StringTokenizer skips empty tokens, so "1,,2" yields only "1" and "2".
        StringTokenizer t = new StringTokenizer(s, ",");

        while (t.hasMoreElements())
        {
            try {
            // Long parsing does not trim whitespace, so in "3, 7,x" both " 7" and "x" throw and
            // are dropped, leaving [3].
            answer.add(new Long(t.nextToken()));
            } catch (NumberFormatException e)
            {
                // just ignore, what can we do here?
            }
        }

        return answer;
    }


    /**
     * The leading space lets the result follow the name attribute's closing quote directly, giving
     * name="x" checked.
     */
    private String getChecked(boolean v)
    {
        if (v)
            return " checked";

        return "";
    }

    /*
     * Encode a text value for output in an HTML page.
     */
    private String escapeHtml(String s)
    {
        // Returns null for null input; the fields passed in from getSetupHTML are not null after
        // setAttributes has run.
        if (s == null)
            return null;

        // Sized for the unescaped length; the buffer grows if entities are added.
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                // Escaping the double quote keeps value="..." attributes intact; for example a"b
                // becomes a&quot;b.
                case '"': b.append("&quot;"); break;
                // A numeric entity is used for the apostrophe, because &apos; is not defined in
                // HTML 4.
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
