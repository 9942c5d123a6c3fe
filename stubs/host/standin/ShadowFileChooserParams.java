/*
 * Stand-in for the phone's WebView provider in one answer (host behaviour
 * Robolectric lacks): WebChromeClient.FileChooserParams.parseResult, which on a phone the WebView
 * package answers and under Robolectric throws. A chooser's result is the returned data's URI when
 * the chooser ended with OK, else none. Tests install it with @Config(shadows = ...).
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
