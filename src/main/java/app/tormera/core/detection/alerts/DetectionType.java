/*
 * The kinds of detection the node raises alerts for. The constant's name is stored with each
 * alert.
 */
package app.tormera.core.detection.alerts;

public enum DetectionType {

    ICMP_REDIRECT,
    ICMP_TRACEROUTE,
    ICMP_TUNNEL,
    SPOOFING_ARP_NEW

}
