/*
 * Checks that ComposeViewLifecycleOwner copies the state of the host lifecycle it is attached to,
 * with three exceptions. It stays CREATED while detached. It stays CREATED once the host is
 * destroyed. It stays DESTROYED for good after destroy(), even if attached again.
 */
package com.drasazo

import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeViewLifecycleOwnerTest {
    private class Host : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    private val host = Host().lifecycle
    private val owner = ComposeViewLifecycleOwner().apply { attach(host) }

    /**
     * Sets each state on the host first and then reads the owner, so the list holds what the owner
     * reports after every host step.
     */
    private fun follow(vararg states: State) = states.map { host.currentState = it; owner.lifecycle.currentState }

    @Test
    fun mirrorsTheHostUntilDestroyedForGood() {
        assertEquals(listOf(State.RESUMED, State.STARTED, State.CREATED), follow(State.RESUMED, State.STARTED, State.CREATED))
        owner.destroy()
        owner.attach(host)
        assertEquals(listOf(State.DESTROYED), follow(State.RESUMED))
    }

    @Test
    fun detachedOrAfterTheHostIsDestroyedStaysCreated() {
        owner.detach()
        assertEquals(listOf(State.CREATED), follow(State.RESUMED))
        owner.attach(host)
        // The host's DESTROYED is not passed on; the owner stops at CREATED, because only
        // destroy() ends it.
        assertEquals(listOf(State.RESUMED, State.CREATED), follow(State.RESUMED, State.DESTROYED))
    }
}
