/*
 * Builds the pages of a product detail banner, one per DetailBannerNewBean, and picks the view by
 * the bean's type string. A "pdf" entry downloads a remote PDF into a nested pager, and an "img"
 * entry loads an image with Glide and opens a full-screen viewer on tap. A "video" entry assembles
 * a VideoView with its controller components, and a "360d" entry loads its path in a WebView after
 * a short delay. setList must supply the list before pages are built; until then getCount reports
 * zero. destroyItem frees what instantiateItem created, by type, while mVideoView, pdfView,
 * adapter and webUrl keep only the most recently built page of their type.
 */
package com.welvario.app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.PrepareView;
import xyz.doikki.videocontroller.component.TitleView;
import xyz.doikki.videocontroller.component.VodControlView;
import xyz.doikki.videoplayer.controller.BaseVideoController;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.util.L;
import xyz.doikki.videoplayer.util.PlayerUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.welvario.app.R;
import com.welvario.app.bean.DetailBannerNewBean;
import com.welvario.app.ui.activity.ShowActivity;

import com.lxj.xpopup.XPopup;
import app.util.JumpUtilsKt;
import com.welvario.app.ui.fragment.mine.GlideImageLoader;

import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情banner
 */
public class DetailBannerNewAdapter extends PagerAdapter {

    /**
     * Banner entries in page order; null until setList is given a non-null list.
     */
    public List<DetailBannerNewBean> imgUrls;
    /**
     * Player of the last video page built; each new video page replaces it, and getVideoView
     * returns it.
     */
    public VideoView mVideoView;
    /**
     * Cover image loaded into the prepare view of every video page; the caller sets it before
     * video pages are built.
     */
    public String mVideoThumb;
    public Context mContext;
    /**
     * Only the most recently built PDF page adapter is kept here; destroyItem releases the
     * adapter of the page it destroys.
     */
    public PDFPagerAdapter adapter;
    /**
     * Pager of the last PDF page built; a later PDF page overwrites it.
     */
    public RemotePDFViewPager pdfView;

    /**
     * 360度视频
     */
    public String webUrl;
    /**
     * Touch state shared by every 360 page: down* is the down point and lastMove* the last move
     * point. A lastMoveX of 0 means no move has been recorded since the press.
     */
    public float downX;
    public float lastMoveX;
    public float downY;
    public float lastMoveY;
    public final ViewPager viewPager;

    public DetailBannerNewAdapter(Context context, ViewPager viewPager) {
        this.mContext = context;
        this.viewPager = viewPager;
    }

    /**
     * Collects the paths of "img" entries only, in banner order, so viewer indexes count images
     * and skip other page types. Example: entries [video, img A, pdf, img B] give [A, B].
     */
    private List<Object> getImgList() {
        List<Object> imgList = new ArrayList<>();
        for (DetailBannerNewBean bean : imgUrls) {
            if ("img".equals(bean.getType())) {
                imgList.add(bean.getPath());
            }
        }
        return imgList;
    }

    private int getRealImgPos(int pos) {
        int realPos = pos;
        for (int i = imgUrls.size(); i > 0; i--) {
            if (i < pos) {
                if (!imgUrls.get(i).equals("img")) {
                    realPos = realPos - 1;
                }
            }
        }
        return realPos;
    }

    /**
     * Opens the image viewer on the tapped view, starting at the first index of path among the
     * image paths; swiping inside the viewer moves the banner along with it.
     */
    private void startActivity(final ImageView view, String path) {

        List<Object> imgList = getImgList();
        XPopup.Builder dialogBuilder = new XPopup.Builder(mContext);
        dialogBuilder
            .asImageViewer(view, imgList.indexOf(path), imgList, (popupView, position) -> {
                //事件监听
                popupView.updateSrcView(null);
                // Maps the viewer index back to the banner by matching path. With entries [video,
                // img A, img B], viewer index 1 gives B and selects banner page 2. Duplicate paths
                // always land on the first matching entry.
                String positionPath = (String) imgList.get(position);
                for (int i = 0; i < imgUrls.size(); i++) {
                    if (imgUrls.get(i).getPath().equals(positionPath)) {
                        viewPager.setCurrentItem(i);
                        break;
                    }
                }
            }, new GlideImageLoader())
            .isShowSaveButton(false).show();
    }

    /**
     * 监听视频状态
     */
    public VideoView.OnStateChangeListener mOnStateChangeListener = new VideoView.SimpleOnStateChangeListener() {
        @Override
        public void onPlayStateChanged(int playState) {
            // Logs the size once playback reaches the playing state; it reads the shared
            // mVideoView, so whichever player fires, the latest page's player is measured.
            if (playState == VideoView.STATE_PLAYING) {
                int[] videoSize = mVideoView.getVideoSize();
                L.d("视频宽：" + videoSize[0]);
                L.d("视频高：" + videoSize[1]);
            }
        }

        @Override
        public void onPlayerStateChanged(int playerState) {
        }
    };

