package com.telmerex.mobile.sdk.api.types;

/**
 * A sub file of a key file, as reported in a reader's sub file events.
 */
public class TelmerexNeonSubFile {
}
