/*
 * Shows a sheet with two order choices and passes the tapped one to the optional listener as the
 * key "member" or "seen", then closes itself. The constructor flags hide either row before any tap
 * can happen. onCreateDialog builds the dialog and keeps it in dlg, and the click handlers set up
 * in onViewCreated dismiss it. The inflated layout is kept in rootView and returned again if
 * onCreateView runs a second time.
 */
package com.caltezo.memberzone.ui.bottomsheets

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.caltezo.memberzone.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class OrderTypeBottomSheet(val listener: OrderTypeBottomSheetListener? = null, val memberEnable: Boolean = false, val seenEnable: Boolean = false): BottomSheetDialogFragment() {

    // Prepare Bottom Sheet
    private var rootView: View? = null
    /**
     * Assigned in onCreateDialog, which the dialog fragment runs before the view callbacks, so the
     * click handlers always find it set.
     */
    private lateinit var dlg: BottomSheetDialog
    /**
     * Set only when the dialog's show listener fires, so reading it before the sheet first appears
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    /// Theme define
    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /// A sheet that the system re-creates after rotation or process death has lost its listener,
    /// so it closes
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    /// Setup Dialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Passing theme here applies the BottomSheetDialogTheme style returned by getTheme.
        dlg = BottomSheetDialog(requireContext(), theme)
        dlg.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val parentLayout =
                bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // The !! throws if the Material dialog layout has no design_bottom_sheet container.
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
            rootView = inflater.inflate(R.layout.bottom_sheet_order_type, container, false)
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


        // For example, memberEnable false and seenEnable true leave only the seen row visible, so
        // only "seen" can be reported.
        if(!memberEnable){
            val lytMember = requireView().findViewById<LinearLayout>(R.id.lyt_order_member)
            lytMember.visibility = View.GONE
        }

        if(!seenEnable){
            val lytSeen = requireView().findViewById<LinearLayout>(R.id.lyt_order_seen)
            lytSeen.visibility = View.GONE
        }

        // Listeners are attached to both rows, but a row set to GONE cannot be tapped.
        val lytMember = requireView().findViewById<LinearLayout>(R.id.lyt_order_member)
        lytMember.setOnClickListener {
            // With no listener the tap only closes the sheet.
            listener?.onItemSelected("member")
            dlg.dismiss()
        }

        val lytSeen = requireView().findViewById<LinearLayout>(R.id.lyt_order_seen)
        lytSeen.setOnClickListener {
            listener?.onItemSelected("seen")
            dlg.dismiss()
        }
    }

    /// Interface
    interface OrderTypeBottomSheetListener{
        fun onItemSelected(type: String)
    }

}
