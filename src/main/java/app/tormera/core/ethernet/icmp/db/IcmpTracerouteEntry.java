/*
 * A stored traceroute from a source to a traced destination, with the routers that answered.
 */
package app.tormera.core.ethernet.icmp.db;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public record IcmpTracerouteEntry(long id,
                                  UUID uuid,
                                  String sourceAddress,
                                  @Nullable String sourceMac,
                                  String destinationAddress,
                                  List<String> routers,
                                  List<UUID> tapUuids) {}
