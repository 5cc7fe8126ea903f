/*
 * Example host: plays the survey server's part. It loads the plug-in as the server does, posts
 * the setup form given as field=value arguments, shows the setup page, plays one of each event
 * and stops the plug-in.
 */
import com.objectplanet.survey.business.SurveyManager;
import com.objectplanet.survey.business.SurveyProxy;
import com.objectplanet.survey.business.User;
import com.objectplanet.survey.business.plugin.NewRespondentEvent;
import com.objectplanet.survey.business.plugin.NewSurveyEvent;
import com.objectplanet.survey.business.plugin.NewUserEvent;
import com.objectplanet.survey.business.plugin.Plugin;
import com.objectplanet.survey.business.plugin.PluginBusAdmin;
import com.objectplanet.survey.business.plugin.PluginBusSurvey;
import com.objectplanet.survey.business.plugin.RespondentCompleteEvent;
import com.objectplanet.survey.business.plugin.SurveyDeletedEvent;
import com.objectplanet.survey.business.plugin.UserDeletedEvent;
import com.objectplanet.survey.util.SystemGlobals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExampleHost
{
    public static void main(String[] args) throws Exception
    {
        // The server ships this folder.
        new File(SystemGlobals.getSystemHome() + "/WEB-INF/plugins").mkdirs();

        Plugin plugin = (Plugin)Class.forName("ResponseNotifierPlugin").newInstance();
        plugin.start();

        // The setup form as posted: a box left out is unchecked.
        if (args.length > 0)
        {
            Map form = new HashMap();
            for (int i = 0; i < args.length; i++)
            {
                int eq = args[i].indexOf('=');
                form.put(args[i].substring(0, eq), new String[] { args[i].substring(eq + 1) });
            }
            System.out.println(plugin.processSetup(form));
        }
        System.out.println(plugin.getSetupHTML());

        User admin = new User("admin");
        User newUser = new User("jane");
        SurveyManager.addSurvey(new SurveyProxy(1, "Customer satisfaction"));

        PluginBusAdmin.sendEvent(new NewSurveyEvent(admin, 1));
        PluginBusSurvey.sendEvent(new NewRespondentEvent(1, 42), 1);
        PluginBusSurvey.sendEvent(new RespondentCompleteEvent(1, 42), 1);
        PluginBusAdmin.sendEvent(new NewUserEvent(admin, newUser));
        PluginBusAdmin.sendEvent(new UserDeletedEvent(admin, newUser));
        PluginBusAdmin.sendEvent(new SurveyDeletedEvent(admin, 1));

        plugin.stop();
    }
}
