/*
 * Stand-in for the shop's backend: the HTTP server behind app.network.ApiService, which cannot be
 * had. It answers the paths the app calls, in the app's envelope (com.welvario.app.base
 * .BaseResultData: {"code": "00000" on success, "msg", "data", "page"}), keeping its state in
 * memory, seeded from the plain file stubs/backend/data.json (relative to the working directory;
 * the system property `backend.data` overrides the path). Every answer is computed from the
 * request and that state. A path it does not implement answers HTTP 404. A call that needs a user
 * and carries no valid `token` header answers code "-1"; other errors answer code "10001" and a
 * message. Built on the JDK's com.sun.net.httpserver and Gson only; listens on 127.0.0.1 at a free
 * port.
 */
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.UUID

// ── State, as read from data.json (field names = the file's keys) ─────────────────────────────

class Version(
    var plateformType: String = "ANDROID", var recentVersion: String = "", var minCompatibleVersion: String = "",
    var packageUrl: String = "", var updateContent: String = "", var forceUpdate: Int = 0
)

class ActivityInfo(
    var activityId: String = "", var activityName: String = "", var imageAndroid: String = "",
    var jumpUrl: String = "", var routeCode: String = "", var startTime: String = "", var endTime: String = ""
)

class Channel(var channelType: String = "", var channelName: String = "")

class SalesClerk(
    var id: Int = 0, var salesName: String = "", var phone: String = "", var wechatAccount: String = "",
    var icon: String = "", var introduce: String = "", var meiqiaId: String = "", var qrcodeImg: String = ""
)

class User(
    var id: Int = 0, var phone: String = "", var username: String = "", var nickname: String = "",
    var icon: String = "", var gender: Int = 0, var birthday: String = "", var userLevel: String = "",
    var integral: Int = 0, var wechatAccount: String = "", var source: String = "",
    var diamondsDiscountRate: Double = 0.0, var salesId: Int = 0, var channelType: String = "",
    var registerChannel: String = "", var clientId: String = "", var ctime: String = "",
    var lastLoginTime: String = "",
    /** registered and not yet through the channel page */
    var isNew: Boolean = false,
    var questionDone: Boolean = true,
    /** the new-user coupons were handed out (and shown once in the home popup) */
    var couponsGranted: Boolean = true,
    /** the user's push-message switch (settings) */
    var messageOpen: Boolean = true
)

/** site: the home slot ("1" head banner, "2" first row, "4" second row, "5" middle banner). */
class Ad(
    var positionId: Int = 0, var code: String = "", var site: String = "", var name: String = "",
    var image: String = "", var cotentText: String = "", var stime: String = "", var endTime: String = "",
    var jumpUrl: String = "", var routeCode: String = ""
)

class CouponTemplate(
    var templateId: Int = 0, var name: String = "", var descr: String = "", var type: String = "1",
    var usedCondition: Double = -1.0, var usedValue: Double = 0.0, var validDays: Int = 30,
    var useScope: String = "", var useScopeDescr: String = "", var routeCode: String = "",
    /** product coupons: the category they apply to (0 all) and the group the coupon dialog lists them under */
    var categoryId: Int = 0, var classify: String = ""
)

/** couponStatus: 0 unused, 1 used, 2 expired. */
class UserCoupon(
    var id: Int = 0, var userId: Int = 0, var templateId: Int = 0, var name: String = "", var descr: String = "",
    var type: String = "1", var usedCondition: Double = -1.0, var usedValue: Double = 0.0, var getTime: String = "",
    var usedStartDate: String = "", var usedEndDate: String = "", var couponStatus: Int = 0,
    var useScope: String = "", var useScopeDescr: String = "", var routeCode: String = ""
)

class RingShape(var shapeCode: String = "", var shapeName: String = "")

class SkuAttr(
    var attrId: Int = 0, var attrCode: String = "", var attrName: String = "",
    var attrValueId: Int = 0, var attrValueCode: String = "", var attrValueName: String = ""
)

/** Prices 0 fall back to the product's. */
class Sku(
    var id: Int = 0, var skuNo: String = "", var skuName: String = "", var originPrice: Double = 0.0,
    var sellPrice: Double = 0.0, var stock: Int = 0, var attrs: MutableList<SkuAttr> = ArrayList()
)

class Product(
    var id: Int = 0, var goodsNo: String = "", var goodsType: Int = 1, var name: String = "",
    var categoryId: Int = 0, var categoryType: String = "1", var categoryName: String = "", var routeCode: Int = 0,
    var mainImg: String = "", var imgList: MutableList<String> = ArrayList(), var originPrice: Double = 0.0,
    var sellPrice: Double = 0.0, var stock: Int = 0, var onSale: Boolean = true, var descr: String = "",
    var goodsLabelPic: MutableList<String> = ArrayList(), var zanUserIds: MutableList<Int> = ArrayList(),
    var skus: MutableList<Sku> = ArrayList(), var content: String = "",
    /** ring sizes to choose (the "RingSize" attribute, not a SKU's) */
    var ringSizes: MutableList<String> = ArrayList(),
    var module: ProdModule = ProdModule(), var labels: MutableList<ProdLabel> = ArrayList(),
    var previews: MutableList<Preview> = ArrayList()
)

class Subject(
    var id: Long = 0, var homeSiteId: Long = 0, var title: String = "", var categoryId: Long = 0,
    var routeCode: Int = 0, var routeUrl: String = "", var sort: Int = 0, var prodIds: MutableList<Int> = ArrayList()
)

class Favorite(var id: Int = 0, var userId: Int = 0, var prodId: Int = 0)

class CartItem(
    var id: Int = 0, var userId: Int = 0, var prodType: Int = 1, var prodId: Int = 0, var skuId: Int = 0,
    var count: Int = 1, var ringSize: String = "", var remark: String = "", var ctime: String = ""
)

class OrderItem(var prodId: Int = 0, var skuId: Int = 0, var num: Int = 1, var price: Double = 0.0, var ringSize: String = "")

class Express(var type: String = "", var frontImg: String = "", var time: String = "", var status: String = "")

/**
 * orderStatus: 0 to pay, 1 paid (to deliver), 2 shipped (to receive), 3 done, 4 refunded, 5 closed, 6 expired, 7 out of stock.
 * orderType 1 goods, 2 a customization (custom); selectPayType 1 in full, 2 deposit then balance. An unpaid order past
 * its expireTime is expired. Amounts are strings as the app shows them.
 */
class Order(
    var orderNo: String = "", var userId: Int = 0, var orderStatus: Int = 0, var subject: String = "",
    var totalNum: Int = 0, var actualAmount: String = "", var remark: String = "", var expressNo: String = "",
    var ctime: String = "", var deliverTime: String = "", var items: MutableList<OrderItem> = ArrayList(),
    var express: Express? = null,
    var orderType: Int = 1, var selectPayType: Int = 1, var totalAmount: String = "", var paidAmount: String = "0",
    var depositAmount: String = "0", var finalAmount: String = "0", var deliverType: Int = 1, var expressAmount: String = "0",
    var discounts: MutableList<Discount> = ArrayList(), var addr: Address? = null, var expireTime: String = "",
    var payTime: String = "", var finishTime: String = "", var cancelTime: String = "", var statusRemark: String = "",
    var purchaseExpressNo: String = "", var refundStatus: Int = 0, var refundNo: String = "", var refundAmount: String = "0",
    var refundTime: String = "", var supportRefund: Boolean = false, var custom: OrderCustom? = null,
    /** the parcel: its company, logisticsType "1" international, logisticsStatus 0..5, tracks (LogisticsInfoAdapter's expressStatus 0..7) */
    var expressName: String = "", var logisticsType: String = "0", var logisticsStatus: String = "0",
    var tracks: MutableList<Track> = ArrayList()
)

/** discountType 1 coupon, 2 red packet, 3 points. */
class Discount(var discountType: Int = 1, var discountAmount: String = "0")

class Track(var expressStatus: String = "", var time: String = "", var status: String = "")

/** The customization an orderType 2 order makes; status "0" nothing paid, "1" deposit paid, "2" all paid, "3" paid at once. */
class OrderCustom(
    var id: Int = 0, var isDiy: Boolean = false, var customName: String = "", var status: String = "0",
    var mainImg: String = "", var desginDrawing: MutableList<String> = ArrayList(), var ringSize: String = "",
    var metal: String = "", var sumPrice: String = "", var diamond: JsonObject? = null
)

/** A payment asked for (order/payOrder): payType 1 whole order, 2 first payment (deposit or whole), 3 balance. */
class Payment(val payNo: String, val orderNo: String, val payType: Int, val payChannel: Int, val amount: String, val ctime: String)

/** What an order confirmation was for (order/confirmOrder's batchNo): its user and goods amount. */
class Batch(val userId: Int, val goodsAmount: Double)

/**
 * status as the app labels it: 0 to review, 1 cancelled, 2 refused, 3 to 10 accepted and in
 * hand, 11 done (all but 1, 2 and 11 "doing").
 */
class AfterService(
    var oasNo: String = "", var userId: Int = 0, var orderNo: String = "", var type: Int = 0,
    var typeDesc: String = "", var status: Int = 0, var desc: String = "", var ctime: String = ""
)

class ServiceType(var type: Int = 0, var typeDesc: String = "")

class FeedbackCategory(var id: Int = 0, var category: String = "", var status: Int = 1, var ctime: String = "", var mtime: String = "")

class Feedback(
    var userId: String = "", var categoryId: Int = 0, var content: String = "", var imgs: String = "", var ctime: String = ""
)

class FeedLabel(var id: Int = 0, var context: String = "", var type: String = "", var url: String = "", var name: String = "")

class Feed(
    var id: Int = 0, var userId: Int = 0, var msgTitle: String = "", var msgContent: String = "",
    var imgs: MutableList<String> = ArrayList(), var video: String = "", var videoThumb: String = "",
    var labels: MutableList<FeedLabel> = ArrayList(), var zanUserIds: MutableList<Int> = ArrayList(),
    var time: String = "",
    /** the customization plan the post links (0 none); a published post waits for approval */
    var customizationId: Int = 0, var approved: Boolean = true
)

/** parentGradeId: the top-level reply a reply sits under (0 = a reply to the post); replyId: the reply it answers. */
class FeedReply(
    var id: Int = 0, var feedId: Int = 0, var userId: Int = 0, var content: String = "",
    var time: String = "", var read: Boolean = false, var replyId: Int = 0, var parentGradeId: Int = 0
)

/** An entry of the mine tab's navigation row / services list / customer-service cell. status 1 = shown. */
class ServiceEntry(
    var id: Int = 0, var icon: String = "", var title: String = "", var tag: Int = 0, var routeCode: Int = 0,
    var routeUrl: String = "", var status: Int = 1, var messageInfoNum: Int = 0, var remark: String = ""
)

class MyService(
    var picUrl: String = "", var routeCode: String = "", var routeUrl: String = "", var title: String = "",
    var shareUrl: String = "", var services: MutableList<ServiceEntry> = ArrayList()
)

class Session(val token: String, val userId: Int, var expiresAt: Long)

/** One request as received: path without leading "/", the `token` header and the JSON body. */
class RecordedCall(val path: String, val token: String, val body: JsonObject) {
    /** The RequestBean / PageLoadingBean map. */
    val data: JsonObject get() = (body.get("requestData") as? JsonObject) ?: JsonObject()
}

class State(
    var version: Version = Version(),
    var activities: MutableList<ActivityInfo> = ArrayList(),
    var questionnaireUrl: String = "",
    var channels: MutableList<Channel> = ArrayList(),
    var salesClerks: MutableList<SalesClerk> = ArrayList(),
    var users: MutableList<User> = ArrayList(),
    var addresses: MutableList<Address> = ArrayList(),
    var areas: MutableList<Area> = ArrayList(),
    var homeSites: MutableList<String> = ArrayList(),
    var ads: MutableList<Ad> = ArrayList(),
    var newUserCoupons: MutableList<CouponTemplate> = ArrayList(),
    var userCoupons: MutableList<UserCoupon> = ArrayList(),
    var ringShapes: MutableList<RingShape> = ArrayList(),
    var products: MutableList<Product> = ArrayList(),
    var subjects: MutableList<Subject> = ArrayList(),
    var favorites: MutableList<Favorite> = ArrayList(),
    var integralRecords: MutableList<IntegralRecord> = ArrayList(),
    var financialAccounts: MutableList<FinancialAccount> = ArrayList(),
    var transfers: MutableList<Transfer> = ArrayList(),
    var withdrawBalances: MutableList<WithdrawBalance> = ArrayList(),
    var favoriteDiamonds: MutableList<FavoriteDiamond> = ArrayList(),
    var compares: MutableList<Compare> = ArrayList(),
    var diamonds: MutableList<LooseDiamond> = ArrayList(),
    var stores: MutableList<Store> = ArrayList(),
    var appointments: MutableList<Appointment> = ArrayList(),
    var prodCoupons: MutableList<CouponTemplate> = ArrayList(),
    var colorDiamonds: MutableList<ColorDiamond> = ArrayList(),
    var cart: MutableList<CartItem> = ArrayList(),
    var orders: MutableList<Order> = ArrayList(),
    var afterServices: MutableList<AfterService> = ArrayList(),
    var serviceTypes: MutableList<ServiceType> = ArrayList(),
    var feedbackCategories: MutableList<FeedbackCategory> = ArrayList(),
    var feedbacks: MutableList<Feedback> = ArrayList(),
    /** the picture window shown after a payment (order/queryPayAfter) */
    var orderWindow: Map<String, String>? = null,
    var feeds: MutableList<Feed> = ArrayList(),
    var feedReplies: MutableList<FeedReply> = ArrayList(),
    var plans: MutableList<Plan> = ArrayList(),
    var fonts: MutableList<String> = ArrayList(),
    var ringSizes: MutableList<String> = ArrayList(),
    /** the guided customization's options (DiamondParamBean less loadingGif and the clerk) */
    var customizedParams: JsonObject = JsonObject(),
    var userNavigation: MutableList<ServiceEntry> = ArrayList(),
    var customerService: ServiceEntry = ServiceEntry(),
    var myService: MyService = MyService()
) {
    // Kept at run time only (not in data.json).
    /** phone → last code issued by gainVerifyCode, removed once used */
    val verifyCodes = LinkedHashMap<String, String>()
    /** token → session */
    val sessions = LinkedHashMap<String, Session>()
    /** "user:<id>" or "anonymous" → recordUserVisitCount calls */
    val visits = LinkedHashMap<String, Int>()
    /** payment requests, oldest first */
    val payments = ArrayList<Payment>()
    /** batchNo → order confirmation */
    val batches = LinkedHashMap<String, Batch>()
}

private class Fail(val code: String, msg: String) : Exception(msg)

private class Reply(val data: Any?, val page: Any? = null, val msg: String = "success")

private class Req(val path: String, val token: String, val appVersion: String, body: JsonObject) {
    val data: JsonObject = (body.get("requestData") as? JsonObject) ?: JsonObject()
    private val pageObj: JsonObject? = body.get("page") as? JsonObject
    val currentPage: Int get() = maxOf(1, num(pageObj?.get("currentPage"))?.toInt() ?: 1)
    val pageSize: Int get() = maxOf(1, num(pageObj?.get("pageSize"))?.toInt() ?: 20)

    fun str(key: String): String {
        val e = data.get(key)
        return if (e == null || e.isJsonNull || !e.isJsonPrimitive) "" else e.asString
    }

    fun int(key: String): Int? = num(data.get(key))?.toInt()

    fun ints(key: String): List<Int> {
        val e = data.get(key)
        return if (e != null && e.isJsonArray) e.asJsonArray.mapNotNull { num(it)?.toInt() } else emptyList()
    }

    private fun num(e: JsonElement?): Double? =
        if (e == null || !e.isJsonPrimitive) null else e.asString.toDoubleOrNull()
}

object BackendServer {
    private const val TOKEN_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val random = Random()
    private var server: HttpServer? = null
    private var baseUrl = ""
    private var st = State()
    private var loaded = false
    private val calls = ArrayList<RecordedCall>()
    /** Uploaded files by path ("uploads/<id>/<name>"), served back to GET requests. */
    private val uploads = HashMap<String, ByteArray>()
    private var dataFile = File("stubs/backend/data.json")

    /** Paths that answer HTTP 500 (a server error), as a test sets them. */
    @JvmStatic val failing = HashSet<String>()

    // ── Control ──────────────────────────────────────────────────────────────────────────────

