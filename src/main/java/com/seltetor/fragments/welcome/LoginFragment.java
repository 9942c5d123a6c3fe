/*
 * Member sign-in screen: it styles its fields and buttons from the shared app config, checks that
 * both fields are filled and posts the credentials through MembersAPI. On success the member is
 * saved, the login screen is popped and the reservation list or the digital-key link is opened.
 * The forgot-password button first fetches the member config to choose between an external reset
 * link and the built-in reset screen. The isDigitalKey argument, read when the view is created,
 * decides whether the key instructions show, keeps the register option visible and is passed to
 * the screens opened next.
 */
package com.seltetor.fragments.welcome;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.models.MemberConfig;
import com.seltetor.models.MemberConfigResult;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * 登录页面
 *
 *
 */
public class LoginFragment extends WelcomeBaseFragment implements  View.OnClickListener {
    public static final String Tag = "Login";

    private TextView loginUserNameCode;
    private TextView loginPasswordCode;
    private EditText email;
    private EditText password;
    private ImageButton forgotPwd;
    private Button login;
	private GDTextView loginTitle;
    private TextView loginContent;
	private GDTextView registerText;
    private Button register;
    private TextView digitalKeyInstructions;
    
    /**
     * False unless the arguments carry isDigitalKey as true; getBoolean returns false when the key
     * is absent.
     */
    private boolean isDigitalKey = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_welcome_login, null);
		RelativeLayout mainLayout = ((MainActivity)getActivity()).getMainLayout();
		Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "LoginFragment");
		Bundle arguments = getArguments();
        if (arguments != null) {
            isDigitalKey = arguments.getBoolean("isDigitalKey");
        }
        // Must run after isDigitalKey is read, since findViews uses it to set the visibility of
        // the instructions.
        findViews(view);
		
		// Register stays visible if either the stored flag is true or the screen was opened for
		// the digital key; with the flag false and isDigitalKey false, both the button and its
		// label are hidden.
		if (!Utils.getSharePersistentBoolean(getActivity(), "MEMBER_DISPLAY_REGISTRATION") 
				&& !isDigitalKey) {
			register.setVisibility(View.GONE);
			registerText.setVisibility(View.GONE);
		}
        // Tapping the background dismisses the keyboard.
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideSoftInput(getActivity());
			}
		});
        return view;
    }

	/**
	 * 获取控件
	 * @param view 根视图
	 */
    private void findViews(View view) {
        // The field backgrounds must be GradientDrawable instances for this cast; each gets a
        // 5-pixel outline in the secondary button color.
        email = view.findViewById(R.id.email);
		((GradientDrawable)email.getBackground()).setStroke(5, 
				SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		password = view.findViewById(R.id.password);
		((GradientDrawable)password.getBackground()).setStroke(5, 
				SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        forgotPwd = view.findViewById(R.id.forgot_pwd);
        forgotPwd.setOnClickListener(this);
        login = view.findViewById(R.id.login);
		login.setBackgroundColor(
				SingleAppConfig.getInstance().colorForKey("common_button_background"));
        login.setOnClickListener(this);
        register = view.findViewById(R.id.login_register);
		register.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        register.setOnClickListener(this);
		registerText = view.findViewById(R.id.login_register_text);
		registerText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		loginTitle = view.findViewById(R.id.login_title);
		loginTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        loginContent = view.findViewById(R.id.login_content);
        loginContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));        
        loginUserNameCode = view.findViewById(R.id.login_user_name_code_view);
		loginUserNameCode.setTextColor(
				SingleAppConfig.getInstance().colorForKey("common_button_background"));
		loginUserNameCode.setBackgroundColor(
				SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
		loginPasswordCode = view.findViewById(R.id.login_password_code_view);
        loginPasswordCode.setTextColor(
				SingleAppConfig.getInstance().colorForKey("common_button_background"));
		loginPasswordCode.setBackgroundColor(
				SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        digitalKeyInstructions = (GDTextView) view.findViewById(R.id.digital_key_login_instructions);
        digitalKeyInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        digitalKeyInstructions.setText(R.string.digital_key_member_instructions);
        digitalKeyInstructions.setVisibility(isDigitalKey ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_pwd: // 找回密码
            {
                //判断是否去系统的找回密码
				MembersAPI mapi = new MembersAPI(getActivity());
				// The progress dialog is shown before the request and closed in both callbacks,
				// after navigation has been started.
				Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
				mapi.memberConfig(false, new DefaultHttpCallback() {
					public void onSuccess(ModelResult modelResult) {
						MemberConfigResult mcr = (MemberConfigResult) modelResult.getObj();
						MemberConfig mc = mcr.getMemberConfig();
					
						// Only a non-null, non-empty reset link is followed, by wrapping it as a
						// MenuItem link target and letting the activity navigate to it; otherwise,
						// and also when the config is null, the app's own ForgotPwdFragment is
						// opened.
						if(mc!=null && mc.getResetPasswordLink()!=null && mc.getResetPasswordLink().length()>0){
						
							MenuItem resetPassword = new MenuItem();
							resetPassword.setLinkTarget(mc.getResetPasswordLink());
							
							MainActivity.mainActivityInstance.navigate(resetPassword);

						}else{
							MainActivity.mainActivityInstance.startFragment(new ForgotPwdFragment(), "Forgot Password", null, null, null);
						}
						
						Progresser.close();
					}
					
					// The answer may come after the user has left this screen, so both paths go
					// through the activity instance rather than getActivity().
					public void onFailure(int errorCode,String errorMessage){
						MainActivity.mainActivityInstance.startFragment(new ForgotPwdFragment(), "Forgot Password", null, null, null);
						Progresser.close();
					}
				});				
                
            }
            break;
            case R.id.login: { // Login
               // Only an empty string is rejected, so a value made of spaces passes. The user name
               // is checked first: with both fields empty, only the user-name message appears.
               if (email.getText().toString().equals("")) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error)
                            , getString(R.string.prompt_require_username));
                } else if (password.getText().toString().equals("")) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error)
                            , getString(R.string.prompt_require_password));
                } else {
                   memberLogin(email.getText().toString(), password.getText().toString());
                }
            }
            break;
            case R.id.login_register: { // To register
                // The flag is forwarded to the registration page in its arguments.
                Bundle args = new Bundle();
                args.putBoolean("isDigitalKey", isDigitalKey);
                ((MainActivity) getActivity()).startFragment(
                		new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_REGISTER), "Custom-From Link", null, args, null);
            }
            break;
        }
    }

	@Override
    public void onPause() {
        super.onPause();
		// Closes the keyboard when the screen goes to the background so it does not stay open over
		// the next screen.
		Utils.hideSoftInput(getActivity());
    }
	
	@Override
	public void onResume() {
		super.onResume();

		((MainActivity) getActivity()).setTitleBar(false, false
				, getString(R.string.title_welcome), 
				SingleAppConfig.getInstance().getHotelName(), "LoginFragment");
	}
	
    @Override
    protected void getData () {
    }

    @Override
    protected void updateUi() {

    }
    
    public void memberLogin(String userName, String password) {
        // Without a network nothing happens and no message is shown. The answer may come after the
        // user has left this screen, so it reaches the activity through its instance.
        if (Utils.isNetworkAvailable(MainActivity.mainActivityInstance)) {
			MembersAPI mapi = new MembersAPI(MainActivity.mainActivityInstance);
            mapi.login(userName, password, new DefaultHttpCallback() {
                public void onSuccess(ModelResult modelResult) {
                    MemberInfo member = (MemberInfo) modelResult.getObj();

                    // A success with no MemberInfo only restores the button label; no message is
                    // shown.
                    if (member != null) {
                        Utils.saveMember(MainActivity.mainActivityInstance, member);
                        loginSuccess();
                    } else if (login != null) {
                        login.setText(MainActivity.mainActivityInstance.getString(R.string.login_button));
                    }
                }
                public void onFailure(int errorCode, String errorMessage) {
                    if (login != null) {
                        login.setText(MainActivity.mainActivityInstance.getString(R.string.login_button));
                    }

                    // The error message is read as JSON for a MemberInfo; text that is not JSON
                    // (an error page) gives no MemberInfo.
                    MemberInfo memberInfo = Utils.parseJsonOrNull(errorMessage, MemberInfo.class);
                    // The dialog appears only when the error body parses and the button exists;
                    // otherwise the failure is silent apart from the label reset.
                    if (memberInfo != null && login != null) {
                        Prompt.showDialog(MainActivity.mainActivityInstance, MainActivity.mainActivityInstance.getString(R.string.prompt_error), memberInfo.getUserMessage());
                    }
                }
            });

            // The request is asynchronous, so the label switches to the in-progress text after
            // login() is called; each callback sets it back to the normal label.
            if (login != null) {
                login.setText(getString(R.string.logining_button));
            }
        }       
    }

    /**
     * Marks the app as logged in, pops the login screen off the back stack, then opens the next
     * screen with isDigitalKey in its arguments; the tab menu is switched on last.
     */
    private void loginSuccess() {
        if (login != null) {
            login.setText(MainActivity.mainActivityInstance.getString(R.string.login_button));
        }
        MainActivity.mainActivityInstance.switchLogin();
        MainActivity.mainActivityInstance.popBackStack();
        Bundle args = new Bundle();
        args.putBoolean("isDigitalKey", isDigitalKey);
        // With the login button present, the reservation list opens; when it is null, because
        // findViews never ran for this instance, navigation goes to the /digitalKey link target
        // instead.
        if (login != null) {
        	MainActivity.mainActivityInstance.startFragment(
        			new ReservationListFragment(), "Reservation-List", null, args, null);
        } else {
        	MenuItem digitalKey = new MenuItem();
        	digitalKey.setLinkTarget("/digitalKey");
        	MainActivity.mainActivityInstance.navigate(digitalKey);
        }
        MainActivity.mainActivityInstance.setTabMenu(true);
    }

    @Override
    public String getScreenName() {
        return "Login";
    }
}
