/*
 * Shows either the remaining transfer allowance with a buy button or, when flag U is set, the
 * unlimited text with the button hidden. doBuy starts the store purchase. A paid result is
 * followed by a user sync, and a successful sync runs showQuota again, so the screen changes only
 * through the stored flag and never from the purchase result itself.
 */
package net.zalvodex.easysmb;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.billing.BillingClient;

import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;

/**
 * The upgrade screen: shows the remaining transfer quota and buys unlimited transfers through
 * the store's billing service. The licence itself comes only from the user record (UserSync).
 */
public class ActBuy extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_buy);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.upgrade);
        showQuota();
    }

    private void showQuota() {
        TextView quota = (TextView) findViewById(R.id.buy_quota);
        // Flag U marks unlimited transfers, so the buy button is removed instead of being offered
        // again.
        if (PreferenceStore.getFlagU(this)) {
            quota.setText(R.string.buy_unlimited);
            findViewById(R.id.btn_buy).setVisibility(View.GONE);
        } else {
            // Otherwise the stored long is formatted as a file size and put into the
            // available-bytes text.
            quota.setText(getString(R.string.available_bytes, AppUtils.formatFileSize(PreferenceStore.getStoredLong(this))));
        }
    }

    public void doBuy(View view) {
        new BillingClient().purchase("unlimited", new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean paid) {
                if (!paid) {
                    // An unpaid result only shows a toast and leaves the screen unchanged.
                    new Toaster(getApplicationContext()).show(getString(R.string.buy_unpaid));
                    return;
                }
                // A paid purchase is granted on the user record; read it back from there.
                new UserSync(ActBuy.this).syncUser(new UserSync.SyncListener() {
                    @Override
                    public void onSuccess(Context context) {
                        // Read again after the sync, so that the flag taken from the user record
                        // decides what is shown.
                        showQuota();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });
    }
}
