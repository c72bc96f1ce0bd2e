/*
 * Tracks which of three billing products the user owns and tells registered listeners when
 * entitlement, loading or errors change. getInstance creates one shared instance, and its
 * startConnection opens the billing client. Once setup finishes it queries product details, whose
 * callbacks store prices and purchased flags in Prefs and then query owned in-app and subscription
 * purchases. Purchases from those queries or from purchase updates go through handlePurchases,
 * which checks each signature against the embedded key, acknowledges new purchases and grants or
 * revokes products in Prefs. When the last listener is unregistered, the connection ends and the
 * shared instance is cleared.
 */
package com.zallalix.boatwatch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to Google Play billing, queries the product details and purchases of the app's
 * products, stores their purchased state in Prefs and notifies the registered PurchaseListeners
 * of entitlement, loading and error changes.
 */
public class BillingManager {

    /**
     * Product id of a one-time in-app product; isInAppSku, containsSku and getSkuOf compare ids
     * ignoring case, so ids that differ only in case still match.
     */
    public static final String SKU_UPGRADE = "upgrade";
    /**
     * Second one-time in-app product; together with SKU_UPGRADE it is queried as "inapp", and
     * queryInAppPurchases revokes it when it is not owned.
     */
    public static final String SKU_LIVE_VIEW = "boat_watch_live_view";
    /**
     * The only subscription product; querySubscriptions uses the same id as a literal string, so
     * both places must change together.
     */
    public static final String SKU_ANNUALLY_RECURRING = "boat_watch_upgrade_yearly";


    /**
     * Set by startConnection and used for Prefs reads and writes, the pending-purchase toast and
     * rebuilding the client in purchase(), so all of these need startConnection to have run first.
     */
    private Context context;
    /**
     * Shared instance returned by getInstance and set back to null by unregisterListener once no
     * listeners remain.
     */
    private static BillingManager instance;

    /**
     * Replaced by purchase() when it is not ready and set to null by unregisterListener;
     * queryInAppPurchases and querySubscriptions check it for null before use.
     */
    private BillingClient billingClient;

    /**
     * Base64 text of an X.509-encoded RSA public key; verifyPurchase hands it to verifyData, which
     * parses it with createPublicKey for every signature check.
     */
    private final static String KEY_BASE64_PK = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmIHADGjKTGGJjtwYXnclcKC4JgN0BfWwPF3IM0UVpBw4DgG0oih8RKQGeR/IN0TVnZE+dxMBr5LqbRDOQUorwDhAU67yT8bee4u9NL4pQCjMKzIhROxgViLziK1h8mwV3AcmSraGlEh+WxDup142UcnQglzjKmbRmnfulpZUkuQbuFXaDmVjlAxiGOZk3XX8Gv7TmaSpIh1FpE3ViACGejK0MHJiYU4FbL8BzG2Hr7Wj+gRnnwOH6ek8rq1oBMhR2Uh4DblkgfrstDGy9tnEUbfw3qCxBSeze3ZpuOKggA59S1VfblQ7n64nX1l+/azaM6wg3/HRBvJfLSK1QinWzQIDAQAB";



    /**
     * Checks a purchase's original JSON against its signature using the embedded key; a false
     * result makes handlePurchases reject the purchase.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        return verifyData(KEY_BASE64_PK, signedData, signature);
    }
    /**
     * Callbacks that reportError, notifyLoading and notifyEntitlement call in insertion order;
     * getInstance adds each callback at most once.
     */
    ArrayList<PurchaseListener> listeners = new ArrayList<>();

    /**
     * Kept so that purchase() can attach the same purchase-update listener to a rebuilt client.
     */
    private PurchasesUpdatedListener purchasesListener = null;

