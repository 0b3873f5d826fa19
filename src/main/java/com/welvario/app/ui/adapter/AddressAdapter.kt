/*
 * Binds each address record to a list row showing receiver name, phone and a single address line,
 * and supports load-more paging.
 */
package com.welvario.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.AddressBean
import com.chad.library.adapter.base.module.LoadMoreModule

/**
 * <pre>
 * desc   : 地址列表适配器
 * </pre>
 */
class AddressAdapter(layoutResId: Int) :
    BaseQuickAdapter<AddressBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    init {
        // Registering the edit view sends its taps to the host's child-click listener, separate
        // from whole-row clicks.
        addChildClickViewIds(R.id.address_item_edit)
    }

    override fun convert(holder: BaseViewHolder, item: AddressBean) {
        // The address line joins province, city, area and detail with no separator, so "A", "B",
        // "C", "D" shows as "ABCD".
        holder
            .setText(R.id.address_item_name,item.receiverName)
            .setText(R.id.address_item_phone,item.phoneNum)
            .setText(R.id.address_item_content,item.provinceName+item.cityName+item.areaName+item.addrDetail)
    }

}
