/*
 * Routes SDK service operations to two transports, a BLE controller and an HCE core, and
 * translates their callbacks back into app-level types. start builds both transports and records
 * in bleReady and hceReady whether each one came up. After that, add, enable, disable and remove
 * return false for a transport that is not ready. Incoming ReaderCallback events have their
 * source, id mode and state mapped to TransportType, AppIdMode and InterfaceState. Connect,
 * disconnect and state events then go to listener, and the rest go to eventListener. Both
 * listeners are used without null checks, so setListeners has to run before any event arrives.
 */
package com.telmerex.mobile.sdk.transport;

import android.content.Context;

import com.telmerex.mobile.sdk.ble.BleController;
import com.telmerex.mobile.sdk.ble.BleDeviceException;
import com.telmerex.mobile.sdk.ble.BleConnectException;
import com.telmerex.mobile.sdk.ble.BleLinkException;
import com.telmerex.mobile.sdk.ble.BleMode;
import com.telmerex.mobile.sdk.ble.BleOperationException;
import com.telmerex.mobile.sdk.ble.BlePowerLevel;
import com.telmerex.mobile.sdk.lib.LibIdMode;
import com.telmerex.mobile.sdk.lib.LibSource;
import com.telmerex.mobile.sdk.lib.LibState;
import com.telmerex.mobile.sdk.lib.ReaderCallback;
import com.telmerex.mobile.sdk.nfcconnectivity.AidException;
import com.telmerex.mobile.sdk.nfcconnectivity.HceCore;
import com.telmerex.mobile.sdk.exception.SdkException;
import com.telmerex.mobile.sdk.types.AppIdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;
import com.telmerex.mobile.sdk.config.ReaderConfig;

import java.util.UUID;

public class TransportRouter implements ReaderCallback {

	private BleController bleCore;
	private HceCore hceCore;
	private Context context;
	private TransportListener listener;
	private TransportEventListener eventListener;
	/**
	 * Set true only when start builds the BLE controller and sets peripheral mode without a
	 * BleDeviceException.
	 */
	private boolean bleReady = false;
	/**
	 * Set true once HceCore has started, and cleared by stop.
	 */
	private boolean hceReady = false;

	// -------------------------------------------------

	public TransportRouter(Context context) {
		this.context = context;
	}

	// -------------------------------------------------

	public void setListeners(TransportListener listener, TransportEventListener eventListener, ReaderConfig config) {
		this.listener = listener;
		this.eventListener = eventListener;
	}

	// -------------------------------------------------

	public boolean removeService(long readerId, AppIdMode appIdMode, TransportType transport) {

		// Returns false for a transport that is not ready or not known. For BLE, a
		// BleOperationException counts as success and a BleDeviceException as failure. For HCE, an
		// AidException is a failure.
		boolean success = false;
		LibIdMode libIdMode = this.toLibIdMode(appIdMode);

		switch (transport) {
		case BLE: {
			if (!this.bleReady) {
				success = false;
				break;
			}
			try {
				success = this.bleCore.removeService(readerId, libIdMode);
			} catch (BleOperationException e) {
				success = true;
			} catch (BleDeviceException e) {
				success = false;
				break;
			}
			break;
		}
		case HCE: {
			if (!this.hceReady) {
				success = false;
				break;
			}
			try {
				success = this.hceCore.removeService(readerId, libIdMode);
			} catch (AidException e) {
				success = false;
				break;
			}
			break;
		}
		default: {
			success = false;
			break;
		}
		}

		return success;
	}

	// -------------------------------------------------

	public boolean enableService(long readerId, AppIdMode appIdMode, TransportType transport) {

		// Same pattern as removeService, except that for BLE it is a BleLinkException that counts
		// as success.
		boolean success = false;
		LibIdMode libIdMode = this.toLibIdMode(appIdMode);

		switch (transport) {
		case BLE: {
			if (!this.bleReady) {
				success = false;
				break;
			}
			try {
				success = this.bleCore.enableService(readerId, libIdMode);
			} catch (BleLinkException e) {
				success = true;
			} catch (BleDeviceException e) {
				success = false;
				break;
			}
			break;
		}

		case HCE: {
			if (!this.hceReady) {
				success = false;
				break;
			}
			try {
				success = this.hceCore.enableService(readerId, libIdMode);
			} catch (AidException e) {
				success = false;
				break;
			}
			break;
		}
		default: {
			success = false;
			break;
		}
		}

		return success;
	}

	// -------------------------------------------------

