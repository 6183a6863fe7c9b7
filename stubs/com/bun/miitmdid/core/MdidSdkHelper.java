/*
 * Stand-in for MSA's OAID SDK (com.bun.miitmdid), which no registry here serves. This machine is
 * no supported device: the certificate is not taken and the SDK answers "unsupported device"
 * (1008612) without calling the listener, as the real SDK does on such devices.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return 1008612;
    }
}
