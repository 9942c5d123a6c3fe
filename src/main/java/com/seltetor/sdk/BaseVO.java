package com.seltetor.sdk;

/**
 * Base of the app's value objects (models and the app configs). Serializable, so that models such
 * as MenuItem and ReservationDetail can travel in a Bundle.
 */
public class BaseVO implements java.io.Serializable {

    /**
     * Fixed, so adding a method does not change the computed id and make stored or bundled
     * instances unreadable.
     */
    private static final long serialVersionUID = 1L;
}
