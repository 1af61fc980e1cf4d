package purchases;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Receives the purchases: both the billing library's updates and the answers to
 * {@link billing.BillingManager#queryPurchases()}
 */
public interface PurchaseListener extends PurchasesUpdatedListener {
}
