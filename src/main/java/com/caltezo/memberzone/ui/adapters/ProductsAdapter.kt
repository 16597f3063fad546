/*
 * Shows coin-shop offers as a list, one card for each CoinShop entry, with its coin amount and
 * dollar price. A tap on a card is passed to the ProductsAdapterListener given at construction.
 * RecyclerView asks getItemCount for the size, inflates item_product rows in onCreateViewHolder,
 * and fills each row through ViewHolder.bind in onBindViewHolder.
 */
package com.caltezo.memberzone.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.CoinShop

import kotlinx.android.synthetic.main.item_product.view.*

class ProductsAdapter(
        val context: Context,
        private val coins: ArrayList<CoinShop>,
        val listener: ProductsAdapterListener
) : RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {
    override fun getItemCount() = coins.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The adapter reads the list it was given directly, so changes to that list appear only
        // after the adapter is notified of them.
        holder.bind(context, coins[position], position, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(context: Context, coin: CoinShop, position: Int, listener: ProductsAdapterListener) {
            val tvCoin = itemView.tvCoin
            // Joins the amount and the localized coin word with a space, so a coin value of 100
            // shows as "100" followed by that word.
            tvCoin.text = "${coin.coin} ${context.resources.getString(R.string.coin)}"
            val tvPrice = itemView.tvPrice
            tvPrice.text = "${coin.price} ${context.resources.getString(R.string.currency_dollar_sign)}"
            val cvItemCoin = itemView.cvItemCoin
            // The click passes the bound CoinShop object rather than its position, so the listener
            // receives exactly the entry shown on that card.
            cvItemCoin.setOnClickListener {
                listener.onProductClicked(coin)
            }
        }
    }

    interface ProductsAdapterListener {
        fun onProductClicked(coin: CoinShop)
    }
}
