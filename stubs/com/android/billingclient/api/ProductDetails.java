// Stand-in for the Google Play Billing Library 8 (no billing service here): see README.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A product as the store lists it: one offer, with one price. Only a test makes these. */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String formattedPrice;

    /**
     * This constructor is public here; the real class has none for apps, since the library makes
     * it from the store's JSON.
     */
    public ProductDetails(String productId, String productType, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * A fixed token made from the id, where the real store supplies one for each offer.
     */
    private String offerToken() {
        return productId + "-offer";
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        OneTimePurchaseOfferDetails offer = getOneTimePurchaseOfferDetails();
        return offer == null ? null : Collections.singletonList(offer);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken();
        }
    }

    public final class SubscriptionOfferDetails {
        public String getOfferToken() {
            return offerToken();
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            // There is always one phase here, priced as the one-time price is.
            return Collections.singletonList(new PricingPhase());
        }
    }

    public final class PricingPhase {
        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
