/*
 * Immutable record of a monitor's details for a REST response. It holds identifiers, enabled and
 * alerted flags, type and name, an optional description, taps and location, trigger condition,
 * interval and lookback numbers, filter and status strings, optional last run and last event
 * times, creation and update times, and a partialData flag. Accessors publish each value under a
 * snake_case Jackson key. The nested Builder rejects null for required object properties as they
 * are set, and build() refuses to construct until every required property has been supplied,
 * including six primitives tracked in a bit mask. equals, hashCode and toString all cover the same
 * 21 properties in the same order.
 */
package app.tormera.core.rest.responses.monitors;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

final class AutoValue_MonitorDetailsResponse extends MonitorDetailsResponse {

  private final UUID uuid;

  private final UUID organizationId;

  private final UUID tenantId;

  private final boolean enabled;

  private final String type;

  private final String name;

  private final @Nullable String description;

  /**
   * May be null as well as empty. equals and hashCode treat null as a separate value, so a null
   * list and an empty list make the two records unequal.
   */
  private final @Nullable List<UUID> taps;

  /**
   * locationId and locationName are each nullable on their own. Nothing here requires them to be
   * both set or both null.
   */
  private final @Nullable UUID locationId;

  private final @Nullable String locationName;

  private final int triggerCondition;

  private final int interval;

  private final int lookback;

  /**
   * Required and never null once built. The string is held and compared as given, without being
   * parsed here.
   */
  private final String filters;

  private final boolean alerted;

  private final String status;

  /**
   * lastRun and lastEvent may be null, while createdAt and updatedAt are always present after
   * build().
   */
  private final @Nullable DateTime lastRun;

  private final @Nullable DateTime lastEvent;

  private final DateTime createdAt;

  private final DateTime updatedAt;

  private final boolean partialData;

  /**
   * Only Builder.build() calls this, after every required value has been checked. Arguments are
   * stored by reference with no copying, so a caller who keeps the taps list shares it with this
   * record.
   */
  private AutoValue_MonitorDetailsResponse(
      UUID uuid,
      UUID organizationId,
      UUID tenantId,
      boolean enabled,
      String type,
      String name,
      @Nullable String description,
      @Nullable List<UUID> taps,
      @Nullable UUID locationId,
      @Nullable String locationName,
      int triggerCondition,
      int interval,
      int lookback,
      String filters,
      boolean alerted,
      String status,
      @Nullable DateTime lastRun,
      @Nullable DateTime lastEvent,
      DateTime createdAt,
      DateTime updatedAt,
      boolean partialData) {
    this.uuid = uuid;
    this.organizationId = organizationId;
    this.tenantId = tenantId;
    this.enabled = enabled;
    this.type = type;
    this.name = name;
    this.description = description;
    this.taps = taps;
    this.locationId = locationId;
    this.locationName = locationName;
    this.triggerCondition = triggerCondition;
    this.interval = interval;
    this.lookback = lookback;
    this.filters = filters;
    this.alerted = alerted;
    this.status = status;
    this.lastRun = lastRun;
    this.lastEvent = lastEvent;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.partialData = partialData;
  }

  @JsonProperty("uuid")
  @Override
  public UUID uuid() {
    return uuid;
  }

  @JsonProperty("organization_id")
  @Override
  public UUID organizationId() {
    return organizationId;
  }

