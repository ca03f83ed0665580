// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Util
{
    private Util()
    {
    }

    /** Returns "applicationName/versionName", with "1.0" when the version name is unknown. */
    public static String getUserAgent(Context context, String applicationName)
    {
        String versionName = null;
        try
        {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Falls through to the default below.
        }
        return applicationName + "/" + (versionName == null ? "1.0" : versionName);
    }
}
