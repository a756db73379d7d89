package com.bririrex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;

import gameserver.VerifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

public class PayTest extends SdkTestCase {
    /**
     * Request code the purchase screen is expected to be started with.
     */
    private static final int RC_INAPP_PAY = 10001;
    /**
     * %d fills isFirst inside extInfo, which is itself escaped JSON. The tests expect amount 199
     * to be reported as af_revenue "1.99", isFirst 1 to be tracked as first_charge and isFirst 0
     * to be tracked under the productId gem_199.
     */
    private static final String PAY = "{\"productName\":\"Gems\",\"productId\":\"gem_199\",\"roleId\":\"r1\",\"amount\":199,"
            + "\"extInfo\":\"{\\\"amount\\\":199,\\\"isFirst\\\":%d}\"}";
    private KeyPair playKey;
    private KeyPair otherKey;
    private PlayBillingStandIn play;
    private VerifyServer server;
    private VerifyServer refusingServer;

    @Before
    public void bindPlayAndStartServers() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        playKey = generator.generateKeyPair();
        // otherKey signs purchases the SDK should reject, and it is refusingServer's only key, so
        // that server answers err 1 to every purchase signed with playKey.
        otherKey = generator.generateKeyPair();
        play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        server = new VerifyServer(0, base64(playKey));
        refusingServer = new VerifyServer(0, base64(otherKey));
        useServer(server);
    }

    @After
    public void stopServers() {
        server.stop();
        refusingServer.stop();
    }

    private static String base64(KeyPair key) {
        return Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private void useServer(VerifyServer verifyServer) {
        // signKey stays playKey's public key, so only verifyUrl changes and the refusing server
        // sees purchases the SDK itself has accepted.
        GameSDKProxy.initSDK("{\"appId\":1,\"clientId\":\"c\",\"signKey\":\"" + base64(playKey)
                + "\",\"verifyUrl\":\"" + verifyServer.url() + "\"}", 0);
    }

    /** Pays through to Google Play's purchase screen, and returns its request. */
    private ShadowActivity.IntentSenderRequest payToPurchaseScreen(int handler, int isFirst) throws InterruptedException {
        // Kept so the wait, which compares by identity, ends on a new request even when an earlier
        // pay in the same test left one behind.
        ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
        GameSDKProxy.pay(String.format(PAY, isFirst), handler);
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    private int owned() {
        return play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    /** A bought purchase that the refusing server turned down: it stays owned. */
    private void ownRefusedPurchase() throws Exception {
        useServer(refusingServer);
        ShadowActivity.IntentSenderRequest screen = payToPurchaseScreen(7, 1);
        GameSDKProxy.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, play.buy(playKey.getPrivate()));
        await(() -> lua(7).size() == 1);
        assertEquals("{code=1,msg=\"支付失败\"}", lua(7).get(0));
        assertEquals(1, refusingServer.requests());
        // Turned down by the server, the purchase is not consumed.
        assertEquals(1, owned());
        useServer(server);
    }

    @Test
    public void payIsVerifiedConsumedAndReported() throws Exception {
        ShadowActivity.IntentSenderRequest screen = payToPurchaseScreen(5, 1);
        assertEquals(RC_INAPP_PAY, screen.requestCode);
        GameSDKProxy.onActivityResult(activity, RC_INAPP_PAY, Activity.RESULT_OK, play.buy(playKey.getPrivate()));
        await(() -> tracked().contains("first_charge"));
        assertEquals("{code=0,msg=\"支付成功\"}", lua(5).get(0));
        assertEquals(0, owned());
        Map<String, Object> report = ShadowAppsFlyerLib.events.get("first_charge");
        assertEquals("1.99", report.get("af_revenue"));
        assertEquals("USD", report.get("af_currency"));

        // This second purchase, with isFirst 0, should be tracked under gem_199, and each of the
        // two purchases costs one server request.
        payToPurchaseScreen(6, 0);
        GameSDKProxy.onActivityResult(activity, RC_INAPP_PAY, Activity.RESULT_OK, play.buy(playKey.getPrivate()));
        await(() -> tracked().contains("gem_199"));
        assertEquals(2, server.requests());
    }

    @Test
    public void cancelledOrBadlySignedPurchaseFailsBeforeTheServer() throws Exception {
        payToPurchaseScreen(5, 1);
        GameSDKProxy.onActivityResult(activity, RC_INAPP_PAY, Activity.RESULT_CANCELED, null);
        assertEquals("{code=1,msg=\"支付失败\"}", lua(5).get(0));

        payToPurchaseScreen(6, 1);
        // Expected to fail before the server, so no request reaches it.
        GameSDKProxy.onActivityResult(activity, RC_INAPP_PAY, Activity.RESULT_OK, play.buy(otherKey.getPrivate()));
        assertEquals("{code=1,msg=\"支付失败\"}", lua(6).get(0));
        assertEquals(0, server.requests());
    }

    @Test
    public void ownedProductIsVerifiedAndConsumedBeforeItIsBoughtAgain() throws Exception {
        ownRefusedPurchase();
        // No buy follows: the owned purchase should be verified and consumed, and a new purchase
        // screen still opened.
        payToPurchaseScreen(8, 0);
        assertEquals("{code=0,msg=\"支付成功\"}", lua(8).get(0));
        assertEquals(0, owned());
        // Expected even though this pay passed isFirst 0: the report follows the owned purchase,
        // which was bought with isFirst 1.
        assertTrue(tracked().contains("first_charge"));
    }

    @Test
    public void loginRestoresOwnedPurchases() throws Exception {
        ownRefusedPurchase();
        GameSDKProxy.login("{\"loginType\":\"google\"}", 0);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("id", "g-1"));
        await(() -> owned() == 0);
        assertEquals(1, server.requests());
    }

    @Test
    public void unreachableServerFailsThePay() throws Exception {
        refusingServer.stop();
        useServer(refusingServer);
        ShadowActivity.IntentSenderRequest screen = payToPurchaseScreen(5, 1);
        GameSDKProxy.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, play.buy(playKey.getPrivate()));
        await(() -> lua(5).size() == 1);
        assertEquals("{code=1,msg=\"支付失败\"}", lua(5).get(0));
    }

    @Test
    public void serverAnswerAfterTheHelperIsDisposedStillReportsThePay() throws Exception {
        ShadowActivity.IntentSenderRequest screen = payToPurchaseScreen(5, 1);
        GameSDKProxy.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, play.buy(playKey.getPrivate()));
        // Disposed before the server answers; the late answer must still reach Lua.
        GameSDKProxy.onDestroy(activity);
        await(() -> lua(5).size() == 1);
        assertEquals("{code=0,msg=\"支付成功\"}", lua(5).get(0));
    }

    @Test
    public void payWithParamsThatAreNotJsonFails() {
        GameSDKProxy.pay("gem_199", 9);
        assertEquals("{code=1,msg=\"支付失败\"}", lua(9).get(0));
    }
}
