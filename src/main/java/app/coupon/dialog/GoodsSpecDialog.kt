/*
 * Shows a bottom sheet where the user picks one value for each product attribute, then adds the
 * item to the cart, buys it, or passes the choice back for customization. show() splits selectMap
 * into shape, ring size and attribute codes, then requests the product's attribute map. The dialog
 * itself only appears after that request succeeds; the response fills the price row and builds the
 * flat header/option list that the grid adapter displays. Each accepted tap rewrites selectMap,
 * recomputes the codes and calls loadSku to refresh the image, price and skuId. The confirm button
 * checks that every attribute group has a selection and then acts according to mode.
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
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DiamondDialogBean
import com.welvario.app.bean.MySection
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.SelectBean
import com.welvario.app.bean.SkuList
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.ui.adapter.GeneralAdapter
import app.network.ApiClient
import app.network.ResultObserver
import app.util.ScreenUtils
import app.util.ToastUtil
import app.util.TheiaStorage
import app.util.formatDecimal
import app.util.trackGrowingEventWithJson
import com.welvario.app.ui.fragment.mine.GlideImageLoader
import com.lxj.xpopup.XPopup
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal
import org.json.JSONObject
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * type and mode choose which rows and button text are shown. selectMap maps attribute header codes
 * to chosen value codes. It is the caller's own HashMap and is changed in place by item taps, so
 * the caller sees every change.
 */
