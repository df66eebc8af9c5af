package com.torsabex.emonote.feature.service

/**
 * 服务介绍视频地址。
 */
object ServiceIntroVideo {
    /**
     * The file name is percent-encoded UTF-8 so the URL stays ASCII.
     */
    const val URL: String =
        "https://cdn.app.example/public/%E6%9C%8D%E5%8A%A1%E4%BB%8B%E7%BB%8D%E8%A7%86%E9%A2%91.mp4"

    /** 预加载介绍视频 */
    fun preload() = ServiceIntroVideoLoader.preload()
}
