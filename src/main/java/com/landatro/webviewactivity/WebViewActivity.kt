package com.landatro.webviewactivity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity

open class WebViewActivity : AppCompatActivity() {
    var flags = 0x1306;
    val handlerScratch: Handler by lazy {
        Handler()
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = flags
    }

    override fun onStart() {
        super.onStart()
        ResizeWebView.assistActivity(this)

        handlerScratch.postDelayed(object : Runnable {
            override fun run() {
                window.decorView.systemUiVisibility = flags
                handlerScratch.postDelayed(this, 1500)
            }
        }, 1500)
    }

    override fun onStop() {
        super.onStop()
        handlerScratch.removeCallbacksAndMessages(null)
    }

    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val display = window.decorView.rootWindowInsets.displayCutout
            if (display != null) {
                flags = 0x1302; //без FULLSCREEN: строка состояния остаётся видимой при вырезе
                window.decorView.systemUiVisibility = flags;
            }
            if (display == null) {
                window.setFlags(1024, 1024)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        flags = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 0x1306 else 0x1302
        window.decorView.systemUiVisibility = flags

    }


    fun uploadFilesAct(filePathCallback: ValueCallback<Array<Uri>>?) {
        uploadCallback = filePathCallback
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = ("image/*")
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
