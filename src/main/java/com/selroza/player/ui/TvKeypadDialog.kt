/*
 * Shows a bottom-anchored dialog with a four-row on-screen keyboard and an action row, for
 * entering text with a remote's arrow and confirm keys. Every key edits the shared buffer value,
 * either through append or by deleting directly. render then copies the buffer into the preview. A
 * case toggle relabels the letter keys, and letter clicks read upper at tap time. Hardware key
 * presses are caught in dispatchKeyEvent and feed the same buffer, and "完成" hands the text to
 * onResult and dismisses the dialog.
 */
package com.selroza.player.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.selroza.player.R

/** TV/遥控器下使用的轻量数字+字母全键盘 */
class TvKeypadDialog(
    context: Context,
    private val label: String,
    initial: String,
    private val onResult: (String) -> Unit,
) : Dialog(context) {

    /**
     * Seeded with initial. The 64-character cap is checked only in append, so an initial value of
     * 64 or more characters blocks typing until deletions shorten it.
     */
    private val value = StringBuilder(initial)
    private lateinit var preview: TextView
    /**
     * Pairs each letter key with its uppercase row character, so toggleCase can relabel the keys
     * without rebuilding them.
     */
    private val letterKeys = mutableListOf<Pair<TextView, Char>>()
    /**
     * Starts false, so keys are first labeled and typed in lowercase.
     */
    private var upper = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(18), dp(28), dp(18))
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(Color.WHITE)
            }
        }

        TextView(ctx).apply {
            text = "输入$label"
            textSize = 20f
            setTextColor(Color.parseColor("#FF111111"))
            setTypeface(typeface, Typeface.BOLD)
            root.addView(this)
        }

        preview = TextView(ctx).apply {
            text = value.toString().ifBlank { " " }
            textSize = 22f
            setTextColor(Color.parseColor("#FF111111"))
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor("#FFF2F2F2"))
            }
            root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        }

        // Rows hold uppercase letters, and lowercase comes from the upper flag.
        val rows = listOf("1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM._-")
        var firstKey: TextView? = null
        rows.forEach { row ->
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEach { ch ->
                val isLetter = ch.isLetter()
                // The label reads upper once at creation, while the action lambda reads it on each
                // click, so after toggleCase the label and the typed character match.
                val key = makeKey(if (isLetter && !upper) ch.lowercase() else ch.toString()) {
                    append(if (isLetter && !upper) ch.lowercase() else ch.toString())
                }
                // Digits and ".", "_" and "-" aren't letters, so they keep their labels on toggle.
                if (isLetter) letterKeys += key to ch
                // firstKey ends up as the "1" key, which receives the initial focus.
                if (firstKey == null) firstKey = key
                line.addView(key, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
                    marginStart = dp(4); marginEnd = dp(4)
                })
            }
            root.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(6) })
        }

        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(makeKey("清空") { value.clear(); render() }, LinearLayout.LayoutParams(0, dp(50), 1f).apply {
            marginStart = dp(4); marginEnd = dp(4)
        })
        // With weights 1, 1.6, 1.2, 1.2 and 1.2, the space key is the widest in the action row.
        actions.addView(makeKey("空格") { append(" ") }, LinearLayout.LayoutParams(0, dp(50), 1.6f).apply {
            marginEnd = dp(4)
        })
        actions.addView(makeKey("删除") {
            if (value.isNotEmpty()) value.deleteCharAt(value.lastIndex)
            render()
        }, LinearLayout.LayoutParams(0, dp(50), 1.2f).apply { marginEnd = dp(4) })
        // Built with an empty action and rewired afterwards, because the listener must pass
        // caseKey itself, which doesn't exist yet inside its own initializer.
        val caseKey = makeKey("大写") { }
        caseKey.setOnClickListener { toggleCase(caseKey) }
        actions.addView(caseKey, LinearLayout.LayoutParams(0, dp(50), 1.2f).apply { marginEnd = dp(4) })
        actions.addView(makeKey("完成") { onResult(value.toString()); dismiss() }, LinearLayout.LayoutParams(0, dp(50), 1.2f).apply {
            marginStart = dp(4)
        })
        root.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(10) })

        TextView(ctx).apply {
            text = "方向键移动，确认键输入；按返回键收起键盘"
            textSize = 13f
            setTextColor(Color.parseColor("#FF888888"))
            setPadding(0, dp(10), 0, 0)
            root.addView(this)
        }

        setContentView(root)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            // A transparent window background lets root's rounded white background show as the
            // visible shape.
            setBackgroundDrawableResource(android.R.color.transparent)
            // Assigning attributes back is what applies the new dimAmount to the window.
            val params = attributes
            params.dimAmount = 0.45f
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = params
        }
        // 确保系统软键盘处于隐藏状态
        try {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(window?.decorView?.windowToken, 0)
        } catch (_: Throwable) {
        }
        // Posted so focus is requested after the views are attached, which puts a D-pad user on
        // the first key.
        firstKey?.post { firstKey!!.requestFocus() }
    }

    private fun makeKey(text: String, action: () -> Unit): TextView = TextView(context).apply {
        this.text = text
        textSize = 18f
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#FF111111"))
        background = context.getDrawable(R.drawable.bg_row_focus)
        isFocusable = true
        isClickable = true
        setOnClickListener { action() }
    }

    private fun append(text: String) {
        // Every key adds one character, so the buffer stops at 64 and extra presses are dropped
        // without feedback.
        if (value.length >= 64) return
        value.append(text); render()
    }

    /**
     * Handles only ACTION_DOWN. Space and delete map onto the buffer, and letters, digits and
     * "._-@" are appended in whatever case the keyboard produced, regardless of upper. Arrow,
     * confirm and back keys have no matching character, so they fall through to super, which moves
     * focus, clicks the focused key or closes the dialog.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_SPACE -> {
                    append(" ")
                    return true
                }
                KeyEvent.KEYCODE_DEL -> {
                    if (value.isNotEmpty()) value.deleteCharAt(value.lastIndex)
                    render()
                    return true
                }
            }
            // unicodeChar is 0 for keys with no character, and 0 fails both tests below.
            val char = event.unicodeChar.toChar()
            if (char.isLetterOrDigit() || char in "._-@") {
                append(char.toString()); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun toggleCase(button: TextView) {
        upper = !upper
        button.text = if (upper) "小写" else "大写"
        // base is the uppercase row character, so uppercase() keeps it and lowercase() yields the
        // small letter.
        letterKeys.forEach { (view, base) -> view.text = if (upper) base.uppercase() else base.lowercase() }
    }

    private fun render() { preview.text = value.toString().ifBlank { " " } }
    /**
     * Converts dp to pixels and truncates; at density 1.5, dp(46) is 69 and dp(18) is 27.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
