/*
 * Subclass of PopupWindow that adds nothing to the four-argument constructor it passes on.
 */
package com.ice.yizhuangyuan.view

import android.view.View
import android.widget.PopupWindow

class MyPopupWindow(contentView: View, width: Int, height: Int, focusable: Boolean) : PopupWindow(contentView, width, height, focusable)
