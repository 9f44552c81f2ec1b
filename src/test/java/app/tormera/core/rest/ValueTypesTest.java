/*
 * Checks the hand-written value types together with their kept AutoValue_ implementations: the
 * snake_case keys Jackson writes, build() naming every missing required value, and a
 * create-monitor request read from a JSON body and then checked by a Bean Validation provider.
 */
package app.tormera.core.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.events.types.DetectionEvent;
import app.tormera.core.monitors.db.MonitorEntry;
import app.tormera.core.rest.requests.CreateMonitorRequest;
import app.tormera.core.rest.responses.alerts.DetectionAlertDetailsResponse;
import app.tormera.core.rest.responses.ethernet.EthernetMacAddressResponse;
import app.tormera.core.rest.responses.ethernet.L4AddressResponse;
import app.tormera.core.rest.responses.locations.NoLocationSummaryResponse;
import app.tormera.core.rest.responses.monitors.MonitorDetailsResponse;
import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Builds each value through its builder or its create method and inspects the JSON tree Jackson
 * produces from it.
 */
class ValueTypesTest {

    /**
     * With Jackson's default settings the JodaModule writes a DateTime as epoch milliseconds,
     * which the updated_at check compares with getMillis().
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule());
    /**
     * One fixed UUID fills every id field, so the expected strings are easy to compare.
     */
    private static final UUID ID = UUID.fromString("6f1c2a9e-0000-4000-8000-000000000001");
    private static final DateTime NOW = new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC);

    @Test
    void monitorEntryWritesSnakeCaseKeys() {
        JsonNode json = MAPPER.valueToTree(MonitorEntry.builder()
                .id(7L).uuid(ID).organizationId(ID).tenantId(ID).enabled(true).type("alerts").name("m")
                .triggerCondition(0).interval(5).lookback(10).filters("f").alerted(false).status("OK")
                .createdAt(NOW).updatedAt(NOW)
                .build());

        assertEquals(ID.toString(), json.get("organization_id").asText());
        assertEquals(5, json.get("interval").asInt());
        // statusChangedAt is never set; get() returns a NullNode only when the key is written with
        // a null value, and would return null if the key were absent.
        assertTrue(json.get("status_changed_at").isNull());
        assertEquals(NOW.getMillis(), json.get("updated_at").asLong());
    }

    @Test
    void monitorDetailsResponseWritesSnakeCaseKeys() {
        JsonNode json = MAPPER.valueToTree(MonitorDetailsResponse.builder()
                .uuid(ID).organizationId(ID).tenantId(ID).enabled(true).type("alerts").name("m")
                .taps(List.of(ID)).locationName("HQ").triggerCondition(1).interval(5).lookback(10)
                .filters("f").alerted(true).status("ALERTED").createdAt(NOW).updatedAt(NOW).partialData(false)
                .build());

        assertEquals(ID.toString(), json.get("taps").get(0).asText());
        assertEquals("HQ", json.get("location_name").asText());
        assertEquals(1, json.get("trigger_condition").asInt());
        assertTrue(json.get("last_run").isNull());
        // The default of true passed to asBoolean means the assertion fails if the key is missing.
        assertFalse(json.get("partial_data").asBoolean(true));
    }

    @Test
    void detectionAlertDetailsResponseWritesSnakeCaseKeysAndNestedAddresses() {
        JsonNode json = MAPPER.valueToTree(DetectionAlertDetailsResponse.builder()
                .id(ID).locationName("HQ").detectionType("ICMP_REDIRECT").subsystem("ethernet").details("d")
                .attributes(Map.of("k", "v")).createdAt(NOW).lastSeen(NOW).isActive(true).isResolved(false)
                .status("ACTIVE").affectedAddress(new L4AddressResponse("10.0.0.1", 443))
                .affectedMac(new EthernetMacAddressResponse("00:11:22:33:44:55")).reactivationCount(2)
                .build());

        assertEquals("ICMP_REDIRECT", json.get("detection_type").asText());
        assertTrue(json.get("is_active").asBoolean());
        assertEquals(2, json.get("reactivation_count").asLong());
        // The address and the MAC are written as nested objects, not flattened into the alert.
        assertEquals("10.0.0.1", json.get("affected_address").get("address").asText());
        assertEquals(443, json.get("affected_address").get("port").asInt());
        assertEquals("00:11:22:33:44:55", json.get("affected_mac").get("address").asText());
        assertTrue(json.get("dot11_monitored_network_id").isNull());
    }

    @Test
    void noLocationSummaryResponseWritesSnakeCaseKeysAndTaps() {
        // alertCount is passed as null and taps as a one-element list, so the output shows both a
        // null key and a nested array of objects.
        JsonNode json = MAPPER.valueToTree(NoLocationSummaryResponse.create(
                "none", 1, null, List.of(new TapHighLevelInformationDetailsResponse(ID, "tap-1"))));

        assertEquals(1, json.get("tap_count").asInt());
        assertTrue(json.get("alert_count").isNull());
        assertEquals(ID.toString(), json.get("taps").get(0).get("uuid").asText());
        assertEquals("tap-1", json.get("taps").get(0).get("name").asText());
    }

    @Test
    void detectionEventCreateMatchesBuilderAndRefusesNullRequiredValues() {
        // The fourth argument is null and the builder below never sets that value, so create must
        // leave an optional value unset and still produce an equal object.
        DetectionEvent created = DetectionEvent.create(ID, DetectionType.ICMP_REDIRECT, "d", null, "HQ", NOW);

        assertEquals(DetectionEvent.builder().alertId(ID).detectionType(DetectionType.ICMP_REDIRECT)
                .details("d").locationName("HQ").timestamp(NOW).build(), created);
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> DetectionEvent.create(ID, DetectionType.ICMP_REDIRECT, null, null, "HQ", NOW));
        assertEquals("Null details", e.getMessage());
    }

    @Test
    void createMonitorRequestIsReadFromJsonBodyAndValidated() throws Exception {
        // A text block with %s and %d placeholders, filled by formatted() so the same body can be
        // read with different interval values.
        String body = """
                {"name": "m", "description": null, "taps": ["tap-1"], "location_id": "%s",
                 "trigger_condition": 0, "interval": %d, "lookback": 10, "filters": "f",
                 "organization_id": "%s", "tenant_id": "%s"}""";
        // The default factory needs a Bean Validation provider on the test classpath.
        var validator = Validation.buildDefaultValidatorFactory().getValidator();

        CreateMonitorRequest read = MAPPER.readValue(body.formatted(ID, 5, ID, ID), CreateMonitorRequest.class);
        // The body's null description and snake_case keys must produce the same object as create.
        assertEquals(CreateMonitorRequest.create("m", null, List.of("tap-1"), ID, 0, 5, 10, "f", ID, ID), read);
        assertTrue(validator.validate(read).isEmpty());

        // Only interval changes, to 0; exactly one violation, on interval, shows 0 is rejected
        // while 5 passes.
        CreateMonitorRequest zero = MAPPER.readValue(body.formatted(ID, 0, ID, ID), CreateMonitorRequest.class);
        Set<ConstraintViolation<CreateMonitorRequest>> violations = validator.validate(zero);
        assertEquals(1, violations.size());
        assertEquals("interval", violations.iterator().next().getPropertyPath().toString());
    }

    @Test
    void buildNamesEveryMissingRequiredValue() {
        // alertCount is set and so absent from the message; each missing name follows a single
        // space.
        assertMissing(" name tapCount taps", NoLocationSummaryResponse.builder().alertCount(3L)::build);
        assertMissing(" alertId detectionType details locationName timestamp",
                DetectionEvent.builder().locationId(ID)::build);
        // Only tenantId is reported, so description, taps and location are optional here.
        assertMissing(" tenantId", CreateMonitorRequest.builder().name("m").triggerCondition(0).interval(1)
                .lookback(1).filters("f").organizationId(ID)::build);
        assertMissing(" id uuid organizationId tenantId enabled type name triggerCondition interval lookback"
                + " filters alerted status createdAt updatedAt", MonitorEntry.builder().description("d")::build);
        // Primitives set to false still count as supplied.
        assertMissing(" uuid organizationId tenantId type name triggerCondition interval lookback filters"
                + " status createdAt updatedAt", MonitorDetailsResponse.builder().enabled(false).alerted(false)
                .partialData(false)::build);
        // isActive and reactivationCount are supplied, so they are the only ones left out of the
        // list.
        assertMissing(" id locationName detectionType subsystem details attributes createdAt lastSeen"
                + " isResolved status", DetectionAlertDetailsResponse.builder().isActive(false)
                .reactivationCount(0)::build);
    }

    private static void assertMissing(String names, Executable build) {
        // The method reference evaluates the builder chain when it is created, so only build()
        // runs inside assertThrows.
        IllegalStateException e = assertThrows(IllegalStateException.class, build);
        // Because every missing name carries its own leading space, names is concatenated directly
        // after the colon.
        assertEquals("Missing required properties:" + names, e.getMessage());
    }

}
