/*
 * Stand-in for Google Play billing (library 3.x with its Kotlin suspend functions), which no registry
 * here serves: only the members that GooglePay uses. PlayStore stands for the Play account that every
 * client shares. It answers unpaid: a billing flow is cancelled unless a test's own call to
 * PlayStore.payNextFlow has made the next one paid, and it lists no SKU unless a test's own call adds it.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

object PlayStore {
    private val prices = HashMap<String, String>()
    private val owned = ArrayList<Purchase>()
    private var nextFlowState: Int? = null
    private var lastToken = 0

    @Synchronized fun list(sku: String, price: String) { prices[sku] = price }

    @Synchronized fun payNextFlow(purchaseState: Int) { nextFlowState = purchaseState }

    @Synchronized fun clear() {
        prices.clear()
        owned.clear()
        nextFlowState = null
    }

    @Synchronized fun owned(): List<Purchase> = ArrayList(owned)

    @Synchronized fun details(skus: List<String>) = skus.filter { it in prices }.map { SkuDetails(it, prices.getValue(it)) }

    @Synchronized fun buy(sku: String): Pair<Int, Purchase?> {
        val state = nextFlowState
        nextFlowState = null
        return when {
            owned.any { it.sku == sku } -> BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED to null
            state == null -> BillingClient.BillingResponseCode.USER_CANCELED to null
            else -> BillingClient.BillingResponseCode.OK to
                Purchase(sku, "token-${++lastToken}", state).also { owned.add(it) }
        }
    }

    @Synchronized fun acknowledge(token: String): Int {
        val purchase = owned.find { it.purchaseToken == token } ?: return BillingClient.BillingResponseCode.ITEM_NOT_OWNED
        purchase.isAcknowledged = true
        return BillingClient.BillingResponseCode.OK
    }

    @Synchronized fun consume(token: String) =
        if (owned.removeIf { it.purchaseToken == token }) BillingClient.BillingResponseCode.OK
        else BillingClient.BillingResponseCode.ITEM_NOT_OWNED
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Does nothing here. The real 3.x builder's build() throws unless this was called and a
         * listener was set.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }

    /**
     * Reports OK at once, on the caller's thread. The real client connects to the Play service and
     * calls back asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    /**
     * Settles the purchase at once and calls the listener before returning. The real library opens
     * the Play purchase screen and delivers the result to the listener later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val (code, purchase) = PlayStore.buy(params.skuDetails.sku)
        listener?.onPurchasesUpdated(BillingResult(code), purchase?.let { mutableListOf(it) })
        return BillingResult(code)
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
        BillingResult(BillingResponseCode.OK), if (skuType == SkuType.INAPP) PlayStore.owned() else emptyList())
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResult: BillingResult)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult(val responseCode: Int)

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int) {
    @Volatile var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val price: String)

class SkuDetailsParams(val skusList: List<String>) {
    class Builder {
        private var skus = emptyList<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        /**
         * The type is ignored, so details come back for any listed SKU, unlike the real query,
         * which filters by type.
         */
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = PurchaseTokenBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams(val purchaseToken: String) {
    companion object {
        fun newBuilder() = PurchaseTokenBuilder(::ConsumeParams)
    }
}

class PurchaseTokenBuilder<T>(private val make: (String) -> T) {
    private var token = ""
    fun setPurchaseToken(token: String) = apply { this.token = token }
    fun build() = make(token)
}

class ConsumeResult(val billingResult: BillingResult)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingResult(PlayStore.acknowledge(params.purchaseToken))

suspend fun BillingClient.consumePurchase(params: ConsumeParams) =
    ConsumeResult(BillingResult(PlayStore.consume(params.purchaseToken)))

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) =
    SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), PlayStore.details(params.skusList))
