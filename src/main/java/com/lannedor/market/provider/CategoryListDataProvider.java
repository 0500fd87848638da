/*
 * Loads two category lists from the app service into one DataUnit2, and lets the user add a
 * category to home or remove it. provideCategories caches the lists in categories.data1 and data2,
 * and starts a LoadCategoriesTask only when nothing is loaded or pending. The add and remove
 * methods submit one-off tasks that report to the caller's listener. Both kinds of task share the
 * executor and the lazily created proxy.
 */
package com.lannedor.market.provider;

import android.os.Bundle;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.communication.AppServiceProxy;
import com.lannedor.market.model.CategoryModel;
import com.lannedor.market.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryListDataProvider extends DataProvider {

    static class LoadCategoriesTask extends Task {
        final CategoryListDataProvider provider;
        boolean error = false;

        LoadCategoriesTask(CategoryListDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public void onStart() {
            provider.categories.status = DATA_STATUS_PROVIDING;
        }

        @Override
        public void onExecute() {
            if (provider.proxy == null)
                provider.proxy = AppServiceProxy.newInstance();
            // Only the result code of this first request is kept; the code returned by the
            // getCategories(2) call is discarded.
            Bundle data = provider.proxy.getCategories(1);
            int resultCode = data.getInt("ResultCode");
            provider.categories.data1 = ConvertUtil.getArraySerializable(data, "Category");
            data = provider.proxy.getCategories(2);
            provider.categories.data2 = ConvertUtil.getArraySerializable(data, "Category");
            // A missing array becomes an empty list so the insertions below never hit null. A
            // CategoryModel built from 1 or 2 and the localized all_en and all_fa strings is then
            // put at index 0 of each list, so even an empty reply yields one entry per list.
            if (provider.categories.data1 == null)
                provider.categories.data1 = new ArrayList<>();
            if (provider.categories.data2 == null)
                provider.categories.data2 = new ArrayList<>();
            ((List<CategoryModel>) provider.categories.data1).add(0, new CategoryModel(1, CandoApplication.Instance.getString(R.string.all_en), CandoApplication.Instance.getString(R.string.all_fa)));
            ((List<CategoryModel>) provider.categories.data2).add(0, new CategoryModel(2, CandoApplication.Instance.getString(R.string.all_en), CandoApplication.Instance.getString(R.string.all_fa)));
            provider.categories.resultCode = resultCode;
        }

        @Override
        public void onFinish() {
            // The status becomes provided whatever resultCode holds, so the stored code is the
            // only sign that the first request failed.
            provider.categories.status = DATA_STATUS_PROVIDED;
            synchronized (provider.categories.listenerLock) {
                if (provider.categories.listener != null)
                    try {
                        provider.categories.listener.onFinish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    AppServiceProxy proxy;

    RealtimeTaskExecutor taskExecutor;

    public DataUnit2 categories = new DataUnit2();

    public CategoryListDataProvider() {
        taskExecutor = new RealtimeTaskExecutor("CategoryListDataProvider", 1, 4);
    }

    @Override
    public void destroy() {
        taskExecutor.forceShutdown();
    }

    public void provideCategories(OnDataProvidedListener listener) {
        provideCategories(listener, false);
    }

    /**
     * Force cancels a pending load and, unless the unit is static, resets the status so both lists
     * are fetched again. Without force, loaded lists are delivered synchronously and a running
     * load is not duplicated.
     */
    public void provideCategories(OnDataProvidedListener listener, boolean force) {
        synchronized (categories.listenerLock) {
            categories.listener = listener;
        }
        if (force) {
            if (categories.future != null) {
                categories.future.cancel(true);
                categories.future = null;
            }
            if (categories.status != DATA_STATUS_STATIC)
                categories.status = DATA_STATUS_NONE;
        }
        if (categories.status == DATA_STATUS_PROVIDED || categories.status == DATA_STATUS_STATIC) {
            listener.onFinish();
            return;
        }
        if (categories.future == null || categories.future.isCancelled()) {
            categories.future = taskExecutor.execute(new LoadCategoriesTask(this));
        }
    }

    /**
     * Adds catId to home or removes it depending on add, and passes add and catId back with the
     * result so one listener can serve both directions.
     */
    static class AddRemoveCategoryToHomeTask extends Task{
        boolean result;

        final CategoryListDataProvider provider;
        boolean add;
        int catId;
        OnDataProvidedListener listener;

        public AddRemoveCategoryToHomeTask(CategoryListDataProvider provider, boolean add, int catId, OnDataProvidedListener listener) {
            this.provider = provider;
            this.add = add;
            this.catId = catId;
            this.listener = listener;
        }

        @Override
        public void onExecute() {
            if (provider.proxy == null)
                provider.proxy = AppServiceProxy.newInstance();
            result = add ? provider.proxy.addCategoryToHome(catId) : provider.proxy.removeCategoryFromHome(catId);
        }

        @Override
        public void onFinish() {
            if (listener != null)
                try {
                    listener.onFinish(add, catId, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    /**
     * Each call submits its own task; repeated calls for the same category are neither merged nor
     * checked against a running one.
     */
    public void addCategoryToHome(int catId, OnDataProvidedListener listener){
        taskExecutor.execute(new AddRemoveCategoryToHomeTask(this, true, catId, listener));
    }
    public void removeCategoryFromHome(int catId, OnDataProvidedListener listener){
        taskExecutor.execute(new AddRemoveCategoryToHomeTask(this, false, catId, listener));
    }
}
