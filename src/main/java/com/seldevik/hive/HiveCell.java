/*
 * Draws one package item as a hexagonal tile that flips between a front face (top_layer) and an
 * install face (bottom_layer). A long press spins and scales the cell. It then enlarges the cell
 * in its AbsoluteLayout to show the back face. Another long press shrinks it back, unless a
 * download is bound. The install button starts or resumes an APK download through the shared
 * DownloadManager, and the download callbacks drive the progress bar and, on success, the
 * installer. The visibility of the two layers decides clicks, drawing and the direction of the
 * flip. path and transformedPath are set to null whenever the size changes, so onDraw rebuilds
 * them for the new bounds.
 */
package com.seldevik.hive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannedor.communication.InfoServiceProxy;
import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.market.R;
import com.lannedor.market.equip.button.ConfirmButton;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;
import com.seldevik.a.Rotate3dAnimation;
import com.seldevik.util.ApplicationInstaller;
import com.seldevik.util.ColorUtils;

public class HiveCell extends FrameLayout {

    TextView name;
    RatingBar ratingBar;
    ConfirmButton confirmButton;
    ProgressBar progressBar;
    /**
     * Download task bound to this cell; it is non-null while one is attached and is cleared by the
     * complete and cancel callbacks, and a long press only collapses the enlarged cell while it is
     * null.
     */
    DownloadManager.Download download;
    /**
     * Layout params saved just before the cell is enlarged, so every shrink path can restore the
     * original size and position.
     */
    AbsoluteLayout.LayoutParams oldParams;
    long itemId;
    /**
     * The hexagon outline scaled slightly inward, used for the coloured border of the back face;
     * it is rebuilt lazily from path.
     */
    Path transformedPath;
    Paint paint;
    /**
     * Hexagon outline in view coordinates, built lazily in onDraw and set to null whenever the
     * cell's size is about to change.
     */
    Path path;
    /**
     * Base colour of the back-face border; only its RGB is used, with the alpha replaced in
     * onDraw.
     */
    int lineColor;
    Paint linePaint;
    /**
     * Noise texture drawn over the cell when it has no bitmap or when the back face is up.
     */
    Bitmap back;
    Bitmap bitmap;
    Paint pathPaint;
    /**
     * Listener handed to setOnClickListener; it is called only while the front face is showing.
     */
    OnClickListener delegate;
    DownloadManager manager;

    public HiveCell(Context context) {
        super(context);
        enableRotation();
    }

