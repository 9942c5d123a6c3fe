/*
 * Loads one web page in a WebView, picked by a screen type: an explicit link passed in, or a
 * property link that getData fetches and updateUi chooses by type. The WebViewClient diverts
 * special URLs to app screens or to external apps, and runs an optional script after each page
 * finishes. The WebChromeClient tracks progress and page titles, reads a digital-key login from
 * two JavaScript alerts, and, for express check-in only, answers the page's file input with a
 * camera photo. That photo flow is spread across several callbacks: the file chooser stores the
 * pending callback, any permission request comes next, and then the camera starts.
 * onActivityResult answers the stored callback using the photo path kept in currentPhotoPath.
 */
package com.seltetor.fragments.book;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomPageLinkFragment extends BaseFragment {

    /**
     * Screen types given to the constructors. Each one picks the initial title in onCreate, the
     * link source in updateUi and the prefix in getScreenName, and it is saved as a plain int in
     * the instance state.
     */
    public static final int TYPE_BOOK = 0;
    public static final int TYPE_GOLF = 1;
    public static final int TYPE_REGISTER = 2;
    public static final int TYPE_EXPRESS_CHECK_IN = 3;
    public static final int TYPE_MODIFY_RESERVATION_LINK = 4;
    public static final int TYPE_CANCEL_RESERVATION_LINK = 5;
    public static final int TYPE_CHECK_OUT_RESERVATION_LINK = 6;
    public static final int TYPE_BOOK_SERVICE_RESERVATION_LINK = 7;
    public static final int TYPE_CHECK_RATES = 8;
    public static final int TYPE_WEATHER = 9;
    public static final int TYPE_NOTIFICATION = 10;
    public static final int NO_RESERVATION_LINK = 11;
    public static final int WELCOME_PACKET = 12;
    public static final int NO_TITLE = 13;

    public static final String Tag = "Custom-From Link";

    /**
     * Set in the getData callback and null until a fetch returns links; while it is null, updateUi
     * can load only an explicit link.
     */
    private ExternalPageLink links;

    private int type;

    private WebView content;

    private ProgressBar progress;

    /**
     * Starts as the string chosen in onCreate and is replaced by every non-empty page title unless
     * the type is NO_TITLE, so onResume and getScreenName see whichever value is current.
     */
    private String title;

    /**
     * When non-null it overrides any link taken from links in updateUi, and onSaveInstanceState
     * keeps it across recreation.
     */
    private String link;

    /**
     * Read from the isDigitalKey argument in onCreateView; for TYPE_REGISTER it adds
     * signUpType=DigitalKey to the registration URL.
     */
    private boolean isDigitalKey = false;
    /**
     * Taken from the arguments in getData and injected after every finished page load, with its
     * body wrapped in a function named androidAppJs.
     */
    private String scriptToExecute;

    /**
     * Counts alerts since a digital-key login read started: 0 receives the user name, 1 receives
     * the password.
     */
    private int memberJsCounter = 0;
    private boolean memberLoginRequested = false;
    private String memberUserName = "";
    private String memberPassword = "";

    /** Used by the system when it recreates this screen; onCreate then restores its type and link. */
    public CustomPageLinkFragment() {
    }

    /**
     * Leaves link null, so the page can come only from the fetched links for this type.
     */
    public CustomPageLinkFragment(int type) {
        this.type = type;
    }

    public CustomPageLinkFragment(int type, String link) {
        this.type = type;
        this.link = link;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a new one keeps the values set by its
        // constructor.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            link = savedInstanceState.getString("link");
        }
        // Any value outside 0–13 leaves title null, and NO_TITLE also keeps it null because
        // onReceivedTitle never replaces it for that type. NO_RESERVATION_LINK and WELCOME_PACKET
        // start empty so that the loaded page's title can fill them.
        switch (type) {
            case TYPE_BOOK:
                title = getString(R.string.book);
                break;
            case TYPE_GOLF:
                title = getString(R.string.golf);
                break;
            case TYPE_REGISTER:
                title = getString(R.string.registration);
                break;
            case TYPE_EXPRESS_CHECK_IN:
                title = getString(R.string.express_check_in);
                break;
            case TYPE_MODIFY_RESERVATION_LINK:
                title = getString(R.string.modify);
                break;
            case TYPE_CANCEL_RESERVATION_LINK:
                title = getString(R.string.cancel_button);
                break;
            case TYPE_CHECK_OUT_RESERVATION_LINK:
                title = getString(R.string.reservations_check_out);
                break;
            case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                title = getString(R.string.reservations_book_service);
                break;
            case TYPE_CHECK_RATES:
                title = getString(R.string.check_rates);
                break;
            case TYPE_WEATHER:
                title = getString(R.string.title_weather);
                break;
            case TYPE_NOTIFICATION:
                title = getString(R.string.title_notification);
                break;
            case NO_RESERVATION_LINK:
                title = StringUtils.EMPTY;
                break;
            case WELCOME_PACKET:
                title = StringUtils.EMPTY;
                break;
            case NO_TITLE:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putString("link", link);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.f_custom_page, null);
        content = root.findViewById(R.id.webview);
        progress = root.findViewById(R.id.progress_bar);
        content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // With an empty URL the default handling decides.
                if (StringUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.startsWith("metropolitan")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles this scheme.
                    }
                    return true;
                } else if ((url.endsWith("/digitalKey"))) {

                    // Opens the app's digital key screen; returning false still lets the WebView
                    // load the URL itself.
                    MenuItem item = new MenuItem();
                    item.setLinkTarget("/digitalKey");

                    MainActivity.mainActivityInstance.navigate(item);
                    return false;
                } else if ((url.endsWith("mobileAppLogin") || url.endsWith("mobileAppLoginDigitalKey"))) {
                    if (url.endsWith("mobileAppLoginDigitalKey")) {
                        // The page's login fields are read back through onJsAlert
                        memberJsCounter = 0;
                        // The flag has to be set before the alerts fire, or onJsAlert just
                        // confirms them; the two scripts are queued email first, matching the
                        // counter order in onJsAlert.
                        memberLoginRequested = true;
                        content.loadUrl("javascript:alert(document.getElementById('emailLogin').innerHTML)");
                        content.loadUrl("javascript:alert(document.getElementById('passLogin').innerHTML)");
                    } else {
                        navigateToLogin();
                    }
                    return false;
                } else {
                    // Every other link is loaded in this same WebView, and returning true cancels
                    // the default load so the page is not requested twice.
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // This runs on every finished load in this WebView, including later pages and
                // redirects, not only the first page.
                if (scriptToExecute != null && scriptToExecute.length() > 0) {
                    content.loadUrl("javascript:function androidAppJs() { " + scriptToExecute + "}; androidAppJs();");
                }
            }
        });
        content.setWebChromeClient(new WebChromeClient() {
            // Not part of the public WebChromeClient API: older WebViews find this method by its
            // name, so renaming it would stop file input on those versions.
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                           String capture) {
                if (type != TYPE_EXPRESS_CHECK_IN) {
                    return;
                }
                // Answered only in onActivityResult, on the pre-Lollipop branch.
                mUploadMessage = uploadMsg;
                if (ContextCompat.checkSelfPermission(MainActivity.mainActivityInstance, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PHOTO_PERMISSIONS);
                } else {
                    dispatchTakePictureIntent();
                }
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (type != TYPE_EXPRESS_CHECK_IN) {
                    // Only express check-in takes files; the WebView cancels the others' input.
                    return false;
                }
                // An earlier callback that was never answered receives null before the new one is
                // stored, so the earlier request does not stay open.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                mFileChooserParams = fileChooserParams;
                try {
                    // When camera permission is missing, the photo is taken from
                    // onRequestPermissionsResult instead; returning true tells the WebView that
                    // this callback will be answered later.
                    if (ContextCompat.checkSelfPermission(MainActivity.mainActivityInstance, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PHOTO_PERMISSIONS);
                    } else {
                        dispatchTakePictureIntent();
                    }
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progressValue) {
                // The bar is hidden here at 100 and also in onPageFinished, whichever event comes
                // first.
                if (progressValue == 100) {
                    progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progressValue);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only the field changes here; the title bar is not updated from this method.
                if (!StringUtils.isEmpty(title)) {
                    if (type != NO_TITLE) {
                        CustomPageLinkFragment.this.title = title;
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // First alert carries the user name, second one the password
                if (!memberLoginRequested) {
                    result.confirm();
                    return true;
                }
                if (memberJsCounter == 0) {
                    memberUserName = message;
                } else if (memberJsCounter == 1) {
                    memberPassword = message;
                    memberLoginRequested = false;
                    // Both values must be non-empty; for example, an empty password field sends
                    // the user to the digital key screen instead of logging in.
                    if (memberUserName != null && memberPassword != null && memberUserName.length() > 0 && memberPassword.length() > 0) {
                        LoginFragment f = new LoginFragment();
                        f.memberLogin(memberUserName, memberPassword);
                    } else {
                        navigateToDigitalKey();
                    }
                }
                // Advanced after each counted alert and reset to 0 when the next digital-key login
                // starts.
                memberJsCounter++;
                result.confirm();
                return true;
            }
        });
        // JavaScript must stay enabled for the injected script, the login alerts and the
        // javascript: URLs used above.
        content.getSettings().setJavaScriptEnabled(true);
        content.getSettings().setUserAgentString(AppConfig.getInstance().getWebViewUserAgent() + " [FuelApp]");
        content.getSettings().setDomStorageEnabled(true);
        content.getSettings().setAppCacheEnabled(true);
        content.getSettings().setSupportMultipleWindows(true);
        content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        content.getSettings().setAllowContentAccess(true);
        content.getSettings().setAllowFileAccess(true);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("isDigitalKey")) {
            isDigitalKey = true;
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to MainActivity. The title bar is set only if the activity reports that
        // it was not already set, and ADJUST_RESIZE shrinks the window so page fields stay above
        // the keyboard.
        MainActivity  activity = (MainActivity)getActivity();
        if (!activity.getTitleBarWasSet()){
            activity.setTitleBar(true, true, title, SingleAppConfig.getInstance().getHotelName(), "CustomPageLinkFragment");
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void getData() {
        if (getArguments() != null) {
            // Read before the fetch starts, so it is already in place when the page that updateUi
            // loads finishes.
            scriptToExecute = getArguments().getString("scriptToExecute");
        }
        new AppComponentsAPI(getActivity()).externalPageLinksWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                links = (ExternalPageLink) result.getObj();
                // dataGetted is true only when the result held links, but updateUi runs either
                // way, so an explicit link still loads when the fetch returned nothing.
                dataGetted = (links != null);
                updateUi();
            }
        });
    }

    @Override
    protected void updateUi() {
        // Builds the URL from links according to type, then lets an explicit link override it.
        // Nothing loads when both are empty; for example, TYPE_WEATHER with link null loads the
        // weather link.
        String currentLink = StringUtils.EMPTY;
        if (links != null) {
            switch (type) {
                case TYPE_BOOK:
                    currentLink = links.getRoomEngine();

                    String memberBookLink = Utils.getSharePersistent(getActivity(), "MEMBER_BOOKING_LINK");
                    // A saved member booking link replaces the room engine URL only if it starts
                    // with http, so one beginning with https also qualifies, but a relative path
                    // does not.
                    if(!StringUtils.isEmpty(memberBookLink) && memberBookLink.startsWith("http")){
                        currentLink = memberBookLink;
                    }
                    break;
                case TYPE_GOLF:
                    currentLink = links.getGolfEngine();
                    break;
                case TYPE_REGISTER:
                    currentLink = links.getRegistration();
                    if (isDigitalKey){
                        // Parameters are appended with &, so the registration URL is expected to
                        // already contain a query string.
                        currentLink +="&signUpType=DigitalKey";
                    }

                    ReservationLookupData reservation = Utils.GetExistingReservationLookup(MainActivity.mainActivityInstance);
                    // Lookup parameters are added only when the saved reservation has a non-empty
                    // confirmation number and last name; Uri.encode escapes them, turning a space
                    // in a last name into %20.
                    if (reservation != null && reservation.getConfirmationNumber() != null && reservation.getLastName() != null && reservation.getConfirmationNumber().length() > 0 && reservation.getLastName().length() > 0){
                        currentLink += "&lookupConfirmationNumber=" + Uri.encode(reservation.getConfirmationNumber()) + "&lookupLastName=" + Uri.encode(reservation.getLastName());
                    }
                    break;
                case TYPE_WEATHER:
                    currentLink = links.getWeather();
                    break;
                case TYPE_NOTIFICATION:
                // These types have no entry in links and show a page only when a link was passed
                // in.
                case TYPE_EXPRESS_CHECK_IN:
                case TYPE_MODIFY_RESERVATION_LINK:
                case TYPE_CANCEL_RESERVATION_LINK:
                case TYPE_CHECK_OUT_RESERVATION_LINK:
                case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                case TYPE_CHECK_RATES:
                case NO_RESERVATION_LINK:
                case NO_TITLE:
                case WELCOME_PACKET:
                default:
                    break;
            }
        }

        if (link != null) {
            currentLink = link;
        }

        if (!StringUtils.isEmpty(currentLink)) {
            content.loadUrl(currentLink);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity  activity = (MainActivity)getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public String getScreenName() {
        // Names are prefixed by section; for example, TYPE_GOLF with title Golf gives Explore
        // Area-Golf. Because title may already hold the page's own title, the result depends on
        // when this is called.
        String screenName = "";
        switch (type) {
            case TYPE_BOOK:
            case TYPE_REGISTER:
            case TYPE_NOTIFICATION:
                screenName = title;
                break;
            case TYPE_GOLF:
            case TYPE_WEATHER:
                screenName = "Explore Area-" + title;
                break;
            case TYPE_EXPRESS_CHECK_IN:
            case TYPE_MODIFY_RESERVATION_LINK:
            case TYPE_CANCEL_RESERVATION_LINK:
            case TYPE_CHECK_OUT_RESERVATION_LINK:
            case TYPE_BOOK_SERVICE_RESERVATION_LINK:
                screenName = "Reservations-" + title;
                break;
            case TYPE_CHECK_RATES:
                screenName = "Property-" + title;
                break;
            case NO_RESERVATION_LINK:
            case WELCOME_PACKET:
            case NO_TITLE:
            default:
                screenName = title;
                break;
        }
        return screenName;
    }

    private void navigateToDigitalKey() {
        MenuItem item = new MenuItem();
        item.setLinkTarget("/digitalKey");
        MainActivity.mainActivityInstance.navigate(item);
    }

    private void navigateToLogin() {
        MenuItem item = new MenuItem();
        item.setLinkTarget("/login");
        MainActivity.mainActivityInstance.navigate(item);
    }

    WebChromeClient.FileChooserParams mFileChooserParams = null;

    /* WEB CHROME EVENTS START */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; it is answered in onActivityResult or
     * onRequestPermissionsResult and then set to null so it is not answered twice.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * The camera app writes the full image into a file this fragment created, passed as a
     * FileProvider content URI; onActivityResult later finds that file through currentPhotoPath.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(MainActivity.mainActivityInstance.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    // The authority must match a FileProvider declared in the app manifest,
                    // otherwise getUriForFile throws, and that exception is caught just below.
                    Uri photoURI = FileProvider.getUriForFile(MainActivity.mainActivityInstance, IMAGE_SAVE_AUTHORITY, photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Set in createImageFile and read by galleryAddPic and onActivityResult; it keeps the previous
     * photo's path until a new file is created.
     */
    String currentPhotoPath = "";

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names look like JPEG_ followed by a date and time, then random digits and .jpg;
        // createTempFile adds the random digits, so two photos taken in the same second get
        // different names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the photo request is handled here; results for any other request code are ignored.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            galleryAddPic();
            File file = new File(currentPhotoPath);
            Uri uri = FileProvider.getUriForFile(MainActivity.mainActivityInstance, IMAGE_SAVE_AUTHORITY, file);

            // The file's content URI is wrapped in an intent for parseResult, which returns null
            // when the result is not OK, so a cancelled capture gives the page no file.
            Intent _data = new Intent(Intent.ACTION_VIEW, uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMessage == null) {
                    return;
                }
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, _data));
                uploadMessage = null;
            } else {
                if (mUploadMessage == null) {
                    return;
                }
                // Pre-Lollipop branch: the single-Uri callback from openFileChooser receives the
                // photo URI only when the result is OK.
                Uri result = resultCode == Activity.RESULT_OK ? _data.getData() : null;
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;

            }
        }
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the new photo; this runs before the page's callback is
        // answered.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        MainActivity.mainActivityInstance.sendBroadcast(mediaScanIntent);
    }

    /**
     * The two request codes must differ, since onRequestPermissionsResult and onActivityResult
     * tell the requests apart by them.
     */
    static final int REQUEST_PHOTO_PERMISSIONS = 2222;
    static final int REQUEST_TAKE_PHOTO = 1111;

    static final String IMAGE_SAVE_AUTHORITY = "com.seltetor.emeraldislecondominiums.images.fileprovider";

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] results) {
        switch (requestCode){
            case REQUEST_PHOTO_PERMISSIONS:{
                // The camera starts only if every requested permission was granted; with an empty
                // results array the loop does not run and the camera is started.
                boolean isAllPermissionOk = true;
                for(int result : results){
                    if(result != PackageManager.PERMISSION_GRANTED){
                        isAllPermissionOk = false;
                        break;
                    }
                }
                if(isAllPermissionOk)
                {
                    dispatchTakePictureIntent();
                }
                else if (uploadMessage != null)
                {
                    // Without the camera the page's file input gets no file.
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                break;
            }
            default:
                break;
        }

    }

}
