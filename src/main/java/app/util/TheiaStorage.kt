/*
 * Persists app settings, session data and cached screen state on the device in the MMKV instance
 * with ID "theia". Flags and short values are stored as MMKV booleans, strings and longs. Bean
 * objects are serialized to JSON with Gson on write and parsed back on read. Most object setters
 * store an empty string for null, and the getters treat an empty or missing string as "no value",
 * returning either null or a freshly built default bean. MMKV has to be initialized before any of
 * these calls.
 */
package app.util

import android.text.TextUtils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.welvario.app.bean.CouponSelectIdBean
import com.welvario.app.bean.DIYBean
import com.welvario.app.bean.DiamondColoredSearchBean
import com.welvario.app.bean.DiamondDialogBean
import com.welvario.app.bean.DiamondParamBean
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FirstRegisterBean
import com.welvario.app.bean.IndividuationImageBean
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.bean.LoginInfoBean
import com.welvario.app.bean.OrderBean
import com.welvario.app.bean.OrderSubList
import com.welvario.app.bean.SkuList
import com.welvario.app.bean.UserInfoBean
import java.util.ArrayList

/**
 * Every accessor looks up the instance by ID on each call instead of holding a reference. Keys are
 * string literals repeated in each setter/getter pair, so changing the spelling on one side makes
 * the other side read the default.
 */
object TheiaStorage {

    /**
     * An unset key reads false, so after removeRegisterNew this returns false, the same as after
     * setRegisterNew(false).
     */
    fun isRegisterNew(): Boolean {
        return MMKV.mmkvWithID("theia").decodeBool("RegisterNew", false)
    }

    fun removeRegisterNew() {
        MMKV.mmkvWithID("theia").remove("RegisterNew")
    }

    fun setRegisterNew(data: Boolean) {
        MMKV.mmkvWithID("theia").encode("RegisterNew", data)
    }

    /**
     * Defaults to true, so the first read before any write returns true.
     */
    fun isSearchSplash(): Boolean {
        return MMKV.mmkvWithID("theia").decodeBool("search_splash", true)
    }

    fun setSearchSplash(data: Boolean) {
        MMKV.mmkvWithID("theia").encode("search_splash", data)
    }

    fun isShowFloat(): Boolean {
        return MMKV.mmkvWithID("theia").decodeBool("showFloat", true)
    }

    /**
     * Returns MMKV's result for the write rather than the stored flag.
     */
    fun setShowFloat(data: Boolean): Boolean {
        return MMKV.mmkvWithID("theia").encode("showFloat", data)
    }

    /**
     * decodeString gives null for a missing key, and TextUtils.isEmpty treats null and "" alike,
     * so both yield a new empty list. Gson parses into a raw ArrayList and the cast to
     * ArrayList<String> is unchecked, so element types are not verified here.
     */
    fun getSearchHistory(): ArrayList<String> {
        val history = MMKV.mmkvWithID("theia").decodeString("search_history")
        return if (TextUtils.isEmpty(history)) {
            arrayListOf()
        } else {
            Gson().fromJson(history, ArrayList::class.java) as ArrayList<String>
        }
    }

    /**
     * A value already in the list is left where it is; only new values go to the front. For
     * example, with ["a","b"] stored, adding "b" keeps ["a","b"] and adding "c" gives
     * ["c","a","b"].
     */
    fun addSearchHistory(value: String) {
        val arrayList = getSearchHistory()
        if (arrayList.indexOf(value) < 0) {
            arrayList.add(0, value)
        }
        // 最多保留10条，超出时去掉最后一条
        if (arrayList.size > 10) {
            arrayList.removeAt(arrayList.size - 1)
        }
        // The whole list is rewritten as one JSON string on every add.
        setSearchHistory(arrayList)
    }

    fun setSearchHistory(value: ArrayList<String>) {
        // An empty list is written as "[]", which is not empty text, so getSearchHistory parses it
        // and returns an empty list rather than taking the missing-key path.
        if (value.size == 0) {
            MMKV.mmkvWithID("theia").encode("search_history", "[]")
        } else {
            MMKV.mmkvWithID("theia").encode("search_history", Gson().toJson(value))
        }
    }

