/*
 * A tenant's ICMP exclusions: compiles the enabled ones for a run, finds the one that matches a
 * candidate, and counts the candidates each one suppressed.
 */
package app.tormera.core.ethernet.icmp;

import app.tormera.core.ethernet.icmp.db.IcmpExclusionEntry;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper;

public class IcmpExclusions {

    /**
     * The tenant's enabled exclusions in the order they were added, each with its matcher.
     */
    public Map<IcmpExclusionEntry, IcmpExclusionMatcher> compileEnabled(Handle handle, UUID organizationId, UUID tenantId) {
        Map<IcmpExclusionEntry, IcmpExclusionMatcher> result = new LinkedHashMap<>();
        handle.createQuery("SELECT id, detection_type, address, mac, gateway FROM icmp_exclusions " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND enabled ORDER BY id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(ConstructorMapper.of(IcmpExclusionEntry.class))
                .forEach(entry -> result.put(entry, new IcmpExclusionMatcher(entry)));
        return result;
    }

    /**
     * The entry of the first matcher that accepts the candidate, or null when none does.
     */
    @Nullable
    public IcmpExclusionEntry findMatching(Map<IcmpExclusionEntry, IcmpExclusionMatcher> exclusions,
                                           IcmpDetectionType type,
                                           String address,
                                           @Nullable String mac,
                                           @Nullable String gateway) {
        for (Map.Entry<IcmpExclusionEntry, IcmpExclusionMatcher> e : exclusions.entrySet()) {
            if (e.getValue().matches(type, address, mac, gateway)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void recordMatches(Handle handle, long exclusionId, long count) {
        handle.createUpdate("UPDATE icmp_exclusions SET match_count = match_count + :count, last_match = NOW() WHERE id = :id")
                .bind("count", count)
                .bind("id", exclusionId)
                .execute();
    }

}
