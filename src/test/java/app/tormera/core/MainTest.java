/*
 * Checks the start's detection run: a tenant with a tap gets its ICMP tunnel stored and alerted,
 * and a tenant of the same organization without taps is left alone.
 */
package app.tormera.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void runDetectionsStoresAndAlertsOnlyForTenantsWithTaps() {
        UUID org = UUID.randomUUID();
        UUID tenant = UUID.randomUUID();
        UUID tapless = UUID.randomUUID();
        UUID location = TestNode.addLocation(org, tenant, "HQ");
        UUID tap = TestNode.addTap(org, tenant, location);
        // The second row comes from a random tap that no tenant has registered, so no tenant may
        // get a tunnel or alert for 10.0.0.6.
        echoRequests(tap, "10.0.0.5");
        echoRequests(UUID.randomUUID(), "10.0.0.6");

        // Unlike the ICMP detector tests, this goes through the start's full run over all tenants,
        // so the asserts below look only at this test's own tenants.
        Main.runDetections(TestNode.get());

        // The stored tap_uuids array, cast to text, prints in Postgres array form, here the one
        // tap inside braces.
        assertEquals(List.of("10.0.0.5 203.0.113.9 {" + tap + "}"), rows(org, tenant,
                "SELECT source_address || ' ' || destination_address || ' ' || tap_uuids::text FROM icmp_tunnels"));
        // The alert carries the location of the tap that saw the tunnel, not the tap itself.
        assertEquals(List.of("ICMP_TUNNEL " + location), rows(org, tenant,
                "SELECT detection_type || ' ' || location_id FROM detection_alerts"));
        // Same organization, different tenant id: the query's tenant filter is what separates the
        // two.
        assertEquals(List.of(), rows(org, tapless, "SELECT 'tunnel' FROM icmp_tunnels"));
        assertEquals(List.of(), rows(org, tapless, "SELECT 'alert' FROM detection_alerts"));
    }

    /**
     * Type 8, code 0, 1200 bytes and 40 packets, last seen a minute ago; these are well above the
     * tunnel minimums checked in the ICMP detector test. No source MAC is given.
     */
    private static void echoRequests(UUID tap, String source) {
        TestNode.get().getDatabase().useHandle(h -> h.execute("INSERT INTO icmp_packets (tap_uuid, source_address, "
                + "destination_address, icmp_type, icmp_code, bytes_max, packet_count, first_seen, last_seen) VALUES "
                + "(?, CAST(? AS inet), '203.0.113.9', 8, 0, 1200, 40, now() - interval '2 minutes', now() - interval '1 minute')",
                tap, source));
    }

    /**
     * The WHERE clause is appended, so each select passed in must end at its FROM and have no
     * filter of its own.
     */
    private static List<String> rows(UUID org, UUID tenant, String select) {
        return TestNode.get().getDatabase().withHandle(h -> h.createQuery(select + " WHERE organization_id = ? AND tenant_id = ?")
                .bind(0, org).bind(1, tenant).mapTo(String.class).list());
    }

}
