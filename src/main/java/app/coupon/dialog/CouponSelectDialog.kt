/*
 * Shows a bottom sheet of coupons grouped under headers, loaded from one of three endpoints chosen
 * by couponType: 1 for category or product coupons with no confirm button, 2 for multi-select
 * batch coupons, and any other value for single-select cash red packets. show() only starts the
 * request; the window appears through showWithTracking once a response succeeds with data. Groups
 * are flattened into sections, which the adapter renders and whose positions the click handlers
 * index. Selections live in selectedCouponIds or selectedId and are compared with the initial
 * values to set the match flags and label. Confirm saves the choice in TheiaStorage's coupon
 * record and reports it through CouponSelectCallBack.
 */
package app.coupon.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.CouponBean
import com.welvario.app.bean.CouponClassifyBean
import com.welvario.app.bean.CouponId
import com.welvario.app.bean.MySection
import com.welvario.app.bean.MySectionHeader
import com.welvario.app.bean.RequestBean
import com.welvario.app.ui.adapter.CouponClassifyAdapter
import app.network.ApiClient
import app.network.ResultObserver
import app.util.ScreenUtils
import app.util.TheiaStorage
import app.util.ToastUtil
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class CouponSelectDialog : Dialog {

    /**
     * Used to inflate the layout and measure the screen, and cast to BaseActivity in show(), so it
     * must be a BaseActivity.
     */
    private var context: Context
    private var categoryId: Int
    private var productId: Int
    private var batchNo: String
    var tags = arrayListOf<String>()
    /**
     * Cash record id treated as the starting choice; 0 means nothing is chosen, because the cash
     * loader selects an item only for a nonzero id.
     */
    private var initialId: Int
    private var price: Double
    /**
     * The best-plan handler and checkAllSelected both read this with !!, so for couponType 2
     * callers pass a non-null list.
     */
    private var initialCouponIds: ArrayList<CouponId>?
    var couponType: Int
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place and followed by
     * notifyDataSetChanged; each header entry precedes the items of its group.
     */
    private val sections = ArrayList<MySection>()
    private lateinit var adapter: CouponClassifyAdapter
    /**
     * Chosen cash record id for couponType 3, or 0 when nothing is selected.
     */
    private var selectedId = 0
    /**
     * Chosen coupons for couponType 2; the item click handler keeps at most one selected coupon
     * per mold.
     */
    private var selectedCouponIds = arrayListOf<CouponId>()
    private var selected = true     // 红包选择是否与初始值一致
    private var allSelected = true  // 优惠券选择是否与初始值一致
    /**
     * Assigned in show() before any request is made, so the response callbacks can dismiss the
     * loading dialog through it.
     */
    private lateinit var activity: BaseActivity<*>
    /**
     * Must be set through callBack() before confirm is tapped, or reading this lateinit field
     * throws.
     */
    private lateinit var callBack: CouponSelectCallBack

    /**
     * Only stores the arguments; nothing is loaded until show() is called.
     */
    constructor(
        context: Context,
        categoryId: Int,
        productId: Int,
        price: Double,
        batchNo: String,
        initialId: Int,
        initialCouponIds: ArrayList<CouponId>?,
        couponType: Int,
    ) : super(context, R.style.DialogNoPaddingTheme) {
        this.context = context
        this.categoryId = categoryId
        this.productId = productId
        this.price = price
        this.batchNo = batchNo
        this.initialId = initialId
        this.initialCouponIds = initialCouponIds
        this.couponType = couponType
    }

    /**
     * Runs on the first real Dialog.show, which happens inside showWithTracking. The views and the
     * adapter therefore exist only after a successful load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutInflater.from(context).inflate(R.layout.coupon_bottom_dialog, null))
        initViews()
        setWindowLayout()
    }

    /**
     * Overrides show() so it does not display the window. It shows the activity's loading dialog
     * and starts the request that matches couponType.
     */
    override fun show() {
        activity = context as BaseActivity<*>
        activity.showLoadingDialog()
        when (couponType) {
            1 -> loadCategoryCoupons()
            2 -> loadBatchCoupons()
            else -> loadCashCoupons()
        }
    }

    /**
     * couponType 1 keeps the confirm button hidden and leaves ll_select_coupon as the layout
     * defines it; the other types show both. The title text is set for each type.
     */
    private fun initViews() {
        if (couponType == 1) {
            findViewById<TextView>(R.id.tv_type_title).text = "优惠"
            findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_select_coupon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
            if (couponType == 2) {
                findViewById<TextView>(R.id.tv_type_title).text = "优惠券"
            } else {
                findViewById<TextView>(R.id.tv_type_title).text = "红包"
            }
        }
        findViewById<RecyclerView>(R.id.rv_coupon).layoutManager = LinearLayoutManager(getContext())
        // Header rows use coupon_classify_item and coupon rows use coupon_bottom_dialog_item, both
        // backed by sections.
        adapter = CouponClassifyAdapter(R.layout.coupon_classify_item, R.layout.coupon_bottom_dialog_item, sections)
        findViewById<RecyclerView>(R.id.rv_coupon).adapter = adapter

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        // For couponType 2 the selected CouponIds are reduced to plain ids for the callback. The
        // stored record keeps the full ids and has couponIsFirst cleared, so the next batch load
        // restores this choice from storage. couponType 3 does the same with cashIsFirst and
        // cashRecordId.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val bean = TheiaStorage.getCouponIdData()
            if (couponType == 2) {
                // 优惠券
                val couponIds = arrayListOf<Int>()
                selectedCouponIds.forEach {
                    couponIds.add(it.id)
                }
                if (bean != null) {
                    bean.couponIsFirst = false
                    bean.couponIds = selectedCouponIds
                }
                // For coupons, selectedId is reported as 0; for cash at 130, the id list is empty.
                callBack.onConfirm(couponType, couponIds, allSelected, 0, selected)
            } else if (couponType == 3) {
                // 红包
                if (bean != null) {
                    bean.cashIsFirst = false
                    bean.cashRecordId = selectedId
                }
                callBack.onConfirm(couponType, ArrayList(), allSelected, selectedId, selected)
            }
            TheiaStorage.setCouponIdData(bean)
            dismiss()
        }
        // Restores the initial choice and marks the label as matching without re-running the
        // comparison.
        findViewById<LinearLayout>(R.id.ll_best_plan).setOnClickListener {
            findViewById<TextView>(R.id.tv_select).text = "已选择"
            if (couponType == 2) {
                allSelected = true

                selectedCouponIds.clear()
                for (item in sections) {
                    if (!item.isHeader) {
                        val bean = item.`object` as CouponBean
                        // Within each mold that appears in the initial list, an item is selected
                        // only if its id matches. For example, with initial (5, A), item 5 of mold
                        // A becomes selected, item 7 of mold A is cleared, and items of other
                        // molds keep their state.
                        for (coupon in initialCouponIds!!) {
                            if (bean.mold == coupon.mold) {
                                bean.isSelect = bean.id == coupon.id
                            }
                        }
                        if (bean.isSelect) {
                            selectedCouponIds.add(CouponId(bean.id, bean.mold))
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            } else if (couponType == 3) {
                selected = true
                selectedId = 0
                for (item in sections) {
                    if (!item.isHeader) {
                        val bean = item.`object` as CouponBean
                        bean.isSelect = bean.id == initialId
                        if (bean.isSelect) {
                            selectedId = bean.id
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }

        }

        // Positions come from the adapter and index sections directly; header rows are ignored.
        adapter.setOnItemClickListener { adapter, view, position ->
            if (couponType == 2) {
                if (!sections[position].isHeader) {
                    val selectBean = sections[position].`object` as CouponBean
                    selectedCouponIds.clear()
                    for (item in sections) {
                        if (!item.isHeader) {
                            val bean = item.`object` as CouponBean
                            // Only the tapped coupon's mold group changes. Tapping an unselected
                            // coupon makes it the only one selected in that mold, and tapping a
                            // selected one clears the whole mold. Example: mold A has 5 selected
                            // and 7 unselected; tapping 7 gives 5 false and 7 true, and tapping 7
                            // again clears both.
                            if (bean.mold == selectBean.mold) {
                                if (selectBean.isSelect) {
                                    bean.isSelect = false
                                } else {
                                    bean.isSelect = bean.id == selectBean.id
                                }
                            }
                            if (bean.isSelect) {
                                selectedCouponIds.add(CouponId(bean.id, bean.mold))
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                    checkAllSelected(selectedCouponIds)
                }
            } else if (couponType == 3) {
                //红包
                if (!sections[position].isHeader) {
                    val selectBean = sections[position].`object` as CouponBean
                    selectedId = 0
                    for (item in sections) {
                        if (!item.isHeader) {
                            val bean = item.`object` as CouponBean
                            // Cash selection ignores mold: one item across all groups can be
                            // selected, and tapping the selected one leaves none, with selectedId
                            // 0.
                            if (selectBean.isSelect) {
                                bean.isSelect = false
                            } else {
                                bean.isSelect = bean.id == selectBean.id
                            }
                            if (bean.isSelect) {
                                selectedId = bean.id
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                    showSelectText(selectedId)
                }
            }
        }

        // Only the receive button inside a coupon row triggers a claim.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.coupon_item_receive) {
                receiveCoupon(position)
            }
        }
    }

    // 领取优惠券
    private fun receiveCoupon(position: Int) {
        if (!sections[position].isHeader) {
            val bean = sections[position].`object` as CouponBean
            val requestMap = HashMap<String, Any>()
            requestMap["templateId"] = bean.templateId
            ApiClient.service.receiveCoupon(
                RequestBean(requestMap)
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                ResultObserver<BaseResultData<Boolean>>() {
                override fun onFailure(e: Throwable?, in_db: Boolean) {
                    ToastUtil.showToast("加载失败，请检查网络")
                    dismiss()
                }

                override fun onSuccess(result: BaseResultData<Boolean>) {
                    if (result.code == "00000") {
                        if (result.data != null) {
                            // The dialog is usually already visible here, so this mainly repeats
                            // Dialog.show and the tracking call before the row is refreshed.
                            showWithTracking()
                            for ((index, item) in sections.withIndex()) {
                                if (index == position) {
                                    if (!item.isHeader) {
                                        (item.`object` as CouponBean).isReceive = true
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged()
                        } else {
                            ToastUtil.showToast(result.msg)
                        }
                    } else {
                        ToastUtil.showToast("加载失败")
                        dismiss()
                    }
                }
            })
        }

    }

    /**
     * Called after setContentView, so the attributes apply to the created window. Width is the
     * full screen, height is 70 percent of the screen height, and the sheet is anchored to the
     * bottom; a 2000 px tall screen gives 1400 px.
     */
    private fun setWindowLayout() {
        window?.setWindowAnimations(R.style.DialogAnim)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = window?.attributes
        if (lp != null) {
            lp.width = ScreenUtils.getScreenWidth(context)
            lp.height = (ScreenUtils.getScreenHeight(context) * 0.7f).toInt()
            lp.gravity = Gravity.BOTTOM
            window?.attributes = lp
        }
    }

    /**
     * Returns this so it can be chained before show(), as in dialog.callBack(cb).show().
     */
    fun callBack(onCallBack: CouponSelectCallBack): CouponSelectDialog {
        this.callBack = onCallBack
        return this
    }

    /**
     * 加载分类对应优惠券
     */
    private fun loadCategoryCoupons() {
        // Sends the category, product id and price as the query for coupons that apply to this
        // product.
        val requestMap = HashMap<String, Any>()
        requestMap["categoryId"] = categoryId
        requestMap["id"] = productId
        requestMap["price"] = price
        ApiClient.service.queryProdCouponList(
            RequestBean(requestMap)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ResultObserver<BaseResultData<ArrayList<CouponClassifyBean>>>() {
            override fun onFailure(e: Throwable?, in_db: Boolean) {
                activity.dismissLoadingDialog()
                ToastUtil.showToast("加载失败，请检查网络")
                dismiss()
            }

            // The code "00000" counts as success. Null data shows the server message and leaves
            // the dialog unshown, while any other code shows an error toast and dismisses.
            override fun onSuccess(result: BaseResultData<ArrayList<CouponClassifyBean>>) {
                activity.dismissLoadingDialog()
                if (result.code == "00000") {
                    if (result.data != null) {
                        // Must run before notifyDataSetChanged, because the adapter is created in
                        // onCreate, which this first show triggers.
                        showWithTracking()

                        sections.clear()
                        for (item in result.data!!) {
                            // Headers here pass false as the second MySectionHeader argument; the
                            // batch and cash loaders pass true.
                            sections.add(MySection(true, MySectionHeader(item.name, false)))
                            item.couponResponseList?.let {
                                for (bean in it) {
                                    // Each coupon is tagged with couponType through enterType
                                    // before the adapter draws it.
                                    bean.enterType = couponType
                                    sections.add(MySection(false, bean))
                                }
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        ToastUtil.showToast(result.msg)
                    }
                } else {
                    ToastUtil.showToast("加载失败")
                    dismiss()
                }
            }
        })
    }

    /**
     * 加载批次可用优惠券
     */
    private fun loadBatchCoupons() {
        val requestMap = HashMap<String, Any>()
        // Batch coupons are queried only by batchNo.
        requestMap["batchNo"] = batchNo
        ApiClient.service.queryUserAvailableCouponList(
            RequestBean(requestMap)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
            ResultObserver<BaseResultData<ArrayList<CouponClassifyBean>>>() {
            override fun onFailure(e: Throwable?, in_db: Boolean) {
                activity.dismissLoadingDialog()
                ToastUtil.showToast("加载失败，请检查网络")
                dismiss()
            }

            override fun onSuccess(result: BaseResultData<ArrayList<CouponClassifyBean>>) {
                activity.dismissLoadingDialog()
                if (result.code == "00000") {
                    if (result.data != null) {
                        showWithTracking()

                        sections.clear()
                        var couponNum = 0
                        for (item in result.data!!) {
                            sections.add(MySection(true, MySectionHeader(item.name, true)))
                            item.couponResponseList?.let { responseList ->
                                for (bean in responseList) {
                                    couponNum++
                                    bean.enterType = couponType
                                    // If a stored record exists and coupons were confirmed before,
                                    // the saved couponIds decide the selection; otherwise
                                    // initialCouponIds do. An item is selected only when its id
                                    // appears in the chosen list, and each match is added to
                                    // selectedCouponIds.
                                    val storageBean = TheiaStorage.getCouponIdData()
                                    if (storageBean != null && !storageBean.couponIsFirst) {
                                        // Runs once per loaded coupon and compares the stored list
                                        // with the initial list to set the label and allSelected.
                                        checkAllSelected(storageBean.couponIds)
                                        for (data in storageBean.couponIds) {
                                            if (bean.id == data.id) {
                                                bean.isSelect = true
                                                selectedCouponIds.add(data)
                                                break
                                            } else {
                                                // Each id that does not match clears the flag, so an
                                                // item ends up selected only if the loop breaks on a
                                                // match.
                                                bean.isSelect = false
                                                continue
                                            }
                                        }
                                    } else if (initialCouponIds != null) {
                                        for (data in initialCouponIds!!) {
                                            if (bean.id == data.id) {
                                                bean.isSelect = true
                                                selectedCouponIds.add(data)
                                                break
                                            } else {
                                                bean.isSelect = false
                                                continue
                                            }
                                        }
                                    }

                                    sections.add(MySection(false, bean))
                                }
                            }
                        }
                        // Stores the total count of coupons across all groups, for example 2 + 3 =
                        // 5. A storage record must already exist here, because it is read with !!.
                        val bean = TheiaStorage.getCouponIdData()!!
                        bean.couponNum = couponNum
                        TheiaStorage.setCouponIdData(bean)
                        adapter.notifyDataSetChanged()
                    } else {
                        ToastUtil.showToast(result.msg)
                    }
                } else {
                    ToastUtil.showToast("加载失败")
                    dismiss()
                }
            }
        })
    }

    /**
     * 加载现金券
     */
    private fun loadCashCoupons() {
        val requestMap = HashMap<String, Any>()
        // The red packet query sends an empty parameter map.
        ApiClient.service.queryUserRedPacketList(
            RequestBean(requestMap)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ResultObserver<BaseResultData<ArrayList<CouponClassifyBean>>>() {
            override fun onFailure(e: Throwable?, in_db: Boolean) {
                activity.dismissLoadingDialog()
                ToastUtil.showToast("加载失败，请检查网络")
                dismiss()
            }

            override fun onSuccess(result: BaseResultData<ArrayList<CouponClassifyBean>>) {
                activity.dismissLoadingDialog()
                if (result.code == "00000") {
                    if (result.data != null) {
                        showWithTracking()

                        // Starts from the caller's initial choice; a confirmed stored choice
                        // overrides it per item below.
                        selectedId = initialId
                        sections.clear()
                        var cashNum = 0
                        for (item in result.data!!) {
                            sections.add(MySection(true, MySectionHeader(item.name, true)))
                            item.couponResponseList?.let {
                                for (bean in it) {
                                    cashNum++
                                    bean.enterType = couponType
                                    val storageBean = TheiaStorage.getCouponIdData()
                                    if (storageBean != null && !storageBean.cashIsFirst) {
                                        showSelectText(storageBean.cashRecordId)
                                        selectedId = storageBean.cashRecordId
                                        // A stored cashRecordId of 0 selects nothing, so a user
                                        // who confirmed an empty choice sees no item preselected.
                                        bean.isSelect =
                                            storageBean.cashRecordId != 0 && bean.id == storageBean.cashRecordId
                                    } else {
                                        bean.isSelect =
                                            selectedId != 0 && bean.id == selectedId
                                    }

                                    sections.add(MySection(false, bean))
                                }
                            }
                        }
                        // Stores the count of cash items across all groups as cashNum.
                        val bean = TheiaStorage.getCouponIdData()!!
                        bean.cashNum = cashNum
                        TheiaStorage.setCouponIdData(bean)
                        adapter.notifyDataSetChanged()
                    } else {
                        ToastUtil.showToast(result.msg)
                    }
                } else {
                    ToastUtil.showToast("加载失败")
                    dismiss()
                }
            }
        })
    }

    /**
     * Sets the label and the selected flag by comparing a cash id with initialId. With initialId
     * 12, choosing 12 gives true; deselecting to 0 gives false unless initialId is also 0.
     */
    private fun showSelectText(i: Int) {
        if (initialId == i) {
            findViewById<TextView>(R.id.tv_select).text = "已选择"
            selected = true
        } else {
            findViewById<TextView>(R.id.tv_select).text = "此选择非"
            selected = false
        }
    }

    /**
     * The two lists match only if their sizes are equal and no selected entry shares a mold with
     * an initial entry of a different id. Example: initial (5, A) and (8, B) against selected (5,
     * A) and (9, B) have equal sizes, but mold B differs, so the result is false.
     */
    private fun checkAllSelected(selectIds: ArrayList<CouponId>) {
        if (initialCouponIds!!.size != selectIds.size) {
            findViewById<TextView>(R.id.tv_select).text = "此选择非"
            allSelected = false
        } else {
            var count = true
            for (select in selectIds) {
                for (initial in initialCouponIds!!) {
                    if (select.mold == initial.mold) {
                        if (select.id != initial.id) {
                            count = false
                            // The break leaves only the inner loop; once count is false, the outer
                            // loop cannot set it back.
                            break
                        }
                    }
                }
            }
            if (count) {
                findViewById<TextView>(R.id.tv_select).text = "已选择"
                allSelected = true
            } else {
                findViewById<TextView>(R.id.tv_select).text = "此选择非"
                allSelected = false
            }
        }
    }

    /**
     * Calls super.show because this class's show() starts loading instead, so calling show() here
     * would request the data again. It then reports the dialog display to VdsAgent.
     */
    private fun showWithTracking() {
        super.show()
        VdsAgent.showDialog(this)
    }

    /**
     * Receives the type, the chosen coupon ids (empty for cash), whether the coupons match the
     * initial ones, the chosen cash id (0 for coupons), and whether the cash choice matches
     * initialId.
     */
    interface CouponSelectCallBack {
        fun onConfirm(
            couponType: Int,
            couponIds: ArrayList<Int>?,
            allSelected: Boolean,
            selectedId: Int,
            selected: Boolean
        )
    }
}
