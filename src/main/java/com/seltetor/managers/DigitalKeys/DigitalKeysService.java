/*
 * Routes digital key operations to the lock vendor selected in the app configuration (AssaAbloy,
 * Onity or Dormakaba) and relays their results to the caller's callbacks. A single shared instance
 * stores the latest scanning and endpoint callbacks, then passes itself to the vendor managers so
 * it can act on results first. Scan results are timed and logged to the server before forwarding.
 * A completed key transaction triggers a revocation check whose result goes to the stored endpoint
 * callback, so updateEndpoint must have been called beforehand.
 */
package com.seltetor.managers.DigitalKeys;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.AssaAbloy.AssaDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Dormakaba.DormakabaDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyReconcileResponse;
import com.seltetor.models.DigitalKeys.KeyRevokeStatus;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.BaseVO;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DigitalKeysService extends BaseVO implements DigitalKeysScanningCallback, DigitalKeysCallback, UpdateEndpointCallback {
    /**
     * Created eagerly and never replaced, so the stored callbacks are shared by all callers and
     * each new request overwrites the previous one.
     */
    private static DigitalKeysService ourInstance = new DigitalKeysService();

    public static DigitalKeysService getInstance() {
        return ourInstance;
    }
    private MainActivity mainActivity;
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;
    private UpdateEndpointCallback _updateEndpointCallback;
    private long scanStartTime = 0;
    private long scanEndTime = 0;

    private DigitalKeysService() {
    }

    public void start() {
        // An interface type not matched by any case starts nothing.
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                AssaDigitalKeysManager.getInstance().start();
                break;
            case Onity:
                OnityDigitalKeysManager.getInstance().start();
                break;
            case Dormakaba:
                DormakabaDigitalKeysManager.getInstance().start();
                break;
        }
    }

    public boolean isEndpointSetup() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                return AssaDigitalKeysManager.getInstance().isEndpointSetup();
            case Onity:
                return OnityDigitalKeysManager.getInstance().isEndpointSetup();
            case Dormakaba:
                return DormakabaDigitalKeysManager.getInstance().isEndpointSetup();
        }
        // Reached only when the configured type matches no case.
        return false;
    }

    public void updateEndpoint(DigitalKeyCreateResponse createResponse, final UpdateEndpointCallback updateEndpointCallback) {
        // Stored before delegating, because the vendor manager reports back through this service,
        // which forwards to this field.
        this._updateEndpointCallback = updateEndpointCallback;

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                AssaDigitalKeysManager.getInstance().updateEndpoint(createResponse, this);
                break;
            case Onity:
                OnityDigitalKeysManager.getInstance().updateEndpoint(createResponse, this);
                break;
            case Dormakaba:
                DormakabaDigitalKeysManager.getInstance().updateEndpoint(createResponse, this);
                break;
        }

    }

    public void startScanning(DigitalKeysMobileKey digitalKeysMobileKey, final DigitalKeysScanningCallback digitalKeysScanningCallback) {
        // The start time is taken before delegation so saveUnlockAttempt can measure the whole
        // scan.
        scanStartTime = System.nanoTime();
        this._digitalKeysScanningCallback = digitalKeysScanningCallback;
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                // Only Onity receives the selected key; the other vendors scan without it.
                AssaDigitalKeysManager.getInstance().startScanning(this);
                break;
            case Onity:
                OnityDigitalKeysManager.getInstance().startScanning(digitalKeysMobileKey, this);
                break;
            case Dormakaba:
                DormakabaDigitalKeysManager.getInstance().startScanning(this);
                break;
        }
    }

    public void stopScanning() {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                AssaDigitalKeysManager.getInstance().stopScanning();
                break;
            case Onity:
                OnityDigitalKeysManager.getInstance().stopScanning();
                break;
            case Dormakaba:
                DormakabaDigitalKeysManager.getInstance().stopScanning();
                break;
        }
    }

    /**
     * Only Dormakaba uses the reservation data; an unmatched type yields an empty list.
     */
    public List<DigitalKeysMobileKey> listMobileKeys(ReservationLookupData reservationLookupData) {
        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy:
                return AssaDigitalKeysManager.getInstance().listMobileKeys();
            case Onity:
                return OnityDigitalKeysManager.getInstance().listMobileKeys();
            case Dormakaba:
                return DormakabaDigitalKeysManager.getInstance().listMobileKeys(reservationLookupData);
        }
        return new ArrayList<DigitalKeysMobileKey>();
    }

    public void checkRevokedKey(UpdateEndpointCallback updateEndpointCallback) {
        // Defaults to not revoked with an empty message; this is what the callback gets whenever
        // no server answer is available.
        final KeyRevokeStatus response = new KeyRevokeStatus();
        response.setRevoked(false);
        response.setUserMessage("");

        switch (SingleAppConfig.getInstance().getDigitalKeyConfig().DigitalKeyInterfaceType()) {
            case AssaAbloy: {
                final UpdateEndpointCallback callback = updateEndpointCallback;
                final ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                // Without a saved reservation lookup the default status is reported at once and no
                // request is made.
                if (reservationLookupData == null) {
                    callback.handleUpdateEndpointSuccess(response);
                    return;
                }

                // The available key labels are sent as factory identifiers together with the
                // reservation's confirmation number, email and the stored member reference.
                String factoryIdentifiers = AssaDigitalKeysManager.getInstance().getAvailableKeysLabels();
                DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(MainActivity.mainActivityInstance);
                String memberId = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
                digitalKeysAPI.reconcileDigitalKeys(reservationLookupData.getConfirmationNumber(), reservationLookupData.getEmail(), factoryIdentifiers, memberId, new HttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        DigitalKeyReconcileResponse digitalKeyReconcileResponse = (DigitalKeyReconcileResponse) modelResult.getObj();
                        // A null result object leaves the defaults unchanged, but the callback is
                        // still called.
                        if (digitalKeyReconcileResponse != null) {
                            response.setRevoked(digitalKeyReconcileResponse.isRevoked());
                            response.setUserMessage(digitalKeyReconcileResponse.getUserMessage());
                        }
                        callback.handleUpdateEndpointSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        // A failed request also reports the default not-revoked status through the
                        // success method, so callers do not see the failure.
                        callback.handleUpdateEndpointSuccess(response);
                    }
                });
            }
            break;
            case Onity:
                // Onity has no reconcile step here and reports not revoked immediately.
                updateEndpointCallback.handleUpdateEndpointSuccess(response);
                break;
            case Dormakaba:
                final UpdateEndpointCallback callback = updateEndpointCallback;
                final ReservationLookupData reservationLookupData = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                if (reservationLookupData == null) {
                    callback.handleUpdateEndpointSuccess(response);
                    return;
                }

                // Same flow as AssaAbloy, except the key labels are taken for the given
                // reservation.
                String factoryIdentifiers = DormakabaDigitalKeysManager.getInstance().getAvailableKeysLabels(reservationLookupData);
                DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(MainActivity.mainActivityInstance);
                String memberId = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
                digitalKeysAPI.reconcileDigitalKeys(reservationLookupData.getConfirmationNumber(), reservationLookupData.getEmail(), factoryIdentifiers, memberId, new HttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        DigitalKeyReconcileResponse digitalKeyReconcileResponse = (DigitalKeyReconcileResponse) modelResult.getObj();
                        if (digitalKeyReconcileResponse != null) {
                            response.setRevoked(digitalKeyReconcileResponse.isRevoked());
                            response.setUserMessage(digitalKeyReconcileResponse.getUserMessage());
                        }
                        callback.handleUpdateEndpointSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        callback.handleUpdateEndpointSuccess(response);
                    }
                });
                break;
        }
    }

    /**
     * Records the end time and the elapsed whole seconds; TimeUnit.convert truncates, so 2.7e9 ns
     * is sent as 2.
     */
    private void saveUnlockAttempt(StartScanningStatus progress){
        scanEndTime = System.nanoTime();
        // Returns without logging when startScanning has never been called in this process.
        if(scanStartTime == 0) return;

        long time = scanEndTime - scanStartTime;
        long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.NANOSECONDS);
        DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(MainActivity.mainActivityInstance);
        // Both outcomes are ignored; logging the attempt does not affect the result passed to the
        // scanning callback.
        digitalKeysAPI.saveUnlockAttempt(progress, seconds, new HttpCallback() {
            @Override
            public void onFailure(int statusCode, String message) {

            }

            @Override
            public void onSuccess(ModelResult modelResult) {

            }
        });
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        // Passes this service as callback so the revocation status goes through
        // handleUpdateEndpointSuccess to the callback stored by updateEndpoint.
        checkRevokedKey(this);
    }

    @Override
    public void handleMobileKeysTransactionFailed(Exception ex) {
        _updateEndpointCallback.handleMobileKeysTransactionFailed(ex);
    }

    @Override
    public void handleScanningCompleted(StartScanningStatus result) {
        // The attempt is logged before the caller is told, using the same status value.
        saveUnlockAttempt(result);
        _digitalKeysScanningCallback.handleScanningCompleted(result);
    }

    @Override
    public void handleUpdateEndpointSuccess(KeyRevokeStatus result) {
        // Used both for vendor endpoint updates and for checkRevokedKey results that were started
        // with this service as callback.
        _updateEndpointCallback.handleUpdateEndpointSuccess(result);
    }
}
