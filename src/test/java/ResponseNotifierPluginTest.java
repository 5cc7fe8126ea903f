import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.objectplanet.survey.business.SurveyManager;
import com.objectplanet.survey.business.SurveyProxy;
import com.objectplanet.survey.business.User;
import com.objectplanet.survey.business.plugin.NewRespondentEvent;
import com.objectplanet.survey.business.plugin.NewSurveyEvent;
import com.objectplanet.survey.business.plugin.NewUserEvent;
import com.objectplanet.survey.business.plugin.PluginBusAdmin;
import com.objectplanet.survey.business.plugin.PluginBusSurvey;
import com.objectplanet.survey.business.plugin.RespondentCompleteEvent;
import com.objectplanet.survey.business.plugin.SurveyDeletedEvent;
import com.objectplanet.survey.business.plugin.UserDeletedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drives the plug-in as the host does, with GreenMail as the SMTP server.
 */
public class ResponseNotifierPluginTest
{
    /**
     * The GreenMail server and the mail.smtp.port property that EmailManager's JavaMail session
     * reads both use this port, so the two must stay equal.
     */
    private static final int PORT = 3025;

    @Rule public GreenMailRule mail = new GreenMailRule(new ServerSetup(PORT, "127.0.0.1", "smtp"));
    @Rule public TemporaryFolder home = new TemporaryFolder();

    private final User admin = new User("admin");
    /**
     * Raw list of every ResponseNotifierPlugin made in the current test, read by leaveBuses.
     */
    private final List plugins = new ArrayList();
    private File propsFile;

    @BeforeClass
    public static void mailServer()
    {
        // EmailManager builds its Session from System.getProperties() on each send, so setting
        // these once before all tests is enough.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(PORT));
    }

    @Before
    public void surveyHome() throws Exception
    {
        // The TemporaryFolder root differs per test, so survey.home is reset here for
        // SystemGlobals.getSystemHome to pick up.
        System.setProperty("survey.home", home.getRoot().getPath());
        // Only the folders are created; the properties file itself does not exist until a save, so
        // a first start() finds no settings.
        propsFile = new File(home.newFolder("WEB-INF", "plugins"), "ResponseNotifier.properties");
    }

    /** Leaves the static buses as found: a save with every box off and no ids. */
    @After
    public void leaveBuses()
    {
        for (int i = 0; i < plugins.size(); i++)
            ((ResponseNotifierPlugin)plugins.get(i)).processSetup(
                form("surveyId", "", "respondentCompleteMessage", "", "email", "x@localhost"));
    }

    private ResponseNotifierPlugin plugin()
    {
        ResponseNotifierPlugin p = new ResponseNotifierPlugin();
        plugins.add(p);
        return p;
    }

    /** A posted form as a browser sends it: an unchecked box is absent. */
    private static Map form(String... pairs)
    {
        Map m = new HashMap();
        // Reads pairs two at a time, e.g. form("a","1","b","2") gives {a=["1"], b=["2"]}. An odd
        // count throws on pairs[i + 1], and a repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2)
            m.put(pairs[i], new String[] { pairs[i + 1] });
        return m;
    }

    private MimeMessage[] mails(int n) throws Exception
    {
        // The result of the wait is ignored, so a timeout shows up as the count check below
        // failing. getReceivedMessages is cumulative for the test, so mails(3) also returns
        // earlier mail.
        mail.waitForIncomingEmail(5000, n);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(n, got.length);
        return got;
    }

