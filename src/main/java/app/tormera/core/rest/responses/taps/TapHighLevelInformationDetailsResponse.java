/*
 * A tap's identity in a REST response, written under the JSON keys uuid and name. Being a record,
 * two responses holding the same uuid and name are equal.
 */
package app.tormera.core.rest.responses.taps;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public record TapHighLevelInformationDetailsResponse(@JsonProperty("uuid") UUID uuid, @JsonProperty("name") String name) {
}
