/*
 * Runs the ICMP detector for one tenant on the test database, as the node's detection run does,
 * and checks the stored redirects, traceroutes and tunnels and the alerts raised: new detections,
 * a redirect seen again at a new location, the tunnel thresholds, exclusions, a failing write,
 * retention with all detections off, and a tenant without taps.
 */
package app.tormera.core.ethernet.icmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tormera.core.TestNode;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IcmpDetectorTest {

    /**
     * JUnit makes a new instance per test method, so each test runs the detector for a tenant that
     * holds only its own rows.
     */
    private final UUID org = UUID.randomUUID();
    private final UUID tenant = UUID.randomUUID();

    @Test
    void newRedirectIsStoredAndAlerted() {
        UUID location = TestNode.addLocation(org, tenant, "Office");
        UUID tap = TestNode.addTap(org, tenant, location);
        // ICMP type 5 is a redirect: the source is the sender, the destination the target, then
        // gateway, quoted destination, 64 bytes max, 4 packets, last seen 2 minutes ago.
        icmp(tap, 5, "192.168.1.1", "aa:aa:aa:aa:aa:01", "192.168.1.50", "192.168.1.66", "8.8.8.8", 64, 4, 2);

        run();

        // rows turns SQL arrays into lists of strings, so redirected_destinations can be compared
        // with a List.
        List<Map<String, Object>> redirects = rows("SELECT * FROM icmp_redirects WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        assertEquals(1, redirects.size());
        Map<String, Object> redirect = redirects.get(0);
        assertEquals("192.168.1.1", redirect.get("sender_address"));
        assertEquals("aa:aa:aa:aa:aa:01", redirect.get("sender_mac"));
        assertEquals("192.168.1.66", redirect.get("gateway_address"));
        assertEquals("192.168.1.50", redirect.get("target_address"));
        assertEquals(4L, redirect.get("packet_count"));
        assertEquals(List.of("8.8.8.8"), redirect.get("redirected_destinations"));
        // The alert holds the tap's location, not null.
        assertEquals(List.of("ICMP_REDIRECT " + location), alerts());
    }

    @Test
    void redirectSeenAgainAtNewLocationAddsOnlyNewPacketsAndAlertsOnlyThere() {
        UUID first = TestNode.addLocation(org, tenant, "First");
        UUID second = TestNode.addLocation(org, tenant, "Second");
        UUID firstTap = TestNode.addTap(org, tenant, first);
        UUID secondTap = TestNode.addTap(org, tenant, second);
        // Five packets first seen by the first tap, three minutes ago.
        icmp(firstTap, 5, "192.168.1.1", null, "192.168.1.50", "192.168.1.66", "8.8.8.8", 64, 5, 3);
        run();

        // The same redirect, seven new packets at another location with another quoted
        // destination.
        icmp(secondTap, 5, "192.168.1.1", null, "192.168.1.50", "192.168.1.66", "9.9.9.9", 64, 7, 1);
        run();

        List<Map<String, Object>> redirects = rows("SELECT * FROM icmp_redirects WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        assertEquals(1, redirects.size());
        // 5 + 7 = 12; counting the first row again on the second run would have given 17.
        assertEquals(12L, redirects.get(0).get("packet_count"));
        assertEquals(Set.of("8.8.8.8", "9.9.9.9"), Set.copyOf((List<?>) redirects.get(0).get("redirected_destinations")));
        assertEquals(Set.of(firstTap.toString(), secondTap.toString()), Set.copyOf((List<?>) redirects.get(0).get("tap_uuids")));
        // Alerts come oldest first, so the first location's alert precedes the one raised on the
        // second run.
        assertEquals(List.of("ICMP_REDIRECT " + first, "ICMP_REDIRECT " + second), alerts());
        // The first location's alert was not raised again (which would have updated it).
        assertEquals(0, rows("SELECT uuid FROM detection_alerts WHERE organization_id = ? AND tenant_id = ? "
                + "AND last_seen > created_at", org, tenant).size());
    }

    @Test
    void timeExceededFromEnoughRoutersIsTraceroute() {
        // A tap without location makes every alert of this test print its location as null.
        UUID tap = TestNode.addTap(org, tenant, null);
        for (String router : List.of("10.9.0.1", "10.9.0.2", "10.9.0.3")) {
            icmp(tap, 11, router, null, "10.0.0.5", null, "203.0.113.7", 56, 1, 2);
        }
        // Two routers, no reply, no UDP traceroute port and no TTL ramp: not a traceroute.
        for (String router : List.of("10.9.0.1", "10.9.0.2")) {
            icmp(tap, 11, router, null, "10.0.0.6", null, "203.0.113.8", 56, 1, 2);
        }

        run();

        List<Map<String, Object>> traceroutes = rows("SELECT * FROM icmp_traceroutes WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        assertEquals(1, traceroutes.size());
        Map<String, Object> traceroute = traceroutes.get(0);
        assertEquals("10.0.0.5", traceroute.get("source_address"));
        assertEquals("203.0.113.7", traceroute.get("destination_address"));
        assertEquals(Set.of("10.9.0.1", "10.9.0.2", "10.9.0.3"), Set.copyOf((List<?>) traceroute.get("routers")));
        // Three rows of one packet each add up to 3.
        assertEquals(3L, traceroute.get("packet_count"));
        assertEquals(false, traceroute.get("reached_destination"));
        assertEquals(List.of("ICMP_TRACEROUTE null"), alerts());
    }

    @Test
    void tcpTtlRampAloneIsTraceroute() {
        UUID tap = TestNode.addTap(org, tenant, null);
        // Three TCP sessions from one source to one destination with IP TTLs 1, 2 and 3 form the
        // ramp; no ICMP rows are added.
        for (int ttl : List.of(1, 2, 3)) {
            TestNode.get().getDatabase().useHandle(h -> h.execute("INSERT INTO l4_sessions (tap_uuid, l4_type, source_address, "
                    + "source_mac, destination_address, ip_ttl, state, bytes_rx_count, start_time, most_recent_segment_time) "
                    + "VALUES (?, 'TCP', '10.0.0.7', 'aa:aa:aa:aa:aa:07', '198.51.100.9', ?, 'SYNSENT', 0, "
                    + "now() - interval '2 minutes', now() - interval '1 minute')", tap, ttl));
        }

        run();

        List<Map<String, Object>> traceroutes = rows("SELECT * FROM icmp_traceroutes WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        assertEquals(1, traceroutes.size());
        Map<String, Object> traceroute = traceroutes.get(0);
        assertEquals("10.0.0.7", traceroute.get("source_address"));
        assertEquals("aa:aa:aa:aa:aa:07", traceroute.get("source_mac"));
        assertEquals("198.51.100.9", traceroute.get("destination_address"));
        // 6 is TCP's IP protocol number.
        assertEquals(6, traceroute.get("protocol"));
        // The routers stay empty because no time-exceeded replies exist for this pair.
        assertEquals(List.of(), traceroute.get("routers"));
        assertEquals(3L, traceroute.get("packet_count"));
        assertEquals(false, traceroute.get("reached_destination"));
        assertEquals(List.of("ICMP_TRACEROUTE null"), alerts());
    }

    @Test
    void tunnelNeedsBothPayloadAndPacketThresholds() {
        UUID tap = TestNode.addTap(org, tenant, null);
        // At both minimums (500 bytes, 10 packets) over two rows: a tunnel.
        icmp(tap, 8, "10.0.0.8", "aa:aa:aa:aa:aa:08", "198.51.100.1", null, null, 500, 6, 3);
        // 6 + 4 = 10 packets, within the same source and destination.
        icmp(tap, 8, "10.0.0.8", "aa:aa:aa:aa:aa:08", "198.51.100.1", null, null, 120, 4, 2);
        // One byte or one packet short: not a tunnel.
        icmp(tap, 8, "10.0.0.9", null, "198.51.100.2", null, null, 499, 10, 2);
        icmp(tap, 8, "10.0.0.10", null, "198.51.100.3", null, null, 500, 9, 2);

        run();

        List<Map<String, Object>> tunnels = rows("SELECT * FROM icmp_tunnels WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        assertEquals(1, tunnels.size());
        Map<String, Object> tunnel = tunnels.get(0);
        assertEquals("10.0.0.8", tunnel.get("source_address"));
        assertEquals("198.51.100.1", tunnel.get("destination_address"));
        // The largest single payload is kept, not a sum: max(500, 120) = 500, not 620.
        assertEquals(500L, tunnel.get("max_payload_bytes"));
        assertEquals(10L, tunnel.get("packet_count"));
        assertEquals(List.of("ICMP_TUNNEL null"), alerts());
    }

    @Test
    void exclusionSuppressesMatchingRowsAndCountsThem() {
        UUID tap = TestNode.addTap(org, tenant, null);
        // The exclusion pairs a /16 range with an upper-case MAC; its id is kept so the match
        // counter can be read afterwards.
        long exclusion = TestNode.get().getDatabase().withHandle(h -> h.createQuery("INSERT INTO icmp_exclusions "
                        + "(organization_id, tenant_id, address, mac) VALUES (?, ?, '10.1.0.0/16', 'AA:BB:CC:DD:EE:FF') RETURNING id")
                .bind(0, org).bind(1, tenant).mapTo(Long.class).one());
        // A redirect and a tunnel inside the range with the MAC in lower case: both excluded.
        icmp(tap, 5, "10.1.2.3", "aa:bb:cc:dd:ee:ff", "10.1.2.50", "10.1.2.66", null, 64, 3, 2);
        // Type 8 from inside the range with 900 bytes and 20 packets, clearly a tunnel if not
        // excluded.
        icmp(tap, 8, "10.1.9.9", "aa:bb:cc:dd:ee:ff", "198.51.100.1", null, null, 900, 20, 2);
        // Outside the range, or inside with another MAC: stored.
        icmp(tap, 5, "10.2.0.1", "aa:bb:cc:dd:ee:ff", "10.2.0.50", "10.2.0.66", null, 64, 3, 2);
        // Inside the range but with a different MAC, showing an exclusion needs both address and
        // MAC to match.
        icmp(tap, 5, "10.1.2.4", "aa:bb:cc:dd:ee:00", "10.1.2.50", "10.1.2.66", null, 64, 3, 2);

        run();

        assertEquals(List.of(Map.of("sender_address", "10.1.2.4"), Map.of("sender_address", "10.2.0.1")),
                rows("SELECT sender_address FROM icmp_redirects WHERE organization_id = ? AND tenant_id = ? ORDER BY sender_address", org, tenant));
        assertEquals(0, rows("SELECT id FROM icmp_tunnels WHERE organization_id = ? AND tenant_id = ?", org, tenant).size());
        assertEquals(List.of("ICMP_REDIRECT null", "ICMP_REDIRECT null"), alerts());
        Map<String, Object> stored = rows("SELECT match_count, last_match FROM icmp_exclusions WHERE id = ?", exclusion).get(0);
        // Two matches: the excluded redirect and the excluded tunnel; the rows left stored do not
        // count.
        assertEquals(2L, stored.get("match_count"));
        assertNotNull(stored.get("last_match"));
    }

    @Test
    void failingRedirectWriteIsRolledBackAndTheRunGoesOn() {
        UUID tap = TestNode.addTap(org, tenant, null);
        icmp(tap, 5, "10.3.0.1", null, "10.3.0.50", "10.3.0.66", null, 64, 3, 2);
        icmp(tap, 8, "10.3.0.8", null, "198.51.100.1", null, null, 900, 20, 2);

        // The added check rejects every redirect row of this tenant for the length of the run, so
        // each redirect write fails.
        TestNode.withCheck("icmp_redirects", "tenant_id <> '" + tenant + "'", this::run);

        // Nothing of the failed redirect write remains.
        assertEquals(0, rows("SELECT id FROM icmp_redirects WHERE organization_id = ? AND tenant_id = ?", org, tenant).size());
        // The tunnel is still stored after the redirect failure in the same run.
        assertEquals(List.of(Map.of("source_address", "10.3.0.8")),
                rows("SELECT source_address FROM icmp_tunnels WHERE organization_id = ? AND tenant_id = ?", org, tenant));
        // Only the tunnel is alerted: the redirect that failed to store raises no alert.
        assertEquals(List.of("ICMP_TUNNEL null"), alerts());
    }

    @Test
    void retentionRunsWithAllDetectionsOff() {
        UUID tap = TestNode.addTap(org, tenant, null);
        // The configuration row is positional, so it depends on the table's column order; the test
        // relies on it switching all detections off.
        TestNode.get().getDatabase().useHandle(h -> h.execute("INSERT INTO icmp_configuration VALUES "
                + "(?, ?, 7, 15, false, false, false, true, true, true, 3, 500, 10)", org, tenant));
        storedRedirect("10.0.0.1", 8);
        storedRedirect("10.0.0.2", 6);
        // A fresh redirect that, with detections off, must be neither stored nor alerted.
        icmp(tap, 5, "10.0.0.3", null, "10.0.0.50", "10.0.0.66", null, 64, 3, 2);

        run();

        // Only the six-day-old redirect survives; the eight-day-old one is removed and the new
        // packets add nothing.
        assertEquals(List.of(Map.of("sender_address", "10.0.0.2")),
                rows("SELECT sender_address FROM icmp_redirects WHERE organization_id = ? AND tenant_id = ?", org, tenant));
        assertTrue(alerts().isEmpty());
    }

    @Test
    void tenantWithoutTapsIsLeftAlone() {
        // A stored redirect with one packet, last seen a day ago, which the run must leave
        // untouched.
        storedRedirect("10.0.0.1", 1);
        // Packets of a tap that is not the tenant's.
        icmp(UUID.randomUUID(), 5, "10.0.0.3", null, "10.0.0.50", "10.0.0.66", null, 64, 3, 2);

        run();

        // The packet count is still 1, so the packets of the foreign tap were not merged into it.
        assertEquals(List.of(Map.of("sender_address", "10.0.0.1", "packet_count", 1L)),
                rows("SELECT sender_address, packet_count FROM icmp_redirects WHERE organization_id = ? AND tenant_id = ?", org, tenant));
        assertTrue(alerts().isEmpty());
    }

    private void run() {
        // A new detector is built for each call, running one pass for this test's tenant only.
        new IcmpDetector(TestNode.get()).runForTenant(org, tenant);
    }

    /** One icmp_packets row, last seen minutesAgo minutes before the database's now. */
    private static void icmp(UUID tap, int type, String source, String sourceMac, String destination,
                             String gateway, String quotedDestination, long bytesMax, long packets, int minutesAgo) {
        // first_seen is ten seconds before last_seen; a null MAC, gateway or quoted destination is
        // bound as null, and the casts turn the text addresses into inet.
        TestNode.get().getDatabase().useHandle(h -> h.createUpdate("INSERT INTO icmp_packets (tap_uuid, source_address, "
                        + "source_mac, destination_address, icmp_type, icmp_code, redirect_gateway, quoted_destination_address, "
                        + "bytes_max, packet_count, first_seen, last_seen) VALUES (:tap, CAST(:source AS inet), :mac, "
                        + "CAST(:destination AS inet), :type, 0, CAST(:gateway AS inet), CAST(:quoted AS inet), :bytes, :packets, "
                        + "now() - make_interval(mins => :ago, secs => 10), now() - make_interval(mins => :ago))")
                .bind("tap", tap).bind("source", source).bind("mac", sourceMac).bind("destination", destination)
                .bind("type", type).bind("gateway", gateway).bind("quoted", quotedDestination)
                .bind("bytes", bytesMax).bind("packets", packets).bind("ago", minutesAgo)
                .execute());
    }

    /** A stored redirect of the tenant, with one packet, last seen daysAgo days ago. */
    private void storedRedirect(String sender, int daysAgo) {
        // Both timestamps are set daysAgo days back, with empty destination and tap arrays and a
        // count of one.
        TestNode.get().getDatabase().useHandle(h -> h.execute("INSERT INTO icmp_redirects (uuid, organization_id, tenant_id, "
                + "sender_address, gateway_address, target_address, redirected_destinations, packet_count, tap_uuids, "
                + "first_seen, last_seen) VALUES (?, ?, ?, ?, '10.0.0.66', '10.0.0.50', '{}', 1, '{}', "
                + "now() - make_interval(days => ?), now() - make_interval(days => ?))",
                UUID.randomUUID(), org, tenant, sender, daysAgo, daysAgo));
    }

    /** The tenant's alerts as "TYPE location", oldest first. */
    private List<String> alerts() {
        // String concatenation prints a missing location as null, which the expected strings rely
        // on.
        return rows("SELECT detection_type, location_id FROM detection_alerts WHERE organization_id = ? AND tenant_id = ? "
                + "ORDER BY created_at", org, tenant).stream()
                .map(row -> row.get("detection_type") + " " + row.get("location_id"))
                .toList();
    }

    /** Query results, with SQL arrays read into lists of strings while the handle is open. */
    private static List<Map<String, Object>> rows(String sql, Object... args) {
        return TestNode.get().getDatabase().withHandle(h -> h.select(sql, args).mapToMap().stream()
                .map(row -> {
                    // Each array element goes through String.valueOf, so UUID and address elements
                    // compare with plain strings such as tap.toString().
                    row.replaceAll((column, value) -> value instanceof Array a ? strings(a) : value);
                    return row;
                })
                .toList());
    }

    private static List<String> strings(Array array) {
        try {
            // The cast holds for arrays of objects, such as the uuid and address arrays read here.
            return Arrays.stream((Object[]) array.getArray()).map(String::valueOf).toList();
        } catch (SQLException e) {
            // The checked SQLException is wrapped because the stream lambda calling this cannot
            // throw it.
            throw new IllegalStateException(e);
        }
    }

}
