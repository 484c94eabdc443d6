package fr.cyvolix.capture

import androidx.lifecycle.Observer

// Adapte une fonction en Observer ; deux adaptateurs sont égaux s'ils enveloppent la même fonction
internal class LifecycleObserverAdapter<T>(private val fn: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) { fn(value) }

    override fun equals(other: Any?): Boolean =
        other is LifecycleObserverAdapter<*> && fn == other.fn

    /**
     * This must stay consistent with equals, or hash-based lookups would miss equal adapters.
     */
    override fun hashCode(): Int = fn.hashCode()
}
