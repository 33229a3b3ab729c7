package co.ab180.airbridge.example

import android.app.Application
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeConfig

/**
 * An app's start: the SDK is set up once, in onCreate. The config's server address is left at its
 * default, http://localhost:8080, where [ExampleRun] starts the stand-in server.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Airbridge.init(this, AirbridgeConfig(name = "example", token = "example-token"))
    }
}
