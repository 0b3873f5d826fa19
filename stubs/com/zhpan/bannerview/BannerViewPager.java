// Stand-in for zhpan BannerViewPager 3.x com.zhpan.bannerview.BannerViewPager (library not served
// here). A FrameLayout holding a ViewPager2 whose adapter wraps a BaseBannerAdapter, plus an
// optional DrawableIndicator at the bottom. No looping or auto play (interval is only kept).
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zhpan.indicator.DrawableIndicator;

import java.util.ArrayList;
import java.util.List;

public class BannerViewPager<T, VH extends BaseViewHolder<T>> extends FrameLayout {
    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    private final ViewPager2 viewPager;
    private final List<T> items = new ArrayList<>();
    private BaseBannerAdapter<T, VH> bannerAdapter;
    private OnPageClickListener pageClickListener;
    /**
     * Null until setIndicatorView is called, so no indicator is shown by default, unlike the
     * library, which supplies its own default indicator view.
     */
    private DrawableIndicator indicator;
    private int indicatorGravity;
    private int indicatorSlideMode;
    private int indicatorVisibility = View.VISIBLE;
    private final int[] indicatorMargin = new int[4];
    private int interval;
    private Lifecycle lifecycle;

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (indicator != null) indicator.onPageSelected(position);
            }
        });
    }

    public BannerViewPager<T, VH> setIndicatorView(DrawableIndicator indicator) {
        if (this.indicator != null) removeView(this.indicator);
        this.indicator = indicator;
        if (indicator != null) {
            if (indicator.getParent() != null) ((ViewGroup) indicator.getParent()).removeView(indicator);
            addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            applyIndicator();
        }
        return this;
    }

    /** 0 = centre; any other value puts the indicator at the start. */
    public BannerViewPager<T, VH> setIndicatorGravity(int gravity) {
        // The library's END gravity also puts the indicator at the start in this stub, because
        // only 0 gives centre.
        indicatorGravity = gravity;
        applyIndicator();
        return this;
    }

    /** Kept only: the DrawableIndicator moves in one step. */
    public BannerViewPager<T, VH> setIndicatorSlideMode(int slideMode) {
        indicatorSlideMode = slideMode;
        return this;
    }

    /** A View visibility constant (View.VISIBLE = 0). */
    public BannerViewPager<T, VH> setIndicatorVisibility(int visibility) {
        indicatorVisibility = visibility;
        applyIndicator();
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorMargin(int left, int top, int right, int bottom) {
        indicatorMargin[0] = left;
        indicatorMargin[1] = top;
        indicatorMargin[2] = right;
        indicatorMargin[3] = bottom;
        applyIndicator();
        return this;
    }

    public BannerViewPager<T, VH> setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    /**
     * The lifecycle is only kept here, unlike the library, which observes it to pause and resume
     * auto play.
     */
    public BannerViewPager<T, VH> setLifecycleRegistry(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    public BannerViewPager<T, VH> setAdapter(BaseBannerAdapter<T, VH> adapter) {
        bannerAdapter = adapter;
        return this;
    }

    public BannerViewPager<T, VH> setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
        return this;
    }

    public void create() {
        if (bannerAdapter == null) throw new NullPointerException("You must set adapter for BannerViewPager");
        viewPager.setAdapter(new PagerAdapter());
        updateIndicator();
    }

    public void refreshData(List<T> list) {
        items.clear();
        if (list != null) items.addAll(list);
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateIndicator();
    }

    public List<T> getData() {
        return items;
    }

    private void updateIndicator() {
        if (indicator == null) return;
        indicator.setPageSize(items.size());
        indicator.onPageSelected(Math.min(viewPager.getCurrentItem(), Math.max(0, items.size() - 1)));
    }

    private void applyIndicator() {
        if (indicator == null) return;
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | (indicatorGravity == 0 ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        lp.setMargins(indicatorMargin[0], indicatorMargin[1], indicatorMargin[2], indicatorMargin[3]);
        indicator.setLayoutParams(lp);
        indicator.setVisibility(indicatorVisibility);
    }

    /**
     * The library's BaseBannerAdapter is itself the ViewPager2 adapter; in this stub it is a plain
     * class wrapped by this adapter, which takes its pages from this view's items list.
     */
    private final class PagerAdapter extends RecyclerView.Adapter<VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(bannerAdapter.getLayoutId(viewType), parent, false);
            // ViewPager2 requires pages that fill it.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT));
            return bannerAdapter.createViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            bannerAdapter.onBind(holder, items.get(position), position, items.size());
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                if (pageClickListener != null && pos != RecyclerView.NO_POSITION) pageClickListener.onPageClick(pos);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
