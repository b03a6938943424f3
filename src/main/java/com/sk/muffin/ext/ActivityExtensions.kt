/*
 * Adjusts system bars and window flags: immersive hiding of the navigation bar, drawing under a
 * transparent status bar, light status bar icons and FLAG_SECURE. It also reads dark theme and
 * status bar height, using the legacy systemUiVisibility flags.
 */
package com.sk.muffin.ext

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager

fun Activity.hideNavigationBar() {
    // Assigns rather than adds flags, so this and requestFullScreen each clear the other's
    // systemUiVisibility flags, and the later call wins.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}



fun Window.requestFullScreen() {
    // status bar 를 투명하게
    this.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window ignores statusBarColor, so the
    // transparent color below needs it.
    this.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // 레이아웃을 status bar 영역까지 확장
    this.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    // window 의 status bar color 를 투명하게
    this.statusBarColor = Color.TRANSPARENT
}

fun Window.setStatusBarLight(isLight: Boolean) {
    try {
        this.decorView.run {
            // Only the light-status-bar bit changes: OR sets it, AND with its inverse clears it,
            // other flags stay as they were.
            systemUiVisibility = systemUiVisibility.let {
                when {
                    isLight -> it or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    else -> it and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }
    } catch (th: Throwable) {
    }
}


// FLAG_SECURE 가 설정되어 스크린 캡처가 방지된 상태인지 확인하는 확장 프로퍼티입니다.
val Window.isSecureMode: Boolean
    get() = (attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0

// 이 코드는 FLAG_SECURE를 설정하여 스크린 캡처를 방지하는 확장 함수를 정의한 것입니다.
fun Window.setSecureMode(isEnabled: Boolean) {
    when {
        isEnabled -> addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else -> clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}


fun Context.isDarkThemeOn(): Boolean {
    return (resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

fun Activity.getStatusBarHeight(): Int {
    var result = 0
    val resourceId = baseContext.resources.getIdentifier(
        "status_bar_height",
        "dimen",
        "android"
    )
    // getIdentifier returns 0 when the resource is absent, and then the height is reported as 0.
    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }
    return result
}
