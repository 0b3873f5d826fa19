/*
 * Bundles clerk info, user coupons, an Item list and a questionnaire URL.
 */
package com.welvario.app.bean

import java.util.ArrayList

data class HomeBannerNewBean(
    var salesClerkInfoResponse: SalesClerkInfoResponse,
    var userCouponResponses: ArrayList<CouponBean>,
    var list: List<Item>,
    var questionnaireUrl : String
)
