package app.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes the values set after this call only. The screens were written for fragments that are
 * hidden and shown again (onHiddenChanged); under the NavHostFragment a fragment that comes back
 * builds a new view, and LiveData would hand that view the last value its view model kept from
 * before (a list page already shown, a switch state already acted on).
 */
fun <T> LiveData<T>.observeFresh(owner: LifecycleOwner, observer: Observer<in T>) {
    val stale = value
    var first = stale != null
    observe(owner) {
        if (first) {
            first = false
            if (it === stale) return@observe
        }
        observer.onChanged(it)
    }
}
