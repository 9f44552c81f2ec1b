/*
 * Checks raising detection alerts on the node as the start builds it: one stored alert per tap
 * location (taps without a location making one group), an alert of the same identifier values
 * updated instead of stored again, and origins that leave out the locations of given taps.
 */
package app.tormera.core.detection.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tormera.core.TestNode;
import app.tormera.plugin.Subsystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DetectionAlertServiceTest {

    /**
     * JUnit builds a new test instance for each test method by default, so every test gets its own
     * organization and tenant and sees only its own alerts.
     */
    private final UUID org = UUID.randomUUID();
    private final UUID tenant = UUID.randomUUID();

    @Test
    void storesOneAlertPerLocationOfTheOriginsTaps() {
        UUID locA = TestNode.addLocation(org, tenant, "A");
        UUID locB = TestNode.addLocation(org, tenant, "B");
        // Five taps: two at A, one at B and two without a location, so three location groups are
        // expected, not five alerts.
        AlertOrigin origin = AlertOrigin.taps(List.of(TestNode.addTap(org, tenant, locA), TestNode.addTap(org, tenant, locA),
                TestNode.addTap(org, tenant, locB), TestNode.addTap(org, tenant, null), TestNode.addTap(org, tenant, null)));

        raise(origin, DetectionType.ICMP_TUNNEL, "tunnel", Map.of("id", "x"));

        List<Map<String, Object>> alerts = alerts("location_id, detection_type, subsystem, details, attributes->>'id' AS id");
        assertEquals(3, alerts.size());
        // Arrays.asList is used because Set.of rejects the null location of the location-less
        // group.
        assertEquals(new HashSet<>(Arrays.asList(locA, locB, null)), alerts.stream().map(a -> a.get("location_id")).collect(Collectors.toSet()));
        // A set with one element proves that all three alerts share the same type, subsystem,
        // details and id attribute.
        assertEquals(Set.of(List.of("ICMP_TUNNEL", "ETHERNET", "tunnel", "x")), alerts.stream()
                .map(a -> List.of(a.get("detection_type"), a.get("subsystem"), a.get("details"), a.get("id")))
                .collect(Collectors.toSet()));
    }

    @Test
    void sameIdentifierValuesUpdateTheAlertOthersAddOne() {
        UUID tap = TestNode.addTap(org, tenant, TestNode.addLocation(org, tenant, "A"));
        // One located and one location-less tap, so each raise touches two alerts.
        AlertOrigin origin = AlertOrigin.taps(List.of(tap, TestNode.addTap(org, tenant, null)));

        raise(origin, DetectionType.ICMP_TUNNEL, "first", Map.of("id", "x", "count", "1"));
        // Moving both timestamps back an hour makes the later refresh visible: after the second
        // raise last_seen is more than 30 minutes past created_at only if it was set anew.
        TestNode.get().getDatabase().useHandle(h -> h.execute("UPDATE detection_alerts SET created_at = created_at - interval '1 hour', "
                + "last_seen = last_seen - interval '1 hour' WHERE organization_id = ? AND tenant_id = ?", org, tenant));
        // The id attribute matches and only count differs, and count is not in the identifying
        // set, so both alerts are updated rather than duplicated.
        raise(origin, DetectionType.ICMP_TUNNEL, "second", Map.of("id", "x", "count", "2"));

        // Both the located and the location-less alert are updated in place; created_at is kept.
        List<Map<String, Object>> alerts = alerts("details, attributes->>'count' AS count, last_seen > created_at + interval '30 minutes' AS refreshed");
        assertEquals(Set.of(List.of("second", "2", true)), alerts.stream()
                .map(a -> List.of(a.get("details"), a.get("count"), a.get("refreshed"))).collect(Collectors.toSet()));
        assertEquals(2, alerts.size());

        // A new id value makes a new alert, and only one, since this origin holds only the located
        // tap: 2 + 1 = 3.
        raise(AlertOrigin.taps(List.of(tap)), DetectionType.ICMP_TUNNEL, "other", Map.of("id", "y", "count", "2"));
        assertEquals(3, alerts("uuid").size());
        // Same id as the first alerts but another detection type still adds an alert, so the type
        // is part of what identifies one: 3 + 1 = 4.
        raise(AlertOrigin.taps(List.of(tap)), DetectionType.ICMP_REDIRECT, "redirect", Map.of("id", "x", "count", "2"));
        assertEquals(4, alerts("uuid").size());
    }

    @Test
    void excludingLocationsOfDropsEveryTapAtThoseLocations() {
        UUID locA = TestNode.addLocation(org, tenant, "A");
        UUID locB = TestNode.addLocation(org, tenant, "B");
        UUID excludedA = TestNode.addTap(org, tenant, locA);
        UUID excludedNone = TestNode.addTap(org, tenant, null);
        // The excluded taps sit at A and at no location, so both the A tap and the location-less
        // tap of the origin are dropped, not just the excluded taps themselves, leaving only B.
        AlertOrigin origin = AlertOrigin.taps(List.of(TestNode.addTap(org, tenant, locA), TestNode.addTap(org, tenant, locB),
                TestNode.addTap(org, tenant, null))).excludingLocationsOf(List.of(excludedA, excludedNone));

        raise(origin, DetectionType.ICMP_TUNNEL, "tunnel", Map.of("id", "x"));

        assertEquals(List.of(locB), alerts("location_id").stream().map(a -> a.get("location_id")).toList());
    }

    @Test
    void seenElsewhereOnlyWhenCurrentHoldsANewTap() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // The first list is the earlier taps, the second the current ones: b is new, so true; a
        // subset (only b) or the same taps give false.
        assertTrue(AlertOrigin.seenElsewhere(List.of(a), List.of(a, b)));
        assertFalse(AlertOrigin.seenElsewhere(List.of(a, b), List.of(b)));
        assertFalse(AlertOrigin.seenElsewhere(List.of(a), List.of(a)));
    }

    private void raise(AlertOrigin origin, DetectionType type, String details, Map<String, String> attributes) {
        // Set.of("id") makes the id attribute, and not count, decide whether a raise updates an
        // existing alert, as the update test shows.
        TestNode.get().getDetectionAlertService().raiseAlert(org, tenant, null, origin, type, Subsystem.ETHERNET,
                details, attributes, Set.of("id"));
    }

    private List<Map<String, Object>> alerts(String columns) {
        // mapToMap keys each row by column name or alias, which is why the callers select with AS
        // id and AS count.
        return TestNode.get().getDatabase().withHandle(h -> h.createQuery("SELECT " + columns
                        + " FROM detection_alerts WHERE organization_id = :org AND tenant_id = :tenant")
                .bind("org", org).bind("tenant", tenant).mapToMap().list());
    }

}
