/*
 * Holds one immutable monitor record of twenty-one values and assembles it through the nested
 * Builder. Its accessors also name the JSON keys that Jackson uses when writing the record. The
 * builder's setters throw NullPointerException on null for the fifteen required values and accept
 * null for description, taps, locationId, statusChangedAt, lastRun and lastEvent. build() gathers
 * the names of any required value still unset into one IllegalStateException; otherwise it hands
 * everything to the private constructor. equals and hashCode cover all twenty-one values and use
 * null-aware handling for the six optional ones, so records with equal values match.
 */
package app.tormera.core.monitors.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@SuppressWarnings("GoodTime")
final class AutoValue_MonitorEntry extends MonitorEntry {

  private final Long id;
  private final UUID uuid;
  private final UUID organizationId;
  private final UUID tenantId;
  private final Boolean enabled;
  private final String type;
  private final String name;
  @Nullable
  private final String description;
  /**
   * Holds the exact list passed to the builder, not a copy. Later changes to that list therefore
   * show up in equals, hashCode and toString.
   */
  @Nullable
  private final List<UUID> taps;
  @Nullable
  private final UUID locationId;
  /**
   * No range is checked for these three values, so zero or negative numbers are kept as given.
   */
  private final Integer triggerCondition;
  private final Integer interval;
  private final Integer lookback;
  private final String filters;
  private final Boolean alerted;
  /**
   * Free text; no fixed set of status values is enforced here.
   */
  private final String status;
  /**
   * These three timestamps are optional and hold null when they were never set.
   */
  @Nullable
  private final DateTime statusChangedAt;
  @Nullable
  private final DateTime lastRun;
  @Nullable
  private final DateTime lastEvent;
  private final DateTime createdAt;
  private final DateTime updatedAt;

  /**
   * Private, so the only way to create an instance is Builder.build(), after the required values
   * have been checked.
   */
  private AutoValue_MonitorEntry(
      Long id,
      UUID uuid,
      UUID organizationId,
      UUID tenantId,
      Boolean enabled,
      String type,
      String name,
      @Nullable String description,
      @Nullable List<UUID> taps,
      @Nullable UUID locationId,
      Integer triggerCondition,
      Integer interval,
      Integer lookback,
      String filters,
      Boolean alerted,
      String status,
      @Nullable DateTime statusChangedAt,
      @Nullable DateTime lastRun,
      @Nullable DateTime lastEvent,
      DateTime createdAt,
      DateTime updatedAt) {
    this.id = id;
    this.uuid = uuid;
    this.organizationId = organizationId;
    this.tenantId = tenantId;
    this.enabled = enabled;
    this.type = type;
    this.name = name;
    this.description = description;
    this.taps = taps;
    this.locationId = locationId;
    this.triggerCondition = triggerCondition;
    this.interval = interval;
    this.lookback = lookback;
    this.filters = filters;
    this.alerted = alerted;
    this.status = status;
    this.statusChangedAt = statusChangedAt;
    this.lastRun = lastRun;
    this.lastEvent = lastEvent;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }

  /**
   * Jackson writes this accessor's value under the key id. The other accessors likewise map their
   * camelCase names to the snake_case keys in their annotations, for example organizationId to
   * organization_id and lastRun to last_run.
   */
  @Override
  @JsonProperty("id")
  public Long id() {
    return this.id;
  }

  @Override
  @JsonProperty("uuid")
  public UUID uuid() {
    return this.uuid;
  }

  @Override
  @JsonProperty("organization_id")
  public UUID organizationId() {
    return this.organizationId;
  }

  @Override
  @JsonProperty("tenant_id")
  public UUID tenantId() {
    return this.tenantId;
  }

  @Override
  @JsonProperty("enabled")
  public Boolean enabled() {
    return this.enabled;
  }

  @Override
  @JsonProperty("type")
  public String type() {
    return this.type;
  }

  @Override
  @JsonProperty("name")
  public String name() {
    return this.name;
  }

  @Override
  @JsonProperty("description")
  @Nullable
  public String description() {
    return this.description;
  }

