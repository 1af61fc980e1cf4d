/*
 * Sells one in-app product and reports whether it was bought, using a Play Billing client built in
 * the constructor with the PurchaseListener as its update listener. Connecting starts at once.
 * queryPurchases and startPurchaseFlow both go through whenConnected, which runs the request
 * directly when the client is ready and otherwise reconnects and runs it after a successful setup.
 * Purchase lists go to the PurchaseListener, and every non-OK result goes to the
 * BillingErrorListener instead of being thrown. destroy ends the connection.
 */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;

import purchases.PurchaseListener;

/**
 * Interfaces with Google Play Billing to sell the extra bundle and to find out whether it was bought
 */
public class BillingManager {

    /**
     * Receives every failing result: connection setup, purchase query, product lookup, flow launch
     * and acknowledgement. An empty product lookup is also reported here, even though its result
     * is OK.
     */
    public interface BillingErrorListener {
        void onBillingError(BillingResult billingResult);
    }

    // The product id of the extra bundle
    private static final String EXTRA_BUNDLE = "extrabundle";

    private final Activity activity;
    private final PurchaseListener purchaseListener;
    private final BillingErrorListener errorListener;
    private final BillingClient billingClient;
    /**
     * Bound to the main looper, so whatever is posted here runs on the main thread, whichever
     * thread the billing callback arrived on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingManager(Activity activity, PurchaseListener purchaseListener, BillingErrorListener errorListener) {
        this.activity = activity;
        this.purchaseListener = purchaseListener;
        this.errorListener = errorListener;
        // Registering the PurchaseListener here means purchases completed in the launched flow
        // reach it directly from the library, not through this class.
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(purchaseListener)
            .build();
        // Connects with no task, so on success nothing runs; a failed setup still reaches the
        // error listener through the posted callback.
        connect(null);
    }

    /**
     * Only the OK code counts as success; every other response code is handed to the error
     * listener by the callers here.
     */
    private boolean isOk(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Connects to Google Play, then runs the task if there is one
     */
    private void connect(final Runnable onConnected) {
        // The task runs only after a successful setup; when setup fails the task is dropped and
        // the error listener receives the setup result instead.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Reported on the main thread after the caller's current work, as Google Play
                // does: a failed bind answers at once, while the activity is still starting
                mainHandler.post(() -> {
                    if (!isOk(result))
                        errorListener.onBillingError(result);
                    else if (onConnected != null)
                        onConnected.run();
                });
            }

            // Nothing reconnects here; whenConnected starts a fresh connection on the next query
            // or purchase flow once the client is no longer ready.
            @Override
            public void onBillingServiceDisconnected() {
                // the next request connects again
            }
        });
    }

    /**
     * Callers need not track the connection state. A task that waited for a connection runs on the
     * main thread, through the posted setup callback; a task run at once runs on the caller's
     * thread.
     */
    private void whenConnected(Runnable task) {
        if (billingClient.isReady())
            task.run();
        else
            connect(task);
    }

    /**
     * Hands the user's in-app purchases to the PurchaseListener
     */
    public void queryPurchases() {
        // Only in-app products are queried. On success the whole list, which may be empty, goes to
        // the same onPurchasesUpdated that receives live updates, so one handler covers both
        // paths.
        whenConnected(() -> billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            (result, purchases) -> {
                if (isOk(result))
                    purchaseListener.onPurchasesUpdated(result, purchases);
                else
                    errorListener.onBillingError(result);
            }));
    }

    /**
     * Looks up the extra bundle and launches the purchase flow for it
     */
    public void startPurchaseFlow() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(EXTRA_BUNDLE)
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        // The details callback is moved onto the UI thread before the flow is launched with the
        // activity.
        whenConnected(() -> billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
            (result, details) -> activity.runOnUiThread(() -> {
                // An OK answer with an empty list is still passed to the error listener with that
                // OK result, so a listener cannot tell a missing product from a failure by the
                // code alone.
                if (!isOk(result) || details.isEmpty()) {
                    errorListener.onBillingError(result);
                    return;
                }
                // Only one product was requested, so the first entry of the details list is the
                // extra bundle.
                BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build()))
                    .build();
                // A non-OK result here means the flow did not open; the outcome of a flow that did
                // open arrives later through the PurchaseListener.
                BillingResult launch = billingClient.launchBillingFlow(activity, params);
                if (!isOk(launch))
                    errorListener.onBillingError(launch);
            })));
    }

    /**
     * Acknowledges by purchase token alone; success is silent, and only a failure is reported.
     */
    public void acknowledgePurchase(Purchase purchase) {
        billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
            result -> {
                if (!isOk(result))
                    errorListener.onBillingError(result);
            });
    }

    /**
     * Ends the connection opened by the constructor or by whenConnected.
     */
    public void destroy() {
        billingClient.endConnection();
    }
}
