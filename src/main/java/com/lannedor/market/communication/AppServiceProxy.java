/*
 * Client-side wrapper for the market's HTTP services. Each public method builds an array of
 * BasicRequestParam values, sends it through the inherited doGet or doPost to an endpoint name
 * appended to one of the prefixes below, and turns the returned BasicResponse into a result. Every
 * method except getGanjeList starts its parameters with the device id as "uuid" and the current
 * user id as "user-id". A status code below 300 counts as success and hands the body text to a
 * model parser; anything else becomes the status code itself, null or false. Bundle-returning
 * methods store an int under "ResultCode" beside the parsed model, and the version helpers reuse
 * getPackageInfo to look up this app by package name.
 */
package com.lannedor.market.communication;

import android.os.Build;
import android.os.Bundle;

import com.lannedor.market.CandoApplication;
import com.lannedor.market.model.DynamicListModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.SearchListModel;
import com.lannedor.market.model.jsonparser.HomePackModelParser;
import com.lannedor.market.model.parser.AppListsModelParser;
import com.lannedor.market.model.parser.CategoryModelParser;
import com.lannedor.market.model.parser.DynamicListModelParser;
import com.lannedor.market.model.parser.GanjeItemModelParser;
import com.lannedor.market.model.parser.PackageModelParser;
import com.lannedor.market.model.parser.PublisherModelParser;
import com.lannedor.market.model.parser.WishModelParser;
import com.lannedor.market.user.Device;
import com.lannedor.market.user.User;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.pref.SystemPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The only inherited setting this class changes is the cache mode, and only inside getHomePack,
 * which sets it back to CACHE_MODE_NORM right after its request.
 */
public class AppServiceProxy extends BaseProtectedProxy {

    /**
     * Each prefix keeps the literal %URL_CONTEXT% token; methods here only append an endpoint name
     * such as "home-pack" and pass the string to doGet or doPost unchanged.
     */
    public static final String URL_SERVICE_AUTH = "%URL_CONTEXT%service/auth/";
    public static final String URL_SERVICE_INFO = "%URL_CONTEXT%service/info/";
    public static final String URL_SERVICE_MARKET = "%URL_CONTEXT%service/market/";
    public static final String URL_SERVICE_MARKET_PROTECTED = "%URL_CONTEXT%service/market/protected/";
    public static final String URL_SERVICE_ACCOUNT = "%URL_CONTEXT%service/account/";


    /**
     * Returns a new proxy on every call; no instance is kept or reused here.
     */
    public static AppServiceProxy newInstance() {
        return new AppServiceProxy();
    }

