/*
 * Reads the tap registry: the taps table, joined to the tenant locations the taps stand at. Taps
 * are registered by rows in these tables.
 */
package app.tormera.core.taps;

import java.util.List;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper;

public class TapManager {

    private final Jdbi database;

    public TapManager(Jdbi database) {
        this.database = database;
    }

    public List<Tap> findAllTapsOfTenant(UUID organizationId, UUID tenantId) {
        return database.withHandle(handle -> handle.createQuery(
                        "SELECT t.uuid, t.name, l.uuid AS location_id, l.name AS location_name " +
                        "FROM taps t LEFT JOIN tenant_locations l ON l.uuid = t.location_uuid " +
                        "WHERE t.organization_id = :organization_id AND t.tenant_id = :tenant_id ORDER BY t.name")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(ConstructorMapper.of(Tap.class))
                .list());
    }

}
