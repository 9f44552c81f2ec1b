/*
 * Runs ArpSpoofingDetector on the test database for fresh tenants: a spoofer taking over an owned
 * address becomes one finding with its counts, victims and one alert; later runs add only packets
 * after the finding's last seen; excluded conflicts only count exclusion matches; a conflict whose
 * write fails leaves nothing and the next one is still stored; and a tenant with detection off
 * still loses old findings but gains no new ones.
 */
package app.tormera.core.ethernet.spoofing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.tormera.core.TestNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * JUnit creates a new instance for each test method, so every test gets its own random
 * organization and tenant, and every query below filters on them to see only that test's rows.
 */
class ArpSpoofingDetectorTest {

    private static final String OWNER = "00:11:22:33:44:55";
    private static final String SPOOFER = "00:11:22:33:44:66";
    private static final String VICTIM = "00:11:22:33:44:77";
    private static final String VICTIM_ADDRESS = "10.0.0.50";
    private static final String NULL_MAC = "00:00:00:00:00:00";
    /**
     * Used as the target MAC of a spoofer reply so that the reply counts toward broadcast_count
     * instead of toward a victim.
     */
    private static final String BROADCAST = "FF:FF:FF:FF:FF:FF";

    private final UUID org = UUID.randomUUID();
    private final UUID tenant = UUID.randomUUID();

