// Stand-in for the Tencent QQ SDK's sign-in activity (not the real SDK): declared in the manifest
// so that the QQ plugin's set-up check finds it; it does nothing.
package com.tencent.tauth;

import android.app.Activity;

public class AuthActivity extends Activity
{
}
