/*
 * Assembles and runs an embedded Jetty server whose one web-app context serves static files, a
 * Jersey REST API under /api, Swagger docs under /api-docs and an OAuth shim under /helloshim. The
 * constructor sets the Swagger host from VELTAZA_PUBLIC_HOST or the port and fills the static
 * service package list.
 * addJerseyServlet later joins that list into Jersey's scan list, so packages must be added before
 * start. start sets logging and system properties, registers filters and servlets, can map 404s
 * back to the root for single page apps, then starts Jetty and blocks on join until the server
 * stops.
 */
package cc.veltaza.foundation;

import cc.veltaza.foundation.integrations.LoggerUtil;
import cc.veltaza.foundation.webhooks.hello.HelloOAuthShimServlet;

import ch.qos.logback.classic.Level;

import com.wordnik.swagger.jersey.config.JerseyJaxrsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.jersey.servlet.ServletContainer;

public class VeltazaFoundation {
	private String swaggerHost;
	/**
	 * Static, so every instance shares this one list and each constructor call appends to it.
	 */
	static List<String> servicePackages = new ArrayList<>();

	/**
	 * When true, start installs the handler that sends 404 responses to the root page; set it
	 * before calling start.
	 */
	public boolean singlePageApplication = true;

	public VeltazaFoundation() {
		// Seeded while still unset from VELTAZA_PUBLIC_HOST, else a colon and the port, e.g. ":8080"
		// when PORT is unset; setSwaggerHost can replace it before start.
		swaggerHost = getSwaggerHost();
		servicePackages.add("cc.veltaza.foundation.webhooks");
		servicePackages.add("cc.veltaza.foundation.providers");

		// Comma separated extra packages: "a.b,c.d" adds two entries, and since StringUtils.split
		// skips empty tokens, "a.b,,c.d" also adds two.
		if (StringUtils.isNotBlank(System.getenv("VELTAZA_RESTFUL_PACKAGES"))) {
			servicePackages.addAll(Arrays.asList(StringUtils.split(System.getenv("VELTAZA_RESTFUL_PACKAGES"), ",")));
		}
	}

	/**
	 * Configures and starts the embedded Jetty server, then blocks until it stops.
	 * 
	 * @throws Exception When Jetty fails to start.
	 */
	public void start() throws Exception {
		// Everything logs at WARN except this framework's own loggers, which stay at INFO.
		LoggerUtil.setRootLevel(Level.WARN);
		LoggerUtil.setLevel("cc.veltaza.foundation", Level.INFO);

		System.setProperty("java.net.preferIPv4Stack", "true");
		// ensure everything logs in UTC
		System.setProperty("user.timezone", "UTC");

		// The server gets one connector bound to getPort(); cleanUpHeaders runs after this so that
		// connector already exists.
		Server server = new Server(getPort());
		WebAppContext root = new WebAppContext();
		// Parent-first class loading makes the context use the same Jersey and Jackson classes as
		// the running application.
		root.setParentLoaderPriority(true);
		server.setHandler(root);
		cleanUpHeaders(server);

		// Filters apply to the path patterns they are given, whichever servlet ends up serving the
		// request.
		addCrossOriginFilter(root);
		addGzipFilter(root);
		addStaticHtmlServlet(root);
		addJerseyServlet(root);
		addSwaggerServlet(root);
		addHelloServlet(root);
		addJettyShutdownHook(server);

		if (singlePageApplication) {
			addSinglePageErrorHandler(server, root);
		}

		System.out.println("Starting Jetty server.");
		// start throws if the port cannot be bound; join then blocks this thread until the server
		// is stopped.
		server.start();
		server.join();
	}

