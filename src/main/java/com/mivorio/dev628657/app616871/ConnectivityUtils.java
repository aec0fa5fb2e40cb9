package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state for callers without a Context. The application context is taken from
 * the running process through reflection.
 */
public class ConnectivityUtils
{
    // The active network, or null when there is none or no application context is available.
    private static NetworkInfo getActiveNetwork()
    {
        try
        {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (context == null) return null;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (manager != null) ? manager.getActiveNetworkInfo() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static boolean isConnected()
    {
        NetworkInfo network = getActiveNetwork();
        return (network != null) && network.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo network = getActiveNetwork();
        return (network != null) && network.isConnected() && (network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
