/*
 * Collects texts through chained setters into fields, then builds a vertical white layout from
 * them when the dialog is first created, so a setter called once the views exist changes nothing
 * on screen. Both inputs are always added, even with no name or hint, and can be read through
 * editText1 and editText2 only after onCreate has run.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A dialog with a title, a message, two labelled inputs and a bottom row of buttons. The texts
 * are set before show(); the views are built in onCreate. In single mode only the positive
 * button is shown.
 */
open class BaseDialog(context: Context) : Dialog(context) {

    /**
     * Receives the bottom buttons' clicks; onNegativeClick can only fire when single is false.
     */
    interface OnClickBottomListener {
        fun onPositiveClick()

        fun onNegativeClick()
    }

    /**
     * Null until onCreate builds the views; kept so callers can read what was typed.
     */
    var editText1: EditText? = null
        private set
    var editText2: EditText? = null
        private set

    private var titleText: CharSequence? = null
    private var messageText: String? = null
    private var inputName1: String? = null
    private var inputHint1: String? = null
    private var inputName2: String? = null
    private var inputHint2: String? = null
    private var positiveText = "确定"
    private var single = false
    private var bottomListener: OnClickBottomListener? = null

    /**
     * Only stores the text: the window's title bar is turned off and this text is drawn as the
     * first line of the layout instead.
     */
    override fun setTitle(title: CharSequence?) {
        titleText = title
    }

    fun setMessage(message: String): BaseDialog = apply { messageText = message }

    fun setInputName1(name: String): BaseDialog = apply { inputName1 = name }

    fun setInputHint1(hint: String): BaseDialog = apply { inputHint1 = hint }

    fun setInputName2(name: String): BaseDialog = apply { inputName2 = name }

    fun setInputHint2(hint: String): BaseDialog = apply { inputHint2 = hint }

    fun setSingle(single: Boolean): BaseDialog = apply { this.single = single }

    fun setPositive(text: String): BaseDialog = apply { positiveText = text }

    fun setOnClickBottomListener(listener: OnClickBottomListener): BaseDialog =
        apply { bottomListener = listener }

    /**
     * Replaces any dismiss listener set earlier on this dialog.
     */
    fun setDismissListener(listener: () -> Unit) {
        setOnDismissListener { listener() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, which is called at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 16 dp in pixels: at a density of 2.0 this gives 32 px of padding on each side.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        root.setBackgroundColor(Color.WHITE)
        root.addView(TextView(context).apply {
            text = titleText
            textSize = 18f
            gravity = Gravity.CENTER
        })
        root.addView(TextView(context).apply { text = messageText })
        editText1 = addInput(root, inputName1, inputHint1)
        editText2 = addInput(root, inputName2, inputHint2)
        val bottom = LinearLayout(context)
        // Both buttons have width 0 and weight 1, so two buttons share the row equally and a
        // single one fills it.
        if (!single) {
            bottom.addView(Button(context).apply {
                text = "取消"
                // The listener is looked up at click time, so one set after show() still gets the
                // click; with none set, the click does nothing.
                setOnClickListener { bottomListener?.onNegativeClick() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        bottom.addView(Button(context).apply {
            text = positiveText
            setOnClickListener { bottomListener?.onPositiveClick() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(bottom)
        setContentView(root)
    }

    /**
     * Adds a row of a label and a single-line input that takes all the width left beside the
     * label.
     */
    private fun addInput(root: LinearLayout, name: String?, hint: String?): EditText {
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(TextView(context).apply { text = name })
        val input = EditText(context)
        input.hint = hint
        input.setSingleLine()
        row.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(row)
        return input
    }
}
