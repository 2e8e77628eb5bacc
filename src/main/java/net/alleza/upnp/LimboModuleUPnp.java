/*
 * Announces the web server on the LAN through jupnp. The upnp module's context is a child of the
 * web module's. It looks up the Jetty Server bean there, builds a root device from the server's
 * port, and adds that device to a started UpnpService. The context calls shutdown on the service
 * when it closes.
 */
package net.alleza.upnp;

import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.profile.DeviceDetailsProvider;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.springframework.context.support.GenericApplicationContext;

import net.alleza.core.api.ex.InitializationException;
import net.alleza.core.api.module.LimboModule;

/**
 * Announces the server on the LAN as a UPnP root device whose presentation URL opens the web
 * server.
 */
public class LimboModuleUPnp extends LimboModule {

    private static final String FRIENDLY_NAME = "AlleZa Server";

    public LimboModuleUPnp() {
        super("upnp", "UPnP announcement on the LAN", "web");
    }

    @Override
    protected void register(GenericApplicationContext ctx) {
        // The port is read from the server's URI rather than from lm.web.port, so a port 0 setting
        // announces the port actually picked.
        ctx.registerBean(UpnpService.class, () -> upnp(ctx.getBean(Server.class).getURI().getPort()), bd -> bd.setDestroyMethodName("shutdown"));
    }

    private static UpnpService upnp(int webPort) {
        LocalDevice device;
        try {
            device = device(webPort);
        } catch (ValidationException e) {
            // The validator's message is appended and the exception kept as the cause, so the
            // start failure tells what was invalid.
            throw new InitializationException("Cannot create the UPnP device. " + e.getMessage(), e);
        }
        // The service is started before the device is added to its registry.
        UpnpService upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration());
        upnp.startup();
        upnp.getRegistry().addDevice(device);
        return upnp;
    }

    private static LocalDevice device(int webPort) throws ValidationException {
        // The web server's own URI names the loopback address. Each control point gets the
        // address that it reached instead, which it can open.
        DeviceDetailsProvider details = info -> new DeviceDetails(FRIENDLY_NAME, new ManufacturerDetails("AlleZa"), new ModelDetails(FRIENDLY_NAME),
                URI.create("http://" + info.getLocalAddress().getHostAddress() + ":" + webPort + "/"));
        // The UDN comes from the friendly name plus jupnp's system identifier, so the device keeps
        // the same identity across restarts on the same host. The null service means the device
        // offers only its description.
        return new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(FRIENDLY_NAME)), new UDADeviceType("Basic", 1), details, (LocalService) null);
    }
}
