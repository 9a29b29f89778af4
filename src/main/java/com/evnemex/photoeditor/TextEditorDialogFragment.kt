package com.evnemex.photoeditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.secret.calculator.R

/**
 * Full-screen dialog to type a text for the photo and pick its colour. "Done" hands a non-empty
 * text and its colour to the listener.
 */
class TextEditorDialogFragment : DialogFragment() {

    fun interface TextEditorListener {
        fun onDone(inputText: String, colorCode: Int)
    }

    private var textEditorListener: TextEditorListener? = null
    /**
     * The colour handed out with the text: first from the arguments, then from each swatch tap.
     */
    private var colorCode = 0

    fun setOnTextEditorListener(listener: TextEditorListener) {
        textEditorListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is created, so this happens in onCreate and not
        // later.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_editor_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val addTextEditText = view.findViewById<EditText>(R.id.add_text_edit_text)
        // Both arguments are put by show(); a fragment made any other way has none, and
        // requireArguments throws.
        colorCode = requireArguments().getInt(EXTRA_COLOR_CODE)
        addTextEditText.setText(requireArguments().getString(EXTRA_INPUT_TEXT))
        addTextEditText.setTextColor(colorCode)

        val colorPicker = view.findViewById<RecyclerView>(R.id.add_text_color_picker_recycler_view)
        colorPicker.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        val colorAdapter = ColorAdapter(requireContext())
        colorAdapter.setColorListener(object : ColorAdapter.ColorListener {
            override fun onColorSelected(colorCode: Int) {
                // Qualified, so the tap updates the fragment's field and not the parameter of the
                // same name.
                this@TextEditorDialogFragment.colorCode = colorCode
                addTextEditText.setTextColor(colorCode)
            }
        })
        colorPicker.adapter = colorAdapter

        view.findViewById<TextView>(R.id.add_text_done_tv).setOnClickListener {
            // Dismissed first in every case, so an empty text closes the dialog without a result.
            dismiss()
            val inputText = addTextEditText.text.toString()
            // Clearing the text of an existing one reports nothing, and the caller keeps the old
            // text.
            if (inputText.isNotEmpty()) {
                textEditorListener?.onDone(inputText, colorCode)
            }
        }
    }

    companion object {
        /**
         * The fragment manager tag shared by both show overloads.
         */
        private val TAG = TextEditorDialogFragment::class.java.simpleName
        private const val EXTRA_INPUT_TEXT = "extra_input_text"
        private const val EXTRA_COLOR_CODE = "extra_color_code"

        /** Shows the dialog to edit an existing text in its colour. */
        fun show(activity: AppCompatActivity, inputText: String, colorCode: Int): TextEditorDialogFragment {
            val fragment = TextEditorDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(EXTRA_INPUT_TEXT, inputText)
                putInt(EXTRA_COLOR_CODE, colorCode)
            }
            // show() commits later, so the returned fragment has no view yet. The caller sets the
            // listener on it right away.
            fragment.show(activity.supportFragmentManager, TAG)
            return fragment
        }

        /** Shows the dialog for a new text, white by default. */
        fun show(activity: AppCompatActivity): TextEditorDialogFragment =
                show(activity, "", ContextCompat.getColor(activity, R.color.brush_white))
    }
}