    /** Starts the server once per class loader; returns its base URL, ending with "/". */
    @JvmStatic
    fun start(): String = synchronized(lock) {
        if (!loaded) reset()
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { handle(it) }
            // Started from a daemon thread, so the dispatcher thread it creates is a daemon too and
            // never keeps the JVM alive.
            val t = Thread { s.start() }
            t.isDaemon = true
            t.start()
            t.join()
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}/"
        }
        baseUrl
    }

    /** Reloads the state from data.json and forgets codes, tokens, visits and recorded requests. */
    @JvmStatic
    fun reset() = synchronized(lock) {
        val file = File(System.getProperty("backend.data") ?: "stubs/backend/data.json")
        dataFile = file
        failing.clear()
        st = file.reader(Charsets.UTF_8).use { gson.fromJson(it, State::class.java) }
        calls.clear()
        uploads.clear()
        loaded = true
    }

    // ── Read access for tests (take them while the app is idle) ──────────────────────────────

    /** The whole live state; tests may also change it (e.g. state.version.recentVersion). */
    @JvmStatic val state: State get() = synchronized(lock) { st }
    @JvmStatic fun user(phone: String): User? = synchronized(lock) { st.users.find { it.phone == phone } }
    @JvmStatic fun verifyCode(phone: String): String? = synchronized(lock) { st.verifyCodes[phone] }
    /** The latest valid token issued to the user with this phone. */
    @JvmStatic fun tokenOf(phone: String): String? = synchronized(lock) {
        val u = st.users.find { it.phone == phone } ?: return null
        st.sessions.values.lastOrNull { it.userId == u.id && it.expiresAt > System.currentTimeMillis() }?.token
    }
    /** Logs a user in without going through the app (a session as loginRegisterByVerifyCode makes). */
    @JvmStatic fun issueToken(phone: String): String = synchronized(lock) {
        val u = st.users.find { it.phone == phone } ?: throw IllegalArgumentException("no user $phone")
        newSession(u).token
    }
    @JvmStatic fun channels(): List<Channel> = synchronized(lock) { st.channels.toList() }
    @JvmStatic fun cart(userId: Int): List<CartItem> = synchronized(lock) { st.cart.filter { it.userId == userId } }
    @JvmStatic fun requests(): List<RecordedCall> = synchronized(lock) { calls.toList() }
    @JvmStatic fun requests(path: String): List<RecordedCall> = synchronized(lock) { calls.filter { it.path == path.trimStart('/') } }
    /** The last request on a path ("userfront/gainVerifyCode"), or null. */
    @JvmStatic fun lastRequest(path: String): RecordedCall? = requests(path).lastOrNull()

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────

    private val routes: Map<String, (Req) -> Reply> = mapOf(
        "adfront/queryActivityInfo" to ::queryActivityInfo,
        "userfront/recordUserVisitCount" to ::recordUserVisitCount,
        "userfront/gainVerifyCode" to ::gainVerifyCode,
        "userfront/loginRegisterByVerifyCode" to ::loginRegisterByVerifyCode,
        "userfront/loginByAli" to ::loginByAli,
        "userfront/bindUserClient" to ::bindUserClient,
        "userfront/queryUserInfo" to ::queryUserInfo,
        "userfront/queryUserInfoNew" to ::queryUserInfo,
        "userfront/getAllRegisterChannel" to ::getAllRegisterChannel,
        "userfront/updateUserChannel" to ::updateUserChannel,
        "client/queryClientForUpdate" to ::queryClientForUpdate,
        "adfront/queryAdListNew" to ::queryAdListNew,
        "adfront/queryAdList" to ::queryAdList,
        "prod/queryRingShapeList" to ::queryRingShapeList,
        "prod/getSpecialProdList" to ::getSpecialProdList,
        "prod/getSpecialGoodsList" to ::getSpecialGoodsList,
        "feedfront/queryFeedList" to ::queryFeedList,
        "feedfront/replyFeed" to ::replyFeed,
        "userShoppingCart/queryShoppingCart" to ::queryShoppingCart,
        "userShoppingCart/calculateShoppingCart" to ::calculateShoppingCart,
        "userShoppingCart/updateShoppingCartInfo" to ::updateShoppingCartInfo,
        "userShoppingCart/deleteShoppingCartInfo" to ::deleteShoppingCartInfo,
        "userShoppingCart/deleteFailureShoppingCart" to ::deleteFailureShoppingCart,
        "userfront/getUserService" to ::getUserService,
        "userfront/queryUserOrderData" to ::queryUserOrderData,
        "feedfront/getFeedDetail" to ::getFeedDetail,
        "feedfront/queryReplyList" to ::queryReplyList,
        "feedfront/replyToMe" to ::replyToMe,
        "coupon/queryCouponByCriteria" to ::queryCouponByCriteria,
        "userfront/queryUserIntegralRecord" to ::queryUserIntegralRecord,
        "userprodfavorite/queryUserFavorite" to ::queryUserFavorite,
        "userprodfavorite/deleteFavorite" to ::deleteFavorite,
        "userfront/querySalesInfo" to ::querySalesInfo,
        "userFinancial/queryUserFinancialList" to ::queryUserFinancialList,
        "userFinancial/addUserFinancial" to ::addUserFinancial,
        "userFinancial/editUserFinancial" to ::editUserFinancial,
        "transfer/applyTransfer" to ::applyTransfer,
        "transfer/transferAll" to ::transferAll,
        "compare/addCompare" to ::addCompare,
        "diamondsfront/getDiamondList" to ::getDiamondList,
        "diamondsfront/getDiamondByID" to ::getDiamondByID,
        "userprodfavorite/addFavorite" to ::addFavorite,
        "userShoppingCart/addToShoppingCart" to ::addToShoppingCart,
        "prod/queryProdByCriteria" to ::queryProdByCriteria,
        "appointment/queryAppointStore" to ::queryAppointStore,
        "appointment/applyAppointment" to ::applyAppointment,
        "coupon/queryProdCouponList" to ::queryProdCouponList,
        "coupon/receiveCoupon" to ::receiveCoupon,
        "diamondsfront/getColorDiamondList" to ::getColorDiamondList,
        "diamondsfront/getColorDiamondByID" to ::getColorDiamondByID,
        "prodZan/editProdZan" to ::editProdZan,
        "userreceiveaddr/queryUserReceiveAddr" to ::queryUserReceiveAddr,
        "userreceiveaddr/saveOrUpdateReceiveAddr" to ::saveOrUpdateReceiveAddr,
        "areafront/queryArea" to ::queryArea,
        "pushmessage/queryUserMessageSwitch" to ::queryUserMessageSwitch,
        "pushmessage/setUserMessageSwitch" to ::setUserMessageSwitch,
        "prod/queryAttrOnListByCategory" to ::queryAttrOnListByCategory,
        "prod/queryProdInfoById" to ::queryProdInfoById,
        "prod/queryProdAttrMapByProdId" to ::queryProdAttrMapByProdId,
        "prod/querySkuByProdAndAttr" to ::querySkuByProdAndAttr,
        "prod/queryProdPreviewByProdAndAttr" to ::queryProdPreviewByProdAndAttr,
        "userfront/userCancel" to ::userCancel,
        "userfront/updateUserInfo" to ::updateUserInfo,
        "userCustomizationCart/queryCustomizationCart" to ::queryCustomizationCart,
        "userCustomizationCart/queryCustomizationCartByIdBody" to ::queryCustomizationCartByIdBody,
        "userCustomizationCart/updateCustomizationCartInfo" to ::updateCustomizationCartInfo,
        "userCustomizationCart/deleteCustomizationCartInfo" to ::deleteCustomizationCartInfo,
        "order/queryOrderCustomerDetail" to ::queryOrderCustomerDetail,
        "feedfront/publishFeed" to ::publishFeed,
        "userCustomizationCart/queryFontList" to { _: Req -> Reply(st.fonts) },
        "prod/queryRingSizeList" to { _: Req -> Reply(st.ringSizes.map { mapOf("sizeValue" to it, "sizeName" to it + "号") }) },
        "userCustomizationCart/addToCustomizationCart" to ::addToCustomizationCart,
        "diamondsfront/getDiamondCustomizedParam" to ::getDiamondCustomizedParam,
        "diamondsfront/getDiamondCustomized" to ::getDiamondCustomized,
        "userfront/getBindSalesClerk" to ::querySalesInfo,
        "orderafterservice/queryOrderAfterServiceByCriteria" to ::queryOrderAfterServiceByCriteria,
        "orderafterservice/queryOrderAfterServiceTypeList" to ::queryOrderAfterServiceTypeList,
        "orderafterservice/applyForOrderAfterService" to ::applyForOrderAfterService,
        "options/getOptionsCategory" to ::getOptionsCategory,
        "options/subOptions" to ::subOptions,
        "order/excuteRefund" to ::executeRefund,
        "order/queryOrderByCriteria" to ::queryOrderByCriteria,
        "order/queryOrderDetail" to ::queryOrderDetail,
        "order/cancelOrder" to ::cancelOrder,
        "order/confirmReceive" to ::confirmReceive,
        "order/payOrder" to ::payOrder,
        "order/queryPayAfter" to ::queryPayAfter,
        "logistics/querOrderLogisticsInfoNew" to ::queryOrderLogisticsInfo,
        "userreceiveaddr/getDefaultReceiveAddr" to ::getDefaultReceiveAddr,
        "order/confirmOrder" to ::confirmOrder,
        "order/computeOrderAmount" to ::computeOrderAmount,
        "order/computePromptlyOrderAmount" to ::computeOrderAmount,
        "order/submitOrder" to ::submitOrder,
        "coupon/queryUserAvailableCouponList" to ::queryUserAvailableCouponList,
        "coupon/queryUserRedPacketList" to ::queryUserRedPacketList
    )

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (path in failing) return send(ex, 500, gson.toJson(mapOf("status" to 500, "error" to "Internal Server Error")))
            // pictures the answers link to, from the images/ folder beside data.json
            val image = File(dataFile.absoluteFile.parentFile, path)
            if (path.startsWith("images/") && image.isFile) return send(ex, 200, image.readBytes(), "image/png")
            if (path == "uploadFile/user") return send(ex, 200, uploadUserFile(ex))
            synchronized(lock) { uploads[path] }?.let { return send(ex, 200, it, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream") }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try {
                if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                return send(ex, 400, gson.toJson(mapOf("status" to 400, "error" to "Bad Request", "path" to "/$path")))
            }
            val token = ex.requestHeaders.getFirst("token") ?: ""
            val (status, out) = synchronized(lock) {
                calls.add(RecordedCall(path, token, body))
                val route = routes[path]
                if (route == null) {
                    404 to gson.toJson(mapOf("status" to 404, "error" to "Not Found", "path" to "/$path"))
                } else {
                    val req = Req(path, token, ex.requestHeaders.getFirst("appVersion") ?: "", body)
                    val envelope = try {
                        val r = route(req)
                        mapOf("code" to "00000", "msg" to r.msg, "data" to r.data, "page" to r.page)
                    } catch (f: Fail) {
                        mapOf("code" to f.code, "msg" to f.message)
                    }
                    200 to gson.toJson(envelope)
                }
            }
            send(ex, status, out)
        } catch (e: Exception) {
            send(ex, 500, gson.toJson(mapOf("status" to 500, "error" to e.toString())))
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: String) =
        send(ex, status, json.toByteArray(Charsets.UTF_8), "application/json;charset=UTF-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────

    private fun fail(msg: String, code: String = "10001"): Nothing = throw Fail(code, msg)

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun today(plusDays: Int = 0): String =
        SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + plusDays * 86_400_000L))

    /** "yyyy-MM-dd[ HH:mm:ss]" strings compare in time order; an empty bound is open. */
    private fun active(start: String, end: String): Boolean {
        val t = now()
        return (start.isEmpty() || start <= t) && (end.isEmpty() || t <= end)
    }

    private fun money(v: Double): String =
        BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    private fun versionLess(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    private fun visitKey(userId: Int?) = if (userId == null) "anonymous" else "user:$userId"

    /** The user of a valid token, or null (no token, unknown or expired). */
    private fun userOrNull(r: Req): User? {
        val s = st.sessions[r.token] ?: return null
        if (s.expiresAt <= System.currentTimeMillis()) return null
        return st.users.find { it.id == s.userId }
    }

    private fun user(r: Req): User {
        if (r.token.isEmpty()) fail("请先登录", "-1")
        return userOrNull(r) ?: fail("登录已失效，请重新登录", "-1")
    }

    private fun newSession(u: User): Session {
        val s = Session(UUID.randomUUID().toString().replace("-", ""), u.id, System.currentTimeMillis() + TOKEN_LIFETIME_MS)
        st.sessions[s.token] = s
        return s
    }

    /** A page of the list as the request asks, with the envelope's page block. */
    private fun <T> page(list: List<T>, r: Req): Pair<List<T>, Map<String, Int>> {
        val size = r.pageSize
        val from = minOf((r.currentPage - 1) * size, list.size)
        val to = minOf(from + size, list.size)
        val info = mapOf(
            "count" to list.size, "currentPage" to r.currentPage, "index" to from,
            "pageSize" to size, "pages" to (list.size + size - 1) / size
        )
        return list.subList(from, to) to info
    }

    private fun validPhone(phone: String) = Regex("^1\\d{10}$").matches(phone)

    private fun product(id: Int) = st.products.find { it.id == id }

    private fun skuPrice(p: Product, sku: Sku?): Pair<Double, Double> {
        val origin = if (sku != null && sku.originPrice > 0) sku.originPrice else p.originPrice
        val sell = if (sku != null && sku.sellPrice > 0) sku.sellPrice else p.sellPrice
        return origin to sell
    }

    private fun attrMaps(p: Product, sku: Sku?): List<Map<String, Any>> = (sku?.attrs ?: emptyList()).map {
        mapOf(
            "id" to sku!!.id * 100 + it.attrId, "attrId" to it.attrId, "attrCode" to it.attrCode, "attrName" to it.attrName,
            "attrValueId" to it.attrValueId, "attrValueCode" to it.attrValueCode, "attrValueName" to it.attrValueName,
            "prodId" to p.id, "skuId" to sku.id
        )
    }

    /** The lowest price the user's unused, current coupons give (type "1" amount off, "2" rate). */
    private fun couponPrice(price: Double, u: User?): Double {
        if (u == null) return price
        var best = price
        for (c in st.userCoupons) {
            if (c.userId != u.id || c.couponStatus != 0 || !active(c.usedStartDate, c.usedEndDate.ifEmpty { null }?.plus(" 23:59:59") ?: "")) continue
            if (c.usedCondition != -1.0 && price < c.usedCondition) continue
            val after = when (c.type) {
                "1" -> price - c.usedValue
                "2" -> price * c.usedValue
                else -> price
            }
            best = minOf(best, maxOf(0.0, after))
        }
        return BigDecimal.valueOf(best).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    /** A product as RecommendBean (with the attributes of [sku]). */
    private fun recommend(p: Product, u: User?, sku: Sku? = p.skus.firstOrNull()): Map<String, Any?> {
        val fav = if (u == null) null else st.favorites.find { it.userId == u.id && it.prodId == p.id }
        return mapOf(
            "id" to p.id, "goodsNo" to p.goodsNo, "goodsType" to p.goodsType, "name" to p.name, "mainImg" to p.mainImg,
            "isSold" to p.onSale, "totalStock" to (if (p.skus.isEmpty()) p.stock else p.skus.sumOf { it.stock }),
            "categoryId" to p.categoryId, "originPrice" to p.originPrice, "sellPrice" to p.sellPrice,
            "couponPrice" to couponPrice(p.sellPrice, u), "imgList" to p.imgList, "goodsLabelPic" to p.goodsLabelPic,
            "descr" to p.descr, "isFavorite" to (fav != null), "favoriteId" to (fav?.id ?: 0),
            "isZan" to (u != null && u.id in p.zanUserIds), "zanCount" to p.zanUserIds.size, "content" to p.content,
            "routeCode" to p.routeCode, "prodSkuAttrMap" to attrMaps(p, sku)
        )
    }

    private fun couponMap(c: UserCoupon): Map<String, Any?> = mapOf(
        "id" to c.id, "templateId" to c.templateId, "name" to c.name, "descr" to c.descr, "type" to c.type,
        "usedCondition" to c.usedCondition, "usedValue" to c.usedValue, "priority" to 0, "getTime" to c.getTime,
        "usedTime" to "", "couponStatus" to c.couponStatus, "getChannel" to 1, "categoryId" to 0,
        "usedStartTime" to "", "usedEndTime" to "", "usedStartDate" to c.usedStartDate, "usedEndDate" to c.usedEndDate,
        "useScope" to c.useScope, "specialId" to "", "useScopeDescr" to c.useScopeDescr, "isShowDescribe" to false,
        "isReceive" to true, "isOptimal" to false, "isSelect" to false, "mold" to "", "enterType" to 0,
        "routeCode" to c.routeCode
    )

    private fun adMap(a: Ad): Map<String, Any?> = mapOf(
        "positionId" to a.positionId, "code" to a.code, "name" to a.name, "image" to a.image,
        "cotentText" to a.cotentText, "stime" to a.stime, "endTime" to a.endTime, "jumpUrl" to a.jumpUrl,
        "routeCode" to a.routeCode
    )

    private fun ads(code: String, site: String?): List<Map<String, Any?>> = st.ads
        .filter { it.code == code && (site == null || it.site == site) && active(it.stime, it.endTime) }
        .sortedBy { it.positionId }
        .map(::adMap)

    private fun clerkMap(c: SalesClerk): Map<String, Any?> = mapOf(
        "id" to c.id, "salesName" to c.salesName, "phone" to c.phone, "wechatAccount" to c.wechatAccount,
        "icon" to c.icon, "introduce" to c.introduce, "meiqiaId" to c.meiqiaId, "qrcodeImg" to c.qrcodeImg
    )

    private fun doingAfterServices(u: User) = st.afterServices.count { it.userId == u.id && it.status !in listOf(1, 2, 11) }

    private fun serviceMap(e: ServiceEntry, count: Int? = null): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>(
            "id" to e.id, "icon" to e.icon, "title" to e.title, "tag" to e.tag, "routeCode" to e.routeCode,
            "routeUrl" to e.routeUrl, "status" to e.status, "messageInfoNum" to e.messageInfoNum, "remark" to e.remark
        )
        if (count != null) m["count"] = count
        return m
    }

    /** The count a navigation entry shows, by its routeCode. */
    private fun navCount(e: ServiceEntry, u: User): Int = when (e.routeCode) {
        1042 -> st.favorites.count { it.userId == u.id }
        1043 -> st.userCoupons.count { it.userId == u.id && couponListStatus(it) == 1 }
        1046 -> u.integral
        else -> 0
    }

    private fun userInfo(u: User): Map<String, Any?> = mapOf(
        "id" to u.id, "lastLoginTime" to u.lastLoginTime, "diamondsDiscountRate" to u.diamondsDiscountRate,
        "gender" to u.gender, "salesId" to u.salesId, "birthday" to u.birthday, "userLevel" to u.userLevel,
        "username" to u.username, "nickname" to u.nickname, "phone" to u.phone, "icon" to u.icon,
        "wechatAccount" to u.wechatAccount, "integral" to u.integral, "source" to u.source,
        "userServiceList" to st.userNavigation.filter { it.status == 1 }.map { serviceMap(it, navCount(it, u)) },
        "customerService" to serviceMap(st.customerService, doingAfterServices(u))
    )

    private fun userBase(u: User): Map<String, Any?> = mapOf(
        "id" to u.id, "lastLoginTime" to u.lastLoginTime, "userLevel" to u.userLevel,
        "diamondsDiscountRate" to u.diamondsDiscountRate, "username" to u.username, "nickname" to u.nickname,
        "phone" to u.phone, "icon" to u.icon, "integral" to u.integral, "wechatAccount" to u.wechatAccount,
        "gender" to u.gender
    )

    /** Finds or registers the user of the phone and opens a session: LoginInfoBean. */
    private fun login(phone: String, r: Req): Reply {
        var created = false
        val u = st.users.find { it.phone == phone } ?: User(
            id = (st.users.maxOfOrNull { it.id } ?: 1000) + 1, phone = phone, ctime = now(), isNew = true,
            questionDone = false, couponsGranted = false, source = r.str("loginPlatform").ifEmpty { r.str("registerPlatform") }
        ).also { st.users.add(it); created = true }
        u.lastLoginTime = now()
        val s = newSession(u)
        val clerk = st.salesClerks.find { it.id == u.salesId }
        return Reply(
            mapOf(
                "isRegister" to u.isNew, "isRegisterNew" to created, "userId" to u.id.toString(), "token" to s.token,
                "ctime" to u.ctime, "phone" to u.phone, "salesName" to (clerk?.salesName ?: ""),
                "isQuestion" to !u.questionDone, "expTimestamp" to (s.expiresAt / 1000).toInt()
            ),
            msg = if (created) "注册成功" else "登录成功"
        )
    }

    // ── Splash ───────────────────────────────────────────────────────────────────────────────

    /** The first activity whose period holds now (ActivityInfoBean), or no data. */
    private fun queryActivityInfo(r: Req): Reply {
        val a = st.activities.firstOrNull { active(it.startTime, it.endTime) } ?: return Reply(null)
        return Reply(
            mapOf(
                "activityId" to a.activityId, "routeCode" to a.routeCode, "jumpUrl" to a.jumpUrl,
                "imageAndroid" to (if (a.imageAndroid.startsWith("http")) a.imageAndroid else baseUrl + a.imageAndroid), "activityName" to a.activityName
            )
        )
    }

    /** Counts a visit of the token's user (or an anonymous one); answers the new count. */
    private fun recordUserVisitCount(r: Req): Reply {
        val key = visitKey(userOrNull(r)?.id)
        val n = (st.visits[key] ?: 0) + 1
        st.visits[key] = n
        return Reply(n.toString())
    }

    // ── Login ────────────────────────────────────────────────────────────────────────────────

    /** {phoneNum, ip, verifyCodeType}: issues a 6-digit code for the phone. */
    private fun gainVerifyCode(r: Req): Reply {
        val phone = r.str("phoneNum")
        if (!validPhone(phone)) fail("请输入正确的手机号")
        val code = String.format("%06d", random.nextInt(1_000_000))
        st.verifyCodes[phone] = code
        return Reply(mapOf("phone" to phone), msg = "验证码已发送")
    }

    /** {phoneNum, verfiyCode, ...}: checks and uses up the code, logs in or registers. */
    private fun loginRegisterByVerifyCode(r: Req): Reply {
        val phone = r.str("phoneNum")
        if (!validPhone(phone)) fail("请输入正确的手机号")
        val code = r.str("verfiyCode")
        if (code.isEmpty() || st.verifyCodes[phone] != code) fail("验证码错误")
        st.verifyCodes.remove(phone)
        return login(phone, r)
    }

    /** {token: "ali-<phone>", ...}: the one-key login token names the phone. */
    private fun loginByAli(r: Req): Reply {
        val phone = r.str("token").removePrefix("ali-")
        if (!r.str("token").startsWith("ali-") || !validPhone(phone)) fail("一键登录失败，请使用验证码登录")
        return login(phone, r)
    }

    /** {clientId}: keeps the push client id on the user. */
    private fun bindUserClient(r: Req): Reply {
        val u = user(r)
        val clientId = r.str("clientId")
        if (clientId.isEmpty()) fail("clientId不能为空")
        u.clientId = clientId
        return Reply(null)
    }

    private fun queryUserInfo(r: Req): Reply = Reply(userInfo(user(r)))

    // ── Channel ──────────────────────────────────────────────────────────────────────────────

    private fun getAllRegisterChannel(r: Req): Reply =
        Reply(st.channels.map { mapOf("channelType" to it.channelType, "channelName" to it.channelName) })

    /** {id, channelType, registerChannel}: stores the channel; the user is no longer new. */
    private fun updateUserChannel(r: Req): Reply {
        val u = user(r)
        val id = r.int("id")
        if (id != null && id != u.id) fail("用户信息不匹配")
        val ch = st.channels.find { it.channelType == r.str("channelType") } ?: fail("渠道不存在")
        u.channelType = ch.channelType
        u.registerChannel = r.str("registerChannel")
        u.isNew = false
        return Reply(null)
    }

    // ── Home ─────────────────────────────────────────────────────────────────────────────────

    /** {plateformType}: the version of data.json; forced when the caller's appVersion is below the minimum. */
    private fun queryClientForUpdate(r: Req): Reply {
        val v = st.version
        if (!r.str("plateformType").equals(v.plateformType, ignoreCase = true)) fail("暂无该平台的版本信息")
        val force = if (r.appVersion.isNotEmpty() && versionLess(r.appVersion, v.minCompatibleVersion)) 1 else v.forceUpdate
        return Reply(
            mapOf(
                "plateformType" to v.plateformType, "recentVersion" to v.recentVersion,
                "minCompatibleVersion" to v.minCompatibleVersion, "packageUrl" to v.packageUrl,
                "updateContent" to v.updateContent, "forceUpdate" to force
            )
        )
    }

    /**
     * HomeBannerNewBean: the current "home" ads per site (a site without any has no list), the
     * user's sales clerk, the questionnaire link, and, the first time a user asks, the new-user
     * coupons, which are handed out to the user then (userCouponResponses; absent otherwise).
     */
    private fun queryAdListNew(r: Req): Reply {
        val u = userOrNull(r)
        val list = st.homeSites.map { site -> mapOf("site" to site, "adInfoResponse" to ads("home", site).ifEmpty { null }) }
        var coupons: List<UserCoupon>? = null
        if (u != null && !u.couponsGranted) {
            u.couponsGranted = true
            var id = st.userCoupons.maxOfOrNull { it.id } ?: 0
            coupons = st.newUserCoupons.map {
                UserCoupon(
                    ++id, u.id, it.templateId, it.name, it.descr, it.type, it.usedCondition, it.usedValue, now(),
                    today(), today(it.validDays), 0, it.useScope, it.useScopeDescr, it.routeCode
                )
            }
            st.userCoupons.addAll(coupons)
        }
        val clerk = if (u == null) null else st.salesClerks.find { it.id == u.salesId }
        return Reply(
            mapOf(
                "salesClerkInfoResponse" to clerk?.let(::clerkMap),
                "userCouponResponses" to coupons?.ifEmpty { null }?.map(::couponMap),
                "list" to list,
                "questionnaireUrl" to st.questionnaireUrl
            )
        )
    }

    /** {code}: the current ads of that position code (BannerBean list). */
    private fun queryAdList(r: Req): Reply {
        val code = r.str("code")
        if (code.isEmpty()) fail("广告位编码不能为空")
        return Reply(ads(code, null))
    }

    private fun queryRingShapeList(r: Req): Reply =
        Reply(st.ringShapes.map { mapOf("shapeCode" to it.shapeCode, "shapeName" to it.shapeName) })

    private fun subjectProducts(s: Subject): List<Product> = s.prodIds.mapNotNull(::product).filter { it.onSale }

    /** The subject tabs (SubjectGoodsBean), each with the first page (20) of its products. */
    private fun getSpecialProdList(r: Req): Reply {
        val u = userOrNull(r)
        return Reply(st.subjects.sortedBy { it.sort }.map { s ->
            mapOf(
                "id" to s.id, "isSelect" to false, "homeSiteId" to s.homeSiteId, "title" to s.title,
                "categoryId" to s.categoryId, "routeCode" to s.routeCode, "routeUrl" to s.routeUrl, "sort" to s.sort,
                "prodFrontResponse" to subjectProducts(s).take(20).map { recommend(it, u) }
            )
        })
    }

    /** {id} + page: a page of the subject's products (RecommendBean list). */
    private fun getSpecialGoodsList(r: Req): Reply {
        val s = st.subjects.find { it.id.toString() == r.str("id").substringBefore('.') } ?: fail("专题不存在")
        val u = userOrNull(r)
        val (items, info) = page(subjectProducts(s), r)
        return Reply(items.map { recommend(it, u) }, info)
    }

    // ── Community ────────────────────────────────────────────────────────────────────────────

    /** page: CommunityBean, newest posts first; messageNum = unread replies by others to the user's posts. */
    private fun queryFeedList(r: Req): Reply {
        val u = userOrNull(r)
        val (items, info) = page(st.feeds.filter { it.approved }.sortedByDescending { it.time }, r)
        val feeds = items.map { f ->
            val author = st.users.find { it.id == f.userId }
            mapOf(
                "id" to f.id, "zanNum" to f.zanUserIds.size, "isZan" to (if (u != null && u.id in f.zanUserIds) 1 else 0),
                "replyNum" to st.feedReplies.count { it.feedId == f.id }, "imgs" to f.imgs, "msgTitle" to f.msgTitle,
                "msgContent" to f.msgContent, "videoThumb" to f.videoThumb, "video" to f.video,
                "labelList" to f.labels, "userInfoBase" to author?.let(::userBase), "time" to f.time
            )
        }
        val unread = if (u == null) 0 else st.feedReplies.count { !it.read && toMe(it, u) }
        return Reply(mapOf("feedDetailResponses" to feeds, "messageNum" to unread), info)
    }

    /**
     * {feedId, type, content}: type 2 likes the post and 3 takes the like back (answering the new
     * like count); any other type adds the content as a reply (answering "true").
     */
    private fun replyFeed(r: Req): Reply {
        val u = user(r)
        val feed = st.feeds.find { it.id == r.int("feedId") } ?: fail("动态不存在")
        return when (r.int("type")) {
            2 -> {
                if (u.id !in feed.zanUserIds) feed.zanUserIds.add(u.id)
                Reply(feed.zanUserIds.size.toString())
            }
            3 -> {
                feed.zanUserIds.remove(u.id)
                Reply(feed.zanUserIds.size.toString())
            }
            else -> {
                if (r.str("content").isBlank()) fail("请输入回复内容")
                val (replyId, parentGradeId) = replyTarget(feed, r)
                st.feedReplies.add(FeedReply((st.feedReplies.maxOfOrNull { it.id } ?: 0) + 1, feed.id, u.id, r.str("content"), now(), false, replyId, parentGradeId))
                Reply("true")
            }
        }
    }

    // ── Cart ─────────────────────────────────────────────────────────────────────────────────

    /** A cart line as GoodsBean; isSold && stockIsEnough tells a valid line from an invalid one. */
    private fun goods(c: CartItem): Map<String, Any?> {
        if (c.prodType == 2) return diamondGoods(c)
        val p = product(c.prodId)
        val sku = p?.skus?.find { it.id == c.skuId }
        val (origin, sell) = if (p == null) 0.0 to 0.0 else skuPrice(p, sku)
        val stock = stock(c)
        return mapOf(
            "id" to c.id, "prodType" to c.prodType, "prodId" to c.prodId, "skuId" to c.skuId, "count" to c.count,
            "remark" to c.remark, "ringSize" to c.ringSize, "extJson" to "", "ctime" to c.ctime,
            "prodName" to (p?.name ?: "商品已下架"), "mainImg" to (p?.mainImg ?: ""), "goodsNo" to (p?.goodsNo ?: ""),
            "originPrice" to origin, "sellPrice" to sell, "memberPrice" to sell,
            "stockIsEnough" to (stock >= c.count), "isCheck" to false,
            "isSold" to (p != null && p.onSale && (p.skus.isEmpty() || sku != null)),
            "categoryType" to (p?.categoryType ?: ""), "categoryName" to (p?.categoryName ?: ""),
            "routeCode" to (p?.routeCode ?: 0), "prodSkuAttrMap" to (if (p == null) emptyList() else attrMaps(p, sku))
        )
    }

    /** page: the user's cart lines, newest first (valid and invalid ones). */
    private fun queryShoppingCart(r: Req): Reply {
        val u = user(r)
        val lines = st.cart.filter { it.userId == u.id }.sortedWith(compareByDescending<CartItem> { it.ctime }.thenByDescending { it.id })
        val (items, info) = page(lines, r)
        return Reply(items.map(::goods), info)
    }

    /** {ids}: totals of the user's valid lines among ids (CartPriceBean). */
    private fun calculateShoppingCart(r: Req): Reply {
        val u = user(r)
        val ids = r.ints("ids").toSet()
        var amount = 0.0
        var origin = 0.0
        for (c in st.cart) {
            if (c.userId != u.id || c.id !in ids) continue
            val g = goods(c)
            if (g["isSold"] != true || g["stockIsEnough"] != true) continue
            amount += (g["sellPrice"] as Double) * c.count
            origin += (g["originPrice"] as Double) * c.count
        }
        return Reply(mapOf("shoppingCartAmount" to money(amount), "shoppingCartDiscountAmount" to money(maxOf(0.0, origin - amount))))
    }

    private fun stock(c: CartItem): Int {
        val p = product(c.prodId)
        return (p?.skus?.find { it.id == c.skuId }?.stock ?: p?.stock ?: 0).let { if (it == -1) Int.MAX_VALUE else it }
    }

    /** The user's cart line with the request's id, or a failure. */
    private fun cartLine(r: Req): CartItem {
        val u = user(r)
        return st.cart.find { it.userId == u.id && it.id == r.int("id") } ?: fail("购物车商品不存在")
    }

    /** {id, count}: sets a line's count (at least 1, at most the stock). */
    private fun updateShoppingCartInfo(r: Req): Reply {
        val c = cartLine(r)
        val count = r.int("count") ?: 0
        if (count < 1) fail("商品数量不能小于1")
        if (count > stock(c)) fail("库存不足")
        c.count = count
        return Reply("修改成功")
    }

    /** {id}: removes a line. */
    private fun deleteShoppingCartInfo(r: Req): Reply {
        st.cart.remove(cartLine(r))
        return Reply("删除成功")
    }

    /** Removes the user's invalid lines (off sale or out of stock). */
    private fun deleteFailureShoppingCart(r: Req): Reply {
        val u = user(r)
        st.cart.removeAll { it.userId == u.id && goods(it).let { g -> g["isSold"] != true || g["stockIsEnough"] != true } }
        return Reply("删除成功")
    }

    // ── Mine ─────────────────────────────────────────────────────────────────────────────────

    /** MyServiceBean: the enabled services; no title (no invite banner) when data.json has none. */
    private fun getUserService(r: Req): Reply {
        val m = st.myService
        return Reply(
            mapOf(
                "picUrl" to m.picUrl, "routeCode" to m.routeCode, "routeUrl" to m.routeUrl,
                "title" to m.title.ifEmpty { null }, "shareUrl" to m.shareUrl.ifEmpty { null },
                "userServiceResponseList" to m.services.filter { it.status == 1 }.map { serviceMap(it) }
            )
        )
    }

    private fun orderSub(o: Order, i: Int, it: OrderItem): Map<String, Any?> {
        val p = product(it.prodId)
        val sku = p?.skus?.find { s -> s.id == it.skuId }
        return mapOf(
            "id" to i + 1, "userId" to o.userId, "orderNo" to o.orderNo, "orderSubNo" to "${o.orderNo}-${i + 1}",
            "orderStatus" to o.orderStatus, "prodType" to 1, "prodId" to it.prodId, "skuId" to it.skuId,
            "prodName" to (p?.name ?: ""), "skuName" to (sku?.skuName ?: ""), "attrJson" to (sku?.let { s -> gson.toJson(s.attrs) } ?: ""),
            "frontImg" to url(p?.mainImg ?: ""), "price" to money(it.price), "num" to it.num, "amount" to money(it.price * it.num),
            "extJson" to (if (it.ringSize.isEmpty()) "" else gson.toJson(mapOf("ringSize" to it.ringSize, "metal" to "", "shape" to "", "shapeName" to ""))),
            "categoryType" to (p?.categoryType ?: ""),
            "categoryName" to (p?.categoryName ?: ""), "routeCode" to (p?.routeCode ?: 0)
        )
    }

    /** An order's lines (OrderSubList): a customization order's one line is its customization. */
    private fun orderSubs(o: Order): List<Map<String, Any?>> = o.custom?.let { c ->
        listOf(orderSub(o, 0, OrderItem(price = c.sumPrice.toDoubleOrNull() ?: 0.0)) + mapOf("prodName" to c.customName, "frontImg" to url(c.mainImg)))
    } ?: o.items.mapIndexed { i, it -> orderSub(o, i, it) }

    /** UserOrderBean: counts by order status and the latest shipped order with its tracking. */
    private fun queryUserOrderData(r: Req): Reply {
        val u = user(r)
        val mine = st.orders.filter { it.userId == u.id }
        val shipped = mine.filter { it.orderStatus == 2 }.maxByOrNull { it.deliverTime }
        return Reply(
            mapOf(
                "toPayORderNum" to mine.count { it.orderStatus == 0 },
                "toDeliveryNum" to mine.count { it.orderStatus == 1 },
                "toReceivedNum" to mine.count { it.orderStatus == 2 },
                "doingAfterServiceNum" to doingAfterServices(u),
                "recentlyDeliveryOrder" to shipped?.let { o ->
                    mapOf(
                        "orderNo" to o.orderNo, "subject" to o.subject, "totalNum" to o.totalNum,
                        "actualAmount" to o.actualAmount, "remark" to o.remark, "expressNo" to o.expressNo,
                        "purchaseExpressNo" to "", "deliverTime" to o.deliverTime,
                        "orderSubList" to orderSubs(o),
                        "expressschdule" to o.express
                    )
                }
            )
        )
    }

    // ── After-sales and feedback ─────────────────────────────────────────────────────────────

    /** CustomerServiceBean: the user's after-sales applications, newest first, with their order. */
    private fun queryOrderAfterServiceByCriteria(r: Req): Reply {
        val u = user(r)
        val (items, info) = page(st.afterServices.filter { it.userId == u.id }.sortedByDescending { it.ctime }, r)
        return Reply(items.map { a ->
            mapOf(
                "oasNo" to a.oasNo, "type" to a.type, "typeDesc" to a.typeDesc, "status" to a.status, "desc" to a.desc,
                "ctime" to a.ctime, "order" to st.orders.find { it.orderNo == a.orderNo }?.let(::orderMap)
            )
        }, info)
    }

    /** CustomerServiceTypeBean: the kinds of after-sales service. */
    private fun queryOrderAfterServiceTypeList(r: Req): Reply = Reply(st.serviceTypes)

    /** {orderId (the order number), desc, type}: an application, listed afterwards to review; ApplyServiceBean. */
    private fun applyForOrderAfterService(r: Req): Reply {
        val u = user(r)
        val o = st.orders.find { it.orderNo == r.str("orderId") && it.userId == u.id } ?: fail("订单不存在")
        val type = r.int("type") ?: 0
        val a = AfterService(
            "AS" + SimpleDateFormat("yyyyMMdd").format(Date()) + "%04d".format(st.afterServices.size + 1), u.id, o.orderNo,
            type, st.serviceTypes.find { it.type == type }?.typeDesc ?: "", 0, r.str("desc"), now()
        )
        st.afterServices.add(a)
        return Reply(mapOf("oasNo" to a.oasNo), msg = "申请成功")
    }

    /** OptionsCategoryBean: the feedback categories. */
    private fun getOptionsCategory(r: Req): Reply = Reply(st.feedbackCategories)

    /** {categoryId, userId, content, imgs}: a feedback, kept. */
    private fun subOptions(r: Req): Reply {
        st.feedbacks.add(Feedback(r.str("userId"), r.int("categoryId") ?: 0, r.str("content"), r.str("imgs"), now()))
        return Reply("提交成功")
    }

    // ── Community detail and messages ────────────────────────────────────────────────────────

    /** UserInfo of a feed reply's author or addressee (no feed labels are kept: feedLabelPic ""). */
    private fun replyUser(id: Int): Map<String, Any?>? =
        st.users.find { it.id == id }?.let { userBase(it) + ("feedLabelPic" to "") }

    /**
     * A reply is to the user when someone else wrote it on the user's post or in answer to one of
     * the user's replies.
     */
    private fun toMe(reply: FeedReply, u: User): Boolean {
        if (reply.userId == u.id) return false
        val answered = st.feedReplies.find { it.id == reply.replyId }
        return answered?.userId == u.id || st.feeds.any { it.id == reply.feedId && it.userId == u.id }
    }

    /**
     * {replyId, parentGradeId} of a new reply: both 0 for a reply to the post; otherwise the
     * answered reply must be on the post and the parent is the top-level reply it sits under.
     */
    private fun replyTarget(feed: Feed, r: Req): Pair<Int, Int> {
        val replyId = r.int("replyId") ?: 0
        if (replyId == 0) return 0 to 0
        val answered = st.feedReplies.find { it.id == replyId && it.feedId == feed.id } ?: fail("评论不存在")
        return replyId to (if (answered.parentGradeId == 0) answered.id else answered.parentGradeId)
    }

    /** {feedId}: FeedDetailBean; imgs is null for a post without pictures, video "" without a video. */
    private fun getFeedDetail(r: Req): Reply {
        val u = userOrNull(r)
        val f = st.feeds.find { it.id == r.int("feedId") } ?: fail("动态不存在")
        return Reply(
            mapOf(
                "id" to f.id, "zanNum" to f.zanUserIds.size, "isZan" to (if (u != null && u.id in f.zanUserIds) 1 else 0),
                "replyNum" to st.feedReplies.count { it.feedId == f.id }, "imgs" to f.imgs.ifEmpty { null },
                "msgTitle" to f.msgTitle, "msgContent" to f.msgContent, "videoThumb" to f.videoThumb, "video" to f.video,
                "labelList" to f.labels, "userInfoBase" to st.users.find { it.id == f.userId }?.let(::userBase),
                "customizationCartInfo" to st.plans.find { it.id == f.customizationId }?.let { planMap(it, u) }, "time" to f.time
            )
        )
    }

    /**
     * {feedId}: the replies to the post, newest first (ReplyBean), each with the replies under it
     * oldest first (SubReplyBean; replyUserInfo = the author answered when that is another sub-reply).
     */
    private fun queryReplyList(r: Req): Reply {
        val f = st.feeds.find { it.id == r.int("feedId") } ?: fail("动态不存在")
        val replies = st.feedReplies.filter { it.feedId == f.id }
        val top = replies.filter { it.parentGradeId == 0 }.sortedWith(compareByDescending<FeedReply> { it.time }.thenByDescending { it.id })
        return Reply(top.map { t ->
            mapOf(
                "content" to t.content, "feedReplyId" to t.id, "ctime" to t.time, "userInfo" to replyUser(t.userId),
                "replyUserInfo" to null, "isLastOne" to false, "isSpread" to false,
                "subList" to replies.filter { it.parentGradeId == t.id }.sortedWith(compareBy<FeedReply> { it.time }.thenBy { it.id }).map { s ->
                    val answered = replies.find { it.id == s.replyId }
                    mapOf(
                        "content" to s.content, "ctime" to s.time, "feedReplyId" to s.id, "userInfo" to replyUser(s.userId),
                        "replyUserInfo" to (if (answered == null || answered.id == t.id) null else replyUser(answered.userId))
                    )
                }
            )
        })
    }

    /**
     * page: the replies to the user (see toMe), newest first, as ReplyToMeBean: replyType 1 = a
     * reply to the user's post, 2 = an answer to the user's reply. The page handed out is read.
     */
    private fun replyToMe(r: Req): Reply {
        val u = user(r)
        val mine = st.feedReplies.filter { toMe(it, u) }.sortedWith(compareByDescending<FeedReply> { it.time }.thenByDescending { it.id })
        val (items, info) = page(mine, r)
        items.forEach { it.read = true }
        return Reply(items.map { x ->
            val onMyPost = x.parentGradeId == 0 && st.feeds.any { it.id == x.feedId && it.userId == u.id }
            mapOf(
                "content" to x.content, "ctime" to x.time, "feedBaseId" to x.feedId,
                "replyType" to (if (onMyPost) 1 else 2), "userInfo" to replyUser(x.userId)
            )
        }, info)
    }

    // ── Mine services: coupons, points, favourites, withdrawal, exclusive counselor ─────────

    /**
     * The coupon status the app shows (1 unused, 2 used, 3 expired) of a stored coupon (0 unused,
     * 1 used, 2 expired): an unused coupon whose last day has passed has expired.
     */
    private fun couponListStatus(c: UserCoupon): Int = when {
        c.couponStatus == 1 -> 2
        c.couponStatus == 2 -> 3
        c.usedEndDate.isNotEmpty() && c.usedEndDate < today() -> 3
        else -> 1
    }

    /** {status "1" unused | "2" used | "3" expired} + page: the user's coupons, newest first. */
    private fun queryCouponByCriteria(r: Req): Reply {
        val u = user(r)
        val status = r.int("status") ?: fail("请选择优惠券状态")
        val list = st.userCoupons.filter { it.userId == u.id && couponListStatus(it) == status }
            .sortedWith(compareByDescending<UserCoupon> { it.getTime }.thenByDescending { it.id })
        val (items, info) = page(list, r)
        return Reply(items.map { couponMap(it) + ("couponStatus" to status) }, info)
    }

    /** page: the user's points changes (IntegralBean), newest first. */
    private fun queryUserIntegralRecord(r: Req): Reply {
        val u = user(r)
        val list = st.integralRecords.filter { it.userId == u.id }
            .sortedWith(compareByDescending<IntegralRecord> { it.ctime }.thenByDescending { it.id })
        val (items, info) = page(list, r)
        return Reply(items.map {
            mapOf(
                "id" to it.id, "changeType" to it.changeType, "changeCount" to it.changeCount,
                "category" to it.category, "remark" to it.remark, "ctime" to it.ctime
            )
        }, info)
    }

    /** A favourite product as CollectionBean (prodType 1); an off-sale or missing product has lapsed. */
    private fun collectionMap(f: Favorite, u: User): Map<String, Any?> {
        val p = product(f.prodId)
        val sku = p?.skus?.firstOrNull()
        return mapOf(
            "id" to f.id, "userId" to f.userId, "prodType" to 1, "prodId" to f.prodId, "ctime" to "",
            "prod" to p?.let {
                mapOf(
                    "id" to it.id, "mainImg" to it.mainImg, "name" to it.name, "goodsNo" to it.goodsNo,
                    "categoryId" to it.categoryId, "originPrice" to it.originPrice, "sellPrice" to it.sellPrice,
                    "descr" to it.descr, "imgList" to it.imgList, "video" to "", "isSold" to it.onSale,
                    "supportRefund" to false, "displayPosition" to "", "content" to "",
                    "totalStock" to (if (it.skus.isEmpty()) it.stock else it.skus.sumOf { s -> s.stock }),
                    "isFavorite" to true, "favoriteId" to f.id, "prodSkuAttrMap" to attrMaps(it, sku),
                    "skuList" to emptyList<Any>()
                )
            },
            "price" to (p?.sellPrice ?: 0.0), "name" to (p?.name ?: "商品已下架"),
            "categoryType" to (p?.categoryType?.toIntOrNull() ?: 0), "routeCode" to (p?.routeCode ?: 0),
            "isCompare" to false, "isFailure" to (p == null || !p.onSale), "cutPrice" to 0.0
        )
    }

    /** A favourite loose diamond as CollectionBean (prodType 2, with prodDiamonds). */
    private fun diamondCollectionMap(f: FavoriteDiamond): Map<String, Any?> {
        val d = st.diamonds.first { it.id == f.diamondId }
        return mapOf(
            "id" to f.id, "userId" to f.userId, "prodType" to 2, "prodId" to d.id, "ctime" to f.ctime,
            "prodDiamonds" to mapOf(
                "id" to d.id, "shape" to d.shape, "shapeName" to d.shapeName, "weight" to d.weight, "color" to d.color,
                "clarity" to d.clarity, "cutGrade" to d.cutGrade, "fluorescenceIntensity" to d.fluorescenceIntensity,
                "lab" to d.lab, "certificate" to d.certificate, "price" to d.price, "sellPrice" to d.price,
                "memberPrice" to d.price, "thumbnailImg" to d.thumbnailImg, "isSold" to d.sold, "isSale" to !d.sold,
                "isFavorite" to true, "favoriteId" to f.id, "jsonArray" to emptyList<Any>()
            ),
            "price" to d.price, "name" to "${d.shapeName} ${d.weight}克拉", "categoryType" to 0, "routeCode" to 1014,
            "isCompare" to st.compares.any { it.userId == f.userId && it.diamondId == d.id }, "isFailure" to d.sold,
            "cutPrice" to 0.0
        )
    }

    /** page: the user's favourites (products and loose diamonds), the latest first. */
    private fun queryUserFavorite(r: Req): Reply {
        val u = user(r)
        val all = st.favorites.filter { it.userId == u.id }.map { it.id to collectionMap(it, u) } +
            st.favoriteDiamonds.filter { it.userId == u.id }.map { it.id to diamondCollectionMap(it) }
        val (items, info) = page(all.sortedByDescending { it.first }, r)
        return Reply(items.map { it.second }, info)
    }

    /** {favoriteId}: removes one of the user's favourites (a product or a loose diamond). */
    private fun deleteFavorite(r: Req): Reply {
        val u = user(r)
        val id = r.int("favoriteId")
        val f = st.favorites.find { it.userId == u.id && it.id == id }
        val d = st.favoriteDiamonds.find { it.userId == u.id && it.id == id }
        when {
            f != null -> st.favorites.remove(f)
            d != null -> st.favoriteDiamonds.remove(d)
            else -> fail("收藏不存在")
        }
        return Reply("取消收藏成功")
    }

    /** {diamondsId}: puts a known loose diamond on the user's comparison list (sold ones cannot be). */
    private fun addCompare(r: Req): Reply {
        val u = user(r)
        val id = r.int("diamondsId")
        val d = looseDiamond(id) ?: fail("钻石不存在")
        if (d.sold) fail("该钻石已售出")
        st.compares.add(Compare(u.id, d.id))
        return Reply(true)
    }

    /** The user's sales clerk (SalesClerkInfoResponse, AdviserInfoBean); a relative qrcodeImg is served from images/. */
    private fun querySalesInfo(r: Req): Reply {
        val c = st.salesClerks.find { it.id == user(r).salesId } ?: return Reply(null, msg = "暂无专属顾问")
        return Reply(clerkMap(c) + ("qrcodeImg" to url(c.qrcodeImg)))
    }

    private fun accountMap(a: FinancialAccount): Map<String, Any?> = mapOf(
        "id" to a.id, "userId" to a.userId, "name" to a.name, "account" to a.account, "type" to a.type,
        "status" to a.status, "isSelect" to false, "icon" to a.icon, "remark" to a.remark,
        "ctime" to a.ctime, "mtime" to a.mtime
    )

    /** The user's withdrawal accounts (WithdrawBean), the deleted ones (status 9) left out. */
    private fun queryUserFinancialList(r: Req): Reply {
        val u = user(r)
        return Reply(st.financialAccounts.filter { it.userId == u.id && it.status != 9 }.sortedBy { it.id }.map(::accountMap))
    }

    /** {name, account, type, status}: adds an account; name and account are required, an account only once. */
    private fun addUserFinancial(r: Req): Reply {
        val u = user(r)
        val name = r.str("name").trim()
        val account = r.str("account").trim()
        if (name.isEmpty()) fail("姓名不能为空")
        if (account.isEmpty()) fail("账号不能为空")
        if (st.financialAccounts.any { it.userId == u.id && it.status != 9 && it.account == account }) fail("该账号已添加")
        st.financialAccounts.add(
            FinancialAccount(
                (st.financialAccounts.maxOfOrNull { it.id } ?: 8000L) + 1, u.id, name, account, r.int("type") ?: 0,
                r.int("status") ?: 0, "", "", now(), now()
            )
        )
        return Reply("添加成功")
    }

    /** {id, name, account, type, status}: changes one of the user's accounts (status 9 deletes it); empty texts keep theirs. */
    private fun editUserFinancial(r: Req): Reply {
        val u = user(r)
        val a = st.financialAccounts.find { it.userId == u.id && it.id.toString() == r.str("id").substringBefore('.') && it.status != 9 }
            ?: fail("账号不存在")
        r.str("name").trim().ifEmpty { null }?.let { a.name = it }
        r.str("account").trim().ifEmpty { null }?.let { a.account = it }
        r.int("status")?.let { a.status = it }
        a.mtime = now()
        return Reply("修改成功")
    }

    /** {accountId}: applies to withdraw the user's whole balance to that account (a transfer in status 0). */
    private fun applyTransfer(r: Req): Reply {
        val u = user(r)
        val a = st.financialAccounts.find { it.userId == u.id && it.id.toString() == r.str("accountId").substringBefore('.') && it.status != 9 }
            ?: fail("提现账号不存在")
        val balance = st.withdrawBalances.find { it.userId == u.id }
        if (balance == null || balance.amount <= 0.0) fail("暂无可提现金额")
        st.transfers.add(Transfer((st.transfers.maxOfOrNull { it.id } ?: 8100L) + 1, u.id, a.id, 0, "", now(), now(), balance.amount))
        balance.amount = 0.0
        return Reply("申请成功")
    }

    /** page: the user's withdrawals (WithdrawDetailBean), newest first. */
    private fun transferAll(r: Req): Reply {
        val u = user(r)
        val list = st.transfers.filter { it.userId == u.id }.sortedWith(compareByDescending<Transfer> { it.ctime }.thenByDescending { it.id })
        val (items, info) = page(list, r)
        return Reply(items.map {
            mapOf(
                "id" to it.id, "userId" to it.userId, "accountId" to it.accountId, "status" to it.status,
                "transferTime" to it.transferTime, "ctime" to it.ctime, "mtime" to it.mtime, "amount" to it.amount
            )
        }, info)
    }

    // ── Coloured diamonds and the rare-diamond gallery ───────────────────────────────────────

    /** A coloured diamond as DiamondColoredSearchBean; prices as strings, the coupon price for the user. */
    private fun colorDiamondMap(d: ColorDiamond, u: User?): Map<String, Any?> = mapOf(
        "id" to d.id, "diamondType" to d.diamondType, "shape" to d.shape, "shapeName" to d.shapeName, "weight" to d.weight,
        "color" to d.color, "tonal" to d.tonal, "subTonal" to d.subTonal, "clarity" to d.clarity, "cutGrade" to d.cutGrade,
        "polish" to d.polish, "symmetry" to d.symmetry, "fluorescenceIntensity" to d.fluorescenceIntensity,
        "lab" to d.lab, "certificate" to d.certificate, "price" to money(d.price), "sellPrice" to money(d.sellPrice),
        "couponPrice" to money(couponPrice(d.sellPrice, u)), "thumbnailImg" to d.thumbnailImg,
        "hueSaturationList" to d.hueSaturationList, "prodLabelPicList" to d.prodLabelPicList
    )

    /**
     * page + filters, each left out when absent or empty: paramShape (shape names), paramTonal (hues),
     * paramColorLevel (intensities, "_" for a space), paramClarity, paramCut, paramPolish, paramSymmetry,
     * paramFluorescence (all "-"-joined), gia (the certificate number), carat and price ("min-max", an
     * empty max is open), isHavePhoto (only those with a picture). The list holds those of diamondType;
     * spotCount / globalCount count the matches of type "1" / "2". isPrice orders by price, else isCarat
     * by discount (sellPrice / price): false ascending, true descending.
     */
    private fun getColorDiamondList(r: Req): Reply {
        val matches = st.colorDiamonds.filter {
            r.anyOf("paramShape", it.shapeName) && r.anyOf("paramTonal", it.tonal) &&
                r.anyOf("paramColorLevel", it.color.replace(" ", "_")) && r.anyOf("paramClarity", it.clarity) &&
                r.anyOf("paramCut", it.cutGrade) && r.anyOf("paramPolish", it.polish) && r.anyOf("paramSymmetry", it.symmetry) &&
                r.anyOf("paramFluorescence", it.fluorescenceIntensity) && (r.str("gia").isEmpty() || it.certificate == r.str("gia")) &&
                inRange(r.str("carat"), it.weight) && inRange(r.str("price"), it.sellPrice) &&
                (r.str("isHavePhoto") != "true" || it.thumbnailImg.isNotEmpty())
        }
        var list = matches.filter { r.str("diamondType").isEmpty() || it.diamondType == r.str("diamondType") }
        val order = r.str("isPrice").ifEmpty { r.str("isCarat") }
        if (order.isNotEmpty()) {
            list = if (r.str("isPrice").isNotEmpty()) list.sortedBy { it.sellPrice } else list.sortedBy { it.sellPrice / it.price }
            if (order == "true") list = list.reversed()
        }
        val u = userOrNull(r)
        val (items, info) = page(list, r)
        return Reply(mapOf(
            "list" to items.map { colorDiamondMap(it, u) },
            "spotCount" to matches.count { it.diamondType == "1" }, "globalCount" to matches.count { it.diamondType == "2" }
        ), info)
    }

    /** {id}: one coloured diamond. */
    private fun getColorDiamondByID(r: Req): Reply {
        val d = st.colorDiamonds.find { it.id == r.int("id") } ?: fail("钻石不存在")
        return Reply(colorDiamondMap(d, userOrNull(r)))
    }

    /** {prodId, stats}: stats 0 likes the product, 1 takes the user's like back; answers the new like count. */
    private fun editProdZan(r: Req): Reply {
        val u = user(r)
        val p = product(r.int("prodId") ?: 0) ?: fail("商品不存在")
        if (r.int("stats") == 1) p.zanUserIds.remove(u.id) else if (u.id !in p.zanUserIds) p.zanUserIds.add(u.id)
        return Reply(p.zanUserIds.size.toString())
    }

    // ── Settings: shipping addresses, areas, message switch, account ────────────────────────

    @JvmStatic fun addresses(userId: Int): List<Address> = synchronized(lock) { st.addresses.filter { it.userId == userId } }

    private fun addressMap(a: Address): Map<String, Any?> = mapOf(
        "id" to a.id, "userId" to a.userId, "receiverName" to a.receiverName, "phoneNum" to a.phoneNum,
        "isDefault" to a.isDefault, "postCode" to a.postCode, "provinceId" to a.provinceId,
        "provinceName" to a.provinceName, "cityId" to a.cityId, "cityName" to a.cityName, "areaId" to a.areaId,
        "areaName" to a.areaName, "addrDetail" to a.addrDetail, "isDelete" to false, "ctime" to a.ctime,
        "mtime" to a.mtime
    )

    /** A page of the user's addresses (AddressBean), the default first, then the last changed first. */
    private fun queryUserReceiveAddr(r: Req): Reply {
        val u = user(r)
        val mine = st.addresses.filter { it.userId == u.id }
            .sortedWith(compareByDescending<Address> { it.isDefault }.thenByDescending { it.mtime }.thenByDescending { it.id })
        val (list, info) = page(mine, r)
        return Reply(list.map { addressMap(it) }, info)
    }

    private fun area(id: Long, level: Int, parentId: Long): Area? =
        st.areas.find { it.areaId == id && it.level == level && it.parentId == parentId }

    /**
     * {id (0 adds), receiverName, phoneNum, provinceId/Name, cityId/Name, areaId/Name, addrDetail}:
     * checks the fields and that the area lies in the city and the city in the province; answers the
     * address id. A user's first address is the default one.
     */
    private fun saveOrUpdateReceiveAddr(r: Req): Reply {
        val u = user(r)
        val name = r.str("receiverName").trim()
        val phone = r.str("phoneNum").trim()
        val detail = r.str("addrDetail").trim()
        if (name.isEmpty()) fail("收货人姓名不能为空")
        val province = area(r.long("provinceId"), 1, 0) ?: fail("请选择省份")
        val city = area(r.long("cityId"), 2, province.areaId) ?: fail("请选择城市")
        val district = area(r.long("areaId"), 3, city.areaId) ?: fail("请选择区县")
        if (detail.isEmpty()) fail("详细地址不能为空")
        val id = r.int("id") ?: 0
        val a = if (id == 0) {
            Address(
                id = (st.addresses.maxOfOrNull { it.id } ?: 0) + 1, userId = u.id,
                isDefault = st.addresses.none { it.userId == u.id }, ctime = now()
            ).also { st.addresses.add(it) }
        } else {
            st.addresses.find { it.id == id && it.userId == u.id } ?: fail("地址不存在")
        }
        a.receiverName = name
        a.phoneNum = phone
        a.provinceId = province.areaId
        a.provinceName = province.areaName
        a.cityId = city.areaId
        a.cityName = city.areaName
        a.areaId = district.areaId
        a.areaName = district.areaName
        a.addrDetail = detail
        a.mtime = now()
        return Reply(a.id.toLong(), msg = "保存成功")
    }

    /** {id}: the areas under that one (AreaBean); id 0 lists the provinces. */
    private fun queryArea(r: Req): Reply {
        val parent = r.long("id")
        return Reply(st.areas.filter { it.parentId == parent }.map {
            mapOf("areaId" to it.areaId, "areaName" to it.areaName, "parentId" to it.parentId, "level" to it.level)
        })
    }

    /** SwitchBean of the user. */
    private fun queryUserMessageSwitch(r: Req): Reply = Reply(mapOf("isOpen" to user(r).messageOpen))

    /** {isOpen}: stores the user's switch. */
    private fun setUserMessageSwitch(r: Req): Reply {
        val u = user(r)
        val open = r.data.get("isOpen")
        if (open == null || !open.isJsonPrimitive || !open.asJsonPrimitive.isBoolean) fail("参数错误")
        u.messageOpen = open.asBoolean
        return Reply(if (u.messageOpen) "开启成功" else "关闭成功")
    }

    /** Cancels the account: the user, their sessions, addresses, cart and favorites are removed. */
    private fun userCancel(r: Req): Reply {
        val u = user(r)
        st.users.remove(u)
        st.sessions.values.removeAll { it.userId == u.id }
        st.addresses.removeAll { it.userId == u.id }
        st.cart.removeAll { it.userId == u.id }
        st.favorites.removeAll { it.userId == u.id }
        return Reply("注销成功")
    }

    /** {username, wechatAccount, icon}: the user's profile as the info editor saves it. */
    private fun updateUserInfo(r: Req): Reply {
        val u = user(r)
        val name = r.str("username").trim()
        if (name.isEmpty()) fail("昵称不能为空")
        if (name.length > 20) fail("昵称不能超过20个字")
        u.username = name
        u.wechatAccount = r.str("wechatAccount").trim()
        if (r.str("icon").isNotEmpty()) u.icon = r.str("icon")
        return Reply("更新成功")
    }

    /**
     * The multipart upload (form field "file"): answers UploadImageBean with an address for the
     * file, named after it, where it is kept and served; type "video" for a video, else "image".
     */
    private fun uploadUserFile(ex: HttpExchange): String {
        val bytes = ex.requestBody.readBytes()
        val token = ex.requestHeaders.getFirst("token") ?: ""
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        return synchronized(lock) {
            calls.add(RecordedCall("uploadFile/user", token, JsonObject()))
            val envelope = try {
                user(Req("uploadFile/user", token, "", JsonObject()))
                // the part named "file": its headers, a blank line, its bytes, then the boundary
                val body = String(bytes, Charsets.ISO_8859_1)
                val part = Regex("name=\"file\"; filename=\"([^\"]+)\".*?\r\n\r\n", RegexOption.DOT_MATCHES_ALL).find(body)
                if (!type.startsWith("multipart/form-data") || part == null) fail("请选择要上传的文件")
                val end = body.indexOf("\r\n--" + type.substringAfter("boundary=").trim('"'), part.range.last + 1)
                val key = "uploads/" + UUID.randomUUID().toString().replace("-", "") + "/" + part.groupValues[1]
                uploads[key] = bytes.copyOfRange(part.range.last + 1, if (end < 0) bytes.size else end)
                val src = baseUrl + key
                mapOf("code" to "00000", "msg" to "上传成功", "data" to mapOf("src" to src, "thumb" to src, "type" to if (URLConnection.guessContentTypeFromName(key)?.startsWith("video/") == true) "video" else "image"))
            } catch (f: Fail) {
                mapOf("code" to f.code, "msg" to f.message)
            }
            gson.toJson(envelope)
        }
    }

    // ── Catalogue: attributes, products by criteria, product detail, SKUs, try-on pictures ──

    /** A picture of images/ (a relative path) as a URL of this server. */
    private fun url(path: String) = if (path.isEmpty() || path.startsWith("http")) path else baseUrl + path

    private fun Req.strs(key: String): List<String> = data.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

    /** The product's first SKU that has all of [codes] (empty ones ask nothing), or null. */
    private fun skuWith(p: Product, codes: List<String>): Sku? =
        p.skus.find { s -> codes.filter { it.isNotEmpty() }.all { c -> s.attrs.any { it.attrValueCode == c } } }

    /** {prodCategoryId}: the attributes of the category's SKUs on sale, with their values (QueryAttrBean). */
    private fun queryAttrOnListByCategory(r: Req): Reply {
        val category = r.int("prodCategoryId")
        val attrs = st.products.filter { it.onSale && it.categoryId == category }.flatMap { p -> p.skus.flatMap { it.attrs } }
        return Reply(attrs.groupBy { it.attrId }.toSortedMap().values.map { same ->
            val a = same.first()
            mapOf(
                "id" to a.attrId, "categoryId" to category, "attrName" to a.attrName, "attrCode" to a.attrCode, "sort" to a.attrId,
                "attrValueList" to same.distinctBy { it.attrValueCode }.sortedBy { it.attrValueId }.map {
                    mapOf("code" to it.attrValueCode, "value" to it.attrValueName, "attrName" to a.attrName, "attrCode" to a.attrCode, "isSelect" to false)
                }
            )
        })
    }

    /**
     * page of {prodCategoryId, name, attrValueCodeList, shape, auxiliaryDrill, isPrice (0 cheapest
     * first, 1 dearest first; none: as listed)}: the category's products on sale whose name holds the
     * words, with a SKU of those values (RecommendBean).
     */
    private fun queryProdByCriteria(r: Req): Reply {
        val u = userOrNull(r)
        val codes = r.strs("attrValueCodeList") + r.str("shape") + r.str("auxiliaryDrill")
        val found = st.products.filter { p -> p.onSale && (r.int("prodCategoryId") == null || p.categoryId == r.int("prodCategoryId")) && p.name.contains(r.str("name")) }.mapNotNull { p ->
            if (p.skus.isEmpty()) (if (codes.all { it.isEmpty() }) p to null else null) else skuWith(p, codes)?.let { p to it }
        }
        val sorted = when (r.int("isPrice")) {
            0 -> found.sortedBy { it.first.sellPrice }
            1 -> found.sortedByDescending { it.first.sellPrice }
            else -> found
        }
        val (items, info) = page(sorted, r)
        return Reply(items.map { recommend(it.first, u, it.second) }, info)
    }

    /** The product's attributes to choose (DiamondSelectBean): its SKUs' and, for a ring, its sizes. */
    private fun attrItems(p: Product): List<Map<String, Any?>> {
        fun value(id: Int, code: String, name: String) = mapOf("select" to false, "value" to name, "id" to id, "code" to code, "headerValue" to "", "headerCode" to "")
        val items = p.skus.flatMap { it.attrs }.groupBy { it.attrId }.toSortedMap().values.map { same ->
            mapOf("id" to same[0].attrId, "attrCode" to same[0].attrCode, "attrName" to same[0].attrName,
                "attrValueList" to same.distinctBy { it.attrValueCode }.sortedBy { it.attrValueId }.map { value(it.attrValueId, it.attrValueCode, it.attrValueName) })
        }
        if (p.ringSizes.isEmpty()) return items
        return items + mapOf("id" to 2, "attrCode" to "RingSize", "attrName" to "圈号", "attrValueList" to p.ringSizes.map { value(0, it, it + "号") })
    }

    /** A SKU of the product (the product itself when it has none) as SkuList; stock -1 is unlimited. */
    private fun skuMap(p: Product, sku: Sku?, u: User?): Map<String, Any?> {
        val (origin, sell) = skuPrice(p, sku)
        val params = listOf(mapOf("label" to "商品编号", "value" to p.goodsNo)) + (sku?.attrs ?: emptyList()).map { mapOf("label" to it.attrName, "value" to it.attrValueName) }
        return mapOf(
            "id" to (sku?.id ?: 0), "prodId" to p.id, "skuNo" to (sku?.skuNo ?: p.goodsNo), "skuName" to (sku?.skuName ?: p.name),
            "frontImg" to url(p.mainImg), "sideImg" to "", "shareImg" to url(p.mainImg), "otherImg" to emptyList<String>(), "video" to "",
            "originPrice" to origin, "sellPrice" to sell, "couponPrice" to couponPrice(sell, u),
            "totalStock" to (sku?.stock ?: p.stock), "soldStock" to 0, "descrJsonArray" to emptyList<Any>(),
            "prodDescInfo" to listOf(mapOf("title" to "商品参数", "info" to params)), "skuShapList" to emptyList<String>(),
            "couponList" to prodCoupons(p.categoryId).map { it.name },
            "imageList" to (p.imgList.ifEmpty { listOf(p.mainImg) }).map { mapOf("type" to "img", "path" to url(it)) }
        )
    }

    private fun onSale(r: Req): Product = product(r.int("prodId") ?: 0)?.takeIf { it.onSale } ?: fail("商品已下架")

    /** The SKU of {attrValueCodeList or attrs, shape}, or the first one. */
    private fun chosenSku(p: Product, r: Req): Sku? = skuWith(p, r.strs("attrValueCodeList") + r.strs("attrs") + r.str("shape")) ?: p.skus.firstOrNull()

    /** {prodId, shape, attrValueCodeList}: the product's page (DiamondDetailBean) with the chosen SKU. */
    private fun queryProdInfoById(r: Req): Reply {
        val p = onSale(r)
        val u = userOrNull(r)
        val fav = if (u == null) null else st.favorites.find { it.userId == u.id && it.prodId == p.id }
        val m = p.module
        return Reply(mapOf(
            "id" to p.id, "goodsNo" to p.goodsNo, "goodsType" to p.goodsType, "name" to p.name, "categoryId" to p.categoryId,
            "originPrice" to p.originPrice, "sellPrice" to p.sellPrice, "couponPrice" to couponPrice(p.sellPrice, u),
            "descr" to p.descr, "mainImg" to url(p.mainImg), "imgList" to p.imgList.joinToString(","), "isSold" to p.onSale,
            "totalStock" to (if (p.skus.isEmpty()) p.stock else p.skus.sumOf { it.stock }),
            "isFavorite" to (fav != null), "favoriteId" to (fav?.id ?: 0), "sku" to skuMap(p, chosenSku(p, r), u),
            "attrItemList" to attrItems(p), "goodsLabelPic" to p.goodsLabelPic,
            "prodLabelPicList" to p.labels.map { mapOf("labelUrl" to url(it.labelUrl), "redirectUrl" to it.redirectUrl, "clientCode" to it.clientCode) },
            "shoppingCartCount" to (if (u == null) 0 else st.cart.count { it.userId == u.id }), "contentPath" to "#/goods/${p.id}",
            "module" to mapOf("guarantee" to m.guarantee, "commit" to m.commit, "detailAttr" to m.detailAttr, "detailWeb" to m.detailWeb, "modelHand" to m.modelHand)
        ))
    }

    /** {prodId, shape, attrValueCodeList}: what the spec dialog offers (DiamondDialogBean). */
    private fun queryProdAttrMapByProdId(r: Req): Reply {
        val p = onSale(r)
        return Reply(mapOf(
            "prodId" to p.id, "frontImg" to url(p.mainImg), "prodName" to p.name, "attrItemDetail" to attrItems(p),
            "skuFrontResponse" to skuMap(p, chosenSku(p, r), userOrNull(r)), "ringSizeData" to "", "ringShapeData" to ""
        ))
    }

    /** {prodId, attrs, shape}: the SKU with those values (SkuList). */
    private fun querySkuByProdAndAttr(r: Req): Reply {
        val p = onSale(r)
        val sku = if (p.skus.isEmpty()) null else skuWith(p, r.strs("attrs") + r.str("shape")) ?: fail("该规格暂无现货")
        return Reply(skuMap(p, sku, userOrNull(r)))
    }

    /** {prodId, shape, attrs}: the try-on pictures of the chosen SKU's shape, one per main-stone carat (WearModelBean). */
    private fun queryProdPreviewByProdAndAttr(r: Req): Reply {
        val p = onSale(r)
        val sku = chosenSku(p, r)
        val shape = r.str("shape").ifEmpty { sku?.attrs?.find { it.attrCode == "DiamondsShape" }?.attrValueCode ?: "" }
        val previews = p.previews.filter { shape.isEmpty() || it.shape == shape }
        return Reply(mapOf(
            "prodId" to p.id, "skuId" to (sku?.id ?: 0), "diamondsShape" to shape, "previewImg" to url(previews.firstOrNull()?.frontImg ?: ""),
            "attrItemDetail" to attrItems(p), "shapeCarat" to previews.map { it.diamondsCarat },
            "ringImgList" to previews.map { mapOf("diamondsCarat" to it.diamondsCarat, "frontImg" to url(it.frontImg), "handPartImg" to url(it.handPartImg), "handWholeImg" to url(it.handWholeImg)) }
        ))
    }

    // ── Orders and payment ───────────────────────────────────────────────────────────────────

    /** The user's order of the request's orderNo (an unpaid one past its expireTime is expired first). */
    private fun userOrder(r: Req): Order {
        val u = user(r)
        val o = st.orders.find { it.userId == u.id && it.orderNo == r.str("orderNo") } ?: fail("订单不存在")
        return expire(o)
    }

    private fun expire(o: Order): Order {
        if (o.orderStatus == 0 && o.expireTime.isNotEmpty() && o.expireTime < now()) o.orderStatus = 6
        return o
    }

    private fun customMap(o: Order): Map<String, Any?>? = o.custom?.let { c ->
        mapOf(
            "id" to c.id, "isDiy" to c.isDiy, "customName" to c.customName, "status" to c.status, "mainImg" to url(c.mainImg),
            "desginDrawing" to c.desginDrawing.map(::url), "diyImgs" to emptyList<String>(), "finishProdDrawing" to emptyList<String>(),
            "extJson" to mapOf("ringSize" to c.ringSize, "metal" to c.metal, "shape" to "", "shapeName" to ""),
            "sumPrice" to c.sumPrice, "diamondsResponse" to c.diamond
        )
    }

    /** An order as OrderBean. */
    private fun orderMap(o: Order): Map<String, Any?> = mapOf(
        "orderType" to o.orderType, "orderNo" to o.orderNo, "subject" to o.subject, "totalNum" to o.totalNum,
        "totalAmount" to o.totalAmount.ifEmpty { o.actualAmount }, "actualAmount" to o.actualAmount,
        "selectPayType" to o.selectPayType, "paidAmount" to o.paidAmount, "remark" to o.remark,
        "orderStatus" to o.orderStatus, "statusRemark" to o.statusRemark, "refundStatus" to o.refundStatus,
        "refundNo" to o.refundNo, "refundAmount" to o.refundAmount, "deliverType" to o.deliverType,
        "expressAmount" to o.expressAmount, "expressNo" to o.expressNo, "purchaseStatus" to 0,
        "purchaseExpressNo" to o.purchaseExpressNo, "expireTime" to o.expireTime, "payTime" to o.payTime,
        "deliverTime" to o.deliverTime, "finishTime" to o.finishTime, "cancelTime" to o.cancelTime, "ctime" to o.ctime,
        "depositAmount" to o.depositAmount, "finalAmount" to o.finalAmount, "supportRefund" to o.supportRefund,
        "orderSubList" to orderSubs(o), "orderStatusLogList" to emptyList<Any>(),
        "orderAddr" to o.addr?.let { a -> addressMap(a) },
        "orderDiscountDetailList" to o.discounts.mapIndexed { i, d ->
            mapOf("id" to i + 1, "orderId" to 0, "discountType" to d.discountType, "discountAmount" to d.discountAmount)
        },
        "orderRefundInfo" to (if (o.refundNo.isEmpty()) null else mapOf("refundNo" to o.refundNo, "refundAmount" to o.refundAmount, "refundStatus" to o.refundStatus, "refundTime" to o.refundTime)),
        "expressschdule" to o.express, "orderCustomInfo" to customMap(o)
    )

    /** {status "" all | "1" to pay | "2" to deliver | "3" to receive | "4" cancelled} + page: the user's orders, newest first. */
    private fun queryOrderByCriteria(r: Req): Reply {
        val u = user(r)
        val statuses = when (r.str("status")) {
            "1" -> listOf(0)
            "2" -> listOf(1)
            "3" -> listOf(2)
            "4" -> listOf(5, 6)
            else -> null
        }
        val list = st.orders.filter { it.userId == u.id }.map(::expire).filter { statuses == null || it.orderStatus in statuses }
            .sortedByDescending { it.ctime }
        val (items, info) = page(list, r)
        return Reply(items.map(::orderMap), info)
    }

    private fun queryOrderDetail(r: Req): Reply = Reply(orderMap(userOrder(r)))

    /** {orderNo}: an unpaid order is closed. */
    private fun cancelOrder(r: Req): Reply {
        val o = userOrder(r)
        if (o.orderStatus != 0) fail("订单状态已变更，无法取消")
        o.orderStatus = 5
        o.cancelTime = now()
        return Reply("取消成功")
    }

    /** {orderNo}: a shipped order is received. */
    private fun confirmReceive(r: Req): Reply {
        val o = userOrder(r)
        if (o.orderStatus != 2) fail("订单状态已变更，无法确认收货")
        o.orderStatus = 3
        o.finishTime = now()
        return Reply("确认收货成功")
    }

    /**
     * {orderNo, payChannel, payType}: records the payment asked for and answers PayOrderBean with the
     * Alipay order string; the order stays unpaid until the money comes (billing's own work).
     * payType 1 or 2 pays an unpaid order (its deposit for a deposit order), 3 the balance of a
     * customization whose deposit is paid.
     */
    private fun payOrder(r: Req): Reply {
        val o = userOrder(r)
        val payType = r.int("payType") ?: 0
        val amount = when {
            payType == 3 && o.orderStatus == 1 && o.custom?.status == "1" -> o.finalAmount
            (payType == 1 || payType == 2) && o.orderStatus == 0 -> if (o.selectPayType == 2) o.depositAmount else o.actualAmount
            else -> fail("订单状态已变更，无法支付")
        }
        val p = Payment("P" + System.currentTimeMillis() + (st.payments.size + 1), o.orderNo, payType, r.int("payChannel") ?: 1, amount, now())
        st.payments.add(p)
        val biz = gson.toJson(mapOf("out_trade_no" to p.payNo, "total_amount" to amount, "subject" to o.subject))
        return Reply(mapOf(
            "orderNo" to o.orderNo, "orderStatus" to o.orderStatus, "payNo" to p.payNo,
            "extraInfo" to mapOf("payStr" to "method=alipay.trade.app.pay&charset=utf-8&biz_content=$biz")
        ))
    }

    /** {orderNo}: an out-of-stock order that allows it is refunded what was paid. */
    private fun executeRefund(r: Req): Reply {
        val o = userOrder(r)
        if (o.orderStatus != 7 || !o.supportRefund) fail("该订单不支持退款")
        o.orderStatus = 4
        o.refundStatus = 4
        o.refundNo = "RF" + System.currentTimeMillis()
        o.refundAmount = o.paidAmount
        o.refundTime = now()
        return Reply("退款成功")
    }

    /** PayResultBean: the user's latest payment asked for and the window picture of data.json. */
    private fun queryPayAfter(r: Req): Reply {
        val u = user(r)
        val p = st.payments.lastOrNull { pay -> st.orders.any { it.orderNo == pay.orderNo && it.userId == u.id } } ?: fail("暂无支付记录")
        return Reply(mapOf(
            "orderPayDoc" to "订单${p.orderNo}支付金额¥${p.amount}",
            "orderWindow" to st.orderWindow?.let { w -> w + ("imgUrl" to url(w["imgUrl"] ?: "")) }
        ))
    }

    /** {orderNo}: LogisticsInfoBean: the parcel, its tracks grouped by expressStatus (newest first) and the goods. */
    private fun queryOrderLogisticsInfo(r: Req): Reply {
        val o = userOrder(r)
        val expressNo = o.expressNo.ifEmpty { o.purchaseExpressNo }
        if (expressNo.isEmpty()) fail("暂无物流信息")
        val groups = ArrayList<Pair<String, MutableList<Track>>>()
        for (t in o.tracks.sortedByDescending { it.time }) {
            if (groups.lastOrNull()?.first == t.expressStatus) groups.last().second.add(t) else groups.add(t.expressStatus to mutableListOf(t))
        }
        val c = o.custom
        val goods = if (c == null) mapOf(
            "type" to "0", "goodsNum" to o.totalNum.toString(), "ordinary" to o.items.map {
                val p = product(it.prodId)
                mapOf("goodsName" to (p?.name ?: ""), "img" to url(p?.mainImg ?: ""), "price" to money(it.price), "num" to it.num,
                    "info" to (p?.skus?.find { s -> s.id == it.skuId }?.skuName ?: ""))
            }
        ) else mapOf(
            "type" to (if (c.isDiy) "2" else "1"), "goodsNum" to "1", "customGoods" to mapOf(
                "type" to (if (c.isDiy) "2" else "1"), "goodsName" to c.customName, "customImg" to url(c.mainImg),
                "diamondsInfo" to (c.diamond?.let { d -> "${d.get("shapeName")?.asString} ${d.get("weight")?.asString}克拉" } ?: ""),
                "ringsInfo" to "圈号:${c.ringSize}  材质:${c.metal}", "price" to c.sumPrice, "num" to 1
            )
        )
        return Reply(mapOf(
            "logisticsInfo" to mapOf(
                "expressNo" to expressNo, "expressType" to "", "expressName" to o.expressName, "expressLogo" to "",
                "logisticsStatus" to o.logisticsStatus, "logisticsType" to o.logisticsType
            ),
            "remakeList" to groups.map { (status, tracks) ->
                mapOf("expressStatus" to status, "schduleList" to tracks.map { mapOf("type" to status, "time" to it.time, "status" to it.status) })
            },
            "goodsInfo" to goods
        ))
    }

    /** The user's default address (AddressBean), or none. */
    private fun getDefaultReceiveAddr(r: Req): Reply {
        val u = user(r)
        return Reply(st.addresses.find { it.userId == u.id && it.isDefault }?.let { addressMap(it) })
    }

    // ── Confirming and submitting an order ───────────────────────────────────────────────────

    /** Insured delivery (deliverType 2) costs this much; deliverType 1 is free. */
    private const val INSURED_DELIVERY_FEE = 50.0

    /**
     * The goods of an order being confirmed, as cart lines: none for a customization order (its
     * plan, orderPlan), the user's cart lines of idList (a cart order), else the one product of
     * prodId/skuId (buy now; confirmOrder names the sku in idList).
     */
    private fun orderLines(r: Req, u: User, plan: Plan?): List<CartItem> {
        if (plan != null) return emptyList()
        if (r.data.has("idList") && r.str("type") != "2") {
            val lines = st.cart.filter { it.userId == u.id && it.id in r.ints("idList") }
            if (lines.isEmpty()) fail("请选择商品")
            return lines
        }
        val skuId = r.int("skuId") ?: r.ints("idList").firstOrNull() ?: 0
        val p = product(r.int("prodId") ?: 0) ?: st.products.find { p -> p.skus.any { it.id == skuId } } ?: fail("商品不存在")
        return listOf(CartItem(userId = u.id, prodId = p.id, skuId = skuId, count = r.int("count") ?: 1, ringSize = r.str("ringSize").ifEmpty { r.str("circleNo") }))
    }

    private fun goodsAmount(lines: List<CartItem>) = lines.sumOf { (goods(it)["sellPrice"] as Double) * it.count }

    /** The plan a customization order (placeOrderType 2) buys: the user's plan of idList; null for goods. */
    private fun orderPlan(r: Req, u: User): Plan? =
        if (r.int("placeOrderType") != 2) null else st.plans.find { it.userId == u.id && it.id in r.ints("idList") } ?: fail("定制方案不存在")

    /** The goods amount of an order: its plan's price, else its lines'. */
    private fun goodsAmount(plan: Plan?, lines: List<CartItem>): Double =
        if (plan == null) goodsAmount(lines) else planPrice(plan) ?: fail("定制方案暂未报价")

    /** The user's unused coupon of type "1" (amount off) or "2" (rate) usable now on [amount]. */
    private fun usableCoupons(u: User, amount: Double) = st.userCoupons.filter {
        it.userId == u.id && couponListStatus(it) == 1 && active(it.usedStartDate, "") && it.type != "3" &&
            (it.usedCondition == -1.0 || amount >= it.usedCondition)
    }

    private fun redPackets(u: User) = st.userCoupons.filter { it.userId == u.id && couponListStatus(it) == 1 && active(it.usedStartDate, "") && it.type == "3" }

    private fun couponOff(c: UserCoupon, amount: Double) = if (c.type == "2") amount * (1 - c.usedValue) else c.usedValue

    /**
     * OrderAmountResponse with its parts: the goods less the coupons (one a type), the red packet
     * and the points (100 a yuan, as many as the rest allows), plus insured delivery; a deposit
     * order pays 30 % first.
     */
    private fun amounts(u: User, goods: Double, couponIds: List<Int>, cashId: Int, useIntegral: Boolean, deliverType: Int, selectPayType: Int): Pair<Map<String, Any>, List<Discount>> {
        val usable = usableCoupons(u, goods)
        val coupons = couponIds.map { id -> usable.find { it.id == id } ?: fail("优惠券不可用") }
        val couponOff = minOf(goods, coupons.sumOf { couponOff(it, goods) })
        val packet = if (cashId == 0) null else redPackets(u).find { it.id == cashId } ?: fail("红包不可用")
        val cashOff = minOf(goods - couponOff, packet?.usedValue ?: 0.0)
        val maxIntegral = minOf(u.integral / 100, (goods - couponOff - cashOff).toInt()) * 100
        val integralOff = if (useIntegral) maxIntegral / 100.0 else 0.0
        val express = if (deliverType == 2) INSURED_DELIVERY_FEE else 0.0
        val fact = goods - couponOff - cashOff - integralOff + express
        val deposit = if (selectPayType == 2) BigDecimal.valueOf(fact * 0.3).setScale(0, RoundingMode.HALF_UP).toDouble() else 0.0
        val discounts = listOf(Discount(1, money(couponOff)), Discount(2, money(cashOff)), Discount(3, money(integralOff))).filter { it.discountAmount != "0" }
        return mapOf(
            "orderAmount" to money(goods), "couponDiscountAmount" to money(couponOff), "cashDiscountAmount" to money(cashOff),
            "discountAmount" to money(couponOff + cashOff + integralOff), "maxUseIntegral" to maxIntegral,
            "integralAmount" to money(maxIntegral / 100.0), "expressAmount" to money(INSURED_DELIVERY_FEE),
            "factAmount" to money(fact), "depositAmount" to money(deposit), "finalAmount" to money(if (deposit > 0) fact - deposit else 0.0)
        ) to discounts
    }

    private fun amountsOf(r: Req, u: User, goods: Double) = amounts(
        u, goods, r.ints("couponRecordIdList"), r.int("cashRecordId") ?: 0, r.data.get("useIntegral")?.asBoolean ?: false,
        r.int("deliverType") ?: 1, r.int("selectPayType") ?: 1
    )

    /**
     * {type "1" cart | "2" buy now, placeOrderType, prodType, count, circleNo, idList}: ConfirmOrderBean:
     * the goods (type "0"; each line at the price it is charged, which the page shows as originPrice)
     * or the plan (type "1", a personalised one "2", at its price), the best coupon of each type and
     * the best red packet picked, points used, a batchNo for the coupon list of this order.
     */
    private fun confirmOrder(r: Req): Reply {
        val u = user(r)
        val plan = orderPlan(r, u)
        val lines = orderLines(r, u, plan)
        val goods = goodsAmount(plan, lines)
        val picked = usableCoupons(u, goods).groupBy { it.type }.values.map { same -> same.maxByOrNull { couponOff(it, goods) }!! }
        val packet = redPackets(u).maxByOrNull { it.usedValue }
        val (amount, _) = amounts(u, goods, picked.map { it.id }, packet?.id ?: 0, true, 1, 1)
        val batchNo = "B" + UUID.randomUUID().toString().replace("-", "").take(16)
        st.batches[batchNo] = Batch(u.id, goods)
        return Reply(mapOf(
            "type" to (if (plan == null) "0" else if (plan.isDiy) "2" else "1"), "confirmGoods" to lines.map { goods(it).let { g -> g + ("originPrice" to g["sellPrice"]) } },
            "cartInfoResponse" to plan?.let { planMap(it, u) + ("combindPrice" to money(goods)) }, "isFlag" to picked.isNotEmpty(), "orderAmountResponse" to amount,
            "cashRecordId" to (packet?.id ?: 0), "batchNo" to batchNo, "couponIds" to picked.map { mapOf("id" to it.id, "mold" to it.type) },
            "useIntegral" to (if (amount["maxUseIntegral"] == 0) 1 else 0), "useDeposit" to 0, "wechatAccount" to u.wechatAccount
        ))
    }

    /** {placeOrderType, idList, couponRecordIdList, cashRecordId, useIntegral, deliverType, selectPayType}: the cart order's amounts. */
    private fun computeOrderAmount(r: Req): Reply {
        val u = user(r)
        val plan = orderPlan(r, u)
        return Reply(amountsOf(r, u, goodsAmount(plan, orderLines(r, u, plan))).first)
    }

    /**
     * {coupons, toggles as computeOrderAmount, userReceiveAddrId, remark} with idList (cart lines,
     * which leave the cart; a plan for placeOrderType 2, which the order's customization keeps) or
     * prodId/skuId/count/ringSize (buy now): creates the unpaid order and answers SubmitOrderBean.
     */
    private fun submitOrder(r: Req): Reply {
        val u = user(r)
        val plan = orderPlan(r, u)
        val lines = orderLines(r, u, plan)
        val addr = st.addresses.find { it.userId == u.id && it.id == r.int("userReceiveAddrId") } ?: fail("请选择收货地址")
        val goods = goodsAmount(plan, lines)
        val (amount, discounts) = amountsOf(r, u, goods)
        val o = Order(
            orderNo = "WO" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + String.format("%04d", st.orders.size + 1),
            userId = u.id, subject = plan?.name ?: product(lines[0].prodId)?.name ?: "", totalNum = if (plan == null) lines.sumOf { it.count } else 1,
            orderType = if (plan == null) 1 else 2, custom = plan?.let { p ->
                OrderCustom(p.id, p.isDiy, p.name, mainImg = planMap(p, u)["mainImg"] as String, ringSize = p.ringSize, metal = p.metal,
                    sumPrice = money(goods), diamond = st.diamonds.find { it.id == p.diamondId }?.let { gson.toJsonTree(diamondMap(it, u)).asJsonObject })
            },
            totalAmount = money(goods), actualAmount = amount["factAmount"] as String, remark = r.str("remark"), ctime = now(),
            items = lines.map { OrderItem(it.prodId, it.skuId, it.count, goods(it)["sellPrice"] as Double, it.ringSize) }.toMutableList(),
            selectPayType = r.int("selectPayType") ?: 1, depositAmount = amount["depositAmount"] as String,
            finalAmount = amount["finalAmount"] as String, deliverType = r.int("deliverType") ?: 1,
            expressAmount = if (r.int("deliverType") == 2) money(INSURED_DELIVERY_FEE) else "0", discounts = discounts.toMutableList(),
            addr = addr, expireTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + 30 * 60_000L))
        )
        st.orders.add(o)
        st.cart.removeAll { it in lines }
        return Reply(mapOf("orderNo" to o.orderNo, "factAmount" to o.actualAmount, "depositAmount" to o.depositAmount, "finalAmount" to o.finalAmount))
    }

    /** Coupons as CouponClassifyBean groups, one a type (mold). */
    private fun couponGroups(list: List<UserCoupon>) = list.groupBy { it.type }.map { (type, same) ->
        mapOf("code" to type, "name" to when (type) { "2" -> "折扣券"; "3" -> "红包"; else -> "满减券" },
            "couponResponseList" to same.map { couponMap(it) + ("mold" to type) })
    }

    /** {batchNo}: the user's coupons usable on that confirmed order. */
    private fun queryUserAvailableCouponList(r: Req): Reply {
        val u = user(r)
        val batch = st.batches[r.str("batchNo")]?.takeIf { it.userId == u.id } ?: fail("订单已失效，请重新下单")
        return Reply(couponGroups(usableCoupons(u, batch.goodsAmount)))
    }

    /** The user's unused red packets. */
    private fun queryUserRedPacketList(r: Req): Reply = Reply(couponGroups(redPackets(user(r))))

    // ── White diamonds, viewings, product coupons ───────────────────────────────────────────

    private fun looseDiamond(id: Int?) = st.diamonds.find { it.id == id }

    private fun Req.bool(key: String): Boolean = data.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /** A "-"-joined filter lets through any of its values; an empty one lets all through. */
    private fun Req.anyOf(key: String, value: String): Boolean = str(key).split("-").filter { it.isNotEmpty() }.let { it.isEmpty() || value in it }

    /** "low-high" (an empty high part: no upper limit; an empty range: no limit). */
    private fun inRange(range: String, v: Double): Boolean {
        if (range.isEmpty()) return true
        val high = range.substringAfter("-").toDoubleOrNull()
        return v >= (range.substringBefore("-").toDoubleOrNull() ?: 0.0) && (high == null || v <= high)
    }

    /** The product coupons of a category (and those of all categories). */
    private fun prodCoupons(categoryId: Int) = st.prodCoupons.filter { it.categoryId == 0 || it.categoryId == categoryId }

    /** A diamond as DiamondSearchBean, with the user's favourite, coupon price and cart count. */
    private fun diamondMap(d: LooseDiamond, u: User?): Map<String, Any?> {
        val fav = if (u == null) null else st.favoriteDiamonds.find { it.userId == u.id && it.diamondId == d.id }
        val params = listOf(
            "形状" to d.shapeName, "重量" to "${d.weight}克拉", "颜色" to d.color, "净度" to d.clarity, "切工" to d.cutGrade,
            "抛光" to d.polish, "对称" to d.symmetry, "荧光" to d.fluorescenceIntensity, "证书" to "${d.lab} ${d.certificate}"
        )
        return mapOf(
            "id" to d.id, "shape" to d.shape, "shapeName" to d.shapeName, "weight" to d.weight, "color" to d.color,
            "clarity" to d.clarity, "cutGrade" to d.cutGrade, "polish" to d.polish, "symmetry" to d.symmetry,
            "fluorescenceIntensity" to d.fluorescenceIntensity, "lab" to d.lab, "certificate" to d.certificate,
            "price" to money(d.price), "sellPrice" to money(d.price), "memberPrice" to money(d.price),
            "couponPrice" to money(couponPrice(d.price, u)), "diamondType" to d.diamondType, "milky" to d.milky,
            "shade" to d.shade, "clean" to d.clean, "thumbnailImg" to d.thumbnailImg, "imageOssLink" to d.thumbnailImg,
            "shareImg" to d.thumbnailImg, "isSold" to d.sold, "isSale" to !d.sold,
            "imageList" to d.imageList.map { mapOf("type" to it.type, "path" to url(it.path)) },
            "isFavorite" to (fav != null), "favoriteId" to (fav?.id ?: 0),
            "jsonArray" to params.map { mapOf("label" to it.first, "isBright" to false, "value" to it.second) },
            "couponList" to prodCoupons(2).map { it.name },
            "shoppingCartCount" to (if (u == null) 0 else st.cart.count { it.userId == u.id }),
            "contentPath" to "#/diamonds/${d.id}/detail"
        )
    }

    /**
     * page: the unsold diamonds the filters let through, of the tab's diamondType ("" both tabs),
     * sorted by carat (isCaratNew) or price (isPriceNew), "0" rising and "1" falling; DiamondBean
     * with the count of each tab. gia: the whole certificate number; isNomilk: neither milky nor
     * brown; isClean: clean to the eye; pic: with a picture.
     */
    private fun getDiamondList(r: Req): Reply {
        val u = userOrNull(r)
        val matched = st.diamonds.filter { d ->
            !d.sold && r.anyOf("paramShape", d.shapeName) && r.anyOf("paramColor", d.color) &&
                r.anyOf("paramClarity", d.clarity) && r.anyOf("paramCut", d.cutGrade) && r.anyOf("paramPolish", d.polish) &&
                r.anyOf("paramSymmetry", d.symmetry) && r.anyOf("paramFluorescence", d.fluorescenceIntensity) &&
                (r.str("gia").isEmpty() || r.str("gia") == d.certificate) && inRange(r.str("carat"), d.weight) &&
                inRange(r.str("price"), d.price) && (!r.bool("isNomilk") || (d.milky == "0" && d.shade == "0")) &&
                (!r.bool("isClean") || d.clean == "0") && (!r.bool("pic") || d.imageList.any { it.type == "img" })
        }
        val tab = matched.filter { r.str("diamondType").isEmpty() || it.diamondType == r.str("diamondType") }
        val sorted = when {
            r.str("isCaratNew") == "0" -> tab.sortedBy { it.weight }
            r.str("isCaratNew") == "1" -> tab.sortedByDescending { it.weight }
            r.str("isPriceNew") == "0" -> tab.sortedBy { it.price }
            r.str("isPriceNew") == "1" -> tab.sortedByDescending { it.price }
            else -> tab
        }
        val (items, info) = page(sorted, r)
        return Reply(
            mapOf(
                "list" to items.map { diamondMap(it, u) },
                "spotCount" to matched.count { it.diamondType == "1" }, "globalCount" to matched.count { it.diamondType == "2" }
            ), info
        )
    }

    /** {id}: one diamond (DiamondSearchBean). */
    private fun getDiamondByID(r: Req): Reply = Reply(diamondMap(looseDiamond(r.int("id")) ?: fail("钻石不存在"), userOrNull(r)))

    /** {prodId, prodType}: a product (1) or a loose diamond (2) among the user's favourites; answers the favourite's id. */
    private fun addFavorite(r: Req): Reply {
        val u = user(r)
        val prodId = r.int("prodId") ?: 0
        val id = (st.favorites.map { it.id } + st.favoriteDiamonds.map { it.id }).maxOrNull() ?: 0
        if (r.int("prodType") == 2) {
            if (looseDiamond(prodId) == null) fail("钻石不存在")
            val f = st.favoriteDiamonds.find { it.userId == u.id && it.diamondId == prodId }
                ?: FavoriteDiamond(id + 1, u.id, now(), prodId).also { st.favoriteDiamonds.add(it) }
            return Reply(f.id.toString(), msg = "收藏成功")
        }
        if (product(prodId) == null) fail("商品不存在")
        val f = st.favorites.find { it.userId == u.id && it.prodId == prodId } ?: Favorite(id + 1, u.id, prodId).also { st.favorites.add(it) }
        return Reply(f.id.toString(), msg = "收藏成功")
    }

    /** A diamond's cart line (GoodsBean with diamondsResponse); a sold diamond has lapsed. */
    private fun diamondGoods(c: CartItem): Map<String, Any?> {
        val d = looseDiamond(c.prodId)
        return mapOf(
            "id" to c.id, "prodType" to 2, "prodId" to c.prodId, "skuId" to 0, "count" to c.count, "remark" to c.remark,
            "ringSize" to "", "extJson" to "", "ctime" to c.ctime, "prodName" to (d?.let { "${it.shapeName} ${it.weight}克拉" } ?: "商品已下架"),
            "mainImg" to (d?.thumbnailImg ?: ""), "goodsNo" to (d?.certificate ?: ""), "originPrice" to (d?.price ?: 0.0),
            "sellPrice" to (d?.price ?: 0.0), "memberPrice" to (d?.price ?: 0.0), "stockIsEnough" to (c.count == 1),
            "isCheck" to false, "isSold" to (d != null && !d.sold), "categoryType" to "", "categoryName" to "裸钻", "routeCode" to 1014,
            "diamondsResponse" to d?.let { diamondMap(it, null) }, "prodSkuAttrMap" to emptyList<Any>()
        )
    }

    /** {count, prodType, prodId, ringSize, skuId}: puts the goods in the user's cart (a line already there grows); answers the number of lines. */
    private fun addToShoppingCart(r: Req): Reply {
        val u = user(r)
        val prodType = r.int("prodType") ?: 1
        val prodId = r.int("prodId") ?: 0
        if (prodType == 2) {
            val d = looseDiamond(prodId) ?: fail("钻石不存在")
            if (d.sold) fail("该钻石已售出")
        } else onSale(r)
        val line = st.cart.find { it.userId == u.id && it.prodType == prodType && it.prodId == prodId && it.skuId == (r.int("skuId") ?: 0) && it.ringSize == r.str("ringSize") }
        if (line != null) line.count += r.int("count") ?: 1
        else st.cart.add(CartItem((st.cart.maxOfOrNull { it.id } ?: 0) + 1, u.id, prodType, prodId, r.int("skuId") ?: 0, r.int("count") ?: 1, r.str("ringSize"), "", now()))
        return Reply(st.cart.count { it.userId == u.id }, msg = "加入成功")
    }

    /** The stores that take viewings (StoreAddressBean). */
    private fun queryAppointStore(r: Req): Reply = Reply(st.stores.map { mapOf("storeAddress" to it.storeAddress) })

    /** {prodId, storeAddress, appointmentDate, appointmentTimePart, userName, phone, userContent}: books a viewing; answers its id. */
    private fun applyAppointment(r: Req): Reply {
        val u = user(r)
        val a = Appointment(
            (st.appointments.maxOfOrNull { it.id } ?: 0) + 1, u.id, r.int("prodId") ?: 0, r.str("storeAddress"), r.str("appointmentDate"),
            r.str("appointmentTimePart"), r.str("userName"), r.str("phone"), r.str("userContent"), now()
        )
        st.appointments.add(a)
        return Reply(a.id, msg = "预约成功")
    }

    /** {categoryId, id, price}: the product's coupons by group (CouponClassifyBean), each saying whether the user has it. */
    private fun queryProdCouponList(r: Req): Reply {
        val u = userOrNull(r)
        return Reply(prodCoupons(r.int("categoryId") ?: 0).groupBy { it.classify }.map { (classify, list) ->
            mapOf("code" to list.first().type, "name" to classify, "couponResponseList" to list.map { t ->
                couponMap(UserCoupon(t.templateId, 0, t.templateId, t.name, t.descr, t.type, t.usedCondition, t.usedValue, "", today(), today(t.validDays), 0, t.useScope, t.useScopeDescr, t.routeCode)) +
                    ("isReceive" to (u != null && st.userCoupons.any { it.userId == u.id && it.templateId == t.templateId }))
            })
        })
    }

    /** {templateId}: hands the user a product coupon, once (a second time answers no data and a message). */
    private fun receiveCoupon(r: Req): Reply {
        val u = user(r)
        val t = st.prodCoupons.find { it.templateId == r.int("templateId") } ?: fail("优惠券不存在")
        if (st.userCoupons.any { it.userId == u.id && it.templateId == t.templateId }) return Reply(null, msg = "您已领取过该优惠券")
        st.userCoupons.add(
            UserCoupon(
                (st.userCoupons.maxOfOrNull { it.id } ?: 0) + 1, u.id, t.templateId, t.name, t.descr, t.type, t.usedCondition,
                t.usedValue, now(), today(), today(t.validDays), 0, t.useScope, t.useScopeDescr, t.routeCode
            )
        )
        return Reply(true, msg = "领取成功")
    }

    private fun Req.long(key: String): Long = data.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toLong() ?: 0L

    // ── Customization plans and publishing a post ────────────────────────────────────────────

    private fun skuOf(skuId: Int): Pair<Product, Sku>? =
        st.products.firstNotNullOfOrNull { p -> p.skus.find { it.id == skuId }?.let { p to it } }

    /**
     * A plan as CustomizationBean / CustomizationDetailBean (its size and metal in extJson, the
     * setting's too): combindPrice = setting + diamond, the price of a personalised (DIY) plan is
     * diyPrice (null while the price is being asked), and discountPrice is that price after the
     * user's best coupon.
     */
    private fun planMap(p: Plan, u: User?): Map<String, Any?> {
        val ring = skuOf(p.ringSkuId)
        val diamond = st.diamonds.find { it.id == p.diamondId }
        val ext = mapOf("shapeName" to (diamond?.shapeName ?: ""), "shape" to (diamond?.shape ?: ""), "ringSize" to p.ringSize, "metal" to p.metal)
        return mapOf(
            "id" to p.id, "name" to p.name, "diamondId" to p.diamondId, "ringId" to (ring?.first?.id ?: 0),
            "ringSkuId" to p.ringSkuId, "type" to p.type, "isDiy" to p.isDiy, "diyImgs" to p.diyImgs,
            "ringName" to ring?.first?.name, "diyVideo" to p.diyVideo,
            "diyExtInfo" to mapOf("font" to p.font, "diyContent" to p.diyContent, "remark" to p.remark),
            "diyPrice" to p.diyPrice?.let(::money), "combindPrice" to money(combindPrice(p)),
            "discountPrice" to planPrice(p)?.let { money(couponPrice(it, u)) }, "status" to 1,
            "extJson" to ext,
            "ctime" to p.ctime, "mainImg" to (ring?.first?.mainImg ?: p.diyImgs.firstOrNull() ?: diamond?.thumbnailImg ?: ""),
            "ringInfo" to ring?.let { (prod, sku) ->
                val (origin, sell) = skuPrice(prod, sku)
                mapOf(
                    "id" to sku.id, "prodId" to prod.id, "skuNo" to sku.skuNo, "skuName" to sku.skuName, "frontImg" to prod.mainImg,
                    "originPrice" to origin, "sellPrice" to sell, "totalStock" to sku.stock, "attrMapList" to attrMaps(prod, sku),
                    "extJson" to ext
                )
            },
            "diamond" to diamond?.let { diamondMap(it, u) },
            "isFailure" to ((ring != null && ring.second.stock <= 0) || diamond?.sold == true), "isBounced" to p.bounced
        )
    }

    /** The setting's price (its originPrice, which the plan page and the guided steps show and add) and the diamond's. */
    private fun combindPrice(p: Plan): Double =
        (skuOf(p.ringSkuId)?.let { skuPrice(it.first, it.second).first } ?: 0.0) + (st.diamonds.find { it.id == p.diamondId }?.price ?: 0.0)

    /** What a plan costs: a personalised plan its diyPrice (null until quoted), any other its combindPrice. */
    private fun planPrice(p: Plan): Double? = if (p.isDiy) p.diyPrice else combindPrice(p)

    private fun plan(r: Req, u: User): Plan = st.plans.find { it.id == r.int("id") && it.userId == u.id } ?: fail("定制方案不存在")

    /** {type?} + page: the user's plans, newest first; a type given lists that type only. */
    private fun queryCustomizationCart(r: Req): Reply {
        val u = user(r)
        val type = r.int("type")
        val (items, info) = page(st.plans.filter { it.userId == u.id && (type == null || it.type == type) }.sortedByDescending { it.id }, r)
        return Reply(items.map { planMap(it, u) }, info)
    }

    /**
     * {isDiy, diamondId, ringSkuId, extJson {ringSize, metal}, diyImgs, diyVideo, diyExtInfo {font,
     * diyContent, remark}, name}: saves a plan; answers its id.
     */
    private fun addToCustomizationCart(r: Req): Reply {
        val u = user(r)
        val diamondId = r.int("diamondId") ?: 0
        val skuId = r.int("ringSkuId") ?: 0
        val ext = r.data.getAsJsonObject("extJson") ?: JsonObject()
        val diy = r.data.getAsJsonObject("diyExtInfo") ?: JsonObject()
        fun JsonObject.s(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        val plan = Plan(
            (st.plans.maxOfOrNull { it.id } ?: 0) + 1, u.id, r.str("name"), isDiy = r.str("isDiy") == "true",
            diamondId = diamondId, ringSkuId = skuId, ringSize = ext.s("ringSize"), metal = ext.s("metal"),
            diyImgs = r.data.getAsJsonArray("diyImgs")?.map { it.asString }?.toMutableList() ?: ArrayList(),
            diyVideo = r.str("diyVideo"), font = diy.s("font"), diyContent = diy.s("diyContent"), remark = diy.s("remark"), ctime = now()
        )
        st.plans.add(plan)
        return Reply(plan.id.toString())
    }

    /** The guided customization's options, its loading animation and the user's sales clerk. */
    private fun getDiamondCustomizedParam(r: Req): Reply {
        val clerk = st.salesClerks.find { it.id == userOrNull(r)?.salesId }
        val out = st.customizedParams.deepCopy()
        out.add("loadingGif", gson.toJsonTree(baseUrl + "images/intellect-loading.gif"))
        out.add("salesClerkInfo", gson.toJsonTree(clerk?.let(::clerkMap)))
        return Reply(out)
    }

    /**
     * {paramShape, minPrice, maxPrice, minCarat, maxCarat, paramColor, paramClarity,
     * paramQualityQuick (the least count of EX grades)} + pageSize: the unsold diamonds of the
     * shapes in the carat range, in stock order. Each says how it compares: comparePrice 1 =
     * outside the budget; weight, colour, clarity and cut 0 as asked, 1 better or bigger, -1 worse
     * or smaller.
     */
    private fun getDiamondCustomized(r: Req): Reply {
        fun list(key: String) = r.data.getAsJsonArray(key)?.map { it.asString } ?: emptyList()
        fun num(key: String) = r.data.get(key)?.takeIf { it.isJsonPrimitive }?.asDouble
        val colors = listOf("D", "E", "F", "G", "H", "I", "J", "K", "L", "M")
        val clarities = listOf("FL", "IF", "VVS1", "VVS2", "VS1", "VS2", "SI1", "SI2", "I1", "I2")
        // 1 when the grade ranks before (better than) all asked, -1 after all, 0 among them or nothing asked
        fun compare(order: List<String>, asked: List<String>, grade: String): Int {
            val ranks = asked.map { order.indexOf(it) }.filter { it >= 0 }
            val g = order.indexOf(grade)
            return if (ranks.isEmpty() || g in ranks) 0 else if (g < ranks.minOrNull()!!) 1 else -1
        }
        val shapes = list("paramShape")
        val minCarat = num("minCarat") ?: 0.0
        val maxCarat = num("maxCarat")
        val quality = list("paramQualityQuick").mapNotNull { it.toDoubleOrNull()?.toInt() }.maxOrNull()
        val found = st.diamonds.filter { !it.sold && (shapes.isEmpty() || it.shape in shapes) && it.weight >= minCarat && (maxCarat == null || it.weight <= maxCarat) }.map { d ->
            val ex = listOf(d.cutGrade, d.polish, d.symmetry).count { it == "EX" }
            diamondMap(d, userOrNull(r)) + mapOf(
                "comparePrice" to (if (d.price >= (num("minPrice") ?: 0.0) && d.price <= (num("maxPrice") ?: Double.MAX_VALUE)) 0 else 1),
                "compareWeight" to 0, "compareColor" to compare(colors, list("paramColor"), d.color),
                "compareClarity" to compare(clarities, list("paramClarity"), d.clarity),
                "compareCutGrade" to (if (quality == null) 0 else Integer.signum(ex - quality))
            )
        }
        return Reply(found.take(r.pageSize))
    }

    /** {id}: one of the user's plans. */
    private fun queryCustomizationCartByIdBody(r: Req): Reply {
        val u = user(r)
        return Reply(planMap(plan(r, u), u))
    }

    /** {id, name}: renames a plan. */
    private fun updateCustomizationCartInfo(r: Req): Reply {
        val p = plan(r, user(r))
        val name = r.str("name").trim()
        if (name.isEmpty()) fail("方案名称不能为空")
        p.name = name
        return Reply("修改成功")
    }

    /** {id}: deletes a plan. */
    private fun deleteCustomizationCartInfo(r: Req): Reply {
        st.plans.remove(plan(r, user(r)))
        return Reply("删除成功")
    }

    /** {id}: a plan the user bought, as the order keeps it. */
    private fun queryOrderCustomerDetail(r: Req): Reply {
        val u = user(r)
        return Reply(planMap(plan(r, u), u))
    }

    /**
     * {msgTitle, msgContent, messageImg (comma-joined), video, videoThumb, customizationId}: a post,
     * listed in the feed once approved (it waits for approval).
     */
    private fun publishFeed(r: Req): Reply {
        val u = user(r)
        val imgs = r.str("messageImg").split(",").filter { it.isNotEmpty() }
        val planId = r.int("customizationId") ?: 0
        st.feeds.add(Feed((st.feeds.maxOfOrNull { it.id } ?: 0) + 1, u.id, r.str("msgTitle"), r.str("msgContent"),
            imgs.toMutableList(), r.str("video"), r.str("videoThumb"), time = now(), customizationId = planId, approved = false))
        return Reply("发布成功")
    }
}

