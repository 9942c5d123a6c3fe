/*
 * Wraps the TRFramework lock SDK as a single shared manager that enrolls the phone, syncs its
 * authorized locks into a list of mobile keys, and scans for a nearby lock to open it. Enrollment
 * through updateEndpoint with a create response either reuses the current authorization or goes
 * through remove authorization, refresh key on the server and set authorization. Both paths finish
 * in updateEndpoint with only a callback, which runs a full sync and merges the authorized devices
 * into _mobileKeys. Scanning keeps the target door, the result callback and a response flag in
 * fields that the discovery delegate, openDevice and the not-found helper all read.
 */
package com.seltetor.managers.DigitalKeys.Onity;

import android.content.Context;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.utc.fs.trframework.TRDevice;
import com.utc.fs.trframework.TRDiscoveryRequest;
import com.utc.fs.trframework.TRError;
import com.utc.fs.trframework.TRFramework;
import com.utc.fs.trframework.TRSyncRequest;
import com.utc.fs.trframework.TRSyncType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Eagerly created singleton; its state lives in instance fields, so every caller shares one key
 * list and one scan at a time.
 */
public class OnityDigitalKeysManager extends BaseDigitalKeysManager {

    // Singleton
    private static OnityDigitalKeysManager ourInstance = new OnityDigitalKeysManager();
    /**
     * Door the current scan must match by external id; null lets the first nearby device be
     * opened, and it also supplies the label used in failure messages.
     */
    private DigitalKeysMobileKey _door;
    /**
     * Receives the scan result; each startScanning call replaces it, so results from an older scan
     * still in flight go to the newest caller.
     */
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;
    /**
     * Grows across syncs and is never cleared here, so it can list keys that a later sync no
     * longer returns; entries are deduplicated by external id, which is the device name.
     */
    private ArrayList<DigitalKeysMobileKey> _mobileKeys = new ArrayList<>();
    /**
     * Set once the first nearby list or discovery error has been handled, so later delegate calls
     * in the same scan report nothing more.
     */
    private boolean _discoveryReturnedResponse;

    public static OnityDigitalKeysManager getInstance() {
        return ourInstance;
    }

    private OnityDigitalKeysManager() {
    }

    public void initializeMobileKeysApi(Context context) {
        // A null TRError means the framework started; the framework code comes from the app's
        // digital key config.
        TRError error = TRFramework.initFramework(context, SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode());
        if (error != null) {
            log("Onity Init Framework Error" + errToString(error), "Onity Init");
        } else {
            log("Onity Init Success", "Onity Init");
        }
    }

    public boolean isEndpointSetup()
    {
        // Reports true in every state; nothing is checked.
        return true;
    }

    public void start() {
        // Check if the framework is initiated
        if (TRFramework.sharedInstance() == null) {
            // Initializes only when the framework has no shared instance, using the main
            // activity's static instance as the context.
            initializeMobileKeysApi(MainActivity.mainActivityInstance);
        }

    }

