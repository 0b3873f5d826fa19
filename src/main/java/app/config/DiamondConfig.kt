/*
 * Holds process-wide settings in one Kotlin object. The environment string picks the host returned
 * by each of the three URL getters. Mutable feature flags, analytics event names, fixed page
 * addresses, request codes and the label, grade and icon lists for diamond filters sit alongside.
 * Lists that belong together are index-aligned, so position n in a name list matches position n in
 * its icon or grade partner. environment starts empty, so every getter falls through to its else
 * branch until a caller assigns it, and it must be set before ApiConfig is first touched because
 * that object copies the API address only once.
 */
package app.config

import com.welvario.app.R
import kotlin.jvm.JvmField

/**
 * 全局配置
 * 管理环境地址、事件名称与钻石筛选数据
 */
object DiamondConfig {
        /**
         * API基础URL
         * 根据环境动态设置
         */
        fun getApiBaseUrl(): String {
                // The when has no "release" case: "release", the empty default and any unknown
                // value all take the else branch.
                return when (environment) {
                    "dev" -> "https://dev-diamonds.shop.example/v1/"
                    "test" -> "https://test-diamonds.shop.example/v1/"
                    "pre" -> "https://pre-portal.shop.example/v1/"
                    else -> "https://portal.shop.example/v1/"
                }
        }
        
        /**
         * Unlike the API getter, "release" is matched explicitly here, but it returns the same
         * address as else, so an empty or misspelled environment lands on that host too.
         */
        fun getDistributionUrl(): String {
                return when (environment) {
                    "dev" -> "https://dev-distribution.shop.example/"
                    "test" -> "https://test-dist.shop.example/"
                    "pre" -> "https://pre-distribution.shop.example/"
                    "release" -> "https://distribution.shop.example/"
                    else -> "https://distribution.shop.example/"
                }
        }

        /**
         * Uses the same selection as the distribution getter: four named environments, with
         * "release" and every other value sharing the last address.
         */
        fun getH5Url(): String {
                return when (environment) {
                    "dev" -> "https://dev-app-h5.shop.example/"
                    "test" -> "https://test-app-h5.shop.example/"
                    "pre" -> "https://pre-app-h5.shop.example/"
                    "release" -> "https://app-h5.shop.example/"
                    else -> "https://app-h5.shop.example/"
                }
        }

        /**
         * The API address ApiClient is built with: getApiBaseUrl() unless it is pointed elsewhere
         * before the first request.
         */
        object ApiConfig {
                /**
                 * Evaluated once, when the JVM first initializes ApiConfig, and changing
                 * environment afterwards does not refresh it. Callers must set environment before
                 * that first access or assign apiBaseUrl directly.
                 */
                var apiBaseUrl = getApiBaseUrl()
        }

        @JvmField
        var globalFlag = false

        /**
         * These feature switches default to true and are ordinary vars, so any code can turn one
         * off at run time and it stays off for the rest of the process.
         */
        var enableLogin = true
        
        var enableShare = true
        
        var enablePay = true
        
        var enableTrack = true

        /**
         * 环境配置：dev/test/pre/release
         */
        var environment = ""

        /**
         * Starts empty like environment, and nothing in this object reads or derives anything from
         * it.
         */
        var channel = ""

        // 事件名称常量
        const val getCouponDiamondGoodsDetailEvent = "getCoupon_diamondGoodsDetail"
        /**
         * const vals are inlined into calling code at compile time, so a changed event string only
         * takes effect in callers once they are rebuilt.
         */
        const val viewRingGoodsDetailEvent = "View_ringGoodsDetail"
        const val addToBagRingGoodsDetailEvent = "addToBag_ringGoodsDetail"
        const val getCustomizedRingGoodsDetailEvent = "getCustomized_ringGoodsDetail"
        const val getCouponRingGoodsDetailEvent = "getCoupon_ringGoodsDetail"
        const val viewCommonGoodsDetailEvent = "View_commonGoodsDetail"
        const val addToBagCommonGoodsDetailEvent = "addToBag_commonGoodsDetail"
        const val getCouponCommonGoodsDetailEvent = "getCoupon_commonGoodsDetail"
        const val createCustomizedEvent = "create_customized"
        const val createPersonalCustomizedEvent = "create_personalCustomized"
        const val createAiCustomizedEvent = "create_aiCustomized"
        const val joinShopCartEvent = "Join_Shop_Cart"
        const val viewDiamondListEvent = "View_diamondList"
        const val viewGoodsListEvent = "View_goodsList"
        const val diamondListClickResultEvent = "diamondList_click_result"
        const val findClickPostEvent = "find_click_post"
        const val customizedClickBuyEvent = "customized_click_buy"
        const val shoppingBuyEvent = "shopping_buy"
        const val shoppingConfirmBuyEvent = "shopping_confirm_buy"
        const val withdrawalEvent = "withdrawal"
        const val homeClickHeadBannerEvent = "home_click_headBanner"
        const val homeClickMidBannerEvent = "home_click_midBanner"
        const val homeClickNavigationEvent = "home_click_navigation"
        const val homeClickGuaranteeEvent = "home_click_guarantee"
        const val homeClickCustomizedEvent = "home_click_customized"
        const val homeClickAiCustomizedEvent = "home_click_aiCustomized"
        const val homeClickPersonalCustomizedEvent = "home_click_personalCustomized"
        const val homeClickSpecialEvent = "home_click_special"
        const val homeClickServiceEvent = "home_click_service"
        const val homeClickSearchEvent = "home_click_search"
        /**
         * Its casing differs from the neighbouring snake_case names, so any code matching events
         * must compare strings exactly.
         */
        const val registerSuccessEvent = "registerSuccess"
        
