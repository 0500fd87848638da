/*
 * Shows one app's details page and runs its download, purchase, wishlist, review and report
 * actions. onCreate identifies the app from a serialized package extra, from id or namespace
 * extras, or from the launch URI. It then gets an AppDetailsDataProvider and asks it for the
 * package. The package callback fills every section through setPackage and then requests reviews.
 * A download click goes through a purchase check, an optional login and account-add round trip,
 * and the payment activity before DownloadManager starts, with progress coming back through
 * downloadListener. Most listeners read the provider's pack and reviews slots, so they assume the
 * package has loaded.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.account.LoginResult;
import com.lannedor.account.OnLoginResultReceivedListener;
import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.communication.ServiceResultCode;
import com.lannedor.market.dialog.SetReportDialog;
import com.lannedor.market.dialog.SetReviewDialog;
import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadManager;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.download.listener.MainThreadDownloadListener;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.provider.AppDetailsDataProvider;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.service.receiver.PackageChangeReceiver;
import com.lannedor.market.user.User;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.AppGalleryView2;
import com.lannedor.market.view.AppMainInfoView;
import com.lannedor.market.view.CommentView;
import com.lannedor.market.view.ImageLinkTab;
import com.lannedor.market.view.ScrollViewEx;
import com.lannedor.market.view.TextViewEx;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * Every listener below is a field created with the activity, so the same instance can be
 * registered in onCreate or initLayout and later unregistered.
 */
public class AppDetailsActivity extends BaseMarketActivity {

    /**
     * Intent extra keys read in onCreate. EXTRA_IN_PACKAGE takes precedence over the id and
     * namespace extras, and when none of them is present the intent's data URI is parsed instead.
     */
    public static final String EXTRA_IN_APPLICATION_ID = "appid";
    public static final String EXTRA_IN_NAMESPACE = "namespace";
    public static final String EXTRA_IN_PACKAGE = "package";

    /**
     * Set by parseIntentUri; INTENT_ACTION_REVIEW makes onReviewsProvided open the review dialog
     * once reviews arrive.
     */
    static final int INTENT_ACTION_DETAILS = 0;
    static final int INTENT_ACTION_REVIEW = 1;

    /**
     * Request codes for startActivityForResult; onActivityResult acts on each only after the
     * package has loaded.
     */
    static final int REQID_ADD_ACCOUNT_FOR_DOWNLOAD = 1001;
    static final int REQID_BUY = 1002;

    /**
     * Long.MIN_VALUE marks that no numeric id is known, in which case namespace identifies the app
     * instead.
     */
    long appId = Long.MIN_VALUE;
    String namespace;

    AppDetailsDataProvider dataProvider;
    /**
     * Set by downloadApp from DownloadManager; OnCancelClicked cancels through its downloader and
     * does nothing while it is null.
     */
    DownloadInfo downloadInfo;

    int intentAction = INTENT_ACTION_DETAILS;

    /**
     * Submitted rate and text, kept until onReviewSet reports success and builds the local review
     * from them.
     */
    float lastReviewRate;
    String lastReviewText;

    RealtimeTaskExecutor taskExecutor;

    ScrollViewEx lytScroll;
    ImageLinkTab tabView;
    /**
     * Scroll position last acted on; onScrollChanged ignores moves closer to it than
     * scrollValidDeltaY, which onCreate sets to 10 dp.
     */
    int scrollLastY = 0;
    int scrollValidDeltaY;

    View lytLoading;

    AppMainInfoView maininfo;
    AppGalleryView2 gallery;
    CommentView commentView;
    TextViewEx txtDesc;
    TextViewEx txtChanges;
    TextView txtPerms;
    View lytGift;
    View btnGiveGift;

    View lytDescText;
    View lytChangesText;
    View lytPermissionsText;
    /**
     * Tag of the type1_desc_changes view. When it equals type1 in any case, setPackage sizes and
     * hides the description, changes and permissions blocks.
     */
    String descChangesType;

    View descDivider;
    View changesDivider;

    View notfound;

    View changesController;
    View permsController;
    View descHeader;
    View changesHeader;
    View permsHeader;

