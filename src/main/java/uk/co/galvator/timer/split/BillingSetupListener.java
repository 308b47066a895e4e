package uk.co.galvator.timer.split;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.galvator.timer.classiclite.R;

/**
 * Listens for the billing client's setup and, once it is ready, queries the premium SKU details.
 */
class BillingSetupListener implements BillingClientStateListener {
        final Main main;
        final String sku;

        /**
         * sku may be null. When it is non-null, the upgrade dialog is shown for it once the
         * premium details arrive and premium is not active.
         */
        BillingSetupListener(Main main,String sku){
            this.main=main;
            this.sku=sku;
        }


        /**
         * Called to notify that setup is complete.
         * <p/>
         *
         * @param billingResult The finalized BillingResult, including a suitable response code.
         *
         */
        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {
            // billingReady is cleared on every setup result. Only SkuDetailsListener sets it true
            // again, after the premium SKU details match, so a failed setup leaves billing
            // unavailable.
            main.billingReady=false;
            if ( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )  {
                main.logBillingEvent("BillingResponseNotOk","onBillingSetupFinished:" + billingResult.getResponseCode());
            } else  {
                List<String> skuList = new ArrayList<>();
                final String skuId=main.getString(R.string.play_premium_id);
                skuList.add(skuId);
                SkuDetailsParams.Builder query = SkuDetailsParams.newBuilder();
                query.setSkusList(skuList).setType("inapp");

                // The details listener keeps this setup listener so it can reach Main and the
                // dialog sku. skuId is the id the response must match.
                SkuDetailsResponseListener detailsListener=new SkuDetailsListener(this,skuId);

                main.billingClient.querySkuDetailsAsync(query.build(), detailsListener);
            }
        }

        /**
         * Called to notify that connection to billing service was lost.
         */
        @Override
        public void onBillingServiceDisconnected() {
            // This only logs the disconnection and does not start a reconnect.
            main.logBillingEvent("Disconnected","onBillingSetupFinished");
        }
    }
