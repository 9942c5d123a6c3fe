package com.telmerex.mobile.sdk.config;

/**
 * Reader settings handed to TransportRouter.setListeners. The router reads none of them.
 */
public class ReaderConfig {
}
