// Stand-in for the BlueParrott SDK's headset (a device; see BPHeadsetImpl).
package com.rennotia.blueparrottsdk;

public interface BPHeadset {
    void addListener(IBPHeadsetListener listener);
    boolean connected();
    boolean sdkModeEnabled();
    void connect(int mode);
    void enableSDKMode();
    void disableSDKMode();
    void disconnect();
    String getFriendlyName();
    String getFirmwareVersion();
}
