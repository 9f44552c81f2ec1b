/*
 * Immutable value implementing NoLocationSummaryResponse, holding a name, a tap count, an optional
 * alert count and a list of tap details. Jackson reads the values through accessors that carry
 * snake_case keys. The class also defines value equality, hashing and a readable string form.
 * Instances come only from the nested Builder: its build() checks that name, tapCount and taps
 * were all supplied before calling the private constructor, while alertCount may stay null.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

final class AutoValue_NoLocationSummaryResponse extends NoLocationSummaryResponse {

  private final String name;

  private final int tapCount;

  private final @Nullable Long alertCount;

  private final List<TapHighLevelInformationDetailsResponse> taps;

  /**
   * Private, so Builder.build() is the only caller and always runs after validation. The fields
   * keep the references exactly as passed, so the taps list given to the builder is the one held
   * and serialized.
   */
  private AutoValue_NoLocationSummaryResponse(
      String name,
      int tapCount,
      @Nullable Long alertCount,
      List<TapHighLevelInformationDetailsResponse> taps) {
    this.name = name;
    this.tapCount = tapCount;
    this.alertCount = alertCount;
    this.taps = taps;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("tap_count")
  @Override
  public int tapCount() {
    return tapCount;
  }

  @JsonProperty("alert_count")
  @Override
  public @Nullable Long alertCount() {
    return alertCount;
  }

  @JsonProperty("taps")
  @Override
  public List<TapHighLevelInformationDetailsResponse> taps() {
    return taps;
  }

  @Override
  public String toString() {
    return "NoLocationSummaryResponse{"
        + "name=" + name + ", "
        + "tapCount=" + tapCount + ", "
        + "alertCount=" + alertCount + ", "
        + "taps=" + taps
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other object's accessors, not its fields, so any
    // NoLocationSummaryResponse with equal values counts as equal. A null alertCount matches only
    // another null.
    if (o instanceof NoLocationSummaryResponse) {
      NoLocationSummaryResponse that = (NoLocationSummaryResponse) o;
      return this.name.equals(that.name())
          && this.tapCount == that.tapCount()
          && (this.alertCount == null ? that.alertCount() == null : this.alertCount.equals(that.alertCount()))
          && this.taps.equals(that.taps());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each property in declaration order, multiplies by 1000003 and then XORs in the
    // property's hash; int overflow simply wraps. A null alertCount contributes 0, so null and a
    // Long whose hash is 0 mix in the same way.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.tapCount;
    h$ *= 1000003;
    h$ ^= (this.alertCount == null) ? 0 : this.alertCount.hashCode();
    h$ *= 1000003;
    h$ ^= this.taps.hashCode();
    return h$;
  }

  static final class Builder extends NoLocationSummaryResponse.Builder {
    private @org.jspecify.annotations.Nullable String name;
    private int tapCount;
    private Long alertCount;
    private @org.jspecify.annotations.Nullable List<TapHighLevelInformationDetailsResponse> taps;
    /**
     * Bit mask of the primitive properties that have been set, needed because an int default of 0
     * cannot show absence. Bit 1 is tapCount.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public NoLocationSummaryResponse.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public NoLocationSummaryResponse.Builder tapCount(int tapCount) {
      this.tapCount = tapCount;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public NoLocationSummaryResponse.Builder alertCount(@Nullable Long alertCount) {
      // No null check here: a null alert count is allowed, and leaving this unset also yields
      // null.
      this.alertCount = alertCount;
      return this;
    }
    @Override
    public NoLocationSummaryResponse.Builder taps(List<TapHighLevelInformationDetailsResponse> taps) {
      if (taps == null) {
        throw new NullPointerException("Null taps");
      }
      this.taps = taps;
      return this;
    }
    @Override
    public NoLocationSummaryResponse build() {
      // Fails unless tapCount's bit is set and both name and taps are non-null, and names every
      // missing property. For example, a builder given only a name throws "Missing required
      // properties: tapCount taps".
      if (set$0 != 1
          || this.name == null
          || this.taps == null) {
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" tapCount");
        }
        if (this.taps == null) {
          missing.append(" taps");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_NoLocationSummaryResponse(
          this.name,
          this.tapCount,
          this.alertCount,
          this.taps);
    }
  }

}
