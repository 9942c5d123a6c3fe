/*
 * Runs an Android GATT server that hosts a list of services and answers read and write requests
 * from one connected peer. Each service moves through states: Added when listed, Enabling once the
 * platform reports it added, Enabled after enablePendingServices, Disabled when removed, and
 * Enabled_BLE_not_ready when the adapter or server was unavailable. enableService puts a service
 * on the platform server while holding a one-permit semaphore that onServiceAdded releases, and it
 * waits up to one second for that callback. Reads are served in chunks with the listener asked
 * once per read, and writes are committed at once or, for prepared writes, in onExecuteWrite.
 * Methods that take both locks take serverLock before servicesLock.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own platform callback, because openGattServer passes this object, so every request
 * and connection event for the opened server arrives here.
 */
public final class BleGattServer extends BluetoothGattServerCallback {
  private BluetoothGattServer gattServer = null;
  private BluetoothManager bluetoothManager = null;
  private Context context = null;
  private BleAdapter adapter;
  private BleConnectionHolder connectionHolder;
  private BleEventListener callback;
  /**
   * Kept in insertion order with unique UUIDs, as addService enforces; iteration is done under
   * servicesLock.
   */
  private List<BleScanResult> services;
  /**
   * Holds one permit, which is taken for the span from a platform addService call until
   * onServiceAdded and for each removal; a wait for it gives up after 1000 ms.
   */
  private Semaphore operationLock;
  private final Object serviceAddedLock;
  /**
   * Set by onServiceAdded and read by enableService after its wait; it is true only when the added
   * service was found in the list.
   */
  private boolean serviceAdded;
  private final Object serverLock;
  private final Object servicesLock;
  /**
   * Shortcut for findService, and the service named by the last read or write request.
   */
  private BleScanResult currentService;
  /**
   * The characteristic whose chunked read is in progress; a read of any other one restarts the
   * read state.
   */
  private BleCharacteristic currentCharacteristic;
  /**
   * The characteristic named by the last write request; onExecuteWrite needs it non-null to
   * commit.
   */
  private BleCharacteristic pendingCharacteristic;
  // The characteristics a prepared write queue has staged data in, each with its service.
  private final Map<BleCharacteristic, BleScanResult> preparedWrites;
  /**
   * Set together with writePending by the first prepared write chunk; both are cleared when the
   * queue is executed, cancelled or dropped by a plain write.
   */
  private boolean reliableWriteStarted;
  private boolean writePending;
  private boolean readPending;
  /**
   * Offset of the first chunk of the current read, passed to both read listener calls.
   */
  private int readOffset;
  /**
   * The listener's answer to onReadRequest, reused for every later chunk of the same read.
   */
  private boolean readAllowed;
  /**
   * Starts as master; slave mode adds the disconnect and repeated-connect handling in
   * onConnectionStateChange.
   */
  private BleMode mode;
  private BleConnectionState connectionState;
  private HandlerThread handlerThread;
  private Handler handler;

  static {
    BleLibrary.init();
  }

  public BleGattServer(
      Context context,
      BluetoothManager btManager,
      BleAdapter adapter,
      BleConnectionHolder connectionHolder,
      BleEventListener callback) {
    this.gattServer = null;
    this.bluetoothManager = null;
    this.context = context;
    this.bluetoothManager = btManager;
    this.adapter = adapter;
    this.connectionHolder = connectionHolder;
    this.serverLock = new Object();
    this.servicesLock = new Object();
    this.serviceAddedLock = new Object();
    this.callback = callback;
    this.services = Collections.synchronizedList(new ArrayList(50));
    this.currentService = null;
    this.currentCharacteristic = null;
    this.pendingCharacteristic = null;
    this.preparedWrites = new LinkedHashMap<>();
    this.reliableWriteStarted = false;
    this.writePending = false;
    this.readPending = false;
    this.readOffset = 0;
    this.readAllowed = false;
    this.serviceAdded = false;
    this.operationLock = new Semaphore(1);
    this.mode = BleMode.BleLibModeMaster;
    this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
    // The thread is started before the Handler is built, because getLooper returns null for a
    // thread that has not started.
    this.handlerThread = new HandlerThread("com.telmerex.mobile.sdk.plugin.telmerex_reader.ble.ble_lib");
    this.handlerThread.start();
    this.handler = new Handler(this.handlerThread.getLooper());
  }

