package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.MemberConfigResult;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;

/**
 * Member sessions: log in (answering a MemberInfo with its token), validate or end a session by
 * its token, the member's details and the member settings. A refused login answers an error
 * whose body is a MemberInfo with its UserMessage.
 */
public class MembersAPI extends BaseAPI {

    public MembersAPI(Context context) {
        super(context);
    }

    public void login(String email, String password, HttpCallback callback) {
        // Sends Client as empty text and IsMultiApp as "false".
        login(email, password, "", false, callback);
    }

    public void login(String email, String password, String clientName, boolean isMultiApp, HttpCallback callback) {
        // IsMultiApp is sent as "true" or "false"; a null clientName is sent as empty text.
        client.post(url("Members/Login"), params("Email", email, "Password", password, "Client", clientName, "IsMultiApp", isMultiApp),
                objectAnswer(callback, MemberInfo.class));
    }

    public void memberDetails(String memberToken, boolean isMultiApp, HttpCallback callback) {
        client.get(url("Members/Details"), params("MemberToken", memberToken, "IsMultiApp", isMultiApp), objectAnswer(callback, MemberDetail.class));
    }

    public void logout(String memberToken, HttpCallback callback) {
        // A null memberToken is sent as empty text.
        client.post(url("Members/Logout"), params("MemberToken", memberToken), objectAnswer(callback, CallResult.class));
    }

    public void memberValidateLogin(String memberToken, boolean isMultiApp, HttpCallback callback) {
        // Answers a MemberInfo, as login does, so both can be handled the same way.
        client.get(url("Members/ValidateLogin"), params("MemberToken", memberToken, "IsMultiApp", isMultiApp), objectAnswer(callback, MemberInfo.class));
    }

    public void memberConfig(boolean isMultiApp, HttpCallback callback) {
        client.get(url("Members/Config"), params("IsMultiApp", isMultiApp), objectAnswer(callback, MemberConfigResult.class));
    }
}
