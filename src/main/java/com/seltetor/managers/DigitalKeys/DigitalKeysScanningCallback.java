package com.seltetor.managers.DigitalKeys;

/**
 * Told the result of a scan: an unlock attempt, or why none was made.
 */
public interface DigitalKeysScanningCallback {

    /**
     * The Assa scan calls this once for each opening result it receives.
     */
    void handleScanningCompleted(StartScanningStatus status);
}