    @Test
    void spooferOfOwnedAddressBecomesFindingWithCountsVictimsAndOneAlert() {
        UUID location = TestNode.addLocation(org, tenant, "HQ");
        UUID tap = TestNode.addTap(org, tenant, location);
        conflict(tap, "10.0.0.1", SPOOFER);
        // No conflict: the owner of 10.0.0.2 was last seen before the spoofer's first claim.
        arp(tap, "10.0.0.2", OWNER, VICTIM_ADDRESS, VICTIM, "Reply", "20 minutes");
        arp(tap, "10.0.0.2", OWNER, VICTIM_ADDRESS, VICTIM, "Reply", "8 minutes");
        for (String age : List.of("6 minutes", "5 minutes", "4 minutes")) {
            arp(tap, "10.0.0.2", SPOOFER, VICTIM_ADDRESS, VICTIM, "Reply", age);
        }

        run();

        Map<String, Object> f = row("SELECT * FROM arp_spoofing_findings WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        // counts(f) returns claim, reply, unsolicited, broadcast and owner-claim counts; the
        // owner's two claims, at 20 and 2 minutes, give the final 2.
        assertEquals(List.of("10.0.0.1", SPOOFER, OWNER), List.of(f.get("address"), f.get("spoofer_mac"), f.get("owner_mac")));
        // 4 claims (1 request, 3 replies); 1 reply answers a request, 1 goes to broadcast.
        assertEquals(List.of(4L, 3L, 1L, 1L, 2L), counts(f));
        // tap_uuids joined with commas equals one UUID string, so the finding lists only the
        // single tap that saw the packets.
        assertEquals(tap.toString(), row("SELECT array_to_string(tap_uuids, ',') AS t FROM arp_spoofing_findings WHERE id = ?",
                f.get("id")).get("t"));
        // The expected list follows the SELECT column order; packet_count 2 counts only the two
        // spoofer replies addressed to the victim's MAC, and the one of them with no request
        // within the window gives unsolicited_count 1.
        assertEquals(List.of(VICTIM, VICTIM_ADDRESS, 2L, 1L), List.copyOf(row("SELECT mac, address, packet_count, unsolicited_count " +
                "FROM arp_spoofing_victims WHERE finding_id = ?", f.get("id")).values()));

        // ->> returns JSON attributes as text, so claim_count and victim_count are compared as the
        // strings "4" and "1".
        Map<String, Object> alert = row("SELECT location_id, detection_type, attributes->>'finding_uuid' AS finding, " +
                "attributes->>'claim_count' AS claims, attributes->>'victim_count' AS victims " +
                "FROM detection_alerts WHERE organization_id = ? AND tenant_id = ?", org, tenant);
        // The alert takes its location from the tap's location, and its finding_uuid points back
        // at the stored finding.
        assertEquals(List.of(location, "SPOOFING_ARP_NEW", f.get("uuid").toString(), "4", "1"), List.copyOf(alert.values()));
    }

    @Test
    void laterRunsCountOnlyPacketsAfterLastSeen() {
        UUID tap = TestNode.addTap(org, tenant, null);
        conflict(tap, "10.0.0.1", SPOOFER);
        run();

        // Nothing new adds no spoofer packets. The owner's claims after the spoofer's last one are
        // counted again on each run, as the detector counts from the finding's last seen.
        run();
        Map<String, Object> f = finding();
        // subList(0, 4) leaves out owner_claim_count, which is recounted on each run.
        assertEquals(List.of(4L, 3L, 1L, 1L), counts(f).subList(0, 4));

        // Both replies are newer than the finding's last seen of 3 minutes, so the next run must
        // count them.
        arp(tap, "10.0.0.1", SPOOFER, VICTIM_ADDRESS, VICTIM, "Reply", "2 seconds");
        arp(tap, "10.0.0.1", SPOOFER, VICTIM_ADDRESS, VICTIM, "Reply", "1 second");
        run();
        // The second run sees nothing newer than the 1-second reply and must change nothing.
        run();

        f = finding();
        // 4+2 claims, 3+2 replies, and 1+2 unsolicited because no victim request precedes the new
        // replies; broadcast stays at 1.
        assertEquals(List.of(6L, 5L, 3L, 1L), counts(f).subList(0, 4));
        // The victim's packets grow from 2 to 4 by the two new replies addressed to its MAC.
        assertEquals(4L, row("SELECT packet_count FROM arp_spoofing_victims WHERE finding_id = ?", f.get("id")).get("packet_count"));
        // Four runs still give one alert, so a finding raises an alert only when it is created.
        assertEquals(1L, count("detection_alerts"));
    }

    @Test
    void excludedConflictsMakeNoFindingAndCountMatches() {
        UUID tap = TestNode.addTap(org, tenant, null);
        String spoofer2 = "0A:BB:CC:DD:EE:FF";
        conflict(tap, "10.0.0.1", SPOOFER);
        conflict(tap, "192.168.1.1", spoofer2);
        long byRange = exclusion("ARP", "10.0.0.0/24", null);
        // Packets carry the MAC in upper case while this exclusion stores it in lower case, so the
        // test passes only if the match ignores case.
        long byMac = exclusion(null, null, spoofer2.toLowerCase());
        long other = exclusion(null, "172.16.0.0/12", null);

        run();

        assertEquals(0L, count("arp_spoofing_findings"));
        assertEquals(0L, count("detection_alerts"));
        // Each exclusion that matched one conflict shows exactly one match and a match time.
        for (long id : List.of(byRange, byMac)) {
            Map<String, Object> e = row("SELECT match_count, last_match FROM spoofing_exclusions WHERE id = ?", id);
            assertEquals(1L, e.get("match_count"));
            assertNotNull(e.get("last_match"));
        }
        assertEquals(0L, row("SELECT match_count FROM spoofing_exclusions WHERE id = ?", other).get("match_count"));
    }

    @Test
    void conflictWhoseWriteFailsIsRolledBackAndTheNextIsStored() {
        UUID tap = TestNode.addTap(org, tenant, null);
        conflict(tap, "10.0.0.1", SPOOFER);
        conflict(tap, "10.0.0.2", SPOOFER);

        // The first conflict's finding is created, then adding its counts fails.
        TestNode.withCheck("arp_spoofing_findings",
                "tenant_id <> '" + tenant + "' OR address <> '10.0.0.1' OR claim_count = 0", this::run);

        assertEquals("10.0.0.2", finding().get("address"));
        assertEquals(1L, count("detection_alerts"));
    }

    @Test
    void disabledTenantStillLosesOldFindingsButGetsNoNewOnes() {
        UUID tap = TestNode.addTap(org, tenant, null);
        db("INSERT INTO spoofing_configuration VALUES (?, ?, 30, false, 10, 24, 3, true)", org, tenant);
        // Findings at 31 and 29 days sit on either side of the age at which the run deletes them.
        long old = storedFinding("31 days");
        long recent = storedFinding("29 days");
        conflict(tap, "10.0.0.1", SPOOFER);

        run();

        assertEquals(List.of(recent), TestNode.get().getDatabase().withHandle(h -> h.select(
                "SELECT id FROM arp_spoofing_findings WHERE organization_id = ? AND tenant_id = ?", org, tenant)
                .mapTo(Long.class).list()));
        // The old finding's victims go with it; the recent finding keeps its one victim.
        assertEquals(0L, row("SELECT COUNT(*) AS c FROM arp_spoofing_victims WHERE finding_id = ?", old).get("c"));
        assertEquals(1L, row("SELECT COUNT(*) AS c FROM arp_spoofing_victims WHERE finding_id = ?", recent).get("c"));
        assertEquals(0L, count("detection_alerts"));
    }

    /**
     * The owner claims the address 20 minutes ago and again 2 minutes ago; the spoofer sends a
     * request, an unsolicited reply (the victim asked 10 s before, outside the 5 s window), a reply
     * the victim asked for 2 s before, and a broadcast reply, the last one 3 minutes ago.
     */
    private void conflict(UUID tap, String address, String spoofer) {
        arp(tap, address, OWNER, VICTIM_ADDRESS, VICTIM, "Reply", "20 minutes");
        // A spoofer request aimed at the null MAC counts as a claim but not as a reply.
        arp(tap, address, spoofer, VICTIM_ADDRESS, NULL_MAC, "Request", "6 minutes");
        arp(tap, VICTIM_ADDRESS, VICTIM, address, NULL_MAC, "Request", "5 minutes 10 seconds");
        arp(tap, address, spoofer, VICTIM_ADDRESS, VICTIM, "Reply", "5 minutes");
        arp(tap, VICTIM_ADDRESS, VICTIM, address, NULL_MAC, "Request", "4 minutes 2 seconds");
        arp(tap, address, spoofer, VICTIM_ADDRESS, VICTIM, "Reply", "4 minutes");
        arp(tap, address, spoofer, "0.0.0.0", BROADCAST, "Reply", "3 minutes");
        // This owner claim comes after the spoofer's last packet at 3 minutes, so runs that start
        // from the finding's last seen count it again.
        arp(tap, address, OWNER, VICTIM_ADDRESS, VICTIM, "Reply", "2 minutes");
    }

    /**
     * Timestamps are computed in the database as now() minus a PostgreSQL interval literal such as
     * "5 minutes 10 seconds", which keeps them relative to the run.
     */
    private void arp(UUID tap, String sender, String senderMac, String target, String targetMac, String operation, String age) {
        db("INSERT INTO arp_packets (tap_uuid, arp_sender_address, arp_sender_mac, arp_target_address, arp_target_mac, " +
                "operation, timestamp) VALUES (?, CAST(? AS inet), ?, CAST(? AS inet), ?, ?, now() - CAST(? AS interval))",
                tap, sender, senderMac, target, targetMac, operation, age);
    }

    /**
     * Null arguments bind SQL NULL, so an exclusion can match by type, range, MAC or any mix of
     * them; the new row's id is returned.
     */
    private long exclusion(String type, String address, String mac) {
        return TestNode.get().getDatabase().withHandle(h -> h.createQuery("INSERT INTO spoofing_exclusions " +
                        "(organization_id, tenant_id, spoofing_type, address, mac) VALUES (?, ?, ?, ?, ?) RETURNING id")
                .bind(0, org).bind(1, tenant).bind(2, type).bind(3, address).bind(4, mac)
                .mapTo(Long.class).one());
    }

    /**
     * Writes a finding whose first and last seen are both age ago, plus one victim row, so
     * retention can be checked on findings and victims together.
     */
    private long storedFinding(String age) {
        long id = TestNode.get().getDatabase().withHandle(h -> h.createQuery("INSERT INTO arp_spoofing_findings " +
                        "(uuid, organization_id, tenant_id, address, spoofer_mac, owner_mac, first_seen, last_seen) " +
                        "VALUES (?, ?, ?, '10.9.9.9', ?, ?, now() - CAST(? AS interval), now() - CAST(? AS interval)) RETURNING id")
                .bind(0, UUID.randomUUID()).bind(1, org).bind(2, tenant).bind(3, SPOOFER).bind(4, OWNER).bind(5, age).bind(6, age)
                .mapTo(Long.class).one());
        db("INSERT INTO arp_spoofing_victims VALUES (?, ?, NULL, 1, 1, now() - CAST(? AS interval), now() - CAST(? AS interval))",
                id, VICTIM, age, age);
        return id;
    }

    private void run() {
        // Builds a detector on the shared test node and runs it for this test's organization and
        // tenant only.
        new ArpSpoofingDetector(TestNode.get()).runForTenant(org, tenant);
    }

    private Map<String, Object> finding() {
        return row("SELECT * FROM arp_spoofing_findings WHERE organization_id = ? AND tenant_id = ?", org, tenant);
    }

    /**
     * The order matches the expected lists in the tests: claims, replies, unsolicited, broadcast,
     * owner claims.
     */
    private static List<Object> counts(Map<String, Object> f) {
        return List.of(f.get("claim_count"), f.get("reply_count"), f.get("unsolicited_count"),
                f.get("broadcast_count"), f.get("owner_claim_count"));
    }

    /**
     * The table name is concatenated into the SQL, so only tables that have organization_id and
     * tenant_id columns can be passed.
     */
    private long count(String table) {
        return (Long) row("SELECT COUNT(*) AS c FROM " + table + " WHERE organization_id = ? AND tenant_id = ?", org, tenant).get("c");
    }

    private static Map<String, Object> row(String sql, Object... args) {
        // Jdbi's one() throws unless the query returns exactly one row, so each call also asserts
        // uniqueness.
        return TestNode.get().getDatabase().withHandle(h -> h.select(sql, args).mapToMap().one());
    }

    private static void db(String sql, Object... args) {
        TestNode.get().getDatabase().useHandle(h -> h.execute(sql, args));
    }

}
