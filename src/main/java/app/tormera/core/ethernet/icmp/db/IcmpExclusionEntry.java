/*
 * An enabled ICMP exclusion of a tenant as stored in icmp_exclusions. Every value but id is
 * optional: a missing detection type covers all three detections, a missing address, MAC or
 * gateway matches anything.
 */
package app.tormera.core.ethernet.icmp.db;

import app.tormera.core.ethernet.icmp.IcmpDetectionType;

import jakarta.annotation.Nullable;

public record IcmpExclusionEntry(long id,
                                 @Nullable IcmpDetectionType detectionType,
                                 @Nullable String address,
                                 @Nullable String mac,
                                 @Nullable String gateway) {}
