/*
 * account posts a new user with a unique email to the cloud users endpoint through StandIns and
 * returns the reply. signIn encodes that user's id and token into parts and feeds them to a
 * BShareCharacteristic as writes from a simulated phone, then waits until StdCloudManager has a
 * cloud user. Tests call account first, then signIn, and use the account JSON to match ids later.
 */
package com.ralrevio.bolt.launch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ralrevio.bolt.service.btle.BShareCharacteristic;
import com.ralrevio.bolt.service.btle.CompanionLink;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.support.cloud.StdCloudManager;

import org.json.JSONObject;

/**
 * The rider's cloud account made on the cloud stand-in, and signed in on the device as the phone does it: its id and
 * token written over BLE to the share characteristic; then the device fetches the user.
 */
final class PhoneCloudSignIn {

    private PhoneCloudSignIn() {
    }

    /** A new account on the cloud: its JSON (id, token, email). */
    static JSONObject account(String first, String last) throws Exception {
        // nanoTime keeps the email unique, so repeated runs against the same store create new
        // users.
        return StandIns.call("https://www.cloud-service.example/api/v1/users",
                new JSONObject().put("user", new JSONObject().put("email", "rider" + System.nanoTime() + "@mail.example")
                        .put("password", "s3cret").put("first", first).put("last", last)).toString());
    }

    static void signIn(JSONObject user) throws Exception {
        // A new characteristic over a new CompanionLink receives the writes directly, with no BLE
        // connection.
        BShareCharacteristic share = new BShareCharacteristic(new CompanionLink());
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The parts are delivered in their encoded order as consecutive write requests from the
        // same phone.
        for (byte[] part : BShareAuthDataCodec.encodeReqParts(BoltShare.BShareSiteType.WAHOOCLOUD,
                new String[]{user.getString("id"), user.getString("token"), "P"}, 20)) {
            share.onCharacteristicWriteRequest(phone, part);
        }
        // If no cloud user arrives within the bound, this throws instead of returning, so callers
        // need not check.
        if (!StandIns.await(() -> StdCloudManager.get().getCloudUser() != null, 30)) {
            throw new AssertionError("not signed in");
        }
    }
}
