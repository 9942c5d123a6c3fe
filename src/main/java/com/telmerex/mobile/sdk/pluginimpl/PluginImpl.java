package com.telmerex.mobile.sdk.pluginimpl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.ValidationException;
import com.telmerex.mobile.sdk.config.PluginSetting;
import com.telmerex.mobile.sdk.core.ErrorType;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.core.SdkUtils;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.errors.NeonError;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.plugin.Plugin;
import com.telmerex.mobile.sdk.plugin.PluginException;
import com.telmerex.mobile.sdk.plugin.PluginFileState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reader plugin of the SDK. It holds what the facade gives it at start and for settings: the
 * supported RF interfaces of the device, the security category, the settings (power level, RSSI
 * threshold, SDK version, device id, BLE role) and the files readers may be served with, and it
 * keeps which interfaces are activated for which id.
 */
public class PluginImpl implements Plugin {

    private final Context context;
    private SdkFacade listener;
    private RfInterfaces supportedInterfaces;
    private ProtectionLevel securityCategory = ProtectionLevel.UNKNOWN;
    private final Map<PluginSetting, String> settings = new EnumMap<>(PluginSetting.class);
    private final Map<FileName, NeonFile> files = new LinkedHashMap<>();
    private final Map<RfInterface, Long> activations = new EnumMap<>(RfInterface.class);
    private boolean started;

    public PluginImpl(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void setListener(SdkFacade listener) throws PluginException {
        if (listener == null) {
            throw error(ErrorType.WRONG_PARAMETER, "No plugin listener");
        }
        this.listener = listener;
    }

    /** Finds the RF interfaces of the device: BLE where it has Bluetooth LE, RF where it has HCE. */
    @Override
    public synchronized void initialize() throws PluginException {
        if (context == null) {
            throw error(ErrorType.GENERAL_ERROR, "No context");
        }
        PackageManager packageManager = context.getPackageManager();
        supportedInterfaces = new RfInterfaces(
                packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION),
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        settings.put(PluginSetting.BLE_ROLE, "peripheral");
    }

    @Override
    public synchronized RfInterfaces getSupportedInterfaces() throws PluginException {
        if (supportedInterfaces == null) {
            throw error(ErrorType.GENERAL_ERROR, "Plugin not initialized");
        }
        return supportedInterfaces;
    }

    @Override
    public synchronized void setSecurityCategory(ProtectionLevel securityCategory) {
        this.securityCategory = securityCategory;
    }

    @Override
    public synchronized void start() throws PluginException {
        if (listener == null || supportedInterfaces == null) {
            throw error(ErrorType.GENERAL_ERROR, "Plugin not initialized");
        }
        started = true;
    }

    /** Forgets the registration's files, device id and activations; the other settings stay. */
    @Override
    public synchronized void reset() {
        files.clear();
        activations.clear();
        settings.remove(PluginSetting.DEVICE_ID);
    }

    @Override
    public synchronized void setSetting(PluginSetting setting, String value) throws PluginException {
        if (setting == null || value == null) {
            throw error(ErrorType.WRONG_PARAMETER, "Invalid setting " + setting + "=" + value);
        }
        settings.put(setting, value);
    }

    @Override
    public synchronized String getSetting(PluginSetting setting) throws PluginException {
        String value = settings.get(setting);
        if (value == null) {
            throw error(ErrorType.WRONG_PARAMETER, "Setting " + setting + " not set");
        }
        return value;
    }

    @Override
    public synchronized ArrayList<FileName> getFileNames() {
        return new ArrayList<>(files.keySet());
    }

    /** A file is available to readers while it is deployed. */
    @Override
    public synchronized PluginFileState getFileState(FileName fileName) throws PluginException {
        NeonFile file = files.get(fileName);
        if (file == null) {
            throw new PluginException(new ErrorCode(ErrorCode.Category.SDK_ERROR, ErrorType.GENERAL_ERROR.name(), 0,
                    NeonError.FILE_NOT_FOUND, "Unknown file " + fileName, null));
        }
        return new PluginFileState(file.getState() == FileState.deployed);
    }

    @Override
    public synchronized void updateFile(NeonFile file) throws PluginException {
        try {
            files.put(new FileName(file.getFileIdentifier().getNamespace(), file.getFileIdentifier().getName()), file);
        } catch (ValidationException e) {
            throw new PluginException(e.getErrorCode(), e);
        }
    }

    @Override
    public synchronized boolean activateInterface(long id, ActivationMode mode, RfInterface iface) throws PluginException {
        checkInterface(iface);
        activations.put(iface, id);
        return true;
    }

    @Override
    public synchronized boolean deactivateInterface(long id, ActivationMode mode, RfInterface iface) throws PluginException {
        checkInterface(iface);
        activations.remove(iface);
        return true;
    }

    @Override
    public String sendCommand(String command) throws PluginException {
        throw error(ErrorType.WRONG_PARAMETER, "Unknown plugin command " + command);
    }

    /** Messages go to a connected reader; without a reader transport no reader is connected. */
    @Override
    public void sendMessage(byte[] message, MessageType type, RfInterface iface) throws PluginException {
        throw error(ErrorType.GENERAL_ERROR, "No reader connected on " + iface);
    }

    @Override
    public void sendPassword(byte[] password, RfInterface iface, long timeout) throws PluginException {
        throw error(ErrorType.GENERAL_ERROR, "No reader connected on " + iface);
    }

    private void checkInterface(RfInterface iface) throws PluginException {
        if (!started || iface != RfInterface.BLE || !supportedInterfaces.hasBle()) {
            throw error(ErrorType.WRONG_PARAMETER, "Interface " + iface + " not available");
        }
    }

    private static PluginException error(ErrorType type, String message) {
        return new PluginException(SdkUtils.createError(type, message));
    }
}