// ── Mine services state (data.json: integralRecords, financialAccounts, transfers, withdrawBalances) ──

/** changeType 1 gain, else spent; category 2 invite, 3 order, 4 exchange, else login. */
class IntegralRecord(
    var id: Int = 0, var userId: Int = 0, var changeType: Int = 1, var changeCount: Int = 0,
    var category: Int = 1, var remark: String = "", var ctime: String = ""
)

/** A withdrawal (Alipay) account; status 9 = deleted. */
class FinancialAccount(
    var id: Long = 0, var userId: Int = 0, var name: String = "", var account: String = "", var type: Int = 0,
    var status: Int = 0, var icon: String = "", var remark: String = "", var ctime: String = "", var mtime: String = ""
)

/** status: 0 applied, 2 paid out. */
class Transfer(
    var id: Long = 0, var userId: Int = 0, var accountId: Long = 0, var status: Int = 0, var transferTime: String = "",
    var ctime: String = "", var mtime: String = "", var amount: Double = 0.0
)

/** What the user can withdraw. */
class WithdrawBalance(var userId: Int = 0, var amount: Double = 0.0)

class LooseDiamond(
    var id: Int = 0, var shape: String = "", var shapeName: String = "", var weight: Double = 0.0,
    var color: String = "", var clarity: String = "", var cutGrade: String = "", var fluorescenceIntensity: String = "",
    var lab: String = "", var certificate: String = "", var price: Double = 0.0, var thumbnailImg: String = "",
    var sold: Boolean = false, var polish: String = "", var symmetry: String = "",
    /** "1" in stock here (精选现货), "2" ordered from abroad (预定全球钻) */
    var diamondType: String = "2",
    /** "0": no milkiness, no brown shade, no inclusion seen by eye */
    var milky: String = "", var shade: String = "", var clean: String = "",
    /** the detail banner: type "img", "video", "360d" or "pdf" (the certificate; a relative path is served from images/) */
    var imageList: MutableList<Media> = ArrayList()
)

