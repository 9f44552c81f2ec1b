/*
 * An ICMP exclusion compiled for matching: its address and gateway ranges are parsed once. It
 * accepts a candidate when every value the exclusion sets matches; the MAC in any case.
 */
package app.tormera.core.ethernet.icmp;

import app.tormera.core.ethernet.icmp.db.IcmpExclusionEntry;
import app.tormera.core.util.AddressRange;

import jakarta.annotation.Nullable;

public class IcmpExclusionMatcher {

    @Nullable private final IcmpDetectionType detectionType;
    @Nullable private final AddressRange address;
    @Nullable private final String mac;
    @Nullable private final AddressRange gateway;

    public IcmpExclusionMatcher(IcmpExclusionEntry entry) {
        this.detectionType = entry.detectionType();
        this.address = entry.address() == null ? null : AddressRange.parse(entry.address());
        this.mac = entry.mac();
        this.gateway = entry.gateway() == null ? null : AddressRange.parse(entry.gateway());
    }

    public boolean matches(IcmpDetectionType type, String address, @Nullable String mac, @Nullable String gateway) {
        return (detectionType == null || detectionType == type)
                && (this.address == null || this.address.contains(address))
                && (this.mac == null || this.mac.equalsIgnoreCase(mac))
                && (this.gateway == null || this.gateway.contains(gateway));
    }

}
