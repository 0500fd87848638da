/*
 * Loads and caches the data an app detail screen shows, and sends the user's actions on that app
 * to remote service proxies. The pack, publisherApps and reviews units each hold a status, a
 * result, a pending future and a single listener. A provide method records the listener, replies
 * at once when its unit is already filled, and otherwise submits a Task whose onStart marks the
 * unit loading and whose onFinish marks it loaded and notifies the listener. Action methods submit
 * one-off tasks that report straight to the caller's listener. All tasks share one executor, the
 * lazily created proxies and itemId.
 */
package com.lannedor.market.provider;

import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.communication.ClubServiceProxy;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.user.User;

public class AppDetailsDataProvider extends DataProvider {

    /**
     * Fetches the package model for itemId and namespace, and stores it in pack together with the
     * service's result code.
     */
    static class GetPackageTask extends Task {
        final AppDetailsDataProvider provider;

        GetPackageTask(AppDetailsDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public void onStart() {
            provider.pack.status = DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            // The proxy is created by whichever task needs it first, then reused by every later
            // task of this provider.
            if (provider.appProxy == null)
                provider.appProxy = AppServiceProxy.newInstance();
            Bundle data;
            // When setExtra has been called, the extra string selects the three-argument overload;
            // otherwise the two-argument one is used.
            if (provider.extraEnteringPanelString == null)
                data = provider.appProxy.getPackageInfo(provider.itemId, provider.namespace);
            else data = provider.appProxy.getPackageInfo(provider.itemId, provider.namespace, provider.extraEnteringPanelString);
            // The Bundle is read under the keys Package and ResultCode; a Bundle without Package
            // leaves data null, and onFinish still marks the unit as provided.
            provider.pack.data = (PackageModel) data.getSerializable("Package");
            provider.pack.resultCode = data.getInt("ResultCode");
        }

        @Override
        public void onFinish() {
            provider.pack.status = DATA_STATUS_PROVIDED;
            // Replaces itemId with the id of the loaded package, so reviews, reports, wishes and
            // likes sent afterwards use the id the service returned rather than the one given to
            // the constructor.
            if (provider.pack.data != null)
                provider.itemId = ((PackageModel) provider.pack.data).id;
            // The listener is read under listenerLock because providePackage may swap it in at the
            // same moment; only the listener set most recently is notified.
            synchronized (provider.pack.listenerLock) {
                if (provider.pack.listener != null)
                    try {
                        provider.pack.listener.onFinish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Loads the packages of the given publisher into publisherApps; unlike the package load, it
     * records no result code.
     */
    static class GetPublisherAppsTask extends Task {
        final AppDetailsDataProvider provider;
        String publisherId;

        public GetPublisherAppsTask(AppDetailsDataProvider provider, String publisherId) {
            this.provider = provider;
            this.publisherId = publisherId;
        }

        @Override
        public void onStart() {
            provider.publisherApps.status = DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            if (provider.appProxy == null)
                provider.appProxy = AppServiceProxy.newInstance();
            provider.publisherApps.data = provider.appProxy.getPublisherPackages(publisherId);
        }

        @Override
        public void onFinish() {
            provider.publisherApps.status = DATA_STATUS_PROVIDED;
            synchronized (provider.publisherApps.listenerLock) {
                try {
                    provider.publisherApps.listener.onFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    ClubServiceProxy clubProxy;
    AppServiceProxy appProxy;
    InappServiceProxy inappProxy;

    RealtimeTaskExecutor taskExecutor;

    public DataUnit pack = new DataUnit();
    public DataUnit publisherApps = new DataUnit();
    public DataUnit2 reviews = new DataUnit2();

    long itemId;
    String namespace;

    /**
     * Null until setExtra is called; GetPackageTask reads it when it runs, so it must be set
     * before providePackage to take effect.
     */
    String extraEnteringPanelString = null;

    public AppDetailsDataProvider(long itemId, String namespace) {
        this.itemId = itemId;
        this.namespace = namespace;
        taskExecutor = new RealtimeTaskExecutor("AppDetailsDataProvider", 1, 4);
    }

    /**
     * With a package given up front, providePackage always calls the listener directly and never
     * submits GetPackageTask, even when force is true.
     */
    public AppDetailsDataProvider(PackageModel data) {
        itemId = data.id;
        namespace = data.namespace;
        pack.data = data;
        // status 3: the package is given up front and is kept even on a forced reload
        pack.status = DATA_STATUS_STATIC;
        taskExecutor = new RealtimeTaskExecutor("AppDetailsDataProvider", 1, 4);
    }

    public void setExtra(String extra) {
        extraEnteringPanelString = extra;
    }

    @Override
    public void destroy() {
        // Stops the executor that every loading task and action task of this provider is submitted
        // to.
        taskExecutor.forceShutdown();
    }

    public void providePackage(OnDataProvidedListener listener) {
        providePackage(listener, false);
    }

    /**
     * Force cancels a pending load and clears a loaded result so it is fetched again; for example,
     * status PROVIDED with force true becomes NONE, skips the early reply and submits a new
     * GetPackageTask.
     */
    public void providePackage(OnDataProvidedListener listener, boolean force) {
        synchronized (pack.listenerLock) {
            // The listener is replaced before anything else, so a caller that arrives while a load
            // is running takes over the notification from the earlier caller.
            pack.listener = listener;
        }
        if (force) {
            if (pack.future != null) {
                pack.future.cancel(true);
                pack.future = null;
            }
            if (pack.status != DATA_STATUS_STATIC) pack.status = DATA_STATUS_NONE;
        }
        // Data that is already loaded or static is delivered synchronously on the caller's thread,
        // without a task.
        if (pack.status == DATA_STATUS_PROVIDED || pack.status == DATA_STATUS_STATIC) {
            listener.onFinish();
            return;
        }
        // A load that is already in flight is not duplicated; the listener stored above receives
        // its result.
        if (pack.future == null || pack.future.isCancelled()) {
            pack.future = taskExecutor.execute(new GetPackageTask(this));
        }
    }

    /**
     * There is no force option: once publisherApps is provided, a later call with a different
     * publisherId receives the earlier result.
     */
    public void providePublisherApps(OnDataProvidedListener listener, String publisherId) {
        synchronized (publisherApps.listenerLock) {
            publisherApps.listener = listener;
        }
        if (publisherApps.status == DATA_STATUS_PROVIDED || publisherApps.status == DATA_STATUS_STATIC) {
            listener.onFinish();
            return;
        }
        if (publisherApps.future == null || publisherApps.future.isCancelled()) {
            publisherApps.future = taskExecutor.execute(new GetPublisherAppsTask(this, publisherId));
        }
    }

    /**
     * Loads the current user's own review and a list of other reviews for itemId into the two
     * slots of reviews.
     */
    static class GetReviewsTask extends Task {
        final AppDetailsDataProvider provider;
        String orderBy;

        public GetReviewsTask(AppDetailsDataProvider provider, String orderBy) {
            this.provider = provider;
            this.orderBy = orderBy;
        }

        @Override
        public void onStart() {
            provider.reviews.status = DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            if (provider.clubProxy == null)
                provider.clubProxy = ClubServiceProxy.newInstance();
            // Without an account, data1 is set to null, so the own-review slot can be empty while
            // data2 is filled.
            provider.reviews.data1 = User.hasAccount() ? provider.clubProxy.getMyReview(provider.itemId) : null;
            provider.reviews.data2 = provider.clubProxy.getReviews(provider.itemId, 0, 4, orderBy);
        }

        @Override
        public void onFinish() {
            provider.reviews.status = DATA_STATUS_PROVIDED;
            synchronized (provider.reviews.listenerLock) {
                try {
                    provider.reviews.listener.onFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void provideReviews(OnDataProvidedListener listener, String orderBy) {
        provideReviews(listener, orderBy, false);
    }

    /**
     * orderBy is captured when the task is submitted; if reviews are already provided, a new
     * orderBy is ignored unless force is true, which resets the status and reloads.
     */
    public void provideReviews(OnDataProvidedListener listener, String orderBy, boolean force) {
        synchronized (reviews.listenerLock) {
            reviews.listener = listener;
        }
        if (force) {
            if (reviews.future != null) {
                reviews.future.cancel(true);
                reviews.future = null;
            }
            if (reviews.status != DATA_STATUS_STATIC) reviews.status = DATA_STATUS_NONE;
        }
        if (reviews.status == DATA_STATUS_PROVIDED || reviews.status == DATA_STATUS_STATIC) {
            listener.onFinish();
            return;
        }
        if (reviews.future == null || reviews.future.isCancelled()) {
            reviews.future = taskExecutor.execute(new GetReviewsTask(this, orderBy));
        }
    }

    /**
     * Sends a report on itemId in a given category and passes the boolean outcome to the listener.
     */
    static class SetReportTask extends Task {
        final AppDetailsDataProvider provider;
        String category;
        public String comment;
        int appVersionCode;
        OnDataProvidedListener listener;
        boolean result;

        public SetReportTask(AppDetailsDataProvider provider, String category, String comment, int appVersionCode, OnDataProvidedListener listener) {
            this.provider = provider;
            this.category = category;
            this.comment = comment;
            this.appVersionCode = appVersionCode;
            this.listener = listener;
        }

        @Override
        public void onExecute() {
            if (provider.clubProxy == null)
                provider.clubProxy = ClubServiceProxy.newInstance();
            result = provider.clubProxy.setReport(category, provider.itemId, comment, appVersionCode);
        }

        @Override
        public void onFinish() {
            if (listener != null)
                try {
                    listener.onFinish(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Each call submits a new task with no check for a running one, so two quick calls send two
     * reports.
     */
    public void setReport(String category, String comment, int appVersionCode, OnDataProvidedListener listener) {
        taskExecutor.execute(new SetReportTask(this, category, comment, appVersionCode, listener));
    }

    static class SetReviewTask extends Task {
        final AppDetailsDataProvider provider;
        public float rate;
        public String comment;
        int appVersionCode;
        OnDataProvidedListener listener;
        boolean result;

        public SetReviewTask(AppDetailsDataProvider provider, float rate, String comment, int appVersionCode, OnDataProvidedListener listener) {
            this.provider = provider;
            this.rate = rate;
            this.comment = comment;
            this.appVersionCode = appVersionCode;
            this.listener = listener;
        }

        @Override
        public void onExecute() {
            if (provider.clubProxy == null)
                provider.clubProxy = ClubServiceProxy.newInstance();
            // The int cast truncates the rating: for example, 3.7 is sent as 3 and 0.5 as 0.
            result = provider.clubProxy.setReview(provider.itemId, comment, (int) rate, appVersionCode);
        }

        @Override
        public void onFinish() {
            if (listener != null)
                try {
                    listener.onFinish(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void setReview(float rate, String comment, int appVersionCode, OnDataProvidedListener listener) {
        taskExecutor.execute(new SetReviewTask(this, rate, comment, appVersionCode, listener));
    }

    static class LikeReviewTask extends Task {
        final AppDetailsDataProvider provider;
        public long reviewId;
        public boolean undo;
        OnDataProvidedListener listener;
        boolean result;

        public LikeReviewTask(AppDetailsDataProvider provider, long reviewId, boolean undo, OnDataProvidedListener listener) {
            this.provider = provider;
            this.reviewId = reviewId;
            this.undo = undo;
            this.listener = listener;
        }

        @Override
        public void onExecute() {
            if (provider.clubProxy == null)
                provider.clubProxy = ClubServiceProxy.newInstance();
            // undo is inverted before the call, and success means the proxy returned any value
            // other than Integer.MIN_VALUE.
            result = provider.clubProxy.likeReview(reviewId, true, !undo) != Integer.MIN_VALUE;
        }

        @Override
        public void onFinish() {
            if (listener != null)
                try {
                    listener.onFinish(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void likeReview(long reviewId, boolean undo, OnDataProvidedListener listener) {
        taskExecutor.execute(new LikeReviewTask(this, reviewId, undo, listener));
    }

    static class SetWishTask extends Task {
        final AppDetailsDataProvider provider;
        public boolean addWish;
        OnDataProvidedListener listener;
        boolean result;

        public SetWishTask(AppDetailsDataProvider provider, boolean addWish, OnDataProvidedListener listener) {
            this.provider = provider;
            this.addWish = addWish;
            this.listener = listener;
        }

        @Override
        public void onExecute() {
            if (provider.appProxy == null)
                provider.appProxy = AppServiceProxy.newInstance();
            // The listener receives addWish before the result, so one listener can tell whether an
            // add or a remove finished.
            result = addWish ? provider.appProxy.addWish(provider.itemId) : provider.appProxy.removeWish(provider.itemId);
        }

        @Override
        public void onFinish() {
            if (listener != null)
                try {
                    listener.onFinish(addWish, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    public void addWish(OnDataProvidedListener listener) {
        taskExecutor.execute(new SetWishTask(this, true, listener));
    }
    public void removeWish(OnDataProvidedListener listener) {
        taskExecutor.execute(new SetWishTask(this, false, listener));
    }

    static class CheckPurchase extends Task {
        final AppDetailsDataProvider provider;
        OnDataProvidedListener listener;
        String itemCode;
        Bundle bundle;

        public CheckPurchase(AppDetailsDataProvider provider, String itemCode, OnDataProvidedListener listener) {
            this.provider = provider;
            this.itemCode = itemCode;
            this.listener = listener;
        }

        @Override
        public void onExecute() {
            if (provider.inappProxy == null)
                provider.inappProxy = InappServiceProxy.newInstance();
            // Queries the in-app service with the application's APPID and the given item code
            // rather than itemId, and hands the raw Bundle to the listener.
            bundle = provider.inappProxy.checkPurchased(CandoApplication.APPID, itemCode);
        }

        @Override
        public void onFinish() {
            if (listener != null)
                try {
                    listener.onFinish(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    public void checkPurchase(String itemCode, OnDataProvidedListener listener) {
        taskExecutor.execute(new CheckPurchase(this, itemCode, listener));
    }
}
