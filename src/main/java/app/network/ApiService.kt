/*
 * Declares the app's HTTP endpoints as a Retrofit interface, where each method maps an annotated
 * relative path to a request and a typed response. Almost every call is a POST whose JSON body is
 * a RequestBean, or a PageLoadingBean for list queries. getOptionsCategory is a GET with no body,
 * and uploadUserFile sends a single multipart part. Every response is unwrapped into
 * BaseResultData of the payload type and delivered as an RxJava Observable, so no request is sent
 * until something subscribes. Subscribers such as ResultObserver then receive the wrapped result
 * or the error.
 */
package app.network

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.ActivityInfoBean
import com.welvario.app.bean.AddressBean
import com.welvario.app.bean.AdviserInfoBean
import com.welvario.app.bean.ApplyServiceBean
import com.welvario.app.bean.AreaBean
import com.welvario.app.bean.BannerBean
import com.welvario.app.bean.BespeakDetailBean
import com.welvario.app.bean.BrandBean
import com.welvario.app.bean.CartPriceBean
import com.welvario.app.bean.ChannelBean
import com.welvario.app.bean.CollectionBean
import com.welvario.app.bean.CommunityBean
import com.welvario.app.bean.ConfirmOrderBean
import com.welvario.app.bean.CouponBean
import com.welvario.app.bean.CouponClassifyBean
import com.welvario.app.bean.CustomerServiceBean
import com.welvario.app.bean.CustomerServiceTypeBean
import com.welvario.app.bean.CustomizationBean
import com.welvario.app.bean.CustomizationDetailBean
import com.welvario.app.bean.DiamondBean
import com.welvario.app.bean.DiamondColordBean
import com.welvario.app.bean.DiamondColoredSearchBean
import com.welvario.app.bean.DiamondDetailBean
import com.welvario.app.bean.DiamondDialogBean
import com.welvario.app.bean.DiamondParamBean
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.FeedDetailBean
import com.welvario.app.bean.GoodsBean
import com.welvario.app.bean.HomeBannerNewBean
import com.welvario.app.bean.HomeRecommendData
import com.welvario.app.bean.IntegralBean
import com.welvario.app.bean.LoginInfoBean
import com.welvario.app.bean.LogisticsInfoBean
import com.welvario.app.bean.MyServiceBean
import com.welvario.app.bean.OptionsCategoryBean
import com.welvario.app.bean.OrderAmountResponse
import com.welvario.app.bean.OrderBean
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.PayOrderBean
import com.welvario.app.bean.PayResultBean
import com.welvario.app.bean.QueryAttrBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.bean.ReplyBean
import com.welvario.app.bean.ReplyToMeBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.RingImgInfoBean
import com.welvario.app.bean.RingShapeBean
import com.welvario.app.bean.RingSizeBean
import com.welvario.app.bean.SalesClerkInfoResponse
import com.welvario.app.bean.ShapeBean
import com.welvario.app.bean.SkuList
import com.welvario.app.bean.StoreAddressBean
import com.welvario.app.bean.SubjectGoodsBean
import com.welvario.app.bean.SubmitOrderBean
import com.welvario.app.bean.SwitchBean
import com.welvario.app.bean.UpdateBean
import com.welvario.app.bean.UploadImageBean
import com.welvario.app.bean.UserInfoBean
import com.welvario.app.bean.UserOrderBean
import com.welvario.app.bean.WearModelBean
import com.welvario.app.bean.WithdrawBean
import com.welvario.app.bean.WithdrawDetailBean

import io.reactivex.Observable

import okhttp3.MultipartBody

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * 网络请求定义
 */
interface ApiService {

    /**
     * 查询广告banner
     */
    @POST("adfront/queryAdList")
    fun queryAdList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<BannerBean>>>

    /**
     *  根据验证码登录/注册
     */
    @POST("userfront/loginRegisterByVerifyCode")
    fun loginRegisterByVerifyCode(@Body request: RequestBean): Observable<BaseResultData<LoginInfoBean>>

