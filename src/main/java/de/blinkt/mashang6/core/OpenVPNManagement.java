package de.blinkt.mashang6.core;

/**
 * What the app's screens may ask of a running tunnel (AppParam.getVPNManage()).
 */
public interface OpenVPNManagement {
    /**
     * Ends the tunnel and the service that runs it.
     */
    void stopVPN();
}
