/*
 * Checks that EntityEventRouter.route for sal_order follows subscription 71 as it is disabled and
 * enabled on its form. The cache is cleared after the store is filled, so the first route is
 * computed from this data and gives [71]. After each operation the route is read again, so a cache
 * the form did not clear would keep returning the old list.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.dc.mq.EntityEventRouter;

/**
 * The routes of an entity's events to its bill data subscriptions follow a subscription disabled
 * and enabled again on its form: the form clears the router's cache after the operation.
 */
class SubscriptionRoutingTest {

    @Test
    void routesFollowTheSubscriptionsState() throws Exception {
        Store.connect();
        Store.reset();
        Host.reset();
        Store.fill(Files.readString(Paths.get("src/test/resources/jobs/mq_bill_data_sub.json")));
        EntityEventRouter.clearCache();
        assertEquals(Collections.singletonList(71L), EntityEventRouter.route("sal_order"));
        // Output is discarded; only the routes are checked.
        Runner r = new Runner(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        r.run("open isc_mq_bill_data_sub pk=71");
        r.run("op disable");
        assertEquals(Collections.emptyList(), EntityEventRouter.route("sal_order"));
        r.run("op enable");
        assertEquals(Collections.singletonList(71L), EntityEventRouter.route("sal_order"));
    }
}
