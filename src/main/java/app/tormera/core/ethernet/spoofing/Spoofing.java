/*
 * The spoofing part of the ethernet subsystem: a tenant's spoofing settings and exclusions, and
 * the stored ARP spoofing findings and their victims that ArpSpoofingDetector creates, counts and
 * reads back.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.spoofing.db.ArpSpoofingFindingEntry;

import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper;
import org.joda.time.DateTime;

public class Spoofing {

    /**
     * Used for a tenant without a row in spoofing_configuration: 30 days kept, detection on, a 10
     * minute window, a 24 hour owner lookback, 3 claims and an alert for every new finding.
     */
    private static final SpoofingConfiguration DEFAULT_CONFIGURATION =
            new SpoofingConfiguration(30, true, 10, 24, 3, true);

    // Findings are always read with the number of their stored victims.
    private static final String SELECT_FINDINGS = "SELECT f.*, " +
            "(SELECT COUNT(*) FROM arp_spoofing_victims v WHERE v.finding_id = f.id) AS victim_count " +
            "FROM arp_spoofing_findings f ";

    /**
     * A victim of one finding: a MAC that received the spoofer's replies, with the address it
     * asked from most often.
     */
    public record VictimRecord(String mac,
                               @Nullable String address,
                               long packetCount,
                               long unsolicitedCount,
                               DateTime firstSeen,
                               DateTime lastSeen) {}

    private final Jdbi database;
    private final SpoofingExclusions exclusions = new SpoofingExclusions();

    public Spoofing(Jdbi database) {
        this.database = database;
        database.registerRowMapper(ConstructorMapper.factory(SpoofingConfiguration.class));
        database.registerRowMapper(ConstructorMapper.factory(ArpSpoofingFindingEntry.class));
    }

    public SpoofingExclusions exclusions() {
        return exclusions;
    }

    public SpoofingConfiguration getConfiguration(UUID organizationId, UUID tenantId) {
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM spoofing_configuration " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .mapTo(SpoofingConfiguration.class)
                        .findOne())
                .orElse(DEFAULT_CONFIGURATION);
    }

    /**
     * Deletes the tenant's findings last seen before cutoff; their victims go with them.
     */
    public void retentionCleanArpFindings(UUID organizationId, UUID tenantId, DateTime cutoff) {
        database.useHandle(handle -> handle.createUpdate("DELETE FROM arp_spoofing_findings " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND last_seen < :cutoff")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("cutoff", cutoff)
                .execute());
    }

    public List<ArpSpoofingFindingEntry> findActiveArpFindingsOfTenant(Handle handle, UUID organizationId, UUID tenantId, DateTime since) {
        return handle.createQuery(SELECT_FINDINGS + "WHERE f.organization_id = :organization_id " +
                        "AND f.tenant_id = :tenant_id AND f.last_seen >= :since")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("since", since)
                .mapTo(ArpSpoofingFindingEntry.class)
                .list();
    }

    public Optional<ArpSpoofingFindingEntry> findArpFindingById(Handle handle, long id) {
        return handle.createQuery(SELECT_FINDINGS + "WHERE f.id = :id")
                .bind("id", id)
                .mapTo(ArpSpoofingFindingEntry.class)
                .findOne();
    }

    /**
     * Stores a finding with zero counts and no taps.
     */
    public ArpSpoofingFindingEntry createArpFinding(Handle handle,
                                                   UUID organizationId,
                                                   UUID tenantId,
                                                   String address,
                                                   String spooferMac,
                                                   String ownerMac,
                                                   DateTime firstSeen,
                                                   DateTime lastSeen) {
        return handle.createQuery("INSERT INTO arp_spoofing_findings (uuid, organization_id, tenant_id, address, " +
                        "spoofer_mac, owner_mac, first_seen, last_seen) VALUES (:uuid, :organization_id, :tenant_id, " +
                        ":address, :spoofer_mac, :owner_mac, :first_seen, :last_seen) RETURNING *, 0 AS victim_count")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("address", address)
                .bind("spoofer_mac", spooferMac)
                .bind("owner_mac", ownerMac)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .mapTo(ArpSpoofingFindingEntry.class)
                .one();
    }

    /**
     * Stores each victim, or adds its counts to the stored victim of the same MAC, keeping the
     * earlier first seen, the later last seen and the newer address.
     */
    public void upsertArpVictims(Handle handle, long findingId, List<VictimRecord> victims) {
        for (VictimRecord victim : victims) {
            handle.createUpdate("INSERT INTO arp_spoofing_victims AS v (finding_id, mac, address, packet_count, " +
                            "unsolicited_count, first_seen, last_seen) VALUES (:finding_id, :mac, :address, :packetCount, " +
                            ":unsolicitedCount, :firstSeen, :lastSeen) ON CONFLICT (finding_id, mac) DO UPDATE SET " +
                            "address = COALESCE(EXCLUDED.address, v.address), " +
                            "packet_count = v.packet_count + EXCLUDED.packet_count, " +
                            "unsolicited_count = v.unsolicited_count + EXCLUDED.unsolicited_count, " +
                            "first_seen = LEAST(v.first_seen, EXCLUDED.first_seen), " +
                            "last_seen = GREATEST(v.last_seen, EXCLUDED.last_seen)")
                    .bind("finding_id", findingId)
                    .bindMethods(victim)
                    .execute();
        }
    }

    /**
     * Adds the counts of one increment, stores the union of the stored and new taps and sets
     * last seen.
     */
    public void addArpFindingCounts(Handle handle,
                                    long id,
                                    long claims,
                                    long replies,
                                    long unsolicited,
                                    long broadcast,
                                    long ownerClaims,
                                    Collection<UUID> storedTaps,
                                    Collection<UUID> newTaps,
                                    DateTime lastSeen) {
        handle.createUpdate("UPDATE arp_spoofing_findings SET claim_count = claim_count + :claims, " +
                        "reply_count = reply_count + :replies, unsolicited_count = unsolicited_count + :unsolicited, " +
                        "broadcast_count = broadcast_count + :broadcast, owner_claim_count = owner_claim_count + :owner_claims, " +
                        "tap_uuids = :taps, last_seen = :last_seen WHERE id = :id")
                .bind("claims", claims)
                .bind("replies", replies)
                .bind("unsolicited", unsolicited)
                .bind("broadcast", broadcast)
                .bind("owner_claims", ownerClaims)
                .bindArray("taps", UUID.class, Sets.union(Sets.newLinkedHashSet(storedTaps), Sets.newLinkedHashSet(newTaps)))
                .bind("last_seen", lastSeen)
                .bind("id", id)
                .execute();
    }

}
