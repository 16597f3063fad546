// Stands in for FragNav's FragNavController: one fragment stack per tab in one container.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class FragNavController private constructor(
        private val fm: FragmentManager,
        private val containerId: Int,
        private val rootListener: RootFragmentListener,
        count: Int,
        private val listener: TransactionListener?) {

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)
        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType?)
    }

    interface RootFragmentListener {
        fun getRootFragment(index: Int): Fragment
    }

    enum class TransactionType { PUSH, POP }

    private val stacks = List(count) { ArrayList<Fragment>() }
    private var current = -1

    val isRootFragment: Boolean get() = stacks[current].size <= 1

    private fun top() = stacks.getOrNull(current)?.lastOrNull()

    private fun commit(block: FragmentTransaction.() -> Unit) =
            fm.beginTransaction().apply(block).commitNowAllowingStateLoss()

    fun switchTab(index: Int) {
        if (index != current) {
            val stack = stacks[index]
            commit {
                // Fragments the manager restored without a saved controller state are dropped.
                if (current < 0) fm.fragments.filter { it.id == containerId }.forEach { remove(it) }
                top()?.let { detach(it) }
                if (stack.isEmpty()) stack.add(rootListener.getRootFragment(index).also { add(containerId, it, tag(index)) })
                else attach(stack.last())
            }
            current = index
        }
        listener?.onTabTransaction(top(), index)
    }

    fun pushFragment(fragment: Fragment) {
        commit {
            top()?.let { detach(it) }
            add(containerId, fragment, tag(current))
        }
        stacks[current].add(fragment)
        listener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

    private fun tag(index: Int) = "fragnav:$index:${stacks[index].size}"

    // Keeps each stack as the tags of its fragments; the fragment manager saves the fragments.
    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CURRENT, current)
        stacks.forEachIndexed { i, stack -> outState.putStringArrayList(KEY_STACK + i, ArrayList(stack.map { it.tag })) }
    }

    private fun restore(state: Bundle?): Boolean {
        if (state == null || state.getInt(KEY_CURRENT, -1) < 0) return false
        stacks.forEachIndexed { i, stack -> state.getStringArrayList(KEY_STACK + i)?.mapNotNullTo(stack) { fm.findFragmentByTag(it) } }
        current = state.getInt(KEY_CURRENT)
        return true
    }

    /**
     * At a tab's root this returns without change, unlike FragNav, which throws
     * UnsupportedOperationException when asked to pop the root fragment.
     */
    fun popFragment() = popTo(stacks[current].size - 1)

    fun clearStack() = popTo(1)

    private fun popTo(size: Int) {
        val stack = stacks[current]
        if (size < 1 || stack.size <= size) return
        commit {
            while (stack.size > size) remove(stack.removeAt(stack.size - 1))
            attach(stack.last())
        }
        listener?.onFragmentTransaction(stack.last(), TransactionType.POP)
    }

    class Builder(private val state: Bundle?, private val fm: FragmentManager, private val containerId: Int) {
        private var transactionListener: TransactionListener? = null
        private lateinit var rootListener: RootFragmentListener
        private var count = 0

        fun transactionListener(listener: TransactionListener) = apply { transactionListener = listener }

        fun rootFragmentListener(listener: RootFragmentListener, count: Int) =
                apply { rootListener = listener; this.count = count }

        fun build() = FragNavController(fm, containerId, rootListener, count, transactionListener)
                .also { if (!it.restore(state)) it.switchTab(TAB1) }
    }

    companion object {
        const val TAB1 = 0
        const val TAB2 = 1
        const val TAB3 = 2
        private const val KEY_CURRENT = "fragnav:current"
        private const val KEY_STACK = "fragnav:stack"

        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int) =
                Builder(savedInstanceState, fragmentManager, containerId)
    }
}
