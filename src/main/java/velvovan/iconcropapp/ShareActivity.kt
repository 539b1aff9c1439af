package velvovan.iconcropapp

import android.content.Intent
import android.os.Bundle
import app.imagepick.BaseImageActivity

class ShareActivity : BaseImageActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainIntent = Intent(this, ImageSelectActivity::class.java)
        // If ImageSelectActivity is already in the task, the activities above it are cleared and
        // that instance is reused.
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Passes on the read access to the forwarded clip data.
        mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val action = intent.action
        val type = intent.type

        if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("image/") ) {
                mainIntent.clipData = intent.clipData
                mainIntent.action = Intent.ACTION_SEND
            }

        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
            if (type.startsWith("image/")  ||
                type.startsWith("*/*")) {
                mainIntent.clipData = intent.clipData
                mainIntent.action = Intent.ACTION_SEND_MULTIPLE
            }
        }

        startActivity(mainIntent)
        finish()
    }

}
