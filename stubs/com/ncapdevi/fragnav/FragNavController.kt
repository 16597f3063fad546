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
                // Fragments the manager restored from a saved state are dropped: no restore here.
                if (current < 0) fm.fragments.filter { it.id == containerId }.forEach { remove(it) }
                top()?.let { detach(it) }
                if (stack.isEmpty()) stack.add(rootListener.getRootFragment(index).also { add(containerId, it) })
                else attach(stack.last())
            }
            current = index
        }
        listener?.onTabTransaction(top(), index)
    }

    fun pushFragment(fragment: Fragment) {
        commit {
            top()?.let { detach(it) }
            add(containerId, fragment)
        }
        stacks[current].add(fragment)
        listener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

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

    class Builder(private val fm: FragmentManager, private val containerId: Int) {
        private var transactionListener: TransactionListener? = null
        private lateinit var rootListener: RootFragmentListener
        private var count = 0

        fun transactionListener(listener: TransactionListener) = apply { transactionListener = listener }

        fun rootFragmentListener(listener: RootFragmentListener, count: Int) =
                apply { rootListener = listener; this.count = count }

        fun build() = FragNavController(fm, containerId, rootListener, count, transactionListener)
                .also { it.switchTab(TAB1) }
    }

    companion object {
        const val TAB1 = 0
        const val TAB2 = 1
        const val TAB3 = 2

        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int) =
                Builder(fragmentManager, containerId)
    }
}