    /**
     * Runs when the package request finishes. With no package, server and unknown errors show a
     * toast, and the network and server-unavailable codes show the base class error screens. Any
     * other code shows the not-found view.
     */
    DataProvider.OnDataProvidedListener onPackageProvided = new
            DataProvider.OnDataProvidedListener() {
                @Override
                public void onFinish(Object... objs) {
                    if (dataProvider.pack.data == null) {
                        if (dataProvider.pack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER)
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
                        else if (dataProvider.pack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_UNKNOWN)
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.Unknown_Error)).show(Toast.LENGTH_LONG);
                        else if (dataProvider.pack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT)
                            showNetworkError(ServiceResultCode.RESULT_CODE_ERROR_NETWORK_TIMEOUT);
                        else if (dataProvider.pack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO)
                            showNetworkError(ServiceResultCode.RESULT_CODE_ERROR_NETWORK_IO);
                        else if (dataProvider.pack.resultCode == ServiceResultCode.RESULT_CODE_ERROR_SERVER_UNAVAILABLE)
                            showServerError();
                        else
                            notfound.setVisibility(View.VISIBLE);
                    } else {
                        // setPackage fills the views. invalidateOptionsMenu lets
                        // onPrepareOptionsMenu show the wishlist item now that the package is
                        // provided.
                        setPackage((PackageModel) dataProvider.pack.data);
                        invalidateOptionsMenu();
                        // Activity results for these request codes are honoured only from here on
                        // (see onActivityResult). Until then they are held, because downloadApp
                        // and buyApp read dataProvider.pack.data.
                        setReadyToGetActivityResults(REQID_ADD_ACCOUNT_FOR_DOWNLOAD);
                        setReadyToGetActivityResults(REQID_BUY);
                        //providing reviews
                        dataProvider.provideReviews(onReviewsProvided, "date");
                    }
                }
            };
    /**
     * Reviews arrive as data1, the review treated as the user's own or null, and data2, the review
     * list. Opening the review dialog here rather than on package load lets it prefill from data1.
     */
    DataProvider.OnDataProvidedListener onReviewsProvided = new
            DataProvider.OnDataProvidedListener() {
                @Override
                public void onFinish(Object... data) {
                    commentView.setMyReview((ReviewModel) dataProvider.reviews.data1);
                    commentView.setReviews((List) dataProvider.reviews.data2);

                    if (intentAction == INTENT_ACTION_REVIEW)
                        onCommentViewActionClicked.onYourReviewClicked();
                }
            };

    DataProvider.OnDataProvidedListener onReviewSet = new
            DataProvider.OnDataProvidedListener() {
                @Override
                public void onFinish(Object... data) {
                    // data[0] reports whether the server accepted the review; on failure nothing
                    // changes on screen.
                    boolean success = (Boolean) data[0];
                    if (success) {
                        // After a successful set, a local review with the submitted rate and text
                        // and the current time is stored and shown in place of a refetch.
                        ReviewModel r = new ReviewModel();
                        // The float rate is truncated, so a 4.5 rating is stored as 4.
                        r.rate = (int) lastReviewRate;
                        r.sendDate = Calendar.getInstance();
                        r.sendDate.setTimeInMillis(System.currentTimeMillis());
                        r.text = lastReviewText;

                        // Storing it in reviews.data1 means a later review dialog is prefilled
                        // from it and the reviews screen receives it.
                        dataProvider.reviews.data1 = r;
                        commentView.setMyReview(r);
                    }
                }
            };

    DataProvider.OnDataProvidedListener onWishProvided = new
            DataProvider.OnDataProvidedListener() {
                @Override
                public void onFinish(Object... data) {
                    // data[0] is the wish state that was requested and data[1] whether the request
                    // succeeded. The model flag and the menu icon change only on success, and only
                    // while the package is present.
                    boolean last_wish_value = (Boolean) data[0];
                    boolean result = (Boolean) data[1];

                    if (result) {
                        if (dataProvider.pack.isProvided()) {
                            ((PackageModel) dataProvider.pack.data).wish = last_wish_value;
                            invalidateOptionsMenu();
                        }
                    }
                }
            };

    DataProvider.OnDataProvidedListener onCheckedPurchase = new
            DataProvider.OnDataProvidedListener() {
                @Override
                public void onFinish(Object... data) {
                    // The check result is a Bundle whose ResultCode picks the outcome. Codes 0 to
                    // 3 show an error (0 unknown, 1 or 2 no connection, 3 server) and hide the
                    // progress. Code 4 downloads directly, code 5 opens payment, and any other
                    // code changes nothing.
                    Bundle res = (Bundle) data[0];
                    int result = res.getInt("ResultCode");

                    switch (result) {
                        case 0:
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.Unknown_Error)).show(Toast.LENGTH_SHORT);
                            maininfo.showDownloadProgress(false);
                            break;

                        case 1:
                        case 2:
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.error_payment_no_connection)).show(Toast.LENGTH_SHORT);
                            maininfo.showDownloadProgress(false);
                            break;

                        case 3:
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.Server_Error)).show(Toast.LENGTH_SHORT);
                            maininfo.showDownloadProgress(false);
                            break;

                        case 4:
                            downloadApp();
                            break;

                        case 5:
                            buyApp();
                            break;
                    }
                }
            };

    /**
     * Any install, removal or replacement reruns setPackage on the loaded package, so views that
     * depend on whether the app is installed are refreshed. packageName is not compared, so any
     * package change on the device triggers this.
     */
    PackageChangeReceiver.OnPackageChangedListener onPackageChanged = new
            PackageChangeReceiver.OnPackageChangedListener() {
                @Override
                public void onPackageAdded(String packageName) {
                    if (dataProvider != null && dataProvider.pack.data != null) {
                        setPackage((PackageModel) dataProvider.pack.data);
                    }
                }

                @Override
                public void onPackageRemoved(String packageName) {
                    if (dataProvider != null && dataProvider.pack.data != null) {
                        setPackage((PackageModel) dataProvider.pack.data);
                    }
                }

                @Override
                public void onPackageReplaced(String packageName) {
                    if (dataProvider != null && dataProvider.pack.data != null) {
                        setPackage((PackageModel) dataProvider.pack.data);
                    }
                }
            };

    /**
     * Actions from the main info header; several read dataProvider.pack.data rather than the pack
     * argument, so they assume the package has loaded.
     */
    AppMainInfoView.ActionListener onAppMainInfoActionListener = new
            AppMainInfoView.ActionListener() {

                @Override
                public void OnIconClicked(PackageModel pack) {
                    AppUtil.runApp(AppDetailsActivity.this, pack.namespace);
                }

                @Override
                public void OnCancelClicked() {
                    if (downloadInfo != null && downloadInfo.downloader != null)
                        downloadInfo.downloader.cancel();
                }

                @Override
                public void OnBuyClicked(PackageModel pack) {
                    // Progress is shown with percent -1 before any check starts; the error paths
                    // of the purchase check, the login listener and onActivityResult hide it
                    // again.
                    maininfo.showDownloadProgress(true);
                    maininfo.setDownloadPercent(-1);

                    GoogleAnalyticsHelper.Instance.addEvent("ui", "button_click", "download");

                    // Free apps download at once. Paid apps need an account, after which
                    // checkPurchase decides between downloading and buying. Without an account,
                    // the flow continues in loginResultFullDescRedirectForInstall.
                    if (pack.price != 0) {
                        if (!User.hasAccount()) {
                            User.login(loginResultFullDescRedirectForInstall);
                            return;
                        }

                        dataProvider.checkPurchase(((PackageModel) dataProvider.pack.data).code,
                                onCheckedPurchase);
                    } else
                        downloadApp();
                }

                @Override
                public void OnUpdateClicked(PackageModel pack) {
                    // An update follows the same purchase and download path as a first install.
                    OnBuyClicked(pack);
                }

                @Override
                public void OnPublisherClicked(PackageModel pack) {
                    Intent intent = new Intent(AppDetailsActivity.this, PublisherActivity.class);
                    // The publisher comes from the loaded package, not from the pack argument.
                    intent.putExtra("Publisher", ((PackageModel) dataProvider.pack.data).publisher);
                    startActivity(intent);
                }

                @Override
                public void OnRemoveClicked(PackageModel pack) {
                    AppUtil.uninstallPackage(pack.namespace);
                }

                @Override
                public void OnRateClicked(PackageModel pack) {
                    // Reuses the tab handler; tab 4 scrolls to the comments section.
                    onTabItemClicked.onTabClicked(4);
                }

                @Override
                public void OnReportClicked(PackageModel pack) {
                    // The report dialog opens with an empty comment, and its OK goes to
                    // reportActionListener.
                    new SetReportDialog(AppDetailsActivity.this, reportActionListener).show("");
                }
            };

    /**
     * Continues a paid install after login. Code 1 starts adding an account with
     * REQID_ADD_ACCOUNT_FOR_DOWNLOAD, and a RESULT_OK from that activity makes onActivityResult
     * call login again with this listener. Code 0 resumes with the purchase check. Any other code
     * hides the progress and passes the result to the shared User.loginResultFullDesc handler.
     */
    OnLoginResultReceivedListener loginResultFullDescRedirectForInstall = new OnLoginResultReceivedListener() {
        @Override
        public void OnLoginResult(LoginResult result) {
            if (result.resultCode == 1)
                User.addAccount(AppDetailsActivity.this, REQID_ADD_ACCOUNT_FOR_DOWNLOAD);
            else if (result.resultCode == 0) {
                dataProvider.checkPurchase(((PackageModel) dataProvider.pack.data).code, onCheckedPurchase);
            } else {
                maininfo.showDownloadProgress(false);
                User.loginResultFullDesc.OnLoginResult(result);
            }

        }
    };

    DownloadListener downloadListener = new DownloadListener() {
        // Last percent sent to the view, so repeated callbacks with the same percent do not redraw
        // it; for example, progress 41, 41, 42 updates the view twice.
        int lastPercent;

        @Override
        public void onDownloadStarted(BaseModel model, long total, long downloaded, int percent) {
            lastPercent = percent;
            maininfo.setDownloadPercent(percent);
        }

        @Override
        public void onDownloadProgress(BaseModel model, long total, long downloaded, int percent, double speed) {

            if (lastPercent != percent) {
                maininfo.setDownloadPercent(percent);
                lastPercent = percent;
            }
        }

        @Override
        public void onDownloadCompleted(BaseModel model, String outputFile) {
            maininfo.showDownloadProgress(false);
        }

        // A null exception, or one of no listed kind, only hides the progress. Network errors are
        // tested first, so an error that is both network and server shows the no-connection text.
        @Override
        public void onDownloadFailed(BaseModel model, DownloadException ex) {
            maininfo.showDownloadProgress(false);
            if (ex != null) {
                if (ex.isNetworkError()) {
                    MessageToast.makeText(AppDetailsActivity.this,
                            StringUtil.reshape(getString(R.string.error_payment_no_connection))).show(Toast.LENGTH_LONG);
                } else if (ex.isServerError() || ex.isForbiddenError()) {
                    MessageToast.makeText(AppDetailsActivity.this,
                            StringUtil.reshape(getString(R.string.Server_Error))).show(Toast.LENGTH_LONG);
                } else if (ex.isDownloadError()) {
                    MessageToast.makeText(AppDetailsActivity.this,
                            StringUtil.reshape(getString(R.string.error_cant_initiate_download))).show(Toast.LENGTH_LONG);
                } else if (ex.isDiskError()) {
                    MessageToast.makeText(AppDetailsActivity.this,
                            StringUtil.reshape(getString(R.string.error_cant_access_local_disk))).show(Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        public void onDownloadCanceled(BaseModel model) {
            maininfo.showDownloadProgress(false);
        }
    };
    /**
     * This one wrapper instance is passed to downloadAndInstallAPK, registerDownloadListener and
     * unregisterDownloadListener, so registration and removal refer to the same object.
     */
    MainThreadDownloadListener mainDownloadListener = new MainThreadDownloadListener(downloadListener);

    /**
     * Opens the screenshot viewer with the package's normal screenshot ids as a long array and the
     * tapped index as the starting page.
     */
    AppGalleryView2.ItemClickListener onGalleryItemClicked = new AppGalleryView2.ItemClickListener() {
        @Override
        public void onItemClicked(ImageView v, int index) {
            Intent intent = new Intent(AppDetailsActivity.this, AppScreenshotsActivity.class);
            intent.putExtra("ImageIds", ConvertUtil
                    .toPrimaryLongArray(((PackageModel) dataProvider.pack.data).screenShotsNormal));
            intent.putExtra("DefPage", index);
            startActivity(intent);
        }
    };

    /**
     * setReviewDlg is created on first use and then reused for every later opening.
     */
    CommentView.ActionListener onCommentViewActionClicked = new CommentView.ActionListener() {
        SetReviewDialog setReviewDlg;

        @Override
        public boolean onLikeClicked(ReviewModel review, boolean like) {
            // Liking needs an account; without one only a login hint toast is shown, and no result
            // callback is passed to likeReview.
            if (User.hasAccount()) {
                dataProvider.likeReview(review.id, like, null);
                return true;
            } else {
                MessageToast.makeText(AppDetailsActivity.this, getString(R.string.review_err_login))
                        .show(Toast.LENGTH_SHORT);
                return true;
            }

        }

        @Override
        public void onMoreClicked() {
            // The reviews screen receives the package, its id and namespace, and the user's own
            // review, which may be null.
            Intent intent = new Intent(AppDetailsActivity.this, ReviewsActivity.class);
            intent.putExtra("ItemId", ((PackageModel) dataProvider.pack.data).id);
            intent.putExtra("Namespace", ((PackageModel) dataProvider.pack.data).namespace);
            intent.putExtra("Package", (Serializable) dataProvider.pack.data);
            intent.putExtra("MyReview", (Serializable) dataProvider.reviews.data1);
            AppDetailsActivity.this.startActivity(intent);
        }

        @Override
        public void onYourReviewClicked() {
            // Reviewing needs an account and the app installed on the device. The dialog is
            // prefilled with the existing review's text and rate, or with empty text and rate 0.
            if (User.hasAccount()) {
                if (AppUtil.getInstalledPackage(AppDetailsActivity.this,
                        ((PackageModel) dataProvider.pack.data).namespace) == null) {
                    MessageToast.makeText(AppDetailsActivity.this, getString(R.string.review_err_notinstalled))
                            .show(Toast.LENGTH_SHORT);
                } else {
                    if (setReviewDlg == null)
                        setReviewDlg = new SetReviewDialog(AppDetailsActivity.this,
                                reviewActionListener);

                    if (dataProvider.reviews.data1 != null) {
                        setReviewDlg.show(((ReviewModel) dataProvider.reviews.data1).text,
                                ((ReviewModel) dataProvider.reviews.data1).rate);
                    } else {
                        setReviewDlg.show("", 0);
                    }
                }
            } else {
                MessageToast.makeText(AppDetailsActivity.this, getString(R.string.review_login_hint))
                        .show(Toast.LENGTH_SHORT);
            }
        }
    };

    SetReviewDialog.ReviewActionListener reviewActionListener = new
            SetReviewDialog.ReviewActionListener() {
                @Override
                public void onOK(float rate, String text) {
                    // Stored before the request so onReviewSet can build the local review from
                    // them; the installed version code is sent with the review.
                    lastReviewRate = rate;
                    lastReviewText = text;
                    dataProvider.setReview(rate, text, installedVersionCode(), onReviewSet);
                }

                @Override
                public void onCancel() {
                }
            };

    SetReportDialog.ReportActionListener reportActionListener = new
            SetReportDialog.ReportActionListener() {
                @Override
                public void onOK(String objectionCategory, String comment) {
                    // Reports carry the installed version code, or -1 when the app is not
                    // installed, and pass no completion callback.
                    dataProvider.setReport(objectionCategory, comment, installedVersionCode(), null);
                }

                @Override
                public void onCancel() {
                }
            };

    /**
     * The installed version of the shown package, or -1 when it is not installed.
     */
    int installedVersionCode() {
        // Reads the loaded package's namespace, so this requires the package to have been
        // provided.
        PackageModel installed = AppUtil.getInstalledPackage(this, ((PackageModel) dataProvider.pack.data).namespace);
        return installed != null ? installed.versionCode : -1;
    }

    /**
     * Opens the payment activity for the package code under the application's app id; the result
     * returns to onActivityResult as REQID_BUY. runOnUiThread runs the body at once when already
     * on the UI thread and posts it otherwise.
     */
    void buyApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppDetailsActivity.this, PaymentActivity.class);
                intent.putExtra("app-id", CandoApplication.APPID);
                intent.putExtra("item-id", ((PackageModel) dataProvider.pack.data).code);
                startActivityForResult(intent, REQID_BUY);
            }
        });
    }

    /**
     * Shows progress again, because the payment result path hid it, and keeps the returned
     * DownloadInfo so the cancel button can reach the downloader.
     */
    void downloadApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                maininfo.showDownloadProgress(true);
                maininfo.setDownloadPercent(-1);
                downloadInfo = DownloadManager.Instance.downloadAndInstallAPK(
                        (PackageModel) dataProvider.pack.data,
                        mainDownloadListener);
            }
        });
    }

    ImageLinkTab.OnTabClickListener onTabItemClicked = new ImageLinkTab.OnTabClickListener() {
        @Override
        public void onTabClicked(int index) {
            // Each tab scrolls so that its section's top sits 50 dp below the top of the scroll
            // view. With a 100 px offset and the gallery 900 px down, the target scroll is 800.
            // Indices outside 0 to 4 do nothing.
            final int offset = (int) DimenUtil.dp2px(AppDetailsActivity.this, 50);
            switch (index) {
                case 0:
                    lytScroll.smoothScrollTo(0, -offset + maininfo.getTop());
                    break;
                case 1:
                    lytScroll.smoothScrollTo(0, -offset +
                            DimenUtil.getRelativeTop(gallery, lytScroll));
                    break;
                case 2:
                    lytScroll.smoothScrollTo(0, -offset +
                            DimenUtil.getRelativeTop(descHeader, lytScroll));
                    break;
                case 3:
                    lytScroll.smoothScrollTo(0, -offset +
                            DimenUtil.getRelativeTop(changesHeader, lytScroll));
                    break;
                case 4:
                    lytScroll.smoothScrollTo(0, -offset +
                            commentView.getTop());
                    break;

            }
        }
    };

    ScrollViewEx.OnScrollChangeListener onScrollChanged = new ScrollViewEx.OnScrollChangeListener() {
        @Override
        public void onScrollChanged(int t, int oldT) {
            // Scroll changes smaller than 10 dp from the last handled position are skipped. With a
            // 20 px step, moving from 100 to 115 is ignored, while 121 is handled and becomes the
            // new reference.
            if (Math.abs(scrollLastY - t) < scrollValidDeltaY)
                return;

            scrollLastY = t;
            final int offsetThres = (int) DimenUtil.dp2px(AppDetailsActivity.this, 20);
            final int offset = (int) DimenUtil.dp2px(AppDetailsActivity.this, 50);

            // A tab is selected when the scroll position is within 20 dp of where its tab click
            // would scroll, the section top minus 50 dp. Sections are tested in page order, the
            // first match wins, and with no match the selection stays. With a 100 px offset, a 40
            // px threshold and the description header at 1500, any t from 1361 to 1439 selects tab
            // 2.
            if (Math.abs(maininfo.getTop() - offset - t) < offsetThres) {
                tabView.setSelected(0);
            } else if (Math.abs(DimenUtil.getRelativeTop(gallery, lytScroll) -
                    offset - t) < offsetThres) {
                tabView.setSelected(1);
            } else if (Math.abs(DimenUtil.getRelativeTop(descHeader, lytScroll) -
                    offset - t) < offsetThres) {
                tabView.setSelected(2);
            } else if (Math.abs(DimenUtil.getRelativeTop(changesHeader, lytScroll) -
                    offset - t) < offsetThres) {
                tabView.setSelected(3);
            } else if (Math.abs(commentView.getTop() -
                    offset - t) < offsetThres) {
                tabView.setSelected(4);
            }
        }
    };

    /**
     * Binds every view and attaches the listeners; it must run before any provider callback, since
     * those callbacks write into these views.
     */
    void initLayout() {
        setContentView(R.layout.fragment_app_details);

        lytLoading = findViewById(R.id.lyt_loading);
        lytScroll = (ScrollViewEx) findViewById(R.id.lyt_scrollview);
        tabView = (ImageLinkTab) findViewById(R.id.app_det_tab);
        notfound = findViewById(R.id.lyt_notfound);

        // The tab bar may be absent from the layout, in which case neither scroll tracking nor tab
        // clicks are wired.
        if (tabView != null) {
            lytScroll.setOnScrollChangedListener(onScrollChanged);
            tabView.setOnTabClickListener(onTabItemClicked);
        }

        maininfo = (AppMainInfoView) findViewById(R.id.pagecontent_info);
        maininfo.setActionListener(onAppMainInfoActionListener);
        gallery = (AppGalleryView2) findViewById(R.id.pagecontent_gallery);
        gallery.setOnItemClickListener(onGalleryItemClicked);
        commentView = (CommentView) findViewById(R.id.pagecontent_comments);
        commentView.setActionListener(onCommentViewActionClicked);

        descHeader = findViewById(R.id.pagecontent_desc_header);
        changesHeader = findViewById(R.id.pagecontent_changes_header);

        txtDesc = (TextViewEx) findViewById(R.id.pagecontent_desc_content);
        txtChanges = (TextViewEx) findViewById(R.id.pagecontent_changes_content);
        txtPerms = (TextView) findViewById(R.id.pagecontent_perms_content);
        // The layout variant is read from this view's tag and later steers setPackage.
        descChangesType = (String) findViewById(R.id.type1_desc_changes).getTag();
        lytDescText = findViewById(R.id.lyt_desc);
        lytChangesText = findViewById(R.id.lyt_changes);
        lytPermissionsText = findViewById(R.id.lyt_permissions);
        changesDivider = findViewById(R.id.type1_lyt_divider3);
        changesController = findViewById(R.id.type1_lyt_divider4);
        permsController = findViewById(R.id.type1_lyt_divider5);
        permsHeader = findViewById(R.id.lyt_permsheader);
        descDivider = findViewById(R.id.type1_lyt_divider);
        lytGift = findViewById(R.id.lyt_gift);
        btnGiveGift = findViewById(R.id.btn_send_gift);
        // The gift section starts hidden, and nothing in this class shows it.
        lytGift.setVisibility(View.GONE);
    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving before the package loaded are held until then (see
        // setReadyToGetActivityResults).
        if (isReadyToGetActivityResult(requestCode)) {
            if (requestCode == REQID_ADD_ACCOUNT_FOR_DOWNLOAD) {
                if (resultCode == RESULT_OK) {
                    // The account was added, so login runs again and the paid install continues
                    // through the purchase check.
                    User.login(loginResultFullDescRedirectForInstall);
                } else {
                    maininfo.showDownloadProgress(false);
                }
            } else if (requestCode == REQID_BUY) {
                // Progress is hidden first; codes that lead to a download turn it back on in
                // downloadApp.
                maininfo.showDownloadProgress(false);
                if (resultCode == RESULT_OK) {
                    // result-code from the payment activity defaults to 0, the unknown-error case;
                    // codes with no case, such as 4, show nothing.
                    switch (data.getIntExtra("result-code", 0)) {
                        case 0:
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.Unknown_Error)).show(Toast.LENGTH_SHORT);
                            break;
                        case 1:
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.error_payment_no_connection)).show(Toast.LENGTH_SHORT);
                            break;
                        case 2:
                            MessageToast.makeText(AppDetailsActivity.this,
                                    getString(R.string.Server_Error)).show(Toast.LENGTH_SHORT);
                            break;
                        case 3:
                            // Code 3 also records a purchase analytics event before downloading,
                            // while code 5 downloads without it.
                            GoogleAnalyticsHelper.Instance.addEvent("goal", "purchase", "");
                            // falls through to start the download
                        case 5:
                            downloadApp();
                            break;
                    }
                }
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle("");
        // Minimum scroll step, 10 dp, used by onScrollChanged to skip tiny movements.
        scrollValidDeltaY = (int) DimenUtil.dp2px(getApplicationContext(), 10);
        taskExecutor = new RealtimeTaskExecutor("AppDetails", 1, 4);

        // Registered on every create and unregistered in onPause when the activity is
        // finishing, otherwise in onDestroy.
        PackageChangeReceiver.registerListener(onPackageChanged);

        initLayout();

        // Empty on a fresh start. After recreation it holds the id saved by onSaveInstanceState
        // and is passed to DataProviderManager along with the app.
        String provider_id = "";
        if (savedInstanceState != null) {
            provider_id = savedInstanceState.getString("data-provider-id");
        }

        // A serialized PackageModel extra gives id and namespace directly. Otherwise either the id
        // or the namespace extra may be absent, leaving Long.MIN_VALUE or null.
        if (getIntent().hasExtra(EXTRA_IN_PACKAGE)) {
            PackageModel p = (PackageModel) getIntent().getSerializableExtra(EXTRA_IN_PACKAGE);
            appId = p.id;
            namespace = p.namespace;
            dataProvider = DataProviderManager.Instance.getAppDetailsProvider(p, provider_id, getIntent().getStringExtra("caller"));
        } else if (getIntent().hasExtra(EXTRA_IN_APPLICATION_ID) ||
                getIntent().hasExtra(EXTRA_IN_NAMESPACE)) {
            appId = getIntent().getLongExtra(EXTRA_IN_APPLICATION_ID, Long.MIN_VALUE);
            namespace = getIntent().getStringExtra(EXTRA_IN_NAMESPACE);
            dataProvider = DataProviderManager.Instance.getAppDetailsProvider(appId, namespace, provider_id, getIntent().getStringExtra("caller"));
        } else {
            // Without extras, the data URI must name the app. If parsing fails the activity
            // finishes before any provider exists, so dataProvider stays null, which onPause and
            // releaseListeners check for.
            if (!parseIntentUri()) {
                this.finish();
                return;
            }

            dataProvider = DataProviderManager.Instance.getAppDetailsProvider(appId, namespace, provider_id, getIntent().getStringExtra("caller"));
        }

        // The loading overlay stays visible until setPackage hides it.
        lytLoading.setVisibility(View.VISIBLE);
        dataProvider.providePackage(onPackageProvided);

    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.details, menu);
        return true;
    }

    @Override
    protected void onNetworkErrorRetryClicked() {
        // Retry hides the error screen and requests the package again, passing the extra true flag
        // to providePackage.
        hideNetworkError();
        dataProvider.providePackage(onPackageProvided, true);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchRequested();
                break;
            case R.id.action_fav:

                if (!User.hasAccount())
                    MessageToast.makeText(this, R.string.error_login_for_wishlist)
                            .show(Toast.LENGTH_SHORT);
                else {
                    // Toggling is ignored until the package is loaded. The request follows the
                    // current wish flag, and onWishProvided updates that flag only after the
                    // server confirms.
                    if (dataProvider.pack.isProvided()) {
                        if (((PackageModel) dataProvider.pack.data).wish)
                            dataProvider.removeWish(onWishProvided);
                        else
                            dataProvider.addWish(onWishProvided);
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts the raw permissions string into display text with AppUtil in onExecute and writes
     * it to txtPerms only in onFinish, so the conversion and the view update are separate executor
     * steps.
     */
    class DisplayPermissionsTask extends Task {
        String perms;
        String strPerms;

        public DisplayPermissionsTask(String perms) {
            super();

            this.perms = perms;
        }

        @Override
        public void onExecute() {
            strPerms = AppUtil.getDisplayPermissionsString(perms);
        }

        @Override
        public void onFinish() {
            txtPerms.setText(strPerms);
        }
    }

    /**
     * Fills every section from the package. It runs again on each package change event, so the
     * install-dependent sizing below is recomputed each time.
     */
    void setPackage(PackageModel pack) {

        if (pack == null) {
            Log.e("test", "Error Loading PackageModel...");
            return;
        }

        //set action bar title
        setActionbarTitle(pack.displayName, false);

        // Line breaks become <br/> for HTML display, and \r\n is matched before \n so it yields
        // one break; for example, a\r\nb becomes a<br/>b. Null or empty text yields an empty
        // string.
        txtDesc.setHtmlText(!TextUtils.isEmpty(pack.description) ?
                pack.description.replaceAll("(\r\n|\n)", "<br/>") : "");
        txtChanges.setHtmlText(!TextUtils.isEmpty(pack.whatsnew) ?
                pack.whatsnew.replaceAll("(\r\n|\n)", "<br/>") : "");

        // In the type1 layout the description block is tall (75 dp) when the app is not installed
        // or has no changes, and only 3 px otherwise. The changes block takes the opposite choice,
        // 3 px or 50 dp.
        if ("type1".equalsIgnoreCase(descChangesType)) {
            boolean not_installed = AppUtil.getInstalledPackage(this, pack.namespace) == null;
            boolean no_changes = pack.whatsnew == null || pack.whatsnew.trim().length() == 0;
            boolean no_perms = pack.permissions == null || pack.permissions.length() == 0;
            final int perm_height = (int) DimenUtil.dp2px(this, 75);
            final int desc_height = (int) DimenUtil.dp2px(this, 50);
            // A raw pixel height, not converted from dp like the other two.
            final int navi_height = 3;

            // With no changes text, the description takes the tall height as if the app were not
            // installed.
            if (no_changes)
                not_installed = true;

            ViewGroup.LayoutParams lpp = lytDescText.getLayoutParams();
            lpp.height = not_installed ? perm_height : navi_height;
            lytDescText.setLayoutParams(lpp);

            // The divider under the description is dropped only when neither changes nor
            // permissions follow it.
            if (no_changes && no_perms)
                descDivider.setVisibility(View.GONE);

            if (no_changes) {
                changesHeader.setVisibility(View.GONE);
                txtChanges.setVisibility(View.GONE);
                lytChangesText.setVisibility(View.GONE);
                changesDivider.setVisibility(View.GONE);
                changesController.setVisibility(View.GONE);
            } else {
                lpp = lytChangesText.getLayoutParams();
                lpp.height = not_installed ? navi_height : desc_height;
                lytChangesText.setLayoutParams(lpp);
            }

            // In type1 the permissions text is computed only when there are permissions; the other
            // branch below computes it regardless.
            if (no_perms) {
                lytPermissionsText.setVisibility(View.GONE);
                txtPerms.setVisibility(View.GONE);
                permsController.setVisibility(View.GONE);
                permsHeader.setVisibility(View.GONE);
            } else {
                taskExecutor.execute(new DisplayPermissionsTask(pack.permissions));
            }
        } else {
            taskExecutor.execute(new DisplayPermissionsTask(pack.permissions));
        }

        // The three main views receive the package after the text sections are set, and then the
        // loading overlay is hidden.
        maininfo.setPackage(pack);
        gallery.setPackage(pack);
        commentView.setPackage(pack);

        lytLoading.setVisibility(View.GONE);

        // Re-attaches progress to a download already running for this package; if registration
        // fails, the progress is hidden again.
        if (DownloadManager.Instance.isDownloading(pack)) {
            maininfo.showDownloadProgress(true);
            if (!DownloadManager.Instance.registerDownloadListener(pack, mainDownloadListener))
                maininfo.showDownloadProgress(false);
        }
    }

    /**
     * Reads the app from the launch URI, in order: the id query parameter, then appId, then the
     * second path segment when the host contains a particular domain. A null URI returns false,
     * and any other URI throws or indexes a short path inside the try, which also yields false. A
     * numeric value such as id=123 becomes appId with an empty namespace. A value like
     * id=com.example.app becomes the namespace with appId Long.MIN_VALUE.
     */
    boolean parseIntentUri() {
        try {
            Uri data = getIntent().getData();
            if (data != null) {
                String idStr = "";
                if (data.getQueryParameter("id") != null) {
                    idStr = data.getQueryParameter("id");
                } else if (data.getQueryParameter("appId") != null) {
                    idStr = data.getQueryParameter("appId");
                } else if (!TextUtils.isEmpty(data.getHost())
                        && data.getHost().toLowerCase().contains("cafebazaar.ir")) {
                    idStr = data.getPathSegments().get(1);
                } else
                    throw new Exception("Missing id/appId QueryString");

                // A host containing leave-review also asks for the review dialog once reviews
                // load.
                if (!TextUtils.isEmpty(data.getHost())
                        && data.getHost().toLowerCase().contains("leave-review")) {
                    intentAction = INTENT_ACTION_REVIEW;
                }

                try {
                    appId = Long.parseLong(idStr);
                    namespace = "";
                } catch (NumberFormatException nfe) {
                    appId = Long.MIN_VALUE;
                    namespace = idStr;
                }

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When finishing, listeners are released here and the provider is destroyed. Otherwise the
        // provider is kept, matching the id saved in onSaveInstanceState, and listeners are
        // released in onDestroy.
        if (isFinishing()) {
            releaseListeners();

            if (dataProvider != null) {
                DataProviderManager.Instance.destroyProvider(dataProvider.id);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Skipped when finishing, because onPause has already released them.
        if (!isFinishing())
            releaseListeners();
        super.onDestroy();
    }

    /**
     * Shuts down the permissions executor, stops package-change callbacks and detaches the
     * download listener from the loaded package. Each step copes with a provider or package that
     * never loaded.
     */
    private void releaseListeners() {
        if (taskExecutor != null)
            taskExecutor.forceShutdown();

        PackageChangeReceiver.unregisterListener(onPackageChanged);

        if (dataProvider != null
                && dataProvider.pack != null
                && dataProvider.pack.data != null)
            DownloadManager.Instance.unregisterDownloadListener(
                    (PackageModel) dataProvider.pack.data, mainDownloadListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        try {
            // The wishlist item appears only once the package is provided, and its icon follows
            // the wish flag. Any exception, such as a missing menu item, is printed and the menu
            // is still shown.
            if (dataProvider != null && dataProvider.pack != null && dataProvider.pack.isProvided()) {
                menu.findItem(R.id.action_fav).setVisible(true);
                menu.findItem(R.id.action_fav).setIcon(
                        ViewUtil.getThemeResourceId(((PackageModel) dataProvider.pack.data).wish ? R.attr.ic_action_favorite_selected
                                : R.attr.ic_action_favorite_not_selected));
            } else {
                menu.findItem(R.id.action_fav).setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the provider id is saved; onCreate hands it back to DataProviderManager on
        // recreation.
        if (dataProvider != null) {
            outState.putString("data-provider-id", dataProvider.id);
        }
    }
}
