/*
 * A MAC address in a REST response, written under the JSON key address. Being a record, two
 * responses holding the same address are equal.
 */
package app.tormera.core.rest.responses.ethernet;

import com.fasterxml.jackson.annotation.JsonProperty;

public record EthernetMacAddressResponse(@JsonProperty("address") String address) {
}
