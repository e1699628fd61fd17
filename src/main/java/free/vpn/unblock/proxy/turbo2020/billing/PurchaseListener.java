package free.vpn.unblock.proxy.turbo2020.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told of the purchases the store reports; null until the first report.
 */
public interface PurchaseListener {
    void onPurchasesUpdated(List<Purchase> purchases);
}
