package ro.lanbelio.prxtx4lib;

import anywheresoftware.b4a.BA;

import com.rennotia.blueparrottsdk.BPHeadset;
import com.rennotia.blueparrottsdk.BPHeadsetListener;
import com.rennotia.blueparrottsdk.BPSdk;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;

/**
 * Forwards every status text as a "bp_message" event to the host. bpConnect must run first, since
 * it is the only place headset and ba are set.
 */
@BA.ShortName("BlueParrot")
public class BlueParrot {
    private BPHeadset headset;
    private BA ba;
    public final static int BLUETOOTH_NOT_AVAILABLE = 2;
    public static final int BLE_REQUIRES_LOLLIPOP= 11;

    public BlueParrot() {
    }
    /**
     * The listener is added before connect(0), so callbacks from this connection attempt reach it.
     * connect(0) is called only when the headset is not yet connected.
     */
    public void bpConnect(BA ba) {
        this.ba = ba;
        headset = BPSdk.getBPHeadset(ba.context);
        headset.addListener(headsetListener);

        if (!headset.connected()) {
            BPmessage("Connecting to BlueParrot ...");
            headset.connect(0);
        }
    }

    /**
     * Any exception, including the one from a null headset before bpConnect, is swallowed, so this
     * never throws to the caller.
     */
    public void bpDisconnect() {
      try {
          if (headset.connected()) {
             BPmessage("Disconnecting..");
             // SDK mode is turned off first, while the connection is still up, and only then is
             // the link dropped.
             if (headset.sdkModeEnabled()) headset.disableSDKMode();
             headset.disconnect();
          }
      }
      catch (Exception ex) {}
    }