    /**
     * Fetches the list of doors available in the endpoint
     */
    public void updateEndpoint(final DigitalKeysCallback callback) {
        // A full sync runs asynchronously; the callback is attached before the request is sent so
        // the completion cannot be missed.
        TRSyncRequest request = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
        request.setSyncCompletedCallback(new TRFramework.TRErrorDelegate() {
            public void onComplete(TRError error) {
                if (error == null) {
                    // List the authorized devices
                    log("Onity setupSyncRequest Completed - No Error", "Onity syncCompletedCallback");
                    // Authorized devices are listed only after a successful sync, so the list
                    // reflects the server's current grants.
                    TRFramework.sharedInstance().listAuthorizedDevices(new TRFramework.TRDeviceListDelegate() {
                        public void onComplete(ArrayList<TRDevice> devices, TRError error) {
                            // Collects name and RSSI per device only for the log line written
                            // after sorting.
                            String deviceNames = "";
                            if (error != null) {
                                log("Onity Unable to fetch authorized devices - " + errToString(error), "Onity listAuthorizedDevicesCompleted");
                            } else {
                                log("Onity authorized devices - Device count: " + devices.size(), "Onity listAuthorizedDevicesCompleted");
                                for (TRDevice device : devices) {
                                    deviceNames += String.format("DeviceName: %s LastRSSIValue: %s ~ ", device.getDeviceName(), device.getLastRssiValue());
                                    // Check if new device
                                    boolean newDevice = true;
                                    // Linear match on device name against existing keys; with n
                                    // keys and m devices this costs n times m comparisons.
                                    for (DigitalKeysMobileKey key : _mobileKeys) {
                                        if (key.getExternalId().compareTo(device.getDeviceName()) == 0) {
                                            newDevice = false;
                                            break;
                                        }
                                    }

                                    // Only unseen devices are added; an existing key keeps the
                                    // dates and label it had when first added.
                                    if (newDevice) {
                                        DigitalKeysMobileKey key = new DigitalKeysMobileKey();

                                        Calendar startDate = Calendar.getInstance();
                                        // Access start and end are epoch milliseconds from the
                                        // device, each wrapped in a fresh Calendar.
                                        startDate.setTimeInMillis(device.getAccessStartDate());
                                        key.setBeginDate(startDate);

                                        Calendar endDate = Calendar.getInstance();
                                        endDate.setTimeInMillis(device.getAccessEndDate());
                                        key.setEndDate(endDate);
                                        key.setKeyId(device.getSerialNumber());
                                        // The description is preferred for display, and the device
                                        // name is the fallback when it is empty.
                                        key.setLabel(StringUtils.isEmpty(device.getDeviceDescription()) ? device.getDeviceName() : device.getDeviceDescription());
                                        key.setExternalId(device.getDeviceName());

                                        _mobileKeys.add(key);
                                    }
                                }
                            }

                            // Sorts by label even when listing failed, so the existing keys stay
                            // ordered; the completion callback below also fires in that failure
                            // case.
                            Collections.sort(_mobileKeys, new Comparator<DigitalKeysMobileKey>() {
                                public int compare(DigitalKeysMobileKey a, DigitalKeysMobileKey b) {
                                    return a.getLabel().compareTo(b.getLabel());
                                }
                            });

                            log(String.format("Onity authorized devices - Displayed device count: %s", _mobileKeys.size()), "Android Onity handleSyncCompleted");
                            log(String.format("Onity authorized devices devices: %s", deviceNames), "Android Onity handleSyncCompleted");

                            //Report sync done
                            callback.handleMobileKeysTransactionCompleted();
                        }
                    });
                } else {
                    // A sync error goes to the failure callback, and the device list is not
                    // touched.
                    log("Onity setupSyncRequest Completed - " + errToString(error), "Onity syncCompletedCallback");
                    // Report the error
                    callback.handleMobileKeysTransactionFailed(new Exception(error.getErrorMessage()));
                }
            }
        });

        // Starts the sync; everything above runs later, inside the completion delegate.
        TRFramework.sharedInstance().requestSyncWithServer(request);
    }

    /**
     * Uses inviteCode, Sync Url, and PIN to generate keys and populate doors
     */
    public void updateEndpoint(final DigitalKeyCreateResponse digitalKeyCreateResponse, final DigitalKeysCallback callback) {
        // The local serial number and the saved invite code are compared with the server response
        // to decide whether this device already holds the key.
        String localEndpointId = TRFramework.sharedInstance().getLocalDeviceSerialNumber();
        String localInviteCode = Utils.getDigitalKeyInviteCode(MainActivity.mainActivityInstance);

        // True only when both values are present and both match; if either is null, the full
        // re-enrollment path runs.
        final boolean setAuth = localEndpointId != null && localEndpointId.equals(digitalKeyCreateResponse.getEndpointReferenceCode()) && localInviteCode != null && localInviteCode.equals(digitalKeyCreateResponse.getInvitationCode());

        // If the existing key already belongs to this device, we just need to sync endpoint
        if (SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing() &&
                digitalKeyCreateResponse.getHasExistingKey() && setAuth) {
            // Key sharing is on, the server has an existing key, and it belongs to this device, so
            // only a sync is needed.
            updateEndpoint(callback);
        } else {
            // OtherWise we need to:
            // 1. Reset authorizations
            // 2. Refresh the digital key
            // 3. Set authorization
            // 4. Sync endpoint
            if (!StringUtils.isEmpty(localEndpointId)) {
                // Clears old authorizations first; whether removal succeeds or fails, the flow
                // continues to the key refresh.
                TRFramework.sharedInstance().removeAuthorizations(new TRFramework.TRErrorDelegate() {
                    @Override
                    public void onComplete(TRError trError) {
                        if (trError != null) {
                            log("Onity Unable to remove authorization - " + errToString(trError), "Onity removeAuthorization");
                        } else {
                            log("Onity Authorization has been removed", "Onity removeAuthorization");
                        }
                        // Asks the server for a fresh key by confirmation number and email; the
                        // resulting invite code replaces the one in the original response.
                        new DigitalKeysAPI(MainActivity.mainActivityInstance).refreshDigitalKey(digitalKeyCreateResponse.getConfirmationNumber(), null, digitalKeyCreateResponse.getEmail(), new HttpCallback() {
                            @Override
                            public void onSuccess(ModelResult modelResult) {
                                log("Onity refreshDigitalKey", "Onity refreshDigitalKey");
                                // The result object is cast to the create response type, and the
                                // new invite code drives authorization and then the sync.
                                DigitalKeyCreateResponse digitalKey = (DigitalKeyCreateResponse) modelResult.getObj();
                                setAuthorization(digitalKey.getInvitationCode(), callback);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorMessage) {
                                log("Onity refreshDigitalKey - " + errorMessage, "Onity refreshDigitalKey");
                                // A server refresh failure ends the flow here, and no
                                // authorization or sync is attempted.
                                callback.handleMobileKeysTransactionFailed(new Exception(errorMessage));
                            }
                        });
                    }
                });
            } else {
                // No endpoint, just set authorization
                setAuthorization(digitalKeyCreateResponse.getInvitationCode(), callback);
            }
        }
    }

