/*
 * Stand-in for the Play Store's billing service. It answers getBuyIntent with a buy intent for the
 * asked product, as the store does, and nothing more: no purchase is ever completed or reported as
 * paid. The host routes the billing bind to it.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

public class BillingService extends IInAppBillingService.Stub {
    private final Context context;

    public BillingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("packageName", packageName)
                .putExtra("productId", sku);
        // Unlike the store, no RESPONSE_CODE is set, and type and payload are ignored.
        Bundle bundle = new Bundle();
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }
}
