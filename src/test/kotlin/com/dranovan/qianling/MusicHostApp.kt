package com.dranovan.qianling

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.dranovan.qianling.music.MusicService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The application in every Robolectric run (robolectric.properties): the home screen connects to the player
 * service at once, so the service is hosted from the start, in tests and the start runner alike. Robolectric's
 * bindService creates no service, so this creates it and hands its binder to bindService as Android would;
 * MusicController then connects as on a phone.
 */
class MusicHostApp : Application() {
    private var hosted: ServiceController<MusicService>? = null

    override fun onCreate() {
        super.onCreate()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(packageName, MusicService::class.java.name)
        hosted = Robolectric.buildService(MusicService::class.java, intent).create().also {
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(this, MusicService::class.java), it.get().onBind(intent))
        }
    }

    /** Ends the service as Android would: its player and session are released (media3 keeps sessions in a static registry). */
    fun stopMusic() { hosted?.destroy(); hosted = null; shadowOf(Looper.getMainLooper()).idle() }

    override fun onTerminate() { stopMusic(); super.onTerminate() }
}
