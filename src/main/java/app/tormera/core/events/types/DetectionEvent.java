/*
 * Defines the public shape of a detection event as six read-only values, with locationId the only
 * one allowed to be null. create() is a one-call shortcut and builder() allows stepwise assembly;
 * both end in the builder's build(), which enforces the required values.
 */
package app.tormera.core.events.types;

import app.tormera.core.detection.alerts.DetectionType;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
@SuppressWarnings("GoodTime")
public abstract class DetectionEvent {

    public abstract UUID alertId();
    public abstract DetectionType detectionType();
    public abstract String details();
    @Nullable
    public abstract UUID locationId();
    public abstract String locationName();
    public abstract DateTime timestamp();

    /**
     * Goes through the builder, so a null alertId, detectionType, details, locationName or
     * timestamp throws NullPointerException; only locationId may be null.
     */
    public static DetectionEvent create(UUID alertId, DetectionType detectionType, String details,
                                        @Nullable UUID locationId, String locationName, DateTime timestamp) {
        return builder()
                .alertId(alertId)
                .detectionType(detectionType)
                .details(details)
                .locationId(locationId)
                .locationName(locationName)
                .timestamp(timestamp)
                .build();
    }

    public static Builder builder() {
        // Returns a fresh builder on every call, with every value unset.
        return new AutoValue_DetectionEvent.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder alertId(UUID alertId);
        public abstract Builder detectionType(DetectionType detectionType);
        public abstract Builder details(String details);
        public abstract Builder locationId(@Nullable UUID locationId);
        public abstract Builder locationName(String locationName);
        public abstract Builder timestamp(@SuppressWarnings("GoodTime") DateTime timestamp);
        public abstract DetectionEvent build();
    }

}
