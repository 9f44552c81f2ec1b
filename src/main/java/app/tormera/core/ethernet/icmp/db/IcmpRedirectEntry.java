/*
 * A stored ICMP redirect, one per sender, gateway and target of a tenant.
 */
package app.tormera.core.ethernet.icmp.db;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public record IcmpRedirectEntry(long id,
                                UUID uuid,
                                String senderAddress,
                                @Nullable String senderMac,
                                String gatewayAddress,
                                String targetAddress,
                                long packetCount,
                                List<UUID> tapUuids,
                                DateTime lastSeen) {}
