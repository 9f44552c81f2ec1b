/*
 * Holds the details of one detection alert as an immutable value for a REST response, which
 * Jackson writes out under the snake_case keys given in each @JsonProperty. Instances come only
 * from the nested Builder. Its setters collect values, and build() checks that every required
 * property was supplied before calling the private constructor. Nullable references may stay
 * unset. Required references are null-checked, and the three primitive properties are tracked in a
 * bit mask, since a primitive cannot show that it was never set. equals and hashCode cover all
 * nineteen properties, so two responses holding the same values are interchangeable as map keys or
 * set members.
 */
package app.tormera.core.rest.responses.alerts;

import app.tormera.core.rest.responses.ethernet.EthernetMacAddressResponse;
import app.tormera.core.rest.responses.ethernet.L4AddressResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The constructor is private, so code outside this class gets instances only through
 * Builder.build(), which is where every non-null rule is enforced.
 */
final class AutoValue_DetectionAlertDetailsResponse extends DetectionAlertDetailsResponse {

  private final UUID id;

  @Nullable
  private final UUID dot11MonitoredNetworkId;

  @Nullable
  private final UUID tapId;

  @Nullable
  private final UUID locationId;

  private final String locationName;

  private final String detectionType;

  private final String subsystem;

  private final String details;

  /**
   * The map reference handed to the builder is stored as is, so later changes to that map by the
   * caller show up here and in equals and hashCode.
   */
  private final Map<String, String> attributes;

  private final DateTime createdAt;

  private final DateTime lastSeen;

  private final boolean isActive;

  private final boolean isResolved;

  private final String status;

  @Nullable
  private final L4AddressResponse affectedAddress;

  @Nullable
  private final EthernetMacAddressResponse affectedMac;

  /**
   * No range check is applied, so any long, including a negative one, is accepted and serialized.
   */
  private final long reactivationCount;

  @Nullable
  private final UUID organizationId;

  @Nullable
  private final UUID tenantId;

  /**
   * Performs no validation and assigns every argument straight to its field. It relies on build()
   * having already rejected nulls in the required properties.
   */
  private AutoValue_DetectionAlertDetailsResponse(
      UUID id,
      @Nullable UUID dot11MonitoredNetworkId,
      @Nullable UUID tapId,
      @Nullable UUID locationId,
      String locationName,
      String detectionType,
      String subsystem,
      String details,
      Map<String, String> attributes,
      DateTime createdAt,
      DateTime lastSeen,
      boolean isActive,
      boolean isResolved,
      String status,
      @Nullable L4AddressResponse affectedAddress,
      @Nullable EthernetMacAddressResponse affectedMac,
      long reactivationCount,
      @Nullable UUID organizationId,
      @Nullable UUID tenantId) {
    this.id = id;
    this.dot11MonitoredNetworkId = dot11MonitoredNetworkId;
    this.tapId = tapId;
    this.locationId = locationId;
    this.locationName = locationName;
    this.detectionType = detectionType;
    this.subsystem = subsystem;
    this.details = details;
    this.attributes = attributes;
    this.createdAt = createdAt;
    this.lastSeen = lastSeen;
    this.isActive = isActive;
    this.isResolved = isResolved;
    this.status = status;
    this.affectedAddress = affectedAddress;
    this.affectedMac = affectedMac;
    this.reactivationCount = reactivationCount;
    this.organizationId = organizationId;
    this.tenantId = tenantId;
  }

  /**
   * The JSON key differs from the Java name for most properties, so a rename in the response
   * contract means changing the annotation, not the method.
   */
  @JsonProperty("id")
  @Override
  public UUID id() {
    return id;
  }

  @JsonProperty("dot11_monitored_network_id")
  @Override
  @Nullable
  public UUID dot11MonitoredNetworkId() {
    return dot11MonitoredNetworkId;
  }

  @JsonProperty("tap_id")
  @Override
  @Nullable
  public UUID tapId() {
    return tapId;
  }

  @JsonProperty("location_id")
  @Override
  @Nullable
  public UUID locationId() {
    return locationId;
  }

  @JsonProperty("location_name")
  @Override
  public String locationName() {
    return locationName;
  }