  /**
   * May return null rather than an empty list, so callers must check before iterating.
   */
  @Override
  @JsonProperty("taps")
  @Nullable
  @SuppressWarnings("AutoValueImmutableFields")
  public List<UUID> taps() {
    return this.taps;
  }

  @Override
  @JsonProperty("location_id")
  @Nullable
  public UUID locationId() {
    return this.locationId;
  }

  @Override
  @JsonProperty("trigger_condition")
  public Integer triggerCondition() {
    return this.triggerCondition;
  }

  @Override
  @JsonProperty("interval")
  public Integer interval() {
    return this.interval;
  }

  @Override
  @JsonProperty("lookback")
  public Integer lookback() {
    return this.lookback;
  }

  @Override
  @JsonProperty("filters")
  public String filters() {
    return this.filters;
  }

  @Override
  @JsonProperty("alerted")
  public Boolean alerted() {
    return this.alerted;
  }

  @Override
  @JsonProperty("status")
  public String status() {
    return this.status;
  }

  @Override
  @JsonProperty("status_changed_at")
  @Nullable
  public DateTime statusChangedAt() {
    return this.statusChangedAt;
  }

  @Override
  @JsonProperty("last_run")
  @Nullable
  public DateTime lastRun() {
    return this.lastRun;
  }

  @Override
  @JsonProperty("last_event")
  @Nullable
  public DateTime lastEvent() {
    return this.lastEvent;
  }

  @Override
  @JsonProperty("created_at")
  public DateTime createdAt() {
    return this.createdAt;
  }

  @Override
  @JsonProperty("updated_at")
  public DateTime updatedAt() {
    return this.updatedAt;
  }

