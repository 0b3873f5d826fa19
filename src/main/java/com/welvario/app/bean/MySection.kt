/*
 * Adapter list entry where isHeader marks header rows and `object` carries row data.
 */
package com.welvario.app.bean

import com.chad.library.adapter.base.entity.JSectionEntity

class MySection(override val isHeader: Boolean, val `object`: Any) : JSectionEntity()
