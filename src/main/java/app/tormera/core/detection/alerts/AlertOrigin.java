/*
 * Where an alert comes from: the taps that saw a detection, less every tap that stands at a
 * location of the excluded taps. Locations are looked up in the tap registry only when the alert
 * is raised.
 */
package app.tormera.core.detection.alerts;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public record AlertOrigin(Set<UUID> tapUuids, Set<UUID> excludedLocationTaps) {

    public static AlertOrigin taps(Collection<UUID> taps) {
        return new AlertOrigin(ImmutableSet.copyOf(taps), ImmutableSet.of());
    }

    /**
     * The same origin less the taps at locations of the given taps, so an alert is raised only at
     * locations that were not alerted on before.
     */
    public AlertOrigin excludingLocationsOf(Collection<UUID> taps) {
        return new AlertOrigin(tapUuids, Sets.union(excludedLocationTaps, ImmutableSet.copyOf(taps)).immutableCopy());
    }

    /**
     * True when current holds a tap that alreadyAlerted does not.
     */
    public static boolean seenElsewhere(Collection<UUID> alreadyAlerted, Collection<UUID> current) {
        return !alreadyAlerted.containsAll(current);
    }

}
