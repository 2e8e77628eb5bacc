package net.alleza.core.api.module;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A server module, started and stopped by the Modulizer. Each module runs its own Spring context,
 * a child of the context of the module it builds on, and reads its settings from that context's
 * Environment, which holds the system properties.
 */
public abstract class LimboModule {

    private final String name;
    private final String description;
    private final String parentName;
    private GenericApplicationContext ctx;

    /**
     * @param parentName Name of the module whose context is the parent, or null for a root context.
     */
    protected LimboModule(String name, String description, String parentName) {
        this.name = name;
        this.description = description;
        this.parentName = parentName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Starts the module's context. A bean that fails to start fails the whole start, with the
     * bean's exception as the cause.
     * @param contexts Contexts of the modules already running, keyed by module name.
     */
    public void start(Map<String, Object> contexts) {
        ctx = new GenericApplicationContext((ApplicationContext) contexts.get(parentName));
        register(ctx);
        ctx.refresh();
    }

    /**
     * Registers the module's beans, which start when the context is refreshed and stop when it
     * closes.
     */
    protected abstract void register(GenericApplicationContext ctx);

    public ApplicationContext ctx() {
        return ctx;
    }

    public void stop() {
        ctx.close();
    }
}
