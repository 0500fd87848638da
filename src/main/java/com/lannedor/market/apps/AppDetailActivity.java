/*
 * Shows one store item's detail page and drives its install, update, uninstall, purchase, rating,
 * recommendation and share actions. onCreate wires the views and starts LoadInfoTask with a
 * numeric id or a package namespace taken from the launching Intent. The task fetches the package,
 * publisher, screenshots, reviews and presenters in the background and hands them to prepareView,
 * which fills every panel. The install and update ConfirmButtons each take a first press, an
 * accept and a cancel; these go through the payment check and DownloadManager, and
 * downloadListener drives the progress bar. prepareView runs again after uninstall, payment and
 * item-added or item-removed notifications, so it rebuilds button state each time from whether the
 * package is installed.
 */
package com.lannedor.market.apps;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.auth.AddAccountActivity;
import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.communication.ResourceServiceProxy;
import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.download.NotificationCenter;
import com.lannedor.image.ImageLoader;
import com.lannedor.image.ImageLoadingListener;
import com.lannedor.market.MarketApplication;
import com.lannedor.market.R;
import com.lannedor.market.apps.subset.ScreenShotLayer;
import com.lannedor.market.dialogs.RatingDialog;
import com.lannedor.market.equip.FadeLine;
import com.lannedor.market.equip.button.ConfirmButton;
import com.lannedor.market.local.Device;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.payment.PaymentActivity;
import com.lannedor.market.payment.PaymentUtil;
import com.lannedor.market.pulisher.PublisherInfoActivity;
import com.lannedor.market.review.ReviewsActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.model.PublisherModel;
import com.lannedor.market.model.ReviewModel;
import com.lannedor.market.model.UserModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.LoginResult;
import com.lannedor.util.MarketUtil;
import com.lannedor.util.User;
import com.seldevik.util.ApplicationInstaller;
import com.seldevik.util.BiDiString;
import com.seldevik.util.CalendarConversion;
import com.seldevik.util.ColorUtils;
import com.seldevik.v4.menu.MenuRow;
import com.seldevik.v4.menu.PopupMenu;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Fields below are shared between the UI thread, LoadInfoTask and the worker threads started in
 * prepareView and recommendListener, and most listeners read application, so they assume loading
 * has already succeeded.
 */
public class AppDetailActivity extends AndActivity {
    ProgressBar progress;
    Gallery screenshots;
    ScreenShotAdapter screenShotAdapter;
    /**
     * Proxy for the remote info service; it serves package, publisher, review, permission and
     * rating calls for the whole screen.
     */
    InfoServiceProxy infoService = InfoServiceProxy.newInstance();
    ConfirmButton install, update;
    CheckBox recommend, autoDownloadUpdate;
    /**
     * Null until LoadInfoTask finishes; doInBackground assigns it and prepareView, the button
     * listeners and the share action all read it.
     */
    PackageModel application;
    ViewPager pager;
    TitlePageIndicator indicator;
    ArrayList<View> pagerLayouts;
    TextView description, whatsNew, permissions;
    ImageLoader imageLoader = ImageLoader.getInstance();
    RatingBar ratingBar;
    RatingDialog ratingDialog;
    ScreenShotLayer screenShotLayer;
    /**
     * Set by prepareView: true when MarketUtil.have finds the namespace installed. installAccept
     * and the payment result use it to choose between install and uninstall or update.
     */
    boolean haveIt = false;
    /**
     * The user's own review, fetched on a worker thread in prepareView and assigned on the UI
     * thread; popRateDialog uses it to prefill the dialog.
     */
    ReviewModel myReview;
    /**
     * Activities that can handle the share Intent, queried again on every share click;
     * shareMenuAdapter and shareMenuListener index into it by row position.
     */
    List<ResolveInfo> infos;
    /**
     * reviewsOf is called with 0 and 4. prepareView shows at most three of these reviews and adds
     * a see-all link when the list holds more than three.
     */
    List<ReviewModel> reviews;
    /**
     * Loaded only when the package's recommendation count is above zero; friendAdapter reads it,
     * and a null list gives an empty popup.
     */
    List<UserModel> presenters;
    /**
     * Template ACTION_SEND Intent; shareMenuListener copies it and targets the copy at the chosen
     * activity.
     */
    Intent shareIntent;
    PopupMenu shareMenu, friendList;
    DownloadManager manager = DownloadManager.getInstance();
    /**
     * Current download task, set by downloadApk or by reattaching to a running task in
     * prepareView; installCancel cancels it when it is not null.
     */
    DownloadManager.Download download;

