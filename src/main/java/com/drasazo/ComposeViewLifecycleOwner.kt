/*
 * Exposes a lifecycle that follows a host lifecycle while attached, capped at RESUMED and never
 * below CREATED, and sits at CREATED while detached. attach and detach swap the observed host
 * through setHostLifecycle, then recompute with updateState, and host events reach onStateChanged,
 * which recomputes too. destroy is final: every entry point checks isDestroyed first, so the
 * registry then stays DESTROYED.
 */
package com.drasazo

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * [LifecycleOwner] that mirrors a host lifecycle while attached and stays
 * CREATED while detached, until it is destroyed.
 */
class ComposeViewLifecycleOwner : LifecycleOwner, LifecycleEventObserver {
  /**
   * Starts at CREATED, so before any attach the owner already reports created.
   */
  private val registry = LifecycleRegistry(this).apply {
    currentState = Lifecycle.State.CREATED
  }

  private var hostLifecycle: Lifecycle? = null
  private var isAttached = false
  private var isDestroyed = false

  override val lifecycle: Lifecycle
    get() = registry

  /**
   * Starts following [lifecycle].
   */
  fun attach(lifecycle: Lifecycle) {
    if (isDestroyed) return
    isAttached = true
    setHostLifecycle(lifecycle)
    updateState()
  }

  /**
   * Stops following the host lifecycle and drops back to CREATED.
   */
  fun detach() {
    if (isDestroyed) return
    isAttached = false
    setHostLifecycle(null)
    updateState()
  }

  /**
   * Moves to DESTROYED for good; later calls are ignored.
   */
  fun destroy() {
    if (isDestroyed) return

    isDestroyed = true
    isAttached = false
    setHostLifecycle(null)
    registry.currentState = Lifecycle.State.DESTROYED
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // A destroyed host is dropped and no longer observed; isAttached stays true, but with no host
    // updateState falls through to CREATED.
    if (event == Lifecycle.Event.ON_DESTROY && source.lifecycle === hostLifecycle) {
      setHostLifecycle(null)
    }

    updateState()
  }

  private fun setHostLifecycle(lifecycle: Lifecycle?) {
    if (hostLifecycle === lifecycle) return

    hostLifecycle?.removeObserver(this)
    hostLifecycle = lifecycle
    hostLifecycle?.addObserver(this)
  }

  private fun updateState() {
    if (isDestroyed) return

    // Host INITIALIZED, CREATED or DESTROYED all map to CREATED; only STARTED and RESUMED pass
    // through.
    registry.currentState = when {
      !isAttached -> Lifecycle.State.CREATED
      hostLifecycle?.currentState == Lifecycle.State.RESUMED -> Lifecycle.State.RESUMED
      hostLifecycle?.currentState == Lifecycle.State.STARTED -> Lifecycle.State.STARTED
      else -> Lifecycle.State.CREATED
    }
  }
}
