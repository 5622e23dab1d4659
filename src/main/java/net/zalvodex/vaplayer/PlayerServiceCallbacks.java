package net.zalvodex.vaplayer;

/**
 * Marks the player service. ProxyServer reaches the service's showTransferLimitNotification
 * through its Context.
 */
public interface PlayerServiceCallbacks {
}
