/*
 * Plain stand-in for the store's billing service: every buy request is answered unpaid
 * (RESPONSE_CODE 3, billing unavailable, and no BUY_INTENT). Nothing in the app sets another
 * answer; only a test's own call to setResponseCode does.
 */
package com.android.vending.billing;

import android.os.Bundle;

public class BillingStandIn extends IInAppBillingService.Stub {

    private int responseCode = 3;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