	public void start() throws SdkException {

		// The two transports start independently, so a BleDeviceException only leaves BLE not
		// ready and HCE setup still runs. refreshState runs whenever an HceCore was built, even if
		// its start threw.
		try {
			this.bleCore = new BleController(this.context);
			this.bleCore.setListener(this);
			this.bleCore.setMode(BleMode.BleLibModeSlave);

			this.bleReady = true;
		} catch (BleDeviceException e) {
			this.bleReady = false;
		}

		try {
			this.hceCore = new HceCore(this.context);
			this.hceCore.setCallback(this);
			this.hceCore.start();
			this.hceReady = true;
		} catch (AidException e) {
			this.hceReady = false;
		}

		if (this.hceCore != null) {
			this.hceCore.refreshState();
		}
	}

	// -------------------------------------------------

	public void stop() {

		// Each transport is stopped in its own try, with every exception swallowed, so a BLE
		// failure still lets HCE stop.
		try {
			if (this.bleCore != null) {
				this.bleCore.stopService();
			}
		} catch (Exception e) {
		}
		try {
			if (this.hceCore != null) {
				this.hceCore.stop();
				this.hceReady = false;
			}
		} catch (Exception e) {
		}
	}

	// -------------------------------------------------

	public boolean isTransportReady(TransportType transportType) {

		// A transport counts as ready only when both the flag set by start and the transport's own
		// live check agree. UNKNOWN is never ready.
		boolean isReady = false;

		switch (transportType) {
		case UNKNOWN: {
			break;
		}
		case BLE: {
			if (this.bleReady) {
				// The ready flag is checked first, so bleCore.isServiceRunning() is only called once
				// start() has built the controller successfully.
				if (bleCore.isServiceRunning()) {
					isReady = true;
				}
			}
			break;
		}
		case HCE: {
			if (this.hceReady) {
				if (hceCore.isReady()) {
					isReady = true;
				}
			}
			break;
		}
		default: {
			isReady = false;
			break;
		}
		}

		return isReady;
	}

	// -------------------------------------------------

	public boolean addService(long readerId, AppIdMode appIdMode, TransportType transport) {

		// For BLE, a BleConnectException counts as success. There is no default branch, so any
		// other transport leaves the result false.
		boolean success = false;
		LibIdMode libIdMode = this.toLibIdMode(appIdMode);

		switch (transport) {
		case BLE: {
			if (!this.bleReady) {
				success = false;
				break;
			}

			try {
				success = this.bleCore.addService(readerId, libIdMode);
			} catch (BleConnectException e) {
				success = true;
			} catch (BleDeviceException e) {
				success = false;
				break;
			}
			break;
		}

		case HCE: {
			if (!this.hceReady) {
				success = false;
				break;
			}
			try {
				success = hceCore.addService(readerId, libIdMode);
			} catch (AidException e) {
				success = false;
				break;
			}
			break;
		}
		}

		return success;
	}

	// -------------------------------------------------

	public int getRssi() {
		// Calls bleCore directly, so start must have built it first.
		return bleCore.getRssi();
	}

	// -------------------------------------------------

	public boolean setPowerLevel(String powerLevel) {

		// Accepts high, medium, low or ultralow in any letter case. Null or any other text returns
		// false without touching the controller. Example: "Medium" maps to BleLibPowerLevelMedium,
		// and the controller's result is returned.
		BlePowerLevel power = BlePowerLevel.BleLibPowerLevelHigh;
		boolean ok = false;
		if (powerLevel == null) {
			return false;
		}

		if (powerLevel.equalsIgnoreCase("high")) {
			power = BlePowerLevel.BleLibPowerLevelHigh;
			ok = true;
		} else if (powerLevel.equalsIgnoreCase("medium")) {
			power = BlePowerLevel.BleLibPowerLevelMedium;
			ok = true;
		} else if (powerLevel.equalsIgnoreCase("low")) {
			power = BlePowerLevel.BleLibPowerLevelLow;
			ok = true;
		} else if (powerLevel.equalsIgnoreCase("ultralow")) {
			power = BlePowerLevel.BleLibPowerLevelUltraLow;
			ok = true;
		} else {
			ok = false;
		}

		if (ok == true) {
			return bleCore.setPowerLevel(power);
		}

		return false;
	}

	// -------------------------------------------------

