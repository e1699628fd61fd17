package free.vpn.unblock.proxy.turbo2020.billing;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.core.UserManager;

public class BillingHelper {
    /**
     * The free trial is offered while the store has not reported billing unavailable and the
     * account has never held a product.
     */
    public static boolean isFreeTrialAvailable(Context context) {
        return context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getBoolean("is_billing_available", true)
                && (UserManager.userInfo == null || TextUtils.isEmpty(UserManager.userInfo.productId));
    }
}