  @JsonProperty("detection_type")
  @Override
  public String detectionType() {
    return detectionType;
  }

  @JsonProperty("subsystem")
  @Override
  public String subsystem() {
    return subsystem;
  }

  @JsonProperty("details")
  @Override
  public String details() {
    return details;
  }

  @JsonProperty("attributes")
  @Override
  public Map<String, String> attributes() {
    return attributes;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("last_seen")
  @Override
  public DateTime lastSeen() {
    return lastSeen;
  }

  @JsonProperty("is_active")
  @Override
  public boolean isActive() {
    return isActive;
  }

  @JsonProperty("is_resolved")
  @Override
  public boolean isResolved() {
    return isResolved;
  }

  @JsonProperty("status")
  @Override
  public String status() {
    return status;
  }

  @JsonProperty("affected_address")
  @Override
  @Nullable
  public L4AddressResponse affectedAddress() {
    return affectedAddress;
  }

  @JsonProperty("affected_mac")
  @Override
  @Nullable
  public EthernetMacAddressResponse affectedMac() {
    return affectedMac;
  }

  @JsonProperty("reactivation_count")
  @Override
  public long reactivationCount() {
    return reactivationCount;
  }

  @JsonProperty("organization_id")
  @Override
  @Nullable
  public UUID organizationId() {
    return organizationId;
  }

  @JsonProperty("tenant_id")
  @Override
  @Nullable
  public UUID tenantId() {
    return tenantId;
  }

  @Override
  public String toString() {
    // String concatenation prints an unset nullable property as "null". The prefix names the
    // abstract type, not this class.
    return "DetectionAlertDetailsResponse{"
        + "id=" + id + ", "
        + "dot11MonitoredNetworkId=" + dot11MonitoredNetworkId + ", "
        + "tapId=" + tapId + ", "
        + "locationId=" + locationId + ", "
        + "locationName=" + locationName + ", "
        + "detectionType=" + detectionType + ", "
        + "subsystem=" + subsystem + ", "
        + "details=" + details + ", "
        + "attributes=" + attributes + ", "
        + "createdAt=" + createdAt + ", "
        + "lastSeen=" + lastSeen + ", "
        + "isActive=" + isActive + ", "
        + "isResolved=" + isResolved + ", "
        + "status=" + status + ", "
        + "affectedAddress=" + affectedAddress + ", "
        + "affectedMac=" + affectedMac + ", "
        + "reactivationCount=" + reactivationCount + ", "
        + "organizationId=" + organizationId + ", "
        + "tenantId=" + tenantId
        + "}";
  }

  /**
   * Required properties are compared by calling equals directly, because build() guarantees they
   * are non-null. Nullable ones use a null-aware ternary in which two nulls count as equal.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DetectionAlertDetailsResponse and reads the other side through its accessors, so
    // a different subclass with the same values also compares equal.
    if (o instanceof DetectionAlertDetailsResponse) {
      DetectionAlertDetailsResponse that = (DetectionAlertDetailsResponse) o;
      return this.id.equals(that.id())
          && (this.dot11MonitoredNetworkId == null ? that.dot11MonitoredNetworkId() == null : this.dot11MonitoredNetworkId.equals(that.dot11MonitoredNetworkId()))
          && (this.tapId == null ? that.tapId() == null : this.tapId.equals(that.tapId()))
          && (this.locationId == null ? that.locationId() == null : this.locationId.equals(that.locationId()))
          && this.locationName.equals(that.locationName())
          && this.detectionType.equals(that.detectionType())
          && this.subsystem.equals(that.subsystem())
          && this.details.equals(that.details())
          && this.attributes.equals(that.attributes())
          && this.createdAt.equals(that.createdAt())
          && this.lastSeen.equals(that.lastSeen())
          && this.isActive == that.isActive()
          && this.isResolved == that.isResolved()
          && this.status.equals(that.status())
          && (this.affectedAddress == null ? that.affectedAddress() == null : this.affectedAddress.equals(that.affectedAddress()))
          && (this.affectedMac == null ? that.affectedMac() == null : this.affectedMac.equals(that.affectedMac()))
          && this.reactivationCount == that.reactivationCount()
          && (this.organizationId == null ? that.organizationId() == null : this.organizationId.equals(that.organizationId()))
          && (this.tenantId == null ? that.tenantId() == null : this.tenantId.equals(that.tenantId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, and for each property in declaration order multiplies by 1000003 and then XORs
    // in that property's hash. Overflow simply wraps in int arithmetic. For example, after the
    // first step h$ is 1000003 ^ id.hashCode(). Reordering these steps changes every hash, while
    // keeping it consistent with equals needs only the same set of properties.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    // A null nullable property contributes 0 instead of calling hashCode on null.
    h$ ^= (dot11MonitoredNetworkId == null) ? 0 : dot11MonitoredNetworkId.hashCode();
    h$ *= 1000003;
    h$ ^= (tapId == null) ? 0 : tapId.hashCode();
    h$ *= 1000003;
    h$ ^= (locationId == null) ? 0 : locationId.hashCode();
    h$ *= 1000003;
    h$ ^= locationName.hashCode();
    h$ *= 1000003;
    h$ ^= detectionType.hashCode();
    h$ *= 1000003;
    h$ ^= subsystem.hashCode();
    h$ *= 1000003;
    h$ ^= details.hashCode();
    h$ *= 1000003;
    h$ ^= attributes.hashCode();
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= lastSeen.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the same values Boolean.hashCode returns for true and false.
    h$ ^= isActive ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isResolved ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= (affectedAddress == null) ? 0 : affectedAddress.hashCode();
    h$ *= 1000003;
    h$ ^= (affectedMac == null) ? 0 : affectedMac.hashCode();
    h$ *= 1000003;
    // Folds the high 32 bits into the low 32 the same way Long.hashCode does. For example,
    // reactivationCount 5 has zero high bits, so it contributes 5.
    h$ ^= (int) ((reactivationCount >>> 32) ^ reactivationCount);
    h$ *= 1000003;
    h$ ^= (organizationId == null) ? 0 : organizationId.hashCode();
    h$ *= 1000003;
    h$ ^= (tenantId == null) ? 0 : tenantId.hashCode();
    return h$;
  }

  /**
   * Collects property values in any order. Fields start as null, false or 0, and nothing is reset
   * after build(), so the same builder can build several equal instances or be adjusted between
   * builds.
   */
  static final class Builder extends DetectionAlertDetailsResponse.Builder {
    private @Nullable UUID id;
    /**
     * The nullable properties carry no null check in their setters, so passing null, or never
     * calling the setter, leaves them absent.
     */
    private UUID dot11MonitoredNetworkId;
    private UUID tapId;
    private UUID locationId;
    private @Nullable String locationName;
    private @Nullable String detectionType;
    private @Nullable String subsystem;
    private @Nullable String details;
    private @Nullable Map<String, String> attributes;
    private @Nullable DateTime createdAt;
    private @Nullable DateTime lastSeen;
    private boolean isActive;
    private boolean isResolved;
    private @Nullable String status;
    private L4AddressResponse affectedAddress;
    private EthernetMacAddressResponse affectedMac;
    private long reactivationCount;
    private UUID organizationId;
    private UUID tenantId;
    /**
     * Records which primitive setters were called: 0x1 for isActive, 0x2 for isResolved and 0x4
     * for reactivationCount. All three together give 0x7, which build() requires, because false or
     * 0 alone cannot tell an explicit value from an unset one.
     */
    private byte setBits;
    Builder() {
    }
    @Override
    public DetectionAlertDetailsResponse.Builder id(UUID id) {
      // Rejects null at the setter rather than waiting for build(), so the exception's stack trace
      // points at the caller that supplied the bad value.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder dot11MonitoredNetworkId(UUID dot11MonitoredNetworkId) {
      // Stores null as well, meaning the alert is not tied to a monitored network.
      this.dot11MonitoredNetworkId = dot11MonitoredNetworkId;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder tapId(UUID tapId) {
      this.tapId = tapId;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder locationId(UUID locationId) {
      this.locationId = locationId;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder locationName(String locationName) {
      if (locationName == null) {
        throw new NullPointerException("Null locationName");
      }
      this.locationName = locationName;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder detectionType(String detectionType) {
      if (detectionType == null) {
        throw new NullPointerException("Null detectionType");
      }
      this.detectionType = detectionType;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder subsystem(String subsystem) {
      if (subsystem == null) {
        throw new NullPointerException("Null subsystem");
      }
      this.subsystem = subsystem;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder details(String details) {
      if (details == null) {
        throw new NullPointerException("Null details");
      }
      this.details = details;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder attributes(Map<String, String> attributes) {
      if (attributes == null) {
        throw new NullPointerException("Null attributes");
      }
      this.attributes = attributes;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder lastSeen(DateTime lastSeen) {
      if (lastSeen == null) {
        throw new NullPointerException("Null lastSeen");
      }
      this.lastSeen = lastSeen;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder isActive(boolean isActive) {
      this.isActive = isActive;
      // OR-ing keeps the bits set by earlier calls. Calling the setter twice sets the same bit
      // again and keeps the latest value.
      setBits |= (byte) 0x1;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder isResolved(boolean isResolved) {
      this.isResolved = isResolved;
      setBits |= (byte) 0x2;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder affectedAddress(L4AddressResponse affectedAddress) {
      this.affectedAddress = affectedAddress;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder affectedMac(EthernetMacAddressResponse affectedMac) {
      this.affectedMac = affectedMac;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder reactivationCount(long reactivationCount) {
      this.reactivationCount = reactivationCount;
      setBits |= (byte) 0x4;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder organizationId(UUID organizationId) {
      this.organizationId = organizationId;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse.Builder tenantId(UUID tenantId) {
      this.tenantId = tenantId;
      return this;
    }
    @Override
    public DetectionAlertDetailsResponse build() {
      // A single combined test keeps the normal path cheap. Only when some check fails does the
      // slower code below work out which properties are missing.
      if (setBits != 0x7
          || id == null
          || locationName == null
          || detectionType == null
          || subsystem == null
          || details == null
          || attributes == null
          || createdAt == null
          || lastSeen == null
          || status == null) {
        // Lists every missing property, not just the first, in a fixed order with each name
        // preceded by a space. For example, a builder missing only isResolved and status has
        // setBits 0x1|0x4 = 0x5, which is not 0x7, and produces "Missing required properties:
        // isResolved status".
        StringBuilder missing = new StringBuilder();
        if (id == null) {
          missing.append(" id");
        }
        if (locationName == null) {
          missing.append(" locationName");
        }
        if (detectionType == null) {
          missing.append(" detectionType");
        }
        if (subsystem == null) {
          missing.append(" subsystem");
        }
        if (details == null) {
          missing.append(" details");
        }
        if (attributes == null) {
          missing.append(" attributes");
        }
        if (createdAt == null) {
          missing.append(" createdAt");
        }
        if (lastSeen == null) {
          missing.append(" lastSeen");
        }
        // Primitive properties are judged missing from their bit in setBits rather than from their
        // value, so an explicit isActive(false) counts as supplied.
        if ((setBits & 0x1) == 0) {
          missing.append(" isActive");
        }
        if ((setBits & 0x2) == 0) {
          missing.append(" isResolved");
        }
        if (status == null) {
          missing.append(" status");
        }
        if ((setBits & 0x4) == 0) {
          missing.append(" reactivationCount");
        }
        // Thrown as IllegalStateException because the builder is incomplete, not because the last
        // argument was bad. Setters themselves throw NullPointerException for null.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments are matched to constructor parameters by position. Several neighbours share a
      // type (the UUIDs and Strings), so swapping two of them would still compile and silently
      // mislabel fields in the JSON.
      return new AutoValue_DetectionAlertDetailsResponse(
          id,
          dot11MonitoredNetworkId,
          tapId,
          locationId,
          locationName,
          detectionType,
          subsystem,
          details,
          attributes,
          createdAt,
          lastSeen,
          isActive,
          isResolved,
          status,
          affectedAddress,
          affectedMac,
          reactivationCount,
          organizationId,
          tenantId);
    }
  }

}
