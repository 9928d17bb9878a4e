/*
 * Wraps the Play Billing client in one process-wide object for one-time in-app products. `init`
 * stores a context, and `prepare` builds and connects the client. Once setup succeeds, `prepare`
 * loads SKU details into `productMap`, retrying every five seconds on failure. `buyProduct` only
 * launches a flow for SKUs already loaded, and its outcome arrives in `onPurchasesUpdated`, which
 * acknowledges purchased items and notifies `purchaseListener`. `recheckPayment` does the same for
 * already owned purchases through `checkPurchaseListener`, and `finishPurchase` consumes a token
 * in the background.
 */
package com.gp.googlepay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The object keeps a Context in a static field, which this lint suppression silences.
 */
@SuppressLint("StaticFieldLeak")
object GooglePay : PurchasesUpdatedListener {
    const val TAG = "GooglePay"
    private var mainHandler: Handler? = null
    private var billingClient: BillingClient? = null
    private var context: Context? = null
    /**
     * Keyed by SKU id and filled only by `querySkuDetails`, so until that succeeds `buyProduct`
     * fails with -4 and `getPrice` returns an empty string.
     */
    private val productMap = HashMap<String, SkuDetails>()
    private val gson = Gson()
    var purchaseListener: OnPurchasesListener? = null
    var checkPurchaseListener: OnCheckPurchaseListener? = null

    interface OnPurchasesListener {
        fun onPurchasesSucceed(purchasesList: List<GoogleItem>)
        fun onPurchasesFailed(errorCode: Int)
    }

    interface OnCheckPurchaseListener {
        fun onCheckSucceed(purchasesList: List<GoogleItem>)
    }

    /**
     * The default -1 is shared by user cancellation and unrecognised failures, so listeners cannot
     * tell those apart by code.
     */
    private fun handlePurchaseFailed(errorCode: Int = -1) {
        purchaseListener?.onPurchasesFailed(errorCode)
    }

    /**
     * Pending purchases are filtered out before acknowledging, and when no purchase is in the
     * PURCHASED state the check listener is not called at all.
     */
    private fun processCheckResponse(purchases: List<Purchase>) {
        val realPurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (realPurchases.isNotEmpty()) {
            realPurchases.forEach { purchase ->
                if (!purchase.isAcknowledged) {
                    ackPurchase(purchase.purchaseToken)
                }
            }
            checkPurchaseListener?.onCheckSucceed(purchases.map {
                GoogleItem(googleId = it.sku, buyToken = it.purchaseToken)
            })
        }
    }

    /**
     * Same acknowledge-then-notify sequence as the check path, but reports to `purchaseListener`
     * after a billing flow.
     */
    private fun processPurchaseResponse(purchases: List<Purchase>) {
        val realPurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (realPurchases.isNotEmpty()) {
            realPurchases.forEach { purchase ->
                if (!purchase.isAcknowledged) {
                    ackPurchase(purchase.purchaseToken)
                }
            }
            purchaseListener?.onPurchasesSucceed(purchases.map {
                GoogleItem(googleId = it.sku, buyToken = it.purchaseToken)
            })
        }
    }

    /**
     * Fire-and-forget on the IO dispatcher; the response code from `acknowledgePurchase` is
     * discarded.
     */
    fun ackPurchase(token: String) {
        GlobalScope.launch(Dispatchers.IO) { acknowledgePurchase(token) }
    }

    /**
     * Returns null when no client has been built yet, for example if `prepare` ran without a
     * context.
     */
    internal suspend fun acknowledgePurchase(buyToken: String): Int? {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(buyToken)
            .build()

        return billingClient?.acknowledgePurchase(acknowledgePurchaseParams)?.responseCode
    }

