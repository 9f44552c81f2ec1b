/*
 * A stored ARP spoofing finding: an address that spooferMac claims while ownerMac holds it, with
 * the counts gathered so far, the number of stored victims and the taps that saw the spoofer.
 */
package app.tormera.core.ethernet.spoofing.db;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public record ArpSpoofingFindingEntry(long id,
                                      UUID uuid,
                                      String address,
                                      String spooferMac,
                                      String ownerMac,
                                      long claimCount,
                                      long replyCount,
                                      long unsolicitedCount,
                                      long broadcastCount,
                                      long ownerClaimCount,
                                      long victimCount,
                                      List<UUID> tapUuids,
                                      DateTime lastSeen) {}
