/*
 * Adapts a Kotlin lambda to XPopup's OnCancelListener, calling it once per cancel event.
 */
package app.ui.appbar.listener

/**
 * 取消回调：将 onCancel 事件转发给 callback
 */
class CancelCallback(val callback: () -> Unit) : com.lxj.xpopup.interfaces.OnCancelListener {
    override fun onCancel() {
        callback()
    }
}
