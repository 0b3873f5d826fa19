package app.util

import java.lang.reflect.ParameterizedType

/**
 * The ViewModel class named by the type argument of BaseFragment<VM> / BaseActivity<VM>, found by
 * walking up from the concrete class to the generic base.
 */
@Suppress("UNCHECKED_CAST")
fun <VM> getVmClazz(obj: Any): Class<VM> {
    var type = obj.javaClass.genericSuperclass
    while (type !is ParameterizedType) {
        type = (type as Class<*>).genericSuperclass
    }
    return type.actualTypeArguments[0] as Class<VM>
}
