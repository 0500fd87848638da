/*
 * Shows one package entry as a FrameLayout with two stacked layers. The top layer holds name,
 * publisher, version, price, rating and a recommend checkbox; the bottom layer holds the download
 * name and progress bar. prepare() must run after the child views are inflated and before any
 * setter or initialize(), because it looks up every child field and installs the internal click
 * and long-click handlers. initialize() binds a PackageModel for one of four numeric states, sets
 * up the ConfirmButton and, for states 2 and 4, reattaches to a running DownloadManager task. The
 * accept, cancel and download listeners share the item, download, manager and upgrade fields set
 * there, and recommendation toggles call InfoServiceProxy on a background thread.
 */
package com.seldevik.item;

import android.text.TextUtils;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.market.R;
import com.lannedor.market.equip.button.ConfirmButton;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;
import com.seldevik.a.Rotate3dAnimation;
import com.seldevik.util.ApplicationInstaller;
import com.seldevik.util.BiDiString;
import com.seldevik.util.ColorUtils;

/**
 * Also serves as the ImageSwitcher's ViewFactory, so makeView supplies the image views the logo
 * switcher animates between.
 */
public class StuffItem extends FrameLayout implements ViewSwitcher.ViewFactory {
    ImageSwitcher logo;
    TextView price;
    TextView name;
    TextView publisher;
    TextView version;
    /**
     * Read only when onDraw first builds the paint, so a color set after the first draw no longer
     * changes the bottom line.
     */
    int itemColor;
    RatingBar rating;
    CheckBox recommend;
    /**
     * Holds the listener passed to the overridden setOnClickListener; it is forwarded only from
     * onCLickListener.
     */
    View.OnClickListener delegate;

    int index;

    ProgressBar progressBar;

    PackageModel item;

    ConfirmButton confirmButton;

    /**
     * Built lazily on the first onDraw and then cached, so the gradient keeps the width and color
     * from that first draw.
     */
    Paint paint;

