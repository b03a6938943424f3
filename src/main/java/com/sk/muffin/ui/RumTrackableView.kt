/*
 * Lets each screen report a name through getViewName; ViewName holds fixed labels for known
 * screens.
 */
package com.sk.muffin.ui

/**
 * 화면 구분을 위해 사용할 interface
 */
interface RumTrackableView {
    enum class ViewName(val viewName: String) {
        ACTIVITY_MAIN("메인_액티비티"),
        ACTIVITY_PERMISSION("권한_액티비티"),
        FRAGMENT_SPLASH("스플래시_화면"),
        FRAGMENT_HOME_MAIN("메인_홈"),
        FRAGMENT_FLUTTER_CONTAINER("플러터_컨테이너"),
        ;
    }

    fun getViewName(): String
}
