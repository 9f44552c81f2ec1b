/*
 * Declares the body of a request to create a monitor. The accessors carry the Bean Validation
 * constraints, which only a validator checks; description, taps and locationId may be null.
 * create() is the Jackson entry point for the snake_case JSON body and passes every value through
 * the builder, so the builder's null checks and required-property checks always apply.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

@AutoValue
public abstract class CreateMonitorRequest {

    @NotEmpty
    public abstract String name();

    @Nullable
    public abstract String description();

    @Nullable
    public abstract List<String> taps();

    @Nullable
    public abstract UUID locationId();

    @Min(0)
    public abstract Integer triggerCondition();

    @Min(1)
    public abstract Integer interval();

    @Min(1)
    public abstract Integer lookback();

    @NotEmpty
    public abstract String filters();

    @NotNull
    public abstract UUID organizationId();

    @NotNull
    public abstract UUID tenantId();

    /**
     * A missing or null required value throws NullPointerException from the builder setter; the
     * range and emptiness constraints are left to a validator.
     */
    @JsonCreator
    public static CreateMonitorRequest create(@JsonProperty("name") String name,
                                              @JsonProperty("description") @Nullable String description,
                                              @JsonProperty("taps") @Nullable List<String> taps,
                                              @JsonProperty("location_id") @Nullable UUID locationId,
                                              @JsonProperty("trigger_condition") Integer triggerCondition,
                                              @JsonProperty("interval") Integer interval,
                                              @JsonProperty("lookback") Integer lookback,
                                              @JsonProperty("filters") String filters,
                                              @JsonProperty("organization_id") UUID organizationId,
                                              @JsonProperty("tenant_id") UUID tenantId) {
        return builder()
                .name(name)
                .description(description)
                .taps(taps)
                .locationId(locationId)
                .triggerCondition(triggerCondition)
                .interval(interval)
                .lookback(lookback)
                .filters(filters)
                .organizationId(organizationId)
                .tenantId(tenantId)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_CreateMonitorRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder name(String name);
        public abstract Builder description(@Nullable String description);
        public abstract Builder taps(@Nullable List<String> taps);
        public abstract Builder locationId(@Nullable UUID locationId);
        public abstract Builder triggerCondition(Integer triggerCondition);
        public abstract Builder interval(Integer interval);
        public abstract Builder lookback(Integer lookback);
        public abstract Builder filters(String filters);
        public abstract Builder organizationId(UUID organizationId);
        public abstract Builder tenantId(UUID tenantId);
        public abstract CreateMonitorRequest build();

    }

}
