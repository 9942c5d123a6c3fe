/*
 * Client of the key backend. Each configuration setter only stores a value. Each request method
 * (registration, unregister, synchronize, file state, file request, device info) starts a call and
 * returns at once. The outcome comes back later through callbacks on the SdkFacade given to
 * setListener. BackendImpl refuses any request until both a listener and a base URL are set.
 */
package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.SendFilter;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.transfer.FileRequest;
import com.telmerex.mobile.sdk.transfer.UseCases;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Client of the key backend. Each request answers later through the facade's callbacks.
 */
public interface Backend {

    /**
     * The facade given here receives every answer, so it must be set before the first request.
     */
    void setListener(SdkFacade listener) throws BackendException;

    void setSdkVersion(String sdkVersion) throws BackendException;

    String getBaseUrl() throws BackendException;

    void setBaseUrl(String baseUrl) throws BackendException;

    void setCertificatePinning(boolean enabled, Certificate[] certificates) throws BackendException;

    void setAccountNumber(String accountNumber) throws BackendException;

    void setDeviceId(String deviceId) throws BackendException;

    /**
     * Starts a registration. In BackendImpl its answer supplies the request id that register()
     * sends next, so this call must come first.
     */
    void startRegistration(long clientId, String deviceName, PushType pushType, String filter,
                           RfInterfaces interfaces, UseCases useCases) throws BackendException;

    /**
     * Completes the registration that startRegistration began, using the code the user entered.
     */
    void register(String registrationCode) throws BackendException;

    void unregister() throws BackendException;

    /**
     * Besides asking for files, this call also carries the LC messages the facade holds for the
     * backend.
     */
    void synchronize(boolean fullSync) throws BackendException;

    void uploadFileState(FileName fileName) throws BackendException;

    void requestFile(FileRequest request) throws BackendException;

    /**
     * requestFile is this call with no filter.
     */
    void requestFileWithFilter(FileRequest request, List<SendFilter> filter) throws BackendException;

    void sendDeviceInfo(DeviceInfo info) throws BackendException;
}