	public boolean setTxPower(int power) {

		// Any exception from the controller, including when no controller exists yet, becomes
		// false.
		try {
			bleCore.setTxPower(power);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// -------------------------------------------------

	public boolean setMode(String mode) {

		// Only peripheral and central are accepted, and the match is case-sensitive. mode must not
		// be null. The current controller is released and a new one is built with this router as
		// listener. Peripheral maps to Slave and central to Master.
		if (mode.equals("peripheral") == true || mode.equals("central") == true) {

			try {
				bleCore.release();

				this.bleCore = new BleController(this.context);
				this.bleCore.setListener(this);

				if (mode.equals("peripheral") == true) {
					this.bleCore.setMode(BleMode.BleLibModeSlave);
				} else {
					if (mode.equals("central") == true) {
						this.bleCore.setMode(BleMode.BleLibModeMaster);
					} else {
						return false;
					}
				}
			} catch (BleDeviceException e) {
				return false;
			}

			return true;
		}

		return false;
	}

	// -------------------------------------------------

	public boolean disableService(long readerId, AppIdMode appIdMode, TransportType transport) {

		// For BLE, both BleLinkException and BleOperationException count as success. Any transport
		// other than BLE or HCE leaves the result false.
		boolean success = false;
		LibIdMode libIdMode = this.toLibIdMode(appIdMode);

		switch (transport) {
		case BLE: {
			if (!this.bleReady) {
				success = false;
				break;
			}
			try {
				success = this.bleCore.disableService(readerId, libIdMode);
			} catch (BleLinkException e) {
				success = true;
			} catch (BleOperationException e) {
				success = true;
			} catch (BleDeviceException e) {
				success = false;
				break;
			}
			break;
		}

		case HCE: {
			if (!this.hceReady) {
				success = false;
				break;
			}
			try {
				success = this.hceCore.disableService(readerId, libIdMode);
			} catch (AidException e) {
				success = false;
				break;
			}
			break;
		}
		}

		return success;
	}

	// -------------------------------------------------

	public String getMode() {

		String mode = "Unknown";
		// Maps Master to central and Slave to peripheral, the reverse of setMode. Any other value
		// gives Unknown.
		com.telmerex.mobile.sdk.ble.BleMode bleMode = this.bleCore.getMode();

		switch (bleMode) {
		case BleLibModeMaster: {
			mode = "central";
			break;
		}
		case BleLibModeSlave: {
			mode = "peripheral";
			break;
		}
		default: {
			mode = "Unknown";
			break;
		}
		}

		return mode;
	}

	// -------------------------------------------------

	public String getPowerLevel() {

		String powerLevel = "unknown";

		// Uses the same names as setPowerLevel in reverse. Any exception, such as no controller
		// yet, leaves the result as unknown.
		try {
			BlePowerLevel power = bleCore.getPowerLevel();

			switch (power) {
			case BleLibPowerLevelHigh: {
				powerLevel = "high";
				break;
			}
			case BleLibPowerLevelMedium: {
				powerLevel = "medium";
				break;
			}
			case BleLibPowerLevelLow: {
				powerLevel = "low";
				break;
			}
			case BleLibPowerLevelUltraLow: {
				powerLevel = "ultralow";
				break;
			}
			default: {
				powerLevel = "unknown";
				break;
			}
			}
		} catch (Exception e) {
		}

		return powerLevel;
	}

	// -------------------------------------------------

	public void sendPayload(TransportType transportType, long readerId, AppIdMode appIdMode, UUID uuid, byte[] message) {

		// For HCE, failure is judged only by hceReady, and the payload is passed to hceCore in
		// either case. For BLE, failure is reported when the transport was not ready or when
		// writeData, which writes at offset 0, throws a BleDeviceException. Any other transport
		// type is always reported as failed. The uuid is used only in the failure report.
		boolean isFailure = true;
		LibIdMode libIdMode = this.toLibIdMode(appIdMode);
		
		switch (transportType) {
		case HCE: {
			isFailure = !this.hceReady;
			hceCore.sendPayload(readerId, libIdMode, message);
			break;
		}
		case BLE: {
			boolean notReady = !this.bleReady;
			try {
				bleCore.writeData(readerId, libIdMode, message, 0);
				isFailure = notReady;
			} catch (BleDeviceException e) {
			}
			break;
		}
		default: {
			break;
		}
		}
		if (isFailure == true) {
			eventListener.onSendFailed(readerId, appIdMode, transportType, uuid, message);
		}
	}

	// -------------------------------------------------

	@Override
	public void onReaderDisconnected(LibSource transport, long readerId, LibIdMode libIdMode) {

		TransportType transportType = this.toTransportType(transport);
		AppIdMode appIdMode = this.toAppIdMode(libIdMode);

		listener.onReaderDisconnected(readerId, appIdMode, transportType);
	}

	// -------------------------------------------------

	@Override
	public void onSendFailed(LibSource transport, long readerId, LibIdMode libIdMode, byte[] message, UUID uuid) {

		TransportType transportType = this.toTransportType(transport);
		AppIdMode appIdMode = this.toAppIdMode(libIdMode);

		// ReaderCallback passes message before uuid, and the event listener takes them in the
		// opposite order.
		eventListener.onSendFailed(readerId, appIdMode, transportType, uuid, message);
	}

	// -------------------------------------------------

	@Override
	public void onMessageReceived(LibSource transport, long readerId, LibIdMode libIdMode, byte[] message, UUID uuid) {

		TransportType transportType = this.toTransportType(transport);
		AppIdMode appIdMode = this.toAppIdMode(libIdMode);

		eventListener.onMessageReceived(readerId, appIdMode, transportType, uuid, message);
	}

	// -------------------------------------------------

	@Override
	public void onStateChanged(LibSource transport, LibState state) {

		TransportType transportType = this.toTransportType(transport);
		InterfaceState interfaceState = this.toInterfaceState(state);

		listener.onStateChanged(transportType, interfaceState);
	}

	// -------------------------------------------------

	@Override
	public void onReaderConnected(LibSource transport, long readerId, LibIdMode libIdMode) {

		TransportType transportType = this.toTransportType(transport);
		AppIdMode appIdMode = this.toAppIdMode(libIdMode);

		this.listener.onReaderConnected(readerId, appIdMode, transportType);
	}

	// -------------------------------------------------

	@Override
	public boolean acceptConnection(LibSource transport, long readerId, LibIdMode libIdMode, UUID uuid) {

		TransportType transportType = this.toTransportType(transport);
		AppIdMode appIdMode = this.toAppIdMode(libIdMode);

		// The event listener's answer decides whether the transport accepts the connection.
		return eventListener.acceptConnection(readerId, appIdMode, transportType, uuid);
	}

	// -------------------------------------------------

	@Override
	public void onUuidReceived(LibSource transport, UUID uuid) {

		TransportType transportType = this.toTransportType(transport);
		eventListener.onUuidReceived(transportType, uuid);
	}

	// -------------------------------------------------

	private TransportType toTransportType(LibSource libSource) {

		// Any source other than BLE or HCE maps to UNKNOWN.
		TransportType transportType = TransportType.UNKNOWN;

		switch (libSource) {
		case LibSourceBle: {
			transportType = TransportType.BLE;
			break;
		}

		case LibSourceHce: {
			transportType = TransportType.HCE;
			break;
		}
		default: {
			transportType = TransportType.UNKNOWN;
			break;
		}
		}

		return transportType;
	}

	// -------------------------------------------------

	private InterfaceState toInterfaceState(LibState libState) {

		// Each library state maps one-to-one to the interface state of the same name, and anything
		// else maps to Unknown.
		InterfaceState interfaceState = InterfaceState.InterfaceStateUnknown;

		switch (libState) {

		case LibStateUnknown: {
			interfaceState = InterfaceState.InterfaceStateUnknown;
			break;
		}
		case LibStateInitDone: {
			interfaceState = InterfaceState.InterfaceStateInitDone;
			break;
		}
		case LibStateDisabled: {
			interfaceState = InterfaceState.InterfaceStateDisabled;
			break;
		}
		case LibStateEnabled: {
			interfaceState = InterfaceState.InterfaceStateEnabled;
			break;
		}
		case LibStateConnected: {
			interfaceState = InterfaceState.InterfaceStateConnected;
			break;
		}
		case LibStateDisconnected: {
			interfaceState = InterfaceState.InterfaceStateDisconnected;
			break;
		}
		case LibStateErrorNotSupported: {
			interfaceState = InterfaceState.InterfaceStateErrorNotSupported;
			break;
		}
		case LibStateErrorNotActivated: {
			interfaceState = InterfaceState.InterfaceStateErrorNotActivated;
			break;
		}
		case LibStateErrorGeneral: {
			interfaceState = InterfaceState.InterfaceStateErrorGeneral;
			break;
		}
		default: {
			interfaceState = InterfaceState.InterfaceStateUnknown;
			break;
		}
		}

		return interfaceState;
	}

	// -------------------------------------------------

	private AppIdMode toAppIdMode(LibIdMode libIdMode) {

		AppIdMode appIdMode = AppIdMode.Unknown;

		switch (libIdMode) {
		case ProjectIdMode: {
			appIdMode = AppIdMode.ProjectIdMode;
			break;
		}

		case MobileAppIdMode: {
			appIdMode = AppIdMode.MobileAppIdMode;
			break;
		}
		default: {
			appIdMode = AppIdMode.Unknown;
			break;
		}
		}

		return appIdMode;
	}

	// -------------------------------------------------

	private LibIdMode toLibIdMode(AppIdMode appIdMode) {

		// Unknown, like any other app mode, falls back to MobileAppIdMode, so every transport call
		// carries a concrete id mode. toAppIdMode maps the other way but keeps Unknown.
		LibIdMode libIdMode = LibIdMode.MobileAppIdMode;

		switch (appIdMode) {
		case ProjectIdMode: {
			libIdMode = LibIdMode.ProjectIdMode;
			break;
		}

		case MobileAppIdMode: {
			libIdMode = LibIdMode.MobileAppIdMode;
			break;
		}
		default: {
			libIdMode = LibIdMode.MobileAppIdMode;
			break;
		}
		}

		return libIdMode;
	}
}
