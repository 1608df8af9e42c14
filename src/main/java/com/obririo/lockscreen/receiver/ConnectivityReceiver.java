/*
 * Turns connectivity broadcasts and the sticky replay at registration into a pair of flags,
 * network available and Wi-Fi available, and posts them to the owner's Handler. Both paths enter
 * handleConnectivityBoardCastIntent, which picks an API-dependent way to read the intent. The
 * resulting pair goes to updateConnectivityStatus, which compares it with the last pair held by
 * this instance and, on a change, also refreshes the static mobile flag and address. A network
 * taken from the intent's NetworkInfo or the active network counts only when connected and when
 * background data is allowed.
 */
package com.obririo.lockscreen.receiver;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.util.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tracks network and Wi-Fi availability and posts MSG_CONNECTIVITY_CHANGED only when either flag
 * changes. The static fields are shared by all instances and back getLastNetworkInfo.
 */
public class ConnectivityReceiver extends AbsServiceReceiver
{
    final static String TAG = ConnectivityReceiver.class.getSimpleName();

    /**
     * Starts false along with mIsWifiAvailable, so an initial report of no network posts nothing,
     * and the first message comes with the first connection.
     */
    private boolean mIsNetworkAvailable;

    private boolean mIsWifiAvailable;

    /**
     * Refreshed on every posted change, mobile or not, from the first non-loopback address of any
     * interface, so it need not belong to the mobile network.
     */
    private static String sLastMobileNetworkIP;
    /**
     * True when the last posted pair was network up without Wi-Fi.
     */
    private static boolean sIsMobile;