    fun clearSearchHistory() {
        // Removes the key entirely; the next getSearchHistory call then returns an empty list
        // through the null path.
        MMKV.mmkvWithID("theia").removeValueForKey("search_history")
    }

    /**
     * 是否是第一次
     */
    fun isFirst(): Boolean {
        // Reads true until setFirst(false) is stored.
        return MMKV.mmkvWithID("theia").decodeBool("first", true)
    }

    fun setFirst(data: Boolean): Boolean {
        return MMKV.mmkvWithID("theia").encode("first", data)
    }

    fun isShowQuestion(): Boolean {
        // Unlike most flags here, this one defaults to false.
        return MMKV.mmkvWithID("theia").decodeBool("showQuestion", false)
    }

    fun setShowQuestion(data: Boolean): Boolean {
        return MMKV.mmkvWithID("theia").encode("showQuestion", data)
    }

    /**
     * 是否是第一次权限申请
     */
    fun isFirstPermissions(): Boolean {
        // Defaults to true, so it reads as "first request" until a false is stored.
        return MMKV.mmkvWithID("theia").decodeBool("firstPermissions", true)
    }

    fun setFirstPermissions(data: Boolean): Boolean {
        return MMKV.mmkvWithID("theia").encode("firstPermissions", data)
    }

    fun setToken(token: String) {
        // Only a fixed message is logged; the token value itself is not passed to the logger.
        AppLogger.logError("token updated")
        MMKV.mmkvWithID("theia").encode("token", token)
    }

    fun setUser(user: UserInfoBean?) {
        if (user == null) {
            // Null is stored as "", which getUser reads back as null.
            MMKV.mmkvWithID("theia").encode("user", "")
        } else {
            MMKV.mmkvWithID("theia").encode("user", Gson().toJson(user))
        }
    }

    /**
     * Returns null when the key is missing or holds "".
     */
    fun getUser(): UserInfoBean? {
        val userString = MMKV.mmkvWithID("theia").decodeString("user")
        return if (TextUtils.isEmpty(userString)) {
            null
        } else {
            Gson().fromJson(userString, UserInfoBean::class.java)
        }
    }

    fun setShapeData(value: String) {
        MMKV.mmkvWithID("theia").encode("shapeData", value)
    }

    fun getShapeData(): String {
        // Stored as raw text with no JSON step; an unset key reads as "".
        return MMKV.mmkvWithID("theia").decodeString("shapeData", "")
    }

    fun getToken(): String {
        // An unset token reads as "", so callers cannot tell a missing token from an empty one.
        return MMKV.mmkvWithID("theia").decodeString("token", "")
    }

    /**
     * Null is stored as "" so that getPatternData returns null.
     */
    fun setPatternData(bean: DiamondDialogBean?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("patternData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("patternData", Gson().toJson(bean))
        }
    }

    fun getPatternData(): DiamondDialogBean? {
        val data = MMKV.mmkvWithID("theia").decodeString("patternData")
        return if (TextUtils.isEmpty(data)) {
            null
        } else {
            Gson().fromJson(data, DiamondDialogBean::class.java)
        }
    }

    /**
     * Same empty-string-for-null convention as the other bean setters; getPatternSkuData reads ""
     * back as null.
     */
    fun setPatternSkuData(bean: SkuList?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("patternSkuData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("patternSkuData", Gson().toJson(bean))
        }
    }

    fun getPatternSkuData(): SkuList? {
        val data = MMKV.mmkvWithID("theia").decodeString("patternSkuData")
        return if (TextUtils.isEmpty(data)) {
            null
        } else {
            Gson().fromJson(data, SkuList::class.java)
        }
    }

    fun setChannelEnter(data: Boolean): Boolean {
        return MMKV.mmkvWithID("theia").encode("channelEnter", data)
    }

    /**
     * 获取渠道入口
     */
    fun isChannelEnter(): Boolean {
        // Defaults to false until setChannelEnter stores a value.
        return MMKV.mmkvWithID("theia").decodeBool("channelEnter", false)
    }

