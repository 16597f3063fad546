/*
 * Offers two actions for a channel and reports the tapped one, together with the channel string,
 * to the optional listener as "load_post" or "select_post". After the callback it closes the
 * dialog kept in dlg. onCreateDialog builds that dialog with the themed style and records the
 * sheet behavior once it is shown. The layout is inflated once into rootView.
 */
package com.caltezo.memberzone.ui.bottomsheets

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caltezo.memberzone.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

/**
 * The channel is not read or checked here; it is handed back unchanged in every callback, and it
 * is an empty string when none is passed.
 */
class SeenSelectTypeBottomSheet(val channel: String = "", val listener: SeenSelectTypeListener? = null): BottomSheetDialogFragment() {

    // Prepare Bottom Sheet
    private var rootView: View? = null
    private lateinit var dlg: BottomSheetDialog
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

        // Built with the theme from getTheme so BottomSheetDialogTheme applies.
        dlg = BottomSheetDialog(requireContext(), theme)
        dlg.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val parentLayout =
                bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // The !! fails if the Material layout lacks design_bottom_sheet, and behavior stays
            // unset until this runs.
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
            rootView = inflater.inflate(R.layout.bottom_sheet_seen_select_type, container, false)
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
        // Prepare
        val btnLoadPosts = requireView().findViewById<MaterialButton>(R.id.btnSelectChannelPosts)
        val btnSelectCount = requireView().findViewById<MaterialButton>(R.id.btnSelectPostCount)

        btnLoadPosts.setOnClickListener {
            // The listener is called before the dismiss, so the caller receives the choice while
            // the sheet is still attached.
            listener?.onSeenSelectClicked(channel,"load_post")
            dlg.dismiss()
        }

        btnSelectCount.setOnClickListener {
            // A null listener makes this tap only close the sheet.
            listener?.onSeenSelectClicked(channel,"select_post")
            dlg.dismiss()
        }
    }

    /// Interface
    interface SeenSelectTypeListener{
        fun onSeenSelectClicked(channel: String, type: String)
    }
}
