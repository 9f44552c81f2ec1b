/*
 * Starts the node. Reads its settings from the environment, opens the database with the Joda
 * plugin and applies the schema, then runs the ICMP and ARP spoofing detectors for every tenant
 * that has taps, at start and again every interval, until the process is stopped. A failed run is
 * logged and the next one goes on.
 */
package app.tormera.core;

import app.tormera.core.ethernet.icmp.IcmpDetector;
import app.tormera.core.ethernet.spoofing.ArpSpoofingDetector;

import com.google.common.base.MoreObjects;
import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.jodatime2.JodaTimePlugin;

public class Main {

    private static final Logger LOG = LogManager.getLogger(Main.class);

    private record Tenant(UUID organizationId, UUID tenantId) {}

    public static void main(String[] args) throws IOException, InterruptedException {
        TormeraNode node = createNode(
                setting("TORMERA_DATABASE_URL", "jdbc:postgresql://localhost:5432/tormera"),
                setting("TORMERA_DATABASE_USER", "postgres"),
                setting("TORMERA_DATABASE_PASSWORD", ""));
        long intervalSeconds = Long.parseLong(setting("TORMERA_DETECTION_INTERVAL_SECONDS", "60"));

        LOG.info("Node started. Running detections every [{}] seconds.", intervalSeconds);
        while (true) {
            runDetections(node);
            Thread.sleep(intervalSeconds * 1000);
        }
    }

    /**
     * Opens the database, applies the schema and creates the node on it. The start and the tests
     * both build the node here.
     */
    public static TormeraNode createNode(String url, String user, String password) throws IOException {
        Jdbi database = Jdbi.create(url, user, password).installPlugin(new JodaTimePlugin());
        database.registerArrayType(UUID.class, "uuid");

        String schema = Resources.toString(Resources.getResource("schema.sql"), StandardCharsets.UTF_8);
        database.useHandle(handle -> handle.createScript(schema).execute());

        return new TormeraNode(database);
    }

    /**
     * One detection run over every tenant that has taps.
     */
    public static void runDetections(TormeraNode node) {
        List<Tenant> tenants;
        try {
            tenants = node.getDatabase().withHandle(handle -> handle.createQuery(
                            "SELECT DISTINCT organization_id, tenant_id FROM taps")
                    .map((rs, ctx) -> new Tenant(rs.getObject("organization_id", UUID.class), rs.getObject("tenant_id", UUID.class)))
                    .list());
        } catch (Exception e) {
            LOG.error("Could not read the tenants to run detections for.", e);
            return;
        }

        for (Tenant tenant : tenants) {
            try {
                new IcmpDetector(node).runForTenant(tenant.organizationId(), tenant.tenantId());
            } catch (Exception e) {
                LOG.error("ICMP detection failed for tenant [{}/{}].", tenant.organizationId(), tenant.tenantId(), e);
            }
            try {
                new ArpSpoofingDetector(node).runForTenant(tenant.organizationId(), tenant.tenantId());
            } catch (Exception e) {
                LOG.error("ARP spoofing detection failed for tenant [{}/{}].", tenant.organizationId(), tenant.tenantId(), e);
            }
        }
        LOG.info("Detection run finished for [{}] tenants.", tenants.size());
    }

    private static String setting(String name, String defaultValue) {
        return MoreObjects.firstNonNull(System.getenv(name), defaultValue);
    }

}
