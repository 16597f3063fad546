/*
 * Shows a list of ViewNumber items in a bottom sheet and reports the total of the tapped item to
 * an optional listener. The constructor supplies both. onViewCreated builds a vertical
 * RecyclerView with dividers over the list, using the same fragment_view_number_sheet layout as
 * the day sheet, and the show listener configures the sheet behavior. onItemClicked reports,
 * clears and dismisses, while the close icon only clears and dismisses. Because onDismiss also
 * clears, the caller's list object is empty after any dismissal.
 */
package com.caltezo.memberzone.ui.bottomsheets

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.entity.ViewNumber
import com.caltezo.memberzone.ui.adapters.SelectNumberBottomSheetAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.ArrayList

/**
 * viewnumbers is the list the adapter is built over; it is cleared in place rather than replaced,
 * so the caller's reference empties too.
 */
class SelectNumberBottomSheet(val viewnumbers: ArrayList<ViewNumber> = ArrayList(),
                              val listener : bshListener? = null) : BottomSheetDialogFragment(), SelectNumberBottomSheetAdapter.SelectNumberBottomSheetListener {

    private var rootView: View? = null
    /**
     * Known only after the dialog shows; it is configured in the show listener and then collapsed
     * before each dismiss.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SelectNumberBottomSheetAdapter
    private lateinit var dlg : BottomSheetDialog
    /**
     * Holds the total of the last clicked item; it is 0 before any click and is not reset by the
     * close icon.
     */
    var selectedViewNumber = 0
    inner class MyHandler {
        fun onClose(view : View){

            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dlg.dismiss()
        }
    }

    private fun initRecyclerView(viewnumbers: List<ViewNumber>) {
        adapter = SelectNumberBottomSheetAdapter(viewnumbers,this)
        recyclerView = rootView!!.findViewById(R.id.rvViewNumbers)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    // A sheet that the system re-creates after rotation or process death has lost its listener,
    // so it closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dlg = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dlg.setOnShowListener { dialog: DialogInterface ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheetInternal = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
            // The user cannot drag the sheet into the hidden state; dragging down stops at the
            // peek height.
            behavior.isHideable = false
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Peek at half the sheet's measured height: a sheet 600 px tall gives 300 px, and
            // integer division drops an odd pixel, so 601 also gives 300.
            behavior.peekHeight = bottomSheetInternal.height / 2

        }
        return dlg
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the inflated view if the fragment's view is created again during the same
        // instance.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_view_number_sheet, container, false)
        }


        return rootView
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, after the select and close paths have already cleared the list.
        viewnumbers.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView(viewnumbers)

        requireView().findViewById<ImageView>(R.id.ivCloseBottomSheet).setOnClickListener {
            viewnumbers.clear()
            adapter.notifyDataSetChanged()
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dlg.dismiss()
        }
    }

    interface bshListener{
        fun onItemSelected(selectetNumber : Int)
    }

    override fun onItemClicked(viewNumber: ViewNumber) {
        // The listener gets the item's total, not the item: an item with total 5 reports 5.
        selectedViewNumber = viewNumber.total
        listener?.onItemSelected(selectedViewNumber)
        viewnumbers.clear()
        adapter.notifyDataSetChanged()
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // Dismissing removes the sheet, so a new one can be shown; onDismiss clears the list again.
        dlg.dismiss()
    }
}
