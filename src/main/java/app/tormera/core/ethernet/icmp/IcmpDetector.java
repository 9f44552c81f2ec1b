/*
 * Finds three kinds of suspicious ICMP activity for one tenant (redirects, traceroutes and echo
 * payloads large enough to suggest tunnelling) by aggregating recorded packets and TCP sessions in
 * SQL over a recent time window. runForTenant prunes expired detections, then opens one
 * transaction guarded by a per-tenant advisory lock and runs each enabled detector in turn on the
 * same handle, tap list, window and compiled exclusions. Each detector turns aggregated rows into
 * candidates, skips those an exclusion matches, and then updates the stored entry or creates a new
 * one. It raises an alert for new entries, or for existing entries seen at new taps. Exclusion hit
 * counts are gathered in a shared map across all three detectors and written once at the end of
 * the transaction.
 */
package app.tormera.core.ethernet.icmp;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.icmp.db.IcmpExclusionEntry;
import app.tormera.core.ethernet.icmp.db.IcmpRedirectEntry;
import app.tormera.core.ethernet.icmp.db.IcmpTracerouteEntry;
import app.tormera.core.ethernet.icmp.db.IcmpTunnelEntry;
import app.tormera.core.taps.Tap;
import app.tormera.plugin.Subsystem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;

/** Runs ICMP detections (redirects, traceroutes, tunnels) for a tenant. */
public class IcmpDetector {

    /**
     * Used for per-candidate and per-detector failures, which are logged and swallowed so one bad
     * row or detector does not stop the rest of the run.
     */
    private static final Logger LOG = LogManager.getLogger(IcmpDetector.class);

    /**
     * Caps how many distinct quoted destinations are kept for one redirect row; extra destinations
     * from the SQL array are dropped after nulls are filtered out.
     */
    private static final int MAXIMUM_REDIRECTED_DESTINATIONS = 100;
    /**
     * Caps the router list taken from one Time Exceeded aggregate row. Because the cap is applied
     * before the size check against tracerouteMinimumRouters, a minimum above 64 could never be
     * met by routers alone.
     */
    private static final int MAXIMUM_ROUTERS = 64;

    // UDP destination port range used by traceroute probes.
    private static final int TRACEROUTE_PORT_START = 33434;
    /**
     * Bound into a SQL BETWEEN, so both 33434 and 33534 are inclusive.
     */
    private static final int TRACEROUTE_PORT_END = 33534;

    // TCP traceroute: TCP sessions from one source to one destination with several distinct,
    // low IP TTLs. Only ramps that start at the first hops are treated as probing.
    private static final int TTL_RAMP_MINIMUM_DISTINCT = 3;
    /**
     * With these values a ramp needs at least 3 distinct TTLs, all at or below 64, and its lowest
     * TTL must be 1 or 2.
     */
    private static final int TTL_RAMP_MAXIMUM_START = 2;
    /**
     * Sessions with a TTL above this are filtered out before distinct TTLs are counted, so they
     * neither add to the distinct count nor raise the minimum.
     */
    private static final int TTL_RAMP_MAXIMUM_TTL = 64;

    /**
     * Source of the tap manager, database, alert service and ethernet subsystem; held for the
     * detector's lifetime.
     */
    private final TormeraNode tormera;
    /**
     * Resolved once at construction and reused for configuration, exclusions and all entry lookups
     * and writes.
     */
    private final ICMP icmp;

    /**
     * One aggregated source/destination pair of TCP sessions whose TTLs ramp up from the first
     * hops. sessionCount stands in for packet count, and destinationAnswered is true when any
     * session in the pair got past the unanswered states or received bytes.
     */
    private record TtlRamp(String sourceAddress,
                           @Nullable String sourceMac,
                           String destinationAddress,
                           long sessionCount,
                           boolean destinationAnswered,
                           Set<UUID> taps,
                           DateTime firstSeen,
                           DateTime lastSeen) {}

    /**
     * Reads the ICMP subsystem from the node right away, so the node's ethernet subsystem must
     * already be available when the detector is built.
     */
    public IcmpDetector(TormeraNode tormera) {
        this.tormera = tormera;
        this.icmp = tormera.getEthernet().icmp();
    }

    /**
     * Entry point for one run. Retention runs first, then the early exits for nothing enabled or
     * no taps, and only then the locked transaction. Every detector in the transaction sees the
     * same window: with a 15 minute window and until at 12:00, since is 11:45.
     */
    public void runForTenant(UUID organizationId, UUID tenantId) {
        // Configuration is read once per run, so a change takes effect on the next run and never
        // part-way through one.
        IcmpConfiguration config = icmp.getConfiguration(organizationId, tenantId);

        // Retention cleanup of expired detections.
        icmp.retentionCleanDetections(organizationId, tenantId, DateTime.now().minusDays(config.detectionRetentionTimeDays()));

        // Checked after retention on purpose, so a tenant with every detection switched off still
        // has old detections pruned.
        if (!config.redirectDetectionEnabled() && !config.tracerouteDetectionEnabled() && !config.tunnelDetectionEnabled()) {
            // Retention cleanup already ran above.
            return;
        }

        // Only the tenant's taps are passed to every query, which keeps each detector's rows
        // limited to this tenant's capture points.
        List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)
                .stream().map(Tap::uuid).collect(Collectors.toList());

