/*
 * Lists the app's Google Play subscriptions and passes completed purchases to the backend server.
 * onCreate shows a loading status, sets up an empty list and connects the billing client. Once
 * setup succeeds, it loads the product details into the list in price order and checks for
 * subscriptions the user already owns. Tapping a row's button starts a Play purchase, and Play
 * reports the result to onPurchasesUpdated. Both that path and the owned-subscription check go
 * through handlePurchase, which posts the purchase to the server with the saved login token.
 */
package net.garnelia.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.gson.JsonObject

import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings

/**
 * Lists the available subscriptions from Google Play and starts their purchase.
 */
class InAppPurchasesActivity : BaseActivity(), PurchasesUpdatedListener {
    /**
     * Assigned in onCreate before the billing client is built, so the billing callbacks can always
     * reach it.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * Built once in onCreate with this activity as its listener, so results of launchBillingFlow
     * arrive at onPurchasesUpdated.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)
        showStatus(getString(R.string.loading))

        // The adapter starts with an empty mutable list, and the product query later appends to
        // that same list instead of replacing the adapter.
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@InAppPurchasesActivity)
            adapter = SkuDetailsAdapter(mutableListOf())
            addItemDecoration(DividerItemDecoration(this@InAppPurchasesActivity, DividerItemDecoration.VERTICAL))
        }

        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
            .apply {
            // startConnection is asynchronous, and both queries are issued only inside this
            // callback after an OK result, so nothing is queried on a failed setup.
            startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val skuList = listOf(
                            "garnelia_monthly",
                            "garnelia_std_monthly",
                            "garnelia_pro_monthly",
                            "garnelia_enterprise_monthly"
                        )
                        // Query the subscriptions; the result is shown sorted by price
                        val params: SkuDetailsParams = SkuDetailsParams.newBuilder()
                            .setSkusList(ArrayList<String>(skuList))
                            .setType(BillingClient.SkuType.SUBS)
                            .build()
                        // The query's result code is ignored. Adapter and view changes are posted
                        // to the main dispatcher. A null list only hides the loading status.
                        this@InAppPurchasesActivity.billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->
                            CoroutineScope(Dispatchers.Main).launch {
                                if (skuDetailsList != null) {
                                    (recyclerView.adapter as SkuDetailsAdapter).skuList.addAll(skuDetailsList.sortedBy { it.priceAmountMicros })
                                    recyclerView.adapter?.notifyDataSetChanged()
                                }
                                hideStatus()
                            }
                        }

                        // Subscriptions Play already knows about take the same path as new
                        // purchases, so an unacknowledged one found at startup is still sent to
                        // the server.
                        this@InAppPurchasesActivity.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchaseList ->
                            println("Done querying ${purchaseList.toTypedArray().contentToString()}")
                            for (purchase in purchaseList) {
                                if (purchase != null)
                                    handlePurchase(purchase)
                            }
                        }
                    } else {
                        // No queries run in this case, and the message carries the library's debug
                        // text.
                        showMessage("Billing failed: ${billingResult.debugMessage}")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // The lambda passed to showMessage closes the activity after a lost billing
                    // connection.
                    showMessage("Disconnected") { finish() }
                }
            })
        }
    }

    /**
     * Inner, so click handlers can use the activity's billingClient and pass the activity to
     * launchBillingFlow.
     */
    inner class SkuDetailsAdapter(val skuList: MutableList<SkuDetails>): RecyclerView.Adapter<SkuDetailsAdapter.SkuDetailsViewHolder>() {
        inner class SkuDetailsViewHolder(val view: View): RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuDetailsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_purchases, parent, false)
            return SkuDetailsViewHolder(view)
        }
        override fun getItemCount() = skuList.size
        override fun onBindViewHolder(view: SkuDetailsViewHolder, position: Int) {
            view.view.findViewById<TextView>(R.id.textTitle).apply {
                // Keeps the text before the first "(", so "Pro (App)" becomes "Pro ". A title with
                // no "(" is shown whole.
                text = skuList[position].title.substringBefore("(")
            }
            view.view.findViewById<TextView>(R.id.textDescription).apply {
                text = skuList[position].description
            }
            view.view.findViewById<Button>(R.id.buttonPurchase).apply {
                text = skuList[position].price
            }
            view.view.findViewById<Button>(R.id.buttonPurchase).apply {
                // The purchase outcome arrives asynchronously at onPurchasesUpdated. The audit
                // entry records only that the flow was started, not that it completed.
                setOnClickListener {
                    val params = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuList[position])
                        .build()
                    billingClient.launchBillingFlow(this@InAppPurchasesActivity, params)
                    AuditLog.logAction("Purchase Started", "SKU: ${skuList[position].sku}")
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only OK and ITEM_ALREADY_OWNED are handled. Any other code, such as a user cancellation,
        // has no effect here.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if(purchases != null) {
                    for (purchase in purchases) {
                        println("purchase update ${purchase}")
                        handlePurchase(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                showMessage("You already have this subscription.")
            }
        }
    }

    /**
     * Kept in the companion so it can be called without an activity instance. Server errors are
     * shown on GarneLiaApp.currentActivity instead.
     */
    companion object {
        /**
         * Sends a purchased, not yet acknowledged item to the backend server, on a background thread.
         */
        fun handlePurchase(purchase: Purchase) {
            val purchaseState = purchase.purchaseState
            // Purchases in any other state, such as pending, are skipped. They are handled only
            // when a later update or query reports them as PURCHASED.
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                val token = LocalSettings.getString("login_token", null)
                // Without a saved login token there is no Bearer credential, so nothing is sent.
                // Already acknowledged purchases are also skipped.
                if (!purchase.isAcknowledged && token != null) {
                    // The blocking network I/O runs on the IO dispatcher, off the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val url = URL("${ITmanUtils.API_SERVER}/googleplay/purchase")
                        val urlConnection = url.openConnection() as HttpsURLConnection

                        urlConnection.requestMethod = "POST"
                        urlConnection.setRequestProperty("Authorization", "Bearer $token")
                        urlConnection.setRequestProperty("Content-Type", "application/json")
                        // Must be set before outputStream is requested, otherwise the connection
                        // refuses to accept a request body.
                        urlConnection.doOutput = true

                        // Format POST values
                        val jobj = JsonObject()
                        jobj.addProperty("token", purchase.purchaseToken)
                        jobj.addProperty("product_id", purchase.skus[0])
                        jobj.addProperty("payload", purchase.developerPayload)

                        try {
                            // Writing the body already opens the connection, so connect() does
                            // nothing more. Reading responseCode then blocks until the server
                            // answers.
                            urlConnection.outputStream.write(jobj.toString().toByteArray())
                            urlConnection.connect()
                            println("Response: ${urlConnection.responseCode}, ${urlConnection.responseMessage}")
                            // Any status other than exactly 200, including other 2xx codes, shows
                            // the retry message.
                            if (urlConnection.responseCode != 200)
                                GarneLiaApp.currentActivity.showMessage("Error posting to backend server.\nRetry in 5 minutes.")
                        } catch (e: Exception) {
                            // Exceptions are only printed, so the user sees no message for them.
                            e.printStackTrace()
                        }

                        // Reached after success, a non-200 response or an exception alike.
                        MainActivity.checkServerExpiry()
                    }
                }
            }
        }
    }
}