    private void setAuthorization(final String inviteCode, final DigitalKeysCallback callback) {
        // Authorizes with the invite code, the sync URL from config and the same fixed PIN string
        // that openDevice later receives.
        TRFramework.sharedInstance().setAuthorizationCode(inviteCode, SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkSyncUrl(), "1234", new TRFramework.TRErrorDelegate() {
            public void onComplete(TRError error) {
                if (error == null) {
                    // The invite code is saved only on success; a later updateEndpoint call
                    // compares it with the server's invitation code.
                    Utils.saveDigitalKeyInviteCode(MainActivity.mainActivityInstance, inviteCode);
                    log("Onity setAuthorizationCode Success - SyncUrl: " + TRFramework.sharedInstance().getSyncUrl(), "Onity setAuthorizationCode");

                } else {
                    // On either outcome the method goes on to a full sync, so the callback is
                    // always answered through updateEndpoint.
                    log("Onity setAuthorizationCode Error" + errToString(error) + " - SyncUrl: " + TRFramework.sharedInstance().getSyncUrl(), "Onity setAuthorizationCode");
                }

                //Finally, update endpoint setup
                updateEndpoint(callback);
            }
        });
    }

    /**
     * Stores the door and callback before discovery starts, because the delegate methods read them
     * from fields and not from parameters.
     */
    public void startScanning(final DigitalKeysMobileKey door, DigitalKeysScanningCallback digitalKeysScanningCallback) {
        _digitalKeysScanningCallback = digitalKeysScanningCallback;
        _door = door;
        // Reset here so the new scan can report its first result.
        _discoveryReturnedResponse = false;
        log("Onity startScanning", "Onity startScanning");
        TRDiscoveryRequest request = TRDiscoveryRequest.discoveryRequest();
        request.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            public void discoveryStarted() {
                log("Onity discoveryStarted", "Onity discovery callbacks");
            }

            // If no nearby list or error was handled before discovery ended, the user is told the
            // door was not found.
            public void discoveryEnded() {
                // When the iteration of nearby devices is completely finished,
                // it means that a door was not found nearby
                if (!_discoveryReturnedResponse) {
                    returnDoorNotFoundScanningStatusCallback();
                }

                log("Onity discoveryEnded", "Onity discovery callbacks");
            }

            // Only the first nearby list is handled; later updates in the same scan are ignored
            // even if the door appears later.
            public void nearbyDevicesChanged(ArrayList<TRDevice> nearbyDevices) {
                // Only the first reported list of nearby devices is handled
                if (_discoveryReturnedResponse)
                    return;

                _discoveryReturnedResponse = true;

                log("Onity nearbyDevicesChangedCallback. Number of devices:" + nearbyDevices.size(), "Onity discovery callbacks");
                if (nearbyDevices.size() > 0) {
                    // With no target door, the first reported device is the one opened.
                    TRDevice device = nearbyDevices.get(0);

                    if (_door != null) //check for specific door
                    {
                        // Every match overwrites the choice, so if names repeat the last matching
                        // device wins.
                        for (TRDevice nearbyDevice : nearbyDevices) {
                            if (_door.getExternalId().compareTo(nearbyDevice.getDeviceName()) == 0)
                                device = nearbyDevice;
                        }
                        // Still unmatched after the loop, so the fallback first device is the
                        // wrong door and is not opened.
                        if (_door.getExternalId().compareTo(device.getDeviceName()) != 0) {
                            log(String.format("Onity didn't match, %s", device.getDeviceName()) + nearbyDevices.size(), "Onity discovery callbacks");
                            returnDoorNotFoundScanningStatusCallback();
                            return;
                        }
                    }

                    // Opening stops discovery first; the result arrives through the open delegate,
                    // not through this method.
                    openDevice(device, "1234");
                } else {
                    returnDoorNotFoundScanningStatusCallback();
                }
            }


            // An error after a handled response is ignored, so the callback receives one outcome
            // per scan.
            public void discoveryError(boolean didTimeout, TRError error) {
                // Report the error only if no response was returned yet
                if (_discoveryReturnedResponse)
                    return;

                _discoveryReturnedResponse = true;

                log("Onity discovery error - " + errToString(error), "Onity discovery callbacks");

                // The error text is passed in both message positions, and the door label is empty
                // when no door was targeted.
                _digitalKeysScanningCallback.handleScanningCompleted(new StartScanningStatus(
                        true,
                        true,
                        errToString(error),
                        false,
                        (_door == null ? "" : _door.getLabel()),
                        errToString(error)
                ));
            }
        });

        TRFramework.sharedInstance().startDiscovery(request);
    }

    /**
     * Builds the not-found status with a rescan prompt naming the target door, or a blank name
     * when any door was allowed.
     */
    private void returnDoorNotFoundScanningStatusCallback() {
        _digitalKeysScanningCallback.handleScanningCompleted(new StartScanningStatus(
                true,
                true,
                String.format("We could not find door %s. Please position the phone close to the door lock and hit rescan.", (_door == null ? "" : _door.getLabel())),
                false,
                (_door == null ? "" : _door.getLabel()),
                "Door Not Found"));
    }

    private void openDevice(TRDevice device, String pin) {
        // Stops an active discovery before the open request so no further nearby-device callbacks
        // arrive during the unlock.
        if (TRFramework.sharedInstance().getActiveDiscovery() != null) {
            TRFramework.sharedInstance().stopDiscovery();
        }

        log("Onity openDevice start", "Onity openDevice");
        TRFramework.sharedInstance().requestOpen(device, pin, new TRFramework.TRDeviceActionDelegate() {
            // Reports unlock success and the error text, which is empty when trError is null,
            // through the same scanning callback used for discovery results.
            public void onComplete(TRDevice trDevice, boolean isSuccess, TRError trError) {
                log("Open door finished, success: " + isSuccess + ", error: " + errToString(trError), "Onity openDevice");
                StartScanningStatus status = new StartScanningStatus();
                status.setShowMessage(false);
                status.setDidUnlock(isSuccess);
                // Prefers the lock's description over its name, matching how key labels are built
                // during sync.
                status.setDoorName(StringUtils.isEmpty(trDevice.getDeviceDescription()) ? trDevice.getDeviceName() : trDevice.getDeviceDescription());
                status.setUnlockFailureReason(errToString(trError));
                _digitalKeysScanningCallback.handleScanningCompleted(status);
            }
        });


    }

    /**
     * Stops only an active discovery; an open request already sent still completes and calls the
     * stored callback.
     */
    public void stopScanning() {
        if (TRFramework.sharedInstance().getActiveDiscovery() != null) {
            TRFramework.sharedInstance().stopDiscovery();
        }
    }

    /**
     * Returns the live field, so callers see later sync additions and their changes affect this
     * manager's list.
     */
    public List<DigitalKeysMobileKey> listMobileKeys() {
        return _mobileKeys;
    }

    /**
     * Turns a null error into an empty string, which lets log lines and unlock statuses include it
     * without null checks.
     */
    private String errToString(TRError error) {
        return error == null ? "" : error.toString();
    }
}
