/*
 * Stores detection alerts. raiseAlert resolves the origin's taps to their locations and stores one
 * alert per location that is not excluded; taps without a location make one group of their own.
 * An alert of the same tenant, type and location whose identifier attributes hold the same values
 * is updated instead of stored again. Each newly stored alert is handed on as a DetectionEvent,
 * logged at INFO.
 */
package app.tormera.core.detection.alerts;

import app.tormera.core.TormeraNode;
import app.tormera.core.events.types.DetectionEvent;
import app.tormera.core.taps.Tap;
import app.tormera.plugin.Subsystem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Holds only the node, from which it reads the tap registry and the database; each raiseAlert call
 * runs its writes in a transaction of its own.
 */
public class DetectionAlertService {

    private static final Logger LOG = LogManager.getLogger(DetectionAlertService.class);

    // Location name of the events of taps that stand at no location.
    private static final String NO_LOCATION_NAME = "No Location";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final TormeraNode tormera;

    public DetectionAlertService(TormeraNode tormera) {
        this.tormera = tormera;
    }

    /**
     * Works in three steps: it groups the origin's taps by location, derives the identity that
     * earlier alerts are matched by, then updates or inserts one row per remaining location in one
     * transaction. Only inserted rows are logged, after the commit.
     */
    public void raiseAlert(UUID organizationId,
                           UUID tenantId,
                           @Nullable UUID dot11MonitoredNetworkId,
                           AlertOrigin origin,
                           DetectionType detectionType,
                           Subsystem subsystem,
                           String details,
                           Map<String, String> attributes,
                           Set<String> identifiers) {
        // Keyed by tap uuid; Collectors.toMap throws IllegalStateException if two of the tenant's
        // taps share a uuid. An origin tap missing from this map is treated as having no location.
        Map<UUID, Tap> registry = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .collect(Collectors.toMap(Tap::uuid, Function.identity()));

        // Location id (null for no location) mapped to its name.
        Map<UUID, String> locations = new LinkedHashMap<>();
        for (UUID tap : origin.tapUuids()) {
            Tap t = registry.get(tap);
            // Taps at one location collapse to one entry, and a later tap at the same location
            // overwrites the name. Example: tap A at L1 named Lab and tap B not in the registry
            // give {L1: Lab, null: No Location}, in origin order.
            locations.put(t == null ? null : t.locationId(), t == null || t.locationName() == null ? NO_LOCATION_NAME : t.locationName());
        }
        for (UUID tap : origin.excludedLocationTaps()) {
            Tap t = registry.get(tap);
            // An excluded tap unknown to the registry removes the null group, so it also drops
            // every origin tap without a location.
            locations.remove(t == null ? null : t.locationId());
        }

        // Only identifier keys are matched. A key missing from attributes maps to null and is
        // written as JSON null, so a stored alert then matches only if it holds that key as null.
        // With no identifiers the identity is {}, which every row contains.
        Map<String, String> identity = new HashMap<>();
        for (String key : identifiers) {
            identity.put(key, attributes.get(key));
        }

        // One timestamp for the whole call, so a new alert's created_at equals its last_seen and
        // every location gets the same time.
        DateTime now = DateTime.now();
        List<DetectionEvent> events = Lists.newArrayList();
        // Events are gathered here but logged only after the transaction returns, so a failure
        // that rolls the rows back logs nothing.
        tormera.getDatabase().useTransaction(handle -> {
            for (Map.Entry<UUID, String> location : locations.entrySet()) {
                // IS NOT DISTINCT FROM lets a null location match rows whose location_id is null.
                // The monitored network and the subsystem take no part in matching and stay as
                // stored, and one statement can update several rows.
                int updated = handle.createUpdate("UPDATE detection_alerts SET details = :details, " +
                                "attributes = CAST(:attributes AS jsonb), last_seen = :now " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                                "AND detection_type = :detection_type AND location_id IS NOT DISTINCT FROM CAST(:location_id AS uuid) " +
                                "AND attributes @> CAST(:identity AS jsonb)")
                        .bind("details", details)
                        .bind("attributes", json(attributes))
                        .bind("now", now)
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("detection_type", detectionType.name())
                        .bind("location_id", location.getKey())
                        .bind("identity", json(identity))
                        .execute();
                // A matched alert counts as already raised: no insert and no event for this
                // location.
                if (updated > 0) continue;

                UUID alertId = UUID.randomUUID();
                handle.createUpdate("INSERT INTO detection_alerts (uuid, organization_id, tenant_id, " +
                                "dot11_monitored_network_id, location_id, detection_type, subsystem, details, attributes, " +
                                "created_at, last_seen) VALUES (:uuid, :organization_id, :tenant_id, " +
                                "CAST(:dot11_monitored_network_id AS uuid), CAST(:location_id AS uuid), :detection_type, :subsystem, :details, CAST(:attributes AS jsonb), :now, :now)")
                        .bind("uuid", alertId)
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("dot11_monitored_network_id", dot11MonitoredNetworkId)
                        .bind("location_id", location.getKey())
                        .bind("detection_type", detectionType.name())
                        .bind("subsystem", subsystem.name())
                        .bind("details", details)
                        .bind("attributes", json(attributes))
                        .bind("now", now)
                        .execute();
                // The event carries the location name gathered above, so taps at unknown or
                // unnamed locations report No Location.
                events.add(DetectionEvent.create(alertId, detectionType, details, location.getKey(), location.getValue(), now));
            }
        });

        for (DetectionEvent event : events) {
            LOG.info("{}", event);
        }
    }

    /**
     * Jackson's checked exception is rethrown unchecked; thrown inside the transaction, it rolls
     * the transaction back.
     */
    private static String json(Map<String, String> values) {
        try {
            return JSON.writeValueAsString(values);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

}
