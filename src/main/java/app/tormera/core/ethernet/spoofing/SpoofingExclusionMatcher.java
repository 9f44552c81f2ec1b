/*
 * A spoofing exclusion compiled for matching: its address range is parsed once. It accepts a
 * candidate when every value the exclusion sets matches; the MAC in any case.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.util.AddressRange;

import jakarta.annotation.Nullable;

public class SpoofingExclusionMatcher {

    @Nullable private final SpoofingType spoofingType;
    @Nullable private final AddressRange address;
    @Nullable private final String mac;

    public SpoofingExclusionMatcher(SpoofingExclusionEntry entry) {
        this.spoofingType = entry.spoofingType();
        this.address = entry.address() == null ? null : AddressRange.parse(entry.address());
        this.mac = entry.mac();
    }

    public boolean matches(SpoofingType type, String address, String mac) {
        return (spoofingType == null || spoofingType == type)
                && (this.address == null || this.address.contains(address))
                && (this.mac == null || this.mac.equalsIgnoreCase(mac));
    }

}
