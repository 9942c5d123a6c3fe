/*
 * Logs a member in by email and password, then loads their details, saves both, and replaces this
 * screen with the multi-property home screen. A single onClick handles the forgot-password, login
 * and register buttons. Login runs two chained calls, login first and then memberDetails, and the
 * login button label shows progress text until a failure or a null login result resets it. The
 * register button and its text are hidden unless the persisted MEMBER_DISPLAY_REGISTRATION flag is
 * true.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

public class MultiLoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String Tag = "Multi Login";
    private EditText email;
    private EditText password;
    private GDTextView emailContainer;
    private ImageButton forgotPwd;
    private Button login, register;
    private GDTextView passwordContainer;
    private GDTextView registerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_login, null);
        findViews(view);

        // When the flag is false, both the register button and its explanatory text are removed
        // from the layout.
        if (Utils.getSharePersistentBoolean(getActivity(), "MEMBER_DISPLAY_REGISTRATION") == false) {
            register.setVisibility(View.GONE);
            registerText.setVisibility(View.GONE);
        }

        // Tapping any empty area of the screen dismisses the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInput(getActivity());
            }
        });
        return view;
    }

    private void findViews(View view) {
        email = view.findViewById(R.id.email);
        password = view.findViewById(R.id.password);

        forgotPwd = view.findViewById(R.id.forgot_pwd);
        forgotPwd.setOnClickListener(this);

        login = view.findViewById(R.id.login);
        login.setOnClickListener(this);
        login.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));

        register = view.findViewById(R.id.login_register);
        register.setTextColor(MultiAppConfig.getInstance().colorForKey("body_links"));
        register.setOnClickListener(this);

        registerText = view.findViewById(R.id.login_register_text);
        registerText.setTextColor(MultiAppConfig.getInstance().colorForKey("body_content"));

        emailContainer = view.findViewById(R.id.email_container);
        emailContainer.setTextColor(MultiAppConfig.getInstance().colorForKey("secondary_button_text"));
        emailContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("secondary_button_background"));

        passwordContainer = view.findViewById(R.id.password_container);
        passwordContainer.setTextColor(MultiAppConfig.getInstance().colorForKey("secondary_button_text"));
        passwordContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("secondary_button_background"));
    }

    @Override
    public void onClick(View v) {
        // All three buttons send their clicks here because findViews registers this fragment as
        // their listener.
        switch (v.getId()) {
            case R.id.forgot_pwd:
                ((MainActivity) getActivity()).startFragment(new MultiForgotPasswordFragment(), "Multi Forgot Password", null, null, "multi");
                break;

            case R.id.login:
                // The fields are checked only for being exactly empty, and the email is checked
                // first. If both are empty, only the username prompt is shown.
                if (email.getText().toString().equals("")) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_username));
                } else if (password.getText().toString().equals("")) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_password));
                } else {
                    memberLogin();
                }
                break;
            case R.id.login_register:
                // Opens the signup link in a web view screen. The title, link and type 1 are
                // passed as fragment arguments.
                Bundle args = new Bundle();
                args.putString("title", "Member Portal");
                args.putString("link", MultiAppConfig.getInstance().getMemberSignupLink());
                args.putInt("type", 1);
                ((MainActivity) getActivity()).startFragment(new MultiWebViewFragment(), "Multi Home", null, args, "multi");
                break;
        }
    }

    private void memberLogin() {
        // With no network nothing happens: no message is shown and the label stays as it is.
        if (Utils.isNetworkAvailable(getActivity())) {
            MembersAPI membersAPI = new MembersAPI(getActivity());
            // The answers may come after the user has left this screen, so they reach the activity
            // through its instance.
            DefaultHttpCallback httpCallback = new DefaultHttpCallback() {

                @Override
                public void onSuccess(ModelResult result) {
                    MemberInfo memberInfo = (MemberInfo) result.getObj();
                    if (memberInfo != null) {
                        Utils.saveMember(MainActivity.mainActivityInstance, memberInfo);
                        DefaultHttpCallback detailHttpCallback = new DefaultHttpCallback() {
                            @Override
                            public void onSuccess(ModelResult result) {
                                MemberDetail detail = (MemberDetail) result.getObj();
                                // The screen only moves on once both the login and the details
                                // calls return objects. If the details are null, nothing happens
                                // and the button label is not reset.
                                if (detail != null) {
                                    Utils.saveMemberDetails(MainActivity.mainActivityInstance, detail);
                                    loginSuccess();
                                }
                            }
                        };

                        // The details call is made only after the login result has been saved with
                        // saveMember.
                        membersAPI.memberDetails(Utils.getToken(MainActivity.mainActivityInstance), true, detailHttpCallback);
                    } else {
                        // A successful response without a MemberInfo resets the label and shows no
                        // message.
                        login.setText(MainActivity.mainActivityInstance.getString(R.string.login_button));
                    }
                }

                @Override
                public void onFailure(int statusCode, String content) {
                    // The failure body is parsed as a MemberInfo to show its user message. When
                    // the parse gives null, or the body is not JSON, only the button label is reset.
                    login.setText(MainActivity.mainActivityInstance.getString(R.string.login_button));
                    MemberInfo memberInfo = Utils.parseJsonOrNull(content, MemberInfo.class);
                    if (memberInfo != null) {
                        Prompt.showDialog(MainActivity.mainActivityInstance, MainActivity.mainActivityInstance.getString(R.string.prompt_error), memberInfo.getUserMessage());
                    }
                }
            };
            // The label is switched to the progress text right after the request starts, and the
            // failure path and the null-result path restore it.
            membersAPI.login(email.getText().toString(), password.getText().toString(), "", true, httpCallback);
            login.setText(getString(R.string.logining_button));
        }
    }

    /**
     * Pops the current screen off the back stack before starting the home fragment. It uses the
     * activity instance because it runs from a network callback.
     */
    private void loginSuccess() {
        Utils.hideSoftInput(MainActivity.mainActivityInstance);
        MainActivity.mainActivityInstance.popBackStack();
        MainActivity.mainActivityInstance.startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
