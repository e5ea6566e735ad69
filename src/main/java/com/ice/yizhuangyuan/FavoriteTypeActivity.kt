/*
 * A menu screen that tints the status bar white, lets a back glyph close it, and turns each of
 * five cards into a shortcut that starts a separate favorites activity. onCreate must call
 * setContentView before initView, because initView looks up every view by id and those views exist
 * only once the layout is inflated.
 */
package com.ice.yizhuangyuan

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.CardView
import android.widget.TextView
import com.jaeger.library.StatusBarUtil

class FavoriteTypeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_type)

        // The third argument, 50, is the alpha value handed to the library along with the white
        // color.
        StatusBarUtil.setColor(this, Color.WHITE, 50)

        initView()
    }

    private fun initView() {
        // The typeface is applied first, so tv_back draws its text as a glyph from the icon font.
        initTypeface()

        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            // Closing this activity returns to whichever screen started it.
            finish();
        }

        // Each card opens its own favorites list: cv_1 for tests, cv_2 for test points, cv_3 for
        // methods, cv_4 for material tests, cv_5 for information.
        findViewById<CardView>(R.id.cv_1).setOnClickListener {
            val intent = Intent(this, StudyCenterTestFavoriteActivity::class.java)
            startActivity(intent);
        }


        findViewById<CardView>(R.id.cv_2).setOnClickListener {
            val intent = Intent(this, StudyCenterTestPointFavoriteActivity::class.java)
            startActivity(intent);
        }


        findViewById<CardView>(R.id.cv_3).setOnClickListener { startActivity(Intent(this, DataMethodFavoriteActivity::class.java)) }
        findViewById<CardView>(R.id.cv_4).setOnClickListener { startActivity(Intent(this, DataTestFavoriteActivity::class.java)) }

        findViewById<CardView>(R.id.cv_5).setOnClickListener {
            val intent = Intent(this, InformationFavoriteActivity::class.java)
            startActivity(intent);
        }
    }

    private fun initTypeface() {
        // The font is loaded from the app assets each time this runs, and the call fails with a
        // runtime exception if that asset path is missing.
        val typeface = Typeface.createFromAsset(assets, "iconfont/iconfont.ttf")

        findViewById<TextView>(R.id.tv_back).setTypeface(typeface)
    }
}
