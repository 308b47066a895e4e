/*
 * Handles the reply to the SKU detail query that BillingSetupListener starts once billing setup
 * succeeds. A non-OK response, a null or empty list, or a first entry whose id differs from the
 * queried sku is each logged through main.logBillingEvent, and billingReady stays false. Otherwise
 * the first entry is stored as main.premiumSku, checkPurchases is called and billingReady is set.
 * When the setup listener was given a sku and premium is not active, the upgrade dialog is shown
 * for that sku.
 */
package uk.co.galvator.timer.split;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {
        final BillingSetupListener setupListener;
        /**
         * The queried id read from the premium string resource, which is distinct from
         * setupListener.sku, the value given when the setup listener was built.
         */
        final String sku;

        SkuDetailsListener(BillingSetupListener setupListener, String sku){
            this.setupListener=setupListener;
            this.sku=sku;
        }

        /**
         * Called to notify that Sku Details are ready.
         *
         * @param billingResult The result of the query, including its response code.
         * @param skuDetailsList The list of SkuDetails returned for the queried SKUs.
         */
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if ( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )  {
                setupListener.main.logBillingEvent("BillingResponseNotOk",
                    "querySkuDetailsAsync:" + billingResult.getResponseCode());
            } else {
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    setupListener.main.logBillingEvent("Sku  empty",
                        "querySkuDetailsAsync:" + billingResult.getResponseCode());
                } else {
                    // Only element 0 is compared. For example, a query for the premium id that
                    // returns that same id first takes this branch.
                    if (skuDetailsList.get(0).getSku().equals(sku)) {
                        setupListener.main.premiumSku = skuDetailsList.get(0);
                        // checkPurchases runs before billingReady becomes true, and premiumActive
                        // is read only after both.
                        setupListener.main.checkPurchases();
                        setupListener.main.billingReady=true;
                        if (setupListener.sku!=null&&!setupListener.main.premiumActive){
                            setupListener.main.showUpgradeDialog(setupListener.sku);
                        }
                    } else {
                        setupListener.main.logBillingEvent("Sku  wrong",
                            "querySkuDetailsAsync:" + billingResult.getResponseCode()+":"+skuDetailsList.get(0).getSku());
                    }
                }
            }
        }
    };
