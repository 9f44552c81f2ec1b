/*
 * The node's ethernet subsystem: its one ICMP and one Spoofing, created with the node.
 */
package app.tormera.core.ethernet;

import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.icmp.ICMP;
import app.tormera.core.ethernet.spoofing.Spoofing;

public class Ethernet {

    private final ICMP icmp;
    private final Spoofing spoofing;

    public Ethernet(TormeraNode tormera) {
        this.icmp = new ICMP(tormera.getDatabase());
        this.spoofing = new Spoofing(tormera.getDatabase());
    }

    public ICMP icmp() {
        return icmp;
    }

    public Spoofing spoofing() {
        return spoofing;
    }

}
