/*
 * Empty Jersey resource configuration; its packages and providers come from servlet init
 * parameters.
 */
package cc.veltaza.foundation;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * JAX-RS application configuration used by the Jersey servlet.
 */
public class VeltazaFoundationApplication extends ResourceConfig {
	public VeltazaFoundationApplication() {

	}
}
