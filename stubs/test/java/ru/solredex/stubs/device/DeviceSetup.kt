// The device's part for the launcher and the tests under Robolectric: what a phone with Google Play has and
// Robolectric lacks. Call from the test (or launcher) thread after the application exists, before the activity
// that needs it starts: installGooglePlay and registerCredentialProvider for sign-in, installCodecs for playback,
// installStorage for shared files.
package ru.solredex.stubs.device

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Bundle
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowServiceManager

object DeviceSetup {
    private const val PLAY_SERVICES = "com.google.android.gms"
    private const val CREDENTIAL_PROVIDER_KEY = "androidx.credentials.CREDENTIAL_PROVIDER_KEY"

    /** The host's whole part, as the launcher and the app's tests need it: stub servers, Play services, codecs. */
    fun setUp(app: Application, account: GoogleAccount? = GoogleAccount.TEST) {
        ru.solredex.stubs.StubServers.start()
        installGooglePlay(app)
        registerCredentialProvider(app, account)
        installCodecs()
        installStorage()
    }

    /**
     * The device's shared storage, empty: Download and the other public directories inside the external storage root,
     * where FileProvider's external-path looks (Robolectric keeps them apart). FileProvider keeps the root it first
     * sees for the life of the JVM, so the root is one directory, target/stubs/storage.
     */
    fun installStorage() {
        val root = File("target/stubs/storage").absoluteFile.apply { deleteRecursively(); mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    }

    /** Installs the Play services package, so that GoogleApiAvailability (stand-in) answers SUCCESS. */
    fun installGooglePlay(app: Application) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PLAY_SERVICES
            applicationInfo = ApplicationInfo().apply { packageName = PLAY_SERVICES }
        })
    }

    /**
     * Registers GoogleCredentialProvider, signed in as `account`, as the device's credential provider: a service of
     * the app's package with the meta-data credentials 1.3.0 looks for. On SDK 34+ CredentialManager takes the
     * framework's credential service whenever getSystemService("credential") gives one, and Robolectric's never
     * answers (getCredential would hang): so that service is made absent, and CredentialManager falls back to this
     * provider. Call it before anything asks a context for the credential service (contexts cache the answer).
     */
    fun registerCredentialProvider(app: Application, account: GoogleAccount? = GoogleAccount.TEST) {
        GoogleCredentialProvider.account = account
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val provider = GoogleCredentialProvider::class.java.name
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = provider
            applicationInfo = app.applicationInfo
            metaData = Bundle().apply { putString(CREDENTIAL_PROVIDER_KEY, provider) }
        })
    }

    /**
     * Decoders for the stub media (H.264 video, AAC audio) through Robolectric's own MediaCodec shadows, so that
     * ExoPlayer selects and feeds them: video bytes pass through, audio is taken without output (as media3's own
     * Robolectric codec setup does). Robolectric resets the shadows after each test;
     * ExoPlayer's own cache of decoders (static, kept between tests) is cleared here.
     */
    fun installCodecs() {
        MediaCodecUtil.clearDecoderInfoCache()
        codec("stub.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC, video = true)
        codec("stub.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC, video = false)
    }

    private fun codec(name: String, mime: String, video: Boolean) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        if (video) {
            capabilities
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh
                    level = CodecProfileLevel.AVCLevel52
                }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
            val bytes = ByteArray(input.remaining())
            input.get(bytes)
            if (video) output.put(bytes)
        })
    }
}
