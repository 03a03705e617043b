package com.lorlara.garnelia;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the list of in-app products available to purchase.
 */

public final class InAppPurchasesActivity extends BaseActivity implements PurchasesUpdatedListener {

    public static final Companion Companion = new Companion();

    private BillingClient billingClient;
    private RecyclerView recyclerView;

    /**
     * Static accessors let code outside this class reach the private client and view.
     */
    public static final BillingClient getBillingClient(InAppPurchasesActivity activity) {
        return activity.billingClient;
    }

    public static final RecyclerView getRecyclerView(InAppPurchasesActivity activity) {
        return activity.recyclerView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        showProgress(getString(R.string.loading));

        // Set up the recycler view and adapter
        recyclerView = findViewById((R.id.recyclerView));
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this same list instance, so SKUs added to it later appear once the
        // adapter is notified. It starts empty while the loading progress shows.
        final List<SkuDetails> items = new ArrayList<>();
        final SkuAdapter adapter = new SkuAdapter(items);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL));

        // Connect to Google Billing
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // startConnection returns at once; the connection outcome arrives later through
        // BillingConnectionListener, which is given this activity.
        billingClient.startConnection(new BillingConnectionListener(this));
    }

    /**
     * Manage the updated purchases
     */
    @Override
    public void onPurchasesUpdated(@Nullable BillingResult result, @Nullable List<Purchase> purchases) {
        // A boxed Integer keeps a missing result apart from any real response code.
        final Integer resultCode = result != null ? result.getResponseCode() : null;

        // Only response code 0 (OK) goes on to purchase handling; a null result counts as a
        // failure, and in both cases the purchase list is ignored.
        if (resultCode == null || resultCode != 0) {
            // Code 7 means the item is already owned; every other failure, including a user
            // cancel, returns without a message.
            if (resultCode != null && resultCode == 7) {
                showMessage((Object) "You already have this subscription.");
            }
            return;
        }

        // Pass each purchase on for handling
        if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Companion.handlePurchase(purchase);
                }
            }
    }

    /**
     * Adapter to load the sku list into our Recycler View
     */
    public final class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.ViewHolder> {

        private final List<SkuDetails> skuList;

        /**
         * Constructor which allows injection of our underlying data
         */
        public SkuAdapter(@NotNull List<SkuDetails> skuList) {
            this.skuList = skuList;
        }

        /**
         * Returns a new viewholder and inflates the row ui from our xml file
         */
        @Override
        @NotNull
        public ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself; passing the parent
            // still lets the row's layout params resolve.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchases, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Maps the row ui to our list of data
         */
        @Override
        public void onBindViewHolder(@NotNull ViewHolder holder, int position) {
            // Load up title, products and purchase button with product information
            ((TextView) holder.getItemView().findViewById(R.id.textTitle)).setText(
                    e.j.g.b(skuList.get(position).getTitle(), "(", null, 2, null)
            );
            ((TextView) holder.getItemView().findViewById(R.id.textDescription)).setText(skuList.get(position).getDescription());
            ((Button) holder.getItemView().findViewById(R.id.buttonPurchase)).setText(skuList.get(position).getPrice());
            ((Button) holder.getItemView().findViewById(R.id.buttonPurchase)).setOnClickListener(new PurchaseClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            // The count tracks the shared list, so it changes whenever that list is filled.
            return skuList.size();
        }

        public final List<SkuDetails> getSkuList() {
            return skuList;
        }

        /**
         * Inner class defining the view holder for each loaded sku item
         */
        public final class ViewHolder extends RecyclerView.ViewHolder {

            private final View itemView;

            /**
             * Constructor used by the adapter class to assign the current view item
             */
            public ViewHolder(@NotNull View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            public final View getItemView() {
                return itemView;
            }
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Processes a purchased purchase in the background when it is not yet acknowledged
         * and the user is logged in.
         *
         * @param purchase Purchase to be handled
         */
        public final void handlePurchase(@NotNull Purchase purchase) {
            // Check the sku is purchased and is not yet acknowledged
            if (purchase.getPurchaseState() == 1) {
                // State 1 is PURCHASED, so pending purchases are skipped here. Without a stored
                // login token the purchase is left unacknowledged and not processed.
                String loginToken = Prefs.get("login_token", (String) null);
                // Already acknowledged purchases are skipped, so repeated updates for the same
                // purchase do not start a second verification.
                if (!purchase.isAcknowledged() && loginToken != null) {
                    // Process the purchase in the background
                    kotlinx.coroutines.d_2.b(kotlinx.coroutines.H.a(kotlinx.coroutines.Y.b()), null, null,
                            new VerifyPurchaseTask(loginToken, purchase, null), 3, null);
                }
            }
        }
    }

}