    /**
     * Request code for AddAccountActivity; onActivityResult retries the login when it comes back
     * with RESULT_OK.
     */
    static final int REQID_APP_ADD_ACCOUNT_FOR_INSTALL = 1500;
    /**
     * Sets up the action bar, reads the item to show, wires every listener and starts loading.
     * Views that only exist once the package is known are filled later by prepareView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setActionBarContentView( R.layout.app_detail );
        addActionBarItem(
            getActionBar_2().newActionBarItem( NormalActionBarItem.class )
                .setDrawable( new ActionBarDrawable( this, R.drawable.social_share ) ),
            R.id.share_item );
        addActionBarItem(
                getActionBar_2().newActionBarItem( NormalActionBarItem.class )
                    .setDrawable( new ActionBarDrawable( this, R.drawable.ic_action_search ) ),
                R.id.finder_item );

        getActionBar_2().setTypeface(AppUtil.regularFace(), (int)getResources().getDimension(R.dimen.text_title_size) );
        getActionBar_2().setTitle("");
        // -1 means the Intent carried no numeric id, so the code looks at its data URI instead.
        long id = getIntent().getLongExtra( "item-id", -1 );
        String namespace = getIntent().getStringExtra( "namespace" );

        // Example: a query of id=42 gives id 42. A query of id=org.sample.app fails parseLong, so
        // namespace becomes "org.sample.app" and id stays -1.
        if (id == -1 && getIntent().getData() != null) {//launched by url
            try {
                Uri uri = getIntent().getData();
                // Only parameters named id are used, ignoring case. When several are present the
                // last one read wins, because each one overwrites id or namespace.
                List<NameValuePair> params = URLEncodedUtils.parse( new URI(uri.toString()) , "UTF-8");
                for (NameValuePair p : params) {
                    String key = p.getName();
                    if (key.equalsIgnoreCase( "id" ) ) {
                        String val = p.getValue();
                        try {
                            id = Long.parseLong( val );
                        } catch (NumberFormatException e) {
                            //not a number: treat the value as a package namespace
                            e.printStackTrace();
                            namespace = val;
                        }
                    }

                }
            } catch (URISyntaxException e) {
                // A malformed URI leaves id at -1 and namespace as the extra, possibly null.
                // doInBackground then skips both lookups, returns null, and the not-found message
                // is shown.
                e.printStackTrace();
            }
        }
        recommend = ( CheckBox ) findViewById( R.id.thumb_up );
        ( ( TextView ) findViewById( R.id.app_name ) ).setTypeface(AppUtil.blackFace() );
        ( ( TextView ) findViewById( R.id.publisher_name ) ).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.price ) ).setTypeface(AppUtil.regularFace() );
        install = ( ConfirmButton ) findViewById( R.id.install_button );
        update = ( ConfirmButton ) findViewById( R.id.update_button );

        install.setTypeface(AppUtil.regularFace() );
        update.setTypeface(AppUtil.regularFace() );


        // A ConfirmButton takes three callbacks: the first press, the confirming press and cancel.
        // Both buttons share installCancel.
        install.setTouch( installTouch );
        install.setTouchAccept( installAccept );
        install.setTouchCancel(installCancel);

        update.setTouch(updateTouch);
        update.setTouchAccept( updateAccept );
        update.setTouchCancel( installCancel );
        progress = ( ProgressBar ) findViewById( R.id.download_progress );
        screenshots = ( Gallery ) findViewById( R.id.screenshots );
        screenShotAdapter = new ScreenShotAdapter(  );
        screenshots.setAdapter( screenShotAdapter );
        // Spacing is in pixels between screenshot thumbnails.
        screenshots.setSpacing( 20 );
        // The background is redrawn on every draw: a linear gradient from (0,0) to (4,4) goes from
        // the darker color to the base color over its first half, and REPEAT tiles it into fine
        // diagonal stripes across the whole gallery.
        screenshots.setBackgroundDrawable( new PaintDrawable(  ){
            @Override
            public void draw( Canvas canvas ) {
                super.draw( canvas );
                Paint paint = new Paint(  );
                paint.setAntiAlias( true );
                paint.setDither( true );
                int w = screenshots.getWidth(  );
                int h = screenshots.getHeight(  );
                int c1 = ColorUtils.getColor( R.color.v4_colorBackground );
                int c1d = ColorUtils.getColor( R.color.v4_colorBackground_darker );
                Shader shader = new LinearGradient( 0.0f, 0.0f, 4.f, 4.f,
                        new int[] {
                                c1d, c1
                        },
                        new float[] {
                                0.0f, 0.5f
                        },
                        Shader.TileMode.REPEAT
                );
                paint.setShader( shader );
                canvas.drawRect( new Rect( 0, 0, w, h ), paint );

            }
        } );
        screenshots.setFadingEdgeLength( 45 );
        // Tapping a thumbnail opens the full-screen screenshot layer at that same index.
        screenshots.setOnItemClickListener( new AdapterView.OnItemClickListener(  ) {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l ) {
                showImagePager( i );
            }
        } );
        autoDownloadUpdate = ( CheckBox ) findViewById( R.id.automatic_update );

        // Stored per namespace. The setChecked call in prepareView also fires this listener, which
        // writes back the value it just read.
        autoDownloadUpdate.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(  ) {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean b ) {
                User.addAutoDownload( application.getNamespace(), b );
            }
        } );
        ratingBar = ( RatingBar ) findViewById( R.id.rating_indicator );
        // Opens the rating dialog, or the login flow when no user id is stored.
        findViewById( R.id.rate_bar ).setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                popRateDialog();
            }
        } );
        // Passes the publisher's name, id, website and email to PublisherInfoActivity, plus this
        // class name as the caller.
        findViewById( R.id.publisher_name ).setOnClickListener( new View.OnClickListener(  ) {
            @Override
            public void onClick( View view ) {
                PublisherModel pub = application.getPublisher();
                Intent intent = new Intent( AppDetailActivity.this, PublisherInfoActivity.class );
                intent.putExtra( "publisher-name", application.getPublisherName() );
                intent.putExtra( "publisher-id", pub.getId() );
                intent.putExtra( "publisher-site", pub.getWebsite() );
                intent.putExtra( "publisher-email", pub.getEmail() );
                intent.putExtra( "CALLER", AppDetailActivity.class.getName() );
                startActivity( intent );
            }
        } );
        // A numeric id takes priority; the namespace is sent only when id is still -1.
        new LoadInfoTask().execute( id != -1 ? id : namespace );
        ( ( TextView ) findViewById( R.id.rate_review_label  )).setTypeface(AppUtil.blackFace() , Typeface.BOLD );
        ( ( TextView ) findViewById( R.id.auto_update_label  )).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.developer_label  )).setTypeface(AppUtil.blackFace() , Typeface.BOLD );
        ( ( TextView ) findViewById( R.id.visit_web  )).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.send_mail  )).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.call  )).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.version_code  )).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.version  )).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.recommendation)).setTypeface(AppUtil.regularFace() );
        ( ( TextView ) findViewById( R.id.rial  )).setTypeface(AppUtil.regularFace() );

        // prepareView is posted to the UI thread from the task, so it cannot run before onCreate
        // returns; by then this call has created the text views and page list it fills.
        preparePager();
        // onReceiveAction refreshes the buttons when either of these actions arrives.
        NotificationCenter.registerObserver( this, "market.intent.action.REMOVE_ITEM" );
        NotificationCenter.registerObserver( this, "market.intent.action.ADD_ITEM" );
    }

    /**
     * Builds the four pager pages in order: description, what's new, permissions and reviews. The
     * order has to match the titles in R.array.app_info_titles, and prepareView replaces index 3
     * with the review list.
     */
    private void preparePager() {
        pager = ( ViewPager ) findViewById( R.id.pager );
        indicator = ( TitlePageIndicator ) findViewById( R.id.indicator );
        pagerLayouts = new ArrayList<View>();
        description = new TextView( this );
        description.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        description.setTextColor( ColorUtils.getColor( R.color.home_background ) );
        description.setFadingEdgeLength( 25 );
        description.setTypeface(AppUtil.regularFace() );
        description.setPadding( 15, 0, 15, 0 );

        whatsNew = new TextView( this );
        whatsNew.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        whatsNew.setTextColor( ColorUtils.getColor( R.color.home_background ) );
        whatsNew.setFadingEdgeLength( 25);
        whatsNew.setTypeface(AppUtil.regularFace() );
        whatsNew.setPadding(15,0,15,0);

        pagerLayouts.add( description );
        pagerLayouts.add( whatsNew );

        permissions = new TextView( this );
        permissions.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        permissions.setTextColor( ColorUtils.getColor( R.color.home_background ) );
        permissions.setFadingEdgeLength( 25 );
        // Stays as the page text when getPermissions returns null.
        permissions.setText( "٭ No Permissions Available" );
        permissions.setTypeface(AppUtil.regularFace() );
        permissions.setPadding( 15, 0, 15, 0 );
        TextView revs = new TextView( this );
        revs.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        revs.setTextColor( ColorUtils.getColor( R.color.home_background ) );
        revs.setFadingEdgeLength( 25);
        revs.setTypeface(AppUtil.regularFace() );
        // Placeholder kept when no reviews are loaded.
        revs.setText( R.string.no_review );
        revs.setGravity( AppUtil.appGravity  );
        revs.setPadding(15,0,15,0);
        pagerLayouts.add( permissions );
        pagerLayouts.add( revs );
        AppsPageAdapter adapter = new AppsPageAdapter( getResources().getStringArray( R.array.app_info_titles ),
                pagerLayouts, this );
        pager.setAdapter( adapter );
        indicator.setViewPager( pager );
        indicator.setCurrentItem( 0 );
        int color =  ColorUtils.getColor( R.color.home_background );
        // Footer sizes are given in dp and scaled to pixels; at density 2.0 the line is 2 px and
        // the underline 6 px.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setFooterColor( color );
        indicator.setFooterLineHeight( 1.0f * density);
        indicator.setFooterIndicatorHeight( 3.0f * density);
        indicator.setFooterIndicatorStyle( TitlePageIndicator.IndicatorStyle.Underline);
        indicator.setTextColor(color);
        indicator.setSelectedColor( color );
        indicator.setTypeface(AppUtil.regularFace() );
        indicator.setTextSize( getResources().getDimension( R.dimen.text_medium_size ) );
    }

