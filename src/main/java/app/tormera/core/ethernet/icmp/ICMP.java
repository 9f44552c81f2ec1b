/*
 * The ICMP part of the ethernet subsystem: a tenant's ICMP settings and exclusions, and the stored
 * redirects, traceroutes and tunnels that IcmpDetector finds, looks up and updates. Taps merged
 * into an entry are kept once each.
 */
package app.tormera.core.ethernet.icmp;

import app.tormera.core.ethernet.icmp.db.IcmpRedirectEntry;
import app.tormera.core.ethernet.icmp.db.IcmpTracerouteEntry;
import app.tormera.core.ethernet.icmp.db.IcmpTunnelEntry;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;

/**
 * Methods that take a Handle run on the caller's handle, so IcmpDetector can find, create and
 * update a tenant's entries in one transaction; getConfiguration and retentionCleanDetections open
 * their own. Finds and deletes filter by organization and tenant, while updates go by row id
 * alone, so the id must come from a lookup for the same tenant.
 */
public class ICMP {

    /**
     * Used for a tenant without a row in icmp_configuration: a 15 minute window, a traceroute
     * needs 3 routers, a tunnel 500 payload bytes and 10 packets, everything on, 30 days kept.
     */
    private static final IcmpConfiguration DEFAULT_CONFIGURATION =
            new IcmpConfiguration(30, 15, true, true, true, true, true, true, 3, 500, 10);

    // Merges the bound taps into an entry's stored taps.
    private static final String MERGE_TAPS = "tap_uuids = ARRAY(SELECT DISTINCT unnest(tap_uuids || :taps))";

    /**
     * The node's shared Jdbi; the row mappers registered in the constructor apply to every handle
     * it opens, not only to this class.
     */
    private final Jdbi database;
    /**
     * One exclusions holder per ICMP, and so one per node, created along with it.
     */
    private final IcmpExclusions exclusions = new IcmpExclusions();

    /**
     * Ethernet builds one ICMP per node on the node's Jdbi.
     */
    public ICMP(Jdbi database) {
        this.database = database;
        // Registration must come before any mapTo of these types. ConstructorMapper fills each
        // record's constructor from the columns of matching names, so renaming a column in the
        // schema breaks mapping for SELECT * and RETURNING * alike.
        database.registerRowMapper(ConstructorMapper.factory(IcmpConfiguration.class));
        database.registerRowMapper(ConstructorMapper.factory(IcmpRedirectEntry.class));
        database.registerRowMapper(ConstructorMapper.factory(IcmpTracerouteEntry.class));
        database.registerRowMapper(ConstructorMapper.factory(IcmpTunnelEntry.class));
    }

    /**
     * Returns the same instance on every call.
     */
    public IcmpExclusions exclusions() {
        return exclusions;
    }