class Media(var type: String = "", var path: String = "")

class Store(var storeAddress: String = "")

/** A booked in-store viewing of a diamond. */
class Appointment(
    var id: Int = 0, var userId: Int = 0, var prodId: Int = 0, var storeAddress: String = "", var appointmentDate: String = "",
    var appointmentTimePart: String = "", var userName: String = "", var phone: String = "", var userContent: String = "",
    var ctime: String = ""
)

/** A loose diamond the user keeps among the favourites. */
class FavoriteDiamond(var id: Int = 0, var userId: Int = 0, var ctime: String = "", var diamondId: Int = 0)

/** A diamond on the user's comparison list. */
class Compare(var userId: Int = 0, var diamondId: Int = 0)

/**
 * A coloured diamond in stock: diamondType "1" spot, "2" global; color is its intensity ("FANCY
 * INTENSE"), tonal / subTonal its hues ("PINK"); hueSaturationList ({path, title}) and
 * prodLabelPicList ({labelUrl}) are passed on as they are.
 */
class ColorDiamond(
    var id: Int = 0, var diamondType: String = "1", var shape: String = "", var shapeName: String = "",
    var weight: Double = 0.0, var color: String = "", var tonal: String = "", var subTonal: String = "",
    var clarity: String = "", var cutGrade: String = "", var polish: String = "", var symmetry: String = "",
    var fluorescenceIntensity: String = "", var lab: String = "", var certificate: String = "", var price: Double = 0.0,
    var sellPrice: Double = 0.0, var thumbnailImg: String = "",
    var hueSaturationList: MutableList<Map<String, Any>> = ArrayList(),
    var prodLabelPicList: MutableList<Map<String, Any>> = ArrayList()
)


