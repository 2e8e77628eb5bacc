/*
 * Starts a fixed list of modules in order (core, web, UPnP) and stops the started ones in reverse.
 * Each module's start receives a shared map, keyed by name, of contexts from the modules already
 * running, so later modules can use earlier ones. The first failure halts startup and stops
 * whatever did start. On success a JVM shutdown hook is registered, so exit stops the modules and
 * then runs the after-stop callback.
 */
package net.alleza.app.jar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alleza.core.LimboModuleCore;
import net.alleza.core.Loggy;
import net.alleza.core.api.ex.InitializationException;
import net.alleza.core.api.module.LimboModule;
import net.alleza.upnp.LimboModuleUPnp;
import net.alleza.web.LimboModuleWeb;

/**
 * Responsible to start or destroy modules.
 */
public class Modulizer {

    private List<LimboModule> modulesAvailable = new ArrayList<LimboModule>();
    private List<LimboModule> modulesRunning = new ArrayList<LimboModule>();
    private Map<String, Object> modulesContexts = new HashMap<String, Object>();

    private Runnable afterStart = null;
    private Runnable afterStop = null;

    private Thread shutdownHook = new Thread() {
        @Override
        public void run() {
            shutdown();
        }
    };


    public Modulizer(Runnable afterStart, Runnable afterStop) {
        this.afterStart = afterStart;
        this.afterStop = afterStop;
        modulesAvailable.add(new LimboModuleCore());
        modulesAvailable.add(new LimboModuleWeb());
        modulesAvailable.add(new LimboModuleUPnp());
    }

    public void start() {
        boolean success = true;
        for (LimboModule module : modulesAvailable) {
            Loggy.SYSTEM.info("Starting module {} -> {}.", module.getName(), module.getDescription());
            try {
                module.start(modulesContexts);
                // The module is recorded as running before ctx() is read, so a module whose ctx()
                // throws is still stopped by the cleanup.
                modulesRunning.add(module);
                modulesContexts.put(module.getName(), module.ctx());
            } catch (Exception e) {
                // When the cause is an InitializationException, only its message is reported. The
                // full exception is passed to the log only at debug level; otherwise null is
                // passed.
                if (e.getCause() != null && e.getCause() instanceof InitializationException) {
                    Loggy.SYSTEM.error("Starting module {} FAILED. -> {}.", module.getName(), e.getCause().getMessage(), (Loggy.SYSTEM.isDebugEnabled() ? e : null));
                } else {
                    Loggy.SYSTEM.error("Starting module {} FAILED. {} -> {}.", module.getName(), e.getClass().getSimpleName(), e.getMessage(), (Loggy.SYSTEM.isDebugEnabled() ? e : null));
                }
                success = false;
                break;
            }
        }

        if (success) {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            if (afterStart != null) afterStart.run();
        } else {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdown();
        }
    }

    public void shutdown() {
        Loggy.SYSTEM.info("Shutting down AlleZa Server...");
        // Reverses the list in place so modules stop in the opposite order to start: core, web,
        // upnp stops upnp, web, core. If web failed, only core is in the list.
        Collections.reverse(modulesRunning);
        for (LimboModule module : modulesRunning) {
            Loggy.SYSTEM.info("Stopping module {}.", module.getName());
            modulesContexts.remove(module.getName());
            try {
                module.stop();
            } catch (Exception e) {
                Loggy.SYSTEM.error("Stopping module {} FAILED! {} -> {}.", module.getName(), e.getClass().getSimpleName(), e.getMessage(), (Loggy.SYSTEM.isDebugEnabled() ? e : null));
            }
        }

        if (afterStop != null) afterStop.run();
    }
}
