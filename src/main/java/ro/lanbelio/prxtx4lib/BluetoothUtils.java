/*
 * Reads Bluetooth audio state for a B4A app. An asynchronous headset-profile query stores a
 * display name in the static BTheadsetName and raises an event. Helpers inspect the device carried
 * in a Bluetooth broadcast intent, and a scan of bonded devices looks for a connected audio
 * device. The query shares the static ba and BTheadsetName with its callback, so callers read the
 * name only after the event fires. On Android 12 and later the queries first check the connect
 * permission and stop with a log line when it is missing.
 */
package ro.lanbelio.prxtx4lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import anywheresoftware.b4a.BA;

import java.util.List;
import java.util.Set;

@BA.Author("Alex Sample")
@BA.ShortName("BluetoothUtils")
public class BluetoothUtils {


    /**
     * Starts as "" and is written only by the headset callback; it keeps the last name found, and
     * neither an early return nor an empty device list clears it.
     */
    public static String BTheadsetName = "";
    private static BA ba;

    /**
     * getProfileProxy delivers the result on a callback and this method only waits a fixed second,
     * so the name may arrive before or after it returns; react to the event instead of reading
     * BTheadsetName right after the call.
     */
    public static void getConnectedBluetoothHeadsetName(BA innerBa) {

        // Kept in a static field so the listener can reach it; each call replaces it for every
        // pending callback.
        ba = innerBa;

        // Проверяем разрешения на Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isBluetoothConnectPermissionGranted(ba)) {
            // No event is raised on this path or the two below, so only the log shows that the
            // query stopped.
            BA.Log( "BLUETOOTH_CONNECT permission not granted");
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) ba.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            BA.Log("Bluetooth is not supported on this device");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            BA.Log( "Bluetooth is not enabled");
            return;
        }

        BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Only the headset profile is handled.
                if (profile == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
                    if (!connectedDevices.isEmpty()) {
                        // Only the first connected device is used; any other connected headsets
                        // are ignored.
                        BluetoothDevice device = connectedDevices.get(0);
                        // Hyphens become spaces before matching. The model-code checks are
                        // lower-case substring tests run in order, and the first match decides the
                        // display name.
                        // A name not yet known reads as "".
                        BTheadsetName = (device.getName() == null ? "" : device.getName()).replace("-"," ");
                        // Example: a device named Foo-S650 becomes Foo S650, matches s650 and gets
                        // the fixed prefix; a name matching none of the tests keeps its
                        // hyphen-free form.
                        if (BTheadsetName.toLowerCase().contains("b01")) BTheadsetName = "Anysecu B01";
                        else
                        if (BTheadsetName.toLowerCase().contains("b450") || BTheadsetName.toLowerCase().contains("s650") || BTheadsetName.toLowerCase().contains("b450")  || BTheadsetName.toLowerCase().contains("s450")  || BTheadsetName.toLowerCase().contains("m300"))
                        {
                          BTheadsetName = "BlueParrot " + BTheadsetName;
                        } else if (BTheadsetName.toLowerCase().contains("kst"))  BTheadsetName = "ABBREE";
                        BA.Log (BTheadsetName + " connected");
                        // The event a_i carries no arguments and has the listener as sender; its
                        // handler reads BTheadsetName for the result.
                        if (ba != null)
                        ba.raiseEventFromDifferentThread(this,null, 0, "a_i", false, new Object[0]);
                    }
                    // The proxy is closed after each read, even when no device was connected, so
                    // every query opens a fresh one.
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Only logs; BTheadsetName keeps its last value.
                BA.Log("BT disconnected");
            }
        };

        // Асинхронный вызов
        bluetoothAdapter.getProfileProxy(ba.context, serviceListener, BluetoothProfile.HEADSET);
        // Ожидание результата
        try {
            // Blocks the calling thread for one second whether or not the callback has arrived; an
            // interrupt only prints its stack trace.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Проверка разрешения BLUETOOTH_CONNECT (Android 12+)
    private static boolean isBluetoothConnectPermissionGranted(BA ba) {
        // Reached only on Android 12 and later, where BLUETOOTH_CONNECT is a runtime permission.
        return ba.context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the typed getParcelableExtra on Android 13 and later; returns "" when the intent
     * carries no device, otherwise whatever getName returns.
     */
    public String getBluetoothDeviceName(Intent intent) {
        BluetoothDevice device;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
            device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }

        return device != null ? device.getName() : ""; // Возвращаем имя, если устройство найдено
    }

    /**
     * A missing device or a missing class both give false.
     */
    public static boolean isBluetoothAudioDevice(Intent intent) {
        BluetoothDevice device;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
            device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        }

        if (device != null) {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                int deviceClass = bluetoothClass.getDeviceClass();

                // Аудио-устройства (гарнитуры, наушники, портативное и автомобильное аудио)
                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE || // Гарнитура
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES || // Наушники
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || // Носимая гарнитура
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO || // Портативное аудио
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO // Автомобильное аудио
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of the first bonded audio-class device in the set's iteration order while
     * any A2DP or headset connection is up, otherwise "".
     */
    public static String getConnectedBluetoothAudioDevice(BA ba) {
        BluetoothAdapter btAdapter;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BluetoothManager btManager = (BluetoothManager) ba.context.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (btAdapter == null || !btAdapter.isEnabled()) {
            BA.Log("BluetoothHelper: Bluetooth is OFF or unavailable!");
            return "";
        }
        // Here adapter state is checked before permission, so with Bluetooth off the permission
        // log never appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isBluetoothConnectPermissionGranted(ba)) {
            BA.Log( "BLUETOOTH_CONNECT permission not granted");
            return "";
        }

        BA.Log("BluetoothHelper: Checking for actively connected Bluetooth audio device...");

        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();

        for (BluetoothDevice device : bondedDevices) {
            if (device.getBluetoothClass() != null) {
                int deviceClass = device.getBluetoothClass().getDeviceClass();

                // Проверяем, является ли устройство аудио-устройством
                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {

                    // Проверяем, подключён ли профиль A2DP или гарнитуры
                    int profileA2DP = btAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                    // These states belong to the whole profile, not this device, so any connected
                    // A2DP or headset device lets the first audio-class bonded device match.
                    int profileHeadset = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

                    if (profileA2DP == BluetoothProfile.STATE_CONNECTED
                            || profileHeadset == BluetoothProfile.STATE_CONNECTED) {
                        String deviceName = device.getName();
                        BA.Log("BluetoothHelper: Connected Bluetooth Audio Device - " + deviceName);
                        return deviceName;
                    }
                }
            }
        }

        BA.Log("BluetoothHelper: No Bluetooth Audio Device is currently connected.");
        return "";
    }

}
