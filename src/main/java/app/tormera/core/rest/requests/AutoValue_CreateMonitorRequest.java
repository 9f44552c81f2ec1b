/*
 * Holds the fields of a request to create a monitor as an immutable value. A nested Builder
 * collects the values and passes them to the private constructor when build is called. Setters for
 * required properties reject null at once, and build reports every required property that was
 * never set. The @Min, @NotEmpty and @NotNull annotations are never evaluated in this class, so
 * range and emptiness checks must happen wherever these annotations are read.
 */
package app.tormera.core.rest.requests;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

/**
 * The constructor is private, so instances come only from Builder.build, which guarantees every
 * field except description, taps and locationId is non-null.
 */
final class AutoValue_CreateMonitorRequest extends CreateMonitorRequest {

  @NotEmpty
  private final String name;

  @Nullable
  private final String description;

  @Nullable
  private final List<String> taps;

  @Nullable
  private final UUID locationId;

  /**
   * Zero is allowed here, while interval and lookback must be at least one.
   */
  @Min(0)
  private final Integer triggerCondition;

  @Min(1)
  private final Integer interval;

  @Min(1)
  private final Integer lookback;

  @NotEmpty
  private final String filters;

  @NotNull
  private final UUID organizationId;

  @NotNull
  private final UUID tenantId;

  /**
   * Stores each argument as passed with no checks. The taps list is kept by reference, so taps()
   * returns that same list instance.
   */
  private AutoValue_CreateMonitorRequest(
      @NotEmpty String name,
      @Nullable String description,
      @Nullable List<String> taps,
      @Nullable UUID locationId,
      @Min(0) Integer triggerCondition,
      @Min(1) Integer interval,
      @Min(1) Integer lookback,
      @NotEmpty String filters,
      @NotNull UUID organizationId,
      @NotNull UUID tenantId) {
    this.name = name;
    this.description = description;
    this.taps = taps;
    this.locationId = locationId;
    this.triggerCondition = triggerCondition;
    this.interval = interval;
    this.lookback = lookback;
    this.filters = filters;
    this.organizationId = organizationId;
    this.tenantId = tenantId;
  }

  @NotEmpty
  @Override
  public String name() {
    return name;
  }

  @Nullable
  @Override
  public String description() {
    return description;
  }

  @Nullable
  @Override
  public List<String> taps() {
    return taps;
  }

  @Nullable
  @Override
  public UUID locationId() {
    return locationId;
  }

  @Min(0)
  @Override
  public Integer triggerCondition() {
    return triggerCondition;
  }

  @Min(1)
  @Override
  public Integer interval() {
    return interval;
  }

  @Min(1)
  @Override
  public Integer lookback() {
    return lookback;
  }

  @NotEmpty
  @Override
  public String filters() {
    return filters;
  }

  @NotNull
  @Override
  public UUID organizationId() {
    return organizationId;
  }

  @NotNull
  @Override
  public UUID tenantId() {
    return tenantId;
  }

