/*
 * A list cell that shows one package's name, publisher, price, rating and logo, draws its own
 * divider lines and drives a ConfirmButton through install, download and uninstall. prepare() must
 * run after inflation to look up the child views and attach default handlers.
 * initialize(PackageModel) then binds a package: it checks whether the package is installed
 * through MarketUtil.have, reattaches to a running task in the DownloadManager singleton, swaps in
 * the download-aware button listeners and registers for download broadcasts. onReceiveAction keeps
 * only broadcasts whose data matches this item's "download:apk/<id>" key and posts progress and
 * button updates to the UI thread. A long click spins the cell and swaps its top and bottom
 * layers.
 */
package com.seldevik.item;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.download.NotificationCenter;
import com.lannedor.download.NotificationObserver;
import com.lannedor.market.R;
import com.lannedor.market.equip.button.ConfirmButton;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.MarketUtil;
import com.seldevik.a.Rotate3dAnimation;
import com.seldevik.util.ApplicationInstaller;

public class ItemCell extends FrameLayout implements ViewSwitcher.ViewFactory, NotificationObserver
{
    public static interface ItemClickListener
    {
        void onClick(View target, int index, boolean isRight);
    }
    
    TextView name;
    TextView publisher;
    RatingBar rating;
    TextView price;
    ConfirmButton confirmButton;
    ProgressBar progressBar;
    ImageSwitcher logo;
    Paint paint = new Paint();
    /**
     * True for the second cell of a row; it suppresses the right-edge separator in onDraw and is
     * passed to the click listener.
     */
    boolean isRight;
    ItemClickListener delegate;
    int index;
    /**
     * Set through setInstallMode, which picks either the install texts or the uninstall texts for
     * the button.
     */
    boolean installMode = true;
    /**
     * While true, a finished download is handed to the installer; a FAILED or CANCELED broadcast
     * clears it.
     */
    boolean downloadMode = false;
    int itemColor;
    
    PackageModel item;
    /**
     * The installed copy of the package as returned by MarketUtil.have; null means it is not
     * installed, which selects download instead of uninstall in acceptLs.
     */
    PackageModel local;
    DownloadManager manager;
    DownloadManager.Download download;
    /**
     * Data string that a download broadcast must carry to be treated as this cell's; built in
     * initialize from the item id.
     */
    String dlUri;
    