        // 钻石商品详情事件常量
        const val viewDiamondGoodsDetailEvent = "View_diamondGoodsDetail"
        /**
         * These three follow the same action_subjectGoodsDetail pattern as the ring and common
         * goods events above.
         */
        const val addToBagDiamondGoodsDetailEvent = "addToBag_diamondGoodsDetail"
        const val getCustomizedDiamondGoodsDetailEvent = "getCustomized_diamondGoodsDetail"

        // H5页面地址
        const val agreementUrl = "https://h5-share.shop.example/agreement.html"
        /**
         * These are fixed addresses not chosen by environment, so dev, test and pre builds open
         * the same pages as release.
         */
        const val privacyUrl = "https://h5-share.shop.example/privacy.html"
        const val paymentUrl = "https://h5-share.shop.example/payment.html"
        const val afterSaleUrl = "https://h5-share.shop.example/afterSale.html"
        /**
         * Begins with "#/", so it is a route fragment rather than a full address and must be
         * joined to a base before it can be opened.
         */
        const val reservationListPath = "#/reservation/list"

        /**
         * requestCode常量
         */
        const val requestCodePrimary = 0x1001  // 4097
        /**
         * The four values are distinct, so comparing a returned code against them matches at most
         * one, and all stay below 0x10000.
         */
        const val requestCodeSecondary = 0x1002  // 4098
        const val requestCodeTertiary = 0x1003  // 4099
        const val requestCodeExtended = 0x2001  // 8193

        /**
         * 钻石形状列表
         * 包含形状名称和对应的图标资源ID
         */
        val shapeNames = arrayListOf("圆形", "垫形", "马眼形", "梨形", "公主方", "心形", "椭圆形", "祖母绿", "雷迪恩", "阿斯切")
        /**
         * Holds ten entries aligned with shapeNames and shapeIconsSelected. For example, index 2
         * gives the third name, R.mipmap.marquise and R.mipmap.marquise_ed.
         */
        val shapeIcons = arrayListOf(
            R.mipmap.circle, R.mipmap.cushion, R.mipmap.marquise, R.mipmap.pear, R.mipmap.princess,
            R.mipmap.heart, R.mipmap.oval, R.mipmap.emerald, R.mipmap.radiant, R.mipmap.asiqie
        )
        /**
         * These are mutable ArrayLists, so adding or removing an entry in one list without its
         * partners shifts every later index out of line.
         */
        val shapeIconsSelected = arrayListOf(
            R.mipmap.circle_ed, R.mipmap.cushion_ed, R.mipmap.marquise_ed, R.mipmap.pear_ed, R.mipmap.princess_ed,
            R.mipmap.heart_ed, R.mipmap.oval_ed, R.mipmap.emerald_ed, R.mipmap.radiant_ed, R.mipmap.asiqie_ed
        )
        
        // 另一种顺序的钻石形状名称和图标
        val shapeNamesOrdered = arrayListOf("圆形", "椭圆形", "公主方", "梨形", "心形", "垫形", "马眼形", "祖母绿", "雷迪恩", "其他")
        /**
         * A second ten-entry ordering whose last slot uses the other icons instead of asiqie,
         * matching the final name in shapeNamesOrdered.
         */
        val shapeIconsOrdered = arrayListOf(
            R.mipmap.circle, R.mipmap.oval, R.mipmap.princess, R.mipmap.pear, R.mipmap.heart,
            R.mipmap.cushion, R.mipmap.marquise, R.mipmap.emerald, R.mipmap.radiant, R.mipmap.other
        )
        /**
         * Holds the selected-state icons in the same ten positions, so index 9 pairs with the last
         * name in shapeNamesOrdered and with R.mipmap.other.
         */
        val shapeIconsOrderedSelected = arrayListOf(
            R.mipmap.circle_ed, R.mipmap.oval_ed, R.mipmap.princess_ed, R.mipmap.pear_ed, R.mipmap.heart_ed,
            R.mipmap.cushion_ed, R.mipmap.marquise_ed, R.mipmap.emerald_ed, R.mipmap.radiant_ed, R.mipmap.other_ed
        )

