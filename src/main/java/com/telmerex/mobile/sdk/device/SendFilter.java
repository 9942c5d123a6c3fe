package com.telmerex.mobile.sdk.device;

/**
 * A filter on a file request sent to the backend.
 */
public enum SendFilter {
}
