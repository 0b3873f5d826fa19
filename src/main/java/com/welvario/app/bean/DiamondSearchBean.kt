package com.welvario.app.bean

/**
 * Every property has a default, so the JVM class gets a no-argument constructor and any field left
 * unset stays "", 0, false or an empty list rather than null. equals and hashCode cover all
 * properties, including the mutable flags such as isClick and imageDown, so changing one after
 * putting the object in a hash set or map key breaks the lookup. copy() shares the same ArrayList
 * instances with the original.
 */
data class DiamondSearchBean(
    var id: Int = 0,//库存id
    var fromApi: String = "",//来源
    var channelNo: String = "",//供货商
    var shape: String = "",//形状code
    var shapeName: String = "",//形状名字
    var weight: Double = 0.0,//克拉
    var color: String = "",//颜色
    var clarity: String = "",//净度
    var cutGrade: String = "",//切工
    var polish: String = "",//抛光
    var symmetry: String = "",//对称性
    var fluorescenceIntensity: String = "",//荧光强度
    var measurements: String = "",//尺寸，表示长*宽*深（单位为毫米）
    var lab: String = "",//鉴定机构
    var certificate: String = "",//证书号
    var price: String = "",//售价
    var country: String = "",//国别代码
    var certificateLink: String = "",//证书外链接
    var certificateOssLink: String = "",//oss证书地址
    var shareImg: String = "",
    var imageLink: String = "",
    var imageOssLink: String = "",
    var videoLink: String = "",
    var videoOssLink: String = "",
    var thumbnailImg: String = "",//缩略图
    var shade: String = "",//暗影
    var milky: String = "",//奶色
    var clean: String = "",//净度
    var imageDown: Boolean = false,//图片是否下载过
    var imageList: ArrayList<DetailBannerNewBean> = arrayListOf(),
    var videoDown: Boolean = false,//视频是否下载
    var certDown: Boolean = false,//证书是否下载
    var isSold: Boolean = false, //true  已售  false 未售
    var isSale: Boolean = false, //true  售卖(只用在 商品预览 页面) false 未售
    var isAtSold: Boolean = false ,//handicraft 是否下架 false 正常销售  true 下架
    var  taskId : Int = 0, //handicraft
    var  sellPrice : String = "",  //售卖价($)  handicraft  wtb
    var  memberPrice : String = "", //会员价格($) handicraft wtb
    var isFavorite : Boolean = false, //是否收藏
    var favoriteId : Int = 0,
    var jsonArray :ArrayList<JsonArray> = arrayListOf(),
    var goodsLabelPic: ArrayList<String> = arrayListOf(), // 认证成分
    var prodLabelPicList: ArrayList<ProdLabelPicList> = arrayListOf(),  // 有优惠券时 再显示
    var couponList: ArrayList<String> = arrayListOf(),   //拥有的优惠券列表
    var couponPrice:String = "", //优惠价格
    var shoppingCartCount:Int = 0,  //购物车数量
    var diamondType: String = "",  //lgd  PLANET等
    var  contentPath:String = "",
    var ctime:String = "",
    var mtime:String = "",
    var security:String= "",
    var securityInfo:String= "",  //加密类型  详情+加密说明

    var comparePrice  : Int = 0,
    var compareWeight  : Int = 0,
    var compareColor  : Int = 0,
    var compareClarity  : Int = 0,
    var compareCutGrade  : Int = 0,
    var isClick : Boolean = false,

    ){


}