    /**
     * @return A bundle with the result code and the parsed home pack.
     */
    public Bundle getHomePack(boolean isTablet) {

        Bundle bundle = new Bundle();
        // The home cache mode is switched on just for this request and reset at the next step,
        // before parsing. Without the reset, the instance would keep the home mode for every later
        // request it sends.
        setCacheMode(CACHE_MODE_HOME);
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "home-pack",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("tablet", isTablet),
                        new BasicRequestParam("ts", System.currentTimeMillis())
                },
                null, new BasicRequestHeader[]{new BasicRequestHeader("Accept", "application/json")});

        // Response extras are copied first, so "ResultCode" and "HomePackage" written below
        // replace any keys of the same name that came back in the extras.
        bundle.putAll(basicResponse.extras);
        setCacheMode(CACHE_MODE_NORM);

        // The if has no braces, so the whole try/catch is its single statement and the else pairs
        // with it.
        if (basicResponse.statusCode < 300)
            try {
                // ResultCode is set to 0 before parsing. If the parser throws, the catch
                // overwrites it with RESULT_CODE_ERROR_UNKNOWN and no "HomePackage" entry is
                // stored.
                bundle.putInt("ResultCode", 0);
                bundle.putSerializable("HomePackage", HomePackModelParser.parse(basicResponse.result));
            } catch (Exception e) {
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
                e.printStackTrace();
            }
        else {
            // On failure the raw status is stored, so a 404 reply gives ResultCode 404. Callers
            // thus see 0, the unknown-error constant, or an HTTP status.
            bundle.putInt("ResultCode", basicResponse.statusCode);
        }

        return bundle;
    }

    /**
     * Same bundle shape as getHomePack, with the parsed lists under "AppList", but no extras are
     * copied, no Accept header is sent and the cache mode is left as is. Numbers are sent as
     * decimal strings: category 5 and count 10 become "5" and "10".
     */
    public Bundle getAppLists(int category, int count) {
        Bundle bundle = new Bundle();
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "apps-pack", new BasicRequestParam[]{new BasicRequestParam("uuid", Device.DEVICE_ID), new BasicRequestParam("user-id", User.getUserId()), new BasicRequestParam("category", Integer.toString(category)), new BasicRequestParam("count", Integer.toString(count))});
        if (basicResponse.statusCode < 300)
            try {
                bundle.putInt("ResultCode", 0);
                bundle.putSerializable("AppList", AppListsModelParser.parse(basicResponse.result));
            } catch (Exception e) {
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
                e.printStackTrace();
            }
        else {
            bundle.putInt("ResultCode", basicResponse.statusCode);
        }

        return bundle;
    }

    /**
     * @return A list of packages.
     */
    public List getPackages(int category, String type, int from, int count) {

        // Only the packages field of the parsed model is returned. The result is null both for a
        // status of 300 or more and for a null parser result, so a caller cannot tell the two
        // apart.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "dynamic-list",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("category", Integer.toString(category)),
                        new BasicRequestParam("type", type),
                        new BasicRequestParam("from", Integer.toString(from)),
                        new BasicRequestParam("count", Integer.toString(count))
                });
        if (basicResponse.statusCode < 300) {
            DynamicListModel dynamicListModel = DynamicListModelParser.parseDynamicList(basicResponse.result);
            if (dynamicListModel != null)
                return dynamicListModel.packages;
        }

        return null;
    }

    /**
     * @return A {@code DynamicListModel} with the packages of {@code category} and {@code title} (sent as type).
     */
    public DynamicListModel getDynamicList(int category, String title, int from, int count) {

        // The title argument is sent under the "type" key. The parser's result is returned as is,
        // so it can also be null on a successful status.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "dynamic-list",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("category", Integer.toString(category)),
                        new BasicRequestParam("type", title),
                        new BasicRequestParam("from", Integer.toString(from)),
                        new BasicRequestParam("count", Integer.toString(count))
                });

        if (basicResponse.statusCode < 300)
            return DynamicListModelParser.parseDynamicList(basicResponse.result);

        return null;
    }

    /**
     * @return A {@code DynamicListModel} with the packages of the list given by {@code href} (sent as type).
     */
    public DynamicListModel getDynamicList(String href, int from, int count) {


        // Same endpoint as the overloads above, but no category parameter is sent; the list is
        // chosen only by href, passed as "type".
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "dynamic-list",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("type", href),
                        new BasicRequestParam("from", Integer.toString(from)),
                        new BasicRequestParam("count", Integer.toString(count))
                });

        if (basicResponse.statusCode < 300)
            return DynamicListModelParser.parseDynamicList(basicResponse.result);

        return null;
    }

    /**
     * @return A {@code List} of {@code PackageModel} which are recommended by {@code title} in {@code category}.
     */
    public List getRecommendedPackages(int category, String title, int from, int count) {

        // Uses the info prefix rather than the market one, and sends title under its own "title"
        // key. The body is parsed as a plain package list.
        BasicResponse basicResponse = doGet(URL_SERVICE_INFO + "recommendation",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("category", Integer.toString(category)),
                        new BasicRequestParam("title", title),
                        new BasicRequestParam("from", Integer.toString(from)),
                        new BasicRequestParam("count", Integer.toString(count))
                });

        if (basicResponse.statusCode < 300)
            return PackageModelParser.parseList(basicResponse.result);

        return null;
    }

    public Bundle getCategories(int categoryParent) {
        Bundle bundle = new Bundle();

        // Only the parent category id is sent. The children are parsed from the body and stored
        // under "Category" through ConvertUtil.putArraySerializable.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "sub-cats",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("category", Integer.toString(categoryParent))
                });

        if (basicResponse.statusCode < 300) {
            try {
                bundle.putInt("ResultCode", 0);
                ConvertUtil.putArraySerializable(bundle, "Category", CategoryModelParser.parse(basicResponse.result));
            } catch (Exception e) {
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
                e.printStackTrace();
            }
        } else {
            bundle.putInt("ResultCode", basicResponse.statusCode);
        }

        return bundle;
    }

    public Bundle getPackageInfo(long itemId, String packageName) {
        Bundle bundle = new Bundle();
        // Long.MIN_VALUE is the "no item id" marker: when itemId equals it, the package name goes
        // under "package", otherwise the id goes under "item-id", so exactly one of the two is
        // sent. "sdk-ver" carries the running device's API level.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "infoOf", new BasicRequestParam[]{new BasicRequestParam("uuid", Device.DEVICE_ID), new BasicRequestParam("user-id", User.getUserId()), (itemId != -9223372036854775808L) ? new BasicRequestParam("item-id", Long.toString(itemId)) : new BasicRequestParam("package", packageName), new BasicRequestParam("sdk-ver", Build.VERSION.SDK_INT)}
        );

        if (basicResponse.statusCode < 300) {
            try {
                // Here "Package" is stored before ResultCode is set to 0, so a parse failure
                // leaves only the unknown-error code in the bundle. This overload does not print
                // the stack trace.
                bundle.putSerializable("Package", PackageModelParser.parseFullSingle(basicResponse.result));
                bundle.putInt("ResultCode", 0);
            } catch (Exception e) {
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
            }
        } else {
            bundle.putInt("ResultCode", basicResponse.statusCode);
        }
        return bundle;
    }

    public Bundle getPackageInfo(long itemId, String packageName, String caller) {
        Bundle bundle = new Bundle();
        // Same request as the two-argument overload, plus a "caller" request header; the third
        // argument is passed as null, as in getHomePack.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "infoOf",
                new BasicRequestParam[]{new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        (itemId != -9223372036854775808L) ? new BasicRequestParam("item-id", Long.toString(itemId)) : new BasicRequestParam("package", packageName),
                        new BasicRequestParam("sdk-ver", Build.VERSION.SDK_INT)}
                , null, new BasicRequestHeader[]{new BasicRequestHeader("caller", caller)});
        if (basicResponse.statusCode < 300) {
            try {
                // Same order as the two-argument overload: the model first, then ResultCode 0.
                // Here the catch also prints the stack trace.
                bundle.putSerializable("Package", PackageModelParser.parseFullSingle(basicResponse.result));
                bundle.putInt("ResultCode", 0);
            } catch (Exception e) {
                e.printStackTrace();
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
            }
        } else {
            bundle.putInt("ResultCode", basicResponse.statusCode);
        }
        return bundle;
    }

    public SearchListModel search(String text, int from, int count) {

        // The model is created up front, so a SearchListModel is returned for every status. Only
        // on success is its list filled; otherwise list keeps its default and resultCode holds the
        // HTTP status.
        SearchListModel searchListModel = new SearchListModel();

        BasicResponse basicResponse = doGet(URL_SERVICE_INFO + "search",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("text", text),
                        new BasicRequestParam("from", Integer.toString(from)),
                        new BasicRequestParam("count", Integer.toString(count))
                });

        if (basicResponse.statusCode < 300) {
            searchListModel.list = PackageModelParser.parseList(basicResponse.result);
            searchListModel.resultCode = 0;
        } else {
            searchListModel.resultCode = basicResponse.statusCode;
        }

        return searchListModel;
    }

    public void requestApp(String appName) {
        // The response is discarded, so the caller gets no sign of whether the request was
        // accepted.
        doGet(URL_SERVICE_INFO + "request-item", new BasicRequestParam[]{new BasicRequestParam("uuid", Device.DEVICE_ID), new BasicRequestParam("user-id", User.getUserId()), new BasicRequestParam("item", appName)}
        );
    }

    public List getPurchased(int from, int count) {

        // Paged form of getPurchased below; from and count are sent as decimal strings.
        BasicResponse basicResponse = doGet(URL_SERVICE_ACCOUNT + "purchased", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("from", Integer.toString(from)),
                new BasicRequestParam("count", Integer.toString(count))
        });

        if (basicResponse.statusCode < 300) {
            return PackageModelParser.parseList(basicResponse.result);
        }

        return null;
    }

    public List getPurchased() {
        // Unpaged form: the same endpoint without from or count.
        BasicResponse basicResponse = doGet(URL_SERVICE_ACCOUNT + "purchased",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                });
        if (basicResponse.statusCode < 300)
            return PackageModelParser.parseList(basicResponse.result);
        else
            return null;
    }

    public List findUpdates(List list) {

        // A list is used because the parameter count grows with the input. The fixed entries come
        // first, and "save" is always false in this request.
        List params = new ArrayList();
        params.add(new BasicRequestParam("uuid", Device.DEVICE_ID));
        params.add(new BasicRequestParam("user-id", User.getUserId()));
        params.add(new BasicRequestParam("save", false));

        // Each package adds a namespace/version pair in list order, so the two keys repeat and the
        // server must match them by position. Two packages give seven parameters: uuid, user-id,
        // save, namespace, version, namespace, version. A versionCode of 120 is sent as "120".
        for (PackageModel packageModel : (List<PackageModel>) list) {
            params.add(new BasicRequestParam("namespace", packageModel.namespace));
            params.add(new BasicRequestParam("version", "" + packageModel.versionCode));
        }

        // The array is sized to exactly params.size(), so toArray fills this array in place
        // instead of allocating another. reqParam then holds every entry in order.
        BasicRequestParam[] reqParam = new BasicRequestParam[params.size()];
        params.toArray((Object[]) reqParam);

        // Sent as a POST, unlike the GET lookups in this class.
        BasicResponse basicResponse = doPost(URL_SERVICE_MARKET + "find-updates", reqParam);

        if (basicResponse.statusCode < 300) {
            // The full-list parse is passed through PackageModel.fromBaseArray before being
            // returned; a status of 300 or more gives null.
            return PackageModel.fromBaseArray(PackageModelParser.parseFullList(basicResponse.result));
        } else {
            return null;
        }

    }

    /**
     * All three lists must be non-null, since each is iterated. Parameters are added in a fixed
     * order: install entries, then updates, then uninstall entries.
     */
    public boolean saveApps(List installList, List uninstallList, List updatesList) {
        List params = new ArrayList();
        params.add(new BasicRequestParam("uuid", Device.DEVICE_ID));
        params.add(new BasicRequestParam("user-id", User.getUserId()));

        for (PackageModel packageModel : (List<PackageModel>) installList) {
            // Installed packages use the "i" prefix on three keys. For example, a system app at
            // version 3 adds inamespace, iversion "3" and isystem "true".
            params.add(new BasicRequestParam("inamespace", packageModel.namespace));
            params.add(new BasicRequestParam("iversion", "" + packageModel.versionCode));
            params.add(new BasicRequestParam("isystem", Boolean.toString(packageModel.system)));
        }

        for (PackageModel packageModel : (List<PackageModel>) updatesList) {
            // Updated packages use the same three fields with the "u" prefix.
            params.add(new BasicRequestParam("unamespace", packageModel.namespace));
            params.add(new BasicRequestParam("uversion", "" + packageModel.versionCode));
            params.add(new BasicRequestParam("usystem", Boolean.toString(packageModel.system)));
        }

        for (PackageModel packageModel : (List<PackageModel>) uninstallList) {
            // Removed packages send only their namespace, under "dnamespace"; no version or system
            // flag is sent.
            params.add(new BasicRequestParam("dnamespace", packageModel.namespace));
        }

        BasicRequestParam[] reqParam = new BasicRequestParam[params.size()];
        params.toArray((Object[]) reqParam);

        BasicResponse basicResponse = doPost(URL_SERVICE_MARKET + "save-apps", reqParam);

        // Returns true for any status below 300; the response body is not read.
        return basicResponse.statusCode < 300;
    }


    public Boolean hasCandoNewVersion() {

        // The result has three states: null when the lookup fails or returns no model, true when
        // the server has a newer build, and false otherwise.
        Boolean hasUpdate = null;

        // Passing Long.MIN_VALUE as the item id makes getPackageInfo look this app up by its
        // package name instead of by id.
        Bundle bundle = getPackageInfo(-9223372036854775808L, "com.lannedor.market");

        if (bundle.getInt("ResultCode") == 0) {
            PackageModel remoteCando = ((PackageModel) bundle.getSerializable("Package"));

            if (remoteCando == null)
                return hasUpdate;

            // The comparison is strict: with a local VERSION_CODE of 41, a remote 42 gives true,
            // while 41 or 40 gives false.
            if (CandoApplication.VERSION_CODE < remoteCando.versionCode)
                hasUpdate = true;
            else
                hasUpdate = false;
        } else
            hasUpdate = null;

        return hasUpdate;
    }

    /**
     * Uses the same package-name lookup as hasCandoNewVersion, but returns the remote versionCode
     * itself, boxed, and does no comparison.
     */
    public Integer getCandoFinalVersionCode() {

        Integer finalVersionCode = null;

        Bundle bundle = getPackageInfo(-9223372036854775808L, "com.lannedor.market");

        if (bundle.getInt("ResultCode") == 0) {
            PackageModel remoteCando = ((PackageModel) bundle.getSerializable("Package"));

            if (remoteCando == null)
                return finalVersionCode = null;

            finalVersionCode = remoteCando.versionCode;
        } else
            finalVersionCode = null;

        return finalVersionCode;
    }

    public boolean postInformation() {
        // Sends the device and user properties as one POST. The device id goes twice, under
        // "DEVICE_ID" and "uuid", and the theme is read from the SystemPrefs singleton at call
        // time.
        BasicResponse basicResponse = doPost(URL_SERVICE_AUTH + "postInfo", new BasicRequestParam[]{
                new BasicRequestParam("DEVICE_ID", Device.DEVICE_ID),
                new BasicRequestParam("ANDROID_ID", Device.ANDROID_ID),
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("NICKNAME", User.getNickname()),
                new BasicRequestParam("OS", "Android"),
                new BasicRequestParam("MODEL", Device.MODEL),
                new BasicRequestParam("MANUFACTURER", Device.MANUFACTURER),
                new BasicRequestParam("PRODUCT", Device.PRODUCT),
                new BasicRequestParam("DEVICE_NAME", Device.DEVICE_NAME),
                new BasicRequestParam("SDK", Device.SDK),
                new BasicRequestParam("RELEASE", Device.RELEASE),
                new BasicRequestParam("INCREMENTAL", Device.INCREMENTAL),
                new BasicRequestParam("CODENAME", Device.CODENAME),
                new BasicRequestParam("PHONE_TYPE", Device.PHONE_TYPE),
                new BasicRequestParam("OPERATOR", Device.OPERATOR),
                new BasicRequestParam("DENSITY", Device.DENSITY),
                new BasicRequestParam("DENSITY_DPI", Device.DENSITY_DPI),
                new BasicRequestParam("WIDTH_PIXELS", Device.WIDTH_PIXELS),
                new BasicRequestParam("HEIGHT_PIXELS", Device.HEIGHT_PIXELS),
                new BasicRequestParam("SCREEN_SIZE", Device.SCREEN_SIZE),
                new BasicRequestParam("THEME", SystemPrefs.getInstance().getTheme())
        }, null, new BasicRequestHeader[]{new BasicRequestHeader("marketing-trace", "0")});

        return basicResponse.statusCode < 300;
    }

    public boolean addWish(long packageId) {
        // Wishlist calls use the protected market prefix. The package id is sent as a decimal
        // string under "wish".
        BasicResponse basicResponse = doPost(URL_SERVICE_MARKET_PROTECTED + "add-wish", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("wish", Long.toString(packageId))
        });

        return basicResponse.statusCode < 300;
    }

    public boolean removeWish(long packageId) {
        // Same parameters as addWish on the remove endpoint; true for any status below 300.
        BasicResponse basicResponse = doPost(URL_SERVICE_MARKET_PROTECTED + "remove-wish", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("wish", Long.toString(packageId))
        });

        return basicResponse.statusCode < 300;
    }

    public List getWishList() {
        // Unpaged form. A parser exception is caught and logged, so the caller gets null as it
        // would for a non-success status.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET_PROTECTED + "get-wishlist", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId())
        });

        if (basicResponse.statusCode < 300) {
            try {
                return WishModelParser.parseList(basicResponse.result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List getWishList(int from, int count) {
        // Paged form of the wishlist request, with the same null-on-failure handling.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET_PROTECTED + "get-wishlist",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("from", Integer.toString(from)),
                        new BasicRequestParam("count", Integer.toString(count))
                });

        if (basicResponse.statusCode < 300) {
            try {
                return WishModelParser.parseList(basicResponse.result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean addCategoryToHome(int category) {
        // The category is sent as an href string made of "CAT" plus the number, so category 7
        // becomes "CAT7".
        BasicResponse basicResponse = doPost(URL_SERVICE_MARKET_PROTECTED + "add-custom-list", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("href", "CAT" + category)
        });

        return basicResponse.statusCode < 300;
    }

    public boolean removeCategoryFromHome(int category) {
        // Builds the href string the same way as addCategoryToHome, so an add and a remove for one
        // category send an identical value.
        BasicResponse basicResponse = doPost(URL_SERVICE_MARKET_PROTECTED + "remove-custom-list", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("href", "CAT" + category)
        });

        return basicResponse.statusCode < 300;
    }


    public Bundle getPublisherById(String publisherId) {
        Bundle bundle = new Bundle();
        // Sends the id under the "publisher" key. getPublisherByUsername uses that same key, and
        // only the endpoint tells the two lookups apart.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "publisherById", new BasicRequestParam[]{new BasicRequestParam("uuid", Device.DEVICE_ID), new BasicRequestParam("user-id", User.getUserId()), new BasicRequestParam("publisher", publisherId)});
        if (basicResponse.statusCode < 300)
            try {
                bundle.putInt("ResultCode", 0);
                bundle.putSerializable("Publisher", PublisherModelParser.parse(basicResponse.result));
            } catch (Exception e) {
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
                e.printStackTrace();
            }
        else {
            bundle.putInt("ResultCode", basicResponse.statusCode);
        }
        return bundle;
    }

    public Bundle getPublisherByUsername(String username) {
        Bundle bundle = new Bundle();
        // Same key and bundle layout as getPublisherById, but on the username endpoint; the result
        // goes under "Publisher".
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "publisherByUsername", new BasicRequestParam[]{new BasicRequestParam("uuid", Device.DEVICE_ID), new BasicRequestParam("user-id", User.getUserId()), new BasicRequestParam("publisher", username)});
        if (basicResponse.statusCode < 300)
            try {
                bundle.putInt("ResultCode", 0);
                bundle.putSerializable("Publisher", PublisherModelParser.parse(basicResponse.result));
            } catch (Exception e) {
                bundle.putInt("ResultCode", ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN);
                e.printStackTrace();
            }
        else
            bundle.putInt("ResultCode", basicResponse.statusCode);
        return bundle;
    }

    public List getPublisherPackages(String publisher_id) {

        // Uses the info prefix and the key "publisher-id"; the body is parsed as a plain package
        // list.
        BasicResponse basicResponse = doGet(URL_SERVICE_INFO + "productOf",
                new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId()),
                        new BasicRequestParam("publisher-id", publisher_id)
                });

        if (basicResponse.statusCode < 300)
            return PackageModelParser.parseList(basicResponse.result);

        return null;
    }

    public void confirmDownload(long namespace, boolean update) {
        // The argument named namespace is sent as "item-id", as a long rather than a string.
        // "dl-type" is "u" when update is true and "n" otherwise. The response is ignored.
        doPost(URL_SERVICE_MARKET + "idc", new BasicRequestParam[]{
                new BasicRequestParam("uuid", Device.DEVICE_ID),
                new BasicRequestParam("user-id", User.getUserId()),
                new BasicRequestParam("dl-type", update ? "u" : "n"),
                new BasicRequestParam("item-id", namespace),
                new BasicRequestParam("sdk-ver", Build.VERSION.SDK_INT)
        });
    }

    public PackageModel getRecommendedApp() {
        // The body is parsed as one package with parseSingle; null for a status of 300 or more.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "random-app", new BasicRequestParam[]{
                        new BasicRequestParam("uuid", Device.DEVICE_ID),
                        new BasicRequestParam("user-id", User.getUserId())
                }
        );

        if (basicResponse.statusCode < 300)
            return PackageModelParser.parseSingle(basicResponse.result);

        return null;
    }


    public List getGanjeList(int from, int count) {
        // This is the only request here without uuid or user-id. from and count are passed as ints
        // rather than decimal strings, and a fixed "tenant-id" header of "1" is sent.
        BasicResponse basicResponse = doGet(URL_SERVICE_MARKET + "app-lists",
                new BasicRequestParam[]{
                        new BasicRequestParam("from", from),
                        new BasicRequestParam("count", count),
                }, null,
                new BasicRequestHeader[]{
                        new BasicRequestHeader("tenant-id", "1")
                });

        if (basicResponse.statusCode < 300)
            return GanjeItemModelParser.parse(basicResponse.result);

        return null;
    }

}