  private void acquireLock() throws BleException {
    try {
      // A timeout and an interrupt both surface as the same BleException.
      boolean result = this.operationLock.tryAcquire(1000L, TimeUnit.MILLISECONDS);
      if (!result)
        throw new BleException("Error while acquire the lock");
    } catch (InterruptedException e) {
      throw new BleException("Error while acquire the lock");
    }
  }

  private void releaseLock() throws BleException {
    try {
      // Semaphore does not track who acquired, so each release must match an earlier acquire or
      // the count rises above one.
      this.operationLock.release();
    } catch (Exception e) {
      throw new BleException("Error while release the lock");
    }
  }

  /**
   * The holder is cleared only after cancelConnection returned without throwing; a failed cancel
   * leaves the device recorded.
   */
  public void disconnectDevice() throws BleException {
    BleDevice connectedDevice = this.connectionHolder.getConnectedDevice();
    if (this.gattServer == null) {
      throw new BleException("No Valid GATT Server found");
    }
    if (connectedDevice == null) {
      throw new BleException("No Valid device found");
    }
    if (!connectedDevice.isValid()) {
      throw new BleException("No Valid device found");
    }
    try {
      this.gattServer.cancelConnection(connectedDevice.getBluetoothDevice());
    } catch (Exception e) {
      throw new BleException(e);
    }
    this.connectionHolder.clearConnectedDevice();
  }

  /**
   * States are switched under the list lock, but listeners are called only after the lock is let
   * go.
   */
  public void enablePendingServices() throws BleLibException {
    BleEventListener cb = null;
    ArrayList<BleScanResult> pending = new ArrayList<>(10);
    synchronized (this.servicesLock) {
      for (BleScanResult service : this.services) {
        if (service.getState() == BleServiceState.ServiceStateEnabling) {
          service.setState(BleServiceState.ServiceStateEnabled);
          pending.add(service);
        }
      }
    }
    for (BleScanResult service : pending) {
      cb = this.callback;
      if (cb != null) cb.onServiceEnabled(service);
    }
  }

  public UUID getDeviceUuid() {
    return this.connectionHolder.getUuid();
  }

  /**
   * Returns the shared list itself, so later changes here show in the caller's reference.
   */
  public List<BleScanResult> getServices() {
    synchronized (this.servicesLock) {
      return this.services;
    }
  }

  public boolean isAdapterOn() {
    return this.adapter.getAdapterState() == BleAdapterState.BleAdapterStateOn;
  }

