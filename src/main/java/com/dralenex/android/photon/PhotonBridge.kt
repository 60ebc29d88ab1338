/*
 * Wraps a native networking library behind one process-wide object that holds at most one native
 * handle at a time. hostPublicRoom and startBrowsing each tear down any existing handle and create
 * a new one bound to the given listener. They then start hosting or browsing under a freshly
 * generated random user id. joinPublicRoom and broadcast reuse the current handle and return false
 * when there is none, while disconnect releases the native room and resets the handle. Every
 * public method except nativeSmokeTest is synchronized on the object, so changes to the handle
 * happen one at a time.
 */
package com.dralenex.android.photon

import android.util.Log
import java.util.UUID

/**
 * Kotlin facade over the native Photon JNI layer. Singleton—one active Photon
 * connection per app process.
 */
object PhotonBridge {

    /**
     * The native library loads on first access to the object, before any external function can
     * run.
     */
    init {
        System.loadLibrary("dralenex_photon")
    }

    /**
     * Zero means no native room exists; each public method checks or replaces this value.
     */
    private var handle: Long = 0L

    @Synchronized
    fun hostPublicRoom(
        displayName: String,
        hostName: String,
        passcode: String,
        listener: PhotonListener,
        photonRoomName: String = "dralenex-" + UUID.randomUUID(),
    ) {
        ensureFreshHandle(listener)
        // Each call gets a new random user id, so no identity carries over between sessions.
        val userId = UUID.randomUUID().toString()
        val ok = nativeStartAsPublicHost(
            handle, userId, displayName,
            photonRoomName, hostName, passcode,
        )
        // A false result is only logged; this method returns nothing to its caller.
        if (!ok) {
            Log.e(TAG, "nativeStartAsPublicHost returned false")
        } else {
            Log.i(TAG, "Hosting public room $photonRoomName ($hostName)")
        }
    }

    @Synchronized
    fun startBrowsing(displayName: String, listener: PhotonListener) {
        ensureFreshHandle(listener)
        val userId = UUID.randomUUID().toString()
        val ok = nativeStartBrowsing(handle, userId, displayName)
        if (!ok) {
            Log.e(TAG, "nativeStartBrowsing returned false")
        } else {
            Log.i(TAG, "Browsing Photon lobby as $displayName")
        }
    }

    @Synchronized
    fun joinPublicRoom(roomName: String): Boolean {
        // Joining needs a handle left by an earlier startBrowsing or hostPublicRoom call.
        if (handle == 0L) {
            Log.w(TAG, "joinPublicRoom called with no active handle")
            return false
        }
        return nativeJoinPublicRoom(handle, roomName)
    }

    @Synchronized
    fun broadcast(json: String): Boolean {
        // With no active handle the message is not sent and false is returned.
        if (handle == 0L) return false
        return nativeBroadcastJson(handle, json)
    }

    /**
     * Disconnect and destroy the native room, if one is active.
     */
    @Synchronized
    fun disconnect() {
        if (handle == 0L) return
        // The connection is closed before the native room is destroyed, and the handle is zeroed
        // last so later calls see no room.
        nativeDisconnect(handle)
        nativeDestroyRoom(handle)
        handle = 0L
    }

    /**
     * Tear down the previous Photon connection (if any) before creating a
     * fresh one.
     */
    private fun ensureFreshHandle(listener: PhotonListener) {
        if (handle != 0L) {
            Log.w(TAG, "PhotonBridge starting fresh — disconnecting previous handle")
            // disconnect is also synchronized, but the JVM monitor is reentrant, so calling it
            // from the synchronized callers does not deadlock.
            disconnect()
        }
        // The listener is handed to native code at creation; a 0 result leaves the handle at zero.
        handle = nativeCreateRoom(APP_ID, APP_VERSION, listener)
        if (handle == 0L) Log.e(TAG, "nativeCreateRoom returned 0; native side rejected construction")
    }

    private external fun nativeCreateRoom(appId: String, appVersion: String, listener: PhotonListener): Long
    private external fun nativeDestroyRoom(handle: Long)
    private external fun nativeStartBrowsing(handle: Long, userId: String, displayName: String): Boolean
    private external fun nativeStartAsPublicHost(handle: Long, userId: String, displayName: String, roomName: String, hostName: String, passcode: String): Boolean
    private external fun nativeJoinPublicRoom(handle: Long, roomName: String): Boolean
    private external fun nativeBroadcastJson(handle: Long, json: String): Boolean
    private external fun nativeDisconnect(handle: Long)
    /**
     * Unlike the other externals this one is public and takes no handle.
     */
    external fun nativeSmokeTest(): String

    private const val TAG = "Dralenex"

    private const val APP_ID = "YOUR_PHOTON_APP_ID"
    private const val APP_VERSION = "1.0"
}
