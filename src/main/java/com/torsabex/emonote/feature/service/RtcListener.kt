/*
 * Callbacks that RtcClient invokes from room events; onRtcAudioReady defaults to doing nothing.
 */
package com.torsabex.emonote.feature.service

interface RtcListener {
    fun onReconnecting()
    fun onReconnected()
    fun onRtcAudioReady() {}
}