  @JsonProperty("tenant_id")
  @Override
  public UUID tenantId() {
    return tenantId;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("description")
  @Override
  public @Nullable String description() {
    return description;
  }

  @JsonProperty("taps")
  @Override
  public @Nullable List<UUID> taps() {
    return taps;
  }

  @JsonProperty("location_id")
  @Override
  public @Nullable UUID locationId() {
    return locationId;
  }

  @JsonProperty("location_name")
  @Override
  public @Nullable String locationName() {
    return locationName;
  }

  @JsonProperty("trigger_condition")
  @Override
  public int triggerCondition() {
    return triggerCondition;
  }

  @JsonProperty("interval")
  @Override
  public int interval() {
    return interval;
  }

  @JsonProperty("lookback")
  @Override
  public int lookback() {
    return lookback;
  }

  @JsonProperty("filters")
  @Override
  public String filters() {
    return filters;
  }

  @JsonProperty("alerted")
  @Override
  public boolean alerted() {
    return alerted;
  }

  @JsonProperty("status")
  @Override
  public String status() {
    return status;
  }

  @JsonProperty("last_run")
  @Override
  public @Nullable DateTime lastRun() {
    return lastRun;
  }

  @JsonProperty("last_event")
  @Override
  public @Nullable DateTime lastEvent() {
    return lastEvent;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @JsonProperty("partial_data")
  @Override
  public boolean partialData() {
    return partialData;
  }

  /**
   * Lists every property, including nullable ones, which print as "null". Strings such as filters
   * are embedded unescaped.
   */
  @Override
  public String toString() {
    return "MonitorDetailsResponse{"
        + "uuid=" + uuid + ", "
        + "organizationId=" + organizationId + ", "
        + "tenantId=" + tenantId + ", "
        + "enabled=" + enabled + ", "
        + "type=" + type + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "taps=" + taps + ", "
        + "locationId=" + locationId + ", "
        + "locationName=" + locationName + ", "
        + "triggerCondition=" + triggerCondition + ", "
        + "interval=" + interval + ", "
        + "lookback=" + lookback + ", "
        + "filters=" + filters + ", "
        + "alerted=" + alerted + ", "
        + "status=" + status + ", "
        + "lastRun=" + lastRun + ", "
        + "lastEvent=" + lastEvent + ", "
        + "createdAt=" + createdAt + ", "
        + "updatedAt=" + updatedAt + ", "
        + "partialData=" + partialData
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any MonitorDetailsResponse and reads its values through accessors, so equality
    // depends on values, not on the concrete class.
    if (o instanceof MonitorDetailsResponse) {
      MonitorDetailsResponse that = (MonitorDetailsResponse) o;
      // Required object properties call equals directly because build() guarantees they are
      // non-null. Nullable ones use a null-aware check, and primitives use ==. Joda DateTime
      // equality also compares chronology, so the same instant in two time zones makes records
      // unequal.
      return this.uuid.equals(that.uuid())
          && this.organizationId.equals(that.organizationId())
          && this.tenantId.equals(that.tenantId())
          && this.enabled == that.enabled()
          && this.type.equals(that.type())
          && this.name.equals(that.name())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.taps == null ? that.taps() == null : this.taps.equals(that.taps()))
          && (this.locationId == null ? that.locationId() == null : this.locationId.equals(that.locationId()))
          && (this.locationName == null ? that.locationName() == null : this.locationName.equals(that.locationName()))
          && this.triggerCondition == that.triggerCondition()
          && this.interval == that.interval()
          && this.lookback == that.lookback()
          && this.filters.equals(that.filters())
          && this.alerted == that.alerted()
          && this.status.equals(that.status())
          && (this.lastRun == null ? that.lastRun() == null : this.lastRun.equals(that.lastRun()))
          && (this.lastEvent == null ? that.lastEvent() == null : this.lastEvent.equals(that.lastEvent()))
          && this.createdAt.equals(that.createdAt())
          && this.updatedAt.equals(that.updatedAt())
          && this.partialData == that.partialData();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the properties into the hash in declaration order: multiply by 1000003, then XOR, with
    // overflow wrapping. Null properties add 0, and booleans add 1231 for true or 1237 for false,
    // matching Boolean.hashCode. Any property added to equals must be added here too, or equal
    // records could hash differently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.uuid.hashCode();
    h$ *= 1000003;
    h$ ^= this.organizationId.hashCode();
    h$ *= 1000003;
    h$ ^= this.tenantId.hashCode();
    h$ *= 1000003;
    h$ ^= this.enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (this.description == null) ? 0 : this.description.hashCode();
    h$ *= 1000003;
    h$ ^= (this.taps == null) ? 0 : this.taps.hashCode();
    h$ *= 1000003;
    h$ ^= (this.locationId == null) ? 0 : this.locationId.hashCode();
    h$ *= 1000003;
    h$ ^= (this.locationName == null) ? 0 : this.locationName.hashCode();
    h$ *= 1000003;
    h$ ^= this.triggerCondition;
    h$ *= 1000003;
    h$ ^= this.interval;
    h$ *= 1000003;
    h$ ^= this.lookback;
    h$ *= 1000003;
    h$ ^= this.filters.hashCode();
    h$ *= 1000003;
    h$ ^= this.alerted ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.status.hashCode();
    h$ *= 1000003;
    h$ ^= (this.lastRun == null) ? 0 : this.lastRun.hashCode();
    h$ *= 1000003;
    h$ ^= (this.lastEvent == null) ? 0 : this.lastEvent.hashCode();
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.partialData ? 1231 : 1237;
    return h$;
  }

  /**
   * Mutable collector whose setters return the builder for chaining. Calling a setter again
   * overwrites the earlier value, and nothing is validated across properties until build().
   */
  static final class Builder extends MonitorDetailsResponse.Builder {
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable UUID organizationId;
    private @org.jspecify.annotations.Nullable UUID tenantId;
    private boolean enabled;
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String name;
    /**
     * description, taps, locationId, locationName, lastRun and lastEvent get no null check and no
     * presence tracking. Leaving any of them unset simply yields null.
     */
    private String description;
    private List<UUID> taps;
    private UUID locationId;
    private String locationName;
    private int triggerCondition;
    private int interval;
    private int lookback;
    private @org.jspecify.annotations.Nullable String filters;
    private boolean alerted;
    private @org.jspecify.annotations.Nullable String status;
    private DateTime lastRun;
    private DateTime lastEvent;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    private boolean partialData;
    /**
     * Presence bits for the six primitives, whose defaults cannot show whether they were set: 1
     * enabled, 2 triggerCondition, 4 interval, 8 lookback, 16 alerted, 32 partialData. All six
     * together make 63.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public MonitorDetailsResponse.Builder uuid(UUID uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder organizationId(UUID organizationId) {
      if (organizationId == null) {
        throw new NullPointerException("Null organizationId");
      }
      this.organizationId = organizationId;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder tenantId(UUID tenantId) {
      if (tenantId == null) {
        throw new NullPointerException("Null tenantId");
      }
      this.tenantId = tenantId;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder enabled(boolean enabled) {
      // Setting false still marks enabled as supplied, because the flag bit, not the value,
      // records presence. The same holds for every primitive setter.
      this.enabled = enabled;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    /**
     * Accepts null, which leaves description empty in the built record, the same as never calling
     * this.
     */
    @Override
    public MonitorDetailsResponse.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder taps(List<UUID> taps) {
      this.taps = taps;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder locationId(UUID locationId) {
      this.locationId = locationId;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder locationName(String locationName) {
      this.locationName = locationName;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder triggerCondition(int triggerCondition) {
      this.triggerCondition = triggerCondition;
      // Any int is accepted, including zero and negatives. Only the fact that a value was given is
      // checked.
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder interval(int interval) {
      this.interval = interval;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder lookback(int lookback) {
      this.lookback = lookback;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder filters(String filters) {
      if (filters == null) {
        throw new NullPointerException("Null filters");
      }
      this.filters = filters;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder alerted(boolean alerted) {
      this.alerted = alerted;
      set$0 |= (byte) 16;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder lastRun(DateTime lastRun) {
      this.lastRun = lastRun;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder lastEvent(DateTime lastEvent) {
      this.lastEvent = lastEvent;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public MonitorDetailsResponse.Builder partialData(boolean partialData) {
      this.partialData = partialData;
      set$0 |= (byte) 32;
      return this;
    }
    @Override
    public MonitorDetailsResponse build() {
      // Checks everything in one combined test so the message is built only on failure. It then
      // lists each missing property in declaration order. For example, a builder with everything
      // except interval and status has set$0 = 63 - 4 = 59 and a null status, so it throws
      // "Missing required properties: interval status".
      if (set$0 != 63
          || this.uuid == null
          || this.organizationId == null
          || this.tenantId == null
          || this.type == null
          || this.name == null
          || this.filters == null
          || this.status == null
          || this.createdAt == null
          || this.updatedAt == null) {
        StringBuilder missing = new StringBuilder();
        if (this.uuid == null) {
          missing.append(" uuid");
        }
        if (this.organizationId == null) {
          missing.append(" organizationId");
        }
        if (this.tenantId == null) {
          missing.append(" tenantId");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.name == null) {
          missing.append(" name");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" triggerCondition");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" interval");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" lookback");
        }
        if (this.filters == null) {
          missing.append(" filters");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" alerted");
        }
        if (this.status == null) {
          missing.append(" status");
        }
        if (this.createdAt == null) {
          missing.append(" createdAt");
        }
        if (this.updatedAt == null) {
          missing.append(" updatedAt");
        }
        if ((set$0 & 32) == 0) {
          missing.append(" partialData");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must follow the constructor's parameter order. Several share a type, such as
      // three UUIDs, three ints and three booleans, so swapping two would still compile but would
      // put values in the wrong properties.
      return new AutoValue_MonitorDetailsResponse(
          this.uuid,
          this.organizationId,
          this.tenantId,
          this.enabled,
          this.type,
          this.name,
          this.description,
          this.taps,
          this.locationId,
          this.locationName,
          this.triggerCondition,
          this.interval,
          this.lookback,
          this.filters,
          this.alerted,
          this.status,
          this.lastRun,
          this.lastEvent,
          this.createdAt,
          this.updatedAt,
          this.partialData);
    }
  }

}
