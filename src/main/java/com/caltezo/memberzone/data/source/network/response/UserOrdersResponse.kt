/*
 * Gson maps the server's orders reply here: a success flag, a message and the list of Order items.
 */
package com.caltezo.memberzone.data.source.network.response

import com.caltezo.memberzone.data.model.Order
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class UserOrdersResponse(
  @SerializedName("success")
  var success: Boolean,
  @SerializedName("message")
  var message: String,
  @SerializedName("orders")
  var orders: ArrayList<Order>
) {
}
