/*
 * Defines the web module, a child of core, whose context holds one Jetty Server. The server maps
 * DefaultServlet at the root to serve the classpath folder /web.
 */
package net.alleza.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.springframework.context.support.GenericApplicationContext;

import net.alleza.core.api.module.LimboModule;

/**
 * Serves the web content of the classpath folder <code>/web</code> on <code>lm.web.port</code>.
 */
public class LimboModuleWeb extends LimboModule {

    public LimboModuleWeb() {
        super("web", "Web server", "core");
    }

    /**
     * lm.web.port is required and converted to Integer, so a missing or non-numeric value fails
     * the refresh before any server exists.
     */
    @Override
    protected void register(GenericApplicationContext ctx) {
        // The server starts and stops with the context.
        ctx.registerBean(Server.class, () -> server(ctx.getEnvironment().getRequiredProperty("lm.web.port", Integer.class)), bd -> {
            // Start runs at refresh, so a port already taken fails the module's start.
            bd.setInitMethodName("start");
            bd.setDestroyMethodName("stop");
        });
    }

    private static Server server(int port) {
        ServletContextHandler content = new ServletContextHandler();
        content.setBaseResource(Resource.newClassPathResource("/web"));
        content.addServlet(DefaultServlet.class, "/");
        // Port 0 picks a free port.
        Server server = new Server(port);
        server.setHandler(content);
        return server;
    }
}