  public boolean hasEnabledServices() {
    synchronized (this.servicesLock) {
      for (BleScanResult service : this.services) {
        if (service.getState() == BleServiceState.ServiceStateEnabled) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isGattServerOpen() {
    return this.gattServer != null;
  }

  /**
   * Tries up to five times. Worked: attempts 1 and 2 loop at once; after attempts 3 and 4 it
   * sleeps 100 ms; after attempt 5 the count is 5 and it stops. The sleep also runs when attempt 3
   * or 4 succeeded.
   */
  public void openGattServer() throws BleException {
    int error_count = 0;
    synchronized (this.serverLock) {
      // The state is reset even when the server is already open and the method returns early.
      this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
      if (this.gattServer != null) return;
      try {
        while (this.gattServer == null) {
          this.gattServer = this.bluetoothManager.openGattServer(this.context, this);
          error_count++;
          if (error_count > 4) break;
          if (error_count > 2) {
            try {
              Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
          }
        }
      } catch (Exception e) {
        throw new BleException(e);
      }
      if (this.gattServer == null) throw new BleException("No Gatt Server found");
      // A new server starts with no platform services; the list entries keep their states.
      this.gattServer.clearServices();
    }
  }

  public void removeAllServices() {
    // The server lock is taken before the list lock, in the order enableService takes them.
    synchronized (this.serverLock) {
      synchronized (this.servicesLock) {
        // UUIDs are copied first because removeService removes from this.services, which the loop
        // would otherwise still be iterating.
        ArrayList<UUID> services = new ArrayList<>(this.services.size());
        for (BleScanResult service : this.services) {
          services.add(service.getUuid());
        }
        for (UUID serviceUUID : services) {
          try {
            removeService(serviceUUID);
          } catch (BleLibException e) {
          }
        }
      }
    }
  }

  /**
   * Clears the per-connection read and write state and each characteristic's value; services stay
   * listed with their states, and the platform server is not touched.
   */
  public void reset() {
    this.currentService = null;
    this.currentCharacteristic = null;
    this.pendingCharacteristic = null;
    discardPreparedWrites();
    this.reliableWriteStarted = false;
    this.writePending = false;
    this.readPending = false;
    this.readOffset = 0;
    this.readAllowed = false;
    this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
    synchronized (this.servicesLock) {
      Iterator serviceIterator = this.services.iterator();
      while (serviceIterator.hasNext()) {
        BleScanResult bleScanResult = (BleScanResult) serviceIterator.next();
        Iterator characteristicIterator = bleScanResult.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BleCharacteristic bleCharacteristic = (BleCharacteristic) characteristicIterator.next();
          bleCharacteristic.clear();
        }
      }
    }
  }

  public void setServicesNotReady() throws BleLibException {
    // Waits for an add that holds the permit, and gives back only a permit it took.
    try {
      acquireLock();
      releaseLock();
    } catch (BleException e) {
    }
    synchronized (this.serverLock) {
      synchronized (this.servicesLock) {
        // disableService marks the service Disabled, and it is then marked Enabled_BLE_not_ready
        // so retryEnableServices will add it again. If the permit wait timed out, this runs
        // anyway.
        for (BleScanResult service : this.services) {
          if (service.getState() == BleServiceState.ServiceStateEnabled) {
            disableService(service.getUuid());
            service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
          }
        }
      }
    }
  }

  /**
   * Needs an open server. Only Enabled and Enabling entries are on the platform server, so only
   * those are removed from it; Added and Disabled entries are just dropped from the list.
   */
  public void clearServices() throws BleLibException {
    if (this.gattServer == null) {
      throw new BleException("No Valid GATT Server found");
    }
    ArrayList<BleScanResult> enabled = new ArrayList<>(10);
    synchronized (this.servicesLock) {
      for (BleScanResult service : this.services) {
        if ((service.getState() == BleServiceState.ServiceStateEnabled)
            || (service.getState() == BleServiceState.ServiceStateEnabling)) {
          enabled.add(service);
        }
      }
      this.services.clear();
    }
    // The services are no longer in the list, so they are taken off the server directly.
    for (BleScanResult service : enabled) {
      // The state is set before removal, so the onServiceDisabled listener call inside
      // removeServiceFromGatt sees Disabled.
      service.setState(BleServiceState.ServiceStateDisabled);
      removeServiceFromGatt(service);
    }
  }

  /**
   * Tries the service from the last request before scanning the list.
   */
  private BleScanResult findService(UUID uuid) {
    if (this.currentService != null) {
      if (this.currentService.getUuid().equals(uuid)) return this.currentService;
    }
    return findServiceByUuid(uuid);
  }

  private BleCharacteristic findCharacteristic(BleScanResult service, UUID uuid) {
    Iterator iterator =
        service.getCharacteristics().iterator();
    while (iterator.hasNext()) {
      BleCharacteristic c = (BleCharacteristic) iterator.next();
      if (c.getUuid().equals(uuid)) return c;
    }
    return null;
  }

  /**
   * The cached characteristic is used only while its service still lists it, so a reference left
   * over from another service is not returned.
   */
  private BleCharacteristic findWriteCharacteristic(BleScanResult service, UUID uuid) {
    if ((this.pendingCharacteristic != null)
        && (this.pendingCharacteristic.getUuid().equals(uuid))) {
      if (service.getCharacteristics().contains(this.pendingCharacteristic)) return this.pendingCharacteristic;
    }
    return findCharacteristic(service, uuid);
  }

  private BleCharacteristic findReadCharacteristic(BleScanResult service, UUID uuid) {
    if ((this.currentCharacteristic != null)
        && (this.currentCharacteristic.getUuid().equals(uuid))) {
      if (service.getCharacteristics().contains(this.currentCharacteristic)) return this.currentCharacteristic;
    }
    return findCharacteristic(service, uuid);
  }

  /**
   * An offset equal to the length is accepted and yields the empty tail. Example: length 10 gives
   * offset 10 valid and offset 11 invalid.
   */
  private boolean isOffsetValid(int offset, int valueLength) {
    if (offset > valueLength) return false;
    return true;
  }

  // True while at least 22 more bytes remain after the offset.
  private boolean fitsInPayload(int offset, int valueLength) {
    if (offset + 22 > valueLength) return false;
    return true;
  }

  /**
   * Responds to the recorded connected device; callers have already checked that it equals the
   * requester.
   */
  private void sendSuccessResponse(int requestID, int offset, byte[] value) {
    this.gattServer.sendResponse(
        this.connectionHolder.getConnectedDevice().getBluetoothDevice(), requestID, BluetoothGatt.GATT_SUCCESS, offset, value);
  }

  // Drops the data staged by a prepared write queue that will not be executed.
  private void discardPreparedWrites() {
    for (BleCharacteristic staged : this.preparedWrites.keySet()) staged.discardValue();
    this.preparedWrites.clear();
  }

  /**
   * Drops every read and write state, sends the error code with an empty value, pauses the calling
   * thread for 100 ms, and then cancels the link.
   */
  private void sendErrorAndDisconnect(int requestId, BluetoothDevice device, int error) {
    this.pendingCharacteristic = null;
    discardPreparedWrites();
    this.currentCharacteristic = null;
    this.currentService = null;
    this.reliableWriteStarted = false;
    this.readPending = false;
    this.writePending = false;
    this.readAllowed = false;
    this.readOffset = 0;
    byte[] data = new byte[0];
    this.gattServer.sendResponse(device, requestId, error, 0, data);
    try {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
    }
    this.gattServer.cancelConnection(device);
  }

  @Override
  public void onCharacteristicReadRequest(
      BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
    // As for a write, the first device that reads becomes the connected device.
    if (this.connectionHolder.getConnectedDevice() == null && device != null) {
      this.connectionHolder.setBluetoothDevice(device);
    }
    BleDevice connectedDevice = this.connectionHolder.getConnectedDevice();
    if (connectedDevice == null) return;
    if (device == null) return;
    try {
      // A second device gets InsufficientResources and is disconnected; this also clears the state
      // of any operation the connected device had in progress.
      if (!(connectedDevice.getBluetoothDevice().equals(device)))
        throw new BleException(AttError.AttErrorInsufficientResources);
      BleScanResult service =
          findService(characteristic.getService().getUuid());
      if (service == null) throw new BleException(AttError.AttErrorInvalidHandle);
      if (service.getState() != BleServiceState.ServiceStateEnabled)
        throw new BleException(AttError.AttErrorInvalidHandle);
      BleCharacteristic targetChar =
          findReadCharacteristic(service, characteristic.getUuid());
      if (targetChar == null) throw new BleException(AttError.AttErrorInvalidHandle);
      // A read of another characteristic starts a read of its own.
      if (targetChar != this.currentCharacteristic) this.readPending = false;
      this.currentService = service;
      this.currentCharacteristic = targetChar;
      // Example: a 10-byte value read at offset 11 gets InvalidOffset and a disconnect.
      if (!(isOffsetValid(offset, targetChar.getLength())))
        throw new BleException(AttError.AttErrorInvalidOffset);

      boolean moreToFollow = fitsInPayload(offset, targetChar.getLength());

      // onReadRequest is asked once, on the first chunk. The chunks that follow reuse its answer
      // in readAllowed until the read finishes, is refused or another characteristic is read.
      if (!(this.readPending)) {
        // Only the first chunk records its offset and asks the listener; a missing listener counts
        // as a refusal.
        this.readPending = true;
        this.readOffset = offset;
        if (this.callback != null)
          this.readAllowed =
              this.callback.onReadRequest(service, targetChar, connectedDevice.getIdentifier(), this.readOffset);
        else this.readAllowed = false;
      }

      if (!(this.readAllowed)) {
        // A refused read is answered with success and no value rather than an ATT error, and the
        // read state is reset.
        sendSuccessResponse(requestId, 0, null);
        this.readPending = false;
        this.readAllowed = false;
        this.readOffset = 0;
        return;
      }

      sendSuccessResponse(requestId, offset, targetChar.getValue(offset));

      // Worked for a 30-byte value: offset 0 gives 22 <= 30, so no read callback follows. Offset
      // 22 gives 44 > 30, so onCharacteristicRead is called with readOffset 0 and the state is
      // reset.
      if (!(moreToFollow)) {
        if (this.callback != null)
          this.callback.onCharacteristicRead(service, targetChar, connectedDevice.getIdentifier(), this.readOffset);
        this.readPending = false;
        this.readAllowed = false;
        this.readOffset = 0;
      }
    } catch (BleException e) {
      // Every failure above is answered with its ATT code and ends the connection.
      sendErrorAndDisconnect(requestId, device, e.getAttError().getCode());
    }
  }

  @Override
  public void onCharacteristicWriteRequest(
      BluetoothDevice device,
      int requestId,
      BluetoothGattCharacteristic characteristic,
      boolean preparedWrite,
      boolean responseNeeded,
      int offset,
      byte[] value) {
    if (device == null) return;
    BleCharacteristic targetChar = null;
    if (this.connectionHolder.getConnectedDevice() == null) {
      this.connectionHolder.setBluetoothDevice(device);
    }
    BleDevice connectedDevice = this.connectionHolder.getConnectedDevice();
    if (connectedDevice == null) return;
    try {
      // A second device gets WriteNotPermitted and is disconnected.
      if (!(connectedDevice.getBluetoothDevice().equals(device))) {
        throw new BleException(AttError.AttErrorWriteNotPermitted);
      }
      BleScanResult service =
          findService(characteristic.getService().getUuid());
      if (service == null) throw new BleException(AttError.AttErrorInvalidHandle);
      if (service.getState() != BleServiceState.ServiceStateEnabled)
        throw new BleException(AttError.AttErrorInvalidHandle);
      targetChar =
          findWriteCharacteristic(service, characteristic.getUuid());
      if (targetChar == null) throw new BleException(AttError.AttErrorInvalidHandle);

      this.currentService = service;
      this.pendingCharacteristic = targetChar;

      // A plain write that arrives while a prepared write is pending drops the prepared data.
      if ((!(preparedWrite)) && (this.writePending)) {
        this.reliableWriteStarted = false;
        this.writePending = false;
        discardPreparedWrites();
        targetChar.clear();
      }

      // Only the first prepared chunk of a queue sets the flags; later chunks keep them set.
      if ((preparedWrite) && (!(this.reliableWriteStarted))) {
        this.reliableWriteStarted = true;
        this.writePending = true;
      }

      // Example: with a maximum of 20, six bytes at offset 15 reach 21, so the write is refused
      // with InvalidHandle and the link is dropped.
      boolean out_of_bounds = value.length + offset > targetChar.getMaxLength();

      if (out_of_bounds) throw new BleException(AttError.AttErrorInvalidHandle);

      targetChar.setValue(value, offset);
      // Keyed by characteristic, so repeated chunks to one characteristic keep a single entry, and
      // LinkedHashMap keeps first-write order for commits and listener calls.
      if (preparedWrite) this.preparedWrites.put(targetChar, service);

      // A response is sent whatever responseNeeded says, echoing the offset and value.
      sendSuccessResponse(requestId, offset, value);

      // Only a plain write with no prepared write pending is committed right away. Prepared data
      // is committed in onExecuteWrite, for every characteristic the queue wrote.
      if ((!(preparedWrite)) && (!(this.writePending))) {
        // The listener gets the write's own offset.
        targetChar.commitValue();
        if (this.callback != null)
          this.callback.onCharacteristicChanged(service, targetChar, connectedDevice.getIdentifier(), offset);
      }

    } catch (BleException e) {
      // Uncommitted data of the failing characteristic is dropped; sendErrorAndDisconnect then
      // drops any other staged data.
      if (targetChar != null) targetChar.discardValue();
      sendErrorAndDisconnect(requestId, device, e.getAttError().getCode());
    }
  }

  /**
   * Left empty: descriptor requests and notification results are ignored.
   */
  @Override
  public void onDescriptorReadRequest(
      BluetoothDevice device,
      int requestId,
      int offset,
      BluetoothGattDescriptor descriptor) {}

  @Override
  public void onDescriptorWriteRequest(
      BluetoothDevice device,
      int requestId,
      BluetoothGattDescriptor descriptor,
      boolean preparedWrite,
      boolean responseNeeded,
      int offset,
      byte[] value) {}

  @Override
  public void onNotificationSent(BluetoothDevice device, int status) {}

  @Override
  public void onConnectionStateChange(final BluetoothDevice device, int status, final int newState) {
    // Runs on the handler thread, so connection changes are handled one at a time in arrival
    // order.
    this.handler.post(
        new Runnable() {
          @Override
          public void run() {
            try {

              // In slave mode a disconnect of the recorded device clears it from the holder, and a
              // repeated connect while already connected is ignored.
              if (BleGattServer.this.mode == BleMode.BleLibModeSlave) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                  BleDevice connectedDevice = BleGattServer.this.connectionHolder.getConnectedDevice();
                  if (connectedDevice != null)
                    if (device.equals(connectedDevice.getBluetoothDevice()))
                      BleGattServer.this.connectionHolder.clearConnectedDevice();
                } else if (newState == BluetoothProfile.STATE_CONNECTED)
                  if (BleGattServer.this.connectionState == BleConnectionState.BleConnectionStateConnected)
                    return;
              }

              BleDevice connectedDevice = BleGattServer.this.connectionHolder.getConnectedDevice();
              // While a valid device is recorded, events for any other device are ignored.
              if ((connectedDevice != null) && (connectedDevice.isValid())
                  && !(connectedDevice.getBluetoothDevice().equals(device)))
                return;

              // Connects with a status other than GATT_SUCCESS change nothing and are not reported.
              // A disconnect is one whatever its status, which tells why the link dropped.
              if ((status != BluetoothGatt.GATT_SUCCESS) && (newState != BluetoothProfile.STATE_DISCONNECTED))
                return;
              if (newState == BluetoothProfile.STATE_CONNECTED) {
                BleGattServer.this.connectionState = BleConnectionState.BleConnectionStateConnected;
              } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleGattServer.this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
              }
              if (BleGattServer.this.callback != null) {
                // Any new state other than connected or disconnected leaves connectionState
                // unchanged, so the listener is given the previous state again.
                BleGattServer.this.callback.onConnectionStateChanged(BleGattServer.this.connectionState);
              }
            } catch (Exception e) {
            }
          }
        });
  }

