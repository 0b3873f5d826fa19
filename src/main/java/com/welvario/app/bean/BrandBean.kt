/*
 * Pairs a list of category details with a single message info.
 */
package com.welvario.app.bean

data class BrandBean(var categoryDetail: ArrayList<CategoryDetail>, var messageInfo: MessageInfo)
