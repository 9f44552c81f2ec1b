/*
 * A tenant's ICMP detection settings, as stored in icmp_configuration.
 */
package app.tormera.core.ethernet.icmp;

/**
 * Components must keep the order of DEFAULT_CONFIGURATION's positional arguments: there the first
 * is detectionRetentionTimeDays = 30, the ninth tracerouteMinimumRouters = 3 and the last
 * tunnelMinimumPackets = 10. Stored rows map onto it by column name.
 */
public record IcmpConfiguration(int detectionRetentionTimeDays,
                                int detectionWindowMinutes,
                                boolean redirectDetectionEnabled,
                                boolean tracerouteDetectionEnabled,
                                boolean tunnelDetectionEnabled,
                                boolean alertOnRedirect,
                                boolean alertOnTraceroute,
                                boolean alertOnTunnel,
                                int tracerouteMinimumRouters,
                                int tunnelMinimumPayloadBytes,
                                int tunnelMinimumPackets) {}