    fun buyProduct(activity: Activity, productId: String) {
        // An id not yet loaded into `productMap` reports -4 instead of launching a flow.
        if (productMap.containsKey(productId)) {
            productMap[productId]?.let { productDetails ->
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(productDetails).build()
                // This response is only logged; success or failure of the purchase itself is
                // delivered later through `onPurchasesUpdated`.
                val response = billingClient?.launchBillingFlow(activity, flowParams)
                LogUtils.d(TAG, "buyProduct response ${response?.responseCode}")
            }
        } else {
            handlePurchaseFailed(-4)
        }
    }

    /**
     * A missing client gives a null code, which is not OK, so this returns false.
     */
    internal suspend fun consumePurchase(buyToken: String): Boolean {
        val consumePurchaseParams = ConsumeParams.newBuilder()
            .setPurchaseToken(buyToken)
            .build()

        val code = billingClient?.consumePurchase(consumePurchaseParams)?.billingResult?.responseCode
        LogUtils.d(TAG, "consumePurchase $code")
        return code == BillingClient.BillingResponseCode.OK
    }

    /**
     * Consuming lets the same in-app product be bought again; the boolean result is ignored here.
     */
    fun finishPurchase(token: String) {
        GlobalScope.launch(Dispatchers.IO) { consumePurchase(token) }
    }

    fun getPrice(sku: String): String {
        return productMap[sku]?.price ?: ""
    }

    /**
     * Must precede `prepare`, which silently does nothing while the context is null.
     */
    fun init(context: Context) {
        this.context = context
    }

    /**
     * OK with a list goes to processing; USER_CANCELED reports -1; ITEM_ALREADY_OWNED reports -3;
     * everything else, including OK with a null list, reports -1.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        LogUtils.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchaseResponse(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            handlePurchaseFailed()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            handlePurchaseFailed(-3)
        } else {
            handlePurchaseFailed()
        }
    }

    /**
     * Every call builds a fresh client and overwrites `billingClient`, registering this object as
     * its purchases listener.
     */
    fun prepare(skuList: List<String>) {
        context?.let { c ->
            billingClient = BillingClient.newBuilder(c)
                .enablePendingPurchases()
                .setListener(GooglePay)
                .build()

            billingClient?.startConnection(object : BillingClientStateListener {
                // Disconnection is only logged; no reconnect is attempted here.
                override fun onBillingServiceDisconnected() {
                    LogUtils.d(TAG, "onBillingServiceDisconnected")
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    LogUtils.d(TAG, "onBillingSetupFinished ${billingResult.responseCode}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The SKU query runs off the main thread because `querySkuDetails`
                        // suspends on billing I/O.
                        GlobalScope.launch(Dispatchers.IO) {
                            querySkuDetails(skuList)
                        }
                    }
                }
            })

            context?.mainLooper?.let { looper ->
                mainHandler = Handler(looper)
            }
        }
    }

    /**
     * Any null or non-OK result schedules another attempt 5000 ms later with no retry limit, so a
     * persistent failure keeps looping.
     */
    suspend fun querySkuDetails(skuList: List<String>) {
        val skuDetailsResult = billingClient?.querySkuDetails(
            SkuDetailsParams.newBuilder().apply {
                setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            }.build())

        LogUtils.d(TAG, "querySkuDetails: ${skuDetailsResult?.billingResult?.responseCode}")
        if (skuDetailsResult == null || skuDetailsResult.billingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
            // Retry the query after 5 seconds
            GlobalScope.launch(Dispatchers.IO) {
                delay(5 * 1000)
                querySkuDetails(skuList)
            }
        } else {
            // Results are merged into `productMap`: a returned SKU overwrites its entry, while
            // SKUs missing from this response keep earlier entries.
            val skuDetailsList = skuDetailsResult.skuDetailsList
            skuDetailsList?.forEach {
                productMap[it.sku] = it
            }
        }
    }

    /**
     * Queries owned in-app purchases synchronously on the caller's thread and does nothing unless
     * the response is OK with a non-null list.
     */
    fun recheckPayment() {
        val purchaseResult = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchaseResult?.billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseResult?.purchasesList?.let { purchases ->
                processCheckResponse(purchases)
            }
        }
    }
}
