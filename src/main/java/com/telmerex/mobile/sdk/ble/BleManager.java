/*
 * Runs a Bluetooth LE GATT server through a small state machine. Adapter broadcasts, connection
 * events and service events each set the state field and then call processState. processState does
 * the work for that state, may move it one step further, and reports the result to the callback.
 * The constructor builds the adapter wrapper, connection holder, GATT server and state controller,
 * shares the adapter and holder among them, and registers for adapter state broadcasts. A mode
 * asked for through setMode waits in pendingMode until the adapter is seen turning on. shutdown
 * forces the Reset state, and after it returns adapter broadcasts no longer reach this object.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements BleEventListener and is handed to the GATT server as its event sink, so server events
 * come back here to rerun processState or to be forwarded to BleCallback.
 */
final class BleManager implements BleEventListener {

	private Context context;
	private BluetoothManager bluetoothManager;
	private BleAdapter adapter;
	private BleConnectionHolder connectionHolder;
	private BleGattServer gattServer;
	private BleCallback callback;

	/**
	 * Read once in the constructor from the package manager, and isLeSupported can override it.
	 */
	private boolean leSupported;
	private BleState state;
	/**
	 * Last adapter state that updateAdapterState saw. It starts as Unknown, so the first reading
	 * that differs counts as a change.
	 */
	private BleAdapterState adapterState;
	/**
	 * Null until setMode is called, and it is applied only when the adapter is found On.
	 */
	private BleMode pendingMode;
	/**
	 * The mode in effect. It starts as Master and changes only when a pending mode passes
	 * isModeSupported.
	 */
	private BleMode mode;
	private BlePowerLevel powerLevel;
	/**
	 * Empty until setServiceUuid runs, and after that it holds exactly one UUID, because
	 * setServiceUuid clears the list before adding. It is the list passed to startOperation.
	 */
	private ArrayList<UUID> serviceUuids;
	private BleStateController stateController;

	// ------------------------------------------------------------

