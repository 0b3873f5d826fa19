/*
 * Shows banner images in a ViewPager, one Glide-loaded ImageView per BannerBean, and forwards taps
 * to an optional listener with the page position and the bean's jump URL, name and route code.
 * update swaps the list and notifies, and since every page reports POSITION_NONE, each update
 * rebuilds all live pages.
 */
package com.welvario.app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.welvario.app.bean.BannerBean;

import java.util.List;

public class HomeBannerAdapter extends PagerAdapter {

    public List<BannerBean> images;
    public Context mContext;
    public OnImageViewClickListener mViewListener;

    public HomeBannerAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Receives the tapped page's position with the bean's jump URL, name and route code.
     */
    public interface OnImageViewClickListener {
        void onImageClick(int pos, String url, String name, String code);
    }

    public void setImageViewClickListener(OnImageViewClickListener viewListener) {
        this.mViewListener = viewListener;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object imageView) {
        container.removeView((View) imageView);
    }

    /**
     * getCount equals the list size, so position modulo the size is just position here; the click
     * listener captures both the position and the bean of this page.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        //网络加载图片
        final BannerBean bean = images.get(position % images.size());
        ImageView imageView = new ImageView(mContext);

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(mContext).load(bean.getImage()).into(imageView);
        container.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // With no listener set, a tap does nothing.
                if (null != mViewListener) {
                    mViewListener.onImageClick(position, bean.getJumpUrl(), bean.getName(), bean.getRouteCode());
                }
            }
        });
        return imageView;
    }

    /**
     * A null list keeps the current images, but notifyDataSetChanged still runs and rebuilds the
     * pages.
     */
    public void update(List<BannerBean> images) {
        if (images != null) {
            this.images = images;
        }
        notifyDataSetChanged();
    }
}
