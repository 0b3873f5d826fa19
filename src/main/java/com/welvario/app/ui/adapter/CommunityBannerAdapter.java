package com.welvario.app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.welvario.app.R;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.PrepareView;
import xyz.doikki.videocontroller.component.VodControlView;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * 社区详情banner: one page per entry of imgUrls; an entry containing ".mp4" is the post's video
 * (played in a VideoView with its cover), every other entry is a picture.
 */
public class CommunityBannerAdapter extends PagerAdapter {

    public interface OnImageViewClickListener {
        void onImageClick(int pos, ImageView view);
    }

    private final Context mContext;
    private List<String> imgUrls = new ArrayList<>();
    private String mVideoThumb = "";
    private VideoView mVideoView;
    private OnImageViewClickListener mListener;

    public CommunityBannerAdapter(Context context) {
        this.mContext = context;
    }

    /** The pages' urls, in page order. */
    public List<String> getImgUrls() {
        return imgUrls;
    }

    /** The player of the video page, or null while no video page has been built. */
    public VideoView getVideoView() {
        return mVideoView;
    }

    public void setViewListener(OnImageViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Takes a copy of the urls (the caller refills its own list) and the video's cover; call
     * notifyDataSetChanged afterwards.
     */
    public void update(List<String> imageUrls, String videoThumb) {
        imgUrls = imageUrls == null ? new ArrayList<>() : new ArrayList<>(imageUrls);
        mVideoThumb = videoThumb;
    }

    @Override
    public int getCount() {
        return imgUrls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so update shows the new post.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String url = imgUrls.get(position);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (url.contains(".mp4")) {
            VideoView videoView = new VideoView(mContext);
            StandardVideoController controller = new StandardVideoController(mContext);
            PrepareView prepareView = new PrepareView(mContext);//准备播放界面
            ImageView thumb = prepareView.findViewById(R.id.thumb);//封面图
            Glide.with(mContext).load(mVideoThumb).into(thumb);
            controller.addControlComponent(prepareView);
            controller.addControlComponent(new CompleteView(mContext));//自动完成播放界面
            controller.addControlComponent(new ErrorView(mContext));//错误界面
            VodControlView vodControlView = new VodControlView(mContext);
            // Playback stays inside the banner: no fullscreen button, no orientation switching.
            vodControlView.findViewById(R.id.fullscreen).setVisibility(View.GONE);
            vodControlView.showBottomProgress(false);
            controller.addControlComponent(vodControlView);
            controller.addControlComponent(new GestureView(mContext));//滑动控制视图
            controller.setEnableOrientation(false);
            videoView.setVideoController(controller);
            videoView.setUrl(url);
            videoView.setLayoutParams(params);
            container.addView(videoView);
            mVideoView = videoView;
            return videoView;
        }
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext).load(url).into(view);
        view.setOnClickListener(v -> {
            if (mListener != null) mListener.onImageClick(position, view);
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // A page's player is released with its page.
        if (object instanceof VideoView) {
            ((VideoView) object).release();
        }
        container.removeView((View) object);
    }
}
