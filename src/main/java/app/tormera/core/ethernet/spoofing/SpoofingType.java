/*
 * The kinds of spoofing the node detects. A spoofing exclusion names one, or none to cover all.
 */
package app.tormera.core.ethernet.spoofing;

public enum SpoofingType {

    ARP

}
