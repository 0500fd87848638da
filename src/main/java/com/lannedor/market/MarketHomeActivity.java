/*
 * Home screen of the market. onCreate sets up the window, the action bar items and login, then
 * starts LoadTask, which fetches the featured home items on a background thread into the shared
 * items field. On success, onPostExecute cross-fades from the progress layer to the content layer,
 * and 1000 ms later prepareView builds banners, spear rows and hive cells from fixed positions in
 * items. Delayed runnables then check for updates and start the updater and sync services. Clicks
 * on featured views end in itemClick or a browser intent. reloadActivity resets the layers and
 * reruns LoadTask, and onBackPressed frees logo bitmaps before leaving.
 */
package com.lannedor.market;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.download.UpdateManager;
import com.lannedor.image.ImageLoader;
import com.lannedor.image.ImageLoadingListener;
import com.lannedor.market.apps.AppDetailActivity;
import com.lannedor.market.apps.AppsPagesActivity;
import com.lannedor.market.books.BooksPagesActivity;
import com.lannedor.market.equip.banner.Banner;
import com.lannedor.market.external.service.MarketUpdaterService;
import com.lannedor.market.external.service.SyncServiceCaller;
import com.lannedor.market.games.GameDetailActivity;
import com.lannedor.market.games.GamesPagesActivity;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.HomeFeaturedItem;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;
import com.lannedor.util.MarketUtil;
import com.lannedor.util.User;
import com.seldevik.hive.HiveCell;
import com.seldevik.hive.HiveLayout;
import com.seldevik.spear.SpearRow;
import com.seldevik.util.ColorUtils;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.util.List;

public class MarketHomeActivity extends AndActivity {

    /**
     * Written by LoadTask.doInBackground on a worker thread and read on the UI thread only once
     * onPostExecute has run; it is null when the home items could not be fetched. The view
     * builders expect at least six entries: 0 is the top banner, 1 the best app, 2 the best game,
     * 5 the middle banner, and 6 onward become hive cells.
     */
    List<HomeFeaturedItem> items;

    /**
     * Created with the activity on the main thread, so runnables posted through it run on the UI
     * thread.
     */
    Handler handler = new Handler();

    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this window show above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        randomAnimation();

        setActionBarContentView(R.layout.main);

        addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class).setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)), R.id.finder_item);
        addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class).setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_overflow)), R.id.menu_item);

        User.login(loginResultSuccessDesc);

        new LoadTask().execute();

        // Posted on the action bar view, so changeLocale runs on the UI thread 500 ms later.
        getActionBar_2().postDelayed(new Runnable() {
            @Override
            public void run() {
                changeLocale();
            }
        }, 500);
    }

    private void prepareView() {
        prepareBanners();

        prepareSpears();

        prepareCells();
    }

    private void prepareCells() {
        HiveLayout hiveLayout = (HiveLayout) findViewById(R.id.hive_layout);
        // One cell per row for every 160 px of display width, never fewer than 3: a width of 720
        // gives 4, 480 gives 3, and 320 gives 2, which is raised to 3.
        int rowDensity = getWindowManager().getDefaultDisplay().getWidth() / 160;
        hiveLayout.setLayoutRule(rowDensity < 3 ? 3 : rowDensity);
        // Cleared first because prepareView runs again after every reload, so each pass starts
        // from an empty layout.
        hiveLayout.removeAllCells();

        // Featured items from index 6 onward become cells; with six or fewer items the loop is
        // skipped and only the mascot is added.
        for (int i = 6; i < items.size(); i++) {

            final HomeFeaturedItem item = items.get(i);

            // Type 1 items are colored as apps and every other type as games.
            final HiveCell cell = hiveLayout.addCell(item.getName(), item.getRate(), null, ColorUtils.getColor(item.getType() == 1 ? R.color.app_color : R.color.game_color));

            // The bitmap arrives asynchronously; postInvalidate schedules the redraw, so the
            // callback does not have to run on the UI thread.
            imageLoader.loadTransient(item.getImage(), new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    cell.setBitmap(bitmap);
                    cell.postInvalidate();
                }
            });

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(item.getType(), item.getItemId());
                }
            });
            cell.setItemId(item.getItemId());
        }
        // The mascot is added after all cells, even when there are none.
        hiveLayout.addMascot();
    }

    private void prepareBanners() {
        final HomeFeaturedItem topBannerItem = items.get(0);

        final Banner topBanner = (Banner) findViewById(R.id.top_banner);

        topBanner.setShadowColor(ColorUtils.getColor(R.color.app_color_darker));

        imageLoader.loadTransient(topBannerItem.getImage(), new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap) {
                topBanner.setBitmap(bitmap);
                topBanner.postInvalidate();
            }
        });

        topBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 7 marks a link item, whose URL opens through an ACTION_VIEW intent; any
                // other type goes to a detail screen through itemClick.
                if (topBannerItem.getType() == 7) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(topBannerItem.getUrl()));
                    startActivity(browserIntent);
                } else {
                    itemClick(topBannerItem.getType(), topBannerItem.getItemId());
                }
            }
        });

        final HomeFeaturedItem middleBanneritem = items.get(5);

        final Banner middle = (Banner) findViewById(R.id.middle_banner);

        middle.setShadowColor(ColorUtils.getColor(R.color.game_color));

        imageLoader.loadTransient(middleBanneritem.getImage(), new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap) {
                middle.setBitmap(bitmap);
                middle.postInvalidate();
            }
        });

        middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (middleBanneritem.getType() == 7) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(middleBanneritem.getUrl()));
                    startActivity(browserIntent);
                } else {
                    itemClick(middleBanneritem.getType(), middleBanneritem.getItemId());
                }
            }
        });
    }

    private void prepareSpears() {

        ((TextView) findViewById(R.id.bookBlockText)).setTypeface(AppUtil.blackFace());

        findViewById(R.id.bookBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                booksClick(v);
            }
        });

        final HomeFeaturedItem bestApp = items.get(1);

        final SpearRow appRow = (SpearRow) findViewById(R.id.app_row);

        prepare(appRow, getString(R.string.apps), getString(R.string.see_more), R.color.app_color, -1);
        appRow.getLeftView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                appsClick(v);
            }
        });

        final HomeFeaturedItem bestGame = items.get(2);

        final SpearRow gameRow = (SpearRow) findViewById(R.id.game_row);

        prepare(gameRow, getString(R.string.games), getString(R.string.see_more), R.color.game_color, -1);
        gameRow.getLeftView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gamesClick(v);
            }
        });

        // In landscape the rows' right views are hidden and the best app and best game images go
        // to the separate best_app and best_game banners; in portrait the images and clicks go to
        // the rows' right views instead.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gameRow.getRightView().setVisibility(View.GONE);
            appRow.getRightView().setVisibility(View.GONE);

            // Each row is narrowed to 30 percent of the display width, so 1280 px gives 384, and
            // reset() is called on the left view after each width change.
            int w = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.3);
            int h = appRow.getLayoutParams().height;

            appRow.getLayoutParams().width = w;
            appRow.getLeftView().reset();

            gameRow.getLayoutParams().width = w;
            gameRow.getLeftView().reset();

            imageLoader.loadTransient(bestApp.getImage(), new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    ((Banner) findViewById(R.id.best_app)).setBitmap(bitmap);
                    findViewById(R.id.best_app).postInvalidate();
                }
            });

            findViewById(R.id.best_app).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(bestApp.getType(), bestApp.getItemId());
                }
            });

            imageLoader.loadTransient(bestGame.getImage(), new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    ((Banner) findViewById(R.id.best_game)).setBitmap(bitmap);
                    findViewById(R.id.best_game).postInvalidate();
                }
            });

            findViewById(R.id.best_game).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(bestGame.getType(), bestGame.getItemId());
                }
            });
        } else {
            appRow.getRightView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(bestApp.getType(), bestApp.getItemId());
                }
            });

            imageLoader.loadTransient(bestApp.getImage(), new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    appRow.getRightView().setBitmap(bitmap);
                    appRow.getRightView().postInvalidate();
                }
            });

            gameRow.getRightView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(bestGame.getType(), bestGame.getItemId());
                }
            });

            imageLoader.loadTransient(bestGame.getImage(), new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    gameRow.getRightView().setBitmap(bitmap);
                    gameRow.getRightView().postInvalidate();
                }
            });
        }
    }

    /**
     * Shared setup for a spear row: prepare runs first, then the left title and subtitle, the two
     * typefaces, and a shadow color resolved from the color resource id.
     */
    private void prepare(SpearRow appRow, String title, String meg, int color, int img) {
        appRow.prepare();
        appRow.setLeftTitle(title, meg);
        appRow.setTypeface(AppUtil.blackFace(), AppUtil.regularFace());
        appRow.setShadowColor(ColorUtils.getColor(color));
    }

    public void appsClick(View v) {
        Intent intent = new Intent(MarketHomeActivity.this, AppsPagesActivity.class);
        // CALLER carries this class name to the opened activity, as in every navigation intent in
        // this class.
        intent.putExtra("CALLER", MarketHomeActivity.class.getName());
        startActivity(intent);
    }

    private void gamesClick(View v) {
        Intent intent = new Intent(MarketHomeActivity.this, GamesPagesActivity.class);
        intent.putExtra("CALLER", MarketHomeActivity.class.getName());
        startActivity(intent);
    }

    private void booksClick(View v) {
        Intent intent = new Intent(MarketHomeActivity.this, BooksPagesActivity.class);
        intent.putExtra("CALLER", MarketHomeActivity.class.getName());
        startActivity(intent);
    }

    private void itemClick(int type, long itemId) {
        // Type 1 opens the app detail screen and every other type opens the game detail screen;
        // the item id travels as a long under item-id.
        Intent intent = new Intent(MarketHomeActivity.this, type == 1 ? AppDetailActivity.class : GameDetailActivity.class);
        intent.putExtra("item-id", itemId);
        intent.putExtra("CALLER", MarketHomeActivity.class.getName());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Cleanup runs only when no dialog is active; while a dialog is showing, only the default
        // back handling runs.
        if (!isDialogActive()) {
            stopService(new Intent(MarketHomeActivity.this, MarketUpdaterService.class));
            List<PackageModel> packageList = MarketUtil.getUserPackages();
            if (packageList != null) {
                // recycling bitmaps

                System.out.println("recycling logos");
                for (PackageModel packageModel : packageList) {
                    if (packageModel.getLogo() != null) {
                        packageModel.getLogo().recycle();
                        // Each logo is recycled and then cleared from its model so nothing later
                        // draws a recycled bitmap; the System.gc call that follows only requests a
                        // collection.
                        packageModel.setLogo(null);
                    }
                }
                System.gc();
            }
            if (AppUtil.killProcess) {
                // System.exit ends the process here, so super.onBackPressed is reached only when
                // killProcess is false.
                System.exit(0);
            }
        }
        super.onBackPressed();
    }

    private void swapViews() {

        Animation in = AnimationUtils.loadAnimation(MarketHomeActivity.this, android.R.anim.fade_in);

        Animation out = AnimationUtils.loadAnimation(MarketHomeActivity.this, android.R.anim.fade_out);

        // Both fades last 700 ms and prepareView is posted at 1000 ms, so the content is built 300
        // ms after the cross-fade ends.
        in.setDuration(700);
        out.setDuration(700);

        findViewById(R.id.top_layer).startAnimation(in);
        in.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set when each fade ends because a view animation alone leaves the
                // view's real visibility unchanged; without these calls the progress layer would
                // reappear after fading out and the content layer would stay hidden.
                findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.progress_layer).startAnimation(out);
        out.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.progress_layer).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.top_layer).postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareView();
            }
        }, 1000);
    }

    class LoadTask extends AsyncTask<Long, Object, Integer> {

        @Override
        protected Integer doInBackground(Long params[]) {

            // A missing or empty user package list triggers lazyLoadAllApps and a 3000 ms pause
            // before the home items are fetched.
            List<PackageModel> userPackages = MarketUtil.getUserPackages();
            if (userPackages == null || userPackages.size() == 0) {
                MarketUtil.lazyLoadAllApps(MarketHomeActivity.this, 100);
                SystemClock.sleep(3000);
            }

            items = InfoServiceProxy.instance().homeItems();
            int result = 0;
            // Result 0 means items were fetched and postInformation was called; -1 means homeItems
            // returned null.
            if (items != null) {
                AccountServiceProxy.instance().postInformation();
            } else {
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            System.out.println("onPostExecute result is" + result);
            super.onPostExecute(result);
            // Only on success is the content swapped in and an update check scheduled 30 s later;
            // the updater and sync services start 15 s after either outcome.
            if (result != -1)
            {
                swapViews();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpdateManager.checkForUpdate(MarketHomeActivity.this);
                    }
                }, 30000);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.err.println("start updater service");
                    UpdateManager.lastUpdates = null;
                    Intent serviceIntent = new Intent(MarketHomeActivity.this, MarketUpdaterService.class);
                    serviceIntent.putExtra("start-from-CanDo", true);
                    // On failure the updater service also receives just-start, alongside the start
                    // flag that is always set.
                    if (result == -1) {
                        serviceIntent.putExtra("just-start", true);
                    }
                    startService(serviceIntent);
                    Intent syncServiceIntent = new Intent(MarketHomeActivity.this, SyncServiceCaller.class);
                    startService(syncServiceIntent);
                }
            }, 15000);
        }
    }

    @Override
    public void onReceiveAction(Intent intent) {
        if (intent.getAction().equals("market.intent.action.NETWORK_ERROR")) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    // A new popup is requested only when networkErrorDialog is null or INVISIBLE,
                    // and this is checked 2000 ms after the broadcast arrives.
                    if (networkErrorDialog == null || networkErrorDialog.getVisibility() == View.INVISIBLE) {
                        popNetworkError();

                    }
                }
            }, 2000);
        } else {
            super.onReceiveAction(intent);
        }
    }

    @Override
    public void reloadActivity() {
        super.reloadActivity();
        // Hides the content and shows the progress layer before rerunning LoadTask, so the
        // swapViews cross-fade after a successful reload starts from the same state as the first
        // load.
        findViewById(R.id.top_layer).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_layer).setVisibility(View.VISIBLE);
        new MarketHomeActivity.LoadTask().execute();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the enter_scalein and exit_slideout transition after super.finish.
        this.overridePendingTransition(this, R.anim.enter_scalein, R.anim.exit_slideout);
    }
}
