/*
 * Runs the login screen of a TV-oriented player. onCreate fills and hides fields, sends the
 * username and password boxes through a keypad dialog opened by the confirm key, and moves focus
 * to the login button. A stored login is checked first with ApiClient.me. A fresh login validates
 * the input, calls ApiClient.login in lifecycleScope, records the user in Prefs and hands over to
 * MainActivity. setLoading wraps every network call and is reset in a finally block, so a failed
 * request always re-enables the form.
 */
package com.selroza.player.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.selroza.player.R
import com.selroza.player.data.ApiClient
import com.selroza.player.data.ApiException
import com.selroza.player.data.Prefs
import com.selroza.player.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

/**
 * 登录页。用户名/密码登录：提交 → ApiClient.login → 记录登录状态 → 进主页。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other member reads it; every handler below reaches its views
     * through it.
     */
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        findViewById<EditText>(R.id.serverInput)?.setText(Prefs.serverUrl)
        binding.usernameInput.setText(Prefs.username)
        hideSystemBars()

        // 隐藏服务器地址框（输入框 + 标签），并预填默认账号和密码。
        findViewById<View>(R.id.serverInput)?.visibility = View.GONE
        findViewById<View>(R.id.serverLabel)?.visibility = View.GONE
        binding.usernameInput.setText(DEFAULT_TV_USER)
        binding.passwordInput.setText(DEFAULT_TV_PASSWORD)
        // TV：账号、密码输入改用本页的按键输入对话框。
        setupTvInputs()

        // Posted to the button's message queue, so the focus move runs after onCreate returns and
        // the view is attached.
        binding.loginBtn.post {
            binding.usernameInput.clearFocus()
            binding.loginBtn.requestFocus()
        }

        binding.loginBtn.setOnClickListener { submit() }
        // Runs after the fields are filled, so a valid stored session skips the form and replaces
        // this activity with the main one.
        restoreSession()
        UpdateFlow.autoCheck(this)   // 启动检查更新
    }

    /**
     * TV 键盘输入设置：
     * - 密码框设为可见密码的文本输入类型；
     * - 用户名、密码框：按「确认/Enter」开 [TvKeypadDialog] 用方向键键盘输入，确定后回填并把焦点移到下一项。
     */
    private fun setupTvInputs() {
        // 普通文本 + 可见密码变体：密码明文显示。
        binding.passwordInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        bindKeypad(binding.usernameInput, "账号", nextAfter = binding.passwordInput)
        bindKeypad(binding.passwordInput, "密码", nextAfter = binding.loginBtn, prevOnUp = binding.usernameInput)
    }

    /**
     * 绑定一个输入框：确认键（DPAD_CENTER/ENTER/NUMPAD_ENTER）松开时弹 [TvKeypadDialog]；
     * 按下方向「向上」且有 [prevOnUp] 时把焦点送回 [prevOnUp]。
     */
    private fun bindKeypad(field: EditText, label: String, nextAfter: View, prevOnUp: View? = null) {
        // Returning true consumes the key; false lets the field handle it normally. Up acts on
        // ACTION_DOWN, while confirm waits for ACTION_UP, so one confirm press opens one dialog
        // instead of one for each down and up.
        field.setOnKeyListener { _, keyCode, event ->
            val isCenter = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN &&
                prevOnUp != null
            ) {
                prevOnUp.requestFocus(); true
            } else if (isCenter && event.action == KeyEvent.ACTION_UP) {
                // 松开确认键时才弹出对话框。
                TvKeypadDialog(this, label, field.text?.toString().orEmpty()) { result ->
                    field.setText(result)
                    // Puts the cursor at the end of the new text; for example, a result of "abc"
                    // gives selection 3.
                    field.setSelection(result.length)
                    nextAfter.requestFocus()
                }.show()
                true
            } else false
        }
    }

    /** 已登录时向服务端确认当前用户：有效则进主页，否则清除登录状态。 */
    private fun restoreSession() {
        // Only the stored flag triggers the server check; when it is false, the form stays as
        // filled.
        if (!Prefs.loggedIn) return
        setLoading(true)
        lifecycleScope.launch {
            try {
                val user = ApiClient.me()
                // A null user means the server no longer accepts the session, so the flag is
                // cleared and the user stays on this screen.
                if (user != null) { Prefs.username = user.username; openMain() }
                else Prefs.loggedIn = false
            } catch (e: ApiException) {
                // Prefs.loggedIn is left unchanged here, so the next launch checks again.
                toast(e.message)
            } finally { setLoading(false) }
        }
    }

    private fun submit() {
        hideKeyboard()
        // Skipped when the layout has no such view; otherwise the field is refilled from
        // Prefs.serverUrl so it shows the stored form.
        findViewById<EditText>(R.id.serverInput)?.let {
            Prefs.serverUrl = it.text?.toString().orEmpty()
            it.setText(Prefs.serverUrl)   // 归一化回显
        }
        val username = binding.usernameInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()
        // The password is not trimmed, unlike the username. Spaces therefore count toward the
        // 6-character minimum: "  abcd" passes with length 6, while an all-space password is
        // rejected here as blank.
        if (username.isBlank() || password.isBlank()) { toast("请输入账号和密码"); return }
        if (password.length < 6) { toast("密码至少 6 位"); return }

        setLoading(true)
        lifecycleScope.launch {
            try {
                // Success returns a user, and failure arrives as ApiException; in that case the
                // login flag is never set.
                val user = ApiClient.login(username, password)
                Prefs.username = user.username
                Prefs.loggedIn = true
                openMain()
            } catch (e: ApiException) {
                toast(e.message)
            } finally { setLoading(false) }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return to login.
        finish()
    }

    /**
     * Disabling all inputs together blocks a second submit or edit while a request is in flight.
     */
    private fun setLoading(loading: Boolean) {
        binding.progress.isVisible = loading
        binding.loginBtn.isEnabled = !loading
        binding.usernameInput.isEnabled = !loading
        binding.passwordInput.isEnabled = !loading
        findViewById<View>(R.id.serverInput)?.isEnabled = !loading
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, binding.root)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // TV：窗口获得焦点时把焦点落到登录按钮，直到成功落过一次。
    private var tvFocusPlaced = false
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        // Bars are hidden again every time the window regains focus, for example after the keypad
        // dialog closes.
        hideSystemBars()
        if (tvFocusPlaced) return
        // 立即尝试一次、延迟再尝试一次（布局到位时机不定）。
        val r = Runnable {
            if (isFinishing) return@Runnable   // 销毁后别再摸焦点
            val btn = binding.loginBtn
            btn.requestFocus()
            // Fallback for touch mode, where a plain requestFocus can fail.
            if (!btn.isFocused) btn.requestFocusFromTouch()
            if (btn.isFocused) tvFocusPlaced = true
        }
        binding.loginBtn.post(r)
        // Both runs share one Runnable. Once either places focus, the flag stops later focus gains
        // from posting again, but a delayed run already queued still executes.
        binding.loginBtn.postDelayed(r, 600)
    }


    private fun toast(message: String?) {
        // Null or blank messages, such as an ApiException without text, are dropped, and nothing
        // is shown once finishing has begun.
        if (!isFinishing && !message.isNullOrBlank()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        /** 登录页预填的默认账号。 */
        const val DEFAULT_TV_USER = "tester01"
        const val DEFAULT_TV_PASSWORD = "CHANGE_ME_PASSWORD"
    }
}
