/*
 * Shows a dialog where the user picks a whole number between a minimum and a maximum, and passes
 * the choice to a target fragment. numberPickerDialog stores the starting, minimum and maximum
 * values in the arguments. forTarget records which fragment receives the result and under what
 * request code. onViewCreated reads the arguments back into the picker. Pressing confirm hands the
 * number and request code to the target if it implements NumberPickerDialogHandler, while cancel
 * only closes the dialog.
 */
package com.dorderex.timetable.common.numberpicker

import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import com.dorderex.timetable.modules.common.numberpicker.fragment.R

class NumberPickerDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun numberPickerDialog(currentNumber: Int, minNumber: Int, maxNumber: Int): NumberPickerDialogFragment {
            val dialog = NumberPickerDialogFragment()
            // The bundle is sized for the three keys below, and onViewCreated reads them back
            // under the same strings.
            val bundle = Bundle(3)
            bundle.putInt("NumberPickerDialogFragment_CurrentNumberKey", currentNumber)
            bundle.putInt("NumberPickerDialogFragment_MinNumberKey", minNumber)
            bundle.putInt("NumberPickerDialogFragment_MaxNumberKey", maxNumber)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * The target fragment implements this to receive the picked number; a target that does not
     * implement it gets no callback.
     */
    interface NumberPickerDialogHandler {
        fun onDialogNumberSet(requestCode: Int, number: Int)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before any content is set, which is why it is done
        // here on the new dialog rather than once the view exists.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.number_picker_dialog, container, false)
    }

    /**
     * Assigned in onViewCreated and read in set. Set only runs from the confirm button's listener,
     * so the field is already assigned by then.
     */
    private lateinit var numberPicker: NumberPicker

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        numberPicker = view.findViewById(R.id.number_picker_dialog_number_picker) as NumberPicker
        val cancel = view.findViewById(R.id.number_picker_dialog_cancel) as Button
        val confirm = view.findViewById(R.id.number_picker_dialog_confirm) as Button

        // This throws if the fragment was built without arguments, so instances should come from
        // numberPickerDialog.
        val args = arguments!!
        numberPicker.setValues(
                args.getInt("NumberPickerDialogFragment_CurrentNumberKey"),
                args.getInt("NumberPickerDialogFragment_MinNumberKey"),
                args.getInt("NumberPickerDialogFragment_MaxNumberKey"))
        // Confirm stays disabled while the picker reports an error, so it cannot be pressed until
        // the picker clears that state.
        numberPicker.setOnNumberChangedListener { _, error -> confirm.isEnabled = !error }

        cancel.setOnClickListener { dismiss() }
        confirm.setOnClickListener { set() }
    }

    private fun set() {
        val target = targetFragment
        // The result is delivered before dismiss runs, and the dialog closes whether or not any
        // target received it.
        if (target is NumberPickerDialogHandler) {
            target.onDialogNumberSet(targetRequestCode, numberPicker.number)
        }
        dismiss()
    }



    /**
     * The request code comes back as the requestCode argument of onDialogNumberSet; returning this
     * lets the call chain onto numberPickerDialog.
     */
    fun forTarget(target: Fragment, requestCode: Int): NumberPickerDialogFragment {
        setTargetFragment(target, requestCode)
        return this
    }
}