  @Override
  public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
    // A cancelled queue drops its staged data. Every execute request is answered, also one with
    // nothing to commit.
    if (!(execute)) {
      this.writePending = false;
      this.reliableWriteStarted = false;
      discardPreparedWrites();
      this.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
      return;
    }
    // An execute with no prepared write pending is acknowledged and changes nothing.
    if (!(this.writePending)) {
      this.writePending = false;
      this.reliableWriteStarted = false;
      this.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
      return;
    }
    // Reached when the pending characteristic was cleared during a queue, as clearCurrentState
    // does without touching the write flags.
    if (this.pendingCharacteristic == null) {
      this.writePending = false;
      this.reliableWriteStarted = false;
      discardPreparedWrites();
      this.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
      return;
    }
    try {
      BleDevice connectedDevice = this.connectionHolder.getConnectedDevice();
      // All staged values are committed before the response, and listeners are called after it,
      // each with offset 0.
      for (BleCharacteristic staged : this.preparedWrites.keySet()) staged.commitValue();
      sendSuccessResponse(requestId, 0, null);
      if (this.callback != null)
        for (Map.Entry<BleCharacteristic, BleScanResult> staged : this.preparedWrites.entrySet())
          this.callback.onCharacteristicChanged(
              staged.getValue(), staged.getKey(), connectedDevice.getIdentifier(), 0);
    } catch (Exception e) {
    } finally {
      // Runs on every path, so the next queue starts empty; entries are dropped without
      // discardValue because they were committed.
      this.preparedWrites.clear();
      this.writePending = false;
      this.reliableWriteStarted = false;
    }
  }

  @Override
  public void onServiceAdded(int status, BluetoothGattService service) {
    try {
      // Releases the lock taken in addServiceToGatt.
      try {
        // The permit is released before the status check, so a failed add also frees it.
        releaseLock();
      } catch (BleException e) {
      }
      if (status != BluetoothGatt.GATT_SUCCESS) {
        throw new Exception("Service not added: " + status);
      }
      BleScanResult btService = null;
      synchronized (this.servicesLock) {
        btService = findServiceByUuid(service.getUuid());
        if (btService == null) {
          throw new Exception("getService is null");
        }
        // The service becomes Enabling, not Enabled, so requests to it get InvalidHandle until
        // enablePendingServices runs.
        btService.setState(BleServiceState.ServiceStateEnabling);
      }
      // Only an added service that is in the list makes a waiting enableService report success.
      this.serviceAdded = true;
      if (this.callback != null) this.callback.onServiceAdded(btService);
    } catch (Exception e) {
      this.serviceAdded = false;
    }
    // Notifies on both success and failure, so a waiting enableService wakes at once rather than
    // after its full second.
    synchronized (this.serviceAddedLock) {
      serviceAddedLock.notifyAll();
    }
  }

  /**
   * Callers that already hold servicesLock re-enter it here.
   */
  private BleScanResult findServiceByUuid(UUID uuid) {
    synchronized (this.servicesLock) {
      for (BleScanResult service : this.services) {
        if (service.getUuid().equals(uuid)) return service;
      }
    }
    return null;
  }

  /**
   * Returns true only when the platform accepted the add; the permit then stays held until
   * onServiceAdded. Every other outcome gives the permit back here.
   */
  private boolean addServiceToGatt(BleScanResult btService) throws BleException {
    synchronized (this.serverLock) {
      acquireLock();
      try {
        BluetoothGattService btGattService = btService.getGattService();
        if (btGattService == null) {
          throw new BleException("Gatt service is null");
        }
        if (this.gattServer.getServices().contains(btGattService)) {
          releaseLock();
          return false;
        }
        boolean ret = this.gattServer.addService(btGattService);
        if (!(ret)) releaseLock();
        return ret;
      } catch (Exception e) {
        releaseLock();
        throw new BleException(e);
      }
    }
  }

  /**
   * acquireLock sits before the try, so a timed-out acquire does not release a permit it never
   * took; the listener is called while the permit and serverLock are held.
   */
  private boolean removeServiceFromGatt(BleScanResult service) throws BleException {
    synchronized (this.serverLock) {
      boolean ret = false;
      acquireLock();
      try {
        ret = this.gattServer.removeService(service.getGattService());
        if (!(ret)) throw new BleException("Error during Gatt Service removal");
        if (this.callback != null) this.callback.onServiceDisabled(service);
      } catch (Exception e) {
        throw new BleException(e);
      } finally {
        releaseLock();
      }
      return ret;
    }
  }

  public void setMode(BleMode mode) {
    this.mode = mode;
  }

  /**
   * Connects with autoConnect false; the device is recorded only when connect returned true.
   */
  public boolean connectDevice(BleDevice device) throws BleException {
    if (this.gattServer == null) {
      throw new BleException("No Valid GATT Server found");
    }
    if (device == null) {
      throw new BleException("No Valid device found");
    }
    if (!device.isValid()) {
      throw new BleException("No Valid device found");
    }
    boolean ret = false;
    try {
      ret = this.gattServer.connect(device.getBluetoothDevice(), false);
    } catch (Exception e) {
      throw new BleException(e);
    }
    if (!(ret)) {
      throw new BleException("Error while connecting to device.");
    }
    this.connectionHolder.setConnectedDevice(device);
    return ret;
  }

  /**
   * Duplicate UUIDs are rejected; a new entry starts as Added and is not on the platform server
   * until enableService.
   */
  public void addService(BleScanResult service) throws BleScanException {
    synchronized (this.servicesLock) {
      boolean already_added = false;
      Iterator i = this.services.iterator();

      while (i.hasNext())
        if (((BleScanResult) i.next()).getUuid().equals(service.getUuid())) already_added = true;

      if (already_added) throw new BleScanException("Service already found.");

      service.setState(BleServiceState.ServiceStateAdded);
      this.services.add(service);
    }
  }

  public void removeService(UUID uuid) throws BleLibException {
    // The server lock is taken before the list lock, in the order enableService takes them.
    synchronized (this.serverLock) {
      synchronized (this.servicesLock) {
        BleScanResult service = null;
        service = findServiceByUuid(uuid);
        if (service == null) {
          throw new BleCharacteristicException("Service not found");
        }
        // Only an Enabled or Enabling service is on the GATT server, so only those states need
        // removing from the server before the entry is dropped.
        if ((service.getState() == BleServiceState.ServiceStateEnabled)
            || (service.getState() == BleServiceState.ServiceStateEnabling)) {
          disableService(uuid);
        }
        this.services.remove(service);
      }
    }
  }

  /**
   * The state becomes Disabled even when the server is closed, which returns false; an unknown
   * UUID also returns false.
   */
  public boolean disableService(UUID uuid) throws BleLibException {
    synchronized (this.serverLock) {
      boolean ret = true;
      BleScanResult service = null;
      service = findServiceByUuid(uuid);
      if (service == null) return false;
      service.setState(BleServiceState.ServiceStateDisabled);
      if (!(isGattServerOpen())) return false;
      ret = removeServiceFromGatt(service);
      return ret;
    }
  }

  /**
   * Enabling services are rejected. With the adapter off or no server the service is marked
   * Enabled_BLE_not_ready for retryEnableServices. An Enabled service already on the server makes
   * addServiceToGatt return false.
   */
  public boolean enableService(UUID uuid)
      throws BleException, BleCharacteristicException, BleWriteException {
    synchronized (this.serverLock) {
      BleScanResult service = null;
      BleServiceState service_state = null;
      boolean success = false;
      service = findServiceByUuid(uuid);
      if (service == null) {
        throw new BleCharacteristicException("Service " + uuid + "not found");
      }
      service_state = service.getState();
      if ((service_state != BleServiceState.ServiceStateAdded) && (service_state != BleServiceState.ServiceStateDisabled) && (service_state != BleServiceState.ServiceStateEnabled) && (service_state != BleServiceState.ServiceStateEnabled_BLE_not_ready)) {
        throw new BleWriteException("Service in wrong state: " + service_state);
      }
      if (!(isAdapterOn())) {
        service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
        return false;
      }
      if (!(isGattServerOpen())) {
        service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
        return false;
      }
      this.serviceAdded = false;
      if (!(addServiceToGatt(service))) return false;
      try {
        // Waits at most 1000 ms, unless onServiceAdded already set the flag.
        if (!(this.serviceAdded)) synchronized (this.serviceAddedLock) {
          serviceAddedLock.wait(1000L);
        }
      } catch (Exception e) {
        this.serviceAdded = false;
      }
      success = this.serviceAdded;
      // Reset so the next call starts from false.
      this.serviceAdded = false;
      return success;
    }
  }

  public void retryEnableServices() throws BleLibException {
    synchronized (this.serverLock) {
      if (!(isAdapterOn())) {
        return;
      }
      // UUIDs are gathered first; enableService then re-enters serverLock for each one, and an
      // exception from one stops the remaining ones.
      ArrayList<UUID> services = new ArrayList<>(10);
      synchronized (this.servicesLock) {
        for (BleScanResult service : this.services) {
          if (service.getState() == BleServiceState.ServiceStateEnabled_BLE_not_ready) {
            services.add(service.getUuid());
          }
        }
      }
      for (UUID sUUID : services) enableService(sUUID);
    }
  }

  /**
   * Clears only the cached service and characteristics; the read and write flags stay as they are.
   */
  public void clearCurrentState() {
    this.currentCharacteristic = null;
    this.pendingCharacteristic = null;
    this.currentService = null;
  }

  /**
   * Sets and commits the local value without calling any listener; the service must be Enabled,
   * and every call that does not throw returns true.
   */
  public boolean writeCharacteristic(
      UUID serviceUUID, UUID characteristicUUID, byte[] data, int offset)
      throws BleCharacteristicException, BleWriteException, CharacteristicNotFoundException {
    BleCharacteristic characteristic = null;
    BleScanResult service = findServiceByUuid(serviceUUID);
    if (service == null) {
      throw new BleCharacteristicException("Service not found");
    }
    if (service.getState() != BleServiceState.ServiceStateEnabled) {
      throw new BleWriteException("Service in wrong state");
    }
    for (BleCharacteristic c : service.getCharacteristics()) {
      if (c.getUuid().equals(characteristicUUID)) {
        characteristic = c;
        break;
      }
    }
    if (characteristic == null) {
      throw new CharacteristicNotFoundException("Characteristic not found");
    }
    characteristic.setValue(data, offset);
    characteristic.commitValue();
    return true;
  }

  /**
   * Closing resets the connection state and allows openGattServer to open a new server; service
   * states are left unchanged.
   */
  public void closeGattServer() {
    synchronized (this.serverLock) {
      if (this.gattServer == null) return;
      try {
        this.gattServer.close();
      } catch (Exception e) {
      }
      this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
      this.gattServer = null;
    }
  }
}