    // 滑动后自动销毁回收
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // A PDF page releases its own PDFPagerAdapter, a video page its player and a 360 page its
        // WebView; other page types are just removed from the container.
        if (object instanceof RemotePDFViewPager) {
            // Closes the pager's own adapter rather than the shared adapter field, which may
            // already belong to a newer PDF page.
            PagerAdapter pageAdapter = ((RemotePDFViewPager) object).getAdapter();
            if (pageAdapter instanceof PDFPagerAdapter) {
                // 释放界面
                ((PDFPagerAdapter) pageAdapter).close();
            }
        }
        // The view is detached from the container before its player or WebView is released.
        container.removeView((View) object);
        if (object instanceof VideoView) {
            ((VideoView) object).release();
        } else if (object instanceof WebView) {
            ((WebView) object).destroy();
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes each notifyDataSetChanged destroy and rebuild all
        // live pages, so a list from setList is shown in full.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return imgUrls == null ? 0 : imgUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public VideoView getVideoView() {
        return mVideoView;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each position maps straight to its list entry; a null or unrecognised type adds no view
        // and returns null.
        final DetailBannerNewBean data = imgUrls.get(position);
        if (data.getType() != null) {
            switch (data.getType()) {
                case "pdf":
                    // A one-element array lets the download listener, which is created inside the
                    // constructor call, reach this page's pager once it is stored just after the
                    // constructor returns; reading the pdfView field instead would pick up
                    // whichever PDF page was built last.
                    final RemotePDFViewPager[] pageView = new RemotePDFViewPager[1];
                    pdfView = new RemotePDFViewPager(mContext, data.getPath(), new DownloadFile.Listener() {
                            @Override
                            public void onSuccess(String url, String destinationPath) {
                                // The PDFPagerAdapter is built on the downloaded file and set on the pager
                                // view of this page.
                                adapter = new PDFPagerAdapter.Builder(mContext)
                                    .setPdfPath(destinationPath)
                                    .setOnPageClickListener(view -> {
                                        VdsAgent.lambdaOnClick(view);
                                        // The certificate screen opens only when the banner has
                                        // more than one entry; with a single entry a page tap does
                                        // not open it.
                                        if (imgUrls != null && imgUrls.size() > 1) {
                                            JumpUtilsKt.trackTalkingDataEvent(mContext, "裸钻详情证书-曝光");

                                            Intent intent = new Intent(mContext, ShowActivity.class);
                                            intent.putExtra("url", data.getPath());
                                            intent.putExtra("type", data.getType());
                                            intent.putExtra("title", "证书");
                                            mContext.startActivity(intent);
                                        }
                                    })
                                    .create();
                                pageView[0].setAdapter(adapter);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // A failed download only prints the stack trace, and no adapter is
                                // set on this page's pager.
                                e.printStackTrace();
                            }

                            @Override
                            public void onProgressUpdate(int progress, int total) {
                            }
                        });
                    // Stored right after construction so onSuccess sets the adapter on this exact
                    // pager.
                    pageView[0] = pdfView;
                    ViewPager.LayoutParams viewParams = new ViewPager.LayoutParams();
                    viewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    viewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    pdfView.setLayoutParams(viewParams);
                    container.addView(pdfView);

                    return pdfView;
                case "img":
                    // 放大图
                    ImageView view = new ImageView(mContext);
                    // FIT_CENTER, set below, keeps the whole loaded image visible inside the page.
                    Glide.with(mContext).load(data.getPath()).into(view);

                    ViewPager.LayoutParams imageParams = new ViewPager.LayoutParams();
                    imageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    view.setLayoutParams(imageParams);
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    view
                        .setOnClickListener(v -> {
                            VdsAgent.lambdaOnClick(v);
                            // Passes this view and path so the viewer opens at the tapped image.
                            startActivity(view, data.getPath());
                        });
                    container.addView(view);

                    return view;

                case "video":
                    // A new player per video page; the field keeps only the latest for
                    // getVideoView and the state listener.
                    mVideoView = new VideoView(mContext);
                    BaseVideoController controller = new StandardVideoController(mContext);

                    VodControlView vodControlView = new VodControlView(mContext);

                    CompleteView completeView = new CompleteView(mContext);
                    View ivRePlay = completeView.findViewById(R.id.iv_replay);
                    ivRePlay.setBackgroundResource(R.drawable.dkplayer_shape_play_bg);

                    // Fullscreen is hidden and orientation following is turned off below, so the
                    // player stays inside the banner.
                    View fullView = vodControlView.findViewById(R.id.fullscreen);
                    fullView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(fullView, View.GONE);
                    SeekBar seekBar = (SeekBar) vodControlView.findViewById(R.id.seekBar);
                    // The thumb and the progress layer get the same color tint. Layer 2 is taken
                    // from the progress drawable, so the cast needs a LayerDrawable with at least
                    // three layers.
                    seekBar.getThumb().setColorFilter(Color.parseColor("#CDAD82"), PorterDuff.Mode.SRC_ATOP);
                    LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
                    Drawable progress = layerDrawable.getDrawable(2);
                    progress.setColorFilter(Color.parseColor("#CDAD82"), PorterDuff.Mode.SRC);

                    View total = vodControlView.findViewById(R.id.total_time);
                    LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) total.getLayoutParams();
                    // Converts 16 dp to pixels for the total-time label's right margin, changing
                    // its existing params in place.
                    par.rightMargin = PlayerUtils.dp2px(mContext, 16);

                    vodControlView.showBottomProgress(false);
                    controller.addControlComponent(vodControlView);
                    controller.setEnableOrientation(false);

                    PrepareView prepareView = new PrepareView(mContext);//准备播放界面
                    ImageView thumb = prepareView.findViewById(R.id.thumb);//封面图
                    // Loads the shared cover into this page's prepare view.
                    Glide.with(mContext).load(mVideoThumb).into(thumb);
                    controller.addControlComponent(prepareView);
                    controller.addControlComponent(completeView);//自动完成播放界面
                    controller.addControlComponent(new ErrorView(mContext));//错误界面
                    TitleView titleView = new TitleView(mContext);//标题栏
                    controller.addControlComponent(titleView);
                    controller.addControlComponent(new GestureView(mContext));//滑动控制视图
                    titleView.setTitle("");

                    mVideoView.setVideoController(controller);//设置控制器，如需定制可继承BaseVideoController
                    mVideoView.setUrl(imgUrls.get(position).getPath());
                    // The same listener instance is added to every player built here.
                    mVideoView.addOnStateChangeListener(mOnStateChangeListener);
                    container.addView(mVideoView);
                    return mVideoView;
                case "360d":
                    final WebView webView = new WebView(mContext);
                    WebSettings webSettings = webView.getSettings();
                    // JavaScript is enabled for the 360 page, and setting a WebViewClient keeps
                    // link loads inside the WebView rather than handing them to a browser.
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持自适应
                    webView.setWebViewClient(new WebViewClient());    //使用自己的WebView组件

                    ViewPager.LayoutParams webParams = new ViewPager.LayoutParams();
                    webParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    webParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(webParams);
                    webView.setScrollContainer(false);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);
                    // Returning true consumes down and move events, so the WebView never receives
                    // them and this listener alone decides when the banner moves; an up event
                    // falls through with false.
                    webView.setOnTouchListener((v, event) -> {
                        float x = event.getX();
                        float y = event.getY();
                        // 处理手指按下的动作
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = x;
                            downY = y;
                            lastMoveX = 0;
                            return true;
                        }

                        // 处理手指移动的动作
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            try {
                                // 向左移动
                                if (lastMoveX != 0 && (lastMoveX - x > 20) && position < imgUrls.size()) {
                                    viewPager.setCurrentItem(position + 1, true);
                                }
                                else {
                                    lastMoveX = x;
                                    lastMoveY = y;
                                }
                            } catch (Exception e) {
                            }
                            return true;
                        }

                        // 处理手指离开屏幕的动作,没有移动表示为点击
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A release at exactly the down point counts as a tap and opens
                            // ShowActivity with this entry's path and type; movement of even one
                            // pixel does not.
                            if (x == downX && y == downY) {
                                Intent intent = new Intent(mContext, ShowActivity.class);
                                intent.putExtra("url", data.getPath());
                                intent.putExtra("type", data.getType());
                                intent.putExtra("title", "视频");
                                mContext.startActivity(intent);
                            }
                        }
                        return false;
                    });

                    container.addView(webView);
                    // webUrl ends up holding the URL of the last 360 page built, with any suffix
                    // appended.
                    webUrl = data.getPath();
                    // Paths containing vision360.html get width and height parameters appended
                    // after an ampersand; paths under the image-video prefix below get a play
                    // parameter instead.
                    if (data.getPath().contains("vision360.html")) {
                        webUrl = webUrl + "&width=400&height=375";
                    }
                    else if (data.getPath().contains("https://oss-test.store.example/video/imaged/")) {
                        webUrl = webUrl + "?play=1";
                    }
                    // The URL is taken from the shared webUrl field when the task is posted and
                    // loaded when the 500 ms delay ends.
                    final String pageUrl = webUrl;
                    webView.postDelayed(() -> {
                        String url = pageUrl;
                        webView.loadUrl(url);
                        VdsAgent.loadUrl(webView, url);
                    }, 500);
                    return webView;
            }
        }
        return null;
    }

    /**
     * A null list is ignored and the current pages stay; any other list replaces the old one, and
     * POSITION_NONE then rebuilds every page.
     */
    public void setList(List<DetailBannerNewBean> imgUrls) {
        if (imgUrls != null) {
            this.imgUrls = imgUrls;
            notifyDataSetChanged();
        }
    }
}
