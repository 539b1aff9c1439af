/*
 * Relays every launch to ImageSelectActivity, copying the data URI and VIEW action only when the
 * incoming intent is a VIEW, then finishes itself.
 */
package velvovan.iconcropapp

import android.content.Intent
import android.os.Bundle
import app.imagepick.BaseImageActivity

/**
 * Handles VIEW intents (file association / "open with")
 * and forwards them to [ImageSelectActivity].
 */
class OpenActivity : BaseImageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mIntent = Intent(this, ImageSelectActivity::class.java)
        // CLEAR_TOP removes any activities above an existing ImageSelectActivity in the task.
        mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val receivedIntent = intent
        if (Intent.ACTION_VIEW == receivedIntent.action) {
            mIntent.data = receivedIntent.data
            mIntent.action = Intent.ACTION_VIEW
        }
        startActivity(mIntent)
        finish()
    }
}
