package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.ReservationDetail;

/**
 * Finds a reservation by last name and confirmation number; an unknown one answers an error whose
 * body is a UserMessage.
 */
public class ReservationsAPI extends BaseAPI {

    public ReservationsAPI(Context context) {
        super(context);
    }

    public void reservationRetrieval(String lastName, String confirmationNumber, String memberReference, HttpCallback callback) {
        // Not cached; a null memberReference is sent as empty text.
        client.get(url("Reservations/Retrieve"),
                params("LastName", lastName, "ConfirmationNumber", confirmationNumber, "MemberReference", memberReference),
                objectAnswer(callback, ReservationDetail.class));
    }
}
