/*
 * Plays one video full screen. The caller passes the URL, title and orientation type through
 * open(), which stores them in companion fields and also puts them in the Intent. onCreate reads
 * the extras, falling back to the stored values. It then sets the orientation and fullscreen flags
 * before inflating the layout and starts the player. Leaving the foreground releases every player,
 * and the back control closes the activity.
 */
package com.ice.yizhuangyuan

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager

import com.ice.yizhuangyuan.utils.FullJzvdStd
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_full_video_player.*

class FullVideoPlayerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra keeps the value already held in the companion field.
        url = intent.getStringExtra("url") ?: url
        videoTitle = intent.getStringExtra("title") ?: videoTitle
        type = intent.getIntExtra("type", type)
        // Type 0 locks portrait; any other value locks landscape.
        requestedOrientation =
            if (type == 0) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The window flags are set before setContentView, so the layout is inflated into a window
        // that is already fullscreen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_full_video_player)
        Logger.d(url)
        videoplayer.setOnBackClickListener(object : FullJzvdStd.OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        videoplayer.setUp(url, videoTitle, 2)
    }

    override fun onPause() {
        super.onPause()
        // Releases every player whenever the activity is paused, so playback does not continue in
        // the background.
        FullJzvdStd.releaseAllVideos()
    }

    // Arguments live in companion fields, so each open() overwrites the last values; the Intent
    // extras restore them in onCreate when the system restarts the process.
    companion object {
        var videoTitle = ""
        var url = ""
        var type = 0
        fun open(context: Context, url: String, title: String, type: Int) {
            // Qualified because the parameter url shadows the companion field; title has a
            // different name, so videoTitle needs no qualifier.
            FullVideoPlayerActivity.url = url
            videoTitle = title
            this.type = type
            context.startActivity(Intent(context, FullVideoPlayerActivity::class.java).putExtra("url", url).putExtra("title", title).putExtra("type", type))
        }
    }
}
