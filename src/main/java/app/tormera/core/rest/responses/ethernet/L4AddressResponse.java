/*
 * An IP address and port in a REST response, written under the JSON keys address and port. Being
 * a record, two responses holding the same address and port are equal.
 */
package app.tormera.core.rest.responses.ethernet;

import com.fasterxml.jackson.annotation.JsonProperty;

public record L4AddressResponse(@JsonProperty("address") String address, @JsonProperty("port") int port) {
}
