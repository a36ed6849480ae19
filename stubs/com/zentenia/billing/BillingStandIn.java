/*
 * Stand-in for the app-store billing service (in-app purchases), which is not rebuilt here: every
 * product answers "not purchased" and every purchase is refused. Only a test's own call
 * (markPurchasedForTest) may mark a product purchased.
 */
package com.zentenia.billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingStandIn {

    private static final Set<String> purchasedForTest = new HashSet<String>();

    private BillingStandIn() {
    }

    public static boolean isPurchased(String productId) {
        return purchasedForTest.contains(productId);
    }

    /** The purchase is refused: returns false and marks nothing. */
    public static boolean purchase(String productId) {
        return false;
    }

    /** For tests only. */
    public static void markPurchasedForTest(String productId) {
        purchasedForTest.add(productId);
    }

    /** For tests only: every product is "not purchased" again. */
    public static void resetForTest() {
        purchasedForTest.clear();
    }
}
