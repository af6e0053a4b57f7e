/*
 * Runs the menu screen. The back button closes it, and the delete button asks for confirmation
 * before removing every stored reading. Two other buttons open the PDF screen and an external
 * privacy page in whatever app handles ACTION_VIEW. The title date is rewritten in onStart, so it
 * shows the current day each time the screen comes back into view.
 */
package jp.melrirex.hideki.bloodpressure

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Date

class MenuActivity : AppCompatActivity() {

    private lateinit var mPressureDao: PressureDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // Obtained once here; only the delete-all confirmation uses it.
        mPressureDao = PressureDatabase.getInstance(this).pressureDao()

        findViewById<ImageButton>(R.id.back_button_menu).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.delete_all_button).setOnClickListener {
            AlertDialog.Builder(this) // FragmentではActivity
                .setTitle("")
                .setMessage("全データを削除してもよろしいですか？")
                .setPositiveButton("削除する") { _, _ ->
                    mPressureDao.deleteAll()
                    Toast.makeText(applicationContext,"全データを削除しました",Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("キャンセル") { _, _ ->
                }
                .show()
        }
        findViewById<Button>(R.id.create_pdf_button).setOnClickListener {
            val intent = Intent(this, PDFActivity::class.java)
            startActivity(intent)
        }

        findViewById<Button>(R.id.privacy_button).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://bloodpressure-app.example/privacypolicy.html"))
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()

        // タイトル文字書き換え
        val title = findViewById<TextView>(R.id.title_date_menu)
        // Formats the current moment each time rather than a stored date.
        title.text = DateFormatter(Date()).getDateString()
    }
}