        /**
         * 钻石颜色等级列表（D-M）
         */
        val colorGrades = arrayListOf("D", "E", "F", "G", "H", "I", "J", "K", "L", "≤M")

        /**
         * 钻石白度等级列表
         */
        val whitenessGrades = arrayListOf("极白", "极白", "优白", "优白", "白", "淡白", "淡白", "微黄", "微黄", "淡黄")

        /**
         * 彩钻颜色图标列表
         */
        val colorBlockIcons = arrayListOf(
            R.drawable.block_yellow, R.drawable.block_green, R.drawable.block_pink, R.drawable.block_blue,
            R.drawable.block_orange, R.drawable.block_purple, R.drawable.block_brown, R.drawable.block_red,
            R.drawable.block_black, R.drawable.block_gray, R.drawable.block_other
        )

        /**
         * 彩钻颜色名称列表
         */
        val colorNames = arrayListOf("黄色", "绿色", "粉色", "蓝色", "橙色", "紫色", "棕色", "红色", "黑色", "灰色", "其他")
        
        /**
         * 彩钻颜色名称列表（英文版）
         */
        val colorNamesEnglish = arrayListOf(
            "YELLOW", "GREEN", "PINK", "BLUE", "ORANGE", "PURPLE", "BROWN", "RED", "BLACK", "GRAY", "OTHER"
        )
        
        /**
         * 彩钻浓度等级列表（英文版）
         */
        val colorGradesEnglish = arrayListOf(
            "FAINT", "VERY LIGHT", "LIGHT", "FANCY LIGHT", "FANCY", "FANCY INTENSE", "FANCY VIVID", "FANCY DEEP", "FANCY DARK"
        )

        /**
         * 彩钻浓度等级列表（中文版）
         */
        val fancyIntensityNames = arrayListOf("微", "极淡", "淡", "淡彩", "中彩", "浓彩", "艳彩", "深彩", "暗彩")

        /**
         * 彩钻浓度区间列表
         */
        val colorGradeRanges = arrayListOf("FAINT-VERY_LIGHT-LIGHT-FANCY_LIGHT", "FANCY-FANCY_INTENSE-FANCY_VIVID", "FANCY_DEEP-FANCY_DARK")
        
        /**
         * 彩钻浓度区间显示名称
         */
        val colorGradeLabels = arrayListOf("淡彩级 FAINT-FANCY LIGHT", "彩级 FANCY-FANCY VIVID", "暗彩级 FANCY DEEP-FANCY DARK")

        /**
         * 钻石克拉范围列表
         */
        val caratRanges = arrayListOf("0-0.5", "0.5-1", "1-1.5", "1.5-2", "2-2.5", "2.5-3", "3-")
        
        /**
         * 钻石克拉范围名称列表
         */
        val caratLabels = arrayListOf("0 - 0.5 CT", "0.5 - 1 CT", "1 - 1.5 CT", "1.5 - 2 CT", "2 - 2.5 CT", "2.5 - 3 CT", "3CT以上")

        /**
         * 钻石净度等级列表
         */
        val clarityGrades = arrayListOf("FL", "IF", "VVS1", "VVS2", "VS1", "VS2", "SI1", "SI2", "I1", "≤I2")
        
        /**
         * 钻石净度等级名称列表
         */
        val clarityNames = arrayListOf("无瑕", "无瑕", "极微瑕", "极微瑕", "微瑕", "微瑕", "小瑕", "小瑕", "中瑕", "不干净")

        /**
         * Has two entries, the same count as shapeTypes below. Several name lists here repeat a
         * label so that two codes share one display word: in clarityGrades and clarityNames,
         * indices 0 and 1 ("FL", "IF") both map to the same name, and colorGrades and
         * whitenessGrades pair the same way. colorGradeRanges joins grade names with underscores
         * and hyphens, whereas colorGradesEnglish spells them with spaces.
         */
        val cutGrades = arrayListOf("3EX-N", "2EX-N")
        /**
         * 钻石形状类型列表
         */
        val shapeTypes = arrayListOf("圆钻", "异形钻")

        /**
         * 等级列表（EX/VG/G/≤F）
         */
        val polishGrades = arrayListOf("EX", "VG", "G", "≤F")
        
        /**
         * 等级中文名称列表
         */
        val conditionGrades = arrayListOf("完美", "非常好", "较好", "一般")
        
        /**
         * 钻石荧光等级列表
         */
        val fluorescenceGrades = arrayListOf("N", "F", "M", "S", "VST")
        
        /**
         * 钻石荧光等级名称列表
         */
        val lusterGrades = arrayListOf("无荧光", "弱荧光", "中荧光", "强荧光", "超强荧光")

        /**
         * 通用映射表
         */
        val lookupCache = HashMap<String, String>()
}
