/*
 * Behaves like the web API factory in every way, except that it reports support for events.
 */
package kd.isc.iscb.platform.core.connector.webapi;

/**
 * Web API systems that push events to this platform by webhook (event registration, handling
 * and unregistration scripts on the connection type).
 */
public class SupportWebhookWebApiFactory extends WebApiConnectionFactory {

    @Override
    public boolean supportsEvent() {
        return true;
    }
}
