/*
 * The node: holds the database and the metric registry, and creates the tap registry, the
 * detection alert service and the ethernet subsystem on them once. Detectors are built on it.
 */
package app.tormera.core;

import app.tormera.core.detection.alerts.DetectionAlertService;
import app.tormera.core.ethernet.Ethernet;
import app.tormera.core.taps.TapManager;

import com.codahale.metrics.MetricRegistry;

import org.jdbi.v3.core.Jdbi;

public class TormeraNode {

    private final Jdbi database;
    private final MetricRegistry metrics = new MetricRegistry();
    private final TapManager tapManager;
    private final DetectionAlertService detectionAlertService;
    private final Ethernet ethernet;

    public TormeraNode(Jdbi database) {
        this.database = database;
        this.tapManager = new TapManager(database);
        this.detectionAlertService = new DetectionAlertService(this);
        this.ethernet = new Ethernet(this);
    }

    public Jdbi getDatabase() {
        return database;
    }

    public MetricRegistry getMetrics() {
        return metrics;
    }

    public TapManager getTapManager() {
        return tapManager;
    }

    public DetectionAlertService getDetectionAlertService() {
        return detectionAlertService;
    }

    public Ethernet getEthernet() {
        return ethernet;
    }

}
