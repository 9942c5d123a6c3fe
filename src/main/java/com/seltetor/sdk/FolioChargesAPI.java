/*
 * Fetches a reservation's folio with a GET, passing its confirmation number and last name as
 * parameters. Gson parses the answer into one FolioChargesResult, delivered through getObj.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.FolioChargesResult;

/**
 * The charges and payments on a reservation's folio.
 */
public class FolioChargesAPI extends BaseAPI {

    public FolioChargesAPI(Context context) {
        super(context);
    }

    public void getFolioCharges(String confirmationNumber, String lastName, HttpCallback callback) {
        client.get(url("FolioCharges"), params("ConfirmationNumber", confirmationNumber, "LastName", lastName),
                objectAnswer(callback, FolioChargesResult.class));
    }
}