    /**
     * Installed in prepare as the real click handler. It flashes the background and forwards to
     * the outside listener.
     */
    private OnClickListener onCLickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires the background set in prepare to be a TransitionDrawable; any
            // other background throws ClassCastException here.
            final TransitionDrawable transition = (TransitionDrawable) getBackground();
            transition.setCrossFadeEnabled(true);
            transition.startTransition(1000);
            // The reset delay equals the 1000 ms transition, so the background returns to its
            // first layer once the flash finishes.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    transition.resetTransition();
                }
            }, 1000);
            // Forwards only while the top layer is showing, so clicks on a flipped or downloading
            // item only flash the background.
            if (delegate != null && findViewById(R.id.top_layer).getVisibility() == View.VISIBLE) {
                delegate.onClick(v);
            }
        }
    };
    boolean uninstallation = false;
    /**
     * When true, acceptLs downloads instead of uninstalling; initialize clears it and sets it only
     * in states 2 and 4.
     */
    boolean upgrade = false;
    /**
     * The task found or started for the current item; cancelLs cancels it, and it stays null if no
     * task exists.
     */
    DownloadManager.Download download;
    DownloadManager manager;

    public StuffItem(Context context) {
        super(context);
    }

    public StuffItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StuffItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            int color = itemColor;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            float width = getContext().getResources().getDimension(R.dimen.item_line_width);
            paint.setStrokeWidth(width);
            int fadeColor = ColorUtils.getColor(R.color.v4_colorBackground);
            // Keeps the theme background's RGB but sets alpha to 125 of 255, so the gradient fades
            // to about half-transparent.
            fadeColor = Color.argb(125, Color.red(fadeColor), Color.green(fadeColor), Color.blue(fadeColor));
            // Horizontal gradient from itemColor at x=0 to the faded color at 99% of the width,
            // clamped after that; at width 400 the fade color is reached at about x=396.
            LinearGradient shader = new LinearGradient(0, 0, getWidth(), 0, new int[]{color, fadeColor}, new float[]{0, 0.99f}, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }
        float x = 10.0f;
        // Draws on the last pixel row, inset 10 px on each side; at 400x80 the line runs from
        // (10,79) to (390,79).
        canvas.drawLine(x, getHeight() - 1, getWidth() - x, getHeight() - 1, paint);
    }

    public void prepare() {
        logo = (ImageSwitcher) findViewById(R.id.logo);
        logo.setFactory(this);
        // Shows the default logo until setLogo supplies a bitmap.
        logo.setImageResource(R.drawable.logo);
        logo.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        logo.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        name = (TextView) findViewById(R.id.item_name);
        publisher = (TextView) findViewById(R.id.item_publisher);
        rating = (RatingBar) findViewById(R.id.rating);
        price = (TextView) findViewById(R.id.price);
        recommend = (CheckBox) findViewById(R.id.thumb_up);
        version = (TextView) findViewById(R.id.item_version);
        confirmButton = ((ConfirmButton) findViewById(R.id.install_button));
        progressBar = ((ProgressBar) findViewById(R.id.download_progress));
        name.setTypeface(AppUtil.blackFace());
        ((TextView) findViewById(R.id.dl_item_name)).setTypeface(AppUtil.blackFace());
        publisher.setTypeface(AppUtil.regularFace());
        price.setTypeface(AppUtil.regularFace());
        confirmButton.setTypeface(AppUtil.regularFace());
        // Default texts only; initialize replaces them with state-specific ones.
        confirmButton.setTexts(getResources().getString(R.string.uninstall), getResources().getString(R.string.are_you_sure), getResources().getString(R.string.uninstalling));
        setBackgroundResource(R.drawable.translate);
        // Calls super because this class overrides setOnClickListener to store a delegate; only
        // the super call actually installs the handler.
        super.setOnClickListener(onCLickListener);
        enableRotation();
    }

    /**
     * A long press flips the item and swaps which layer is visible.
     */
    private void enableRotation() {
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Two full turns around the X axis, then swap the visible layer
                Rotate3dAnimation rotate = new Rotate3dAnimation(0, 360 * 2, getWidth() / 2, getHeight() / 2, 0, true);
                rotate.setAxis(Rotate3dAnimation.Axis.X);
                rotate.setDuration(800);
                // Fill-after keeps the end rotation applied, and since the end angle is 720
                // degrees the view looks unrotated afterwards.
                rotate.setFillAfter(true);
                rotate.setInterpolator(new AccelerateInterpolator());
                startAnimation(rotate);
                rotate.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Toggles the layers only after the rotation ends, so the swap is hidden
                        // behind the spin.
                        if (findViewById(R.id.top_layer).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.top_layer).setVisibility(View.INVISIBLE);
                            findViewById(R.id.bottom_layer).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
                            findViewById(R.id.bottom_layer).setVisibility(View.INVISIBLE);
                        }
                    }
                });

                // Returning true consumes the long press, so no click (and no flash or delegate
                // call) follows it.
                return true;
            }
        });
    }

    /**
     * Writes the name into both layers, so it stays visible in download mode.
     */
    public void setName(final String str) {
        this.name.setText(str);
        ((TextView) findViewById(R.id.dl_item_name)).setText(str);
    }

    public void setVersion(final String string) {
        this.version.setText(string);
    }

    public void setPublisher(final String text) {
        this.publisher.setText(text);
    }

    public void setPrice(final String text) {
        this.price.setText(text);
    }

    public void setRating(final float rating) {
        this.rating.setRating(rating);
    }

    /**
     * Goes through the ImageSwitcher, so the change plays the fade-in and fade-out animations set
     * in prepare.
     */
    public void setLogo(final Bitmap bitmap) {
        this.logo.setImageDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Colors the price text at once; the drawn line picks the color up only if the paint has not
     * been built yet.
     */
    public void setItemColor(final int color) {
        this.itemColor = color;
        this.price.setTextColor(color);
    }

    public RatingBar getRating() {
        return this.rating;
    }

    /**
     * Each switcher child fills the item, scales the image to fit and has a fully transparent
     * background.
     */
    @Override
    public View makeView() {
        ImageView iView = new ImageView(getContext());
        iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iView.setBackgroundColor(0x00000000);
        return iView;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    // Clicks are handled internally; the outside listener is only called from onCLickListener
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.delegate = l;
    }

    /**
     * Set as the ConfirmButton's touch listener; it shows an indeterminate progress bar until real
     * progress arrives.
     */
    OnClickListener touchLs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows exactly one layer; the progress bar follows the bottom layer.
     */
    public void setDownloadMode(boolean enable) {
        findViewById(R.id.top_layer).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.bottom_layer).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resets visibility, flags and the item first, so nothing from an earlier binding of this view
     * carries into the new state.
     */
    public void initialize(PackageModel item, int state) {
        progressBar.setVisibility(View.INVISIBLE);
        price.setVisibility(View.VISIBLE);
        findViewById(R.id.top_layer).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_layer).setVisibility(View.INVISIBLE);
        this.uninstallation = false;
        this.upgrade = false;
        this.item = item;
        setName(item.getName());
        // State 1 hides price and rating, shows the recommend checkbox only when a user id is
        // present, and labels the button for uninstall; upgrade stays false, so accept uninstalls.
        if (state == 1) {
            setPublisher(item.getNamespace());
            setPrice("Installed");
            price.setVisibility(View.GONE);
            rating.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(User.getUserId())) {
                if (!TextUtils.isEmpty(User.getUserId())) {
                    recommend.setVisibility(View.VISIBLE);
                    // Detaches the listener while setting the stored value, so the programmatic
                    // change does not send a like request.
                    recommend.setOnCheckedChangeListener(null);
                    recommend.setChecked(User.isRecommended(item.getNamespace()));
                    recommend.setOnCheckedChangeListener(recommendListener);
                } else {
                    recommend.setVisibility(View.GONE);
                }
            }
            setVersion(String.format("%s", item.getVersionName()));
            uninstallation = true;
            confirmButton.setTexts(getResources().getString(R.string.uninstall), getResources().getString(R.string.are_you_sure), getResources().getString(R.string.cancel));
            confirmButton.reset();
        } else if (state == 2) {
            setPublisher(item.getNamespace());
            // A price of 0 shows the free string; any other value shows its digits.
            price.setText(item.getPrice() == 0 ? getResources().getString(R.string.free) : Integer.toString(item.getPrice()));
            setVersion(String.format("%s ", item.getVersionName()));
            publisher.setText(item.getPublisherName());
            rating.setVisibility(View.VISIBLE);
            rating.setRating(item.getRateAverage());
            upgrade = true;
            confirmButton.setTexts(getResources().getString(R.string.upgrade), getResources().getString(R.string.are_you_sure), getResources().getString(R.string.cancel));
            confirmButton.reset();
            manager = DownloadManager.getInstance();
            // Tasks are keyed by item id; for id 42 the key is "download:apk/42".
            download = manager.haveTask("download:apk/" + item.getId());
            // A download already running is reattached: the bottom layer shows, the listener is
            // rebound and the bar resumes at the task's current progress.
            if (download != null && download.state == DownloadManager.Download.DOWNLOADING) {
                setDownloadMode(true);
                manager.bindListener(download, downloadListener);
                confirmButton.toCancelState();
                progressBar.setIndeterminate(false);
                progressBar.setProgress(download.progress);
            } else {
                setDownloadMode(false);
            }
        } else if (state == 3) {
            // English locales show plain digits; any other locale formats the price through
            // BiDiString.codeNumbers. This branch leaves the ConfirmButton texts and download
            // state as they were.
            setPrice((AppUtil.appLocale.getLanguage().equalsIgnoreCase("en") ? Integer.toString(item.getPrice()) : BiDiString.codeNumbers(item.getPrice())));
            setVersion(String.format("%s ", item.getVersionName()));
            publisher.setText(item.getPublisherName());
            rating.setVisibility(View.VISIBLE);
            rating.setRating(item.getRateAverage());
        } else if (state == 4) {
            setPublisher(item.getNamespace());
            price.setText(item.getPrice() == 0 ? getResources().getString(R.string.free) : Integer.toString(item.getPrice()));
            setVersion(String.format("%s ", item.getVersionName()));
            publisher.setText(item.getPublisherName());
            rating.setVisibility(View.VISIBLE);
            rating.setRating(item.getRateAverage());
            upgrade = true;
            confirmButton.setTexts(getResources().getString(R.string.install), getResources().getString(R.string.accept_download), getResources().getString(R.string.cancel));
            confirmButton.reset();
            manager = DownloadManager.getInstance();
            download = manager.haveTask("download:apk/" + item.getId());
            if (download != null && download.state == DownloadManager.Download.DOWNLOADING) {
                setDownloadMode(true);
                manager.bindListener(download, downloadListener);
                confirmButton.toCancelState();
                progressBar.setIndeterminate(false);
                progressBar.setProgress(download.progress);
            } else {
                setDownloadMode(false);
            }
        }
        // Attached for every state, including 3, which sets no button texts.
        confirmButton.setTouch(touchLs);
        confirmButton.setTouchAccept(acceptLs);
        confirmButton.setTouchCancel(cancelLs);
    }

    /**
     * Runs when the user confirms on the ConfirmButton; the upgrade flag chooses between download
     * and uninstall.
     */
    OnClickListener acceptLs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (upgrade) {
                // Looks up the task again because one may have started after initialize ran; a
                // running task is rebound rather than started twice.
                download = manager.haveTask("download:apk/" + item.getId());
                if (download != null && download.state == DownloadManager.Download.DOWNLOADING) {
                    manager.bindListener(download, downloadListener);
                    confirmButton.toCancelState();
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(download.progress);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // The returned task is kept so cancelLs can cancel it.
                    download = manager.downloadApk(getContext(), item.getId(), item.getNamespace(), item.getName(), item.getVersionCode(), downloadListener);
                }

            } else {
                // Hand the uninstall over to the system
                String packageName = item.getNamespace().replaceAll("'", "");
                // The package name, with single quotes stripped, forms a package: URI for
                // ACTION_DELETE, which asks the system to run the uninstall.
                Intent intent = new Intent(Intent.ACTION_DELETE, (Uri.parse("package:" + packageName)));
                getContext().startActivity(intent);
                // Resets right away, because the result of the system uninstall is not reported
                // back to this view.
                confirmButton.reset();
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Does nothing when no task was found or started.
     */
    OnClickListener cancelLs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (download != null) {
                manager.cancelTask(download);
            }
        }
    };

    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStarted(long size) {
            // Posted to the view's thread; the bar switches from indeterminate to determinate at
            // 0.
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                }
            });
        }

        @Override
        public void onDownloadProgress(int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public void onDownloadComplete(DownloadManager.Download dl, final String filePath) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Returns to the top layer before the installer starts; the install call
                    // itself runs on the callback's thread.
                    setDownloadMode(false);
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.GONE);
                }
            });
            ApplicationInstaller.install(getContext(), filePath, null);
        }

        @Override
        public void onDownloadCancel(DownloadManager.Download dl) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onDownloadFailed(DownloadManager.Download dl, Exception e) {
            // A failure resets the progress bar exactly as a cancel does.
            onDownloadCancel(dl);
        }
    };

    /**
     * Sends the like or unlike from a new thread, then posts the result back to update the
     * checkbox.
     */
    CompoundButton.OnCheckedChangeListener recommendListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean result = InfoServiceProxy.newInstance().likeApplication(item.getNamespace(), isChecked);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            recommend.setOnCheckedChangeListener(null);
                            // On success the user's choice stays; on failure it reverts, so
                            // checking (true) with a false result leaves the box unchecked.
                            recommend.setChecked(result ? isChecked : !isChecked);
                            // The listener is detached around setChecked, so the correction does
                            // not send another request.
                            recommend.setOnCheckedChangeListener(recommendListener);
                            if (result) {
                                // The local recommendation record changes only when the server
                                // call succeeded.
                                User.addRecommendation(item.getNamespace(), isChecked);
                            }
                        }
                    });
                }
            }).start();
        }
    };
}
