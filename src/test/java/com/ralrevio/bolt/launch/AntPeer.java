/*
 * Plays an ANT sensor for the launch tests: the constructor registers and pairs it as a saved
 * sensor, and installRadio must have run before the app can open ANT channels. heard() puts search
 * pages with the device's channel id on every open search channel. connectWhenAsked() repeats that
 * until channel() finds the channel the app opened to the device number. broadcast() then sends
 * data pages on that channel, and commonPage() sends common pages to any plugin that has access to
 * the device. channel() and broadcast() both read the device type that connectWhenAsked records.
 */
package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;

import org.robolectric.RuntimeEnvironment;

/**
 * An ANT sensor played on the ANT stand-in's radio side: paired as the discovery page's save does, it broadcasts
 * data pages on the channel the app opens for it.
 */
final class AntPeer {

    /**
     * The number carried in the channel id; pages and channels are matched to this peer by it
     * alone.
     */
    private final int mDeviceNumber;
    private final int mTransmissionType;
    /**
     * Zero until connectWhenAsked sets it, so before that channel() only accepts channels whose id
     * leaves the type as 0.
     */
    private int mDeviceType;
    /**
     * The sensor as StdSensorManager registered it, so tests can check its state.
     */
    final StdSensor sensor;

    /**
     * The device's ANT radio and its services, installed as Android reports an install: a current radio service,
     * version code above 40700 (the app takes 55 dB off the RSSI of older ones).
     */
    static void installRadio() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this system feature the device has no ANT radio library, whatever packages are
        // present.
        shadowOf(app.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        for (String pkg : new String[]{"com.dsi.ant.plugins.antplus", "com.dsi.ant.service.socket"}) {
            // Both packages get the same version; 41400 is above the 40700 limit named in the doc
            // comment, so RSSI reaches the app unchanged.
            ShadowDeviceLauncher.installPackage(app, pkg, "4.14.0", 41400);
            // The broadcast tells listeners in the app that each package arrived, as happens after
            // a real install.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
    }

    AntPeer(ANTSensorType type, int deviceNumber) {
        this(type, deviceNumber, 0);
    }

    /** A device whose channel id has this transmission type (as the search heard it). */
    AntPeer(ANTSensorType type, int deviceNumber, int transmissionType) {
        mDeviceNumber = deviceNumber;
        mTransmissionType = transmissionType;
        // Registration comes before pairing because pair() takes the sensor that registerCp
        // returns.
        sensor = StdSensorManager.get().registerCp(new ANTConnectionParams(type, deviceNumber, transmissionType));
        StdSensorProfileManager.get().pair(sensor, StdSensorProfileManager.DEFAULT_PROFILE, null);
    }

    /** The device is heard by the app's search: a page with its channel id (device type given) and RSSI. */
    void heard(int deviceType) {
        for (AntChannel search : AntChannelProvider.getChannels()) {
            // A search channel is an open channel with no id yet or with device number 0 (a
            // wildcard search), so channels already set to one device never get search pages.
            if (search.isOpen() && (search.getChannelId() == null || search.getChannelId().getDeviceNumber() == 0)) {
                // The payload's eight bytes are zero. After them the device number goes low byte
                // first: for 4321 (0x10E1) that is 0xE1 then 0x10. Then come the device type, the
                // transmission type, and -50 where AntRadioTest puts its -35 dBm RSSI.
                search.receiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(0x4E, new byte[]{
                        (byte) search.getChannelNumber(), 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xC0,
                        (byte) mDeviceNumber, (byte) (mDeviceNumber >> 8), (byte) deviceType, (byte) mTransmissionType, 0x20, -50, 0}));
            }
        }
    }

    /** Heard by the search until the app opens a channel to the device. */
    void connectWhenAsked(int deviceType) {
        mDeviceType = deviceType;
        // Gives up after 10 rounds of one pass each, so a test that never gets a channel sees
        // channel() return null rather than waiting forever.
        for (int i = 0; i < 10 && channel() == null; i++) {
            heard(deviceType);
            LaunchApp.pass(1);
        }
    }

    /** The open channel the app set to this device's number (and its type, where the channel names one). */
    AntChannel channel() {
        for (AntChannel channel : AntChannelProvider.getChannels()) {
            // A channel whose id names a device type must match the type given to
            // connectWhenAsked; type 0 matches any.
            if (channel.isOpen() && channel.getChannelId() != null
                    && channel.getChannelId().getDeviceNumber() == mDeviceNumber
                    && (channel.getChannelId().getDeviceType() == 0 || channel.getChannelId().getDeviceType() == mDeviceType)) {
                return channel;
            }
        }
        return null;
    }

    /** The device broadcasts an ANT+ common page (80, 81) to the plugin that has access to it (plugin sensors). */
    void commonPage(int... page) {
        byte[] bytes = new byte[page.length];
        for (int i = 0; i < page.length; i++) {
            bytes[i] = (byte) page[i];
        }
        // Only plugins that were granted access and are common-page capable get the page. When
        // none match, nothing is sent.
        for (AntPluginPcc pcc : AntPluginPcc.getAccessed()) {
            if (pcc.getAntDeviceNumber() == mDeviceNumber && pcc instanceof AntPlusCommonPcc) {
                ((AntPlusCommonPcc) pcc).receiveCommonPage(bytes);
            }
        }
    }

    /** The device broadcasts an 8-byte data page. */
    void broadcast(int... page) {
        AntChannel channel = channel();
        // The first byte is the channel number the app opened, so broadcast needs channel() to
        // find an open channel; call it after connectWhenAsked has returned one.
        byte[] message = new byte[1 + page.length];
        message[0] = (byte) channel.getChannelNumber();
        for (int i = 0; i < page.length; i++) {
            message[1 + i] = (byte) page[i];
        }
        channel.receiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(0x4E, message));
    }
}
