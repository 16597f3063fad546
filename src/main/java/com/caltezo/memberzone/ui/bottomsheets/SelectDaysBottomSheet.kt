/*
 * Shows a list of day values in a bottom sheet and reports the tapped value to an optional
 * listener. The caller supplies the list and the listener through the constructor. onViewCreated
 * builds a vertical RecyclerView over that list, and the dialog's show listener sets up the sheet
 * behavior. A tap comes back through onDayClicked, which stores and reports the value, empties the
 * list and dismisses; the close icon empties and dismisses without reporting. onDismiss empties
 * the list once more, so the list object the caller passed in ends up empty.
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
import com.caltezo.memberzone.ui.adapters.SelectDaysBottomSheetAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.ArrayList

/**
 * The days list is handed to the adapter and cleared on select, close and dismiss, so a caller
 * that keeps a reference to it sees it emptied.
 */
class SelectDaysBottomSheet(val days: ArrayList<Int> = ArrayList(),
                            val listener : BshListener? = null) : BottomSheetDialogFragment(), SelectDaysBottomSheetAdapter.SelectDaysBottomSheetListener {

    private var rootView: View? = null
    /**
     * Set only in the show listener, so the select and close paths that change its state expect
     * the dialog to have been shown first.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SelectDaysBottomSheetAdapter
    private lateinit var dlg : BottomSheetDialog
    var selectedDays = 0
    inner class MyHandler {
        fun onClose(view : View){

            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dlg.dismiss()
        }
    }

    private fun initRecyclerView(days: ArrayList<Int>) {
        adapter = SelectDaysBottomSheetAdapter(days,this)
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
            behavior.isHideable = false
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Half the laid-out sheet height, read here because the size is known only once the
            // sheet is shown: an 800 px sheet peeks at 400 px.
            behavior.peekHeight = bottomSheetInternal.height / 2

        }
        return dlg
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated once per fragment instance; a repeated onCreateView returns the same view.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_view_number_sheet, container, false)
        }


        return rootView
    }



    override fun onDayClicked(day: Int) {
        selectedDays = day
        // With no listener the sheet still clears and closes, but the value goes nowhere.
        listener?.onDaySelected(selectedDays)
        days.clear()
        adapter.notifyDataSetChanged()
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // Dismissing removes the sheet, so a new one can be shown; onDismiss clears the list again.
        dlg.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        days.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView(days)

        // Empties and dismisses without calling the listener, so selectedDays keeps its earlier
        // value.
        requireView().findViewById<ImageView>(R.id.ivCloseBottomSheet).setOnClickListener {
            days.clear()
            adapter.notifyDataSetChanged()
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dlg.dismiss()
        }
    }

    interface BshListener{
        fun onDaySelected(selectedDay : Int)
    }
}
