/*
 * Finds IPv4 addresses that two MAC addresses claim at once in a tenant's stored ARP packets,
 * keeps them as findings, and raises alerts for them. runForTenant applies retention first, then
 * checks the enable flag and the tap list, and takes a per-tenant PostgreSQL advisory lock inside
 * one transaction. Under that lock, readConflicts finds spoofer/owner pairs and processConflicts
 * handles each one. It skips excluded pairs, creates or reuses a finding, adds the counts from
 * readIncrement and the victims from readVictims, and may raise an alert. Every query shares the
 * same handle and the same upper bound `until`. For an existing finding, counting starts again
 * just after its stored lastSeen, so packets already counted are not added twice.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.spoofing.db.ArpSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.taps.Tap;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

/*
 * Detects ARP cache poisoning: two different MAC addresses claiming the same IPv4 address.
 */
public class ArpSpoofingDetector {

    private static final Logger LOG = LogManager.getLogger(ArpSpoofingDetector.class);

    /**
     * A spoofer reply counts as solicited only if the target MAC sent a Request for the claimed
     * address no more than this many seconds before the reply, bounds included. The value is bound
     * as text such as "5 seconds" and cast to an SQL interval.
     */
    private static final int SOLICITATION_WINDOW_SECONDS = 5;
    /**
     * Excluded as a sender MAC when finding conflicts and as a target MAC when collecting victims.
     * readIncrement counts replies sent to it separately, as broadcast_count.
     */
    private static final String BROADCAST_MAC = "FF:FF:FF:FF:FF:FF";
    private static final String NULL_MAC = "00:00:00:00:00:00";

    private final TormeraNode tormera;
    private final Spoofing spoofing;
    /**
     * Measures only the locked transaction, lock attempt included, not the retention step that
     * runs before it.
     */
    private final Timer runTimer;

    public ArpSpoofingDetector(TormeraNode tormera) {
        this.tormera = tormera;
        this.spoofing = tormera.getEthernet().spoofing();
        this.runTimer = tormera.getMetrics().timer(MetricNames.SPOOFING_ARP_DETECTION_RUN_TIMER);
    }

    /*
     * A spoofer MAC claiming an address that is owned by another MAC. spooferFirstSeen/spooferLastSeen
     * describe the spoofer's claims over the owner lookback window.
     */
    private record Conflict(String address,
                            String spooferMac,
                            String ownerMac,
                            DateTime spooferFirstSeen,
                            DateTime spooferLastSeen) {}

    /*
     * The spoofer's and owner's activity for one conflict, within the increment window.
     * taps is the set of taps that saw the spoofer during that window.
     */
    private record Increment(long claimCount,
                             long replyCount,
                             long unsolicitedCount,
                             long broadcastCount,
                             long ownerClaimCount,
                             Set<UUID> taps,
                             @Nullable DateTime lastSeen) {}

    /**
     * Runs one detection cycle for a tenant. Retention always runs, even when detection is
     * disabled, so old findings still expire.
     */
    public void runForTenant(UUID organizationId, UUID tenantId) {
        SpoofingConfiguration config = spoofing.getConfiguration(organizationId, tenantId);

        // Retention runs regardless of whether this detection cycle looks at anything.
        spoofing.retentionCleanArpFindings(
                organizationId,
                tenantId,
                DateTime.now().minusDays(config.arpRetentionTimeDays())
        );

        // Returns only after retention, so turning detection off stops new analysis but not the
        // cleanup.
        if (!config.arpDetectionEnabled()) {
            LOG.debug("ARP spoofing detection disabled for tenant [{}/{}]. Skipping.",
                    organizationId, tenantId);
            return;
        }

        // Every later query binds this list into an SQL IN clause, so an empty list must not reach
        // them; the next check returns early in that case.
        List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid)
                .collect(Collectors.toList());

        if (taps.isEmpty()) {
            LOG.debug("Tenant [{}/{}] has no taps. Skipping ARP spoofing detection.", organizationId, tenantId);
            return;
        }

