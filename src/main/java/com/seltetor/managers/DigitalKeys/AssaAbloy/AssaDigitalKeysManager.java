package com.seltetor.managers.DigitalKeys.AssaAbloy;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.OpeningResultListener;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton that maps Assa Abloy mobile keys to DigitalKeysMobileKey entries and drives scanning
 * for a lock.
 */
public class AssaDigitalKeysManager extends BaseDigitalKeysManager {

    // Singleton
    private static AssaDigitalKeysManager ourInstance = new AssaDigitalKeysManager();
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;

    public static AssaDigitalKeysManager getInstance() {
        return ourInstance;
    }

    private AssaDigitalKeysManager() {
    }

    public void initializeMobileKeysApi(Context context) {
        // The context is passed as given; start() passes MainActivity's static instance.
        MobileKeys.initialize(context);
        log("Assa Abloy Init Success", "Assa Abloy Init");
    }

    /**
     * The library is initialized only when no shared instance exists yet, using the main activity
     * as the context.
     */
    public void start() {
        // Repeated calls do nothing once the library has a shared instance.
        if (MobileKeys.sharedInstance() == null) {
            initializeMobileKeysApi(MainActivity.mainActivityInstance);
        }
    }

    /**
     * Call after start(). As start() shows, sharedInstance() can be null before initialization.
     */
    public boolean isEndpointSetup() {
        return MobileKeys.sharedInstance().isEndpointSetup();
    }

    /**
     * Fetches the keys of the endpoint.
     */
    public void updateEndpoint(final DigitalKeysCallback callback) {
        // The callback hears exactly once, on completion or on failure.
        MobileKeys.sharedInstance().endpointUpdate(new MobileKeysCallback() {
            public void transactionCompleted() {
                log(String.format("Assa Abloy endpoint updated - Key count: %s", MobileKeys.sharedInstance().listMobileKeys().size()), "Assa Abloy endpointUpdate");
                callback.handleMobileKeysTransactionCompleted();
            }

            public void transactionFailed(Exception e) {
                log("Assa Abloy endpoint update failed - " + e.getMessage(), "Assa Abloy endpointUpdate");
                callback.handleMobileKeysTransactionFailed(e);
            }
        });
    }

    /**
     * When this device is already the key's endpoint, only its keys are fetched; otherwise the
     * endpoint is set up with the key's invitation code at the config's sync URL first.
     */
    public void updateEndpoint(final DigitalKeyCreateResponse digitalKeyCreateResponse, final DigitalKeysCallback callback) {
        String localEndpointId = MobileKeys.sharedInstance().getEndpointId();

        // A null endpoint id, or one that differs from the key's, means this device has not set up
        // this endpoint yet.
        if (localEndpointId != null && localEndpointId.equals(digitalKeyCreateResponse.getEndpointReferenceCode())) {
            updateEndpoint(callback);
        } else {
            // On success the keys are fetched before the callback hears anything. A failed setup
            // goes straight to the failure call, with no fetch.
            MobileKeys.sharedInstance().setupEndpoint(digitalKeyCreateResponse.getInvitationCode(), SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkSyncUrl(), new MobileKeysCallback() {
                public void transactionCompleted() {
                    log("Assa Abloy setupEndpoint Success", "Assa Abloy setupEndpoint");
                    updateEndpoint(callback);
                }

                public void transactionFailed(Exception e) {
                    log("Assa Abloy setupEndpoint Error - " + e.getMessage(), "Assa Abloy setupEndpoint");
                    callback.handleMobileKeysTransactionFailed(e);
                }
            });
        }
    }

    /**
     * The lock that answers reports the unlock result; the scan has no door of its own.
     */
    public void startScanning(DigitalKeysScanningCallback digitalKeysScanningCallback) {
        // Each call replaces the stored callback, so results go to the latest caller.
        _digitalKeysScanningCallback = digitalKeysScanningCallback;
        log("Assa Abloy startScanning", "Assa Abloy startScanning");
        MobileKeys.sharedInstance().startScanning(new OpeningResultListener() {
            public void onOpeningResult(String lockName, boolean accessGranted, String message) {
                log("Opening result, lock: " + lockName + ", granted: " + accessGranted + ", message: " + message, "Assa Abloy openingResult");
                StartScanningStatus status = new StartScanningStatus();
                // The lock's answer carries no message for display. ScanFailed stays false because
                // a lock did answer.
                status.setShowMessage(false);
                status.setDidUnlock(accessGranted);
                status.setDoorName(lockName);
                // The lock's message is kept only on refusal; a granted unlock has a null reason.
                status.setUnlockFailureReason(accessGranted ? null : message);
                _digitalKeysScanningCallback.handleScanningCompleted(status);
            }
        });
    }

    public void stopScanning() {
        MobileKeys.sharedInstance().stopScanning();
    }

    /**
     * One key for each mobile key, sorted by label.
     */
    public List<DigitalKeysMobileKey> listMobileKeys() {
        List<DigitalKeysMobileKey> mobileKeys = new ArrayList<>();
        for (MobileKey mobileKey : MobileKeys.sharedInstance().listMobileKeys()) {
            DigitalKeysMobileKey key = new DigitalKeysMobileKey();

            Calendar startDate = Calendar.getInstance();
            // The library gives the dates as epoch milliseconds, which become Calendars in the
            // device's time zone.
            startDate.setTimeInMillis(mobileKey.getBeginDate());
            key.setBeginDate(startDate);

            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(mobileKey.getEndDate());
            key.setEndDate(endDate);
            key.setKeyId(mobileKey.getIdentifier());
            key.setLabel(mobileKey.getLabel());
            // Key id and external id are the same identifier for this lock system.
            key.setExternalId(mobileKey.getIdentifier());

            mobileKeys.add(key);
        }

        Collections.sort(mobileKeys, new Comparator<DigitalKeysMobileKey>() {
            public int compare(DigitalKeysMobileKey a, DigitalKeysMobileKey b) {
                // String.compareTo is case-sensitive, so "B" sorts before "a". A null label would
                // throw here.
                return a.getLabel().compareTo(b.getLabel());
            }
        });
        return mobileKeys;
    }

    /**
     * The labels are joined with " | " between them, as the Dormakaba manager does. For example,
     * keys A, B and C give "A | B | C"; with no keys the result is "".
     */
    public String getAvailableKeysLabels() {
        List<DigitalKeysMobileKey> keys = listMobileKeys();
        StringBuilder keysLabelText = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            // The separator goes only before the second and later labels.
            if (i > 0) {
                keysLabelText.append(" | ");
            }
            keysLabelText.append(keys.get(i).getLabel());
        }
        return keysLabelText.toString();
    }
}
