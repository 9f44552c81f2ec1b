/*
 * The subsystems of the node that raise detection alerts. An alert records the subsystem that
 * raised it.
 */
package app.tormera.plugin;

public enum Subsystem {

    ETHERNET

}