    IBPHeadsetListener headsetListener = new BPHeadsetListener() {

        @Override
        public void onConnect() {
            BPmessage("Connected");
            // SDK mode is enabled on each connect unless it is already on.
            if (!headset.sdkModeEnabled())
            {
                BPmessage("Enabling SDK...");
                headset.enableSDKMode();
            }
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onValuesRead() {
            BPmessage("Name: " + headset.getFriendlyName());
            BPmessage("Firmware version: " + headset.getFirmwareVersion());
        }

        @Override
        public void onConnectProgress(int howFarAlong) {
            // howFarAlong is matched against the status constants below; any other value reads
            // "Unknown status".
            BPmessage("Progress: " + getStatusDescription(howFarAlong) );
        }

        @Override
        public void onConnectFailure(final int error) {
            BPmessage("connection failure: " + getErrorName(error) );
        }

        @Override
        public void onModeUpdate() {
            BPmessage("Mode Updated");
        }

        @Override
        public void onModeUpdateFailure(int reason) {
            // Reason codes share values with connect error codes, e.g. 1 is both NOT_CONNECTED and
            // UPDATE_ANDROID. They must therefore go through getModeUpdateError, not getErrorName.
            BPmessage("Mode Update Failed. Reason" + getModeUpdateError(reason));
        }

        @Override
        public void onButtonDown(int presses) {
            BPmessage("Button Down");
        }

        @Override
        public void onButtonUp(int presses) {
            BPmessage("Button Up");
        }

        @Override
        public void onTap(int presses) {
            BPmessage("Tap");
        }

        @Override
        public void onDoubleTap(int presses) {
            BPmessage("DoubleTap");
        }

        @Override
        public void onLongPress(int duration) {
            BPmessage("Long Press");
        }

        @Override
        public void onProximityChange(int change) {
            BPmessage("Proximity Change =" + change );
        }
    };

    /**
     * Adds nothing to BPHeadsetListener; the listener actually registered is the anonymous
     * headsetListener above.
     */
    public class BpHeadsetListener extends BPHeadsetListener {
    }

    /**
     * Constant indicating that the status is waiting to connect to an headset
     */
    public final static int WAITING_TO_CONNECT = 0;
    /**
     * Constant indicating that the status has been started
     */
    public final static int STARTED = 1;
    /**
     * Constant indicating that a classic headset (i.e. not BLE) has been found
     */
    public final static int FOUND_CLASSIC_HEADSET = 2;
    /**
     * Constant indicating that the SDK is re-using a connection. No connection needs to take place
     */
    public final static int REUSING_CONNECTION = 3;
    /**
     * Constant indicating that the SDK is scanning over BLE.
     */
    public final static int BLE_SCANNING = 4;
    /**
     * Constant indicating that the BlueParrot service has been found.
     */
    public final static int FOUND_BP_SERVICE = 5;
    /**
     * Constant indicating that the SDK is connecting to a BlueParrot headset over BLE
     */
    public final static int CONNECTING_TO_BLE = 6;
    /**
     * Constant indicating that the SDK is reading values from the headset
     */
    public final static int READING_HEADSET_VALUES = 7;
    /**
     * Constant indication that classic mode is being used for communicating with a BlueParrot headset
     */
    public final static int USING_BT_CLASSIC = 8;


    /**
     * Turns a progress code from onConnectProgress into text; codes outside 0 to 8 give "Unknown
     * status".
     */
    public String getStatusDescription(final int statusCode) {
        String statusDescription;

        switch (statusCode) {
            case WAITING_TO_CONNECT:
                statusDescription = "Waiting to connect ...";
                break;
            case STARTED:
                statusDescription = "Started";
                break;
            case FOUND_CLASSIC_HEADSET:
                statusDescription = "Found classic headset";
                break;
            case REUSING_CONNECTION:
                statusDescription = "Reusing connection";
                break;
            case BLE_SCANNING:
                statusDescription = "BLE scanning ...";
                break;
            case FOUND_BP_SERVICE:
                statusDescription = "Found BP service";
                break;
            case CONNECTING_TO_BLE:
                statusDescription = "Connecting to BLE ...";
                break;
            case READING_HEADSET_VALUES:
                statusDescription = "Reading headset values";
                break;
            case USING_BT_CLASSIC:
                statusDescription = "Using BT classic";
                break;
            default:
                statusDescription = "Unknown status";
        }

        return statusDescription;
    }

    /**
     * Constant for an 'Android OS is too low' error
     */
    public final static int UPDATE_ANDROID = 1;
    /**
     * Constant for 'BLE connection not available'
     */
    public final static int NOT_CONNECTED = 1;
    /**
     * Constant for 'Writing to headset over BLE failed'
     */
    public final static int WRITE_FAILED = 2;
    /**
     * Constant for 'Parrott Button is already connected'
     */
    public final static int ALREADY_CONNECTED = 3;
    /**
     * Constant for 'Operation timed out'
     */
    public final static int UPDATE_TIMEOUT = 3;
    /**
     * Constant for 'Another in Progress connection' error
     */
    public final static int ALREADY_CONNECTING = 4;
    /**
     * Constant for No headset found
     */
    public final static int NO_HEADSET_CONNECTED = 5;
    /**
     * Constant for 'Headset is of a type that does not support our features'
     */
    public final static int HEADSET_NOT_SUPPORTED = 6;
    /**
     * Constant for 'Headset does not support Configurable Button service'
     */
    public final static int UPDATE_YOUR_FIRMWARE = 7;
    /**
     * Constant for 'This SDK/App is too old to connect to the firmware version on headset'
     */
    public final static int UPDATE_YOUR_SDK_APP = 8;
    /**
     * Constant for 'Headset Bluetooth Classic connection disconnected during BLE connection attempt'
     */
    public final static int HEADSET_DISCONNECTED = 9;
    /**
     * Constant for an unknown 'Timed out' error
     */
    public final static int TIMEOUT = 10;
    /**
     * Returns a description for a connection error code
     */
    public String getErrorName(final int errorCode) {
        String errorName;

        // Connect error codes and mode-update codes reuse values (1, 2 and 3), so each family
        // needs its own switch. Placing, for example, NOT_CONNECTED here next to UPDATE_ANDROID
        // would not compile. BLUETOOTH_NOT_AVAILABLE and BLE_REQUIRES_LOLLIPOP are declared at the
        // top of the class.
        switch (errorCode) {
            case UPDATE_ANDROID:
                errorName = "Android OS 4.4 or greater required for Classic Connection";
                break;
            case BLUETOOTH_NOT_AVAILABLE:
                errorName = "Bluetooth is not turned on";
                break;
            case ALREADY_CONNECTED:
                errorName = "Parrott Button is already connected";
                break;
            case ALREADY_CONNECTING:
                errorName = "Another connection attempt is already under way";
                break;
            case NO_HEADSET_CONNECTED:
                errorName = "No BlueParrot headset found";
                break;
            case HEADSET_NOT_SUPPORTED:
                errorName = "Headset may not support Configurable Button";
                break;
            case UPDATE_YOUR_FIRMWARE:
                errorName = "Firmware on the headset is not offering Configurable Button Service. Firmware may be too old";
                break;
            case UPDATE_YOUR_SDK_APP:
                errorName = "This SDK/App is too old to connect to the firmware version on headset";
                break;
            case HEADSET_DISCONNECTED:
                errorName = "Headset Bluetooth Classic connection disconnected during BLE connection attempt";
                break;
            case TIMEOUT:
                errorName = "Unknown error, connection attempt has timed out";
                break;
            case BLE_REQUIRES_LOLLIPOP:
                errorName = "Android OS 5.0/Lollipop or greater required for BLE Connection";
                break;
            default:
                errorName = "Unknown error";
        }

        return errorName;
    }

    /**
     * Handles only the onModeUpdateFailure reasons 1, 2 and 3; any other value falls through to
     * the default text.
     */
    public String getModeUpdateError(final int errorCode) {
        String errorName;

        switch (errorCode) {
            case NOT_CONNECTED:
                errorName = "BLE connection not available";
                break;
            case WRITE_FAILED:
                errorName = "Writing to headset over BLE failed";
                break;
            case UPDATE_TIMEOUT:
                errorName = "Operation timed out";
                break;
            default:
                errorName = "Unknow update error";
        }

        return errorName;
    }

    /**
     * Messages are dropped silently while ba is null, i.e. before bpConnect. The host must handle
     * an event named bp_message taking one string. Because the event is raised from a different
     * thread, SDK callbacks on any thread can use this.
     */
    private void BPmessage(String textMessage)
    {
        if (ba != null)
        ba.raiseEventFromDifferentThread(this,null, 0, "bp_message", false, new Object[] { textMessage });
    }

}