	public BleManager(Context context, BleCallback callback) throws BleManagerException {

		this.context = context;
		if (this.context == null) {
			throw new BleManagerException("Context not valid");
		}

		this.serviceUuids = new ArrayList<UUID>(1);

		// getSystemService returns null when the device has no Bluetooth service, and that case is
		// turned into an exception here.
		this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (this.bluetoothManager == null) {
			throw new BleManagerException("No Bluetooth Support found");
		}

		this.adapter = new BleAdapter(this.bluetoothManager);
		if (this.adapter == null) {
			throw new BleManagerException("No Bluetooth Support found");
		}

		this.connectionHolder = new BleConnectionHolder();
		if (this.connectionHolder == null) {
			throw new BleManagerException("Could not create device manager");
		}

		this.gattServer = new BleGattServer(context, this.bluetoothManager, this.adapter, this.connectionHolder, this);
		if (this.gattServer == null) {
			throw new BleManagerException("No Gatt Server found");
		}

		this.callback = callback;
		if (this.callback == null) {
			throw new BleManagerException("Callback Object is not valid");
		}

		this.mode = BleMode.BleLibModeMaster;
		this.powerLevel = BlePowerLevel.BleLibPowerLevelHigh;
		this.state = BleState.BleStateWaitForRadio;
		this.adapterState = BleAdapterState.BleAdapterStateUnknown;

		this.leSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		// The controller gets the initial mode and power level here. Later mode changes reach it
		// only through the setMode call in updateAdapterState.
		this.stateController = new BleStateController(this, this.connectionHolder, this.adapter, this.gattServer,
				this.mode, this.powerLevel);

		// The receiver is registered last, once every field is set, so a constructor that throws
		// leaves no receiver behind.
		this.context.registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	// ------------------------------------------------------------

	private boolean updateAdapterState() {

		// Returns true only when the adapter state differs from the last one recorded, which tells
		// the caller to run processState. When LE is not supported, every change maps to
		// ErrorNotSupported, whatever the new adapter state is.
		BleAdapterState currentState = adapter.getAdapterState();
		if (currentState == adapterState) {
			return false;
		}

		adapterState = currentState;

		if (!this.isLeSupported()) {
			state = BleState.BleStateErrorNotSupported;
			return true;
		}

		switch (currentState) {
		case BleAdapterStateTurningOn: {
			state = BleState.BleStateWaitForRadio;
			break;
		}
		case BleAdapterStateOn: {
			// pendingMode is applied only here, on the transition to On, once setMode has set it.
			// If the mode is not supported, the current mode is kept silently and no applyMode is
			// sent.
			if (pendingMode != null && mode != pendingMode) {
				if (isModeSupported(pendingMode)) {
					mode = pendingMode;
					stateController.setMode(mode);
					gattServer.setMode(mode);
					if (callback != null) {
						callback.applyMode(mode);
					}
				}
			}
			state = BleState.BleStateBleAdapterReady;
			break;
		}
		case BleAdapterStateTurningOff: {
			state = BleState.BleStateTurningOff;
			break;
		}
		// If the adapter reaches Off without passing through TurningOff, the state becomes
		// TurningOffForced, and processState then closes the server and sets ErrorNotActivated. If
		// it reaches Off after TurningOff, the state goes straight to ErrorNotActivated.
		case BleAdapterStateOff: {
			if (state != BleState.BleStateTurningOff) {
				state = BleState.BleStateTurningOffForced;
			} else {
				if (state == BleState.BleStateTurningOffForced) {
					return true;
				}
				state = BleState.BleStateErrorNotActivated;
			}
			break;
		}
		// Unknown leaves the state as it was but still returns true, so processState runs again
		// for the current state.
		case BleAdapterStateUnknown:
		default: {
			break;
		}
		}

		return true;
	}

	// ------------------------------------------------------------

	private void handleDisabled() throws BleManagerException {
		// Moves to Disabled only when no service is left enabled. The Disabled step in
		// processState then pauses the state controller.
		if (gattServer.hasEnabledServices() == false) {
			state = BleState.BleStateDisabled;
			processState();
		}
	}

	// ------------------------------------------------------------

	private void enablePendingServicesAndAdvertise() throws BleManagerException {

		// Called from onServiceAdded. It enables whatever services the GATT server holds as
		// pending, then starts the controller with serviceUuids if at least one service is now
		// enabled.
		gattServer.enablePendingServices();

		if (gattServer.hasEnabledServices() == true) {
			stateController.startOperation(serviceUuids);
		}
	}

	// ------------------------------------------------------------

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if (action != null) {
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					if (updateAdapterState() == true) {
						try {
							processState();
						} catch (BleManagerException e) {
							setStateQuietly(BleState.BleStateErrorGeneral);
						}
					}
				}
			}
		}
	};

	// ------------------------------------------------------------

	private void processState() throws BleManagerException {

		// Runs the side effects of the current state and moves forward at most one step through
		// nextState. It reports the resulting state to the callback, and for Disconnected or Idle
		// it may restart operation. Example: when the adapter turns on, BleAdapterReady opens the
		// server, the state becomes InitDone and the callback sees InitDone. The step from
		// InitDone to Idle needs another call, such as through setState. Unknown here marks that
		// there is no transition.
		BleState nextState = BleState.BleStateUnknown;

		try {

			switch (state) {

			case BleStateDisabled: {
				stateController.pauseOperation();
				break;
			}

			// The state stays Connected, and the callback is told about it.
			case BleStateConnected: {
				stateController.onConnected();
				gattServer.clearCurrentState();
				break;
			}

			case BleStateBleAdapterReady: {
				gattServer.openGattServer();
				nextState = BleState.BleStateInitDone;
				break;
			}
			case BleStateInitDone: {
				nextState = BleState.BleStateIdle;
				break;
			}

			case BleStateTurningOff: {

				// Unlike the forced case, a BleException here ends the remaining teardown steps
				// and is rethrown wrapped by the outer catch.
				gattServer.setServicesNotReady();
				stateController.stopOperation();
				stateController.releaseResources();
				gattServer.closeGattServer();
				break;
			}

			case BleStateTurningOffForced: {
				// The adapter went off without TurningOff first. Errors from stopping are ignored,
				// the server is closed in every case, and the state is set directly rather than
				// through nextState, so the callback reports ErrorNotActivated.
				try {
					gattServer.setServicesNotReady();
					stateController.stopOperation();
				} catch (BleException e) {
				} finally {
					gattServer.closeGattServer();
				}
				state = BleState.BleStateErrorNotActivated;
				break;
			}

			case BleStateReset: {
				// Set by shutdown. Services are removed and resources released with errors
				// ignored, and the callback then sees WaitForRadio.
				try {
					gattServer.removeAllServices();
					stateController.stopOperation();
					stateController.releaseResources();
					gattServer.closeGattServer();
				} catch (BleException e) {
				} finally {
					gattServer.closeGattServer();
				}
				nextState = BleState.BleStateWaitForRadio;
				break;
			}

			default: {
				break;
			}

			}

			if (nextState != BleState.BleStateUnknown) {
				// State should be changed due to state machine
				state = nextState;
			}

			// State in callback can be changed by state machine
			if (callback != null) {
				callback.onStateChanged(state);
			}

			// Disconnected is reported to the callback first and then collapsed to Idle, so the
			// check below can restart operation.
			if (state == BleState.BleStateDisconnected) {
				state = BleState.BleStateIdle;
			}

			if (state == BleState.BleStateIdle) {
				// With no enabled service, Idle leaves the state controller as it is.
				if (hasEnabledServices() == true) {
					stateController.startOperation(serviceUuids);
				}
			}

		} catch (BleException e) {
			throw new BleManagerException(e);
		} catch (BleCharacteristicException e) {
			throw new BleManagerException(e);
		} catch (BleWriteException e) {
			throw new BleManagerException(e);
		} catch (Exception e) {
			// This also catches any other exception, so callers only ever see BleManagerException.
			throw new BleManagerException(e);
		}
	}

	// ------------------------------------------------------------

	public UUID getDeviceUuid() {
		return gattServer.getDeviceUuid();
	}

	// ------------------------------------------------------------

	public BlePowerLevel getPowerLevel() {
		return stateController.getPowerLevel();
	}

	// ------------------------------------------------------------

	public int getConnectionCount() {
		return stateController.getConnectionCount();
	}

	// ------------------------------------------------------------

	public List<BleScanResult> getServices() {
		return gattServer.getServices();
	}

	// ------------------------------------------------------------

	static {
		// Runs once when the class is loaded, before any instance is built.
		BleLibrary.init();
	}

	// ------------------------------------------------------------

	protected BleState getState() throws BleManagerException {
		return state;
	}

	// ------------------------------------------------------------

	public boolean isAdapterOn() {
		return adapter.getAdapterState() == BleAdapterState.BleAdapterStateOn;
	}

	// ------------------------------------------------------------

	public boolean hasEnabledServices() {
		return gattServer.hasEnabledServices();
	}

	// ------------------------------------------------------------

	public boolean isLeSupported() {
		// A forced-support flag overrides the feature value read at construction.
		if (BleSupport.isSupportForced() == true) {
			return true;
		}
		return this.leSupported;
	}

	// ------------------------------------------------------------

	public void shutdown() throws BleManagerException {

		// Reset is processed before the receiver is removed.
		this.state = BleState.BleStateReset;
		this.processState();
		this.context.unregisterReceiver(this.stateReceiver);
	}

	// ------------------------------------------------------------

	public void removeAllServices() {
		gattServer.removeAllServices();
	}

	// ------------------------------------------------------------

	public void setMode(BleMode mode) throws BleManagerException {

		// The request is stored and the adapter is checked at once. Example: if the adapter is On
		// and was already recorded as On, updateAdapterState returns false, so the new mode waits
		// for the next transition to On.
		pendingMode = mode;

		if (updateAdapterState() == true) {
			processState();
		}
	}

	// ------------------------------------------------------------

	public BleMode getMode() {
		return mode;
	}

	// ------------------------------------------------------------

	public void removeService(UUID uuid) throws BleManagerException {

		gattServer.removeService(uuid);
	}

	// ------------------------------------------------------------

	public void setServiceUuid(UUID serviceUuid) throws BleManagerException {

		if (serviceUuid == null) {
			throw new BleManagerException("Scanning or Adv data must not be null");
		}

		// Replaces the UUID rather than adding to the list, so the next startOperation uses only
		// the latest one.
		this.serviceUuids.clear();
		this.serviceUuids.add(serviceUuid);
	}

	// ------------------------------------------------------------

	public boolean enableService(UUID serviceUuid) throws BleManagerException {
		return gattServer.enableService(serviceUuid);
	}

	// ------------------------------------------------------------

	@Override
	public void onConnectionStateChanged(BleConnectionState connectionState) {

		// Any other connection state leaves the state unchanged, but processState still runs for
		// it.
		switch (connectionState) {
		case BleConnectionStateConnected: {
			state = BleState.BleStateConnected;
			break;
		}

		case BleConnectionStateDisconnected: {
			state = BleState.BleStateDisconnected;
			break;
		}

		default: {
			break;
		}

		}
		try {
			processState();
		} catch (BleManagerException e) {
			setStateQuietly(BleState.BleStateErrorGeneral);
		}
	}

	// ------------------------------------------------------------

	@Override
	public void onServiceEnabled(BleScanResult scanResult) {

		// The callback is notified before the Reset check, so it hears about the service even
		// during shutdown.
		if (callback != null) {
			callback.notifyConnected(scanResult);
		}

		if (state == BleState.BleStateReset) {
			return;
		}

		try {
			handleDisabled();
		} catch (BleManagerException e) {
			setStateQuietly(BleState.BleStateErrorGeneral);
		}
	}

	// ------------------------------------------------------------

	@Override
	public void onServiceDisabled(BleScanResult scanResult) {

		if (callback != null) {
			callback.notifyDisconnected(scanResult);
		}

		// With the last enabled service gone, advertising stops (not while shutting down).
		if (state == BleState.BleStateReset) {
			return;
		}

		try {
			handleDisabled();
		} catch (BleManagerException e) {
			setStateQuietly(BleState.BleStateErrorGeneral);
		}
	}

	// ------------------------------------------------------------

	@Override
	public void onServiceAdded(BleScanResult scanResult) {

		try {
			// Each added service triggers an attempt to enable all pending services and start
			// operation.
			enablePendingServicesAndAdvertise();
		} catch (BleManagerException e) {
			setStateQuietly(BleState.BleStateErrorGeneral);
		}
	}

	// ------------------------------------------------------------

	public void setPowerLevel(BlePowerLevel powerLevel) {
		stateController.setPowerLevel(powerLevel);
	}

	// ------------------------------------------------------------

	public void setTxPower(int power) {
		stateController.setTxPower(power);
	}

	// ------------------------------------------------------------

	protected void setState(BleState state) throws BleManagerException {
		this.state = state;
		processState();
	}

	// ------------------------------------------------------------

	private boolean isModeSupported(BleMode mode) {

		// Master needs only an On adapter with LE support. Slave also needs API level 21 or higher
		// and an adapter that reports peripheral support. Any other mode is rejected.
		if (isAdapterOn() == false) {
			return false;
		}
		if (isLeSupported() == false) {
			return false;
		}

		switch (mode) {
		case BleLibModeMaster: {
			break;
		}
		case BleLibModeSlave: {
			if (Build.VERSION.SDK_INT < 21) {
				return false;
			}
			if (adapter.isPeripheralModeSupported() == false) {
				return false;
			}
			break;
		}
		default: {
			return false;
		}
		}
		return true;
	}

	// ------------------------------------------------------------

	protected void setStateQuietly(BleState state) {
		// Used by the callbacks and the receiver, which cannot throw BleManagerException. Errors
		// from this second processState run are dropped.
		this.state = state;
		try {
			processState();
		} catch (BleManagerException e) {
		}
	}

	// ------------------------------------------------------------

	@Override
	public boolean onReadRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset) {

		// With no callback set, every read request is refused.
		if (callback != null) {
			return callback.acceptReadRequest(scanResult, characteristic, deviceId, offset);
		}
		return false;
	}

	// ------------------------------------------------------------

	@Override
	public void onCharacteristicRead(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset) {

		if (callback != null) {
			callback.notifyReadRequest(scanResult, characteristic, deviceId, offset);
		}
	}
	
	// ------------------------------------------------------------

	@Override
	public void onCharacteristicChanged(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset) {

		if (callback != null) {
			callback.notifyWriteRequest(scanResult, characteristic, deviceId, offset);
		}
	}

	// ------------------------------------------------------------

	public void addService(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics, UUID groupUuid)
			throws BleScanException, BleAdvertiseException {
		// The three arguments are wrapped in one BleScanResult before being handed to the server.
		gattServer.addService(new BleScanResult(serviceUuid, characteristics, groupUuid));
	}

	// ------------------------------------------------------------

	public boolean disableService(UUID uuid) throws BleManagerException {
		return gattServer.disableService(uuid);
	}

	// ------------------------------------------------------------

	public void retryEnableServices() throws BleManagerException {
		gattServer.retryEnableServices();
	}

	// ------------------------------------------------------------ 
	
	public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data, int offset) throws BleManagerException {		
		return gattServer.writeCharacteristic(serviceUuid, characteristicUuid, data, offset);
	}

	// ------------------------------------------------------------
}
