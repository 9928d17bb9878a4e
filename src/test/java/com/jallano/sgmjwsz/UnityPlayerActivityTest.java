package com.jallano.sgmjwsz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.gp.googlepay.GoogleItem;
import com.gp.googlepay.GooglePay;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * This one string is used three ways: as the package whose launch intent is resolved, as the
     * SKU listed and bought in PlayStore, and as the prefix of the prefs file name.
     */
    private static final String PRODUCT = "com.jallano.sgmjwsz";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can drive pause, resume, newIntent, stop and destroy after launch.
     */
    private ActivityController<? extends UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void clearStore() {
        // PlayStore is a Kotlin object, so its prices, purchases and next-flow state outlive a
        // test. Without this reset, a purchase left by one test would make the next test's buy
        // return ITEM_ALREADY_OWNED.
        PlayStore.INSTANCE.clear();
    }

    /** Starts the app as the launcher does: the manifest's launcher entry, through create, start and resume. */
    @SuppressWarnings("unchecked")
    private void launch(String unityArgs) throws Exception {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher entry,
        // which fails the test here. A null unityArgs still puts the "unity" extra, with a null
        // value.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PRODUCT).putExtra("unity", unityArgs);
        // The class is taken from the resolved component, so the test follows whichever
        // UnityPlayerActivity subclass the manifest names.
        Class<? extends UnityPlayerActivity> launcher =
                (Class<? extends UnityPlayerActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(launcher, intent).setup();
        activity = controller.get();
    }

    private void launchWithProduct(String price) throws Exception {
        // The price is listed before launch. The test then polls until GooglePay reports that
        // exact string for PRODUCT, e.g. "NT$30", so every later click finds a loaded product.
        PlayStore.INSTANCE.list(PRODUCT, price);
        launch(null);
        waitFor(() -> price.equals(GooglePay.INSTANCE.getPrice(PRODUCT)));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // The condition is checked once more, so one still false after 500 tries fails the test
        // instead of going on.
        assertTrue(condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button button() {
        // findViewById gives null when the activity never added the button, which the test for an
        // already bought app relies on.
        return activity.findViewById(R.id.btn_remove_ads);
    }

    private UnityPlayer player() {
        // The player is expected as the content frame's first child. Any other view there makes
        // this cast throw.
        return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean bought() {
        // Mode 0 is MODE_PRIVATE. A missing "buy" key reads as 0, so only a stored 1 counts as
        // bought.
        return context.getSharedPreferences(PRODUCT + ".v2.playerprefs", 0).getInt("buy", 0) == 1;
    }

    private void assertBoughtWithButtonHidden() {
        assertTrue(bought());
        assertFalse(button().isShown());
        // The toast is compared by its text with the string resource, not with a literal.
        assertEquals(context.getString(R.string.buy_success), ShadowToast.getTextOfLatestToast());
    }

    private void buyElsewhere(int state) {
        // Buys straight in PlayStore, not through the app's BillingClient, so no purchase listener
        // is called. The app can learn of this purchase only by asking the store.
        PlayStore.INSTANCE.payNextFlow(state);
        PlayStore.INSTANCE.buy(PRODUCT);
    }

    // Job 1 and the README's start command: what the screen holds once the app has started.
    @Test
    public void startShowsPlayerWithRemoveAdsButtonAndLoadsProduct() throws Exception {
        launchWithProduct("NT$60");
        // Diagnostic output only. Nothing is asserted on it.
        System.out.println("Started " + activity.getLocalClassName() + ", resumed: " + activity.isResumed()
                + "; screen: " + player().getClass().getSimpleName() + " with button '" + button().getText()
                + "', showing: " + button().isShown());
        // start() sets running, and the final resume() clears paused.
        assertTrue(player().running);
        assertFalse(player().paused);
        // Compared with a literal rather than a resource, so this fails if the button label
        // resource changes.
        assertEquals("去除廣告", button().getText().toString());
        assertTrue(button().isShown());
    }

    @Test
    public void startHandsOnUnityArgumentsAndShowsNoButtonOnceBought() throws Exception {
        // commit() writes synchronously, so the activity already reads buy=1 when it is created.
        context.getSharedPreferences(PRODUCT + ".v2.playerprefs", 0).edit().putInt("buy", 1).commit();
        launch("-force-gles");
        assertEquals("-force-gles", activity.getIntent().getStringExtra("unity"));
        // When the app is bought, no button is added at all, not merely hidden.
        assertNull(button());
    }

    // Job 2.
    @Test
    public void buttonBuysRemoveAds() throws Exception {
        launchWithProduct("NT$30");
        // Only the next single flow is paid: PlayStore.buy clears the state it reads.
        PlayStore.INSTANCE.payNextFlow(Purchase.PurchaseState.PURCHASED);
        button().performClick();
        // get(0) throws while the owned list is empty, which ends the wait with an error rather
        // than a retry.
        waitFor(() -> PlayStore.INSTANCE.owned().get(0).isAcknowledged());
        assertBoughtWithButtonHidden();
    }

    // Job 3.
    @Test
    public void failedPurchasesLeaveTheAppUnbought() throws Exception {
        launchWithProduct("NT$30");
        // No paid flow was set, so the stub answers USER_CANCELED and a failure toast is expected.
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.buy_failed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A SKU that was never listed yields no details, and it is still expected to end in a
        // failure toast.
        GooglePay.INSTANCE.buyProduct(activity, "not.listed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.buy_failed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A pending purchase is added to PlayStore's owned list with response OK, yet it must
        // leave no toast, no bought flag and the button shown.
        PlayStore.INSTANCE.payNextFlow(Purchase.PurchaseState.PENDING);
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(bought());
        assertTrue(button().isShown());
    }

    @Test
    public void alreadyOwnedRechecksAndEndsBought() throws Exception {
        launchWithProduct("NT$30");
        // The store already owns PRODUCT, so the click's flow answers ITEM_ALREADY_OWNED (code -3,
        // as the last test checks), and the app must still end bought.
        buyElsewhere(Purchase.PurchaseState.PURCHASED);
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertBoughtWithButtonHidden();
    }

    // Job 4.
    @Test
    public void showBuyConfirmsBeforeBuying() throws Exception {
        launchWithProduct("NT$30");
        UnityPlayerActivity.ShowBuy();
        // Lets whatever ShowBuy posted to the main looper run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title and message are checked against literals, not resources.
        assertEquals("確定解鎖？", shadowOf(dialog).getTitle().toString());
        assertEquals("去除廣告並解鎖存檔功能", shadowOf(dialog).getMessage().toString());
        // Cancelling must close the dialog without starting any billing flow, so PlayStore stays
        // empty.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(PlayStore.INSTANCE.owned().isEmpty());

        UnityPlayerActivity.ShowBuy();
        shadowOf(Looper.getMainLooper()).idle();
        // Set after the dialog opens but before the confirm, so the flow started by that confirm
        // is paid.
        PlayStore.INSTANCE.payNextFlow(Purchase.PurchaseState.PURCHASED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bought());
    }

    // Job 5.
    @Test
    public void resumeRestoresAnOwnedPurchaseOnce() throws Exception {
        // No price is listed, so this path needs no loaded product.
        launch(null);
        buyElsewhere(Purchase.PurchaseState.PURCHASED);
        // Pausing and resuming is expected to find the purchase made outside the app, acknowledge
        // it and mark the app bought.
        controller.pause().resume();
        waitFor(() -> PlayStore.INSTANCE.owned().get(0).isAcknowledged());
        assertBoughtWithButtonHidden();

        ShadowToast.reset();
        // A second resume finds the same purchase already handled, so it must show no toast again.
        controller.pause().resume();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // Job 6.
    @Test
    public void activityForwardsToUnityPlayer() throws Exception {
        launch(null);
        UnityPlayer player = player();
        long now = SystemClock.uptimeMillis();
        for (KeyEvent key : new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A),
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A),
                new KeyEvent(now, "ab", 0, 0)}) {
            activity.dispatchKeyEvent(key);
            assertSame(key, player.lastEvent);
        }
        // Arguments are downTime, eventTime, action, x, y and metaState.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.onTouchEvent(touch);
        assertSame(touch, player.lastEvent);
        activity.onGenericMotionEvent(touch);
        assertSame(touch, player.lastEvent);

        Configuration config = new Configuration();
        activity.onConfigurationChanged(config);
        assertSame(config, player.lastConfiguration);
        activity.onWindowFocusChanged(true);
        assertTrue(player.windowFocused);
        // Level 10 is TRIM_MEMORY_RUNNING_LOW and is expected not to reach the player. Level 15
        // (TRIM_MEMORY_RUNNING_CRITICAL) and onLowMemory each count once, giving 2.
        activity.onTrimMemory(10);
        assertEquals(0, player.lowMemoryCalls);
        activity.onTrimMemory(15);
        activity.onLowMemory();
        assertEquals(2, player.lowMemoryCalls);

        Intent next = new Intent().putExtra("unity", "next");
        controller.newIntent(next);
        // The activity is expected to adopt the new intent as its own.
        assertSame(next, activity.getIntent());

        controller.pause();
        assertTrue(player.paused);
        controller.stop();
        assertFalse(player.running);
        controller.destroy();
        assertTrue(player.destroyed);
    }

    // Job 7.
    @Test
    public void priceAndFinishPurchaseForOtherCallers() throws Exception {
        launchWithProduct("NT$90");
        // An SKU that GooglePay holds no details for gives an empty string, not null.
        assertEquals("", GooglePay.INSTANCE.getPrice("not.listed"));
        PlayStore.INSTANCE.payNextFlow(Purchase.PurchaseState.PURCHASED);
        button().performClick();
        // Read with no wait, right after the click. Finishing the purchase is expected to consume
        // it, emptying PlayStore's owned list.
        GooglePay.INSTANCE.finishPurchase(PlayStore.INSTANCE.owned().get(0).getPurchaseToken());
        waitFor(() -> PlayStore.INSTANCE.owned().isEmpty());
        PlayStore.INSTANCE.payNextFlow(Purchase.PurchaseState.PURCHASED);
        button().performClick();
        // Checked with no wait. Because the first purchase was consumed, the second paid flow adds
        // one fresh purchase instead of answering ITEM_ALREADY_OWNED.
        assertEquals(1, PlayStore.INSTANCE.owned().size());
    }

    // The failure codes that the activity tells apart: -3 for an owned item, -1 for all else.
    @Test
    public void purchaseUpdatesMapToFailureCodes() {
        List<Integer> codes = new ArrayList<>();
        // Replaces GooglePay's listener directly. No activity is launched in this test.
        GooglePay.INSTANCE.setPurchaseListener(new GooglePay.OnPurchasesListener() {
            @Override
            public void onPurchasesSucceed(List<GoogleItem> purchasesList) {
            }

            @Override
            public void onPurchasesFailed(int errorCode) {
                codes.add(errorCode);
            }
        });
        for (int code : new int[] {BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.USER_CANCELED,
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, BillingClient.BillingResponseCode.ERROR}) {
            // A null purchase list is passed for every code. Even OK must therefore map to failure
            // code -1, so only ITEM_ALREADY_OWNED gives -3.
            GooglePay.INSTANCE.onPurchasesUpdated(new BillingResult(code), null);
        }
        assertEquals(List.of(-1, -1, -3, -1), codes);
    }
}
