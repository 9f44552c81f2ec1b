/*
 * Declares the shape of one stored monitor record as twenty-one read-only values. The abstract
 * accessors carry the JSON key names, and description, taps, locationId, statusChangedAt, lastRun
 * and lastEvent are the only values allowed to be null. builder() is the only way to assemble a
 * record; its build() enforces the fifteen required values.
 */
package app.tormera.core.monitors.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * AutoValue generates AutoValue_MonitorEntry, which implements these accessors and bases equals,
 * hashCode and toString on all twenty-one values, so two entries that differ only in updatedAt are
 * unequal. GoodTime names a static-analysis check that is suppressed for the whole class.
 */
@AutoValue
@SuppressWarnings("GoodTime")
public abstract class MonitorEntry {

    /**
     * Every value is a boxed type. For the non-nullable ones the generated setter throws
     * NullPointerException on null, so no value here silently becomes zero or false.
     */
    @JsonProperty("id")
    public abstract Long id();

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("organization_id")
    public abstract UUID organizationId();

    @JsonProperty("tenant_id")
    public abstract UUID tenantId();

    @JsonProperty("enabled")
    public abstract Boolean enabled();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("description")
    public abstract String description();

    /**
     * The generated class keeps the list it was given without copying it, so changing that list
     * afterwards changes this entry. The AutoValueImmutableFields suppression allows the mutable
     * List type.
     */
    @Nullable
    @JsonProperty("taps")
    @SuppressWarnings("AutoValueImmutableFields")
    public abstract List<UUID> taps();

    @Nullable
    @JsonProperty("location_id")
    public abstract UUID locationId();

    /**
     * No range is checked for these three integers here; any Integer, including a negative one, is
     * accepted.
     */
    @JsonProperty("trigger_condition")
    public abstract Integer triggerCondition();

    @JsonProperty("interval")
    public abstract Integer interval();

    @JsonProperty("lookback")
    public abstract Integer lookback();

    @JsonProperty("filters")
    public abstract String filters();

    @JsonProperty("alerted")
    public abstract Boolean alerted();

    @JsonProperty("status")
    public abstract String status();

    @Nullable
    @JsonProperty("status_changed_at")
    public abstract DateTime statusChangedAt();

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
     * Each call returns an empty builder with no defaults, so every non-nullable value must be set
     * before build().
     */
    public static Builder builder() {
        return new AutoValue_MonitorEntry.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder id(Long id);
        public abstract Builder uuid(UUID uuid);
        public abstract Builder organizationId(UUID organizationId);
        public abstract Builder tenantId(UUID tenantId);
        public abstract Builder enabled(Boolean enabled);
        public abstract Builder type(String type);
        public abstract Builder name(String name);
        public abstract Builder description(@Nullable String description);
        /**
         * Passing null and leaving taps unset both yield null, and equals treats that as different
         * from an empty list.
         */
        public abstract Builder taps(@Nullable List<UUID> taps);
        public abstract Builder locationId(@Nullable UUID locationId);
        public abstract Builder triggerCondition(Integer triggerCondition);
        public abstract Builder interval(Integer interval);
        public abstract Builder lookback(Integer lookback);
        public abstract Builder filters(String filters);
        public abstract Builder alerted(Boolean alerted);
        public abstract Builder status(String status);
        public abstract Builder statusChangedAt(@Nullable DateTime statusChangedAt);
        public abstract Builder lastRun(@Nullable DateTime lastRun);
        public abstract Builder lastEvent(@Nullable DateTime lastEvent);
        public abstract Builder createdAt(DateTime createdAt);
        public abstract Builder updatedAt(DateTime updatedAt);
        /**
         * Throws IllegalStateException naming each required value that was never set; nullable
         * values left unset become null.
         */
        public abstract MonitorEntry build();

    }

}
