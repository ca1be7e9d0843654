/*
 * Copies settings from the environment into ProfoundConfiguration's static fields, then starts
 * ProfoundServer; every setting is written before start runs.
 */
package cc.veltaza.foundation.utility;

/**
 * The caller's part of a utility start: fills ProfoundConfiguration from settings, then starts.
 */
public class ProfoundExample {
    public static void main(String[] args) throws Exception {
        ProfoundConfiguration.systemEmails.defaultTemplate = System.getenv("DEFAULT_TEMPLATE");
        ProfoundConfiguration.systemEmails.passwordResetTemplate = System.getenv("PASSWORD_RESET_TEMPLATE");
        ProfoundConfiguration.publicUrl = System.getenv("PUBLIC_URL");
        // A social secret is registered only when SOCIAL_CLIENT_ID is set, keyed by that client
        // id.
        if (System.getenv("SOCIAL_CLIENT_ID") != null) {
            ProfoundConfiguration.socialSecrets.put(System.getenv("SOCIAL_CLIENT_ID"), System.getenv("SOCIAL_CLIENT_SECRET"));
        }
        ProfoundServer.start();
    }
}
