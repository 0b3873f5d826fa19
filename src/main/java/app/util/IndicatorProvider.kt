/*
 * Creates banner indicators in two styles. Both share a 3 dp gap and identical sizes and differ
 * only in their normal and focused drawables. Each call returns a new DrawableIndicator bound to
 * the given context, so indicators are not shared between views.
 */
package app.util

import android.content.Context
import com.welvario.app.R
import com.zhpan.indicator.DrawableIndicator

/**
 * 指示器提供者
 */
object IndicatorProvider {

    /**
     * 创建次级样式指示器
     */
    fun createSecondaryIndicator(context: Context): DrawableIndicator {
        // Only the drawable resources distinguish this from createPrimaryIndicator; keep the gap
        // and size values of the two methods in step if either changes.
        return DrawableIndicator(context)
            .setIndicatorGap(ScreenUtils.dp2px(context, 3))
            .setIndicatorDrawable(
                R.drawable.banner_indicator_nornal_2,
                R.drawable.banner_indicator_focus_2
            )
            .setIndicatorSize(
                ScreenUtils.dp2px(context, 10),
                ScreenUtils.dp2px(context, 2),
                ScreenUtils.dp2px(context, 15),
                ScreenUtils.dp2px(context, 2)
            )
    }

    /**
     * 创建主级样式指示器
     */
    fun createPrimaryIndicator(context: Context): DrawableIndicator {
        // All sizes go through ScreenUtils.dp2px, so they follow the screen density rather than
        // fixed pixels.
        return DrawableIndicator(context)
            .setIndicatorGap(ScreenUtils.dp2px(context, 3))
            .setIndicatorDrawable(
                R.drawable.banner_indicator_nornal,
                R.drawable.banner_indicator_focus
            )
            .setIndicatorSize(
                ScreenUtils.dp2px(context, 10),
                ScreenUtils.dp2px(context, 2),
                ScreenUtils.dp2px(context, 15),
                ScreenUtils.dp2px(context, 2)
            )
    }
}