    OnClickListener touchLs = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A priced item is not downloaded here; the tap goes to the click listener instead. A
            // free item that is not installed shows a spinning bar while the button waits for
            // confirmation.
            if (item.getPrice() > 0)
            {
                if (delegate != null)
                    delegate.onClick(v, index, isRight);
            }
            else
            {
                if (local == null)
                {
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(VISIBLE);
                }
            }
        }
    };
    
    OnClickListener acceptLs = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (local == null)
            {
                // The same "download:apk/<id>" key as initialize, so a task that is already
                // running is reused and bound to this cell rather than started a second time.
                download = manager.haveTask("download:apk/" + item.getId());
                if (download != null && download.state == DownloadManager.Download.DOWNLOADING)
                {
                    manager.bindListener(download, downloadListener);
                    confirmButton.toCancelState();
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(download.progress);
                    progressBar.setVisibility(VISIBLE);
                }
                else
                {
                    download = manager.downloadApk(getContext(), item.getId(), item.getNamespace(), item.getName(), item.getVersionCode(), downloadListener);
                }
                // Set on both branches so that onDownloadComplete installs the APK that arrives.
                downloadMode = true;
            }
            else
            {
                // Single quotes are stripped from the namespace before it becomes a "package:" URI
                // for the system uninstall screen; the button goes back to its first state
                // straight away.
                String namespace = item.getNamespace().replaceAll("'", "");
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + namespace));
                getContext().startActivity(intent);
                confirmButton.reset();
            }
        }
    };
    
    OnClickListener cancelLs = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (download != null)
                manager.cancelTask(download);
        }
    };
    
    DownloadListener downloadListener = new DownloadListener()
    {
        @Override
        public void onDownloadComplete(DownloadManager.Download dl, String path)
        {
            // Skips the install when a FAILED or CANCELED broadcast, or setDownloadMode(false),
            // has already cleared downloadMode.
            if (downloadMode)
                ApplicationInstaller.install(getContext(), path, null);
        }
        
        @Override
        public void onDownloadFailed(DownloadManager.Download dl, Exception e)
        {
            // A failed download is handled the same way as a cancelled one.
            onDownloadCancel(dl);
        }
    };
    
    public ItemCell(Context context)
    {
        super(context);
    }
    
    public ItemCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        if (attrs != null)
        {
            // Only this constructor reads the Spear_spearItemColor attribute; a missing attribute
            // gives 0, and the other constructors also leave itemColor at 0 until setItemColor.
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Spear, 0, 0);
            itemColor = attributes.getColor(R.styleable.Spear_spearItemColor, 0);
            // TypedArray instances must be recycled once read.
            attributes.recycle();
        }
    }
    
    public ItemCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(itemColor);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width comes from the item_line_width dimension, so it scales with the screen.
        final float width = getContext().getResources().getDimension(R.dimen.item_line_width);
        paint.setStrokeWidth(width);
        // Bottom rule inset 10 px from each side and drawn at height - 1 so it stays inside the
        // view; for a 200 x 100 cell it runs from (10, 99) to (190, 99).
        canvas.drawLine(10, getHeight() - 1, getWidth() - 10, getHeight() - 1, paint);
        // Only the left cell draws the vertical line at its right edge, so two cells in a row
        // share a single separator.
        if (!isRight)
        {
            canvas.drawLine(getWidth(), 10, getWidth(), getHeight() - 10, paint);
        }
    }
    
    public void prepare()
    {
        logo = (ImageSwitcher)findViewById(R.id.logo);
        // The factory has to be set before the first image, because ImageSwitcher builds its child
        // ImageViews through makeView.
        logo.setFactory(this);
        logo.setImageResource(R.drawable.logo);
        logo.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        logo.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        
        findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_layer).setVisibility(View.INVISIBLE);
        name = (TextView)findViewById(R.id.item_name);
        publisher = (TextView)findViewById(R.id.item_publisher);
        rating = (RatingBar)findViewById(R.id.rating);
        price = (TextView)findViewById(R.id.price);
        confirmButton = (ConfirmButton)findViewById(R.id.install_button);
        progressBar = (ProgressBar)findViewById(R.id.download_progress);
        
        name.setTypeface(AppUtil.blackFace());
        publisher.setTypeface(AppUtil.regularFace());
        price.setTypeface(AppUtil.regularFace());
        confirmButton.setTypeface(AppUtil.regularFace());
        
        confirmButton.setTexts(getResources().getString(R.string.install), getResources().getString(R.string.accept_download), getResources().getString(R.string.cancel));
        
        // The click handler below casts the background to TransitionDrawable, so this resource,
        // and any passed to changeBackground, must be a transition.
        setBackgroundResource(R.drawable.translate);
        
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final TransitionDrawable transition = (TransitionDrawable)getBackground();
                transition.setCrossFadeEnabled(true);
                // Flashes the background for 1000 ms and resets it after the same delay, so every
                // tap gives a brief highlight.
                transition.startTransition(1000);
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        transition.resetTransition();
                    }
                }, 1000);
                // Taps on the back face (bottom_layer) still flash the background but do not reach
                // the listener.
                if (findViewById(R.id.top_layer).getVisibility() == View.VISIBLE)
                {
                    if (delegate != null)
                        delegate.onClick(v, index, isRight);
                }
            }
        });
        
        // Default button handlers until initialize replaces them: touch shows a spinning bar,
        // accept shows a fixed half-filled bar and cancel hides the bar.
        confirmButton.setTouch(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            }
        });
        
        confirmButton.setTouchAccept(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(50);
            }
        });
        
        confirmButton.setTouchCancel(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setIndeterminate(false);
            }
        });
        
        enableRotation();
    }
    
    private void enableRotation()
    {
        setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Rotates 0 to 720 degrees around the centre, which is two full turns, so the cell
                // ends facing the same way; fill-after keeps the final transform.
                final Rotate3dAnimation rotation = new Rotate3dAnimation(0, 720, getWidth() / 2, getHeight() / 2, 0.0f, true);
                rotation.setDuration(800);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new AccelerateInterpolator());
                startAnimation(rotation);
                rotation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {}
                    
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {}
                    
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Layers are swapped only when the spin ends, so the face changes while
                        // the cell is at rest.
                        if (findViewById(R.id.top_layer).getVisibility() == View.VISIBLE)
                        {
                            findViewById(R.id.top_layer).setVisibility(View.INVISIBLE);
                            findViewById(R.id.bottom_layer).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
                            findViewById(R.id.bottom_layer).setVisibility(View.INVISIBLE);
                        }
                    }
                });
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire.
                return true;
            }
        });
    }
    
    public void setName(String name)
    {
        this.name.setText(name);
    }
    
    public void setPublisher(String name)
    {
        this.publisher.setText(name);
    }
    
    public void setPrice(String price)
    {
        this.price.setText(price);
    }
    
    public void setRating(float rate)
    {
        rating.setRating(rate);
    }
    
    public void setLogo(Bitmap logo)
    {
        this.logo.setImageDrawable(new BitmapDrawable(logo));
    }
    
    public void setLogo(int logoId)
    {
        this.logo.setImageResource(logoId);
    }
    
    /**
     * Colour of the divider lines drawn in onDraw; the price text takes the same colour.
     */
    public void setItemColor(int itemColor)
    {
        this.itemColor = itemColor;
        price.setTextColor(itemColor);
    }
    
    public void setRight(boolean right)
    {
        isRight = right;
    }
    
    @Override
    public View makeView()
    {
        // Called by the logo ImageSwitcher for each of its child views; each view fills the
        // switcher, keeps the aspect ratio and has a transparent background.
        final ImageView iView = new ImageView(getContext());
        iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iView.setLayoutParams(new ImageSwitcher.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        iView.setBackgroundColor(0x00);
        return iView;
    }
    
    public void setIndex(int index)
    {
        this.index = index;
    }
    
    public int getIndex()
    {
        return this.index;
    }
    
    public void setItemClickListener(ItemClickListener listener)
    {
        this.delegate = listener;
    }
    
    public void setInstallMode(boolean installMode)
    {
        this.installMode = installMode;
        if (installMode)
            confirmButton.setTexts(getResources().getString(R.string.install), getResources().getString(R.string.accept_download), getResources().getString(R.string.cancel));
        else
            confirmButton.setTexts(getResources().getString(R.string.uninstall), getResources().getString(R.string.are_you_sure), getResources().getString(R.string.cancel));
        // Puts the button back into its first state, showing the newly chosen text.
        confirmButton.reset();
    }
    
    public void setDownloadMode(boolean downloadMode)
    {
        this.downloadMode = downloadMode;
        // The front face (top_layer) shows when no download is running, and the back face and
        // progress bar show while one is.
        findViewById(R.id.top_layer).setVisibility(downloadMode ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.bottom_layer).setVisibility(downloadMode ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(downloadMode ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void initialize(PackageModel item)
    {
        this.item = item;
        
        name.setText(item.getProperName(AppUtil.appLocale));
        // A price of 0 shows the localized "free" string; any other value is shown as the bare
        // number, for example 3 becomes "3".
        price.setText(item.getPrice() == 0 ? getResources().getString(R.string.free) : Integer.toString(item.getPrice()));
        publisher.setText(item.getPublisherName());
        rating.setRating(item.getRateAverage());
        
        // A non-null result means the package is installed, so the button offers uninstall.
        local = MarketUtil.have(item.getNamespace());
        if (local != null)
            setInstallMode(false);
        else
            setInstallMode(true);
        
        manager = DownloadManager.getInstance();
        download = manager.haveTask("download:apk/" + item.getId());
        // A task that is still running is resumed on screen: back face, listener rebound, cancel
        // state and its current progress. Any other state leaves the front face.
        if (download != null && download.state == DownloadManager.Download.DOWNLOADING)
        {
            setDownloadMode(true);
            manager.bindListener(download, downloadListener);
            confirmButton.toCancelState();
            progressBar.setIndeterminate(false);
            progressBar.setProgress(download.progress);
        }
        else
        {
            setDownloadMode(false);
        }
        dlUri = "download:apk/" + item.getId();
        
        // Replaces the default handlers set in prepare with the download-aware ones.
        confirmButton.setTouch(touchLs);
        confirmButton.setTouchAccept(acceptLs);
        confirmButton.setTouchCancel(cancelLs);
        
        NotificationCenter.registerObserver(this, "market.intent.action.DOWNLOAD");
    }
    
    @Override
    public void onReceiveAction(final Intent intent)
    {
        // The action and the data string must both match, so broadcasts for other items' downloads
        // are ignored.
        if (intent.getAction().equals("market.intent.action.DOWNLOAD") && intent.getDataString().equals(dlUri))
        {
            // A missing state gives -1, which matches no case and changes nothing.
            int state = intent.getIntExtra("state", -1);
            switch (state)
            {
                case DownloadManager.Download.START:
                {
                    // Each view update is posted so that it runs on the UI thread whichever thread
                    // delivered the broadcast.
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(0);
                            confirmButton.toCancelState();
                            invalidate();
                        }
                    });
                }
                break;
                case DownloadManager.Download.DOWNLOADING:
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The bar is made visible and determinate here too, in case the START
                            // broadcast was missed or came before this cell was bound.
                            if (progressBar.getVisibility() == View.INVISIBLE)
                                progressBar.setVisibility(View.VISIBLE);
                            if (progressBar.isIndeterminate())
                                progressBar.setIndeterminate(false);
                            int progress = intent.getIntExtra("progress", 0);
                            progressBar.setProgress(progress);
                        }
                    });
                }
                break;
                case DownloadManager.Download.COMPLETE:
                {
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Leaves download mode, which shows the front face, and then removes
                            // the bar from layout with GONE.
                            setDownloadMode(false);
                            progressBar.setIndeterminate(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
                break;
                case DownloadManager.Download.FAILED:
                case DownloadManager.Download.CANCELED:
                {
                    // Cleared at once rather than inside the posted runnable, so downloadListener
                    // sees it without waiting for the UI thread.
                    downloadMode = false;
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar.setIndeterminate(true);
                            progressBar.setVisibility(View.GONE);
                            confirmButton.reset();
                        }
                    });
                }
                break;
            }
        }
        
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Unregisters this cell from download broadcasts when it is garbage collected.
        NotificationCenter.removeObserver(this);
        super.finalize();
    }
    
    public void changeBackground(int res)
    {
        setBackgroundResource(res);
    }
}
