/*
 * Static, mutable settings for the process. ProfoundServer.start reads servicePackages,
 * socialSecrets and publicUrl once, so they must be assigned before it runs.
 */
package cc.veltaza.foundation.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfoundConfiguration {

    public static SystemEmails systemEmails = new SystemEmails();
    public static List<String> servicePackages = new ArrayList<>();
    public static Map<String, String> socialSecrets = new HashMap<>();

    public static boolean createSocialAccounts;
    public static String publicUrl;


    public static class SystemEmails {
        public String defaultTemplate;
        public String passwordResetTemplate;
    }

}
