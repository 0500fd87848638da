/*
 * Caches DataProvider subclasses under random string keys so a screen can get the same provider
 * back, and removes them 30 seconds after release unless they are reclaimed. Every get method
 * follows one pattern. A key already in the map cancels any pending DestroyRunnable and returns
 * the stored provider. Any other key, including null, builds a new provider, gives it a fresh UUID
 * as id, and stores it under that UUID rather than the passed key. destroyProvider posts the
 * delayed removal on the main-looper handler, so init must run before the first reuse or release.
 */
package com.lannedor.market.provider;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannedor.market.model.PackageModel;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class DataProviderManager {

    public static DataProviderManager Instance = new DataProviderManager();

    /**
     * Maps each provider's UUID id to the provider; entries are removed only by DestroyRunnable.
     */
    HashMap providers;
    /**
     * Pending DestroyRunnable per provider id, kept so that a later get or destroyProvider call
     * can cancel it.
     */
    HashMap destroyRunnables;
    Handler handler;

    public DataProviderManager() {
        providers = new HashMap();
        destroyRunnables = new HashMap();
    }

    public void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public AppDetailsDataProvider getAppDetailsProvider(PackageModel package_, String key, String referrer) {
        AppDetailsDataProvider provider;
        // A stored key must belong to an AppDetailsDataProvider, otherwise the cast below throws
        // ClassCastException; on reuse the package argument is ignored.
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (AppDetailsDataProvider) providers.get(key);
        } else {
            provider = new AppDetailsDataProvider(package_);
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        // setExtra is called on reuse as well as on creation; a null or empty referrer skips the
        // call.
        if (!TextUtils.isEmpty(referrer)) {
            provider.setExtra(referrer);
        }
        return provider;
    }

    /**
     * Same as the PackageModel overload, except that a new provider is built from a package id and
     * name.
     */
    public AppDetailsDataProvider getAppDetailsProvider(long packageId, String packageName, String key, String referrer) {
        AppDetailsDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (AppDetailsDataProvider) providers.get(key);
        } else {
            provider = new AppDetailsDataProvider(packageId, packageName);
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        if (!TextUtils.isEmpty(referrer)) {
            provider.setExtra(referrer);
        }
        return provider;
    }

    /**
     * type is used only when a new provider is created; it is ignored for a key that is already
     * stored.
     */
    public AppListDataProvider getAppListProvider(int type, String key) {
        AppListDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (AppListDataProvider) providers.get(key);
        } else {
            provider = new AppListDataProvider(type);
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    public HomeDataProvider getHomePackProvider(String key) {
        HomeDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (HomeDataProvider) providers.get(key);
        } else {
            provider = new HomeDataProvider();
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    public CategoryListDataProvider getCategoryListProvider(String key) {
        CategoryListDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (CategoryListDataProvider) providers.get(key);
        } else {
            provider = new CategoryListDataProvider();
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    public ReviewsDataProvider getReviewsProvider(PackageModel package_, String key) {
        ReviewsDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (ReviewsDataProvider) providers.get(key);
        } else {
            provider = new ReviewsDataProvider(package_);
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    public ReviewsDataProvider getReviewsProvider(long packageId, String packageName, String key) {
        ReviewsDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (ReviewsDataProvider) providers.get(key);
        } else {
            provider = new ReviewsDataProvider(packageId, packageName);
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    /**
     * The id and name arguments go to the new provider's constructor and are unrelated to
     * provider.id, which is set to a fresh UUID.
     */
    public PublisherDataProvider getPublisherProvider(String id, String name, String key) {
        PublisherDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (PublisherDataProvider) providers.get(key);
        } else {
            provider = new PublisherDataProvider(id, name);
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    public ProfileDataProvider getProfileProvider(String key) {
        ProfileDataProvider provider;
        if (providers.containsKey(key)) {
            Runnable runnable = (Runnable) destroyRunnables.remove(key);
            handler.removeCallbacks(runnable);

            provider = (ProfileDataProvider) providers.get(key);
        } else {
            provider = new ProfileDataProvider();
            provider.id = newUuid();
            providers.put(provider.id, provider);
        }
        return provider;
    }

    /**
     * Calling this again before the delay ends restarts the 30-second wait: the new runnable
     * replaces the map entry and the earlier one is taken off the handler. An id that is not in
     * the map is ignored.
     */
    public void destroyProvider(String id) {
        if (providers.containsKey(id)) {
            DestroyRunnable runnable = new DestroyRunnable(this, id);
            // Null when no destroy was pending for this id.
            Runnable previous = (Runnable) destroyRunnables.put(id, runnable);
            handler.removeCallbacks(previous);
            handler.postDelayed(runnable, DestroyRunnable.DESTROY_DURATION);
        }
    }

    String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds a comma-separated list of id:type pairs. For example, two providers give
     * "<uuid1>:Home,<uuid2>:Reviews". The order follows HashMap iteration, and an empty map gives
     * an empty string.
     */
    String getProvidersReport() {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = providers.keySet();
        for (String key : keys) {
            DataProvider provider = (DataProvider) providers.get(key);
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(key + ":");
            sb.append(getDataProviderClassName(provider));
        }

        return sb.toString();
    }

    /**
     * Checks each known subclass in turn; null or any other subclass yields Unknown.
     */
    String getDataProviderClassName(DataProvider provider) {
        if (provider instanceof AppDetailsDataProvider) {
            return "AppDetails";
        } else if (provider instanceof AppListDataProvider) {
            return "AppList";
        } else if (provider instanceof CategoryListDataProvider) {
            return "CategoryList";
        } else if (provider instanceof HomeDataProvider) {
            return "Home";
        } else if (provider instanceof ProfileDataProvider) {
            return "Profile";
        } else if (provider instanceof PublisherDataProvider) {
            return "Publisher";
        } else if (provider instanceof ReviewsDataProvider) {
            return "Reviews";
        }

        return "Unknown";
    }

    static class DestroyRunnable implements Runnable {

        public static final int DESTROY_DURATION = 30 * 1000;

        final DataProviderManager manager;
        String providerId;

        public DestroyRunnable(DataProviderManager manager, String providerId) {
            this.manager = manager;
            this.providerId = providerId;
        }

        @Override
        public void run() {
            // The provider leaves the map before destroy runs, so a later get with the same key
            // builds a new provider.
            if (manager.providers.containsKey(providerId)) {
                ((DataProvider) manager.providers.remove(providerId)).destroy();
            }
        }

    }

}
