/*
 * Registers the notification channels when the application process starts, before any other
 * component runs.
 */
package ovh.fyl.tel

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
    }
}
