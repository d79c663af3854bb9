package com.rennotia.blueparrottsdk;

import android.content.Context;
import android.util.Log;

/**
 * Both settings are static, so every caller in the process shares one customer UUID and one
 * remote-logging flag.
 */
public class BPSdk {

    private static boolean remoteLogging = true;
    private static String customerUUID = "";

    /**
     * Allows you to set and remove a customer UUID for remote logging
     */
    public final static void setCustomerUUID(String uuid){
        // No check is made: the value passed, including null, is stored and later returned
        // unchanged.
        customerUUID = uuid;
    }

    /**
     * Gets the current customer UUID
     */
    public final static String getCustomerUUID(){
        return customerUUID;
    }

    /**
     * Allows you to turn remote logging on and off
     * @param valueForRemoteLogging  true is default
     */
    public final static void setRemoteLogging(boolean valueForRemoteLogging){
        remoteLogging = valueForRemoteLogging;
    }

    /**
     * Boolean indicating whether or not remote logging is being done
     */
    public final static boolean getRemoteLogging(){
        return remoteLogging;
    }

    /**
     * Get the SDK version
     * @return String with the SDK version
     */
    public final static String version(){
        return "4.6.01";
    }

    /**
     * Gets a BPHeadset object
     * @param context pass the activity or service context you are using
     * @return BPHeadset object to use with the SDK
     */
    public final static BPHeadset getBPHeadset(Context context){
        Log.d("BPSdk","BP SDK" + version() + " in use");
        // Only the application context is passed on, never the activity or service context the
        // caller supplied.
        return BPHeadsetImpl.a(context.getApplicationContext());
    }
}
