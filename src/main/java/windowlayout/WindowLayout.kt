/*
 * Reflection helpers for a Consumer proxy. The handler casts each accepted value and routes it to
 * the layout callback, and the subscription later calls the remove method with that same proxy.
 */
package windowlayout

import layoutinfo.LayoutCallback
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.reflect.KClass

/** Implements a Consumer: each accepted value, of the class that type names, goes to the callback. */
class ConsumerInvocationHandler(private val type: KClass<*>, private val callback: LayoutCallback) : InvocationHandler {
    /**
     * equals and hashCode use identity, so removal matches only this exact proxy. A value of
     * another class makes accept throw ClassCastException, and any other method throws
     * UnsupportedOperationException.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> callback.onLayoutChanged(type.java.cast(args!![0]))
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer(${type.java.name})"
        else -> throw UnsupportedOperationException(method.name)
    }
}

/** Removes the registered consumer from the component. */
class ConsumerSubscription(private val removeMethod: Method, private val component: Any, private val consumer: Any) {
    fun unsubscribe() {
        removeMethod.invoke(component, consumer)
    }
}
