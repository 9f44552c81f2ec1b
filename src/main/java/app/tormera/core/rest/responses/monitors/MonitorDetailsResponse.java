/*
 * Declares the shape of a monitor's details in a REST response as twenty-one read-only values.
 * The abstract accessors carry the JSON key names; description, taps, locationId, locationName,
 * lastRun and lastEvent may be null. builder() is the only way to assemble a response, and its
 * build() enforces every other value, the six primitives included.
 */
package app.tormera.core.rest.responses.monitors;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Compared with MonitorEntry there is no internal id and no statusChangedAt, and locationName and
 * partialData are added; uuid is the identifier written out.
 */
@AutoValue
public abstract class MonitorDetailsResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("organization_id")
    public abstract UUID organizationId();

    @JsonProperty("tenant_id")
    public abstract UUID tenantId();

    /**
     * enabled, triggerCondition, interval, lookback and alerted are primitives here but boxed in
     * MonitorEntry. Copying them across unboxes the values, which MonitorEntry's build() already
     * requires to be non-null.
     */
    @JsonProperty("enabled")
    public abstract boolean enabled();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("description")
    public abstract String description();

    /**
     * Holds UUIDs, whereas CreateMonitorRequest takes taps as strings; the list is stored without
     * copying.
     */
    @Nullable
    @JsonProperty("taps")
    public abstract List<UUID> taps();

    @Nullable
    @JsonProperty("location_id")
    public abstract UUID locationId();

    /**
     * May be null here, unlike the required locationName of DetectionAlertDetailsResponse.
     */
    @Nullable
    @JsonProperty("location_name")
    public abstract String locationName();

    @JsonProperty("trigger_condition")
    public abstract int triggerCondition();

    @JsonProperty("interval")
    public abstract int interval();

    @JsonProperty("lookback")
    public abstract int lookback();

    /**
     * filters is passed through as an opaque string; nothing here parses or validates it.
     */
    @JsonProperty("filters")
    public abstract String filters();

    @JsonProperty("alerted")
    public abstract boolean alerted();

    /**
     * status is free text; no set of allowed values is checked here.
     */
    @JsonProperty("status")
    public abstract String status();

    @Nullable
    @JsonProperty("last_run")
    public abstract DateTime lastRun();

    @Nullable
    @JsonProperty("last_event")
    public abstract DateTime lastEvent();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    /**
     * partialData has no default: build() fails unless partialData(false) or partialData(true) is
     * called.
     */
    @JsonProperty("partial_data")
    public abstract boolean partialData();

    /**
     * Returns a new builder per call, holding no values until they are set.
     */
    public static Builder builder() {
        return new AutoValue_MonitorDetailsResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder uuid(UUID uuid);
        public abstract Builder organizationId(UUID organizationId);
        public abstract Builder tenantId(UUID tenantId);
        /**
         * Takes a primitive, so passing a null Boolean would fail with NullPointerException at
         * unboxing before the builder sees it.
         */
        public abstract Builder enabled(boolean enabled);
        public abstract Builder type(String type);
        public abstract Builder name(String name);
        public abstract Builder description(@Nullable String description);
        public abstract Builder taps(@Nullable List<UUID> taps);
        public abstract Builder locationId(@Nullable UUID locationId);
        public abstract Builder locationName(@Nullable String locationName);
        public abstract Builder triggerCondition(int triggerCondition);
        public abstract Builder interval(int interval);
        public abstract Builder lookback(int lookback);
        public abstract Builder filters(String filters);
        public abstract Builder alerted(boolean alerted);
        public abstract Builder status(String status);
        public abstract Builder lastRun(@Nullable DateTime lastRun);
        public abstract Builder lastEvent(@Nullable DateTime lastEvent);
        public abstract Builder createdAt(DateTime createdAt);
        public abstract Builder updatedAt(DateTime updatedAt);
        public abstract Builder partialData(boolean partialData);
        /**
         * Throws IllegalStateException naming each unset required value, primitives included; the
         * six nullable values may be skipped.
         */
        public abstract MonitorDetailsResponse build();

    }

}