/** A shipping address (settings); ids of the province, city and area are those of [Area]. */
class Address(
    var id: Int = 0, var userId: Int = 0, var receiverName: String = "", var phoneNum: String = "",
    var isDefault: Boolean = false, var postCode: String = "", var provinceId: Long = 0, var provinceName: String = "",
    var cityId: Long = 0, var cityName: String = "", var areaId: Long = 0, var areaName: String = "",
    var addrDetail: String = "", var ctime: String = "", var mtime: String = ""
)

/** level 1 province (parentId 0), 2 city, 3 district. */
class Area(var areaId: Long = 0, var areaName: String = "", var parentId: Long = 0, var level: Int = 1)

// ── Customization state (data.json: diamonds, plans) ───────────────────────────────────────────

/**
 * A customization plan: the setting's sku (0 none), the diamond (0 none), the DIY extras; a
 * personalised (isDiy) plan's diyPrice is null until it is quoted.
 */
class Plan(
    var id: Int = 0, var userId: Int = 0, var name: String = "", var type: Int = 0, var isDiy: Boolean = false,
    var diamondId: Int = 0, var ringSkuId: Int = 0, var ringSize: String = "", var metal: String = "",
    var diyImgs: MutableList<String> = ArrayList(), var diyVideo: String = "", var font: String = "",
    var diyContent: String = "", var remark: String = "", var diyPrice: Double? = null, var ctime: String = "",
    var bounced: Boolean = false
)

// ── Catalogue state (data.json: products' module, labels, previews) ──

/** Which parts a product page shows (1 = shown). */
class ProdModule(var guarantee: Int = 0, var commit: Int = 0, var detailAttr: Int = 0, var detailWeb: Int = 0, var modelHand: Int = 0)

/** A label picture on a product page and the route code it opens. */
class ProdLabel(var labelUrl: String = "", var redirectUrl: String = "", var clientCode: String = "")

/** A try-on picture of a ring: the stone's shape and carat, the ring alone and on a hand. */
class Preview(
    var shape: String = "", var diamondsCarat: String = "", var frontImg: String = "", var handPartImg: String = "",
    var handWholeImg: String = ""
)