    /**
     * 获取验证码
     */
    @POST("userfront/gainVerifyCode")
    fun gainVerifyCode(@Body request: RequestBean): Observable<BaseResultData<LoginInfoBean>>

    /**
     * 查询用户信息
     */
    @POST("userfront/queryUserInfo")
    fun queryUserInfo(@Body request: RequestBean): Observable<BaseResultData<UserInfoBean>>

    /**
     * 上传文件
     */
    @POST("uploadFile/user")
    @Multipart
    fun uploadUserFile(@Part file: MultipartBody.Part): Observable<BaseResultData<UploadImageBean>>

    /**
     * 查询定制中的钻石
     */
    @POST("diamondsfront/getDiamondCustomized")
    fun getDiamondCustomized(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<DiamondSearchBean>>>

    /**
     * 加入订制购物车
     */
    @POST("userCustomizationCart/addToCustomizationCart")
    fun addToCustomizationCart(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询订制购物车
     */
    @POST("userCustomizationCart/queryCustomizationCart")
    fun queryCustomizationCart(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<CustomizationBean>>>

    /**
     * 查询订制购物车详情
     */
    @POST("userCustomizationCart/queryCustomizationCartByIdBody")
    fun queryCustomizationCartByIdBody(@Body request: RequestBean): Observable<BaseResultData<CustomizationDetailBean>>

    /**
     * 删除订制购物车
     */
    @POST("userCustomizationCart/deleteCustomizationCartInfo")
    fun deleteCustomizationCartInfo(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 修改订制购物车
     */
    @POST("userCustomizationCart/updateCustomizationCartInfo")
    fun updateCustomizationCartInfo(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询钻石查询条件
     */
    @POST("diamondsfront/getDiamondCustomizedParam")
    fun getDiamondCustomizedParam(@Body request: RequestBean): Observable<BaseResultData<DiamondParamBean>>

    /**
     * 查询用户订单
     */
    @POST("order/queryOrderByCriteria")
    fun queryOrderByCriteria(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<OrderBean>>>

    /**
     * 查询区域列表
     */
    @POST("areafront/queryArea")
    fun queryArea(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<AreaBean>>>

    /**
     * 查询字库列表
     */
    @POST("userCustomizationCart/queryFontList")
    fun queryFontList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<String>>>

    /**
     * 查询用户积分记录
     */
    @POST("userfront/queryUserIntegralRecord")
    fun queryUserIntegralRecord(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<IntegralBean>>>

    /**
     * 推荐商品
     */
    @POST("prod/getRecommondProdList")
    fun getRecommondProdList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<RecommendBean>>>

    /**
     * 产品分类查询条件
     */
    @GET("options/getOptionsCategory")
    fun getOptionsCategory(): Observable<BaseResultData<ArrayList<OptionsCategoryBean>>>

    /**
     * Posts a RequestBean to options/subOptions and yields only a String payload. It shares the
     * options/ path prefix with getOptionsCategory, but unlike that GET it sends a body. Callers
     * get no structured data back, so any outcome has to be read from the BaseResultData wrapper
     * or the String itself.
     */
    @POST("options/subOptions")
    fun subOptions(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 新增购物车
     */
    @POST("userShoppingCart/addToShoppingCart")
    fun addToShoppingCart(@Body request: RequestBean): Observable<BaseResultData<Int>>

    /**
     * 查询购物车
     */
    @POST("userShoppingCart/queryShoppingCart")
    fun queryShoppingCart(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<GoodsBean>>>

    /**
     * 修改购物车
     */
    @POST("userShoppingCart/updateShoppingCartInfo")
    fun updateShoppingCartInfo(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询用户信息（新版）
     */
    @POST("userfront/queryUserInfoNew")
    fun queryUserInfoNew(@Body request: RequestBean): Observable<BaseResultData<UserInfoBean>>

    /**
     * 记录用户访问次数
     */
    @POST("userfront/recordUserVisitCount")
    fun recordUserVisitCount(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 获取推荐商品列表
     */
    @POST("prod/getRecommondProdListNew")
    fun getRecommondProdListNew(@Body request: RequestBean): Observable<BaseResultData<List<HomeRecommendData>>>

    /**
     * 查询是否有新的更新
     */
    @POST("client/queryClientForUpdate")
    fun queryClientForUpdate(@Body request: RequestBean): Observable<BaseResultData<UpdateBean>>

    /**
     * 查询优惠券
     */
    @POST("coupon/queryCouponByCriteria")
    fun queryCouponByCriteria(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<CouponBean>>>

    /**
     * 查询用户可用优惠券
     */
    @POST("coupon/queryUserAvailableCoupon")
    fun queryUserAvailableCoupon(@Body request: RequestBean): Observable<BaseResultData<ArrayList<CouponBean>>>

    /**
     * 分类查询优惠券列表
     */
    @POST("coupon/queryUserAvailableCouponList")
    fun queryUserAvailableCouponList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<CouponClassifyBean>>>

    /**
     * 查询定制选项
     */
    @POST("prod/queryAttrOnListByCategory")
    fun queryAttrOnListByCategory(@Body request: RequestBean): Observable<BaseResultData<ArrayList<QueryAttrBean>>>

    /**
     *   查询规格信息
     */
    @POST("prod/querySkuByProdAndAttr")
    fun querySkuByProdAndAttr(@Body request: RequestBean): Observable<BaseResultData<SkuList>>

    /**
     * 查询收货地址
     */
    @POST("userreceiveaddr/queryUserReceiveAddr")
    fun queryUserReceiveAddr(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<AddressBean>>>

    /**
     *  查询商品详情
     */
    @POST("prod/queryProdDetail")
    fun queryProdDetail(@Body request: RequestBean): Observable<BaseResultData<RecommendBean>>

    /**
     * 查询默认收货地址
     */
    @POST("userreceiveaddr/getDefaultReceiveAddr")
    fun queryDefaultReceiveAddr(@Body request: RequestBean): Observable<BaseResultData<AddressBean>>

    /**
     *  提交订单
     */
    @POST("order/submitOrder")
    fun submitOrder(@Body request: RequestBean): Observable<BaseResultData<SubmitOrderBean>>

    /**
     * 支付订单
     */
    @POST("order/payOrder")
    fun payOrder(@Body request: RequestBean): Observable<BaseResultData<PayOrderBean>>

    /**
     * 新增或修改收货地址
     */
    @POST("userreceiveaddr/saveOrUpdateReceiveAddr")
    fun saveOrUpdateReceiveAddr(@Body request: RequestBean): Observable<BaseResultData<Long>>

    /**
     *  查询产品属性
     */
    @POST("prod/queryProdAttrMapByProdId")
    fun queryProdAttrMapByProdId(@Body request: RequestBean): Observable<BaseResultData<DiamondDialogBean>>

    /**
     *  查询钻石详情
     */
    @POST("diamondsfront/getDiamondByID")
    fun getDiamondByID(@Body request: RequestBean): Observable<BaseResultData<DiamondSearchBean>>

    /**
     * 查询订单支付结果
     */
    @POST("order/queryPayAfter")
    fun queryPayAfter(@Body request: RequestBean): Observable<BaseResultData<PayResultBean>>

    /**
     *  查询指圈图片信息
     */
    @POST("prod/queryRingImgInfo")
    fun queryRingImgInfo(@Body request: RequestBean): Observable<BaseResultData<RingImgInfoBean>>

    /**
     * 查询指圈尺寸
     */
    @POST("prod/queryRingSizeList")
    fun queryRingSizeList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<RingSizeBean>>>

    /**
     * 查询线下门店地址
     */
    @POST("appointment/queryAppointStore")
    fun queryAppointStore(@Body request: RequestBean): Observable<BaseResultData<ArrayList<StoreAddressBean>>>

    /**
     * 线下门店预约
     */
    @POST("appointment/applyAppointment")
    fun applyAppointment(@Body request: RequestBean): Observable<BaseResultData<Int>>

    /**
     * 计算购物车价格
     */
    @POST("userShoppingCart/calculateShoppingCart")
    fun calculateShoppingCart(@Body request: RequestBean): Observable<BaseResultData<CartPriceBean>>

    /**
     * 删除购物车
     */
    @POST("userShoppingCart/deleteShoppingCartInfo")
    fun deleteShoppingCartInfo(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 计算订单金额
     */
    @POST("order/computeOrderAmount")
    fun computeOrderAmount(@Body request: RequestBean): Observable<BaseResultData<OrderAmountResponse>>

    /**
     * 计算立即购买订单金额
     */
    @POST("order/computePromptlyOrderAmount")
    fun computePromptlyOrderAmount(@Body request: RequestBean): Observable<BaseResultData<OrderAmountResponse>>

    /**
     * Fetches the bound sales clerk as an AdviserInfoBean from userfront/getBindSalesClerk. This
     * is a different path and payload type from querySalesInfo, which returns
     * SalesClerkInfoResponse. Code that needs the clerk must pick the method whose response type
     * it expects.
     */
    @POST("userfront/getBindSalesClerk")
    fun getBindSalesClerk(@Body request: RequestBean): Observable<BaseResultData<AdviserInfoBean>>

    /**
     * 删除失效的购物车商品
     */
    @POST("userShoppingCart/deleteFailureShoppingCart")
    fun deleteFailureShoppingCart(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 专属商品列表
     */
    @POST("prod/getSpecialProdList")
    fun getSpecialProdList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<SubjectGoodsBean>>>

    /**
     * 专属
     */
    @POST("prod/getSpecialGoodsList")
    fun getSpecialGoodsList(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<RecommendBean>>>

    /**
     * 精品预览
     */
    @POST("prod/queryProdPreviewByProdAndAttr")
    fun queryProdPreviewByProdAndAttr(@Body request: RequestBean): Observable<BaseResultData<WearModelBean>>

    /**
     * 品牌故事
     */
    @POST("article/queryArticleCategoryListNew")
    fun queryArticleCategoryListNew(@Body request: RequestBean): Observable<BaseResultData<BrandBean>>

    /**
     * 确认订单
     */
    @POST("order/confirmOrder")
    fun confirmOrder(@Body request: RequestBean): Observable<BaseResultData<ConfirmOrderBean>>

    /**
     * 提交购物车订单
     */
    @POST("order/submitShopppingOrder")
    fun submitShopppingOrder(@Body request: RequestBean): Observable<BaseResultData<SubmitOrderBean>>

    /**
     * 获取新版我的服务数据
     */
    @POST("userfront/getUserService")
    fun getUserService(@Body request: RequestBean): Observable<BaseResultData<MyServiceBean>>

    /**
     * 用户订单相关信息
     */
    @POST("userfront/queryUserOrderData")
    fun queryUserOrderData(@Body request: RequestBean): Observable<BaseResultData<UserOrderBean>>

    /**
     * 阿里账号登录
     */
    @POST("userfront/loginByAli")
    fun loginByAli(@Body request: RequestBean): Observable<BaseResultData<LoginInfoBean>>

    /**
     * 查询红包优惠卷
     */
    @POST("coupon/queryUserRedPacketList")
    fun queryUserRedPacketList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<CouponClassifyBean>>>

    /**
     * 查询订单可用优惠券
     */
    @POST("coupon/queryUserAvailableCouponOrder")
    fun queryUserAvailableCouponOrder(@Body request: RequestBean): Observable<BaseResultData<ArrayList<CouponBean>>>

    /**
     * 查询产品可用优惠券
     */
    @POST("coupon/queryProdCouponList")
    fun queryProdCouponList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<CouponClassifyBean>>>

    /**
     * 查询回复列表
     */
    @POST("feedfront/queryReplyList")
    fun queryReplyList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<ReplyBean>>>

    /**
     * 请求广告数据
     */
    @POST("adfront/queryAdListNew")
    fun queryAdListNew(@Body request: RequestBean): Observable<BaseResultData<HomeBannerNewBean>>

    /**
     * Posts to prod/queryProdInfoById and parses the payload as DiamondDetailBean. This differs
     * from queryProdDetail, which returns a RecommendBean for a product. The response shape is set
     * by the declared generic type, so the server's JSON must match DiamondDetailBean's fields.
     */
    @POST("prod/queryProdInfoById")
    fun queryProdInfoById(@Body request: RequestBean): Observable<BaseResultData<DiamondDetailBean>>

    /**
     * 查询销售顾问信息
     */
    @POST("userfront/querySalesInfo")
    fun querySalesInfo(@Body request: RequestBean): Observable<BaseResultData<SalesClerkInfoResponse>>

    /**
     * 提交转赠申请
     */
    @POST("transfer/applyTransfer")
    fun applyTransfer(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询预约详情
     */
    @POST("appointment/queryUserAppointmentDetail")
    fun queryUserAppointmentDetail(@Body request: RequestBean): Observable<BaseResultData<BespeakDetailBean>>

    /**
     * 提交问卷
     */
    @POST("userfront/addQuestionnaireByCustom")
    fun addQuestionnaireByCustom(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 确认收货
     */
    @POST("order/confirmReceive")
    fun confirmReceive(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 编辑产品点赞
     */
    @POST("prodZan/editProdZan")
    fun editProdZan(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 删除订单
     */
    @POST("order/cancelOrder")
    fun cancelOrder(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 添加收藏
     */
    @POST("userprodfavorite/addFavorite")
    fun addFavorite(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 删除收藏
     */
    @POST("userprodfavorite/deleteFavorite")
    fun deleteUserFavorite(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 删除收藏
     */
    @POST("userprodfavorite/deleteFavorite")
    fun deleteFavorite(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询我的收藏
     */
    @POST("userprodfavorite/queryUserFavorite")
    fun queryUserFavorite(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<CollectionBean>>>

    /**
     * 设置消息推送开关
     */
    @POST("pushmessage/setUserMessageSwitch")
    fun setUserMessageSwitch(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询消息推送开关
     */
    @POST("pushmessage/queryUserMessageSwitch")
    fun queryUserMessageSwitch(@Body request: RequestBean): Observable<BaseResultData<SwitchBean>>

    /**
     * 用户申请转账
     */
    @POST("userFinancial/addUserFinancial")
    fun addUserFinancial(@Body request: RequestBean): Observable<BaseResultData<String>>


    /**
     * 修改用户转账申请
     */
    @POST("userFinancial/editUserFinancial")
    fun editUserFinancial(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询用户转账申请集合
     */
    @POST("userFinancial/queryUserFinancialList")
    fun queryUserFinancialList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<WithdrawBean>>>

    /**
     * 获取所有转账记录
     */
    @POST("transfer/transferAll")
    fun transferAll(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<WithdrawDetailBean>>>

    /**
     * 注销用户账户
     */
    @POST("userfront/userCancel")
    fun userCancel(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 修改用户信息
     */
    @POST("userfront/updateUserInfo")
    fun updateUserInfo(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 发布社区内容
     */
    @POST("feedfront/publishFeed")
    fun publishFeed(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询产品活动信息
     */
    @POST("adfront/queryActivityInfo")
    fun queryActivityInfo(@Body request: RequestBean): Observable<BaseResultData<ActivityInfoBean>>

    /**
     * 查询订单物流信息
     */
    @POST("logistics/querOrderLogisticsInfoNew")
    fun queryOrderLogisticsInfo(@Body request: RequestBean): Observable<BaseResultData<LogisticsInfoBean>>

    /**
     * 查询社区列表
     */
    @POST("feedfront/queryFeedList")
    fun queryFeedList(@Body request: PageLoadingBean): Observable<BaseResultData<CommunityBean>>

    /**
     * 查询社区内容详情
     */
    @POST("feedfront/getFeedDetail")
    fun getFeedDetail(@Body request: RequestBean): Observable<BaseResultData<FeedDetailBean>>

    /**
     * 申请售后服务
     */
    @POST("orderafterservice/applyForOrderAfterService")
    fun applyForOrderAfterService(@Body request: RequestBean): Observable<BaseResultData<ApplyServiceBean>>

    /**
     * 执行退款
     */
    @POST("order/excuteRefund")
    fun executeRefund(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询客户申请售后类型
     */
    @POST("orderafterservice/queryOrderAfterServiceTypeList")
    fun queryOrderAfterServiceTypeList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<CustomerServiceTypeBean>>>

    /**
     * 查询用户售后申请列表
     */
    @POST("orderafterservice/queryOrderAfterServiceByCriteria")
    fun queryOrderAfterServiceByCriteria(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<CustomerServiceBean>>>

    /**
     * 查询用户回复消息
     */
    @POST("feedfront/replyToMe")
    fun replyToMe(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<ReplyToMeBean>>>

    /**
     * 回复信息
     */
    @POST("feedfront/replyFeed")
    fun replyFeed(@Body request: RequestBean): Observable<BaseResultData<String>>

    /**
     * 查询订单详情
     */
    @POST("order/queryOrderDetail")
    fun queryOrderDetail(@Body request: RequestBean): Observable<BaseResultData<OrderBean>>

    /**
     * 添加用户对比列表
     */
    @POST("compare/addCompare")
    fun addCompare(@Body request: RequestBean): Observable<BaseResultData<Boolean>>

    /**
     * 根据条件查询产品列表
     */
    @POST("prod/queryProdByCriteria")
    fun queryProdByCriteria(@Body request: PageLoadingBean): Observable<BaseResultData<ArrayList<RecommendBean>>>

    /**
     * 领取优惠券
     */
    @POST("coupon/receiveCoupon")
    fun receiveCoupon(@Body request: RequestBean): Observable<BaseResultData<Boolean>>

    /**
     * 获取定制订单详情
     */
    @POST("order/queryOrderCustomerDetail")
    fun queryOrderCustomerDetail(@Body request: RequestBean): Observable<BaseResultData<CustomizationDetailBean>>

    /**
     * 绑定设备信息
     */
    @POST("userfront/bindUserClient")
    fun bindUserClient(@Body rsa: RequestBean): Observable<BaseResultData<Any>>

    /**
     * 获取钻石列表
     */
    @POST("diamondsfront/getDiamondList")
    fun getDiamondList(@Body request: PageLoadingBean): Observable<BaseResultData<DiamondBean>>

    /**
     * 获取彩钻列表
     */
    @POST("diamondsfront/getColorDiamondList")
    fun getColorDiamondList(@Body request: PageLoadingBean): Observable<BaseResultData<DiamondColordBean>>


    /**
     * 获取指圈形状
     */
    @POST("prod/queryRingShapeList")
    fun queryRingShapeList(@Body request: RequestBean): Observable<BaseResultData<ArrayList<RingShapeBean>>>

    /**
     * 获取指圈形状信息
     */
    @POST("prod/queryRingShapeInfo")
    fun queryRingShapeInfo(@Body request: RequestBean): Observable<BaseResultData<ShapeBean>>

    /**
     * 查询彩钻详情
     */
    @POST("diamondsfront/getColorDiamondByID")
    fun getColorDiamondByID(@Body request: RequestBean): Observable<BaseResultData<DiamondColoredSearchBean>>

    /**
     * 获取所有注册渠道
     */
    @POST("userfront/getAllRegisterChannel")
    fun getAllRegisterChannel(@Body request: RequestBean): Observable<BaseResultData<List<ChannelBean>>>

    /**
     * 更新用户渠道
     */
    @POST("userfront/updateUserChannel")
    fun updateUserChannel(@Body request: RequestBean): Observable<BaseResultData<Any>>

}