    public ConnectivityReceiver(Service owner)
    {
        super(owner);
        DebugLog.i(TAG, "ConnectivityReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The application context is passed on, while the sticky path passes the context given to
        // registerTo; either is used only to reach ConnectivityManager.
        handleConnectivityBoardCastIntent(context.getApplicationContext(), intent);
    }

    private void handleConnectivityBoardCastIntent(
            Context appContext,
            Intent intent)
    {
        if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            DebugLog.i(TAG, "Got new CONNECTIVITY_CHANGE intent.");
            // From API 14 the network type extra is read and the current state is fetched from
            // ConnectivityManager; before that, the NetworkInfo carried in the intent is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                handleConnectivityChangedAfterApi14(appContext, intent);
            }
            else
            {
                handleConnectivityChangedBeforeApi14(appContext, intent);
            }
        }
    }

    private void handleConnectivityChangedBeforeApi14(
            Context appContext,
            Intent intent)
    {
        // If the extra is missing, isConnectionOkay falls back to the active network but
        // isWifiAvailable still sees null, so a connected Wi-Fi is then posted as network true,
        // Wi-Fi false.
        NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        boolean networkAvailable = isConnectionOkay(appContext, ni);
        if (networkAvailable)
        {
            boolean wifiAvailbale = isWifiAvailable(ni);
            updateConnectivityStatus(appContext, true, wifiAvailbale);
        }
        else
        {
            updateConnectivityStatus(appContext, false, false);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void handleConnectivityChangedAfterApi14(
            Context appContext,
            Intent intent)
    {
        boolean isConnected;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The changed network's current state is fetched from ConnectivityManager by type, and
        // Wi-Fi is reported only when that network itself is TYPE_WIFI. When it is down, the
        // active network, such as Wi-Fi when mobile data drops, gives the status.
        if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_TYPE))
        {
            // -1 marks an absent or unusable type; then only a warning is logged and the stored
            // flags stay as they are.
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            if (networkType != -1)
            {
                NetworkInfo networkInfo = cm.getNetworkInfo(networkType);
                // This check does not consult the background-data setting; only isConnectionOkay
                // does.
                isConnected = networkInfo != null && networkInfo.isConnected();
                if (isConnected)
                {
                    boolean wifiAvailbale = (networkType ==
                            ConnectivityManager.TYPE_WIFI);
                    updateConnectivityStatus(appContext, true, wifiAvailbale);
                }
                else
                {
                    NetworkInfo active = cm.getActiveNetworkInfo();
                    isConnected = isConnectionOkay(appContext, active);
                    // With no active network the pair is false, false.
                    updateConnectivityStatus(appContext, isConnected,
                            isConnected && isWifiAvailable(active));
                }
            }
            else
            {
                DebugLog.w(TAG, "networkType = null.");
            }
        }
        else
        {
            DebugLog.w(TAG, "Not found \"" + ConnectivityManager.EXTRA_NETWORK_TYPE
                    + "\" in parcelable.");
            // With neither extra present nothing is posted.
            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO))
            {
                NetworkInfo ni = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                isConnected = isConnectionOkay(appContext, ni);
                if (isConnected)
                {
                    boolean wifiAvailbale = isWifiAvailable(ni);
                    updateConnectivityStatus(appContext, true, wifiAvailbale);
                }
                else
                {
                    updateConnectivityStatus(appContext, false, false);
                }
            }
        }
    }

    /**
     * Posts only when the pair differs from the stored one. For example, stored true, true and new
     * true, false posts and sets sIsMobile, while the same pair arriving twice posts once. Every
     * caller passes Wi-Fi false whenever network is false, so the stored Wi-Fi flag matches the
     * posted one.
     */
    private void updateConnectivityStatus(Context appContext, boolean networkAvailable,
                                          boolean wifiAvailbale)
    {
        if (mIsNetworkAvailable != networkAvailable ||
                mIsWifiAvailable != wifiAvailbale)
        {
            DebugLog.i(TAG, "new connectivity status: network = "
                    + Boolean.toString(networkAvailable)
                    + ", wifi = " + Boolean.toString(wifiAvailbale));
            mIsNetworkAvailable = networkAvailable;
            if (networkAvailable)
            {
                mIsWifiAvailable = wifiAvailbale;
            }
            else
            {
                mIsWifiAvailable = false;
            }
            sIsMobile = (networkAvailable && !wifiAvailbale);
            // The interface scan runs at every posted change, on the thread that delivered the
            // broadcast.
            sLastMobileNetworkIP = getMobileIP();

            Message msg = mHandler.obtainMessage();
            msg.what = MessageDefinition.MSG_CONNECTIVITY_CHANGED;
            Bundle data = new Bundle();
            data.putBoolean(MessageDefinition.EXTRA_CONNECTIVITY_NETWORK, networkAvailable);
            data.putBoolean(MessageDefinition.EXTRA_CONNECTIVITY_WIFI, wifiAvailbale);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * A null NetworkInfo falls back to the active network; with none active, or with background
     * data disallowed, the result is false.
     */
    private boolean isConnectionOkay(Context context, NetworkInfo ni)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (ni == null)
        {
            ni = cm.getActiveNetworkInfo();
        }
        return ni != null && ni.isConnected() && allowBackgroundData(cm);
    }

    /**
     * True only for a non-null NetworkInfo of TYPE_WIFI; the connected state is not checked here,
     * and callers check it before calling.
     */
    private boolean isWifiAvailable(NetworkInfo ni)
    {
        boolean wifi = true;
        if (ni != null)
        {
            if (ni.getType() != ConnectivityManager.TYPE_WIFI)
                wifi = false;
        }
        else
        {
            wifi = false;
        }
        return wifi;
    }

    private boolean allowBackgroundData(ConnectivityManager cm)
    {
        // looked up by reflection since the method is not present on every API level
        Method funcGetBackgroundDataSetting = null;
        try
        {
            funcGetBackgroundDataSetting = ConnectivityManager.class.getMethod("getBackgroundDataSetting");
        }
        catch (NoSuchMethodException e)
        {
        }

        if (funcGetBackgroundDataSetting != null)
        {
            Object ret = null;
            try
            {
                ret = funcGetBackgroundDataSetting.invoke(cm);
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            {
            }

            if (ret != null && ret instanceof Boolean)
            {
                return ((Boolean) ret).booleanValue();
            }
        }

        // Any lookup or invocation failure, or a result that is not a Boolean, reaches this
        // default, so an unreadable setting never blocks connectivity.
        return true;
    }

    @Override
    protected IntentFilter getRequireFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        // A null intent, when no sticky connectivity broadcast exists, is dropped by the null
        // check downstream.
        handleConnectivityBoardCastIntent(context, intent);
    }

    /**
     * Returns the first non-loopback address, IPv4 or IPv6, of the first interface in enumeration
     * order that has one; returns null when no such address exists or the interface list throws
     * SocketException.
     */
    private static String getMobileIP()
    {
        String result = null;
        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements())
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        result = inetAddress.getHostAddress();
                        break;
                    }
                }
                if (null != result)
                {
                    break;
                }
            }
        }
        catch (SocketException ex)
        {
        }

        return result;
    }

    /**
     * Returns an empty string unless the last posted pair was mobile. An empty cached address
     * triggers one more scan, and if that also finds nothing, concatenation yields
     * "MobileNetwork@null".
     */
    public static String getLastNetworkInfo()
    {
        String net = "";
        if (sIsMobile)
        {
            if (TextUtils.isEmpty(sLastMobileNetworkIP))
            {
                sLastMobileNetworkIP = getMobileIP();
            }
            net = "MobileNetwork@" + sLastMobileNetworkIP;
        }
        return net;
    }
}