	/**
	 * Turns off the Server version header on HTTP connection factories only; other factory types
	 * are left as they are.
	 */
	void cleanUpHeaders(Server server) {
		for (Connector connector : server.getConnectors()) {
			for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
				if (connectionFactory instanceof HttpConnectionFactory) {
					HttpConnectionFactory httpConnectionFactory = (HttpConnectionFactory) connectionFactory;
					httpConnectionFactory.getHttpConfiguration().setSendServerVersion(false);
				}
			}
		}
	}

	/**
	 * Serves static files from src/main/webapp/.
	 */
	public void addStaticHtmlServlet(ServletContextHandler context) {
		context.setContextPath("/");
		// The resource base is relative to the working directory, so static files are found only
		// when the process runs from the project root.
		context.setResourceBase("src/main/webapp/");
		context.addServlet(DefaultServlet.class, "/");
		context.setWelcomeFiles(new String[] { "index.html" });
	}

	public void addSinglePageErrorHandler(Server server, ServletContextHandler context) {
		// Support Single Page Application Model (SPA)
		ErrorPageErrorHandler errorMapper = new ErrorPageErrorHandler();
		// A 404 for a client-side route such as /orders/7 is re-dispatched to "/", so the welcome
		// index.html is served and the front end can route it.
		errorMapper.addErrorPage(404, "/");
		// The same handler is registered on the server and on the context, so both use this
		// mapping.
		server.addBean(errorMapper);
		context.setErrorHandler(errorMapper);
	}

	/**
	 * Allow cross origin requests to all APIs
	 */
	public void addCrossOriginFilter(ServletContextHandler context) {
		FilterHolder filter = new FilterHolder(CrossOriginFilter.class);
		filter.setAsyncSupported(true);
		// Any origin is accepted; preflight responses allow only the listed methods and request
		// headers.
		filter.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
		filter.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET,PUT,POST,DELETE,HEAD");
		filter.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "X-Requested-With,Content-Type,Accept,Origin,Authorization");

		// Only REQUEST and INCLUDE dispatches pass through the filter; forwards and error
		// dispatches skip it.
		EnumSet<DispatcherType> dispatcherType = EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST);
		context.addFilter(filter, "/api/*", dispatcherType);
		context.addFilter(filter, "/helloshim/*", dispatcherType);
	}

	/**
	 * Allow gzipping of requests
	 */
	public void addGzipFilter(ServletContextHandler context) {
		FilterHolder filter = new FilterHolder(GzipFilter.class);
		filter.setAsyncSupported(true);
		filter.setInitParameter("logLevel", "SLF4J");
		EnumSet<DispatcherType> dispatcherType = EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST);
		// Mapped to every path, so static files, API and doc responses are all compressed when the
		// client accepts gzip.
		context.addFilter(filter, "/*", dispatcherType);
	}

	/**
	 * Exposes Swagger JSON at /api-docs
	 */
	public void addSwaggerServlet(ServletContextHandler context) {
		ServletHolder servlet = new ServletHolder("JerseyJaxrsConfig", JerseyJaxrsConfig.class);
		servlet.setAsyncSupported(true);
		// Init order 2 starts this after the Jersey servlet, which uses order 1.
		servlet.setInitOrder(2);
		servlet.setInitParameter("api.version", "1.1.0");
		// Appends /api to the Swagger host, e.g. ":8080/api" by default.
		servlet.setInitParameter("swagger.api.basepath", getSwaggerHost() + "/api");
		context.addServlet(servlet, "/api-docs/*");
	}

	/**
	 * Add hello integration endpoints
	 */
	public void addHelloServlet(ServletContextHandler context) {
		ServletHolder servlet = new ServletHolder("Hello", HelloOAuthShimServlet.class);
		servlet.setAsyncSupported(true);
		context.addServlet(servlet, "/helloshim/*");
	}

	/**
	 * Add the Jersey servlet, scanning the registered service packages (including any listed in the VELTAZA_RESTFUL_PACKAGES environment variable)
	 */
	public void addJerseyServlet(ServletContextHandler context) {
		ServletHolder servlet = new ServletHolder("jersey-services", ServletContainer.class);

		// Joined from the static list at this moment; packages added afterwards do not reach this
		// servlet.
		String servicePackage = getServicePackage();
		servlet.setInitOrder(1);
		// With no extra packages the scan list is
		// "cc.veltaza.foundation.webhooks,cc.veltaza.foundation.providers,com.fasterxml.jackson.jaxrs.json,com.wordnik.swagger.jersey.listing".
		servlet.setInitParameter("jersey.config.server.provider.packages",
				servicePackage + ",com.fasterxml.jackson.jaxrs.json,com.wordnik.swagger.jersey.listing");

		// register additional configuration classes
		servlet.setInitParameter("jersey.config.server.provider.classnames",
				"cc.veltaza.foundation.providers.JerseyConfiguration,org.glassfish.jersey.media.multipart.MultiPartFeature");
		// Jersey sets the error status instead of calling sendError, so API 404s are not rerouted
		// by the single page error handler.
		servlet.setInitParameter("jersey.config.server.response.setStatusOverSendError", "true");
		// Jersey instantiates this ResourceConfig subclass and adds the packages and provider
		// classes named above to it.
		servlet.setInitParameter("javax.ws.rs.Application", VeltazaFoundationApplication.class.getName());

		context.addServlet(servlet, "/api/*");
	}

	Integer getPort() {
		// Falls back to 8080 when PORT is unset or empty; a non-numeric value throws
		// NumberFormatException.
		return Integer.valueOf(StringUtils.defaultIfEmpty(System.getenv("PORT"), "8080"));
	}

	/**
	 * Resolves in order: the explicit value, then VELTAZA_PUBLIC_HOST, then a colon and the port,
	 * treating blank values as unset.
	 */
	public String getSwaggerHost() {
		// allow the explicit setter (for subclass runners)
		if (StringUtils.isNotBlank(swaggerHost)) {
			return swaggerHost;
		} else if (StringUtils.isNotBlank(System.getenv("VELTAZA_PUBLIC_HOST"))) {
			return System.getenv("VELTAZA_PUBLIC_HOST");
		} else {
			return ":" + getPort();
		}
	}

	/**
	 * Takes effect only if called before start, because addSwaggerServlet reads the host while
	 * building its servlet.
	 */
	public void setSwaggerHost(String swaggerHost) {
		this.swaggerHost = swaggerHost;
	}

	public List<String> getServicePackages() {
		return servicePackages;
	}

	/**
	 * Appends to the shared static list, keeping duplicates; it must be called before start builds
	 * the Jersey servlet.
	 */
	public void addServicePackage(String packageName) {
		if (servicePackages == null) {
			servicePackages = new ArrayList<String>();
		}
		servicePackages.add(packageName);
	}

	static String getServicePackage() {
		// Joins with commas, e.g. ["a","b"] gives "a,b"; an empty list gives an empty string.
		return StringUtils.join(servicePackages, ",");
	}

	/**
	 * Stops the server when the JVM shuts down.
	 * 
	 * @param server
	 */
	public void addJettyShutdownHook(final Server server) {
		// On JVM exit the hook stops Jetty, which also releases the join in start; any exception
		// from stop is discarded.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
				}
			}
		});
	}
}
