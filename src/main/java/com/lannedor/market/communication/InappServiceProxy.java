/*
 * Wraps the market and payment server endpoints used for in-app purchases. Each public instance
 * method sends one GET or POST through the inherited doGet or doPost, with Device.DEVICE_ID,
 * User.getUserId() and its own parameters. It then turns the response into a new Bundle keyed by
 * the FIELD_* names, with an int outcome under FIELD_RESULT_CODE. Bodies are parsed as XML through
 * ModelParserUtil, as JSON in preparePurchase, or used as plain text. Two static methods only
 * build URLs through prepareURL, and this class keeps no state between calls.
 */
package com.lannedor.market.communication;

import android.os.Bundle;

import com.lannedor.market.model.PayByBillInfoModel;
import com.lannedor.market.model.parser.CreditModelParser;
import com.lannedor.market.model.parser.ModelParserUtil;
import com.lannedor.market.model.parser.XMLObject;
import com.lannedor.market.payment.PaymentMethod;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.lannedor.market.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles context of the communication between application and market server
 * for in-app purchases
 */
public class InappServiceProxy extends BaseProtectedProxy {

    /**
     * Both prefixes start with the %URL_CONTEXT% token and end with a slash, so methods append a
     * relative endpoint directly. Market endpoints and payment endpoints sit under separate
     * protected paths.
     */
    public static final String URL_SERVICE_MARKET_PROTECTED = "%URL_CONTEXT%service/market/protected/";
    public static final String URL_SERVICE_PAYMENT_PROTECTED = "%URL_CONTEXT%service/payment/protected/";

    /**
     * Every Bundle built here carries its outcome as an int under this key. The RESULT_* values
     * below are the possible codes, and which ones a method can return depends on its own status
     * and body handling.
     */
    public static final String FIELD_RESULT_CODE = "ResultCode";
    public static final int RESULT_ERROR_UNKNOWN = 0;
    public static final int RESULT_ERROR_NETWORK_TIMEOUT = 1;
    public static final int RESULT_ERROR_NETWORK_IO = 2;
    public static final int RESULT_ERROR_SERVER = 3;
    /**
     * RESULT_PURCHASED and RESULT_OK share the value 4, so a caller reading FIELD_RESULT_CODE sees
     * the same number for a reported ownership and for a plain success.
     */
    public static final int RESULT_PURCHASED = 4;
    public static final int RESULT_OK = 4;
    public static final int RESULT_NOT_PURCHASED = 5;
    /**
     * Only the billing activation and inactivation methods return this, when the server's
     * billingResponse code is 1.
     */
    public static final int RESULT_ERROR_ACCOUNT_DISABLED = 6;
    public static final int RESULT_ACTIVATION_SUCCESS = 7;
    public static final int RESULT_ACTIVATION_FAILED = 8;
    public static final int RESULT_INACTIVATION_SUCCESS = 9;
    public static final int RESULT_INACTIVATION_FAILED = 10;
    /**
     * Returned when check-purchase answers -1, and when the purchase-list and single-purchase
     * queries answer any nonzero responseCode.
     */
    public static final int RESULT_INVALID_ITEM = 11;
    /**
     * FIELD_PURCHASE_DATA and FIELD_DATA_SIGNATURE hold single strings from checkPurchased and
     * finalizePurchase but string lists from getPurchases and getPurchase, so a reader must know
     * which method filled the Bundle.
     */
    public static final String FIELD_INVOICE_ID = "InvoiceId";
    public static final String FIELD_PAY_REF = "PayRef";
    public static final String FIELD_PRODUCT_TYPE = "ProductType";
    public static final String FIELD_PRODUCT_ICON_URL = "ProductIconUrl";
    public static final String FIELD_PRODUCT_PRICE = "ProductPrice";
    public static final String FIELD_PRODUCT_DESC = "ProductDesc";
    public static final String FIELD_PAY_ACCEPTED_METHODS = "AcceptedMethods";
    public static final String FIELD_CREDIT = "Credit";
    public static final String FIELD_PURCHASE_DATA = "PurchaseData";
    public static final String FIELD_DATA_SIGNATURE = "DataSignature";
    public static final String FIELD_CREDIT_TYPES = "CreditTypes";
    public static final String FIELD_PAY_BY_BILL_INFO = "PayByBillInfo";
    public static final String FIELD_IS_PAY_BY_BILL_ENABLED = "IsPayByBillEnabled";
    public static final String FIELD_PURCHASE_ITEM = "PurchaseItem";
    public static final String FIELD_HAS_MORE = "HasMore";
    public static final String FIELD_DETAILS_LIST = "DetailsList";

