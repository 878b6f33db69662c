/*
 * Opens the path from the intent read-only through a ParcelFileDescriptor and renders every page
 * up front into its own white bitmap. The bitmaps are stacked in a vertical layout inside a
 * ScrollView. Any failure while opening or drawing shows a toast and closes the screen.
 */
package tr.gov.evnovia.ui.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows the PDF file given in the "file_path" extra, its pages one under the other, drawn with the
 * platform's PdfRenderer at the screen's width.
 */
class PdfActivity : AppCompatActivity() {

    private var renderer: PdfRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty path, which fails to open and lands in the catch.
        val file = File(intent.getStringExtra("file_path") ?: "")
        title = file.name
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(pages) })

        try {
            val pdf = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
            // Stored before any page is drawn, so onDestroy still closes it if a later page
            // throws.
            renderer = pdf
            val width = resources.displayMetrics.widthPixels
            for (index in 0 until pdf.pageCount) {
                val page = pdf.openPage(index)
                // The height keeps the page's aspect ratio in whole pixels: a 612 by 792 page on a
                // 1080-wide screen gives 1080 * 792 / 612 = 1397.
                val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next is opened.
                page.close()
                pages.addView(ImageView(this).apply {
                    adjustViewBounds = true
                    setImageBitmap(bitmap)
                })
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Dosya açılamadı", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        renderer?.close()
        super.onDestroy()
    }
}
