/*
 * One IP address or a CIDR range of addresses, parsed once and then matched against addresses in
 * their plain text form, as the detectors read them with host(). Exclusions use it for their
 * address and gateway values.
 */
package app.tormera.core.util;

import com.google.common.net.InetAddresses;

import jakarta.annotation.Nullable;

public final class AddressRange {

    private final byte[] network;
    private final int prefixLength;

    private AddressRange(byte[] network, int prefixLength) {
        this.network = network;
        this.prefixLength = prefixLength;
    }

    /**
     * Parses "10.0.0.1" as that one address and "10.0.0.0/8" as the range. Throws
     * IllegalArgumentException for anything else.
     */
    public static AddressRange parse(String addressOrCidr) {
        String[] parts = addressOrCidr.trim().split("/", 2);
        byte[] network = InetAddresses.forString(parts[0]).getAddress();
        int prefixLength = parts.length == 1 ? network.length * 8 : Integer.parseInt(parts[1]);
        if (prefixLength < 0 || prefixLength > network.length * 8) {
            throw new IllegalArgumentException("Invalid prefix length in [" + addressOrCidr + "].");
        }
        return new AddressRange(network, prefixLength);
    }

    /**
     * False for null, for what is not an address and for an address of the other IP version.
     */
    public boolean contains(@Nullable String address) {
        if (address == null || !InetAddresses.isInetAddress(address)) return false;

        byte[] candidate = InetAddresses.forString(address).getAddress();
        if (candidate.length != network.length) return false;

        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((candidate[bit / 8] & mask) != (network[bit / 8] & mask)) return false;
        }
        return true;
    }

}
