// Stand-in for the Tencent QQ SDK's helper activity (not the real SDK): declared in the manifest
// so that the QQ plugin's set-up check finds it; it does nothing.
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity
{
}
