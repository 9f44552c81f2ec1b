/*
 * A tenant's spoofing exclusions: compiles the enabled ones for a run and counts the conflicts
 * each one suppressed.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper;

public class SpoofingExclusions {

    /**
     * The tenant's enabled exclusions in the order they were added, each with its matcher.
     */
    public Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> compileEnabled(Handle handle, UUID organizationId, UUID tenantId) {
        Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> result = new LinkedHashMap<>();
        handle.createQuery("SELECT id, spoofing_type, address, mac FROM spoofing_exclusions " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND enabled ORDER BY id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(ConstructorMapper.of(SpoofingExclusionEntry.class))
                .forEach(entry -> result.put(entry, new SpoofingExclusionMatcher(entry)));
        return result;
    }

    public void recordMatches(Handle handle, long exclusionId, long count) {
        handle.createUpdate("UPDATE spoofing_exclusions SET match_count = match_count + :count, last_match = NOW() WHERE id = :id")
                .bind("count", count)
                .bind("id", exclusionId)
                .execute();
    }

}
