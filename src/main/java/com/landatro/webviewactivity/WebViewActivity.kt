package com.landatro.webviewactivity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity

open class WebViewActivity : AppCompatActivity() {
    var flags = FULLSCREEN_UI_FLAGS
    val systemUiHandler: Handler by lazy {
        Handler()
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = flags
    }

    override fun onStart() {
        super.onStart()
        ResizeWebView.assistActivity(this)

        systemUiHandler.postDelayed(object : Runnable {
            override fun run() {
                window.decorView.systemUiVisibility = flags
                systemUiHandler.postDelayed(this, 1500)
            }
        }, 1500)
    }

    override fun onStop() {
        super.onStop()
        systemUiHandler.removeCallbacksAndMessages(null)
    }

    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val display = window.decorView.rootWindowInsets.displayCutout
            if (display != null) {
                flags = IMMERSIVE_UI_FLAGS //без FULLSCREEN: строка состояния остаётся видимой при вырезе
                window.decorView.systemUiVisibility = flags
            }
            if (display == null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        flags = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) FULLSCREEN_UI_FLAGS else IMMERSIVE_UI_FLAGS
        window.decorView.systemUiVisibility = flags

    }


    fun uploadFilesAct(filePathCallback: ValueCallback<Array<Uri>>?) {
        uploadCallback = filePathCallback
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(
            Intent.createChooser(i, "File Chooser"), UPLOAD_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UPLOAD_REQUEST_CODE) {
            //result callback from system
            if (uploadCallback == null) return
            if (data != null && data.data != null) {
                //upload success
                uploadCallback!!.onReceiveValue(arrayOf(data.data!!))
            } else uploadCallback!!.onReceiveValue(null) // nothing picked: the page may open the chooser again
            uploadCallback = null
        }
    }
}

const val UPLOAD_REQUEST_CODE = 1001

private const val IMMERSIVE_UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
private const val FULLSCREEN_UI_FLAGS = IMMERSIVE_UI_FLAGS or View.SYSTEM_UI_FLAG_FULLSCREEN