  /**
   * The label is the abstract type's name, not this class's. Unset optional fields print as the
   * text null.
   */
  @Override
  public String toString() {
    return "CreateMonitorRequest{"
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "taps=" + taps + ", "
        + "locationId=" + locationId + ", "
        + "triggerCondition=" + triggerCondition + ", "
        + "interval=" + interval + ", "
        + "lookback=" + lookback + ", "
        + "filters=" + filters + ", "
        + "organizationId=" + organizationId + ", "
        + "tenantId=" + tenantId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matching on CreateMonitorRequest rather than this class lets any implementation compare
    // equal through its accessors. The required fields are dereferenced without null checks
    // because build refuses to construct an instance with any of them null.
    if (o instanceof CreateMonitorRequest that) {
      return this.name.equals(that.name())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.taps == null ? that.taps() == null : this.taps.equals(that.taps()))
          && (this.locationId == null ? that.locationId() == null : this.locationId.equals(that.locationId()))
          && this.triggerCondition.equals(that.triggerCondition())
          && this.interval.equals(that.interval())
          && this.lookback.equals(that.lookback())
          && this.filters.equals(that.filters())
          && this.organizationId.equals(that.organizationId())
          && this.tenantId.equals(that.tenantId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and then XORs in the next field's hash, in
    // declaration order, so the same values placed in different fields usually hash differently.
    // For example, the first two steps give 1 * 1000003 = 1000003, which is then XORed with
    // name.hashCode(). Null optional fields contribute 0, which matches equals treating two nulls
    // as equal.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= (taps == null) ? 0 : taps.hashCode();
    h$ *= 1000003;
    h$ ^= (locationId == null) ? 0 : locationId.hashCode();
    h$ *= 1000003;
    h$ ^= triggerCondition.hashCode();
    h$ *= 1000003;
    h$ ^= interval.hashCode();
    h$ *= 1000003;
    h$ ^= lookback.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= organizationId.hashCode();
    h$ *= 1000003;
    h$ ^= tenantId.hashCode();
    return h$;
  }

  /**
   * The builder is mutable, and each setter returns the builder for chaining. build can be called
   * more than once, and each call creates a new instance from whatever values are set at that
   * moment.
   */
  static final class Builder extends CreateMonitorRequest.Builder {
    @NotEmpty
    private @org.jspecify.annotations.Nullable String name;
    /**
     * These three optional fields have no null checks and start as null, so leaving them unset is
     * accepted by build.
     */
    private String description;
    private List<String> taps;
    private UUID locationId;
    @Min(0)
    private @org.jspecify.annotations.Nullable Integer triggerCondition;
    @Min(1)
    private @org.jspecify.annotations.Nullable Integer interval;
    @Min(1)
    private @org.jspecify.annotations.Nullable Integer lookback;
    @NotEmpty
    private @org.jspecify.annotations.Nullable String filters;
    @NotNull
    private @org.jspecify.annotations.Nullable UUID organizationId;
    @NotNull
    private @org.jspecify.annotations.Nullable UUID tenantId;
    @Override
    public CreateMonitorRequest.Builder name(@NotEmpty String name) {
      // A null value fails here, naming the property. An empty string is accepted, because
      // @NotEmpty is not checked.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder taps(@NotEmpty List<String> taps) {
      // There is no null check here, so passing null clears any list set earlier.
      this.taps = taps;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder locationId(UUID locationId) {
      this.locationId = locationId;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder triggerCondition(@Min(0) Integer triggerCondition) {
      // This rejects only null. A negative value is stored as given.
      if (triggerCondition == null) {
        throw new NullPointerException("Null triggerCondition");
      }
      this.triggerCondition = triggerCondition;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder interval(@Min(1) Integer interval) {
      if (interval == null) {
        throw new NullPointerException("Null interval");
      }
      this.interval = interval;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder lookback(@Min(1) Integer lookback) {
      if (lookback == null) {
        throw new NullPointerException("Null lookback");
      }
      this.lookback = lookback;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder filters(@NotEmpty String filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder organizationId(@NotNull UUID organizationId) {
      if (organizationId == null) {
        throw new NullPointerException("Null organizationId");
      }
      this.organizationId = organizationId;
      return this;
    }
    @Override
    public CreateMonitorRequest.Builder tenantId(@NotNull UUID tenantId) {
      if (tenantId == null) {
        throw new NullPointerException("Null tenantId");
      }
      this.tenantId = tenantId;
      return this;
    }
    @Override
    public CreateMonitorRequest build() {
      // All required properties are checked together so that a single failure lists every one that
      // is missing.
      if (name == null
          || triggerCondition == null
          || interval == null
          || lookback == null
          || filters == null
          || organizationId == null
          || tenantId == null) {
        StringBuilder missing = new StringBuilder();
        if (name == null) {
          // Each name is added with a leading space. For example, if name and tenantId are unset,
          // the message reads "Missing required properties: name tenantId".
          missing.append(" name");
        }
        if (triggerCondition == null) {
          missing.append(" triggerCondition");
        }
        if (interval == null) {
          missing.append(" interval");
        }
        if (lookback == null) {
          missing.append(" lookback");
        }
        if (filters == null) {
          missing.append(" filters");
        }
        if (organizationId == null) {
          missing.append(" organizationId");
        }
        if (tenantId == null) {
          missing.append(" tenantId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The arguments must follow the constructor's parameter order. Several of them share the
      // types Integer or UUID, so swapping two of those would still compile but store the values
      // in the wrong fields.
      return new AutoValue_CreateMonitorRequest(
          this.name,
          this.description,
          this.taps,
          this.locationId,
          this.triggerCondition,
          this.interval,
          this.lookback,
          this.filters,
          this.organizationId,
          this.tenantId);
    }
  }

}
