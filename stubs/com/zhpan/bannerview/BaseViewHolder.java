// Stand-in for zhpan BannerViewPager 3.x com.zhpan.bannerview.BaseViewHolder (library not served here).
package com.zhpan.bannerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(T data, int position, int pageSize);

    public View findView(int id) {
        return itemView.findViewById(id);
    }
}