class GoodsSpecDialog(mContext: Context, private var type: Int, private var prodId: Int, private var mode: Int, private var selectMap: HashMap<String, String>) :
    Dialog(mContext, R.style.DialogNoPaddingTheme) {

    /**
     * Assigned in initViews, which runs from onCreate, so it only exists after the first real
     * show.
     */
    private lateinit var adapter: GeneralAdapter
    /**
     * Assigned in show(); the context must be a BaseActivity or the cast fails. loadSku and the
     * request callbacks use it for the loading indicator, so they depend on show() having run.
     */
    private lateinit var activity: BaseActivity<*>
    private var context: Context? = mContext
    /**
     * The attribute-map response from loadDiamondDetail. submitSelection stores it or hands it on.
     */
    private var diamondBean: DiamondDialogBean? = null
    private var allowSelect: Boolean = true
    /**
     * Zero means no SKU has been resolved yet. buy() treats 0 as a failed load and retries instead
     * of buying.
     */
    private var skuId: Int = 0
    private var skuList: SkuList? = null
    /**
     * ringSize, shapeCode and skuCode come from selectMap entries whose keys contain "RingSize",
     * "DiamondsShape" and "Material". skuName is the display value of the chosen Material option.
     */
    private var ringSize = ""
    private var shapeCode = ""
    private var skuCode = ""
    private var picUrl = ""
    private var skuName = ""

    /**
     * Flat list in display order: a header entry holds the attribute name as a String, and an
     * option entry holds a SelectBean. The adapter reads this same list, so changes appear after
     * notifyDataSetChanged.
     */
    private val sections = arrayListOf<MySection>()

    /**
     * All four callbacks are lateinit and must be set before the path that calls them runs.
     * skuCallBack is called after every successful loadSku, joinShopListener from addToCart,
     * buyCallBack from buy, and customCallBack from submitSelection.
     */
    private lateinit var buyCallBack: OnBuyCallBack
    private lateinit var joinShopListener: OnJoinShopClickListener
    private lateinit var skuCallBack: OnSkuCallBack
    private lateinit var customCallBack: OnCustomCallBack

    /**
     * 为 false 时不能选择钻石形状
     */
    fun isAllowSelect(): Boolean = allowSelect

    /**
     * When false, taps on options whose header code contains "DiamondsShape" are ignored; a shape
     * that is already selected stays as it is.
     */
    fun setAllowSelect(allowSelect: Boolean) {
        this.allowSelect = allowSelect
    }


    /**
     * Values of selectMap other than the shape and ring-size entries, rebuilt in show() and after
     * each accepted tap. They are sent as the attribute filter in both requests.
     */
    private var attrValueCodes = arrayListOf<String>()

    /**
     * Each setter returns the dialog so calls can be chained before show().
     */
    fun setOnBuyCallBack(onCallBack: OnBuyCallBack): GoodsSpecDialog {
        this.buyCallBack = onCallBack
        return this
    }

    fun setOnSkuCallBack(onCallBack: OnSkuCallBack): GoodsSpecDialog {
        this.skuCallBack = onCallBack
        return this
    }

    fun setOnJoinShopClickListener(onJoinShopClickListener: OnJoinShopClickListener): GoodsSpecDialog {
        this.joinShopListener = onJoinShopClickListener
        return this
    }

    fun setOnCustomCallBack(onCustomCallBack: OnCustomCallBack): GoodsSpecDialog {
        this.customCallBack = onCustomCallBack
        return this
    }

    /**
     * Dialog calls onCreate on the first super.show(), which here happens inside the detail
     * request's success path, so the views are inflated only at that point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutInflater.from(context).inflate(R.layout.general_goods_dialog, null))
        initViews()
        setWindowLayout()
    }

    /**
     * Replaces the normal show: it first parses selectMap, then shows only after loadDiamondDetail
     * succeeds. For example, {DiamondsShape=S1, RingSize=12, Material=M2, Color=C3} gives
     * shapeCode S1, ringSize 12, skuCode M2 and attrValueCodes [M2, C3], in HashMap iteration
     * order. Keys are matched with contains, not equality. An empty map keeps the previous codes.
     */
    override fun show() {
        activity = this.context as BaseActivity<*>
        activity.showLoadingDialog()
        if (selectMap.size > 0) {    //初始化
            attrValueCodes.clear()
            selectMap.entries.forEach {
                if (it.key != null) {
                    if (it.key.contains("DiamondsShape")) {
                        this.shapeCode = it.value
                    } else if (it.key.contains("RingSize")) {
                        this.ringSize = it.value
                    } else {
                        if (it.key.contains("Material")) {  //钻石形状和戒大小不参与sku查询
                            skuCode = it.value
                        }
                        attrValueCodes.add(it.value)
                    }
                }
            }
        }
        loadDiamondDetail()
    }

    /**
     * Calls the base Dialog.show directly, so the overridden show() is not re-entered and does not
     * start a new request.
     */
    private fun showDialog() {
        super.show()
    }

    /**
     * Full screen width, 70% of screen height, anchored to the bottom. For example, a 2340 px tall
     * screen gives a 1638 px high dialog.
     */
    private fun setWindowLayout() {
        window?.setWindowAnimations(R.style.DialogAnim)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val layoutParams = window?.attributes
        if (layoutParams != null) {
            layoutParams.width = ScreenUtils.getScreenWidth(context)
            layoutParams.height = (ScreenUtils.getScreenHeight(context) * 0.7f).toInt()
            layoutParams.gravity = Gravity.BOTTOM
            window?.attributes = layoutParams
        }
    }

    /**
     * There are four outcomes. A success code with data shows and fills the dialog. A success code
     * with null data only shows the message, so the dialog never appears. Any other code, or a
     * network failure, shows a toast and dismisses.
     */
    private fun loadDiamondDetail() {
        val params = HashMap<String, Any>()
        params["prodId"] = prodId
        params["shape"] = shapeCode
        params["attrValueCodeList"] = attrValueCodes

        ApiClient.service.queryProdAttrMapByProdId(RequestBean(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultObserver<BaseResultData<DiamondDialogBean>>() {
                override fun onSuccess(responseData: BaseResultData<DiamondDialogBean>) {
                    activity.dismissLoadingDialog()
                    if (responseData.code == "00000") {
                        if (responseData.data != null) {
                            // Must come before the findViewById calls below, because the content
                            // view is only set by onCreate during this first real show.
                            showDialog()
                            diamondBean = responseData.data

                            skuList = diamondBean?.skuFrontResponse
                            picUrl = diamondBean?.skuFrontResponse?.frontImg!!
                            Glide.with(context!!).load(picUrl).into(findViewById<ImageView>(R.id.iv_img))

                            skuList = diamondBean?.skuFrontResponse
                            skuList?.let {
                                skuId = it.id
                            }

                            (context as BaseActivity<*>).dismissLoadingDialog()

                            val skuData = responseData.data?.skuFrontResponse
                            // The original price is formatted through BigDecimal from its string
                            // form. The coupon row is shown only when the coupon price differs,
                            // for example original 1999 and coupon 1799.
                            findViewById<TextView>(R.id.tv_price).text = formatDecimal(BigDecimal(skuData?.originPrice.toString()))
                            if (skuData?.originPrice != skuData?.couponPrice) {
                                findViewById<TextView>(R.id.tv_coupon_price).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_coupon_price).text = "券后价¥${formatDecimal(BigDecimal(skuData?.couponPrice.toString()))}"
                            } else {
                                findViewById<TextView>(R.id.tv_coupon_price).visibility = View.GONE
                            }

                            // Rebuilt from scratch each time: one header per attribute followed by
                            // its options. Each option is tagged with its group's name and code so
                            // that taps and validation can find its group. An option is marked
                            // selected if its code appears anywhere among selectMap's values.
                            sections.clear()
                            if (diamondBean!!.attrItemDetail != null) {
                                var select = ""
                                diamondBean!!.attrItemDetail!!.forEach {
                                    sections.add(MySection(true, it.attrName))
                                    it.attrValueList?.forEach { bean ->
                                        bean.headerValue = it.attrName
                                        bean.headerCode = it.attrCode
                                        if (selectMap.containsValue(bean.code)) {
                                            bean.select = true
                                            if (bean.headerCode.contains("Material")) {
                                                skuName = bean.value
                                            }
                                            select += bean.value + "；"
                                        } else
                                            bean.select = false
                                        sections.add(MySection(false, bean))
                                    }
                                }
                                adapter.notifyDataSetChanged()

                                // Joins the selected values with "；" and drops the final
                                // separator, so "A；B；" becomes "已选 A；B".
                                if (select != "")
                                    findViewById<TextView>(R.id.tv_select).text = "已选 " + select.substring(0, select.length - 1)
                            }
                        } else {
                            ToastUtil.instance.showToast(responseData.msg)
                        }
                    } else {
                        ToastUtil.instance.showToast("加载失败")
                        dismiss()
                    }
                }

                override fun onFailure(e: Throwable?, errorMsg: Boolean) {
                    activity.dismissLoadingDialog()
                    ToastUtil.instance.showToast("加载失败，请检查网络")
                    dismiss()
                }
            })
    }

    /**
     * Sets visibility from type and mode before the adapter is attached. The Glide load just
     * before the adapter setup uses whatever picUrl holds at that moment, because the detail
     * response assigns picUrl only after showDialog has triggered this method.
     */
    private fun initViews() {
        when (type) {
            4097 -> {
                findViewById<RecyclerView>(R.id.select_recycler).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.count_layout).visibility = View.GONE
            }
            4098, 4099 -> {
                findViewById<LinearLayout>(R.id.individuation_custom_layout).visibility = View.INVISIBLE
                findViewById<RelativeLayout>(R.id.count_layout).visibility = View.VISIBLE
            }
        }

        // 个性
        if (mode == 2) {
            // Mode 2 shows the custom row with its normal option preselected; every other mode
            // hides it.
            findViewById<LinearLayout>(R.id.custom_layout)!!.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.normal_custom_layout)!!.isSelected = true
        } else {
            findViewById<LinearLayout>(R.id.custom_layout)!!.visibility = View.GONE
        }
        // 数量选择
        findViewById<RelativeLayout>(R.id.count_layout)!!.visibility =
            if (type == 4097 || mode == 2 || mode == 4 || mode == 5) View.GONE else View.VISIBLE
        // After the two visibility rules above, the count row ends up hidden when type is 4097 or
        // mode is 2, 4 or 5. A mode outside 1 to 5 leaves the button text empty, and the click
        // handler then does nothing.
        when (mode) {
            1 -> findViewById<TextView>(R.id.tv_enter)!!.text = "加入购物车"
            3 -> findViewById<TextView>(R.id.tv_enter)!!.text = "立即购买"
            2 -> {
                findViewById<TextView>(R.id.tv_enter).text = "加入定制"
                findViewById<RelativeLayout>(R.id.count_layout).visibility = View.GONE
            }
            4, 5 -> {
                findViewById<TextView>(R.id.tv_enter).text = "确定"
                findViewById<RelativeLayout>(R.id.count_layout).visibility = View.GONE
            }
            else -> findViewById<TextView>(R.id.tv_enter).text = ""
        }

        //图片
        Glide.with(context!!).load(picUrl).into(findViewById<ImageView>(R.id.iv_img))

        // Four options per grid row.
        findViewById<RecyclerView>(R.id.select_recycler).layoutManager = GridLayoutManager(getContext(), 4)
        adapter = GeneralAdapter(R.layout.item_diamond_dialog, R.layout.item_select, sections)
        findViewById<RecyclerView>(R.id.select_recycler).adapter = adapter
        // Taps on headers are ignored. Taps on an option are ignored if its code is already a
        // selected value, or if it is a shape option while selection is disallowed. Otherwise the
        // option replaces its group's previous choice, and the SKU is reloaded.
        adapter.setOnItemClickListener { adapter, view, position ->
            if (!sections[position].isHeader) {
                val data = sections[position].`object` as SelectBean
                if (selectMap.containsValue(data.code)) {
                    return@setOnItemClickListener
                }

                //不允许时不能选择钻石形状
                if (!isAllowSelect() && data.headerCode.contains("DiamondsShape")) {
                    return@setOnItemClickListener
                }

                // Only one option per header code may be selected, so every option in the same
                // group is cleared before the tapped one is marked. The put below overwrites that
                // group's entry in selectMap.
                if (selectMap.containsKey(data.headerCode)) {
                    sections.forEach {
                        if (!it.isHeader) {
                            val bean = it.`object` as SelectBean
                            if (bean.headerCode == data.headerCode) {
                                bean.select = false
                            }
                        }
                    }
                }

                if (data.headerCode.contains("Material")) {
                    skuName = data.value
                }

                selectMap[data.headerCode] = data.code
                data.select = true
                this.adapter.notifyDataSetChanged()

                // Rebuilds the summary from the select flags of all options, in section order.
                var select = ""
                sections.forEach {
                    if (!it.isHeader) {
                        val bean = it.`object` as SelectBean
                        if (bean.select) {
                            select += bean.value + "；"
                        }
                    }
                }
                if (select != "")
                    findViewById<TextView>(R.id.tv_select).text = "已选 " + select.substring(0, select.length - 1)

                //检索砖石
                if (selectMap.isNotEmpty()) {    //初始化
                    // Same split as in show(). Shape and ring size are kept apart from
                    // attrValueCodes, and the Material value also becomes skuCode.
                    attrValueCodes.clear()
                    selectMap.entries.forEach {
                        it.key?.let { key ->
                            if (it.key.contains("DiamondsShape")) {
                                this.shapeCode = it.value
                            } else if (it.key.contains("RingSize")) {
                                this.ringSize = it.value
                            } else {
                                if (it.key.contains("Material")) {  //钻石形状和戒大小不参与sku查询
                                    skuCode = it.value
                                }
                                attrValueCodes.add(it.value)
                            }
                        }
                    }
                }
                // Runs for every accepted tap, including shape and ring-size changes. Shape is
                // sent separately; ring size is not sent.
                loadSku()
            }
        }

        //加入购物车/立即购买
        findViewById<TextView>(R.id.tv_enter).setOnClickListener(object : NoDoubleClickListener() {
            // Validation runs before the mode switch. Modes 2, 4 and 5 validate a second time
            // inside submitSelection.
            override fun onNoDoubleClick(v: View?) {
                if (!checkSelectionValid()) {
                    return
                }

                when (mode) {
                    1 -> addToCart()
                    3 -> buy()
                    4, 5 -> {
                        submitSelection()
                    }
                    2 -> {
                        submitSelection()
                    }
                }
            }
        })

        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            dismiss()
        }

        // Opens a full-screen viewer of the current picUrl with the save button hidden.
        findViewById<ImageView>(R.id.iv_show).setOnClickListener {
            XPopup.Builder(context)
                .asImageViewer(null, 1, listOf<Any>(picUrl), null, GlideImageLoader())
                .isShowSaveButton(false)
                .show()
        }

        // Never goes below 1. Going from 2 to 1 switches the minus icon to its disabled image; at
        // 1 nothing changes.
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            val count = findViewById<TextView>(R.id.tv_count).text.toString().toInt()
            if (count >= 2) {
                findViewById<TextView>(R.id.tv_count).text = (count - 1).toString()
                if (count == 2) findViewById<ImageView>(R.id.iv_delete).setImageResource(R.mipmap.num_unsub)
            }
        }

        // count is the proposed new value. A totalStock of -1 allows any count; otherwise the
        // limit is totalStock minus soldStock. For example, with 10 total and 8 sold, 2 is
        // accepted and 3 gets the stock toast. With no SKU loaded, every press gets the toast.
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            val count = findViewById<TextView>(R.id.tv_count).text.toString().toInt() + 1
            if (count == 2) findViewById<ImageView>(R.id.iv_delete).setImageResource(R.mipmap.num_sub)
            skuList?.let {
                if (it.totalStock == -1) {   //无限库存
                    findViewById<TextView>(R.id.tv_count).text = count.toString()
                    return@setOnClickListener
                }
                if (count <= it.totalStock - it.soldStock) {
                    findViewById<TextView>(R.id.tv_count).text = count.toString()
                    return@setOnClickListener
                }
            }
            ToastUtil.instance.showToast("超出库存上限啦~")
        }
    }

    /**
     * Each header name starts as unselected and becomes selected when any option whose headerValue
     * matches it is selected. The first missing group found is reported; HashMap order, not
     * display order, decides which one that is. An empty section list passes.
     */
    private fun checkSelectionValid(): Boolean {
        var flag = true
        val headerMap = hashMapOf<String, Boolean>()

        sections.forEach {
            if (it.isHeader)
                headerMap[it.`object` as String] = false
        }
        sections.forEach {
            if (!it.isHeader) {
                var obj = it.`object` as SelectBean
                if (obj.select) headerMap[obj.headerValue] = true
            }
        }
        headerMap.forEach {
            if (!it.value) {
                flag = false
                ToastUtil.instance.showToast("请选择${it.key}")
                return flag
            }
        }

        return flag
    }

    /**
     * Needs a valid selection and a loaded SKU. Modes 4 and 2 store the SKU, the detail and a
     * "ringSize-shapeCode-skuCode" string such as "12-S1-M2". Mode 4 posts a normal event; mode 2
     * posts a sticky one, which EventBus keeps for subscribers that register later. The callback
     * receives 2, 1 or 3 respectively.
     */
    private fun submitSelection() {
        if (!checkSelectionValid()) {
            return
        }
        if (skuList == null) {
            return
        }
        when (mode) {
            4 -> {
                TheiaStorage.setPatternSkuData(skuList)
                TheiaStorage.setPatternData(diamondBean)
                TheiaStorage.setShapeData("$ringSize-$shapeCode-$skuCode")
                EventBus.getDefault().post("戒托下一步")
                customCallBack.onCustomResult(2)
            }

            2 -> {
                TheiaStorage.setPatternSkuData(skuList)
                TheiaStorage.setPatternData(diamondBean)
                TheiaStorage.setShapeData("$ringSize-$shapeCode-$skuCode")
                EventBus.getDefault().postSticky("戒托下一步")
                customCallBack.onCustomResult(1)
            }

            5 -> {
                // Fields are written only if stored data already exists, but the callback and
                // dismiss below run either way.
                TheiaStorage.getIntellectData()?.let {
                    it.patternInfo = diamondBean!!
                    it.ringSize = ringSize
                    it.skuName = skuName
                    it.skuCode = skuCode
                    it.shapeCode = shapeCode
                    it.skuList = skuList
                    it.picUrl = picUrl
                    TheiaStorage.setIntellectData(it)
                }
                customCallBack.onCustomResult(3)
            }
        }
        dismiss()
    }

    /**
     * 添加到购物车
     */
    private fun addToCart() {
        // prodType is 2 when type is 4097 and 1 otherwise. On success the dialog closes and the
        // tracking event is sent. joinShopListener is called only when the returned number is
        // above 0. A failure leaves the dialog open.
        val params = HashMap<String, Any>()
        params["count"] = findViewById<TextView>(R.id.tv_count).text.toString().toInt()
        params["prodType"] = if (type == 4097) 2 else 1
        params["prodId"] = prodId
        params["ringSize"] = ringSize
        params["shape"] = shapeCode
        params["skuId"] = skuId

        ApiClient.service.addToShoppingCart(RequestBean(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultObserver<BaseResultData<Int>>() {
                override fun onSuccess(responseData: BaseResultData<Int>) {
                    if (responseData.code == "00000") {
                        dismiss()
                        ToastUtil.instance.showToast("加入成功")

                        responseData.data?.let {
                            if (it > 0) {
                                joinShopListener.onJoinShopClick(it)
                            }
                        }

                        trackGrowingEventWithJson("Join_Shop_Cart",
                            JSONObject().apply {
                                put("prodId", prodId.toString())
                            })
                    } else {
                        ToastUtil.instance.showToast(responseData.msg)
                    }
                }

                override fun onFailure(e: Throwable?, errorMsg: Boolean) {
                    ToastUtil.instance.showToast("加载失败，请检查网络")
                }
            })
    }

    /**
     * Resolves the SKU for the current attribute codes and shape. On success it replaces the
     * image, skuId, skuList and price, then passes the SKU and the live selectMap to skuCallBack.
     * An error code or a failure leaves the previous SKU in place.
     */
    private fun loadSku() {
        activity.showLoadingDialog()
        attrValueCodes?.let { attrValues ->
            val params = HashMap<String, Any>()
            params["prodId"] = prodId
            params["attrs"] = attrValues
            params["shape"] = shapeCode
            ApiClient.service.querySkuByProdAndAttr(RequestBean(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<SkuList>>() {
                    override fun onSuccess(responseData: BaseResultData<SkuList>) {
                        activity.dismissLoadingDialog()
                        if (responseData.code == "00000") {
                            responseData.data?.let {
                                picUrl = it.frontImg
                                Glide.with(context!!).load(picUrl).into(findViewById<ImageView>(R.id.iv_img))

                                skuId = it.id
                                skuList = it
                                findViewById<TextView>(R.id.tv_price).text = formatDecimal(BigDecimal(it.originPrice.toString()))
                                if (it.originPrice != it.couponPrice) {
                                    findViewById<TextView>(R.id.tv_coupon_price).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tv_coupon_price).text = "券后价¥${formatDecimal(BigDecimal(it.couponPrice.toString()))}"
                                } else
                                    findViewById<TextView>(R.id.tv_coupon_price).visibility = View.GONE
                                skuCallBack.onSkuSelected(it, selectMap)
                            }
                        } else {
                            ToastUtil.instance.showToast(responseData.msg)
                        }
                    }

                    override fun onFailure(e: Throwable?, errorMsg: Boolean) {
                        e?.printStackTrace()
                        activity.dismissLoadingDialog()
                        ToastUtil.instance.showToast("加载失败，请检查网络")
                    }
                })
        }
    }

    /**
     * 选择购买
     */
    private fun buy() {
        // With no SKU resolved yet, this starts a new lookup and asks the user to retry instead of
        // buying.
        if (skuId == 0) {  //加载失败可重试
            loadSku()
            ToastUtil.instance.showToast("加载失败，请稍后重试")
            return
        }
        val skuIds = arrayListOf<Int>()
        skuIds.add(skuId)
        // A single-item purchase: the SKU id alone in the list, plus the current count and ring
        // size.
        buyCallBack.onBuy(skuId, skuIds, findViewById<TextView>(R.id.tv_count).text.toString().toInt(), ringSize)
        dismiss()
    }

    interface OnSkuCallBack {
        fun onSkuSelected(data: SkuList, select: HashMap<String, String>)
    }

    interface OnBuyCallBack {
        fun onBuy(skuId: Int, skuIds: ArrayList<Int>, count: Int, ringSize: String)
    }

    interface OnJoinShopClickListener {
        fun onJoinShopClick(count: Int)
    }

    interface OnCustomCallBack {
        /**
         * mode here is the result code set by submitSelection: 1 from dialog mode 2, 2 from mode
         * 4, and 3 from mode 5.
         */
        fun onCustomResult(mode: Int)
    }
}
