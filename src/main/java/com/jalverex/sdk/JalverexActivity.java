package com.jalverex.sdk;

import android.app.Activity;

/**
 * Base class of the SDK's own screens, so the host app can tell them apart from its own.
 */
public class JalverexActivity extends Activity {
}
