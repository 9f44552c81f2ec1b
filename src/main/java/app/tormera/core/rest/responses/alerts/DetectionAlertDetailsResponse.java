/*
 * Declares the shape of one detection alert's details as nineteen read-only values. The abstract
 * accessors carry the JSON key names; dot11MonitoredNetworkId, tapId, locationId, affectedAddress,
 * affectedMac, organizationId and tenantId may be null. builder() is the only way to assemble a
 * response, and its build() enforces every other value, the three primitives included.
 */
package app.tormera.core.rest.responses.alerts;

import app.tormera.core.rest.responses.ethernet.EthernetMacAddressResponse;
import app.tormera.core.rest.responses.ethernet.L4AddressResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Nullable here is javax.annotation.Nullable, while the other types use the jakarta one. AutoValue
 * honours any annotation with the simple name Nullable, so the nullable values behave the same.
 */
@AutoValue
public abstract class DetectionAlertDetailsResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @Nullable
    @JsonProperty("dot11_monitored_network_id")
    public abstract UUID dot11MonitoredNetworkId();

    @Nullable
    @JsonProperty("tap_id")
    public abstract UUID tapId();

    @Nullable
    @JsonProperty("location_id")
    public abstract UUID locationId();

    /**
     * locationName is required even though locationId may be null, so a builder for an alert with
     * no location must still receive a non-null name.
     */
    @JsonProperty("location_name")
    public abstract String locationName();

    @JsonProperty("detection_type")
    public abstract String detectionType();

    @JsonProperty("subsystem")
    public abstract String subsystem();

    @JsonProperty("details")
    public abstract String details();

    /**
     * The map is held as given, not copied, and must not be null; an empty map passes build().
     */
    @JsonProperty("attributes")
    public abstract Map<String, String> attributes();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("last_seen")
    public abstract DateTime lastSeen();

    /**
     * For the two booleans and reactivationCount, the generated builder records whether each
     * setter was called. build() therefore fails when one is never set, even though false or zero
     * would be available as a default.
     */
    @JsonProperty("is_active")
    public abstract boolean isActive();

    @JsonProperty("is_resolved")
    public abstract boolean isResolved();

    @JsonProperty("status")
    public abstract String status();

    /**
     * When set, this is written as a nested object with the address and port keys of
     * L4AddressResponse.
     */
    @Nullable
    @JsonProperty("affected_address")
    public abstract L4AddressResponse affectedAddress();

    @Nullable
    @JsonProperty("affected_mac")
    public abstract EthernetMacAddressResponse affectedMac();

    @JsonProperty("reactivation_count")
    public abstract long reactivationCount();

    /**
     * Unlike in MonitorEntry and MonitorDetailsResponse, the organization and tenant may be null
     * here.
     */
    @Nullable
    @JsonProperty("organization_id")
    public abstract UUID organizationId();

    @Nullable
    @JsonProperty("tenant_id")
    public abstract UUID tenantId();

    /**
     * Each call returns a fresh builder; setting a value twice keeps the last one.
     */
    public static Builder builder() {
        return new AutoValue_DetectionAlertDetailsResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder id(UUID id);
        public abstract Builder dot11MonitoredNetworkId(@Nullable UUID dot11MonitoredNetworkId);
        public abstract Builder tapId(@Nullable UUID tapId);
        public abstract Builder locationId(@Nullable UUID locationId);
        public abstract Builder locationName(String locationName);
        public abstract Builder detectionType(String detectionType);
        public abstract Builder subsystem(String subsystem);
        public abstract Builder details(String details);
        public abstract Builder attributes(Map<String, String> attributes);
        public abstract Builder createdAt(DateTime createdAt);
        public abstract Builder lastSeen(DateTime lastSeen);
        public abstract Builder isActive(boolean isActive);
        public abstract Builder isResolved(boolean isResolved);
        public abstract Builder status(String status);
        public abstract Builder affectedAddress(@Nullable L4AddressResponse affectedAddress);
        public abstract Builder affectedMac(@Nullable EthernetMacAddressResponse affectedMac);
        public abstract Builder reactivationCount(long reactivationCount);
        public abstract Builder organizationId(@Nullable UUID organizationId);
        public abstract Builder tenantId(@Nullable UUID tenantId);
        /**
         * Throws IllegalStateException listing every required value left unset. A non-nullable
         * setter given null has already thrown NullPointerException before this point.
         */
        public abstract DetectionAlertDetailsResponse build();

    }

}
