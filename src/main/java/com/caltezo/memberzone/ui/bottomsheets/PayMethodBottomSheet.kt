/*
 * Shows the price of one CoinShop item and offers three payment routes. A tap on a route sends the
 * item and a method key ("webmoney", "perfectmoney" or "paypal") to the optional listener, then
 * dismisses the dialog kept in dlg. The dialog comes from the base class rather than being built
 * by hand. The layout is inflated once into rootView and filled in onViewCreated from coin.
 */
package com.caltezo.memberzone.ui.bottomsheets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.CoinShop
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * When no item is passed, the default CoinShop with zero amounts is shown, giving " Buy 0 Coin "
 * and "0.0 $ ".
 */
class PayMethodBottomSheet(context: Context? = null, val coin: CoinShop = CoinShop(0, "", 0, 0.0, "", ""), val listener: PayMethodBottomSheetListener? = null): BottomSheetDialogFragment(){

    // Prepare Bottom Sheet
    private var rootView: View? = null
    private lateinit var dlg: BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<View>

    /// A sheet that the system re-creates after rotation or process death has lost its listener,
    /// so it closes
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    /// Setup Dialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The base class already creates a BottomSheetDialog using getTheme(), and this class does
        // not override getTheme, so the cast holds and the default theme applies.
        dlg = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dlg.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val parentLayout =
                bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // The !! throws if the design_bottom_sheet container is missing.
            behavior = BottomSheetBehavior.from<View>(parentLayout!!)
        }

        return dlg
    }

    /// Create View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.bottom_sheet_pay_method, container, false)
        }
        return rootView
    }

    /// Destroy View
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /// View Created Complete
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Product Description
        val productDesc = requireView().findViewById<TextView>(R.id.tv_pay_desc)
        // For example, coin.coin = 500 gives " Buy 500 Coin ".
        productDesc.text = " Buy ${coin.coin} Coin "

        // Product Price
        val productPrice = requireView().findViewById<TextView>(R.id.tv_pay_price)
        // The price is a Double printed with its default formatting, so 5.0 shows as "5.0 $ " and
        // 4.99 shows as "4.99 $ ".
        productPrice.text = "${coin.price} $ "

        val lytWebMoney = requireView().findViewById<LinearLayout>(R.id.lyt_pay_webmoney)
        lytWebMoney.setOnClickListener {
            // The whole CoinShop is passed along with the key, so the caller learns both the
            // product and the payment route from one call.
            listener?.onItemSelected(coin, "webmoney")
            dlg.dismiss()
        }

        val lytPerMoney = requireView().findViewById<LinearLayout>(R.id.lyt_pay_perfectmoney)
        lytPerMoney.setOnClickListener {
            listener?.onItemSelected(coin, "perfectmoney")
            dlg.dismiss()
        }

        val lytPaypal = requireView().findViewById<LinearLayout>(R.id.lyt_pay_paypal)
        lytPaypal.setOnClickListener {
            listener?.onItemSelected(coin, "paypal")
            dlg.dismiss()
        }

    }


    /// Interface
    interface PayMethodBottomSheetListener{
        fun onItemSelected(coinShop: CoinShop, method: String)
    }
}