    fun setDIYData(data: DIYBean?) {
        if (data == null) {
            MMKV.mmkvWithID("theia").encode("DIYData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("DIYData", Gson().toJson(data))
        }
    }

    /**
     * Unlike most bean getters, an empty or missing value returns a new default DIYBean instead of
     * null. After setDIYData(null), this therefore yields a fresh bean, not null.
     */
    fun getDIYData(): DIYBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("DIYData")
        return if (TextUtils.isEmpty(result)) {
            DIYBean()
        } else {
            Gson().fromJson(result, DIYBean::class.java)
        }
    }

    fun setIntellectData(data: IntellectDataBean?) {
        if (data == null) {
            MMKV.mmkvWithID("theia").encode("intellectData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("intellectData", Gson().toJson(data))
        }
    }

    /**
     * An empty or missing value returns null.
     */
    fun getIntellectData(): IntellectDataBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("intellectData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, IntellectDataBean::class.java)
        }
    }

    fun setFilterData(data: FilterDataBean?) {
        if (data == null) {
            MMKV.mmkvWithID("theia").encode("filterData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("filterData", Gson().toJson(data))
        }
    }

    /**
     * The return type is non-null. Empty or missing data gives a default FilterDataBean, so
     * setFilterData(null) followed by a read yields a blank bean.
     */
    fun getFilterData(): FilterDataBean {
        val result = MMKV.mmkvWithID("theia").decodeString("filterData")
        return if (TextUtils.isEmpty(result)) {
            FilterDataBean()
        } else {
            Gson().fromJson(result, FilterDataBean::class.java)
        }
    }

    fun setImageData(data: IndividuationImageBean?) {
        if (data == null) {
            MMKV.mmkvWithID("theia").encode("imageData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("imageData", Gson().toJson(data))
        }
    }

    /**
     * Like getDIYData, this falls back to a new default bean when nothing is stored, even though
     * the declared type allows null.
     */
    fun getImageData(): IndividuationImageBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("imageData")
        return if (TextUtils.isEmpty(result)) {
            IndividuationImageBean()
        } else {
            Gson().fromJson(result, IndividuationImageBean::class.java)
        }
    }

    fun setLoginInfo(data: LoginInfoBean?) {
        if (data == null) {
            MMKV.mmkvWithID("theia").encode("loginInfo", "")
        } else {
            MMKV.mmkvWithID("theia").encode("loginInfo", Gson().toJson(data))
        }
    }

    /**
     * Returns null for missing or empty data, so callers must handle null.
     */
    fun getLoginInfo(): LoginInfoBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("loginInfo")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, LoginInfoBean::class.java)
        }
    }

    fun setOrderBean(bean: OrderBean?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("orderBeanData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("orderBeanData", Gson().toJson(bean))
        }
    }

    /**
     * Null when nothing is stored; otherwise a bean parsed from the JSON saved by setOrderBean.
     */
    fun getOrderBean(): OrderBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("orderBeanData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, OrderBean::class.java)
        }
    }

    fun setOrderSubList(data: OrderSubList?) {
        if (data == null) {
            MMKV.mmkvWithID("theia").encode("orderSubListData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("orderSubListData", Gson().toJson(data))
        }
    }

    /**
     * Returns null when the stored string is empty or the key is absent.
     */
    fun getOrderSubList(): OrderSubList? {
        val result = MMKV.mmkvWithID("theia").decodeString("orderSubListData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, OrderSubList::class.java)
        }
    }

    fun setDiamondParamData(bean: DiamondParamBean?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("diamondParamData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("diamondParamData", Gson().toJson(bean))
        }
    }

    /**
     * Returns null until setDiamondParamData has stored a non-null bean.
     */
    fun getDiamondParamData(): DiamondParamBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("diamondParamData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, DiamondParamBean::class.java)
        }
    }

    fun setDiamondData(bean: DiamondSearchBean?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("diamondData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("diamondData", Gson().toJson(bean))
        }
    }

    /**
     * Reads the JSON written by setDiamondData; "" or a missing key gives null.
     */
    fun getDiamondData(): DiamondSearchBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("diamondData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, DiamondSearchBean::class.java)
        }
    }

    fun setDiamondColorData(bean: DiamondColoredSearchBean?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("diamondColorData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("diamondColorData", Gson().toJson(bean))
        }
    }

    /**
     * Null for a missing or emptied key, as with the other bean getters.
     */
    fun getDiamondColorData(): DiamondColoredSearchBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("diamondColorData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, DiamondColoredSearchBean::class.java)
        }
    }

    /**
     * 购物车
     */
    fun setCartFlag(value: String?) {
        // Null is stored as "", and getCartFlag also returns "" for an unset key, so null, "" and
        // unset all read the same. The other string flag setters below follow this pattern.
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("cartFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("cartFlag", value)
        }
    }

    /**
     * 钻石选择
     */
    fun setDiamondFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("diamondFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("diamondFlag", value)
        }
    }

    /**
     * 指圈
     */
    fun setRingFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("ringFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("ringFlag", value)
        }
    }

    /**
     * 配饰购物车
     */
    fun setAdornmentFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("adornmentFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("adornmentFlag", value)
        }
    }

    /**
     * 定制
     */
    fun setCustomizationFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("customizationFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("customizationFlag", value)
        }
    }

    /**
     * 成品有色钻戒
     */
    fun setColoredDiamondFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("coloredDiamondFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("coloredDiamondFlag", value)
        }
    }

    /**
     * 购物车
     */
    fun getCartFlag(): String {
        // Defaults to "", matching what setCartFlag stores for null.
        return MMKV.mmkvWithID("theia").decodeString("cartFlag", "")
    }

    /**
     * 钻石选择
     */
    fun getDiamondFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("diamondFlag", "")
    }

    /**
     * 指圈
     */
    fun getRingFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("ringFlag", "")
    }

    /**
     * 配饰购物车
     */
    fun getAdornmentFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("adornmentFlag", "")
    }

    /**
     * 定制
     */
    fun getCustomizationFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("customizationFlag", "")
    }

    /**
     * 成品有色钻戒
     */
    fun getColoredDiamondFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("coloredDiamondFlag", "")
    }

    /**
     * 展开状态
     */
    fun setExpanded(flag: Boolean) {
        MMKV.mmkvWithID("theia").encode("expanded", flag)
    }

    /**
     * 获取展开状态
     */
    fun isExpanded(): Boolean {
        // Defaults to false, so the first read before any setExpanded call is false.
        return MMKV.mmkvWithID("theia").decodeBool("expanded", false)
    }

    /**
     * 定制类型
     */
    fun setCustomizationType(data: String) {
        MMKV.mmkvWithID("theia").encode("customizationType", data)
    }

    /**
     * 定制类型
     */
    fun getCustomizationType(): String {
        // Unlike the flag getters, an unset key reads "1" rather than "".
        return MMKV.mmkvWithID("theia").decodeString("customizationType", "1")
    }

    /**
     * 钻石来源
     */
    fun getDiamondEntryType(): String {
        // An unset key reads "1", the same default used by getPatternEntryType.
        return MMKV.mmkvWithID("theia").decodeString("diamondEntryType", "1")
    }

    /**
     * 款式来源
     */
    fun getPatternEntryType(): String {
        return MMKV.mmkvWithID("theia").decodeString("patternEntryType", "1")
    }

    /**
     * 钻石来源
     */
    fun setDiamondEntryType(data: String) {
        // Stores the string as given. Unlike the nullable setters, this one takes a non-null
        // String, so there is no null branch.
        MMKV.mmkvWithID("theia").encode("diamondEntryType", data)
    }

    /**
     * 款式来源
     */
    fun setPatternEntryType(data: String) {
        MMKV.mmkvWithID("theia").encode("patternEntryType", data)
    }

    /**
     * 优惠券id
     */
    fun setCouponIdData(bean: CouponSelectIdBean?) {
        // Null is stored as "" so that getCouponIdData returns null.
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("couponIdData", "")
        } else {
            MMKV.mmkvWithID("theia").encode("couponIdData", Gson().toJson(bean))
        }
    }

    /**
     * Returns null when no coupon selection has been stored or it was cleared with null.
     */
    fun getCouponIdData(): CouponSelectIdBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("couponIdData")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, CouponSelectIdBean::class.java)
        }
    }

    /**
     * Serializes the bean to JSON. Null becomes "", which getFirstRegisterFlag reads as null.
     */
    fun setFirstRegisterFlag(bean: FirstRegisterBean?) {
        if (bean == null) {
            MMKV.mmkvWithID("theia").encode("firstRegisterFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("firstRegisterFlag", Gson().toJson(bean))
        }
    }

    fun getFirstRegisterFlag(): FirstRegisterBean? {
        val result = MMKV.mmkvWithID("theia").decodeString("firstRegisterFlag")
        return if (TextUtils.isEmpty(result)) {
            null
        } else {
            Gson().fromJson(result, FirstRegisterBean::class.java)
        }
    }

    /**
     * Same null-to-empty convention as the other string flags; getServiceFlag returns "" when
     * unset.
     */
    fun setServiceFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("serviceFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("serviceFlag", value)
        }
    }

    fun getServiceFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("serviceFlag", "")
    }

    /**
     * Null becomes "". Together with the "" default in getPatternFlag, a cleared flag and an unset
     * one cannot be told apart.
     */
    fun setPatternFlag(value: String?) {
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("patternFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("patternFlag", value)
        }
    }

    fun getPatternFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("patternFlag", "")
    }

    /**
     * 定制提交
     */
    fun setSubmitCustomizationFlag(value: String?) {
        // Null is written as "", matching the default returned by getSubmitCustomizationFlag.
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("submitCustomizationFlag", "")
        } else {
            MMKV.mmkvWithID("theia").encode("submitCustomizationFlag", value)
        }
    }

    /**
     * 定制提交
     */
    fun getSubmitCustomizationFlag(): String {
        return MMKV.mmkvWithID("theia").decodeString("submitCustomizationFlag", "")
    }

    /**
     * 浏览时间
     */
    fun setBrowseTimeFlag(value: Long?) {
        if (value == null) {
            // Null is stored as zero. Because getBrowseTimeFlag defaults to 0L, a cleared value
            // and an unset key read the same.
            MMKV.mmkvWithID("theia").encode("browseTimeFlag", 0)
        } else {
            MMKV.mmkvWithID("theia").encode("browseTimeFlag", value)
        }
    }

    /**
     * 浏览时间
     */
    fun getBrowseTimeFlag(): Long {
        // Returns 0L when nothing is stored.
        return MMKV.mmkvWithID("theia").decodeLong("browseTimeFlag", 0L)
    }

    /**
     * 环境
     */
    fun setEnvironment(value: String?) {
        // Null is stored as "", which getEnvironment also returns for an unset key.
        if (value == null) {
            MMKV.mmkvWithID("theia").encode("environment", "")
        } else {
            MMKV.mmkvWithID("theia").encode("environment", value)
        }
    }

    /**
     * 环境
     */
    fun getEnvironment(): String {
        return MMKV.mmkvWithID("theia").decodeString("environment", "")
    }

    /**
     * 渠道来源、问卷来源与各页筛选条件：HomeFragment 每次建视图时重置（暂无读取方）
     */
    fun setChannelSource(value: String?) {
        // The elvis operator turns null into "" in a single encode call, which has the same effect
        // as the if/else form used by the flag setters above.
        MMKV.mmkvWithID("theia").encode("channelSource", value ?: "")
    }

    /**
     * Null is stored as ""; there is no getter for this key in this object.
     */
    fun setQuestionSource(value: String?) {
        MMKV.mmkvWithID("theia").encode("questionSource", value ?: "")
    }

    /**
     * The condition setters below all write their value as a plain string, with null stored as "".
     */
    fun setDiamondCondition(value: String?) {
        MMKV.mmkvWithID("theia").encode("diamondCondition", value ?: "")
    }

    fun setRingCondition(value: String?) {
        MMKV.mmkvWithID("theia").encode("ringCondition", value ?: "")
    }

    fun setColoredDiamondCondition(value: String?) {
        MMKV.mmkvWithID("theia").encode("coloredDiamondCondition", value ?: "")
    }

    fun setCustomizationCondition(value: String?) {
        MMKV.mmkvWithID("theia").encode("customizationCondition", value ?: "")
    }

    fun setPatternCondition(value: String?) {
        MMKV.mmkvWithID("theia").encode("patternCondition", value ?: "")
    }

    fun setServiceCondition(value: String?) {
        MMKV.mmkvWithID("theia").encode("serviceCondition", value ?: "")
    }
}
