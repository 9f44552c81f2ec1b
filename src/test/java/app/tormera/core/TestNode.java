/*
 * Builds the node for tests as the start does, on the test database (TORMERA_TEST_DATABASE_URL,
 * default tormera_test on localhost as postgres), registers tenant locations and taps, and makes a
 * table's writes fail for the length of a test. Every
 * test works under fresh organization and tenant ids, so tests need no cleanup beyond the taps of
 * earlier runs, which are removed once.
 */
package app.tormera.core;

import com.google.common.base.MoreObjects;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

public final class TestNode {

    private static TormeraNode node;

    private TestNode() {
    }

    public static synchronized TormeraNode get() {
        if (node == null) {
            try {
                node = Main.createNode(
                        env("TORMERA_TEST_DATABASE_URL", "jdbc:postgresql://localhost:5432/tormera_test"),
                        env("TORMERA_TEST_DATABASE_USER", "postgres"),
                        env("TORMERA_TEST_DATABASE_PASSWORD", ""));
                // Taps of earlier test runs would make every detection run of the start go over
                // their tenants again.
                node.getDatabase().useHandle(handle -> handle.execute("DELETE FROM taps"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return node;
    }

    public static UUID addLocation(UUID organizationId, UUID tenantId, String name) {
        UUID location = UUID.randomUUID();
        get().getDatabase().useHandle(handle -> handle.execute(
                "INSERT INTO tenant_locations (uuid, organization_id, tenant_id, name) VALUES (?, ?, ?, ?)",
                location, organizationId, tenantId, name));
        return location;
    }

    public static UUID addTap(UUID organizationId, UUID tenantId, @Nullable UUID location) {
        UUID tap = UUID.randomUUID();
        get().getDatabase().useHandle(handle -> handle.createUpdate(
                        "INSERT INTO taps (uuid, organization_id, tenant_id, name, location_uuid) " +
                        "VALUES (:uuid, :organization_id, :tenant_id, :name, CAST(:location AS uuid))")
                .bind("uuid", tap)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("name", "tap-" + tap)
                .bind("location", location)
                .execute());
        return tap;
    }

    /** Runs body while table holds the check, so that writes breaking it fail. */
    public static void withCheck(String table, String check, Runnable body) {
        get().getDatabase().useHandle(h -> h.execute("ALTER TABLE " + table + " ADD CONSTRAINT test_check CHECK (" + check + ")"));
        try {
            body.run();
        } finally {
            get().getDatabase().useHandle(h -> h.execute("ALTER TABLE " + table + " DROP CONSTRAINT test_check"));
        }
    }

    private static String env(String name, String defaultValue) {
        return MoreObjects.firstNonNull(System.getenv(name), defaultValue);
    }

}
