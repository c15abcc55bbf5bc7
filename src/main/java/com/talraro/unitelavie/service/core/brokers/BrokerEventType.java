package com.talraro.unitelavie.service.core.brokers;

/**
 * Event type for core working each component..
 */
public enum BrokerEventType {

    /**
     * When Occur new group informations.
     * Send a new group information to the client app.
     */
    GROUP_FOUND,

    /**
     * When join new group.
     * Send a joined machine(or group) information to the client app.
     */
    JOIN_GROUP,

    /**
     * When Occur changes local configuration.
     * When change the local configuration, it need to send a some of information to client app and other machines.
     */
    UPDATE_MACHINE_INFO,

    /**
     * When Occur changes group information.
     */
    UPDATE_GROUP_INFO,

    /**
     * When machine exit from group.
     * Send a exited machine information to the client app.
     */
    MACHINE_EXIT_GROUP,

    /**
     * Progress status.
     */
    PROGRESS,

    /**
     * When occur sharing contents operations.
     */
    SHARE,

    /**
     * When occur projection request operations.
     */
    PROJECTION_REQUEST,

    /**
     * When occur renewal information for connection projection.
     */
    PROJECTION_RESPONSE


}