    /**
     * The single parameter is a Long id or a String namespace. Everything the page needs is
     * fetched in doInBackground so the UI thread only binds data.
     */
    class LoadInfoTask extends AsyncTask<Object, Object, PackageModel>{

        @Override
        protected PackageModel doInBackground( Object... params ) {
            // A String is looked up by namespace; any other non-null value is cast to Long. A null
            // parameter leaves application null.
            if ( params[0] instanceof String ) {
                application = infoService.infoOf( ( String ) params[0] );
            } else if ( params[0] != null ) {
                application = infoService.infoOf( ( ( Long ) params[0] ).longValue() );
            }
            if ( application != null ) {
                // Replaces the publisher stub on the package with full details. When the result is
                // null the publisher is set to null, the old name is kept, and preparePublisher
                // later hides the contact table.
                PublisherModel pubModel = infoService.infoOfPublisher( application.getPublisher().getId(), false );
                application.setPublisher( pubModel );
                if ( pubModel != null )
                    application.setPublisherName( pubModel.getNickname() );
                // Screenshot ids are stored on the model so onPostExecute and showImagePager can
                // read how many there are.
                application.setScreenShots( infoService.getScreenShotsId( application.getId() ) );
                reviews = infoService.reviewsOf( application.getId(), 0, 4);
                // Presenters are fetched only when there is something to list under the
                // recommendation line.
                if (application.getRecommendation() > 0) {
                    presenters = InfoServiceProxy.instance().loadPresenters( application.getId() );
                }
                // Posted before the method returns, so prepareView is queued on the UI thread
                // ahead of onPostExecute and fills the views before they are revealed.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        prepareView( application );
                    }
                } );
            }

            // Returning null leads onPostExecute to show the not-found message.
            return application;
        }

        @Override
        protected void onPostExecute( PackageModel p ) {
            super.onPostExecute( p );

            // On null the progress layer stays up and only the not-found text appears.
            if ( p != null ) {
                // When the package needs a newer SDK than the device has, all download controls
                // are hidden and replaced by the incompatibility message.
                if ( p.getMinSdk() > Device.SDK ) {
                    install.setVisibility( View.GONE );
                    update.setVisibility( View.GONE );
                    progress.setVisibility( View.GONE );
                    ((TextView)findViewById( R.id.incompatibleMessage )).setTypeface( AppUtil.regularFace() );
                    findViewById( R.id.incompatibleMessage ).setVisibility( View.VISIBLE );
                }
                // The icon is keyed by id, namespace and version code; the logo is set when the
                // bitmap arrives.
                imageLoader.loadIcon( AppDetailActivity. this, p.getId(), p.getNamespace(), p.getVersionCode(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete( Bitmap bitmap ) {
                        ( ( ImageView ) findViewById( R.id.logo ) ).setImageBitmap( bitmap );
                    }
                } );
                // Each screenshot bitmap is handed to the adapter as it finishes, so the gallery
                // grows one item at a time.
                if (application.getScreenShots() != null && application.getScreenShots().size() > 0) {

                    imageLoader.loadScreenShot(  AppDetailActivity. this, p.getId(), p.getNamespace(), p.getVersionCode(), application.getScreenShots(), new ImageLoadingListener(  ) {
                        @Override
                        public void onLoadingComplete( Bitmap bitmap ) {
                            screenShotAdapter.addItem( bitmap );
                        }
                    } );
                }
                // Swaps the loading layer for the filled page.
                findViewById( R.id.top_layer ).setVisibility( View.VISIBLE );
                findViewById( R.id.progress_layer ).setVisibility( View.INVISIBLE );

            } else {
                ((TextView) findViewById( R.id.not_found )).setTypeface( AppUtil.blackFace() );
                findViewById( R.id.not_found ).setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Binds the loaded package to the page. It is called again after uninstall, payment and
     * package notifications, so it recomputes installed state, button labels and visibility each
     * time rather than assuming the first call's state.
     */
    private void prepareView( PackageModel application ) {
        ( ( TextView ) findViewById( R.id.app_name ) ).setText( application.getProperName( AppUtil.appLocale ) );
        ( ( TextView ) findViewById( R.id.publisher_name ) ).setText( application.getPublisherName() );
        ( ( TextView ) findViewById( R.id.version_code ) ).setText( application.getVersionName() );
        ( (TextView) findViewById( R.id.price )).setText( application.getPrice() == 0 ? getString( R.string.free ) :
                ( AppUtil.appLocale.getLanguage().equalsIgnoreCase( "en" )  ? Integer.toString( application.getPrice() ) : BiDiString.codeNumbers( application.getPrice() ) )
        );
        ( ( TextView ) findViewById( R.id.rial ) ).setVisibility( application.getPrice() == 0 ? View.INVISIBLE : View.VISIBLE );
        ( ( RatingBar ) findViewById( R.id.rating_avg ) ).setRating( application.getRateAverage() );
        ( ( TextView ) findViewById( R.id.rate_count ) ).setText( Integer.toString( application.getRateCount() ) );
        String lastUpdate = CalendarConversion.formatDate( application.getPublishDate(), AppUtil.appLocale );
        ( ( TextView ) findViewById( R.id.last_update ) ).setText(lastUpdate );
        ( ( TextView ) findViewById( R.id.download_count ) ).setText( Integer.toString( application.getDownloadCount() ) + "+ downloads" );
        // Bytes to megabytes: 3,670,016 / 1024 / 1024 = 3.5, shown as "3.5 MB" with at most one
        // fraction digit in the default locale.
        float size = application.getSize() / 1024f / 1024f;
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits( 1 );
        ( ( TextView ) findViewById( R.id.package_size ) ).setText(  fmt.format( size ) + " MB" );
        PublisherModel publisher = application.getPublisher( );
        preparePublisher( application, publisher );

        // The installed package with this namespace, or null when it is not installed.
        final PackageModel have = MarketUtil.have( application.getNamespace() );
        // Set true first and cleared below, so haveIt always matches the lookup that was just
        // made.
        haveIt = true;

        if ( have == null ) {
            haveIt = false;
            // Labels are the button text, the confirm prompt and the cancel text. A paid item asks
            // to confirm a purchase, a free one asks to confirm a download.
            install.setTexts( getString( R.string.install ), application.getPrice() > 0 ? getString( R.string.accept_buy ) : getString( R.string.accept_download ), getString( R.string.cancel ) );
            // Rating, auto-update and recommending apply only to installed packages, so those rows
            // are hidden here.
            update.setVisibility( View.INVISIBLE );
            findViewById( R.id.rate_bar ).setVisibility( View.GONE );
            findViewById( R.id.separator_line3 ).setVisibility( View.GONE );
            findViewById( R.id.update_bar ).setVisibility( View.GONE );
            recommend.setVisibility( View.GONE );
        } else {
            // Recommending needs a signed-in user; without a user id the checkbox keeps its layout
            // visibility.
            if ( !TextUtils.isEmpty(User.getUserId()) ) {
                recommend.setVisibility( View.VISIBLE );
                recommend.setChecked( User.isRecommended( application.getNamespace()) );
                recommend.setOnCheckedChangeListener( recommendListener );
            }
            autoDownloadUpdate.setChecked( User.isAutoDownload( application.getNamespace() ) );
            final String userId = User.getUserId();
            // The user's review is fetched off the UI thread, and the result is assigned on the UI
            // thread where popRateDialog reads it.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    final ReviewModel r = infoService.getMyReview( application.getId(), userId );
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            myReview = r;
                            if (myReview != null)
                                ratingBar.setRating( myReview.getRate() );
                        }
                    } );
                }
            } ).start();
            findViewById( R.id.rate_bar ).setVisibility( View.VISIBLE );
            findViewById( R.id.separator_line3 ).setVisibility( View.VISIBLE );
            findViewById( R.id.update_bar ).setVisibility( View.VISIBLE );
            // Tapping the logo launches the installed app when the package manager reports a
            // launch Intent for it.
            findViewById( R.id.logo ).setOnClickListener( new View.OnClickListener(  ) {
                @Override
                public void onClick( View view ) {
                    Intent in = getPackageManager().getLaunchIntentForPackage( have.getNamespace() );
                    if ( in != null )
                        startActivity( in );
                }
            } );
            // A higher version code on the server shows the upgrade button. In both branches the
            // install button turns into uninstall.
            if ( have.getVersionCode() < application.getVersionCode() ) {
                install.setTexts( getString( R.string.uninstall ), getString( R.string.accept_delete ), getString( R.string.cancel ) );
                update.setTexts( getString( R.string.upgrade ), getString( R.string.accept_update ), getString( R.string.cancel ) );
            } else {
                install.setTexts( getString( R.string.uninstall ), getString( R.string.accept_delete ), getString( R.string.cancel ) );
                update.setVisibility( View.INVISIBLE );
            }
        }
        // Reattaches to a download left running, keyed by item id, for example "download:apk/42".
        // Only the DOWNLOADING state rebinds the listener, puts install into its cancel state and
        // shows determinate progress.
        download = manager.haveTask( "download:apk/" + application.getId() );
        if (download!= null && download.state == DownloadManager.Download.DOWNLOADING) {
            manager.bindListener( download, downloadListener );
            install.toCancelState();
            progress.setIndeterminate( false );
            progress.setProgress( download.progress );
            progress.setVisibility( View.VISIBLE );
        }
        // Description and what's-new texts are fetched by item id with the keys DESCRIPTION and
        // WHATS_NEW.
        description.setText( ResourceServiceProxy.instance().textOf( application.getId(), "DESCRIPTION" ) );
        String whats_new = ResourceServiceProxy.instance().textOf( application.getId(), "WHATS_NEW" );
        whatsNew.setText( whats_new );
        description.setGravity( AppUtil.appGravity );
        whatsNew.setGravity( AppUtil.appGravity );
        // The pager is sized to the taller text page: with 30 px lines, 10 description lines
        // against 4 what's-new lines give 300 px.
        int desc =description.getLineCount() * description.getLineHeight();
        int wht = whatsNew.getLineCount() * whatsNew.getLineHeight();
        pager.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, Math.max( desc, wht ) ) );

        // Permissions come back as indices into R.array.permissions. Negative, out-of-range or
        // blank entries are skipped, so with a five-entry array, [0, 7, -1] lists only entry 0.
        List<Integer> perms = infoService.getPermissions( application.getId() );
        if ( perms != null ) {
            String[] perm = getResources().getStringArray( R.array.permissions );
            StringBuilder perList = new StringBuilder(  );
            for (Integer i : perms) {
                if (i > -1 && i < perm.length && perm[i].trim().length() > 0)
                    perList.append( "٭  " ).append( perm[i] ).append( "\n" );
            }
            // A non-null list with no usable index replaces the default text with an empty one.
            permissions.setText( perList );
            permissions.setGravity( AppUtil.appGravity );
        }
        // Builds a vertical list of review rows to replace the placeholder on the reviews page.
        if (reviews != null && reviews.size() > 0) {
            //place reviews in pager
            final int COUNT_VISIBLE_REVIEWS = 3;
            final int lineThickness = 2;
            final LayoutInflater inflater = getLayoutInflater();
            LinearLayout ll = new LinearLayout( this );
            ll.setOrientation( LinearLayout.VERTICAL );
            ll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
            ll.removeAllViews();
            // Shows at most COUNT_VISIBLE_REVIEWS reviews, each followed by a 2 px fading
            // separator with a 5 px top margin.
            for (int i = 0; i < COUNT_VISIBLE_REVIEWS && i < reviews.size(); i++) {
                ReviewModel rev = reviews.get( i );
                LinearLayout review = ( LinearLayout ) inflater.inflate( R.layout.review_layout, null );
                ( ( RatingBar ) review.findViewById( R.id.user_rate ) ).setRating( rev.getRate() );
                ( ( TextView ) review.findViewById( R.id.username ) ).setText( rev.getOwner().getNickname() );
                ( ( TextView ) review.findViewById( R.id.device_type ) ).setText( rev.getDeviceName() );
                ( ( TextView ) review.findViewById( R.id.review_date ) ).setText( CalendarConversion.formatDate( rev.getSendDate(), AppUtil.appLocale ) );
                ( ( TextView ) review.findViewById( R.id.review_text ) ).setText( rev.getText() );
                review.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
                ll.addView( review );
                FadeLine line = new FadeLine( this );
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, lineThickness );
                lp.topMargin = 5;
                line.setLayoutParams( lp );
                line.setBackgroundColor( Color.TRANSPARENT );
                line.setFadeColor( ColorUtils.getColor( R.color.v4_colorBackground_more_darker) );
                line.setShadowColor( ColorUtils.getColor( R.color.v4_colorBackground_more_darker) );
                line.setFadeRatio( 255 );
                ll.addView( line );
            }
            // Having more than three reviews means more exist; the see-all link opens
            // ReviewsActivity through reviewClicked.
            if ( reviews.size() > COUNT_VISIBLE_REVIEWS ) {
                TextView seeAll = ( TextView ) inflater.inflate( R.layout.see_all_reviews, null );
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                seeAll.setLayoutParams( lp );
                seeAll.setTypeface(AppUtil.regularFace() );
                ll.addView( seeAll );
                seeAll.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        reviewClicked( view );
                    }
                } );
                FadeLine line = new FadeLine( this );
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, lineThickness );
                lp1.bottomMargin = 5;
                line.setLayoutParams( lp1 );
                line.setBackgroundColor( Color.TRANSPARENT );
                line.setFadeColor( ColorUtils.getColor( R.color.v4_colorBackground) );
                line.setShadowColor( ColorUtils.getColor( R.color.app_color_darker ) );
                line.setFadeRatio( 75 );
                ll.addView( line );

            }

            // Index 3 is the reviews page created in preparePager.
            pagerLayouts.set( 3, ll );
        }

        // Shows the recommendation count. Its click opens the friend list popup, which is created
        // on first use and reused after that.
        if (application.getRecommendation() > 0 ) {
            findViewById( R.id.recommendation ).setVisibility( View.VISIBLE );
            ((TextView) findViewById( R.id.recommendation)).setGravity( AppUtil.appGravity );
            ((TextView) findViewById( R.id.recommendation)).setText( getString( R.string.recommendedBy, application.getRecommendation() ) );
            findViewById( R.id.recommendation ).setOnClickListener( new View.OnClickListener(  ){
                @Override
                public void onClick( View v ) {
                    if (friendList == null) {
                        friendList = new PopupMenu( AppDetailActivity.this );
                        friendList.setAdapter( friendAdapter );
                    }
                    friendList.show( v );
                }
            } );
        }
    }
    /**
     * First press of install. For a paid item without a login it starts the login flow and resets
     * the button; otherwise it shows indeterminate progress while the user confirms. When the
     * package is installed it does nothing.
     */
    android.view.View.OnClickListener installTouch = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if (!haveIt) {
                if (application.getPrice() > 0 && !User.isLoggedIn()) {
                    //should login first
                   User.login( loginResultFullDescRedirectForInstall );
                    install.reset();
                } else {
                    progress.setIndeterminate( true );
                    progress.setVisibility( View.VISIBLE );
                }
            }
        }
    };

    /**
     * Confirmed install or uninstall. A free item downloads at once. A paid item checks the
     * purchase: 3 opens PaymentActivity with request 555, 2 downloads, and any other value does
     * nothing.
     */
    android.view.View.OnClickListener installAccept = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if (!haveIt) {
                if ( application.getPrice() == 0 ) {
                    download = manager.downloadApk( AppDetailActivity.this, application.getId(), application.getNamespace(), application.getName(), application.getVersionCode(), downloadListener );
                } else {
                    int res = PaymentUtil.getInstance().checkPurchased( MarketApplication.APPID, application.getId() );
                    if (res == 3 ) {
                        //ask user to buy it
                        Intent intent = new Intent( AppDetailActivity.this, PaymentActivity.class);
                        intent.putExtra("app-id", Long.toString( MarketApplication.APPID ));
                        intent.putExtra("item-id", Long.toString( application.getId() ) );
                        startActivityForResult( intent, 555 );
                    } else if (res == 2){// access is granted
                        download = manager.downloadApk( AppDetailActivity.this, application.getId(), application.getNamespace(), application.getName(), application.getVersionCode(), downloadListener );
                    }
                }
            } else { //installed: uninstall it

                // Apostrophes are stripped from the namespace before it goes into the package: URI
                // for the system uninstall screen; the result comes back as request 888.
                String tag_deletedPackage_namespace = application.getNamespace();
                tag_deletedPackage_namespace = tag_deletedPackage_namespace.replaceAll("'", "");
                Uri uri = Uri.parse("package:" + tag_deletedPackage_namespace);
                Intent i = new Intent(Intent.ACTION_DELETE, uri);
                startActivityForResult( i, 888 );

            }
        }
    };
    /**
     * Cancels the current task if there is one and always runs the cancel UI path, which
     * re-enables install and hides progress.
     */
    android.view.View.OnClickListener installCancel = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if ( download != null )
                manager.cancelTask( download );
            downloadListener.onDownloadCancel( download );
        }
    };
    /**
     * First press of update only shows indeterminate progress until the user confirms.
     */
    android.view.View.OnClickListener updateTouch = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            progress.setIndeterminate( true );
            progress.setVisibility( View.VISIBLE );
        }
    };

    /**
     * Unlike installAccept, a paid update downloads for every check result except 3. Install is
     * disabled while the update downloads.
     */
    android.view.View.OnClickListener updateAccept = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if (   application.getPrice() > 0 ) {
                int res = PaymentUtil.getInstance().checkPurchased( MarketApplication.APPID, application.getId() );
                if (res == 3 ) {
                    Intent intent = new Intent( AppDetailActivity.this, PaymentActivity.class );
                    intent.putExtra("app-id", Long.toString( MarketApplication.APPID ));
                    intent.putExtra("item-id", Long.toString( application.getId() ) );
                    startActivityForResult( intent, 555 );
                } else {
                    download = manager.downloadApk( AppDetailActivity.this, application.getId(), application.getNamespace(), application.getName(), application.getVersionCode(), downloadListener );
                    install.setEnabled( false );
                }
            } else {
                download = manager.downloadApk( AppDetailActivity.this, application.getId(), application.getNamespace(), application.getName(), application.getVersionCode(), downloadListener );
                install.setEnabled( false );
            }
        }
    };
    /**
     * Receives download events and keeps the progress bar and buttons in step.
     */
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStarted( long totalSize ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    progress.setIndeterminate( false );
                    progress.setProgress( 0 );
                }
            } );

        }

        @Override
        public void onDownloadProgress( int percent ) {
            // percent is written straight into the bar's progress value.
            progress.setProgress( percent );
        }

        @Override
        public void onDownloadComplete( DownloadManager.Download download, final String path ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    progress.setIndeterminate( true );
                    progress.invalidate();
                    ApplicationInstaller.install( AppDetailActivity.this, path, null );
                    install.setEnabled( false );
                    update.setEnabled( false );
                }
            } );
        }

        @Override
        public void onDownloadCancel( DownloadManager.Download download ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if (!install.isEnabled()) {
                        install.setEnabled( true );
                    }
                    progress.setIndeterminate( true );
                    progress.setVisibility( View.GONE );
                }
            } );

        }

        @Override
        public void onDownloadFailed( DownloadManager.Download download, Exception e ) {
            onDownloadCancel( download );
        }
    };
    /**
     * Holds screenshot bitmaps in the order they finish loading. The same list is shared with
     * ScreenShotLayer and recycled in onDestroy.
     */
    public class ScreenShotAdapter extends BaseAdapter {
        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Bitmap getItem( int i ) {
            return images.get( i );
        }

        @Override
        public long getItemId( int i ) {
            return i;
        }

        /**
         * Builds a new 150×220 px ImageView for each call without reusing the old view, stretching
         * each bitmap with FIT_XY.
         */
        @Override
        public View getView( int i, View view, ViewGroup viewGroup ) {
            ImageView imageView = new ImageView( AppDetailActivity.this );
            imageView.setImageBitmap( getItem( i ) );
            imageView.setScaleType( ImageView.ScaleType.FIT_XY );
            imageView.setLayoutParams( new Gallery.LayoutParams( 150, 220 ) );
            return imageView;
        }

        /**
         * The list is changed on the caller's thread, while the change notice is posted to the UI
         * thread for the gallery.
         */
        public void addItem(Bitmap btm) {
            images.add( btm );
            runOnUiThread( new Runnable(  ){
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            } );
        }

        /**
         * Returns the live list, not a copy, so callers see bitmaps added later.
         */
        public ArrayList<Bitmap> getImages() {
            return images;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // After the system uninstall screen the buttons are reset and prepareView rechecks whether
        // the package is still installed.
        if ( requestCode == 888) { //native uninstall
            progress.setVisibility( View.GONE );
            install.setEnabled( true );
            update.setEnabled( true );
            install.reset();
            update.reset();
            prepareView( application );
        } else if (requestCode == 777) {
            progress.setVisibility( View.GONE );
            install.setEnabled( true );
            update.setEnabled( true );
            install.reset();
            update.reset();
            prepareView( application );
        } else if (requestCode == 555) { //PaymentActivity
            // A purchase counts as committed only when the result code is "purchased" or
            // "already purchased". A missing Intent counts as not committed.
            int purchaseResult = data == null ? PaymentActivity.RESULT_ERROR_UNKNOWN : data.getIntExtra( PaymentActivity.EXTRA_OUT_RESULT_CODE, PaymentActivity.RESULT_ERROR_UNKNOWN );
            // A committed purchase replays the accept listener that asked for it: installAccept
            // when not installed, updateAccept when installed. Any other result resets the
            // matching button and hides progress.
            boolean commitPurchase = purchaseResult == PaymentActivity.RESULT_PURCHASED || purchaseResult == PaymentActivity.RESULT_ALREADY_PURCHASED;
            if (commitPurchase) {
                if (!haveIt ) {
                    installAccept.onClick( install );
                } else {
                    updateAccept.onClick( update );
                }
            } else {
                if (!haveIt) {
                    install.reset();
                    progress.setVisibility( View.GONE );
                } else {
                    update.reset();
                    progress.setVisibility( View.GONE );
                }
            }
        } else if (requestCode == REQID_APP_ADD_ACCOUNT_FOR_INSTALL ) {
            // Retries the login only when an account was actually added.
            if ( resultCode == RESULT_OK) {
                User.login(loginResultFullDescRedirectForInstall);
            }
        }
    }
    /**
     * Handles the login started from installTouch for paid items. Result values outside 0 to 4 are
     * ignored.
     */
    protected LoginResult loginResultFullDescRedirectForInstall = new LoginResult() {
        @Override
        public void OnLoginResult( int result ) {
            switch( result ) {
                case 0:
                    Toast.makeText( AppDetailActivity. this, R.string.msg_loggedIn, Toast.LENGTH_LONG ).show();
                    // After a successful login the install button's own onClick is called with
                    // itself.
                    install.onClick( install );
                    break;
                case 1:
                    // Opens account creation; its result returns under
                    // REQID_APP_ADD_ACCOUNT_FOR_INSTALL.
                    Intent intent = new Intent( AppDetailActivity. this, AddAccountActivity.class );
                    startActivityForResult( intent , REQID_APP_ADD_ACCOUNT_FOR_INSTALL );
                    break;
                case 2:
                    Toast.makeText( AppDetailActivity. this, R.string.msg_incorrect_user_pass, Toast.LENGTH_LONG ).show();
                    break;
                case 3:
                    Toast.makeText( AppDetailActivity. this, R.string.msg_server_error, Toast.LENGTH_LONG ).show();
                    break;
                case 4:
                    Toast.makeText( AppDetailActivity. this, R.string.msg_unknown_error, Toast.LENGTH_LONG ).show();
                    break;
            }
        }
    };
    @Override
    public void onReceiveAction( Intent intent ) {
        String action = intent.getAction();
        if (action.equals( "market.intent.action.REMOVE_ITEM" ) || action.equals( "market.intent.action.ADD_ITEM" ) ) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility( View.GONE );
                    install.setEnabled( true );
                    update.setEnabled( true );
                    install.reset();
                    update.reset();
                    prepareView( application );
                }
            } );
        } else {
            super.onReceiveAction( intent );
        }
    }

    @Override
    protected void onDestroy() {
        System.out.println("purge screen shots");
        // Recycles every screenshot bitmap and empties the shared list before the activity goes
        // away.
        for (Bitmap b :  screenShotAdapter.getImages()) {
            b.recycle();
        }
        screenShotAdapter.getImages().clear();
        System.gc();
        super.onDestroy();
    }
    /**
     * Asks for login when no user id is stored. Otherwise it shows the rating overlay, which is
     * inflated and added over the content only once and then shown again by visibility.
     */
    private void popRateDialog() {
        if (TextUtils.isEmpty(User.getUserId())) {
            popLogin();
        } else {
            if (ratingDialog == null) {
                ratingDialog = ( RatingDialog ) LayoutInflater.from( this ).inflate( R.layout.rating_dialog, null );
                ratingDialog.prepare();
                addContentView( ratingDialog, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
                ratingDialog.getRateButton().setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        // The rating bar updates only when the service accepts the review; the
                        // dialog closes either way.
                        if (infoService.reviewFor( application.getId(), ratingDialog.getComment(), ratingDialog.getRate() ))
                        {
                            ratingBar.setRating( ratingDialog.getRate() );
                        }
                        ratingDialog.popOut();
                    }
                } );
            } else {
                ratingDialog.setVisibility( View.VISIBLE );
            }
            // Prefills the dialog with the user's earlier rating and text when that review has
            // loaded.
            if ( myReview != null ){
                ratingDialog.popUp( myReview.getRate(), myReview.getText() );
            } else {
                ratingDialog.popUp();
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (isDialogActive()) {
            super.onBackPressed();
        } else if ( ratingDialog != null && ratingDialog.getVisibility() == View.VISIBLE) {
            ratingDialog.popOut();
        } else if (screenShotLayer != null && screenShotLayer.getVisibility() == View.VISIBLE) {
             screenShotLayer.popOut();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // While the screenshot layer is visible, finish closes the layer instead of the activity.
        if ((screenShotLayer != null && screenShotLayer.getVisibility() == View.VISIBLE)) {
            screenShotLayer.popOut();
        } else {
            super.finish();
        }
    }
    /**
     * Creates the screenshot layer once, with the live bitmap list and the total screenshot count,
     * since some bitmaps may still be loading. Later calls just show it again, then jump to pos
     * and animate in.
     */
    private void showImagePager( int pos ) {
        if (screenShotLayer == null) {
            screenShotLayer = ( ScreenShotLayer ) LayoutInflater.from(this).inflate( R.layout.image_pager, null );
            screenShotLayer.prepare( screenShotAdapter.getImages(), application.getScreenShots().size() );
            addContentView( (View) screenShotLayer, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ));
        } else {
            screenShotLayer.setVisibility( View.VISIBLE );
        }
        screenShotLayer.goOn( pos );
        screenShotLayer.popUp();
    }
    /**
     * Lists share targets from infos, showing each activity's label and icon from the package
     * manager.
     */
    private BaseAdapter shareMenuAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return infos == null ? 0 : infos.size();
        }

        @Override
        public String getItem( int i ) {
            return infos.get( i ).activityInfo.loadLabel( getPackageManager() ).toString();
        }
        public Drawable getItemLogo(int i) {
            return infos.get( i ).activityInfo.loadIcon( getPackageManager() );
        }

        @Override
        public long getItemId( int i ) {
            return i;
        }

        @Override
        public View getView( int pos, View view, ViewGroup viewGroup ) {
            String name = getItem( pos );
            View menuItem = null;
            menuItem = LayoutInflater.from(AppDetailActivity.this).inflate(R.layout.share_menu_row, null);
            MenuRow row = (MenuRow) menuItem.findViewById(R.id.row);
            // Only the last row is marked BOTTOM: with three targets, rows 0 and 1 are MIDDLE and
            // row 2 is BOTTOM.
            row.setPosition(pos < getCount() - 1 ? MenuRow.RowPosition.MIDDLE: MenuRow.RowPosition.BOTTOM);
            TextView text = (TextView) row.findViewById(R.id.item_text);
            text.setTypeface( AppUtil.regularFace() );
            text.setText(name);
            ImageView logo = (ImageView) row.findViewById(R.id.logo);
            logo.setImageDrawable( getItemLogo( pos ) );
            return menuItem;


        }
    };
    private AdapterView.OnItemSelectedListener shareMenuListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l ) {

            ResolveInfo info = infos.get( i );

            // Each pick sends a copy of the template aimed at the chosen activity's package and
            // class, so the stored template is left unchanged.
            Intent share = new Intent( shareIntent ); //copy of original
            ComponentName name = new ComponentName( info.activityInfo.packageName, info.activityInfo.name);
            share.setComponent( name );
            startActivity( share );
        }

        @Override
        public void onNothingSelected( AdapterView<?> adapterView ) {

        }
    };
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        if ( item.getItemId() == R.id.share_item ) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType( "text/*" );
            String msg = getString( R.string.visit_text );
            msg = MessageFormat.format( msg, "\"" + application.getName() + "\"" );
            msg = msg + "\n" + "http://market.example/app/?id=" + application.getId() + "&package=" + application.getNamespace() ;
            shareIntent.putExtra( Intent.EXTRA_TEXT, msg );
            infos = getPackageManager().queryIntentActivities( shareIntent, 0 );
            if (shareMenu == null) {
                shareMenu = new PopupMenu( this );
                shareMenu.setAdapter( shareMenuAdapter );
                shareMenu.setListener( shareMenuListener  );
            }
            shareMenuAdapter.notifyDataSetChanged();
            shareMenu.show( item.getItemView() );
        }
        return super.onHandleActionBarItemClick(item, position);
    }
    /**
     * Opens the full review list with the item id, the installed flag and this class as the
     * caller.
     */
    public void reviewClicked( View view ) {
        Intent reviewIntent = new Intent( this, ReviewsActivity.class );
        reviewIntent.putExtra( "item-id", application.getId() );
        reviewIntent.putExtra("have", haveIt);
        reviewIntent.putExtra( "CALLER", AppDetailActivity.class.getName() );
        startActivity( reviewIntent );
    }
    /**
     * Fills the developer contact rows. Values set on the package take priority over the
     * publisher's, and a null publisher hides the whole table.
     */
    private void preparePublisher( PackageModel application , PublisherModel publisher) {
        ViewGroup devTable =  (ViewGroup) findViewById(R.id.developer_contact );
        if ( publisher != null ) {
            String url = application.getWebsite() != null ? application.getWebsite() : publisher.getWebsite();
            final String mail = application.getSupport() != null ? application.getSupport() : publisher.getEmail();
            final String webUrl = url;
            String tel = application.getPhone() != null ? application.getPhone() : publisher.getPhone();
            // The table children come in pairs: 1 and 2 for the website, 3 and 4 for mail, 5 and 6
            // for phone. A pair is hidden when its value is null.
            if (url == null) {
                devTable.getChildAt( 1 ).setVisibility( View.GONE );
                devTable.getChildAt( 2 ).setVisibility(  View.GONE);
            }
            if (mail == null) {
                devTable.getChildAt( 3 ).setVisibility(  View.GONE);
                devTable.getChildAt( 4 ).setVisibility(  View.GONE);
            }
            if (tel == null) {
                devTable.getChildAt( 5 ).setVisibility(  View.GONE);
                devTable.getChildAt( 6 ).setVisibility(  View.GONE);
            }
            ( ( TextView) findViewById( R.id.web_url ) ).setText( url );
            ( ( TextView) findViewById( R.id.mail_address ) ).setText( mail );
            ( ( TextView) findViewById( R.id.phone_number ) ).setText( tel );
            findViewById( R.id.email_field ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});

                    try {
                        // A chooser is shown for the mail Intent, and a toast replaces it when no
                        // activity can handle the Intent.
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText( AppDetailActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            } );
            findViewById( R.id.web_site ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(webUrl) );
                    startActivity( browserIntent );
                }
            });
            findViewById( R.id.call_field ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Dials the number currently shown in the phone field directly.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + ((TextView) findViewById(R.id.phone_number)).getText()));
                    startActivity(intent);
                }
            } );

        } else {
            devTable.setVisibility(  View.GONE);
        }
    }
    /**
     * Sends the like or unlike to the server on a worker thread. The local record is stored only
     * when the server succeeds.
     */
    CompoundButton.OnCheckedChangeListener recommendListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged( CompoundButton compoundButton, final boolean b )
        {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    final boolean result = InfoServiceProxy.newInstance().likeApplication( application.getNamespace(), b );
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            if ( !result ) {
                                // On failure the box is flipped back with the listener detached,
                                // so the revert does not send another request.
                                recommend.setOnCheckedChangeListener( null );
                                recommend.setChecked( !b );
                                recommend.setOnCheckedChangeListener( recommendListener );
                            }
                            if (result){
                                User.addRecommendation( application.getNamespace(), b );
                            }
                        }
                    } );
                }
            } ).start();
        }
    };
    /**
     * Lists the users behind the recommendation for the friend popup, reading presenters; a null
     * list shows no rows.
     */
    BaseAdapter friendAdapter = new BaseAdapter() {
        @Override
        public int getCount()
        {
            return presenters == null ? 0 : presenters.size();
        }

        @Override
        public UserModel getItem( int i )
        {
            return presenters.get( i );
        }

        @Override
        public long getItemId( int i )
        {
            return i;
        }

        @Override
        public View getView( int pos, View view, ViewGroup viewGroup )
        {
            String name = getItem( pos ).getNickname();
            View menuItem = null;
            menuItem = LayoutInflater.from(AppDetailActivity.this).inflate(R.layout.combo_row, null);
            MenuRow row = (MenuRow) menuItem.findViewById(R.id.row);
            // Marks the last row BOTTOM and the others MIDDLE, as in the share menu.
            row.setPosition(pos < getCount() - 1 ? MenuRow.RowPosition.MIDDLE: MenuRow.RowPosition.BOTTOM);
            TextView text = (TextView) row.findViewById(R.id.item_text);
            text.setTypeface(AppUtil.regularFace(), Typeface.BOLD );
            text.setGravity( Gravity.CENTER );
            text.setSingleLine( true );
            text.setEllipsize( TextUtils.TruncateAt.END);
            // Names are passed through BiDiString.codeBidi, kept to one bold centered 14 sp line,
            // and cut with an ellipsis at the end.
            text.setText( BiDiString.codeBidi( name ) );
            text.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );

            return menuItem;
        }
    };
}
