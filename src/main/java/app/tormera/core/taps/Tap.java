/*
 * A tap (capture sensor) of a tenant as registered in the taps table, with the tenant location it
 * stands at. locationId and locationName are both null for a tap without a location.
 */
package app.tormera.core.taps;

import jakarta.annotation.Nullable;

import java.util.UUID;

public record Tap(UUID uuid,
                  String name,
                  @Nullable UUID locationId,
                  @Nullable String locationName) {}