    public HiveCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableRotation();
    }

    public HiveCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enableRotation();
    }

    /**
     * Installs the long-press flip and the gated click handler, and loads the noise bitmap; all
     * three constructors call it, so each creation path behaves the same.
     */
    private void enableRotation() {
        back = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.bg_noise_gray)).getBitmap();
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A hidden bottom layer means the front is showing, so this press expands and
                // flips; otherwise it tries to collapse.
                if (findViewById(R.id.bottom_layer).getVisibility() != View.VISIBLE) {
                    AnimationSet set = new AnimationSet(true);
                    Animation scale = AnimationUtils.loadAnimation(
                            getContext(), R.anim.expand_cell);
                    scale.setDuration(1000);
                    set.addAnimation(scale);
                    // Raised above sibling cells so that neighbours do not cover the enlarged,
                    // rotating cell.
                    bringToFront();
                    // The rotation runs in the same set as the scale and both last 1000 ms, so the
                    // spin ends together with the expansion.
                    Rotate3dAnimation rotation = new Rotate3dAnimation(0, 720,
                            getWidth() / 2, getHeight() / 2, 0, true);
                    rotation.setDuration(1000);
                    rotation.setFillAfter(true);
                    rotation.setInterpolator(new AccelerateInterpolator());
                    rotation.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // At the end, if the front is still up, the cell swaps to the back and
                            // enlarges; the else branch restores oldParams and the front face
                            // instead.
                            if (findViewById(R.id.top_layer).getVisibility() == View.VISIBLE) {
                                name.setVisibility(VISIBLE);
                                findViewById(R.id.top_layer).setVisibility(INVISIBLE);
                                findViewById(R.id.bottom_layer).setVisibility(VISIBLE);
                                // Posted so the resize happens after the animation callback
                                // returns. Both paths are cleared because they were sized from the
                                // old width and height.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        path = null;
                                        transformedPath = null;
                                        // This cast requires the parent to be an AbsoluteLayout;
                                        // the saved params are what both shrink paths later
                                        // restore.
                                        oldParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                                        // Grows to 1.5 times the size and shifts left and up by a
                                        // quarter of the old size, so the centre stays put: a
                                        // 200x200 cell at (100, 50) becomes 300x300 at (50, 0).
                                        int w = (int) (getWidth() * 1.5);
                                        int h = (int) (getHeight() * 1.5);
                                        int l = getLeft();
                                        l -= (getWidth() * 0.5) / 2;
                                        int t = getTop();
                                        t -= (getHeight() * 0.5) / 2;
                                        setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, l, t));
                                    }
                                });
                            } else {
                                setLayoutParams(oldParams);
                                findViewById(R.id.top_layer).setVisibility(VISIBLE);
                                findViewById(R.id.bottom_layer).setVisibility(INVISIBLE);
                            }
                        }
                    });
                    set.addAnimation(rotation);
                    startAnimation(set);
                } else {
                    // Collapsing is refused while a download is bound, so the progress shown on
                    // the back face is not hidden mid-download.
                    if (download == null) {
                        Animation scale = AnimationUtils.loadAnimation(
                                getContext(), R.anim.shrink_cell);
                        scale.setDuration(1500);
                        scale.setAnimationListener(
                                new AnimationListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        // After the 1500 ms shrink, the front face returns, and on
                                        // the next frame the pre-enlarge params come back with the
                                        // paths cleared for the smaller size.
                                        findViewById(R.id.top_layer)
                                                .setVisibility(VISIBLE);
                                        findViewById(R.id.bottom_layer)
                                                .setVisibility(INVISIBLE);
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                path = null;
                                                transformedPath = null;
                                                setLayoutParams(oldParams);
                                            }
                                        });
                                    }
                                });
                        startAnimation(scale);
                    }
                }
                return true;
            }
        });
        // Registered through super because setOnClickListener is overridden to only store the
        // caller's listener; clicks while the back face is up are swallowed.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.top_layer).getVisibility() == View.VISIBLE && delegate != null) {
                    delegate.onClick(v);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built once per size with a horizontal radius 10 px wider than half the width and a
        // vertical radius of half the height, one vertex per 60 degrees. Since y grows downward,
        // 90 degrees is the bottom point: for a 200x200 view the 30 degree vertex is (195, 150)
        // and the 90 degree vertex is (100, 200).
        if (path == null) {
            path = new Path();
            int r = (getWidth() / 2) + 10;
            int r2 = getHeight() / 2;
            int cx = (getWidth() / 2);
            int cy = (getHeight() / 2);
            // hexagon outline, one vertex every 60 degrees
            double i = Math.toRadians(30);
            int x = computeX(i, r, cx);
            int y = computeY(i, r2, cy);
            path.moveTo(x, y);
            i = Math.toRadians(90);
            x = computeX(i, r, cx);
            y = computeY(i, r2, cy);
            path.lineTo(x, y);
            i = Math.toRadians(150);
            x = computeX(i, r, cx);
            y = computeY(i, r2, cy);
            path.lineTo(x, y);
            i = Math.toRadians(210);
            x = computeX(i, r, cx);
            y = computeY(i, r2, cy);
            path.lineTo(x, y);
            i = Math.toRadians(270);
            x = computeX(i, r, cx);
            y = computeY(i, r2, cy);
            path.lineTo(x, y);
            i = Math.toRadians(330);
            x = computeX(i, r, cx);
            y = computeY(i, r2, cy);
            path.lineTo(x, y);
            path.close();
        }

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            int bg = ColorUtils.getColor(R.color.item_background);
            int bg2 = ColorUtils.darker(bg);
            LinearGradient hash =
                    new LinearGradient(0, 0, 3, 3,
                            new int[]{bg, bg2},
                            new float[]{0, 0.5f},
                            Shader.TileMode.REPEAT);
            paint.setShader(hash);
        }
        // Everything drawn after this (bitmap, noise and borders) is limited to the hexagon;
        // super.onDraw already ran before the clip.
        canvas.clipPath(path);
        // Scales the outline by 0.97 horizontally and 0.96 vertically about the centre: in a
        // 200x200 view the vertex (195, 150) maps to about (192, 148).
        if (transformedPath == null) {
            transformedPath = new Path(path);
            Matrix mat = new Matrix();
            mat.preTranslate(-getWidth() / 2, -getHeight() / 2);
            mat.postScale(0.97f, 0.96f);
            mat.postTranslate(getWidth() / 2, getHeight() / 2);
            transformedPath.transform(mat);
        }
        // The item bitmap is stretched to the full view bounds. pathPaint is only created here, so
        // the outline stroke in the else branch below is reached only when a bitmap exists.
        if (bitmap != null) {
            if (pathPaint == null) {
                pathPaint = new Paint();
                // A blurred 2 px stroke, white at 0x33 alpha and blended with MULTIPLY, edges the
                // front face.
                pathPaint.setColor(0x33FFFFFF);
                pathPaint.setAntiAlias(true);
                pathPaint.setStrokeWidth(2);
                pathPaint.setStyle(Paint.Style.STROKE);
                pathPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.SOLID));
                pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            }
            canvas.drawBitmap(bitmap, null,
                    new Rect(0, 0, getWidth(), getHeight()), null);
        }
        // The noise is drawn at alpha 200 over the whole cell when there is no bitmap or the back
        // face is up, mostly hiding any icon; only the front face with a bitmap gets the thin
        // outline instead.
        if (bitmap == null || findViewById(R.id.top_layer).getVisibility() != View.VISIBLE) {
            Paint back_paint = new Paint();
            back_paint.setAlpha(200);
            canvas.drawBitmap(back, null,
                    new Rect(0, 0, getWidth(), getHeight()), back_paint);
        } else {
            canvas.drawPath(path, pathPaint);
        }
        // Back face only: the border uses the inset path, so more of the 5 px blurred stroke stays
        // inside the hexagon clip.
        if (findViewById(R.id.bottom_layer).getVisibility() == View.VISIBLE) {
            if (linePaint == null) {
                linePaint = new Paint();
                linePaint.setAntiAlias(true);
                linePaint.setStyle(Paint.Style.STROKE);
                // Vertical gradient of lineColor from alpha 200 at the top to alpha 100 at
                // mid-height, clamped below that; the paint is built on first use from the current
                // lineColor and height.
                int r = Color.argb(200, Color.red(lineColor),
                        Color.green(lineColor), Color.blue(lineColor));
                int r2 = Color.argb(100, Color.red(lineColor),
                        Color.green(lineColor), Color.blue(lineColor));
                LinearGradient gradient =
                        new LinearGradient(0, 0, 0, getHeight(),
                                new int[]{r, r2},
                                new float[]{0, 0.5f},
                                Shader.TileMode.CLAMP);
                linePaint.setShader(gradient);
                linePaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
                linePaint.setStrokeWidth(5f);
            }
            canvas.drawPath(transformedPath, linePaint);
        }
    }

    /**
     * Looks up the child views and wires the install button. It must run after inflation and
     * before setName or setRating, which use the fields set here. The three label strings go with
     * touchLs, acceptLs and cancelLs.
     */
    public void prepare() {
        name = (TextView) findViewById(R.id.item_name);
        ratingBar = (RatingBar) findViewById(R.id.rating);
        confirmButton = (ConfirmButton) findViewById(R.id.install_button);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        name.setTypeface(AppUtil.regularFace());
        confirmButton.setTypeface(AppUtil.regularFace());
        confirmButton.setTexts(getResources().getString(R.string.install),
                getResources().getString(R.string.download),
                getResources().getString(R.string.cancel));
        confirmButton.setTouch(touchLs);
        confirmButton.setTouchAccept(acceptLs);
        confirmButton.setTouchCancel(cancelLs);
    }

    public void setLineColor(int lineCOlor) {
        this.lineColor = lineCOlor;
    }

    /**
     * A null bitmap makes onDraw show the noise texture instead of an icon; nothing is
     * invalidated, so the change appears on the next draw.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setRating(float rating) {
        this.ratingBar.setRating(rating);
    }

    /**
     * Vertical coordinate of a point on an ellipse: cy plus sin(i) times the vertical radius,
     * truncated toward zero.
     */
    private int computeY(double i, int r2, int cy) {
        return (int) (cy + Math.sin(i) * r2);
    }

    /**
     * Horizontal counterpart of computeY, using cos(i) and the horizontal radius.
     */
    private int computeX(double i, int r, int cx) {
        return (int) (cx + Math.cos(i) * r);
    }

    /**
     * Also fetches the DownloadManager singleton, so it must be called before acceptLs runs, which
     * dereferences manager.
     */
    public void setItemId(long itemId) {
        this.itemId = itemId;
        manager = DownloadManager.getInstance();
    }

    /**
     * Stores the listener instead of registering it; the internal listener from enableRotation
     * forwards to it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.delegate = l;
    }


    /**
     * Shows an indeterminate progress bar as soon as the button is touched, before any download
     * state is known.
     */
    android.view.View.OnClickListener touchLs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(VISIBLE);
        }
    };
    /**
     * Starts or resumes the download after 100 ms and at the same time shrinks the cell to its
     * saved size. The layers are not swapped here, so the back face and progress bar stay up until
     * a download callback restores the front.
     */
    android.view.View.OnClickListener acceptLs = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            postDelayed(new Runnable() {
                @Override
                public void run() {

                    PackageModel item = InfoServiceProxy.newInstance().infoOf(itemId);
                    // Looks for an existing task under "download:apk/" plus the package id. A
                    // running task is reattached to this cell's listener and its current progress
                    // shown; any other result starts a new download.
                    download = manager.haveTask("download:apk/" + item.getId());
                    if (download != null && download.state == DownloadManager.Download.DOWNLOADING) {
                        manager.bindListener(download, downloadListener);
                        confirmButton.toCancelState();
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(download.progress);
                        progressBar.setVisibility(VISIBLE);
                    } else {
                        download = manager.downloadApk(getContext(),
                                item.getId(), item.getNamespace(),
                                item.getName(), item.getVersionCode(),
                                downloadListener);
                    }
                }
            }, 100);
            Animation scale = AnimationUtils.loadAnimation(
                    getContext(), R.anim.shrink_cell);
            scale.setDuration(1500);
            scale.setAnimationListener(
                    new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // 50 ms after the shrink ends, hides the name and restores oldParams,
                            // clearing the paths so the hexagon fits the smaller size.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    name.setVisibility(GONE);
                                    path = null;
                                    transformedPath = null;
                                    setLayoutParams(oldParams);
                                }
                            }, 50);
                        }
                    });
            startAnimation(scale);
        }
    };

    /**
     * Does nothing when no download is bound to this cell.
     */
    android.view.View.OnClickListener cancelLs = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (download != null) {
                manager.cancelTask(download);
            }
        }
    };

    /**
     * Callbacks from DownloadManager; every one except onDownloadProgress posts its view changes
     * through post.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStarted(long id) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                }
            });
        }

        @Override
        public void onDownloadProgress(int percentage) {
            progressBar.setProgress(percentage);
        }

        @Override
        public void onDownloadComplete(DownloadManager.Download download, final String path) {
            // The field is cleared at once, before the posted block hides the progress bar, passes
            // the file path to the installer, resets the button and brings back the front face.
            HiveCell.this.download = null;
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(INVISIBLE);
                    ApplicationInstaller.install(getContext(), path, null);
                    confirmButton.reset();
                    findViewById(R.id.top_layer).setVisibility(VISIBLE);
                    findViewById(R.id.bottom_layer).setVisibility(INVISIBLE);
                }
            });

        }

        @Override
        public void onDownloadCancel(DownloadManager.Download download) {
            // Same reset as completion, but with no install and no button reset.
            HiveCell.this.download = null;
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(INVISIBLE);
                    findViewById(R.id.top_layer).setVisibility(VISIBLE);
                    findViewById(R.id.bottom_layer).setVisibility(INVISIBLE);
                }
            });

        }

        @Override
        public void onDownloadFailed(DownloadManager.Download download, Exception e) {
            // A failed download gets the same view reset as a cancelled one.
            onDownloadCancel(download);
        }
    };

}
