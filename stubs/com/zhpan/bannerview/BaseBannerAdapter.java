// Stand-in for zhpan BannerViewPager 3.x com.zhpan.bannerview.BaseBannerAdapter (library not served
// here). BannerViewPager inflates getLayoutId(viewType), wraps it with createViewHolder and binds
// each page through onBind.
package com.zhpan.bannerview;

import android.view.View;

public abstract class BaseBannerAdapter<T, VH extends BaseViewHolder<T>> {
    public abstract VH createViewHolder(View itemView, int viewType);

    protected abstract void onBind(VH holder, T data, int position, int pageSize);

    public abstract int getLayoutId(int viewType);
}
