/*
 * A stored possible ICMP tunnel between a source and a destination.
 */
package app.tormera.core.ethernet.icmp.db;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public record IcmpTunnelEntry(long id,
                              UUID uuid,
                              String sourceAddress,
                              @Nullable String sourceMac,
                              String destinationAddress,
                              long maxPayloadBytes,
                              List<UUID> tapUuids) {}
