/*
 * Names of the metrics the node registers in its MetricRegistry, kept in one place so each metric
 * is always found under the same name.
 */
package app.tormera.core.util;

public final class MetricNames {

    public static final String SPOOFING_ARP_DETECTION_RUN_TIMER = "spoofing.arp.detection.run";

    private MetricNames() {
    }

}
