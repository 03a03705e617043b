/*
 * Shows full screen a bitmap decoded from the "image" byte-array extra; onClickReturn closes the
 * screen.
 */
package net.garnelia.utils

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import net.garnelia.BaseActivity
import net.garnelia.R

class ImageActivity: BaseActivity() {
    fun onClickReturn(view: View) {
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image)

        val intent = getIntent()
        val byteArray = intent.getByteArrayExtra("image")

        val view = findViewById<ImageView>(R.id.imageView)

        // The !! throws if the extra is missing; bytes BitmapFactory cannot decode give null,
        // which leaves the view empty.
        view.setImageBitmap(BitmapFactory.decodeByteArray(byteArray!!, 0, byteArray.size))
    }
}