        // All windows are taken from one `until`, so every query in the cycle sees the same upper
        // bound. Example: with a 10-minute window and a 24-hour lookback, and until at 12:00,
        // since is 11:50 and lookbackSince is 12:00 the day before.
        DateTime until = DateTime.now();
        DateTime since = until.minusMinutes(config.arpDetectionWindowMinutes());
        DateTime lookbackSince = until.minusHours(config.arpOwnerLookbackHours());

        try (var ignored = runTimer.time()) {
            // One run per tenant at a time across all nodes. A node that
            // loses the lock simply skips the cycle.
            tormera.getDatabase().useTransaction(handle -> {
                // pg_try_advisory_xact_lock does not wait: it returns false when another session
                // holds the lock. It frees the lock itself when the transaction commits or rolls
                // back. hashtext turns the text key into the integer that the lock function needs.
                boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                        .bind("key", "spoofing_arp_detection:" + organizationId + ":" + tenantId)
                        .mapTo(Boolean.class)
                        .one();

                if (!locked) {
                    LOG.debug("ARP spoofing detection for tenant [{}/{}] is running on another node. Skipping.",
                            organizationId, tenantId);
                    // This returns from the transaction lambda, so the transaction ends without
                    // reading or writing anything.
                    return;
                }

                // Conflicts are read and processed under the same lock, so no other node changes
                // these findings between the two steps.
                List<Conflict> conflicts = readConflicts(handle, taps, config, since, until, lookbackSince);

                LOG.debug("Analyzing [{}] ARP conflicts of tenant [{}/{}].",
                        conflicts.size(), organizationId, tenantId);

                processConflicts(handle, conflicts, config, taps, since, until, lookbackSince, organizationId, tenantId);
            });
        }
    }

    private List<Conflict> readConflicts(Handle handle,
                                         List<UUID> taps,
                                         SpoofingConfiguration config,
                                         DateTime since,
                                         DateTime until,
                                         DateTime lookbackSince) {
        // Rows arrive ordered by address and then by the spoofer's first claim. host() gives the
        // address as text without a netmask, and identity relies on that form.
        List<Conflict> result = Lists.newArrayList();

        // Claims are counted over the detection window; the owner of an address is
        // determined over the wider lookback window.
        handle.createQuery("WITH claims AS (" +
                    "SELECT arp_sender_address AS address, arp_sender_mac AS mac, " +
                    "COUNT(*) FILTER (WHERE timestamp >= :since) AS window_claim_count, " +
                    "MIN(timestamp) AS first_seen, MAX(timestamp) AS last_seen " +
                    "FROM arp_packets " +
                    "WHERE tap_uuid IN (<taps>) AND timestamp >= :lookback_since AND timestamp <= :until " +
                    "AND family(arp_sender_address) = 4 " +
                    "AND arp_sender_address <> '0.0.0.0'::inet " +
                    "AND arp_sender_mac NOT IN (:null_mac, :broadcast_mac) " +
                    "GROUP BY arp_sender_address, arp_sender_mac), " +
                "owners AS (" +
                    "SELECT DISTINCT ON (address) address, mac, first_seen, last_seen " +
                    "FROM claims ORDER BY address, first_seen ASC, mac ASC) " +
                "SELECT host(c.address) AS address, c.mac AS spoofer_mac, o.mac AS owner_mac, " +
                    "c.first_seen AS spoofer_first_seen, c.last_seen AS spoofer_last_seen " +
                "FROM claims c " +
                "JOIN owners o ON o.address = c.address AND o.mac <> c.mac " +
                "WHERE c.last_seen >= :since AND o.last_seen >= :since " +
                // The owner must have been seen after the spoofer's first claim.
                "AND o.last_seen > c.first_seen " +
                "AND c.window_claim_count >= :minimum_claims " +
                "ORDER BY c.address, c.first_seen")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("lookback_since", lookbackSince)
                .bind("null_mac", NULL_MAC)
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("minimum_claims", config.arpMinimumClaims())
                .mapToMap()
                .forEach(row -> result.add(new Conflict(
                        (String) row.get("address"),
                        (String) row.get("spoofer_mac"),
                        (String) row.get("owner_mac"),
                        new DateTime(row.get("spoofer_first_seen")),
                        new DateTime(row.get("spoofer_last_seen")))));

        return result;
    }

    /**
     * Does nothing when there are no conflicts. Each conflict is handled in its own try block and
     * savepoint, so a failure is logged, its writes are rolled back and the loop goes on to the
     * next conflict in the same transaction.
     */
    private void processConflicts(Handle handle,
                                  List<Conflict> conflicts,
                                  SpoofingConfiguration config,
                                  List<UUID> taps,
                                  DateTime since,
                                  DateTime until,
                                  DateTime lookbackSince,
                                  UUID organizationId,
                                  UUID tenantId) {
        if (conflicts.isEmpty()) {
            return;
        }

        // Findings are keyed by address and spoofer MAC, so a conflict seen again in a later cycle
        // updates its finding instead of creating a second one.
        Map<String, ArpSpoofingFindingEntry> activeFindings = Maps.newHashMap();
        for (ArpSpoofingFindingEntry f : spoofing.findActiveArpFindingsOfTenant(handle, organizationId, tenantId, since)) {
            activeFindings.put(identity(f.address(), f.spooferMac()), f);
        }

        // Enabled exclusions are compiled once for the whole run and reused for every conflict.
        Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions =
                spoofing.exclusions().compileEnabled(handle, organizationId, tenantId);

        // Matches are counted per exclusion id during the loop and saved once per exclusion after
        // it. Example: if exclusion 7 matches three conflicts, one call records 3.
        Map<Long, Long> exclusionMatches = Maps.newHashMap();

        for (Conflict conflict : conflicts) {
            try {
                handle.execute("SAVEPOINT arp_conflict");
                // An excluded conflict creates no finding, adds no counts and raises no alert. It
                // only adds to its exclusion's match count.
                SpoofingExclusionEntry exclusion = findMatchingExclusion(exclusions, conflict);
                if (exclusion != null) {
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                ArpSpoofingFindingEntry finding = activeFindings.get(identity(conflict.address, conflict.spooferMac));
                boolean newFinding = false;

                // For a brand new finding, the backfill covers the whole lookback window.
                // For an existing finding, counting continues after its last seen timestamp.
                DateTime countAfter;
                // A new finding takes the conflict's owner and the spoofer's first and last seen
                // times from the lookback query.
                if (finding == null) {
                    finding = spoofing.createArpFinding(handle, organizationId, tenantId,
                            conflict.address, conflict.spooferMac, conflict.ownerMac,
                            conflict.spooferFirstSeen, conflict.spooferLastSeen);
                    activeFindings.put(identity(conflict.address, conflict.spooferMac), finding);
                    newFinding = true;
                    // The increment queries use timestamp > after. Subtracting 1 ms lets a packet
                    // stamped exactly at lookbackSince be counted.
                    countAfter = lookbackSince.minusMillis(1); // inclusive lower bound
                } else {
                    // Counting continues strictly after lastSeen, so a packet with exactly the
                    // stored lastSeen timestamp is not counted again.
                    countAfter = finding.lastSeen();
                }

                // The owner count follows the owner MAC stored on the finding, not the owner
                // picked in this cycle.
                Increment increment = readIncrement(handle, taps, conflict, finding, countAfter, until);
                List<Spoofing.VictimRecord> victims = readVictims(handle, taps, conflict, countAfter, until);

                // This runs before the counters are updated, and the alert below reads the finding
                // row again, so the alert sees the victims and counts written here.
                spoofing.upsertArpVictims(handle, finding.id(), victims);

                // Fall back to the conflict's last claim if no new spoofer packets were counted.
                spoofing.addArpFindingCounts(
                        handle,
                        finding.id(),
                        increment.claimCount(),
                        increment.replyCount(),
                        increment.unsolicitedCount(),
                        increment.broadcastCount(),
                        increment.ownerClaimCount(),
                        finding.tapUuids(),
                        increment.taps(),
                        increment.lastSeen() == null ? conflict.spooferLastSeen : increment.lastSeen()
                );

                // `finding` still holds the values read before addArpFindingCounts, so
                // finding.tapUuids() is the tap set from before this increment. A new finding
                // always alerts; an existing one alerts when seenElsewhere reports taps in
                // increment.taps() beyond that earlier set.
                if (config.arpAlertOnNew()
                        && (newFinding || AlertOrigin.seenElsewhere(finding.tapUuids(), increment.taps()))) {
                    // The finding row is re-read: the alert must carry the post-increment counters.
                    // Locations of taps that already saw the finding are excluded from the alert origin.
                    List<UUID> alertedTaps = newFinding ? List.of() : finding.tapUuids();
                    // If the row can't be read back, no alert is raised.
                    spoofing.findArpFindingById(handle, finding.id())
                            .ifPresent(refreshed -> raiseFindingAlert(refreshed, alertedTaps, organizationId, tenantId));
                }
            } catch (Exception e) {
                handle.execute("ROLLBACK TO SAVEPOINT arp_conflict");
                // Log4j treats the trailing exception as the throwable and logs its stack trace;
                // it does not fill a placeholder.
                LOG.error("Could not process ARP conflict [{}/{}] of tenant [{}/{}]. Skipping.",
                        conflict.address, conflict.spooferMac, organizationId, tenantId, e);
            } finally {
                handle.execute("RELEASE SAVEPOINT arp_conflict");
            }
        }

        // Runs after all conflicts, so each exclusion is updated with one total count.
        for (Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
            spoofing.exclusions().recordMatches(handle, match.getKey(), match.getValue());
        }
    }

    private Increment readIncrement(Handle handle,
                                    List<UUID> taps,
                                    Conflict conflict,
                                    ArpSpoofingFindingEntry finding,
                                    DateTime after,
                                    DateTime until) {
        return handle.createQuery(
                "SELECT COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac) AS claim_count, " +
                    "COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac AND operation = 'Reply') AS reply_count, " +
                    "COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac AND operation = 'Reply' " +
                        "AND arp_target_mac <> :broadcast_mac AND NOT EXISTS (" +
                        "SELECT 1 FROM arp_packets r " +
                        "WHERE r.tap_uuid IN (<taps>) AND r.operation = 'Request' " +
                        "AND r.arp_sender_mac = p.arp_target_mac AND r.arp_target_address = p.arp_sender_address " +
                        "AND r.timestamp >= p.timestamp - :solicitation_window::interval AND r.timestamp <= p.timestamp" +
                    ")) AS unsolicited_count, " +
                    "COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac AND operation = 'Reply' " +
                        "AND arp_target_mac = :broadcast_mac) AS broadcast_count, " +
                    "COUNT(*) FILTER (WHERE arp_sender_mac = :owner_mac) AS owner_claim_count, " +
                    "string_agg(DISTINCT tap_uuid::text, ',') FILTER (WHERE arp_sender_mac = :spoofer_mac) AS taps, " +
                    "MAX(timestamp) FILTER (WHERE arp_sender_mac = :spoofer_mac) AS last_seen " +
                "FROM arp_packets p " +
                "WHERE p.tap_uuid IN (<taps>) AND p.arp_sender_address = :address::inet " +
                "AND p.arp_sender_mac IN (:spoofer_mac, :owner_mac) " +
                "AND p.timestamp > :after AND p.timestamp <= :until")
                .bindList("taps", taps)
                .bind("address", conflict.address)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("owner_mac", finding.ownerMac())
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("solicitation_window", SOLICITATION_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> {
                    // This is null when the spoofer sent nothing in the range; processConflicts
                    // then uses the conflict's last claim instead.
                    java.sql.Timestamp lastSeen = rs.getTimestamp("last_seen");
                    return new Increment(
                            rs.getLong("claim_count"),
                            rs.getLong("reply_count"),
                            rs.getLong("unsolicited_count"),
                            rs.getLong("broadcast_count"),
                            rs.getLong("owner_claim_count"),
                            parseTaps(rs.getString("taps")),
                            lastSeen == null ? null : new DateTime(lastSeen)
                    );
                })
                .one();
    }

    private List<Spoofing.VictimRecord> readVictims(Handle handle,
                                                    List<UUID> taps,
                                                    Conflict conflict,
                                                    DateTime after,
                                                    DateTime until) {
        return handle.createQuery(
                "SELECT arp_target_mac AS mac, " +
                    "mode() WITHIN GROUP (ORDER BY host(arp_target_address)) FILTER (WHERE arp_target_address <> '0.0.0.0'::inet) AS address, " +
                    "COUNT(*) AS packet_count, " +
                    "COUNT(*) FILTER (WHERE NOT EXISTS (" +
                        "SELECT 1 FROM arp_packets r " +
                        "WHERE r.tap_uuid IN (<taps>) AND r.operation = 'Request' " +
                        "AND r.arp_sender_mac = p.arp_target_mac AND r.arp_target_address = p.arp_sender_address " +
                        "AND r.timestamp >= p.timestamp - :solicitation_window::interval AND r.timestamp <= p.timestamp" +
                    ")) AS unsolicited_count, " +
                    "MIN(timestamp) AS first_seen, MAX(timestamp) AS last_seen " +
                "FROM arp_packets p " +
                "WHERE p.tap_uuid IN (<taps>) AND p.operation = 'Reply' " +
                "AND p.arp_sender_address = :address::inet AND p.arp_sender_mac = :spoofer_mac " +
                "AND p.arp_target_mac NOT IN (:null_mac, :broadcast_mac) " +
                "AND p.timestamp > :after AND p.timestamp <= :until " +
                "GROUP BY arp_target_mac")
                .bindList("taps", taps)
                .bind("address", conflict.address)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("null_mac", NULL_MAC)
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("solicitation_window", SOLICITATION_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> new Spoofing.VictimRecord(
                        rs.getString("mac"),
                        rs.getString("address"),
                        rs.getLong("packet_count"),
                        rs.getLong("unsolicited_count"),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen"))))
                .list();
    }

    /**
     * Returns the entry of the first matcher that accepts this ARP address and spoofer MAC, or
     * null when none does.
     */
    @Nullable
    private static SpoofingExclusionEntry findMatchingExclusion(Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions,
                                                                Conflict conflict) {
        for (Map.Entry<SpoofingExclusionEntry, SpoofingExclusionMatcher> e : exclusions.entrySet()) {
            if (e.getValue().matches(SpoofingType.ARP, conflict.address, conflict.spooferMac)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The alert origin is the finding's taps minus the locations of alertedTaps. For a new finding
     * alertedTaps is empty, so all of its taps count. The counters come from the row read back
     * after the increment.
     */
    private void raiseFindingAlert(ArpSpoofingFindingEntry finding,
                                   List<UUID> alertedTaps,
                                   UUID organizationId,
                                   UUID tenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("address", finding.address());
        attributes.put("spoofer_mac", finding.spooferMac());
        attributes.put("owner_mac", finding.ownerMac());
        attributes.put("claim_count", String.valueOf(finding.claimCount()));
        attributes.put("unsolicited_count", String.valueOf(finding.unsolicitedCount()));
        attributes.put("victim_count", String.valueOf(finding.victimCount()));

        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null,
                AlertOrigin.taps(finding.tapUuids()).excludingLocationsOf(alertedTaps),
                DetectionType.SPOOFING_ARP_NEW,
                Subsystem.ETHERNET,
                "ARP poisoning of [" + finding.address() + "] by [" + finding.spooferMac()
                        + "] detected. The address belongs to [" + finding.ownerMac() + "].",
                attributes,
                Set.of("finding_uuid")
        );
    }

    private static String identity(String address, String spooferMac) {
        return address + "/" + spooferMac;
    }

    /**
     * Turns string_agg output into UUIDs. Null or blank text gives an empty set, unparsable
     * entries are dropped, and the linked set keeps the order of the input.
     */
    private static Set<UUID> parseTaps(@Nullable String taps) {
        Set<UUID> result = Sets.newLinkedHashSet();

        if (taps == null || taps.isBlank()) {
            return result;
        }

        for (String t : taps.split(",")) {
            try {
                result.add(UUID.fromString(t.trim()));
            } catch (IllegalArgumentException ignored) {
                // skip malformed tap identifiers
            }
        }
        return result;
    }

}
