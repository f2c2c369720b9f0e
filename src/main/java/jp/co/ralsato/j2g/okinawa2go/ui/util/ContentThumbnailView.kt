package jp.co.ralsato.j2g.okinawa2go.ui.util

import android.content.Context
import android.view.View

/**
 * サムネイルView
 */
class ContentThumbnailView(context: Context) : View(context)