    /**
     * Factory returning a fresh proxy; this class declares no instance fields, so it adds no
     * per-instance state.
     */
    public static InappServiceProxy newInstance() {
        return new InappServiceProxy();
    }

    /**
     * Asks the server whether the current user owns itemCode in applicationId and reads an
     * inappPurchaseResponse XML element from the body.
     */
    public Bundle checkPurchased(String applicationId, String itemCode) {
        Bundle ret = new Bundle();
        BasicResponse response = doPost(URL_SERVICE_MARKET_PROTECTED + "in-app/check-purchase",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("app-id", applicationId),
                        new BasicRequestParam("item-id", itemCode)
                });
        // Any status under 300 counts as success. 1001 maps to a timeout, 1002 to an I/O error,
        // 1003 to the unknown code, and every other status, such as 404 or 500, to a server error.
        // Most methods below repeat this ladder.
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);

                XMLObject inappResponse = result.getFirstXMLObject("inappPurchaseResponse");
                String responseCode = inappResponse.getFirstString("responseCode");
                // A missing or non-numeric responseCode makes parseInt throw, and the catch below
                // turns that into RESULT_ERROR_UNKNOWN.
                int code = Integer.parseInt(responseCode);
                // Code 0 means owned and -1 means an invalid item. Any other value, for example 3,
                // falls to RESULT_NOT_PURCHASED.
                if (code == 0) {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
                    String purchaseData = inappResponse.getFirstString("purchaseData");
                    String dataSignature = inappResponse.getFirstString("dataSignature");
                    // The invoice id is always the literal "0" here, not a value from the
                    // response. Only purchaseData and dataSignature come from the server.
                    ret.putString(FIELD_INVOICE_ID, "0");
                    ret.putString(FIELD_PURCHASE_DATA, purchaseData);
                    ret.putString(FIELD_DATA_SIGNATURE, dataSignature);
                } else if (code == -1) {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_INVALID_ITEM);
                } else {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_NOT_PURCHASED);
                }
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Treats the plain-text body as the confirmed invoice id. Ownership is reported only when the
     * body equals the invoiceId sent, ignoring case, so a body of "ab12" matches "AB12".
     */
    public Bundle verifyPurchase(String applicationId, String itemCode, String invoiceId) {
        Bundle ret = new Bundle();
        // Uses GET on verify-confirm-ownership directly under the market prefix, not the in-app/
        // path that verifyConfirmOwnership posts to.
        BasicResponse response = doGet(URL_SERVICE_MARKET_PROTECTED + "verify-confirm-ownership",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("app-id", applicationId),
                        new BasicRequestParam("item-id", itemCode),
                        new BasicRequestParam("invoice-id", invoiceId)
                });
        if (response.statusCode < 300) {
            // invoiceId must be non-null because equalsIgnoreCase is called on it outside any try.
            // A body that differs in any character yields RESULT_NOT_PURCHASED.
            if (invoiceId.equalsIgnoreCase(response.result)) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
            } else {
                ret.putInt(FIELD_RESULT_CODE, RESULT_NOT_PURCHASED);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Convenience overload that sends an empty developer payload.
     */
    public Bundle saveTempPurchase(String applicationId, String itemCode, String billRef) {
        return saveTempPurchase(applicationId, itemCode, billRef, "");
    }

    /**
     * Registers a pending purchase. On any status under 300 it returns the raw response body as
     * the pay reference, without checking its content. billRef travels under the callback
     * parameter name.
     */
    public Bundle saveTempPurchase(String applicationId, String itemCode, String billRef, String developerPayload) {
        Bundle ret = new Bundle();
        // A null developerPayload is sent as an empty string, so both overloads always send the
        // dev_payload parameter.
        BasicResponse response = doPost(URL_SERVICE_MARKET_PROTECTED + "save-temp-purchase",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("app-id", applicationId),
                        new BasicRequestParam("item-id", itemCode),
                        new BasicRequestParam("callback", billRef),
                        new BasicRequestParam("dev_payload", developerPayload == null ? "" : developerPayload)
                });
        if (response.statusCode < 300) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
            ret.putString(FIELD_PAY_REF, response.result);
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Fetches product type, icon URL, price, description and accepted payment methods as JSON. A
     * missing key or wrong type makes the org.json getters throw, and the result becomes
     * RESULT_ERROR_UNKNOWN. Fields already put before the failure stay in the Bundle.
     */
    public Bundle preparePurchase(String applicationId, String itemCode) {
        Bundle ret = new Bundle();
        // This doGet overload takes a null third argument and an Accept header asking for JSON,
        // which the JSONObject parsing below relies on.
        BasicResponse response = doGet(URL_SERVICE_PAYMENT_PROTECTED + "prepare-purchase2",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("app-id", applicationId),
                        new BasicRequestParam("item-id", itemCode)
                }, null, new BasicRequestHeader[]{
                new BasicRequestHeader("Accept", "application/json")
        });
        if (response.statusCode < 300) {
            try {
                JSONObject jobj = new JSONObject(response.result);
                ret.putString(FIELD_PRODUCT_TYPE, jobj.getString("resourceType"));
                ret.putString(FIELD_PRODUCT_ICON_URL, jobj.getString("resourceUrl"));

                JSONObject payLookup = jobj.getJSONObject("paymentLookupDto");
                // The price is read as a double and turned into text by string concatenation. A
                // JSON price of 1500 therefore arrives as "1500.0" and 12.5 as "12.5", so readers
                // must parse it back rather than expect an integer string.
                ret.putString(FIELD_PRODUCT_PRICE, payLookup.getDouble("price") + "");
                ret.putString(FIELD_PRODUCT_DESC, payLookup.getString("desc"));

                ArrayList<Integer> paymentMethods = new ArrayList<Integer>();
                JSONArray methodsObj = payLookup.getJSONArray("acceptedPaymentMethods");
                for (int i = 0; i < methodsObj.length(); i++) {
                    // PaymentMethod.parse converts each accepted method name, and values that
                    // PaymentMethod.isValid rejects are dropped. Three names with one unrecognised
                    // give a two-element list, and an empty JSON array gives an empty list.
                    int otherMethod = PaymentMethod.parse(methodsObj.getString(i));
                    if (PaymentMethod.isValid(otherMethod))
                        paymentMethods.add(otherMethod);
                }
                ret.putIntegerArrayList(FIELD_PAY_ACCEPTED_METHODS, paymentMethods);
                // RESULT_OK is written last, so it appears only after every field above has
                // parsed.
                ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
            } catch (Exception ex) {
                ex.printStackTrace();
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Completes a purchase for payRef and reads the same inappPurchaseResponse shape as
     * checkPurchased. Only code 0 counts as success; every other code, including -1, becomes
     * RESULT_NOT_PURCHASED.
     */
    public Bundle finalizePurchase(String applicationId, String itemCode, String payRef) {
        Bundle ret = new Bundle();
        BasicResponse response = doPost(URL_SERVICE_MARKET_PROTECTED + "in-app/finalize-purchase",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("app-id", applicationId),
                        new BasicRequestParam("item-id", itemCode),
                        new BasicRequestParam("pay-ref", payRef)
                });
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);
                XMLObject inappResponse = result.getFirstXMLObject("inappPurchaseResponse");
                String responseCode = inappResponse.getFirstString("responseCode");
                int code = Integer.parseInt(responseCode);
                if (code == 0) {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
                    String purchaseData = inappResponse.getFirstString("purchaseData");
                    String dataSignature = inappResponse.getFirstString("dataSignature");
                    ret.putString(FIELD_INVOICE_ID, "0");
                    ret.putString(FIELD_PURCHASE_DATA, purchaseData);
                    ret.putString(FIELD_DATA_SIGNATURE, dataSignature);
                } else {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_NOT_PURCHASED);
                }
            } catch (Exception ex) {
                // Unlike checkPurchased, a body that fails to parse yields RESULT_NOT_PURCHASED
                // rather than RESULT_ERROR_UNKNOWN, so by code alone this case looks the same as a
                // declined purchase.
                ret.putInt(FIELD_RESULT_CODE, RESULT_NOT_PURCHASED);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Builds a transfer-forward URL without any network call. It adds a gateway segment chosen by
     * payType, then payRef as the last path element, then the app, item, device and user ids as
     * query parameters, and passes the whole string to prepareURL.
     */
    public static String prepareTransferForwardUrl(String applicationId, String itemId, int payType, String payRef, Boolean saveCard) {
        StringBuilder sb = new StringBuilder();
        sb.append(URL_SERVICE_PAYMENT_PROTECTED);
        sb.append("transfer-forward/");
        // payType 1, 2 and 3 each select their own named segment, and any other value, such as 0
        // or 5, falls back to BILLING/. For example, payType 3 with payRef "P9" gives
        // transfer-forward/ASR/P9?app-id=...
        if (payType == 2)
            sb.append("SHETAB_PASARGAD/");
        else if (payType == 1)
            sb.append("SHETAB_SAMAN/");
        else if (payType == 3)
            sb.append("ASR/");
        else
            sb.append("BILLING/");
        sb.append(payRef);
        sb.append("?app-id=" + applicationId);
        sb.append("&item-id=" + itemId);
        sb.append("&device-id=" + Device.DEVICE_ID);
        sb.append("&user-id=" + User.getUserId());
        // A null saveCard leaves the saved-card parameter out entirely. Boolean.TRUE gives
        // saved-card=true and Boolean.FALSE gives saved-card=false.
        if (saveCard != null) {
            sb.append("&saved-card=" + (saveCard.equals(true) ? "true" : "false"));
        }
        return prepareURL(sb.toString());
    }

    /**
     * Performs a transfer-forward request for one fixed gateway path segment and reports RESULT_OK
     * for any status under 300 without reading the body.
     */
    public Bundle transferForward(String applicationId, String itemId, int payType, String payRef) {
        Bundle ret = new Bundle();
        // payRef is appended to the path as given, while the ids go as request parameters instead
        // of being written into the URL string.
        BasicResponse response = doGet(URL_SERVICE_PAYMENT_PROTECTED + "transfer-forward/TEJARAT_MOBILE_BANK/" + payRef,
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("app-id", applicationId),
                        new BasicRequestParam("item-id", itemId)
                });
        if (response.statusCode < 300) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Builds a confirm-async URL the same way as prepareTransferForwardUrl, but with invoiceId as
     * the last path element and ex-invoice-id as the final query parameter. It has no saved-card
     * option.
     */
    public static String prepareConfirmAsyncUrl(String applicationId, String itemId, int payType, String invoiceId, String exInvoiceId) {
        StringBuilder sb = new StringBuilder();
        sb.append(URL_SERVICE_PAYMENT_PROTECTED);
        sb.append("confirm-async/");
        // Here payType 5 has its own segment, checked before 2, 1 and 3. Any other value, such as
        // 0 or 4, again falls back to BILLING/.
        if (payType == 5)
            sb.append("TEJARAT_MOBILE_BANK/");
        else if (payType == 2)
            sb.append("SHETAB_PASARGAD/");
        else if (payType == 1)
            sb.append("SHETAB_SAMAN/");
        else if (payType == 3)
            sb.append("ASR/");
        else
            sb.append("BILLING/");
        sb.append(invoiceId);
        sb.append("?app-id=" + applicationId);
        sb.append("&item-id=" + itemId);
        sb.append("&device-id=" + Device.DEVICE_ID);
        sb.append("&user-id=" + User.getUserId());
        sb.append("&ex-invoice-id=" + exInvoiceId);
        return prepareURL(sb.toString());
    }

    /**
     * Reads the current user's credit, which the server returns as a plain-text number.
     */
    public Bundle getMyCredit() {
        Bundle ret = new Bundle();
        BasicResponse response = doGet(URL_SERVICE_PAYMENT_PROTECTED + "get-my-credit",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId())
                });
        if (response.statusCode < 300) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
            // ConvertUtil.parseInt receives 0 as its second argument. FIELD_CREDIT is put only on
            // this success branch, so callers should read it only after seeing RESULT_OK.
            ret.putInt(FIELD_CREDIT, ConvertUtil.parseInt(response.result, 0));
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    public Bundle getChargeCreditTypes() {
        Bundle ret = new Bundle();
        // This path sits outside both URL prefixes, directly under service/market/, and needs no
        // app or item id.
        BasicResponse response = doGet("%URL_CONTEXT%service/market/cando-credit-types",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId())
                });
        if (response.statusCode < 300) {
            // RESULT_OK is put before parsing so that a failure in CreditModelParser.parseList or
            // ConvertUtil.putArraySerializable can replace it. A Bundle key holds one value, so
            // the later put of RESULT_ERROR_UNKNOWN wins.
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
            try {
                ConvertUtil.putArraySerializable(ret, FIELD_CREDIT_TYPES,
                        CreditModelParser.parseList(response.result));
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    public Bundle isPayByBillEnabled() {
        Bundle ret = new Bundle();
        BasicResponse response = doGet(URL_SERVICE_PAYMENT_PROTECTED + "is-billing-enabled",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId())
                });
        if (response.statusCode < 300) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
            // The body is read as boolean text with false as the second argument.
            // FIELD_IS_PAY_BY_BILL_ENABLED is present only on this success branch.
            ret.putBoolean(FIELD_IS_PAY_BY_BILL_ENABLED, ConvertUtil.parseBoolean(response.result, false));
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Posts the billing telephone, username and password, then reads a billingResponse element.
     * Code 1 means the account is disabled, code 0 means the enabled flag decides success, and any
     * other code is a server error.
     */
    public Bundle activatePayByBilling(String tel, String username, String password) {
        Bundle ret = new Bundle();
        BasicResponse response = doPost(URL_SERVICE_PAYMENT_PROTECTED + "activate-billing",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("billTel", tel),
                        new BasicRequestParam("billUsername", username),
                        new BasicRequestParam("billPassword", password)
                });
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);
                if (result.containsKey("billingResponse")) {
                    XMLObject resultElement = result.getFirstXMLObject("billingResponse");
                    // The second argument 2 lies outside the handled codes 0 and 1, so whenever
                    // parseInt falls back to it the outcome is RESULT_ERROR_SERVER.
                    int code = ConvertUtil.parseInt(resultElement.getFirstString("code"), 2);

                    if (code == 1) {
                        ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_ACCOUNT_DISABLED);
                    } else if (code == 0) {
                        boolean isEnabled = ConvertUtil.parseBoolean(resultElement.getFirstString("enabled"), false);
                        // Code 0 with enabled false still yields RESULT_ACTIVATION_FAILED, so a
                        // processed request alone does not mean billing was activated.
                        ret.putInt(FIELD_RESULT_CODE, isEnabled ? RESULT_ACTIVATION_SUCCESS : RESULT_ACTIVATION_FAILED);
                    } else {
                        ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
                    }
                }
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Fetches the stored billing username, password and telephone from a userBillingInfo element
     * into a PayByBillInfoModel, stored as a Serializable under FIELD_PAY_BY_BILL_INFO.
     */
    public Bundle getPayByBillingInfo() {
        Bundle ret = new Bundle();
        BasicResponse response = doGet(URL_SERVICE_PAYMENT_PROTECTED + "get-billing",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId())
                });
        if (response.statusCode < 300) {
            // RESULT_OK is set before parsing and the catch below keeps it. Callers must therefore
            // check that FIELD_PAY_BY_BILL_INFO is present rather than rely on the code alone.
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
            try {
                XMLObject result = ModelParserUtil.parse(response.result);
                PayByBillInfoModel payByBill = new PayByBillInfoModel();
                XMLObject userBillingInfo = result.getFirstXMLObject("userBillingInfo");
                payByBill.username = userBillingInfo.getFirstString("billingUsername");
                payByBill.password = userBillingInfo.getFirstString("billingPass");
                payByBill.tel = userBillingInfo.getFirstString("tel");
                ret.putSerializable(FIELD_PAY_BY_BILL_INFO, payByBill);
            } catch (Exception ex) {
                // unparsable billing info is left out of the result
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Same flow as activatePayByBilling but with no credentials sent. Code 1 maps to
     * RESULT_ERROR_ACCOUNT_DISABLED, and codes other than 0 and 1 map to RESULT_ERROR_SERVER.
     */
    public Bundle inactivatePayByBilling() {
        Bundle ret = new Bundle();
        BasicResponse response = doPost(URL_SERVICE_PAYMENT_PROTECTED + "inactivate-billing",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId())
                });
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);
                if (result.containsKey("billingResponse")) {
                    XMLObject resultElement = result.getFirstXMLObject("billingResponse");
                    int code = ConvertUtil.parseInt(resultElement.getFirstString("code"), 2);

                    if (code == 1) {
                        ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_ACCOUNT_DISABLED);
                    } else if (code == 0) {
                        boolean isEnabled = ConvertUtil.parseBoolean(resultElement.getFirstString("enabled"), false);
                        // still enabled after the request means the inactivation failed
                        ret.putInt(FIELD_RESULT_CODE, isEnabled ? RESULT_INACTIVATION_FAILED : RESULT_INACTIVATION_SUCCESS);
                    } else {
                        ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
                    }
                }
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Returns one page of the user's purchases of itemType for applicationId, starting at offset
     * start. It fills three string lists built from the purchases, purchasesSignature and
     * items/details arrays.
     */
    public Bundle getPurchases(String applicationId, String itemType, int start, int count) {
        Bundle ret = new Bundle();
        // one extra item is requested to find out whether more pages exist
        BasicResponse response = doGet(URL_SERVICE_MARKET_PROTECTED + "in-app/get-paged-purchases-response",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("namespace", applicationId),
                        new BasicRequestParam("type", itemType),
                        new BasicRequestParam("from", start),
                        new BasicRequestParam("count", count + 1)
                });
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);

                XMLObject inappResponse = result
                        .getFirstXMLObject("inappPurchasesResponse");
                String responseCode = inappResponse.getFirstString("responseCode");
                int code = Integer.parseInt(responseCode);
                if (code == 0) {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
                    if (inappResponse.containsKey("purchases")) {
                        String[] purchases = inappResponse.getString("purchases");
                        String[] purchasesSignature = inappResponse.getString("purchasesSignature");
                        XMLObject itemsElement = inappResponse.getFirstXMLObject("items");
                        String[] itemsDetailes = itemsElement.getString("details");
                        // Each array goes to ConvertUtil.toArrayList with count, the page size the
                        // caller asked for, not the count + 1 sent to the server.
                        ArrayList<String> purchaseItems = ConvertUtil.toArrayList(itemsDetailes, count);
                        ArrayList<String> purchasesData = ConvertUtil.toArrayList(purchases, count);
                        ArrayList<String> purchasesSig = ConvertUtil.toArrayList(purchasesSignature, count);
                        ret.putStringArrayList(FIELD_PURCHASE_ITEM, purchaseItems);
                        ret.putStringArrayList(FIELD_PURCHASE_DATA, purchasesData);
                        ret.putStringArrayList(FIELD_DATA_SIGNATURE, purchasesSig);
                        // With count 10 the request asks for 11 entries. Eleven returned details
                        // give HAS_MORE true, and 10 or fewer give false.
                        ret.putBoolean(FIELD_HAS_MORE, itemsDetailes.length > count);
                    } else {
                        // With no purchases element the page still succeeds, with empty lists and
                        // HAS_MORE false, so callers can read every key.
                        ret.putStringArrayList(FIELD_PURCHASE_ITEM, new ArrayList<String>());
                        ret.putStringArrayList(FIELD_PURCHASE_DATA, new ArrayList<String>());
                        ret.putStringArrayList(FIELD_DATA_SIGNATURE, new ArrayList<String>());
                        ret.putBoolean(FIELD_HAS_MORE, false);
                    }

                } else {
                    // Any nonzero responseCode becomes RESULT_INVALID_ITEM, and no lists are put
                    // in the Bundle.
                    ret.putInt(FIELD_RESULT_CODE, RESULT_INVALID_ITEM);

                }
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Looks up one item code through an unpaged endpoint with no type parameter. The arrays go to
     * ConvertUtil.toArrayList with 1 as the size argument, and FIELD_HAS_MORE is never set.
     */
    public Bundle getPurchase(String applicationId, String itemCode) {
        Bundle ret = new Bundle();
        BasicResponse response = doGet("%URL_CONTEXT%service/market/in-app/get-purchases-response",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("namespace", applicationId),
                        new BasicRequestParam("item-code", itemCode)
                });
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);

                XMLObject inappResponse = result.getFirstXMLObject("inappPurchasesResponse");
                String responseCode = inappResponse.getFirstString("responseCode");
                int code = Integer.parseInt(responseCode);
                if (code == 0) {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
                    if (inappResponse.containsKey("purchases")) {
                        String[] purchases = inappResponse.getString("purchases");
                        String[] purchasesSignature = inappResponse.getString("purchasesSignature");
                        XMLObject itemsElement = inappResponse.getFirstXMLObject("items");
                        String[] itemsDetailes = itemsElement.getString("details");
                        ArrayList<String> purchaseItems = ConvertUtil.toArrayList(itemsDetailes, 1);
                        ArrayList<String> purchasesData = ConvertUtil.toArrayList(purchases, 1);
                        ArrayList<String> purchasesSig = ConvertUtil.toArrayList(purchasesSignature, 1);
                        ret.putStringArrayList(FIELD_PURCHASE_ITEM, purchaseItems);
                        ret.putStringArrayList(FIELD_PURCHASE_DATA, purchasesData);
                        ret.putStringArrayList(FIELD_DATA_SIGNATURE, purchasesSig);
                    } else {
                        ret.putStringArrayList(FIELD_PURCHASE_ITEM, new ArrayList<String>());
                        ret.putStringArrayList(FIELD_PURCHASE_DATA, new ArrayList<String>());
                        ret.putStringArrayList(FIELD_DATA_SIGNATURE, new ArrayList<String>());
                    }

                } else {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_INVALID_ITEM);

                }
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }


    /**
     * Sends one item-code parameter per entry of itemCodes, in list order. Three codes produce
     * three repeated item-code parameters, and an empty list sends none.
     */
    public Bundle getSkuDetails(String applicationId, String itemType, List itemCodes) {
        Bundle ret = new Bundle();
        List<BasicRequestParam> params = new ArrayList<BasicRequestParam>();
        params.add(new BasicRequestParam("device-id", Device.DEVICE_ID));
        params.add(new BasicRequestParam("user-id", User.getUserId()));
        params.add(new BasicRequestParam("namespace", applicationId));
        params.add(new BasicRequestParam("type", itemType));
        // The raw List is cast to List<String>. A non-String element throws ClassCastException
        // here, before any request and outside the try, so it reaches the caller.
        for (String itemCode : (List<String>) itemCodes) {
            params.add(new BasicRequestParam("item-code", itemCode));
        }
        BasicResponse response = doGet("%URL_CONTEXT%service/market/in-app/sku-details",
                toArray(params)
        );
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);

                XMLObject inappResponse = result.getFirstXMLObject("skuDetails");
                String[] detailsSku = inappResponse.getString("details");
                // Success is reported as RESULT_PURCHASED, the same value 4 as RESULT_OK. The list
                // comes from the details entries of the skuDetails element.
                ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
                ret.putStringArrayList(FIELD_DETAILS_LIST,
                        ConvertUtil.toArrayList(detailsSku));
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Posts the invoice id with the application under the namespace parameter and reads
     * verifyOwnershipResponse/status.
     */
    public Bundle verifyConfirmOwnership(String applicationId, String invoiceId) {
        Bundle ret = new Bundle();
        BasicResponse response = doPost(URL_SERVICE_MARKET_PROTECTED + "in-app/verify-confirm-ownership",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("namespace", applicationId),
                        new BasicRequestParam("invoice-id", invoiceId)
                });
        if (response.statusCode < 300) {
            try {
                XMLObject result = ModelParserUtil.parse(response.result);

                XMLObject inappResponse = result.getFirstXMLObject("verifyOwnershipResponse");
                String status = inappResponse.getFirstString("status");
                // Only a status equal to OK, ignoring case, counts as owned. Any other status
                // text, such as FAILED, gives RESULT_NOT_PURCHASED.
                if ("OK".equalsIgnoreCase(status)) {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_PURCHASED);
                } else {
                    ret.putInt(FIELD_RESULT_CODE, RESULT_NOT_PURCHASED);
                }
            } catch (Exception ex) {
                ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
            }
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 1003) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        }
        return ret;
    }

    /**
     * Posts a serial number for redemption and reads only the status code; the body is ignored.
     */
    public Bundle redeem(String serialNumber) {
        Bundle ret = new Bundle();
        BasicResponse response = doPost(URL_SERVICE_PAYMENT_PROTECTED + "redeem",
                new BasicRequestParam[]{
                        new BasicRequestParam("device-id", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("serial", serialNumber)
                });
        if (response.statusCode < 300) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_OK);
        } else if (response.statusCode == 1001) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_TIMEOUT);
        } else if (response.statusCode == 1002) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_NETWORK_IO);
        } else if (response.statusCode == 500) {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_SERVER);
        } else {
            ret.putInt(FIELD_RESULT_CODE, RESULT_ERROR_UNKNOWN);
        }
        return ret;
    }
}