    /** A text area's content as a browser posts it back. */
    private static String textArea(String html, String name)
    {
        String start = "name=\"" + name + "\">";
        // Content starts right after the opening tag and runs to the next closing tag.
        int from = html.indexOf(start) + start.length();
        // &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<". For example,
        // "a&lt;b &amp; &quot;c&quot;" gives a<b & "c".
        return html.substring(from, html.indexOf("</TEXTAREA>", from)).replace("&quot;", "\"")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String text(MimeMessage m) throws Exception
    {
        // SMTP delivers CRLF line ends; turning them into \n lets the assertions use plain \n.
        return ((String)m.getContent()).replace("\r\n", "\n");
    }

    @Test
    public void startLoadsSavedSettings() throws Exception
    {
        SurveyManager.addSurvey(new SurveyProxy(11, "Loaded"));
        plugin().start();
        PluginBusSurvey.sendEvent(new NewRespondentEvent(11, 1), 11);
        PluginBusAdmin.sendEvent(new NewUserEvent(admin, new User("ann")));
        // With no saved file, the started plug-in sends nothing for either bus.
        mails(0);

        Properties saved = new Properties();
        saved.setProperty("surveyId", "11");
        saved.setProperty("newRespondentOn", "checked");
        saved.setProperty("newRespondentMessage", "Hello [survey name]");
        saved.setProperty("newUserEventOn", "checked");
        saved.setProperty("fromEmail", "boss@localhost");
        FileOutputStream out = new FileOutputStream(propsFile);
        saved.store(out, null);
        out.close();

        // A second plug-in starts after the file is written. The first plug-in is still
        // registered, so the count of 2 also shows that it stays silent.
        plugin().start();
        PluginBusSurvey.sendEvent(new NewRespondentEvent(11, 1), 11);
        PluginBusAdmin.sendEvent(new NewUserEvent(admin, new User("ann")));
        MimeMessage[] got = mails(2);
        assertEquals("Hello Loaded", text(got[0]));
        // The saved file has no email key; the test expects the saved fromEmail value as the
        // recipient.
        assertEquals("boss@localhost", ((InternetAddress)got[0].getAllRecipients()[0]).getAddress());
        assertTrue(text(got[1]).contains("New user: ann"));
    }

    @Test
    public void setupPageShowsCurrentSettings()
    {
        ResponseNotifierPlugin p = plugin();
        // "3,x,,7" should come back as "3,7", with the non-numeric and empty ids dropped. The text
        // area should show the message HTML-escaped.
        p.processSetup(form("surveyId", "3,x,,7", "newRespondentOn", "on",
                            "newRespondentMessage", "a<b & \"c\"",
                            "respondentCompleteMessage", "", "email", "me@localhost"));
        String html = p.getSetupHTML();
        assertTrue(html.contains("name=\"surveyId\" value=\"3,7\""));
        assertTrue(html.contains("name=\"newRespondentOn\" checked>"));
        // respondentCompleteOn is absent from the form, so its box must render without checked.
        assertTrue(html.contains("name=\"respondentCompleteOn\">"));
        assertTrue(html.contains(">a&lt;b &amp; &quot;c&quot;</TEXTAREA>"));
        assertTrue(html.contains("value=\"me@localhost\""));
        assertTrue(html.contains("Respondent complete message:</td>"));
    }

    @Test
    public void saveWritesFileAndAppliesAtOnce() throws Exception
    {
        ResponseNotifierPlugin p = plugin();
        // No start() call: the save alone must make the plug-in react to the next event.
        p.processSetup(form("newUserEventOn", "on", "respondentCompleteMessage", "",
                            "email", "me@localhost"));
        PluginBusAdmin.sendEvent(new NewUserEvent(admin, new User("ann")));
        mails(1);
        Properties saved = new Properties();
        FileInputStream in = new FileInputStream(propsFile);
        saved.load(in);
        in.close();
        assertEquals("checked", saved.getProperty("newUserEventOn"));

        // This form leaves out newUserEventOn, which turns it off. Neither the user event nor the
        // survey event may add a mail, so the total stays at 1.
        p.processSetup(form("respondentCompleteMessage", "", "email", "me@localhost"));
        PluginBusAdmin.sendEvent(new NewUserEvent(admin, new User("bob")));
        PluginBusAdmin.sendEvent(new NewSurveyEvent(admin, 1));
        mails(1);
    }

    @Test
    public void failedSaveIsAnswered()
    {
        // A directory at the file's path makes the save fail.
        propsFile.mkdir();
        String answer = plugin().processSetup(form("respondentCompleteMessage", "", "email", "x"));
        assertTrue(answer.contains("could <b>not</b> be saved"));
    }

    @Test
    public void surveyEventsMailListedSurveys() throws Exception
    {
        SurveyManager.addSurvey(new SurveyProxy(21, "Listed"));
        SurveyManager.addSurvey(new SurveyProxy(22, "Other"));
        ResponseNotifierPlugin p = plugin();
        String html = p.getSetupHTML();
        // Posts back the default messages as read from the page, so the default templates go
        // through a full round trip.
        p.processSetup(form("surveyId", "21", "newRespondentOn", "on", "respondentCompleteOn", "on",
                            "newRespondentMessage", textArea(html, "newRespondentMessage"),
                            "respondentCompleteMessage", textArea(html, "respondentCompleteMessage"),
                            "email", "me@localhost"));
        PluginBusSurvey.sendEvent(new NewRespondentEvent(21, 5), 21);
        PluginBusSurvey.sendEvent(new RespondentCompleteEvent(21, 5), 21);
        // Survey 22 is not listed, so this event adds no mail.
        PluginBusSurvey.sendEvent(new NewRespondentEvent(22, 6), 22);
        MimeMessage[] got = mails(2);
        assertTrue(text(got[0]).contains("A new respondent has started to respond to survey \"Listed\""));
        assertTrue(text(got[1]).contains("Respondent has completed \n\nsurvey: \"Listed\"\nRespondent id: 5"));

        // The id 0 registers on the survey bus for all surveys. The earlier plug-in still listens
        // on 21 only, so the next event yields exactly one more mail, the third in total.
        plugin().processSetup(form("surveyId", "0", "newRespondentOn", "on",
                                   "newRespondentMessage", "[survey name]/[survey name]",
                                   "respondentCompleteMessage", "", "email", "all@localhost"));
        PluginBusSurvey.sendEvent(new NewRespondentEvent(22, 7), 22);
        // Every "[survey name]" in the message is replaced, not just the first.
        assertEquals("Other/Other", text(mails(3)[2]));
    }

    @Test
    public void adminEventsNameTheirSurveyOrUser() throws Exception
    {
        SurveyManager.addSurvey(new SurveyProxy(31, "Budget"));
        plugin().processSetup(form("newSurveyEventOn", "on", "surveyDeletedEventOn", "on",
                                   "newUserEventOn", "on", "userDeletedEventOn", "on",
                                   "respondentCompleteMessage", "", "email", "me@localhost"));
        PluginBusAdmin.sendEvent(new NewSurveyEvent(admin, 31));
        PluginBusAdmin.sendEvent(new SurveyDeletedEvent(admin, 31));
        PluginBusAdmin.sendEvent(new NewUserEvent(admin, new User("ann")));
        PluginBusAdmin.sendEvent(new UserDeletedEvent(admin, new User("bob")));
        MimeMessage[] got = mails(4);
        assertEquals("Survey created", got[0].getSubject());
        // The created-survey mail shows the id (31), while the deleted-survey mail below shows the
        // name from SurveyManager.
        assertTrue(text(got[0]).contains("survey: 31\ncreated by: admin"));
        assertTrue(text(got[1]).contains("survey: Budget\ndeleted by: admin"));
        assertTrue(text(got[2]).contains("New user: ann\nCreated by: admin"));
        assertTrue(text(got[3]).contains("user id: bob\ndeleted by: admin"));
    }
}
