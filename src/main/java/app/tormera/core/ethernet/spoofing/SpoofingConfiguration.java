/*
 * A tenant's spoofing detection settings, as stored in spoofing_configuration.
 */
package app.tormera.core.ethernet.spoofing;

/**
 * Spoofing maps a tenant's single row onto these six components with a constructor mapper that
 * pairs column names with component names, and uses its fixed defaults when no row exists.
 */
public record SpoofingConfiguration(int arpRetentionTimeDays,
                                    boolean arpDetectionEnabled,
                                    int arpDetectionWindowMinutes,
                                    int arpOwnerLookbackHours,
                                    int arpMinimumClaims,
                                    boolean arpAlertOnNew) {}
