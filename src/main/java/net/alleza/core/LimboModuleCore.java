/*
 * Defines the root module, named core with no parent module, whose context holds one File bean
 * named datastore. The bean is the lm.dir.data directory, created when the context refreshes.
 */
package net.alleza.core;

import java.io.File;

import org.springframework.context.support.GenericApplicationContext;

import net.alleza.core.api.ex.InitializationException;
import net.alleza.core.api.module.LimboModule;

/**
 * The root module: it owns the datastore directory that the other modules build on.
 */
public class LimboModuleCore extends LimboModule {

    public LimboModuleCore() {
        super("core", "Core services and datastore", null);
    }

    @Override
    protected void register(GenericApplicationContext ctx) {
        // getRequiredProperty throws if lm.dir.data is unset. The supplier runs at refresh, so the
        // directory is checked and made then.
        ctx.registerBean("datastore", File.class, () -> datastore(ctx.getEnvironment().getRequiredProperty("lm.dir.data")));
    }

    private static File datastore(String path) {
        File dir = new File(path);
        // A plain file at the path fails both checks, so the core start ends with
        // InitializationException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new InitializationException("Cannot create datastore directory " + dir.getAbsolutePath(), null);
        }
        return dir;
    }
}