    /**
     * A tenant without a row gets DEFAULT_CONFIGURATION, which is never stored. findOne throws if
     * the tenant has two rows.
     */
    public IcmpConfiguration getConfiguration(UUID organizationId, UUID tenantId) {
        // withHandle opens and closes its own handle, so this read runs outside any transaction
        // the caller holds.
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM icmp_configuration " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .mapTo(IcmpConfiguration.class)
                        .findOne())
                .orElse(DEFAULT_CONFIGURATION);
    }

    /**
     * Deletes entries whose last_seen is strictly before cutoff; an entry last seen exactly at
     * cutoff is kept. All three tables are cleaned in one transaction, so a failure leaves all of
     * them as they were.
     */
    public void retentionCleanDetections(UUID organizationId, UUID tenantId, DateTime cutoff) {
        database.useTransaction(handle -> {
            // Table names come only from this fixed list, because they are joined into the SQL and
            // cannot be bound.
            for (String table : List.of("icmp_redirects", "icmp_traceroutes", "icmp_tunnels")) {
                handle.createUpdate("DELETE FROM " + table + " WHERE organization_id = :organization_id " +
                                "AND tenant_id = :tenant_id AND last_seen < :cutoff")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("cutoff", cutoff)
                        .execute();
            }
        });
    }

    /**
     * Matches the exact sender, gateway and target with no time bound. A redirect therefore stays
     * findable until retention removes it, unlike traceroutes and tunnels, which must fall inside
     * the window.
     */
    public Optional<IcmpRedirectEntry> findRedirectByIdentity(Handle handle,
                                                              UUID organizationId,
                                                              UUID tenantId,
                                                              String senderAddress,
                                                              String gatewayAddress,
                                                              String targetAddress) {
        // With no ORDER BY, findFirst returns whichever matching row the database yields first
        // when several exist.
        return handle.createQuery("SELECT * FROM icmp_redirects WHERE organization_id = :organization_id " +
                        "AND tenant_id = :tenant_id AND sender_address = :sender_address " +
                        "AND gateway_address = :gateway_address AND target_address = :target_address")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("sender_address", senderAddress)
                .bind("gateway_address", gatewayAddress)
                .bind("target_address", targetAddress)
                .mapTo(IcmpRedirectEntry.class)
                .findFirst();
    }

    /**
     * Returns the stored row, including columns the insert does not set, such as the id that
     * updateRedirect needs.
     */
    public IcmpRedirectEntry createRedirect(Handle handle,
                                            UUID organizationId,
                                            UUID tenantId,
                                            String senderAddress,
                                            @Nullable String senderMac,
                                            String gatewayAddress,
                                            String targetAddress,
                                            @Nullable String targetMac,
                                            List<String> destinations,
                                            long packetCount,
                                            Collection<UUID> taps,
                                            DateTime firstSeen,
                                            DateTime lastSeen) {
        // Destinations go in as an array cast to text[], and taps bind as a uuid array through the
        // UUID array type registered on the Jdbi in Main. RETURNING * with one() expects exactly
        // one row back.
        return handle.createQuery("INSERT INTO icmp_redirects (uuid, organization_id, tenant_id, sender_address, " +
                        "sender_mac, gateway_address, target_address, target_mac, redirected_destinations, packet_count, " +
                        "tap_uuids, first_seen, last_seen) VALUES (:uuid, :organization_id, :tenant_id, :sender_address, " +
                        ":sender_mac, :gateway_address, :target_address, :target_mac, CAST(:destinations AS text[]), " +
                        ":packet_count, :taps, :first_seen, :last_seen) RETURNING *")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("sender_address", senderAddress)
                .bind("sender_mac", senderMac)
                .bind("gateway_address", gatewayAddress)
                .bind("target_address", targetAddress)
                .bind("target_mac", targetMac)
                .bindArray("destinations", String.class, destinations)
                .bind("packet_count", packetCount)
                .bindArray("taps", UUID.class, taps)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .mapTo(IcmpRedirectEntry.class)
                .one();
    }

    /**
     * Adds newPackets to the stored count and merges the destinations and taps into the stored
     * ones.
     */
    public void updateRedirect(Handle handle,
                               long id,
                               List<String> destinations,
                               long newPackets,
                               Collection<UUID> taps,
                               DateTime lastSeen) {
        // Packet counts add up, so the caller passes only packets not counted before. Destinations
        // and taps are deduplicated by DISTINCT unnest, which keeps no order: stored [a, b] merged
        // with [b, c] gives a, b and c in any order. An id that matches no row updates nothing and
        // raises no error.
        handle.createUpdate("UPDATE icmp_redirects SET packet_count = packet_count + :new_packets, " +
                        "redirected_destinations = ARRAY(SELECT DISTINCT unnest(redirected_destinations || CAST(:destinations AS text[]))), " +
                        MERGE_TAPS + ", last_seen = :last_seen WHERE id = :id")
                .bind("new_packets", newPackets)
                .bindArray("destinations", String.class, destinations)
                .bindArray("taps", UUID.class, taps)
                .bind("last_seen", lastSeen)
                .bind("id", id)
                .execute();
    }

    /**
     * The pair's traceroute last seen at or after since, if there is one.
     */
    public Optional<IcmpTracerouteEntry> findActiveTraceroute(Handle handle,
                                                              UUID organizationId,
                                                              UUID tenantId,
                                                              String sourceAddress,
                                                              String destinationAddress,
                                                              DateTime since) {
        // The match seen most recently comes first, and an entry last seen exactly at since still
        // counts as active.
        return findActive(handle, "icmp_traceroutes", organizationId, tenantId, sourceAddress, destinationAddress, since)
                .mapTo(IcmpTracerouteEntry.class)
                .findFirst();
    }

    /**
     * Called when findActiveTraceroute finds nothing in the window; the returned row carries the
     * id that updateTraceroute needs.
     */
    public IcmpTracerouteEntry createTraceroute(Handle handle,
                                                UUID organizationId,
                                                UUID tenantId,
                                                String sourceAddress,
                                                @Nullable String sourceMac,
                                                String destinationAddress,
                                                @Nullable Integer protocol,
                                                List<String> routers,
                                                long packetCount,
                                                boolean reachedDestination,
                                                Collection<UUID> taps,
                                                DateTime firstSeen,
                                                DateTime lastSeen) {
        // Binds like createRedirect: routers as text[], taps as a uuid array, a fresh uuid on each
        // call, and the stored row returned.
        return handle.createQuery("INSERT INTO icmp_traceroutes (uuid, organization_id, tenant_id, source_address, " +
                        "source_mac, destination_address, protocol, routers, packet_count, reached_destination, tap_uuids, " +
                        "first_seen, last_seen) VALUES (:uuid, :organization_id, :tenant_id, :source_address, :source_mac, " +
                        ":destination_address, :protocol, CAST(:routers AS text[]), :packet_count, :reached_destination, " +
                        ":taps, :first_seen, :last_seen) RETURNING *")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("source_address", sourceAddress)
                .bind("source_mac", sourceMac)
                .bind("destination_address", destinationAddress)
                .bind("protocol", protocol)
                .bindArray("routers", String.class, routers)
                .bind("packet_count", packetCount)
                .bind("reached_destination", reachedDestination)
                .bindArray("taps", UUID.class, taps)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .mapTo(IcmpTracerouteEntry.class)
                .one();
    }

    /**
     * Stores the routers as handed over. packetCount is a window's total, so the larger count is
     * kept; a destination once reached stays reached.
     */
    public void updateTraceroute(Handle handle,
                                 long id,
                                 List<String> routers,
                                 long packetCount,
                                 boolean reachedDestination,
                                 Collection<UUID> taps,
                                 DateTime lastSeen) {
        // Routers replace the stored list rather than merge with it, so the caller passes the full
        // list. Example: a stored count of 7 and a new window of 5 keep 7, and reached_destination
        // stays true even when this window sends false.
        handle.createUpdate("UPDATE icmp_traceroutes SET routers = CAST(:routers AS text[]), " +
                        "packet_count = GREATEST(packet_count, :packet_count), " +
                        "reached_destination = reached_destination OR :reached_destination, " +
                        MERGE_TAPS + ", last_seen = :last_seen WHERE id = :id")
                .bindArray("routers", String.class, routers)
                .bind("packet_count", packetCount)
                .bind("reached_destination", reachedDestination)
                .bindArray("taps", UUID.class, taps)
                .bind("last_seen", lastSeen)
                .bind("id", id)
                .execute();
    }

    /**
     * The pair's tunnel last seen at or after since, if there is one.
     */
    public Optional<IcmpTunnelEntry> findActiveTunnel(Handle handle,
                                                      UUID organizationId,
                                                      UUID tenantId,
                                                      String sourceAddress,
                                                      String destinationAddress,
                                                      DateTime since) {
        // Same window rule as for traceroutes: the newest entry first, with last_seen at or after
        // since.
        return findActive(handle, "icmp_tunnels", organizationId, tenantId, sourceAddress, destinationAddress, since)
                .mapTo(IcmpTunnelEntry.class)
                .findFirst();
    }

    /**
     * Called when findActiveTunnel finds nothing; the returned row holds the id that updateTunnel
     * needs.
     */
    public IcmpTunnelEntry createTunnel(Handle handle,
                                        UUID organizationId,
                                        UUID tenantId,
                                        String sourceAddress,
                                        @Nullable String sourceMac,
                                        String destinationAddress,
                                        @Nullable String destinationMac,
                                        long maxPayloadBytes,
                                        long packetCount,
                                        Collection<UUID> taps,
                                        DateTime firstSeen,
                                        DateTime lastSeen) {
        // Payload and packet count are stored as handed over; later windows can only raise them
        // through updateTunnel.
        return handle.createQuery("INSERT INTO icmp_tunnels (uuid, organization_id, tenant_id, source_address, " +
                        "source_mac, destination_address, destination_mac, max_payload_bytes, packet_count, tap_uuids, " +
                        "first_seen, last_seen) VALUES (:uuid, :organization_id, :tenant_id, :source_address, :source_mac, " +
                        ":destination_address, :destination_mac, :max_payload_bytes, :packet_count, :taps, :first_seen, " +
                        ":last_seen) RETURNING *")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("source_address", sourceAddress)
                .bind("source_mac", sourceMac)
                .bind("destination_address", destinationAddress)
                .bind("destination_mac", destinationMac)
                .bind("max_payload_bytes", maxPayloadBytes)
                .bind("packet_count", packetCount)
                .bindArray("taps", UUID.class, taps)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .mapTo(IcmpTunnelEntry.class)
                .one();
    }

    /**
     * Keeps the larger payload and packet count, since both are a window's values.
     */
    public void updateTunnel(Handle handle,
                             long id,
                             long maxPayloadBytes,
                             long packetCount,
                             Collection<UUID> taps,
                             DateTime lastSeen) {
        // Example: a stored payload of 800 with 12 packets and a new window of 600 with 15 give
        // 800 and 15. Taps merge as in MERGE_TAPS and last_seen is overwritten, so passing an
        // older time moves it back.
        handle.createUpdate("UPDATE icmp_tunnels SET max_payload_bytes = GREATEST(max_payload_bytes, :max_payload_bytes), " +
                        "packet_count = GREATEST(packet_count, :packet_count), " +
                        MERGE_TAPS + ", last_seen = :last_seen WHERE id = :id")
                .bind("max_payload_bytes", maxPayloadBytes)
                .bind("packet_count", packetCount)
                .bindArray("taps", UUID.class, taps)
                .bind("last_seen", lastSeen)
                .bind("id", id)
                .execute();
    }

    /**
     * Lookup shared by traceroutes and tunnels, whose tables have the same source, destination and
     * last_seen columns; each caller maps the rows to its own type.
     */
    private static Query findActive(Handle handle,
                                    String table,
                                    UUID organizationId,
                                    UUID tenantId,
                                    String sourceAddress,
                                    String destinationAddress,
                                    DateTime since) {
        // The table name is joined into the SQL, so callers pass only their own fixed names.
        // Ordering by last_seen descending makes findFirst return the entry seen most recently.
        return handle.createQuery("SELECT * FROM " + table + " WHERE organization_id = :organization_id " +
                        "AND tenant_id = :tenant_id AND source_address = :source_address " +
                        "AND destination_address = :destination_address AND last_seen >= :since " +
                        "ORDER BY last_seen DESC")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("source_address", sourceAddress)
                .bind("destination_address", destinationAddress)
                .bind("since", since);
    }

}