    /**
     * An instance is created only when none exists and a PurchasesUpdatedListener is given; with
     * no instance and a null listener this returns null. Any non-null callback not yet registered
     * is added, whether or not the instance was just created.
     */
    static BillingManager getInstance(Context ctx, PurchasesUpdatedListener listener, PurchaseListener callbackLis){
        if (instance == null && listener != null)
        {
            instance = new BillingManager();
            instance.startConnection(ctx, listener);
        }

        if (instance != null){
            if (callbackLis != null && !instance.listeners.contains(callbackLis))
                instance.listeners.add(callbackLis);
        }

        return instance;
    }

    /**
     * Receiver of state changes; onError fires only when reportError is called with showAlert
     * true.
     */
    public interface PurchaseListener {
        void onEntitlementChanged(boolean isEntitled);
        void onError(String errorDescription);
        void onLoadingChanged(boolean isLoading);
    }

    /**
     * Verifies an SHA1withRSA signature over the default-charset bytes of signedData,
     * Base64-decoding the signature first. A mismatch, a missing algorithm, a bad key, a signature
     * error or bad Base64 each produce false after a log line.
     */
    public boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature signatureVerifier = Signature.getInstance("SHA1withRSA");
            signatureVerifier.initVerify(publicKey);
            signatureVerifier.update(signedData.getBytes());
            boolean isValid = signatureVerifier.verify(Base64.decode(signature, Base64.DEFAULT));
            if (!isValid) {
                Log.e("MyBillingClient", "Signature verification failed.");
            }
            return isValid;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MyBillingClient", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("MyBillingClient", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("MyBillingClient", "Signature exception.");
        } catch (IllegalArgumentException e) {
            Log.e("MyBillingClient", "Base64 decoding failed.");
            // The signature is not a valid Base64 string
        }
        return false; // Verification failed
    }


    /**
     * Verifies that the data was signed with the given signature. The data is in JSON format
     * and signed with a private key.
     * @param base64PublicKey the Base64 encoded public key
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return boolean true if the data and signature are valid
     */
    public boolean verifyData(String base64PublicKey, String signedData, String signature) {
        // createPublicKey may throw an IllegalArgumentException if the public key is not in a valid format
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            // Null or empty inputs are rejected before any key parsing, because TextUtils.isEmpty
            // treats null as empty.
            Log.e("MyBillingClient", "Purchase verification failed: missing data.");
            return false;
        }

        // Malformed key text makes createPublicKey throw IllegalArgumentException rather than
        // return, so that exception reaches the caller instead of a false result.
        PublicKey key = createPublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }

    /**
     * Re-reads both purchase types; each query updates Prefs and notifies listeners
     * asynchronously, with no fixed order between the two.
     */
    void refreshPurchases(){
        queryInAppPurchases();
        querySubscriptions();
    }

    /**
     * Revokes the product in Prefs unless some purchase in the list contains it, so an empty list
     * always revokes. Example: for a list holding only SKU_LIVE_VIEW and an sku of SKU_UPGRADE,
     * the loop finds no match and SKU_UPGRADE is revoked.
     */
    void clearIfNotOwned(String skuWeShouldPurchase, List<Purchase> purchases){
        for(Purchase purchase: purchases){
            if(containsSku(purchase, skuWeShouldPurchase))
                return;  // OK- It is owned
        } // for

        // Not among the owned purchases, so mark it as not purchased
        revokePurchase(skuWeShouldPurchase);


    } // clearIfNotOwned

    /**
     * With showAlert false nothing is logged or sent to listeners; in this class only the
     * cancelled-purchase path passes true.
     */
    void reportError(final String desc, boolean showAlert){
        if(showAlert) {
            Log.e("MyBillingClient", "Purchasing Error: " + desc);

            for(PurchaseListener listen: listeners){
                listen.onError(desc);
            } // for each listener
        }

    }

    /**
     * Returns the first matching known product, checked in the order upgrade, live view, yearly; a
     * purchase with none of them gives an empty string.
     */
    String getSkuOf(Purchase purchase){
        if(containsSku(purchase, SKU_UPGRADE))
            return  SKU_UPGRADE;

        if(containsSku(purchase, SKU_LIVE_VIEW))
            return  SKU_LIVE_VIEW;

        if(containsSku(purchase, SKU_ANNUALLY_RECURRING))
            return SKU_ANNUALLY_RECURRING;

        return "";
    }

    /**
     * Decodes the Base64 text and builds an RSA key from the X.509 bytes. A missing RSA algorithm
     * becomes a RuntimeException, while bad key bytes or bad Base64 become an
     * IllegalArgumentException after logging.
     */
    public PublicKey createPublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("MyBillingClient", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (IllegalArgumentException e) {
            Log.e("MyBillingClient", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stores the context and listener, builds a client with pending one-time purchases enabled,
     * and connects. The setup callback then requests details for both in-app products and the
     * subscription.
     */
    public void startConnection(Context context,  PurchasesUpdatedListener purchasesListener) {
        this.context = context;

        this.purchasesListener = purchasesListener;
         billingClient = BillingClient
                            .newBuilder(context)
                            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                            .setListener(purchasesListener)
                            .build();


        //Get the product Details for Display
        billingClient.startConnection(new BillingClientStateListener() {

            // The response code is not checked, so the detail queries are issued whenever setup
            // finishes.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                ArrayList<String> skuList = new ArrayList<> ();
                skuList.add(BillingManager.SKU_UPGRADE);
                skuList.add(BillingManager.SKU_LIVE_VIEW);

                ArrayList<String> subList = new ArrayList<> ();
                subList.add(BillingManager.SKU_ANNUALLY_RECURRING);
                queryProductDetails(skuList, subList);

            } // onBillingSetupFinished

            // Reconnection is done only in purchase(), which rebuilds the client when it is not
            // ready.
            @Override
            public void onBillingServiceDisconnected() {

            } // disconnected
        }); // billingClientStateListener

    } // startConnection

    /**
     * Only the stored field changes; the current client keeps the listener it was built with until
     * purchase() rebuilds it.
     */
    public void setListener(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    /**
     * Removing the last listener ends the billing connection and clears the shared instance, so
     * the next getInstance call with a PurchasesUpdatedListener builds and connects a new one.
     */
    public void unregisterListener(PurchaseListener listen){
        removeListener(listen);

        if(listeners.size() == 0){   // No listeners left
            Log.d("MyBillingClient", "Destroying billing clients.");
            if(this.billingClient != null){
                this.billingClient.endConnection();
                this.billingClient = null;
            }
            instance = null;
        }

    }
    /**
     * OK with a list handles the purchases, and ITEM_ALREADY_OWNED re-queries both purchase types
     * so the owned product gets granted. Cancellation alerts listeners, and every other code,
     * including OK with a null list, is reported without alert. The direct error paths end with
     * entitlement false and loading false.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Handle successful purchase
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Item already owned, refresh purchases to update state
            QueryPurchasesParams.Builder queryPurchasesParamsBuilder =
                QueryPurchasesParams.newBuilder();
            // This first query covers only one-time products; subscriptions are queried separately
            // below.
            queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams queryPurchasesParams = queryPurchasesParamsBuilder.build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // A null list clears entitlement and loading; the response code is not
                    // checked, so any non-null list goes to handlePurchases.
                    if(purchases != null){
                        handlePurchases(purchases);

                    } else {
                        notifyEntitlement(false);
                        notifyLoading(false);
                    }
                }
            });

            // Query for subscriptions as well
            QueryPurchasesParams.Builder querySubsParamsBuilder = QueryPurchasesParams.newBuilder();
            // The subscription query runs alongside the in-app one, and its result may arrive
            // before or after it, each triggering its own notifications.
            querySubsParamsBuilder.setProductType(BillingClient.ProductType.SUBS);
            QueryPurchasesParams querySubsParams = querySubsParamsBuilder.build();
            billingClient.queryPurchasesAsync(querySubsParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // Handle subscription purchases
                    if(purchases != null){
                        handlePurchases(purchases);
                    } else {
                        notifyEntitlement(false);
                        notifyLoading(false);
                    }

                }
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation is the only case reported with an alert, so listeners receive onError
            // with this text.
            String msg = "Purchase Cancelled";
            reportError(msg, true);
            notifyEntitlement(false);
            notifyLoading(false);
        } else {
            // Handle any other error codes.

            reportError("Error " + billingResult.getDebugMessage(), false);
            notifyEntitlement(false);
            notifyLoading(false);
        }
    } // end void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)

    /**
     * A known, purchased item has its signature checked, then is granted directly if already
     * acknowledged, or acknowledged first otherwise. A pending item shows a toast and an
     * unspecified one is revoked, while anything else, including unknown products, sends
     * entitlement false. One list can therefore produce several entitlement calls.
     */
    void handlePurchases(List<Purchase> purchases){
        for (Purchase purchase : purchases) {
            if(isKnownPurchase(purchase) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

                // A failed signature returns at once, so purchases after it in the list are not
                // processed.
                if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
                {
                    // Invalid Purchase
                    reportError("Error : Invalid Purchase", false);
                    notifyEntitlement(false);
                    notifyLoading(false);
                    // Return as Invalid Purchase
                    return;
                }

                if(purchase.isAcknowledged()){
                    // Already acknowledged: mark it as purchased
                    if(isKnownPurchase(purchase)){
                        String SKU = getSkuOf(purchase);
                        // Writes to Prefs only when the flag is not already set; entitlement true
                        // is sent either way.
                        if(!isPurchased(SKU))
                            grantPurchase(SKU);
                    }

                    notifyEntitlement(true);
                    notifyLoading(false);
                    continue;
                 }


                // Acknowledge the purchase; the callback grants it
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The product id travels on the callback because the acknowledgment result carries
                // no purchase; the grant happens only when that result is OK.
                AcknowledgeCallback callback = new AcknowledgeCallback();
                callback.SKU = getSkuOf(purchase);
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, callback);


            } else if(isKnownPurchase(purchase) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                // A pending purchase changes nothing in Prefs; it is granted only when a later
                // query or update reports it as PURCHASED.
                Toast.makeText(context.getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                notifyEntitlement(false);
                notifyLoading(false);
            } else if(isKnownPurchase(purchase) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){

                // A known product in an unspecified state has its stored flag cleared.
                revokePurchase(getSkuOf(purchase));

                notifyEntitlement(false);
                notifyLoading(false);
            } else {
                // Unknown products also send entitlement false, which can follow an earlier true
                // for another purchase in the same list.
                notifyEntitlement(false);
                notifyLoading(false);
            }
        } // for each purchase

        AppLog.debug("MyBillingClient", "out of handlePurchases ");
    }

    /**
     * Listener for one acknowledgment; SKU must be set before the acknowledge call because the
     * result only says whether it succeeded.
     */
    class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {
        public String SKU;
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // Only an OK response grants the product; any other result leaves Prefs unchanged and
            // sends entitlement false.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Purchase was acknowledged
                grantPurchase(this.SKU);
                notifyEntitlement(true);
                notifyLoading(false);
            } else {
                notifyEntitlement(false);
                notifyLoading(false);
            }
        }
    }

    /**
     * Shows loading, fetches details for the one product, takes the first offer token and launches
     * the billing flow; the outcome then arrives through the purchase-update listener.
     */
    void launchPurchaseFlow(Activity parentActivity, String sku){
        notifyLoading(true);

        // Any id other than the two in-app ones is treated as a subscription, e.g.
        // "boat_watch_upgrade_yearly" gives SUBS.
        String productType = this.isInAppSku(sku) ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;

        // Construct query
        QueryProductDetailsParams
            queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                java.util.Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(productType)
                        .build()))
                        .build();

        // Query the details for selected product
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                QueryProductDetailsResult productDetailsResult) {
                List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        // Process the query results
                        ProductDetails productDetails = productDetailsList.get(0); // We queried only one product, so we use index 0

                        // In-app products use their first one-time offer and subscriptions their
                        // first subscription offer, so the chosen list must hold at least one
                        // entry.
                        String offerToken = "";
                        if (isInAppSku(sku)) {
                            List<ProductDetails.OneTimePurchaseOfferDetails> oneTime = productDetails.getOneTimePurchaseOfferDetailsList();
                            offerToken = oneTime.get(0).getOfferToken();
                        } else {
                            List<ProductDetails.SubscriptionOfferDetails> subs = productDetails.getSubscriptionOfferDetails();
                            offerToken = subs.get(0).getOfferToken();
                        }
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(java.util.Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails) // Use the first product details in the list
                                    .setOfferToken(offerToken)
                                    .build()))
                            .build();

                        // Launch purchase flow ( parentActivity here is assumed to be the current activity context )
                        BillingResult purchaseResult =
                            billingClient.launchBillingFlow(parentActivity, flowParams);
                        // Check the purchase result
                        if (purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // A failed launch clears loading; after a successful launch loading
                            // stays true until the purchase result arrives.
                            String msg = "Error launching purchase: " + purchaseResult.getDebugMessage();
                            reportError(msg, false);
                            notifyLoading(false);
                        }
                    } else {
                        // Reported without alert, so no listener's onError is called for a missing
                        // product.
                        reportError("Purchase Item not Found", false);
                    }
                } else {
                    // Handle any error codes
                    String msg = " Error " + billingResult.getDebugMessage();
                    reportError(msg, false);
                }
            }
        });
    } // launchPurchaseFlow

    /**
     * Matches the two one-time products ignoring case; a null SKU throws NullPointerException.
     */
    boolean isInAppSku(String SKU){
        return SKU.equalsIgnoreCase(SKU_UPGRADE) || SKU.equalsIgnoreCase(SKU_LIVE_VIEW);
    }

    /**
     * When the client is not ready, a new one is built with the stored context and listener. The
     * purchase flow starts only after setup returns OK, and a failed setup is reported without
     * alert.
     */
    void purchase(Activity activity, String SKU){
        if (billingClient.isReady()) {
            launchPurchaseFlow(activity, SKU);
        } else {
            // Start the connection...
            billingClient =  BillingClient.newBuilder(this.context)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .setListener(this.purchasesListener)
                        .build();

            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        launchPurchaseFlow(activity, SKU);

                    } else {
                        String msg = "Error " + billingResult.getDebugMessage();
                        reportError(msg, false);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * True when any product id in the purchase equals sku, ignoring case.
     */
    boolean containsSku(Purchase purchase, String sku){
        for(String aSKU: purchase.getProducts()){
            if(sku.equalsIgnoreCase(aSKU))
                return true;
        }

        return false;
    }

    /**
     * A purchase is known when it contains at least one of the three product ids.
     */
    boolean isKnownPurchase(Purchase purchase){
        return  containsSku(purchase,SKU_UPGRADE)
            || containsSku(purchase,SKU_LIVE_VIEW)
            || containsSku(purchase,SKU_ANNUALLY_RECURRING);

    }

    /**
     * Does nothing before a client exists or after it is cleared. On OK, a non-empty list is
     * handled and each in-app product missing from it is revoked, while an empty list revokes
     * both. Non-OK responses leave Prefs unchanged.
     */
    void queryInAppPurchases(){
        if (billingClient == null)
            return;
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
            .newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (list.size() > 0) {
                        handlePurchases(list);
                        clearIfNotOwned(SKU_UPGRADE, list);
                        clearIfNotOwned(SKU_LIVE_VIEW, list);
                    } else {
                        // No purchases - mark them all as not purchased
                        revokePurchase(SKU_UPGRADE);
                        revokePurchase(SKU_LIVE_VIEW);

                    }
                }
            }
        });


    } // queryInAppPurchases


    /**
     * Issues two detail queries, one per product type. The in-app callback stores each product's
     * price with its current purchased flag and then queries in-app purchases. The subscription
     * callback does the same with the first pricing phase of the first offer and then queries
     * subscriptions.
     */
    void queryProductDetails(ArrayList<String> possibleInApps, ArrayList<String> possibleSubs){

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : possibleInApps) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build();
        this.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                    for (ProductDetails productDetails : productDetailsList) {

                        // The stored flag is written back unchanged; only the price is refreshed
                        // here, and ownership is settled by the purchase query that follows.
                        boolean isPurchased = isPurchased(productDetails.getProductId());
                        String pricingAmt = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                        Prefs.setSkuPurchased(context, productDetails.getProductId(), isPurchased, pricingAmt);

                    }
                    // Purchases are queried only after the details succeed, so ownership is
                    // settled after the prices are stored.
                    queryInAppPurchases();

                }
            }
        });



        List<QueryProductDetailsParams.Product> subProductList = new ArrayList<>();
        for (String productId : possibleSubs) {
            subProductList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("subs")
                .build());
        }

        QueryProductDetailsParams subsQueryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(subProductList).build();
        this.billingClient.queryProductDetailsAsync(subsQueryProductDetailsParams,
            new ProductDetailsResponseListener() {

                @Override
                public void onProductDetailsResponse(BillingResult billingResult,
                    QueryProductDetailsResult productDetailsResult){

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> productDetailsList1 = productDetailsResult.getProductDetailsList();
                        for (ProductDetails productDetails : productDetailsList1) {

                            boolean isPurchased = isPurchased(productDetails.getProductId());
                            // For Subscription - The pricing
                            final String pricingAmt = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0)
                                .getFormattedPrice();
                            // As in the in-app path, only the price changes here; the purchased
                            // flag is the one already stored.
                            Prefs.setSkuPurchased(context, productDetails.getProductId(), isPurchased, pricingAmt);

                        }
                        // Subscription purchases are read only after the subscription details
                        // succeed.
                        querySubscriptions();
                    }
                }
            });
    } // queryProductDetails

    /**
     * Follows the queryInAppPurchases pattern for the yearly product. A non-empty list is handled
     * and the product is revoked if absent, an empty list revokes it, and errors leave Prefs
     * alone.
     */
    void querySubscriptions(){
        if(this.billingClient != null){
            AppLog.debug("MyBillingClient", "about to query purchases");

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener(){
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    AppLog.debug("MyBillingClient", "intio onQueryPurchasesResponse()");
                    if (billingResult.getResponseCode()  == BillingClient.BillingResponseCode.OK) {

                        if (list.size() > 0) {
                            handlePurchases(list);
                            // This literal equals SKU_ANNUALLY_RECURRING.
                            clearIfNotOwned("boat_watch_upgrade_yearly", list);
                        } else {
                            // No purchases - mark the subscription as not purchased
                            revokePurchase("boat_watch_upgrade_yearly");

                        }
                    }


                    AppLog.debug("MyBillingClient", "into onQueryPurchasesResponse()");
                }
            });

        }
    }


    /**
     * Null is ignored, and removing a listener that was never registered has no effect.
     */
    void removeListener(PurchaseListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }

    }

    void revokePurchase(String SKU){
        // Passes null as the price, so only the purchased flag is meant to change.
        Prefs.setSkuPurchased(context, SKU, false, null);
    }

    void grantPurchase(String SKU){
        // Marks the product purchased with a null price argument, so it can be granted before any
        // price is known.
        Prefs.setSkuPurchased(context, SKU, true, null);
    }


    /**
     * Calls every registered listener in registration order.
     */
    void notifyLoading(boolean isLoading){
        for(PurchaseListener listen: listeners){
            listen.onLoadingChanged(isLoading);
        } // for each listener
    }

    /**
     * Reads the flag written by grantPurchase, revokePurchase and queryProductDetails.
     */
    boolean isPurchased(String sku){
        return Prefs.isSkuPurchased(context, sku);
    }


    /**
     * Sends one overall flag rather than one per product, so a listener cannot tell which product
     * changed.
     */
    public void notifyEntitlement(boolean isPurchased){
        for(PurchaseListener listen: listeners){
            listen.onEntitlementChanged(isPurchased);
        }
    }





} // end class BillingManager
