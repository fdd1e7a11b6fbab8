package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.webkit.WebView;

import com.ralrevio.bolt.service.btle.BShareCharacteristic;
import com.ralrevio.bolt.service.btle.CompanionLink;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.support.R;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.ShareSiteType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Share-site sign-in against the stand-ins: on the sign-in page (ShareSiteOAuthLoginActivity) the site's redirect
 * with a code is exchanged for tokens, kept in ShareSiteDataStore-<code> (MyFitnessPal's redirect carries the token
 * itself); a code the site never gave is refused and the page says so. From the phone over BLE, the tokens the
 * phone got arrive as AUTH_DATA and the site is then reported signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareSiteSignInTest {

    private final CompanionLink mParent = new CompanionLink();

    private final List<byte[]> mNotifications = mParent.sent;

    @Test
    public void signInOnThePageAndFromThePhone() throws Exception {
        LaunchApp.start();
        Context app = RuntimeEnvironment.getApplication();
        ShareSiteDataStore store = new ShareSiteDataStore(app);

        SharePhone.signInOnPage(ShareSiteType.STRAVA);
        JSONObject tokens = StandIns.call("https://www.strava.com/_standin/tokens", null);
        assertTrue(tokens.getJSONArray("accessTokens").toString().contains(store.getAccessToken(ShareSiteType.STRAVA)));
        assertTrue(tokens.getJSONArray("refreshTokens").toString().contains(store.getRefreshToken(ShareSiteType.STRAVA)));

        // MyFitnessPal's implicit grant: the token itself comes in the redirect to the app's own scheme.
        SharePhone.signInOnPage(ShareSiteType.MYFITNESSPAL);
        JSONObject mfpTokens = StandIns.call("https://www.myfitnesspal.com/_standin/tokens", null);
        String mfpToken = store.getAccessToken(ShareSiteType.MYFITNESSPAL);
        assertTrue(mfpTokens.getJSONArray("accessTokens").toString().contains(mfpToken));

        ShareSiteOAuthLoginActivity refused = SharePhone.open(ShareSiteType.KOMOOT);
        WebView web2 = SharePhone.webOf(refused);
        shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, "https://www.app.example?code=never-given");
        assertTrue("refused", StandIns.await(refused::isFinishing, 20));
        assertEquals(ShareSiteOAuthLoginActivity.RESULT_AUTHORIZATION_FAIL, shadowOf(refused).getResultCode());
        assertEquals(app.getString(R.string.share_username_password_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(null, store.getAccessToken(ShareSiteType.KOMOOT));

        // A redirect that an earlier sign-in page got is refused on a later one; the page's own signs in.
        ShareSiteOAuthLoginActivity earlier = SharePhone.open(ShareSiteType.SPORTTRACKS);
        String earlierRedirect = SharePhone.redirectOf(shadowOf(SharePhone.webOf(earlier)).getLastLoadedUrl());
        ShareSiteOAuthLoginActivity later = SharePhone.open(ShareSiteType.SPORTTRACKS);
        WebView web3 = SharePhone.webOf(later);
        shadowOf(web3).getWebViewClient().shouldOverrideUrlLoading(web3, earlierRedirect);
        assertTrue("refused", StandIns.await(later::isFinishing, 20));
        assertEquals(ShareSiteOAuthLoginActivity.RESULT_AUTHORIZATION_FAIL, shadowOf(later).getResultCode());
        assertEquals(null, store.getAccessToken(ShareSiteType.SPORTTRACKS));
        SharePhone.signInOnPage(ShareSiteType.SPORTTRACKS);

        // The phone signed in to Komoot on its own screen and hands the tokens over.
        JSONObject phoneTokens = SharePhone.signIn(SharePhone.KOMOOT);
        String[] strings = {phoneTokens.getString("access_token"), phoneTokens.getString("refresh_token")};
        BShareCharacteristic share = SharePhone.hand(mParent, ShareSiteType.KOMOOT, strings[0], strings[1]);
        assertTrue("tokens kept", StandIns.await(() -> store.getAccessToken(ShareSiteType.KOMOOT) != null, 10));
        assertEquals(strings[0], store.getAccessToken(ShareSiteType.KOMOOT));
        assertEquals(strings[1], store.getRefreshToken(ShareSiteType.KOMOOT));
        mNotifications.clear();
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        share.onCharacteristicWriteRequest(phone, BGetShareSiteAuthStatusPacket.encodeReq(BoltShare.BShareSiteType.KOMOOT));
        Decoder rsp = new Decoder(mNotifications.get(mNotifications.size() - 1));
        assertEquals(BSharePacket.OpCode.GET_AUTH_STATUS.getCode(), rsp.uint8());
        assertEquals(BoltShare.BAuthStatus.AUTH, BGetShareSiteAuthStatusPacket.decodeRsp(rsp).getStatus());
    }
}