        // Every query binds this list into an IN clause, so an empty list ends the run before any
        // query is built.
        if (taps.isEmpty()) return;

        // until and since are fixed once here and shared by all three detectors, so their results
        // describe the same interval even if the run takes a while.
        DateTime until = DateTime.now();
        DateTime since = until.minusMinutes(config.detectionWindowMinutes());

        // All reads, entry writes and exclusion counter updates share this single transaction and
        // handle.
        tormera.getDatabase().useTransaction(handle -> {
            // Per-tenant advisory lock, held for the whole transaction, so that only one detection
            // run per tenant proceeds at a time.
            boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", "icmp_detection:" + organizationId + ":" + tenantId)
                    .mapTo(Boolean.class)
                    .one();
            // pg_try_advisory_xact_lock does not wait: if another run for the same tenant holds
            // the lock, this run returns at once and does nothing. The lock is released when the
            // transaction ends, so no explicit unlock is needed.
            if (!locked) {
                return;
            }

            // Exclusions are compiled once per run and handed to every detector, so all three
            // match against the same snapshot.
            Map<IcmpExclusionEntry, IcmpExclusionMatcher> exclusions = icmp.exclusions()
                    .compileEnabled(handle, organizationId, tenantId);
            // Shared across all detectors: exclusion id mapped to the number of candidate rows it
            // suppressed in this run. Example: exclusion 7 matching two redirect rows and one
            // tunnel row ends as 7 → 3.
            Map<Long, Long> exclusionMatches = new HashMap<>();

            // Each detector sits in its own try so a failure in one is logged and the later
            // detectors and the counter flush still run.
            if (config.redirectDetectionEnabled()) {
                try {
                    detectRedirects(handle, config, taps, since, until, organizationId, tenantId, exclusions, exclusionMatches);
                } catch (Exception e) {
                    LOG.error("Could not run ICMP redirect detection for tenant [{}/{}].", organizationId, tenantId, e);
                }
            }

            if (config.tracerouteDetectionEnabled()) {
                try {
                    detectTraceroutes(handle, config, taps, since, until, organizationId, tenantId, exclusions, exclusionMatches);
                } catch (Exception e) {
                    LOG.error("Could not run ICMP traceroute detection for tenant [{}/{}].", organizationId, tenantId, e);
                }
            }

            if (config.tunnelDetectionEnabled()) {
                try {
                    detectTunnels(handle, config, taps, since, until, organizationId, tenantId, exclusions, exclusionMatches);
                } catch (Exception e) {
                    LOG.error("Could not run ICMP tunnel detection for tenant [{}/{}].", organizationId, tenantId, e);
                }
            }

            // Counters are written after all detectors, once per exclusion, instead of once per
            // matched row.
            for (Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
                icmp.exclusions().recordMatches(handle, match.getKey(), match.getValue());
            }
        });
    }

    /**
     * Reads ICMP type 5 (redirect) packets in the window, one row per sender, gateway and target.
     * Each row is checked against exclusions and then merged into the stored redirect with the
     * same identity or stored as a new one. Redirect entries are found by identity alone, not by
     * an active window like traceroutes and tunnels, so one sender, gateway and target triple
     * keeps a single entry over time.
     */
    private void detectRedirects(Handle handle,
                                 IcmpConfiguration config,
                                 List<UUID> taps,
                                 DateTime since,
                                 DateTime until,
                                 UUID organizationId,
                                 UUID organizationTenantId,
                                 Map<IcmpExclusionEntry, IcmpExclusionMatcher> exclusions,
                                 Map<Long, Long> exclusionMatches) {
        // Aggregate SQL-side so raw packets are never loaded into memory. Rows without a redirect
        // gateway are skipped.
        handle.createQuery("SELECT host(source_address) AS sender_address, mode() WITHIN GROUP (ORDER BY source_mac) AS sender_mac, " +
                        "host(redirect_gateway) AS gateway_address, host(destination_address) AS target_address, " +
                        "mode() WITHIN GROUP (ORDER BY destination_mac) AS target_mac, " +
                        "SUM(packet_count) AS packet_count, " +
                        "array_agg(DISTINCT host(quoted_destination_address)) AS redirected_destinations, " +
                        "array_agg(DISTINCT tap_uuid::text) AS taps, MIN(first_seen) AS first_seen, MAX(last_seen) AS last_seen, " +
                        "MAX(id) AS max_id " +
                        "FROM icmp_packets " +
                        "WHERE tap_uuid IN (<taps>) AND icmp_type = 5 AND redirect_gateway IS NOT NULL AND last_seen >= :since AND last_seen <= :until " +
                        "GROUP BY source_address, redirect_gateway, destination_address")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .mapToMap()
                .forEach(row -> {
                    // The per-row try keeps one bad row, such as a failing cast or a failing
                    // write, from aborting the whole forEach. A failed row is rolled back to its
                    // savepoint, so the shared transaction stays usable for the rest of the run.
                    try {
                        handle.execute("SAVEPOINT icmp_candidate");
                        // host() in the query turns the inet columns into plain address strings
                        // without a netmask, which is the form used for the exclusion matching and
                        // identity lookup below.
                        String senderAddress = (String) row.get("sender_address");
                        String gatewayAddress = (String) row.get("gateway_address");
                        String targetAddress = (String) row.get("target_address");
                        // The most frequent source MAC in the group, taken through mode(); it may
                        // be null if no MAC was recorded.
                        String senderMac = (String) row.get("sender_mac");

                        // Redirect exclusions are matched on sender address, sender MAC and
                        // gateway; the target plays no part.
                        IcmpExclusionEntry exclusion = icmp.exclusions().findMatching(
                                exclusions, IcmpDetectionType.REDIRECT, senderAddress, senderMac, gatewayAddress);
                        // An excluded row only adds to the shared counter and leaves no entry and
                        // no alert.
                        if (exclusion != null) {
                            exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                            return;
                        }

                        // array_agg DISTINCT yields a NULL element when some packets have no
                        // quoted destination, so nulls are removed before the 100-entry cap is
                        // applied.
                        List<String> destinations = stringArray(row.get("redirected_destinations")).stream()
                                .filter(Objects::nonNull).limit(MAXIMUM_REDIRECTED_DESTINATIONS).toList();
                        // Tap UUIDs come back as text from the query and are parsed here; a
                        // malformed value throws and the row is skipped by the catch below.
                        Set<UUID> tapUuids = uuidArray(row.get("taps"));
                        // SUM comes back as a JDBC numeric type whose exact class depends on the
                        // driver, so it is read through Number.
                        long packetCount = ((Number) row.get("packet_count")).longValue();
                        // The aggregate timestamps are handed to the Joda constructor as raw JDBC
                        // values.
                        DateTime firstSeen = new DateTime(row.get("first_seen"));
                        DateTime lastSeen = new DateTime(row.get("last_seen"));

                        // Looks up the stored redirect by organization, tenant, sender, gateway
                        // and target, matching the GROUP BY identity of the query.
                        Optional<IcmpRedirectEntry> existing = icmp.findRedirectByIdentity(
                                handle, organizationId, organizationTenantId, senderAddress, gatewayAddress, targetAddress);

                        if (existing.isPresent()) {
                            // Only count packets seen after the existing entry's last_seen.
                            long newPackets = countRedirectPacketsAfter(handle, taps, senderAddress, gatewayAddress, targetAddress,
                                    existing.get().lastSeen(), until);

                            // Passes only the newly counted packets, not the row's window total,
                            // together with the row's destinations, taps and last seen time.
                            icmp.updateRedirect(handle, existing.get().id(), destinations, newPackets, tapUuids, lastSeen);

                            // Only alert when the redirect was seen at taps that have not been alerted on before.
                            if (config.alertOnRedirect() && AlertOrigin.seenElsewhere(existing.get().tapUuids(), tapUuids)) {
                                // existing.get() is the entry as read before updateRedirect, so
                                // the alert reports its packet count and taps from before this row
                                // was merged. The origin covers only the current taps at locations
                                // not already on that entry.
                                raiseRedirectAlert(existing.get(), atNewLocations(tapUuids, existing.get().tapUuids()),
                                        organizationId, organizationTenantId);
                            }
                        } else {
                            // New redirects keep the row's full window packet count and its first
                            // seen time; the target MAC is only read on this path.
                            IcmpRedirectEntry created = icmp.createRedirect(handle, organizationId, organizationTenantId,
                                    senderAddress, senderMac, gatewayAddress, targetAddress, (String) row.get("target_mac"),
                                    destinations, packetCount, tapUuids, firstSeen, lastSeen);

                            // A new redirect alerts at every tap that saw it, not only at new
                            // locations.
                            if (config.alertOnRedirect()) {
                                raiseRedirectAlert(created, AlertOrigin.taps(tapUuids), organizationId, organizationTenantId);
                            }
                        }
                    } catch (Exception e) {
                        handle.execute("ROLLBACK TO SAVEPOINT icmp_candidate");
                        LOG.error("Could not process ICMP redirect candidate.", e);
                    } finally {
                        handle.execute("RELEASE SAVEPOINT icmp_candidate");
                    }
                });
    }

    /**
     * Returns the packets of one redirect identity whose rows end strictly after
     * alreadyCountedUntil and no later than until. COALESCE makes the result 0 rather than null
     * when no row qualifies. The strict > keeps a row whose last_seen equals the stored value from
     * being counted a second time.
     */
    private long countRedirectPacketsAfter(Handle handle,
                                           List<UUID> taps,
                                           String senderAddress,
                                           String gatewayAddress,
                                           String targetAddress,
                                           DateTime alreadyCountedUntil,
                                           DateTime until) {
        // The string addresses are cast back to inet in SQL so they compare with the inet columns
        // directly.
        return handle.createQuery("SELECT COALESCE(SUM(packet_count), 0) FROM icmp_packets " +
                        "WHERE tap_uuid IN (<taps>) AND icmp_type = 5 AND source_address = :sender::inet " +
                        "AND redirect_gateway = :gateway::inet AND destination_address = :target::inet " +
                        "AND last_seen > :after AND last_seen <= :until")
                .bindList("taps", taps)
                .bind("sender", senderAddress)
                .bind("gateway", gatewayAddress)
                .bind("target", targetAddress)
                .bind("after", alreadyCountedUntil)
                .bind("until", until)
                .mapTo(Long.class)
                .one();
    }

    /**
     * Combines two sources of evidence per sender and traced destination: ICMP Time Exceeded
     * packets, and TCP TTL ramps read beforehand. Pairs found through Time Exceeded are handled
     * first and recorded in handled; ramps whose pair was not handled then get their own pass, so
     * each pair is written at most once per run by the two loops.
     */
    private void detectTraceroutes(Handle handle,
                                   IcmpConfiguration config,
                                   List<UUID> taps,
                                   DateTime since,
                                   DateTime until,
                                   UUID organizationId,
                                   UUID organizationTenantId,
                                   Map<IcmpExclusionEntry, IcmpExclusionMatcher> exclusions,
                                   Map<Long, Long> exclusionMatches) {
        // TCP TTL ramps, keyed by "source/destination".
        Map<String, TtlRamp> ramps = readTcpTtlRamps(handle, taps, since, until);

        // Source/destination pairs already processed from ICMP Time Exceeded packets.
        Set<String> handled = Sets.newHashSet();

        // Time Exceeded packets are sent to the traceroute sender, so the packet destination is
        // the sender and the packet sources are the routers.
        handle.createQuery("SELECT host(destination_address) AS source_address, mode() WITHIN GROUP (ORDER BY destination_mac) AS source_mac, " +
                        "host(quoted_destination_address) AS traced_destination, " +
                        "mode() WITHIN GROUP (ORDER BY quoted_protocol) AS protocol, " +
                        "array_agg(DISTINCT host(source_address)) AS routers, " +
                        "SUM(packet_count) AS packet_count, " +
                        "array_agg(DISTINCT tap_uuid::text) AS taps, " +
                        "bool_or(quoted_protocol = 17 AND quoted_destination_port BETWEEN :port_start AND :port_end) AS udp_traceroute_ports, " +
                        "MIN(first_seen) AS first_seen, MAX(last_seen) AS last_seen " +
                        "FROM icmp_packets " +
                        "WHERE tap_uuid IN (<taps>) AND icmp_type = 11 AND quoted_destination_address IS NOT NULL " +
                        "AND last_seen >= :since AND last_seen <= :until " +
                        "GROUP BY destination_address, quoted_destination_address")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("port_start", TRACEROUTE_PORT_START)
                .bind("port_end", TRACEROUTE_PORT_END)
                .mapToMap()
                .forEach(row -> {
                    // Per-row try and savepoint, so one failing candidate is logged and rolled
                    // back and the remaining rows are still processed.
                    try {
                        handle.execute("SAVEPOINT icmp_candidate");
                        String sourceAddress = (String) row.get("source_address"); // traceroute sender
                        String destinationAddress = (String) row.get("traced_destination");
                        // mode() over quoted_protocol can be null, so the protocol is kept as a
                        // nullable Integer.
                        Integer protocol = row.get("protocol") == null
                                ? null : ((Number) row.get("protocol")).intValue();
                        // Distinct packet sources of the Time Exceeded packets, that is the
                        // routers that answered, with nulls removed and capped at 64.
                        List<String> routers = stringArray(row.get("routers")).stream()
                                .filter(Objects::nonNull).limit(MAXIMUM_ROUTERS).toList();
                        // uuidArray returns a mutable set, which the ramp merge below relies on
                        // when it adds ramp taps to it.
                        Set<UUID> tapUuids = uuidArray(row.get("taps"));
                        long packetCount = ((Number) row.get("packet_count")).longValue();
                        DateTime firstSeen = new DateTime(row.get("first_seen"));
                        DateTime lastSeen = new DateTime(row.get("last_seen"));

                        // An excluded pair opens or extends no traceroute, it only counts towards
                        // the exclusion's match counter.
                        IcmpExclusionEntry exclusion = icmp.exclusions().findMatching(
                                exclusions, IcmpDetectionType.TRACEROUTE, sourceAddress, (String) row.get("source_mac"), null);
                        if (exclusion != null) {
                            exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                            return;
                        }

                        // A candidate is a traceroute if enough routers answered, the destination
                        // answered, the probes used the traceroute UDP port range or a TCP TTL ramp
                        // exists for the same pair.
                        String pair = sourceAddress + "/" + destinationAddress;
                        // The key is built in the same "source/destination" form that
                        // readTcpTtlRamps uses, so a ramp and a Time Exceeded row for the same
                        // pair meet here.
                        TtlRamp ramp = ramps.get(pair);
                        // The extra query runs for every non-excluded row; the ramp's answered
                        // flag is only consulted when that query finds no reply.
                        boolean reachedDestination = destinationReached(handle, taps, sourceAddress, destinationAddress, since, until)
                                || (ramp != null && ramp.destinationAnswered());
                        // bool_or can return null, which counts as false here.
                        boolean udpTraceroutePorts = Boolean.TRUE.equals(row.get("udp_traceroute_ports"));

                        // Any one signal is enough. Example: with a minimum of 3 routers, a row
                        // with two routers and no reply still counts when its probes used a UDP
                        // port in the traceroute range, and a pair with a TTL ramp always counts.
                        boolean looksLikeTraceroute = routers.size() >= config.tracerouteMinimumRouters()
                                || reachedDestination || udpTraceroutePorts || ramp != null;

                        // Rows that fail every test are not marked handled, so they neither create
                        // entries nor keep a ramp for the same pair out of the second loop.
                        if (!looksLikeTraceroute) return;
                        // Marks the pair so the ramp loop after this query skips it.
                        handled.add(pair);

                        if (ramp != null) {
                            tapUuids.addAll(ramp.taps());
                            // Uses the larger of Time Exceeded packets and ramp sessions rather
                            // than their sum. Example: 12 packets and 20 sessions give 20.
                            packetCount = Math.max(packetCount, ramp.sessionCount());
                        }

                        // Looks for an entry for this pair, passing the window start, so a pair
                        // may get a new entry when the lookup finds none for the current window.
                        Optional<IcmpTracerouteEntry> existing = icmp.findActiveTraceroute(
                                handle, organizationId, organizationTenantId, sourceAddress, destinationAddress, since);

                        if (existing.isPresent()) {
                            // Keeps the stored routers in their order and appends unseen ones.
                            // Example: stored [r1, r2] and new [r2, r3] become [r1, r2, r3].
                            Set<String> merged = new LinkedHashSet<>(existing.get().routers());
                            merged.addAll(routers);

                            // Unlike redirects, the packet count passed here is this window's
                            // total and not a delta.
                            icmp.updateTraceroute(handle, existing.get().id(), Lists.newArrayList(merged),
                                    packetCount, reachedDestination, tapUuids, lastSeen);

                            // Alert contents come from the entry as read before the update, so the
                            // router count in the message is the stored count before the merge.
                            if (config.alertOnTraceroute() && AlertOrigin.seenElsewhere(existing.get().tapUuids(), tapUuids)) {
                                raiseTracerouteAlert(existing.get(), atNewLocations(tapUuids, existing.get().tapUuids()),
                                        organizationId, organizationTenantId);
                            }
                        } else {
                            // New entries take the protocol from the Time Exceeded row and the
                            // router list as read, not merged with anything.
                            IcmpTracerouteEntry created = icmp.createTraceroute(handle, organizationId, organizationTenantId,
                                    sourceAddress, (String) row.get("source_mac"), destinationAddress,
                                    protocol, routers, packetCount, reachedDestination, tapUuids, firstSeen, lastSeen);

                            // A new traceroute alerts at every tap that saw it.
                            if (config.alertOnTraceroute()) {
                                raiseTracerouteAlert(created, AlertOrigin.taps(tapUuids), organizationId, organizationTenantId);
                            }
                        }
                    } catch (Exception e) {
                        handle.execute("ROLLBACK TO SAVEPOINT icmp_candidate");
                        LOG.error("Could not process ICMP traceroute candidate.", e);
                    } finally {
                        handle.execute("RELEASE SAVEPOINT icmp_candidate");
                    }
                });

        // TCP TTL ramps that were not already handled together with ICMP Time Exceeded packets.
        for (Map.Entry<String, TtlRamp> entry : ramps.entrySet()) {
            // Pairs already written by the Time Exceeded loop are skipped so they are not updated
            // a second time.
            if (handled.contains(entry.getKey())) continue;

            TtlRamp ramp = entry.getValue();
            // Per-ramp try and savepoint, so one failing ramp does not stop the rest of the loop.
            try {
                handle.execute("SAVEPOINT icmp_candidate");
                // Ramps use the same exclusion rule as Time Exceeded rows, matched on the ramp's
                // own most frequent source MAC.
                IcmpExclusionEntry exclusion = icmp.exclusions().findMatching(
                        exclusions, IcmpDetectionType.TRACEROUTE, ramp.sourceAddress(), ramp.sourceMac(), null);
                // An excluded ramp adds to the same shared counter and produces no entry.
                if (exclusion != null) {
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                // Same pair and window lookup as the Time Exceeded path.
                Optional<IcmpTracerouteEntry> existing = icmp.findActiveTraceroute(
                        handle, organizationId, organizationTenantId, ramp.sourceAddress(), ramp.destinationAddress(), since);

                if (existing.isPresent()) {
                    // With no Time Exceeded data the stored routers are passed back unchanged, and
                    // the session count stands in for the packet count.
                    icmp.updateTraceroute(handle, existing.get().id(), existing.get().routers(),
                            ramp.sessionCount(), ramp.destinationAnswered(), ramp.taps(), ramp.lastSeen());

                    // Alerts only at locations not already recorded on the entry, using the ramp's
                    // taps as the current set.
                    if (config.alertOnTraceroute() && AlertOrigin.seenElsewhere(existing.get().tapUuids(), ramp.taps())) {
                        raiseTracerouteAlert(existing.get(), atNewLocations(ramp.taps(), existing.get().tapUuids()),
                                organizationId, organizationTenantId);
                    }
                } else {
                    // Protocol 6 is TCP.
                    IcmpTracerouteEntry created = icmp.createTraceroute(handle, organizationId, organizationTenantId,
                            ramp.sourceAddress(), ramp.sourceMac(), ramp.destinationAddress(),
                            6, Collections.emptyList(), ramp.sessionCount(),
                            ramp.destinationAnswered(), ramp.taps(), ramp.firstSeen(), ramp.lastSeen());

                    // A new ramp-only traceroute alerts at every tap the ramp was seen on.
                    if (config.alertOnTraceroute()) {
                        raiseTracerouteAlert(created, AlertOrigin.taps(ramp.taps()), organizationId, organizationTenantId);
                    }
                }
            } catch (Exception e) {
                handle.execute("ROLLBACK TO SAVEPOINT icmp_candidate");
                LOG.error("Could not process TCP traceroute candidate.", e);
            } finally {
                handle.execute("RELEASE SAVEPOINT icmp_candidate");
            }
        }
    }

    /**
     * Returns TCP source/destination pairs whose sessions in the window show a TTL ramp, keyed
     * "source/destination". Example: TTLs 1, 2, 3 qualify; 1, 1, 2 have only 2 distinct values; 5,
     * 6, 7 start above 2. The window here filters on session start time, not on last seen time.
     * GROUP BY makes each pair appear at most once in the result.
     */
    private Map<String, TtlRamp> readTcpTtlRamps(Handle handle,
                                                 List<UUID> taps,
                                                 DateTime since,
                                                 DateTime until) {
        // Filled from inside the forEach lambda, which is why it is a mutable map built before the
        // query.
        Map<String, TtlRamp> result = Maps.newHashMap();

        // A pair counts as answered when any session left SYNSENT and the two timeout states, or
        // received any bytes.
        handle.createQuery("SELECT host(source_address) AS source_address, mode() WITHIN GROUP (ORDER BY source_mac) AS source_mac, host(destination_address) AS destination_address, " +
                        "COUNT(*) AS session_count, " +
                        "bool_or(state NOT IN ('SYNSENT', 'CLOSEDTIMEOUT', 'CLOSEDTIMEOUTNODE') OR bytes_rx_count > 0) AS answered, " +
                        "array_agg(DISTINCT tap_uuid::text) AS taps, MIN(start_time) AS first_seen, MAX(most_recent_segment_time) AS last_seen " +
                        "FROM l4_sessions " +
                        "WHERE tap_uuid IN (<taps>) AND l4_type = 'TCP' AND ip_ttl IS NOT NULL AND ip_ttl <= :maximum_ttl " +
                        "AND start_time >= :since AND start_time <= :until " +
                        "GROUP BY source_address, destination_address " +
                        "HAVING COUNT(DISTINCT ip_ttl) >= :minimum_distinct AND MIN(ip_ttl) <= :maximum_start")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("maximum_ttl", TTL_RAMP_MAXIMUM_TTL)
                .bind("minimum_distinct", TTL_RAMP_MINIMUM_DISTINCT)
                .bind("maximum_start", TTL_RAMP_MAXIMUM_START)
                .mapToMap()
                .forEach(row -> {
                    // A row that fails to convert is logged and left out; the other ramps are
                    // still returned.
                    try {
                        String source = (String) row.get("source_address");
                        String destination = (String) row.get("destination_address");

                        // The key format must stay in step with the pair string built in
                        // detectTraceroutes, or ramps would never join Time Exceeded rows.
                        result.put(source + "/" + destination, new TtlRamp(
                                source,
                                (String) row.get("source_mac"),
                                destination,
                                ((Number) row.get("session_count")).longValue(),
                                Boolean.TRUE.equals(row.get("answered")),
                                uuidArray(row.get("taps")),
                                new DateTime(row.get("first_seen")),
                                new DateTime(row.get("last_seen"))));
                    } catch (Exception e) {
                        LOG.error("Could not read TCP TTL ramp candidate.", e);
                    }
                });

        // Empty when no pair meets the ramp rules; the traceroute loops then use Time Exceeded
        // data only.
        return result;
    }

    /**
     * True when the traced destination sent the sender at least one ICMP Port Unreachable (type 3,
     * code 3) or Echo Reply (type 0) within the window. Source and destination are swapped in the
     * WHERE clause because these replies travel back to the sender.
     */
    private boolean destinationReached(Handle handle,
                                       List<UUID> taps,
                                       String sourceAddress,
                                       String destinationAddress,
                                       DateTime since,
                                       DateTime until) {
        // COUNT(*) always returns a row, so one() does not fail when nothing matched.
        long reached = handle.createQuery("SELECT COUNT(*) FROM icmp_packets " +
                        "WHERE tap_uuid IN (<taps>) AND source_address = :destination::inet AND destination_address = :source::inet " +
                        "AND ((icmp_type = 3 AND icmp_code = 3) OR icmp_type = 0) AND last_seen >= :since AND last_seen <= :until")
                .bindList("taps", taps)
                .bind("source", sourceAddress)
                .bind("destination", destinationAddress)
                .bind("since", since)
                .bind("until", until)
                .mapTo(Long.class)
                .one();

        // Any single reply within the window is enough.
        return reached > 0;
    }

    /**
     * Alert origin for existing detections, covering only the taps at locations that have not
     * been alerted on before.
     */
    private static AlertOrigin atNewLocations(Collection<UUID> currentTaps, Collection<UUID> alreadyAlertedTaps) {
        // Starts from every current tap and then drops those at locations of taps already on the
        // entry, so only new locations are alerted on.
        return AlertOrigin.taps(currentTaps).excludingLocationsOf(alreadyAlertedTaps);
    }

    /**
     * Builds the redirect attributes and raises an ICMP_REDIRECT alert for the given origin.
     * Unlike the tunnel and traceroute alerts, the final set names the sender, gateway and target
     * keys rather than the entry uuid.
     */
    private void raiseRedirectAlert(IcmpRedirectEntry redirect,
                                    AlertOrigin origin,
                                    UUID organizationId,
                                    UUID organizationTenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("redirect_uuid", redirect.uuid().toString());
        attributes.put("sender_address", redirect.senderAddress());
        // The MAC is added only when present, so the attribute map never holds a null value.
        if (redirect.senderMac() != null) attributes.put("sender_mac", redirect.senderMac());
        attributes.put("gateway_address", redirect.gatewayAddress());
        attributes.put("target_address", redirect.targetAddress());
        // For an existing redirect this is the stored count from before the current update.
        attributes.put("packet_count", String.valueOf(redirect.packetCount()));

        // The third argument is passed as null in all three alert helpers.
        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                organizationTenantId,
                null,
                origin,
                DetectionType.ICMP_REDIRECT,
                Subsystem.ETHERNET,
                "ICMP redirect from [" + redirect.senderAddress() + "] telling [" + redirect.targetAddress() +
                        "] to route via [" + redirect.gatewayAddress() + "] detected.",
                attributes,
                Set.of("sender_address", "gateway_address", "target_address")
        );
    }

    /**
     * Reads ICMP type 8 (echo request) traffic per source and destination in the window and keeps
     * only pairs that pass both thresholds in SQL. Example: with 500 payload bytes and 10 packets
     * as minimums, a pair with a 1200-byte maximum and 40 packets qualifies, while ordinary small
     * pings do not. Each kept pair updates or creates a tunnel entry for the window.
     */
    private void detectTunnels(Handle handle,
                               IcmpConfiguration config,
                               List<UUID> taps,
                               DateTime since,
                               DateTime until,
                               UUID organizationId,
                               UUID organizationTenantId,
                               Map<IcmpExclusionEntry, IcmpExclusionMatcher> exclusions,
                               Map<Long, Long> exclusionMatches) {
        // Aggregation SQL-side so raw packets are never all loaded into memory.
        handle.createQuery("SELECT host(source_address) AS source_address, mode() WITHIN GROUP (ORDER BY source_mac) AS source_mac, host(destination_address) AS destination_address, " +
                        "mode() WITHIN GROUP (ORDER BY destination_mac) AS destination_mac, " +
                        "MAX(bytes_max) AS max_payload, SUM(packet_count) AS packet_count, " +
                        "array_agg(DISTINCT tap_uuid::text) AS taps, MIN(first_seen) AS first_seen, MAX(last_seen) AS last_seen " +
                        "FROM icmp_packets " +
                        "WHERE tap_uuid IN (<taps>) AND icmp_type = 8 AND last_seen >= :since AND last_seen <= :until " +
                        "GROUP BY source_address, destination_address " +
                        "HAVING MAX(bytes_max) >= :min_payload AND SUM(packet_count) >= :min_packets")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("min_payload", config.tunnelMinimumPayloadBytes())
                .bind("min_packets", config.tunnelMinimumPackets())
                .mapToMap()
                .forEach(row -> {
                    // Per-row try and savepoint, so a failing candidate is logged and rolled
                    // back and the remaining pairs are still processed.
                    try {
                        handle.execute("SAVEPOINT icmp_candidate");
                        String sourceAddress = (String) row.get("source_address");
                        String sourceMac = (String) row.get("source_mac");
                        String destinationAddress = (String) row.get("destination_address");
                        String destinationMac = (String) row.get("destination_mac");

                        // Tunnel exclusions are matched on the source address and MAC only.
                        IcmpExclusionEntry exclusion = icmp.exclusions().findMatching(
                                exclusions, IcmpDetectionType.TUNNEL, sourceAddress, sourceMac, null);
                        // An excluded pair only adds to the shared counter.
                        if (exclusion != null) {
                            exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                            return;
                        }

                        // max_payload is the largest bytes_max in the group, the same value the
                        // HAVING clause compared to the threshold.
                        long maxPayload = ((Number) row.get("max_payload")).longValue();
                        long packetCount = ((Number) row.get("packet_count")).longValue();
                        Set<UUID> tapUuids = uuidArray(row.get("taps"));
                        DateTime firstSeen = new DateTime(row.get("first_seen"));
                        DateTime lastSeen = new DateTime(row.get("last_seen"));

                        // Looks up an entry for the pair, passing the window start, so a new entry
                        // is created when the lookup finds none.
                        Optional<IcmpTunnelEntry> existing = icmp.findActiveTunnel(
                                handle, organizationId, organizationTenantId, sourceAddress, destinationAddress, since);

                        if (existing.isPresent()) {
                            // Passes this window's largest payload and total packet count as seen
                            // here, not a delta.
                            icmp.updateTunnel(handle, existing.get().id(), maxPayload, packetCount, tapUuids, lastSeen);

                            // Alerts only at locations not already on the stored entry, with the
                            // entry's values from before the update.
                            if (config.alertOnTunnel() && AlertOrigin.seenElsewhere(existing.get().tapUuids(), tapUuids)) {
                                raiseTunnelAlert(existing.get(), atNewLocations(tapUuids, existing.get().tapUuids()),
                                        organizationId, organizationTenantId);
                            }
                        } else {
                            // Stores both MACs, the largest payload, the packet total and the
                            // window's first and last seen times.
                            IcmpTunnelEntry created = icmp.createTunnel(handle, organizationId, organizationTenantId,
                                    sourceAddress, sourceMac, destinationAddress, destinationMac,
                                    maxPayload, packetCount, tapUuids, firstSeen, lastSeen);

                            // A new tunnel alerts at every tap that saw it.
                            if (config.alertOnTunnel()) {
                                raiseTunnelAlert(created, AlertOrigin.taps(tapUuids), organizationId, organizationTenantId);
                            }
                        }
                    } catch (Exception e) {
                        handle.execute("ROLLBACK TO SAVEPOINT icmp_candidate");
                        LOG.error("Could not process ICMP tunnel candidate.", e);
                    } finally {
                        handle.execute("RELEASE SAVEPOINT icmp_candidate");
                    }
                });
    }

    /**
     * Builds the tunnel attributes and raises an ICMP_TUNNEL alert; the final set names only
     * tunnel_uuid.
     */
    private void raiseTunnelAlert(IcmpTunnelEntry tunnel,
                                  AlertOrigin origin,
                                  UUID organizationId,
                                  UUID organizationTenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("tunnel_uuid", tunnel.uuid().toString());
        attributes.put("source_address", tunnel.sourceAddress());
        // Null MACs are skipped so no attribute value is null.
        if (tunnel.sourceMac() != null) attributes.put("source_mac", tunnel.sourceMac());
        attributes.put("destination_address", tunnel.destinationAddress());
        attributes.put("max_payload_bytes", String.valueOf(tunnel.maxPayloadBytes()));

        // The message carries the largest echo payload, matching the max_payload_bytes attribute.
        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                organizationTenantId,
                null,
                origin,
                DetectionType.ICMP_TUNNEL,
                Subsystem.ETHERNET,
                "Possible ICMP tunnel from [" + tunnel.sourceAddress() + "] to [" + tunnel.destinationAddress() +
                        "] with echo payloads up to " + tunnel.maxPayloadBytes() + " bytes detected.",
                attributes,
                Set.of("tunnel_uuid")
        );
    }

    /**
     * Builds the traceroute attributes and raises an ICMP_TRACEROUTE alert; the final set names
     * only traceroute_uuid.
     */
    private void raiseTracerouteAlert(IcmpTracerouteEntry traceroute,
                                      AlertOrigin origin,
                                      UUID organizationId,
                                      UUID organizationTenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("traceroute_uuid", traceroute.uuid().toString());
        attributes.put("source_address", traceroute.sourceAddress());
        if (traceroute.sourceMac() != null) attributes.put("source_mac", traceroute.sourceMac());
        attributes.put("destination_address", traceroute.destinationAddress());
        // The router count comes from the entry passed in, which is 0 for a ramp-only traceroute
        // with no Time Exceeded data.
        attributes.put("router_count", String.valueOf(traceroute.routers().size()));

        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                organizationTenantId,
                null,
                origin,
                DetectionType.ICMP_TRACEROUTE,
                Subsystem.ETHERNET,
                "Traceroute from [" + traceroute.sourceAddress() + "] to [" + traceroute.destinationAddress() +
                        "] through " + traceroute.routers().size() + " routers detected.",
                attributes,
                Set.of("traceroute_uuid")
        );
    }

    /**
     * Converts a JDBC array value into a list of strings, keeping null elements as null. A null
     * column gives an empty list, so callers need no separate null check.
     */
    private static List<String> stringArray(Object value) throws SQLException {
        List<String> result = Lists.newArrayList();
        if (value == null) return result;

        // getArray is cast to Object[], which holds for the text arrays that array_agg returns
        // here.
        Array array = (Array) value;
        for (Object o : (Object[]) array.getArray()) {
            result.add(o == null ? null : o.toString());
        }

        return result;
    }

    /**
     * Parses a text array into a mutable set of UUIDs, skipping null elements. A malformed string
     * makes UUID.fromString throw, which the callers' per-row catch blocks handle.
     */
    private static Set<UUID> uuidArray(Object value) throws SQLException {
        Set<UUID> result = Sets.newHashSet();
        for (String s : stringArray(value)) {
            if (s != null) result.add(UUID.fromString(s));
        }
        return result;
    }

}
