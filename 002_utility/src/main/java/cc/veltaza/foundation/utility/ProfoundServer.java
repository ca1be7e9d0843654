/*
 * Builds the server from ProfoundConfiguration. The configured service packages are registered
 * first, then the two utility packages, and the Swagger host comes from publicUrl. Each social key
 * and secret is passed to HelloOAuthShimServlet before the server starts.
 */
package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.VeltazaFoundation;
import cc.veltaza.foundation.webhooks.hello.HelloOAuthShimServlet;

import org.apache.commons.lang3.StringUtils;

public class ProfoundServer {


    /**
     * Applies ProfoundConfiguration to a new VeltazaFoundation and starts it.
     */
    public static void start() throws Exception {
        VeltazaFoundation server = new VeltazaFoundation();

        for (String servicePackage : ProfoundConfiguration.servicePackages) {
            server.addServicePackage(servicePackage);
        }

        server.addServicePackage("cc.veltaza.foundation.utility.providers");
        server.addServicePackage("cc.veltaza.foundation.utility.services");

        // removeEnd strips a single trailing slash, and a null publicUrl stays null.
        server.setSwaggerHost(StringUtils.removeEnd(ProfoundConfiguration.publicUrl, "/"));


        for (String publicKey : ProfoundConfiguration.socialSecrets.keySet()) {
            HelloOAuthShimServlet.addSecret(publicKey, ProfoundConfiguration.socialSecrets.get(publicKey));
        }

        server.start();
    }
}