  @Override
  @SuppressWarnings("AutoValueImmutableFields")
  public String toString() {
    // Optional values that are unset print as null, and taps prints through the list's own
    // toString.
    return "MonitorEntry{"
        + "id=" + id() + ", "
        + "uuid=" + uuid() + ", "
        + "organizationId=" + organizationId() + ", "
        + "tenantId=" + tenantId() + ", "
        + "enabled=" + enabled() + ", "
        + "type=" + type() + ", "
        + "name=" + name() + ", "
        + "description=" + description() + ", "
        + "taps=" + taps() + ", "
        + "locationId=" + locationId() + ", "
        + "triggerCondition=" + triggerCondition() + ", "
        + "interval=" + interval() + ", "
        + "lookback=" + lookback() + ", "
        + "filters=" + filters() + ", "
        + "alerted=" + alerted() + ", "
        + "status=" + status() + ", "
        + "statusChangedAt=" + statusChangedAt() + ", "
        + "lastRun=" + lastRun() + ", "
        + "lastEvent=" + lastEvent() + ", "
        + "createdAt=" + createdAt() + ", "
        + "updatedAt=" + updatedAt()
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MonitorEntry, not just this class, and reads the other side through its
    // accessors, so equality rests on values alone.
    if (o instanceof MonitorEntry) {
      MonitorEntry that = (MonitorEntry) o;
      // Compares fields in declaration order and stops at the first mismatch. Required fields call
      // equals directly because a built instance never holds null there. Optional fields count two
      // nulls as equal and one null as different. Every value takes part, including id, createdAt
      // and updatedAt, so two records that differ only in updatedAt are unequal. Joda-Time
      // DateTime equality also compares chronology, so the same instant held in two time zones
      // does not match.
      return this.id.equals(that.id())
          && this.uuid.equals(that.uuid())
          && this.organizationId.equals(that.organizationId())
          && this.tenantId.equals(that.tenantId())
          && this.enabled.equals(that.enabled())
          && this.type.equals(that.type())
          && this.name.equals(that.name())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.taps == null ? that.taps() == null : this.taps.equals(that.taps()))
          && (this.locationId == null ? that.locationId() == null : this.locationId.equals(that.locationId()))
          && this.triggerCondition.equals(that.triggerCondition())
          && this.interval.equals(that.interval())
          && this.lookback.equals(that.lookback())
          && this.filters.equals(that.filters())
          && this.alerted.equals(that.alerted())
          && this.status.equals(that.status())
          && (this.statusChangedAt == null ? that.statusChangedAt() == null : this.statusChangedAt.equals(that.statusChangedAt()))
          && (this.lastRun == null ? that.lastRun() == null : this.lastRun.equals(that.lastRun()))
          && (this.lastEvent == null ? that.lastEvent() == null : this.lastEvent.equals(that.lastEvent()))
          && this.createdAt.equals(that.createdAt())
          && this.updatedAt.equals(that.updatedAt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Runs the same step twenty-one times in field order: multiply the running value by 1000003,
    // then XOR in the next field's hash, with int overflow wrapping. Starting from 1, after id the
    // value is 1000003 XOR id.hashCode(). Because position matters, swapping two field values
    // usually changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= uuid.hashCode();
    h$ *= 1000003;
    h$ ^= organizationId.hashCode();
    h$ *= 1000003;
    h$ ^= tenantId.hashCode();
    h$ *= 1000003;
    h$ ^= enabled.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    // Each unset optional value contributes 0, which keeps the hash consistent with equals
    // treating two nulls as equal.
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    // List.hashCode depends on element order, so the same UUIDs in a different order give a
    // different hash; List.equals also treats them as different.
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
    h$ ^= alerted.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= (statusChangedAt == null) ? 0 : statusChangedAt.hashCode();
    h$ *= 1000003;
    h$ ^= (lastRun == null) ? 0 : lastRun.hashCode();
    h$ *= 1000003;
    h$ ^= (lastEvent == null) ? 0 : lastEvent.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    return h$;
  }

  @SuppressWarnings("GoodTime")
  static final class Builder extends MonitorEntry.Builder {
    /**
     * Required fields start null so build() can report exactly which ones were never set.
     */
    private @org.jspecify.annotations.Nullable Long id;
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable UUID organizationId;
    private @org.jspecify.annotations.Nullable UUID tenantId;
    private @org.jspecify.annotations.Nullable Boolean enabled;
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String name;
    /**
     * Optional fields carry no nullability marker because null is a valid final value for them.
     */
    private String description;
    private List<UUID> taps;
    private UUID locationId;
    private @org.jspecify.annotations.Nullable Integer triggerCondition;
    private @org.jspecify.annotations.Nullable Integer interval;
    private @org.jspecify.annotations.Nullable Integer lookback;
    private @org.jspecify.annotations.Nullable String filters;
    private @org.jspecify.annotations.Nullable Boolean alerted;
    private @org.jspecify.annotations.Nullable String status;
    private DateTime statusChangedAt;
    private DateTime lastRun;
    private DateTime lastEvent;
    private @org.jspecify.annotations.Nullable @SuppressWarnings("GoodTime") DateTime createdAt;
    private @org.jspecify.annotations.Nullable @SuppressWarnings("GoodTime") DateTime updatedAt;
    Builder() {
    }
    /**
     * Each required setter throws NullPointerException at once on null, so the failure points at
     * the caller that passed it rather than at build().
     */
    @Override
    public MonitorEntry.Builder id(Long id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public MonitorEntry.Builder uuid(UUID uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public MonitorEntry.Builder organizationId(UUID organizationId) {
      if (organizationId == null) {
        throw new NullPointerException("Null organizationId");
      }
      this.organizationId = organizationId;
      return this;
    }
    @Override
    public MonitorEntry.Builder tenantId(UUID tenantId) {
      if (tenantId == null) {
        throw new NullPointerException("Null tenantId");
      }
      this.tenantId = tenantId;
      return this;
    }
    @Override
    public MonitorEntry.Builder enabled(Boolean enabled) {
      if (enabled == null) {
        throw new NullPointerException("Null enabled");
      }
      this.enabled = enabled;
      return this;
    }
    @Override
    public MonitorEntry.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public MonitorEntry.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    /**
     * No null check, so null is accepted and also clears any description set earlier.
     */
    @Override
    public MonitorEntry.Builder description(String description) {
      this.description = description;
      return this;
    }
    /**
     * Keeps the given list reference as it is, and passing null clears taps.
     */
    @Override
    public MonitorEntry.Builder taps(@Nullable List<UUID> taps) {
      this.taps = taps;
      return this;
    }
    @Override
    public MonitorEntry.Builder locationId(@Nullable UUID locationId) {
      this.locationId = locationId;
      return this;
    }
    /**
     * Only null is rejected; zero or negative values pass unchecked, and the same holds for
     * interval and lookback.
     */
    @Override
    public MonitorEntry.Builder triggerCondition(Integer triggerCondition) {
      if (triggerCondition == null) {
        throw new NullPointerException("Null triggerCondition");
      }
      this.triggerCondition = triggerCondition;
      return this;
    }
    @Override
    public MonitorEntry.Builder interval(Integer interval) {
      if (interval == null) {
        throw new NullPointerException("Null interval");
      }
      this.interval = interval;
      return this;
    }
    @Override
    public MonitorEntry.Builder lookback(Integer lookback) {
      if (lookback == null) {
        throw new NullPointerException("Null lookback");
      }
      this.lookback = lookback;
      return this;
    }
    /**
     * Required, but any non-null string is accepted; its content is not parsed or checked here.
     */
    @Override
    public MonitorEntry.Builder filters(String filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public MonitorEntry.Builder alerted(Boolean alerted) {
      if (alerted == null) {
        throw new NullPointerException("Null alerted");
      }
      this.alerted = alerted;
      return this;
    }
    @Override
    public MonitorEntry.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    /**
     * Optional timestamp: null is accepted and clears an earlier value, as with lastRun and
     * lastEvent.
     */
    @Override
    public MonitorEntry.Builder statusChangedAt(@SuppressWarnings("GoodTime") @Nullable DateTime statusChangedAt) {
      this.statusChangedAt = statusChangedAt;
      return this;
    }
    @SuppressWarnings("GoodTime")
    @Override
    public MonitorEntry.Builder lastRun(@Nullable DateTime lastRun) {
      this.lastRun = lastRun;
      return this;
    }
    @SuppressWarnings("GoodTime")
    @Override
    public MonitorEntry.Builder lastEvent(@Nullable DateTime lastEvent) {
      this.lastEvent = lastEvent;
      return this;
    }
    @SuppressWarnings("GoodTime")
    @Override
    public MonitorEntry.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @SuppressWarnings("GoodTime")
    @Override
    public MonitorEntry.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public MonitorEntry build() {
      // Builds a space-separated list of every unset required name in field order, so one
      // exception reports them all. With only interval and status unset, the message reads
      // "Missing required properties: interval status".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.uuid == null) {
        missing += " uuid";
      }
      if (this.organizationId == null) {
        missing += " organizationId";
      }
      if (this.tenantId == null) {
        missing += " tenantId";
      }
      if (this.enabled == null) {
        missing += " enabled";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.name == null) {
        missing += " name";
      }
      if (this.triggerCondition == null) {
        missing += " triggerCondition";
      }
      if (this.interval == null) {
        missing += " interval";
      }
      if (this.lookback == null) {
        missing += " lookback";
      }
      if (this.filters == null) {
        missing += " filters";
      }
      if (this.alerted == null) {
        missing += " alerted";
      }
      if (this.status == null) {
        missing += " status";
      }
      if (this.createdAt == null) {
        missing += " createdAt";
      }
      if (this.updatedAt == null) {
        missing += " updatedAt";
      }
      // The six optional values are not checked here, so a record with no description, taps,
      // location or run history still builds normally.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder's fields are left as they were, so the builder can be changed and build()
      // called again to produce another independent instance.
      return new AutoValue_MonitorEntry(
          this.id,
          this.uuid,
          this.organizationId,
          this.tenantId,
          this.enabled,
          this.type,
          this.name,
          this.description,
          this.taps,
          this.locationId,
          this.triggerCondition,
          this.interval,
          this.lookback,
          this.filters,
          this.alerted,
          this.status,
          this.statusChangedAt,
          this.lastRun,
          this.lastEvent,
          this.createdAt,
          this.updatedAt);
    }
  }

}
