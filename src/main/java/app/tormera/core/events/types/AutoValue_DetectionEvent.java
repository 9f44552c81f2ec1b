/*
 * Holds one immutable detection event made of six values, assembled step by step through the
 * nested Builder. The builder's setters reject null for every value except locationId. build()
 * then checks that the five required values were set before passing all six to the private
 * constructor. Once built, the fields never change. equals and hashCode cover all six values, so
 * two events with matching values behave as the same key in maps and sets.
 */
package app.tormera.core.events.types;

import app.tormera.core.detection.alerts.DetectionType;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@SuppressWarnings("GoodTime")
final class AutoValue_DetectionEvent extends DetectionEvent {

  /**
   * Never null in a built instance, because the setter rejects null and build() refuses to
   * continue while it is unset; the same holds for every field here except locationId.
   */
  private final UUID alertId;
  private final DetectionType detectionType;
  private final String details;
  /**
   * The only optional value. It stays null when the builder's locationId setter is never called or
   * is given null.
   */
  @Nullable
  private final UUID locationId;
  private final String locationName;
  private final DateTime timestamp;

  /**
   * Private, so instances come only from Builder.build(), which has already checked the required
   * values.
   */
  private AutoValue_DetectionEvent(
      UUID alertId,
      DetectionType detectionType,
      String details,
      @Nullable UUID locationId,
      String locationName,
      DateTime timestamp) {
    this.alertId = alertId;
    this.detectionType = detectionType;
    this.details = details;
    this.locationId = locationId;
    this.locationName = locationName;
    this.timestamp = timestamp;
  }

  @Override
  public UUID alertId() {
    return this.alertId;
  }

  @Override
  public DetectionType detectionType() {
    return this.detectionType;
  }

  @Override
  public String details() {
    return this.details;
  }

  @Override
  @Nullable
  public UUID locationId() {
    return this.locationId;
  }

  @Override
  public String locationName() {
    return this.locationName;
  }

  @Override
  public DateTime timestamp() {
    return this.timestamp;
  }

  @Override
  @SuppressWarnings("AutoValueImmutableFields")
  public String toString() {
    // A null locationId is printed as the text null rather than being left out.
    return "DetectionEvent{"
        + "alertId=" + alertId() + ", "
        + "detectionType=" + detectionType() + ", "
        + "details=" + details() + ", "
        + "locationId=" + locationId() + ", "
        + "locationName=" + locationName() + ", "
        + "timestamp=" + timestamp()
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DetectionEvent, not just this class, and reads the other side through its
    // accessors, so equality rests on values alone.
    if (o instanceof DetectionEvent) {
      DetectionEvent that = (DetectionEvent) o;
      // Joda-Time DateTime equality also compares chronology, so the same instant held in two time
      // zones makes the events unequal.
      return this.alertId.equals(that.alertId())
          && this.detectionType.equals(that.detectionType())
          && this.details.equals(that.details())
          && (this.locationId == null ? that.locationId() == null : this.locationId.equals(that.locationId()))
          && this.locationName.equals(that.locationName())
          && this.timestamp.equals(that.timestamp());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and XORs in the next field's hash, and int
    // overflow simply wraps. Starting from 1, the first step gives 1000003 XOR alertId.hashCode().
    // A null locationId contributes 0, which matches how equals treats it.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= alertId.hashCode();
    h$ *= 1000003;
    h$ ^= detectionType.hashCode();
    h$ *= 1000003;
    h$ ^= details.hashCode();
    h$ *= 1000003;
    h$ ^= (locationId == null) ? 0 : locationId.hashCode();
    h$ *= 1000003;
    h$ ^= locationName.hashCode();
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    return h$;
  }

  @SuppressWarnings("GoodTime")
  static final class Builder extends DetectionEvent.Builder {
    /**
     * Required fields start null so build() can tell which ones were never set.
     */
    private @org.jspecify.annotations.Nullable UUID alertId;
    private @org.jspecify.annotations.Nullable DetectionType detectionType;
    private @org.jspecify.annotations.Nullable String details;
    /**
     * Carries no nullability marker because null is an allowed final value for this field.
     */
    private UUID locationId;
    private @org.jspecify.annotations.Nullable String locationName;
    private @org.jspecify.annotations.Nullable @SuppressWarnings("GoodTime") DateTime timestamp;
    Builder() {
    }
    @Override
    public DetectionEvent.Builder alertId(UUID alertId) {
      // Failing here puts the NullPointerException at the caller that passed null, not later at
      // build(); the other required setters follow the same rule.
      if (alertId == null) {
        throw new NullPointerException("Null alertId");
      }
      this.alertId = alertId;
      return this;
    }
    @Override
    public DetectionEvent.Builder detectionType(DetectionType detectionType) {
      if (detectionType == null) {
        throw new NullPointerException("Null detectionType");
      }
      this.detectionType = detectionType;
      return this;
    }
    @Override
    public DetectionEvent.Builder details(String details) {
      if (details == null) {
        throw new NullPointerException("Null details");
      }
      this.details = details;
      return this;
    }
    @Override
    public DetectionEvent.Builder locationId(@Nullable UUID locationId) {
      this.locationId = locationId;
      return this;
    }
    @Override
    public DetectionEvent.Builder locationName(String locationName) {
      if (locationName == null) {
        throw new NullPointerException("Null locationName");
      }
      this.locationName = locationName;
      return this;
    }
    @SuppressWarnings("GoodTime")
    @Override
    public DetectionEvent.Builder timestamp(DateTime timestamp) {
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public DetectionEvent build() {
      // Collects each unset required name with a leading space. With alertId and timestamp unset,
      // the message reads "Missing required properties: alertId timestamp". locationId is not
      // checked because it may be null.
      String missing = "";
      if (this.alertId == null) {
        missing += " alertId";
      }
      if (this.detectionType == null) {
        missing += " detectionType";
      }
      if (this.details == null) {
        missing += " details";
      }
      if (this.locationName == null) {
        missing += " locationName";
      }
      if (this.timestamp == null) {
        missing += " timestamp";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its values after this call, so it can be changed and built again to
      // produce a further independent instance.
      return new AutoValue_DetectionEvent(
          this.alertId,
          this.detectionType,
          this.details,
          this.locationId,
          this.locationName,
          this.timestamp);
    }
  }

}
