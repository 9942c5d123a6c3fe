package com.telmerex.mobile.sdk.model;

/**
 * Direction of a file transfer with a reader.
 */
public enum TransferType {
    /**
     * A transfer is either a READ or a WRITE.
     */
    READ, WRITE
}
