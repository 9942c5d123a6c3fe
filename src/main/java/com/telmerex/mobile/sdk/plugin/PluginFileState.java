package com.telmerex.mobile.sdk.plugin;

/**
 * Whether the plugin can serve a file to readers.
 */
public class PluginFileState {

    /**
     * Fixed at construction, so the state reported for a file never changes afterwards.
     */
    private final boolean available;

    public PluginFileState(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
