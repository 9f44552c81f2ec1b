/*
 * The three ICMP detections. An exclusion names one of them, or none to cover all three.
 */
package app.tormera.core.ethernet.icmp;

public enum IcmpDetectionType {

    REDIRECT,
    TRACEROUTE,
    TUNNEL

}
