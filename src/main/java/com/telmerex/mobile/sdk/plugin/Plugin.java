/*
 * The contract for the reader plugin the SDK drives. The plugin takes a listener and is
 * initialized and started, holds files and string settings, and switches RF interfaces on and off
 * per id and activation mode. Every method declares PluginException.
 */
package com.telmerex.mobile.sdk.plugin;

import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.config.PluginSetting;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.model.NeonFile;

import java.util.ArrayList;

/**
 * The reader plugin: the files and settings readers are served with, and the RF interfaces.
 */
public interface Plugin {

    void setListener(SdkFacade listener) throws PluginException;

    void initialize() throws PluginException;

    RfInterfaces getSupportedInterfaces() throws PluginException;

    void setSecurityCategory(ProtectionLevel securityCategory) throws PluginException;

    void start() throws PluginException;

    void reset() throws PluginException;

    /**
     * Settings are string values; a PowerLevel's name is the value used for the output power
     * setting.
     */
    void setSetting(PluginSetting setting, String value) throws PluginException;

    String getSetting(PluginSetting setting) throws PluginException;

    ArrayList<FileName> getFileNames() throws PluginException;

    PluginFileState getFileState(FileName fileName) throws PluginException;

    /**
     * Hands the plugin a file, which carries its data, activation flag and default modes.
     */
    void updateFile(NeonFile file) throws PluginException;

    /**
     * The boolean result reports the outcome for the given id, activation mode and interface.
     */
    boolean activateInterface(long id, ActivationMode mode, RfInterface iface) throws PluginException;

    boolean deactivateInterface(long id, ActivationMode mode, RfInterface iface) throws PluginException;

    String sendCommand(String command) throws PluginException;

    void sendMessage(byte[] message, MessageType type, RfInterface iface) throws PluginException;

    /**
     * The password goes out over the given interface; the unit of timeout is not set by this
     * interface.
     */
    void sendPassword(byte[] password, RfInterface iface, long timeout) throws PluginException;
}
