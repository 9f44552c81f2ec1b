/*
 * An enabled spoofing exclusion of a tenant as stored in spoofing_exclusions. Every value but id
 * is optional: a missing type covers every spoofing type, a missing address or MAC matches
 * anything.
 */
package app.tormera.core.ethernet.spoofing.db;

import app.tormera.core.ethernet.spoofing.SpoofingType;

import jakarta.annotation.Nullable;

public record SpoofingExclusionEntry(long id,
                                     @Nullable SpoofingType spoofingType,
                                     @Nullable String address,
                                     @Nullable String mac) {}
