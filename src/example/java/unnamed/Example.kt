/*
 * The one short example: a caller that makes TaggedHolder in four roles under Robolectric, the
 * Android host here, and prints what each gives back. Run alone: see README.md.
 */
package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Prints only, with no assertions, so a wrong result still lets the run pass; AndroidRolesTest is
 * where the same roles are checked.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()

        // Polls one more time than it offers, so the last value printed is what the holder gives
        // once all three strings are gone.
        val queue = TaggedHolder(18)
        listOf("first", "second", "third").forEach { queue.offer(it) }
        println("queue: ${queue.poll()}, ${queue.poll()}, ${queue.poll()}, then ${queue.poll()}")

        val installation = TaggedHolder(AppInstance(context, "example"))
        val builder = InstallationEntryBuilder()
        builder.fid = "fid-1"
        builder.setRegistrationStatus(RegistrationStatus.REGISTERED)
        builder.authToken = "token"
        builder.expiresInSecs = 3600
        // 3 sets both required bits (1 for expiresInSecs, 2 for tokenCreationEpochInSecs); build
        // throws IllegalStateException without them or without the status.
        builder.setFlags = 3
        installation.writeInstallation(builder.build())
        // Reads through a fresh holder with the same persistence key, so the record printed comes
        // from the data file.
        println("installation in ${installation.getDataFile().name}: ${TaggedHolder(AppInstance(context, "example")).readInstallation()}")

        val strings = TaggedHolder(context)
        // "nothing" names no string, for which the lookup gives null.
        println("string: ${strings.getString("common_google_play_services_unknown_issue")}; unknown: ${strings.getString("nothing")}")

        val registry = CameraRegistry()
        // With another camera closing, a PENDING_OPEN update publishes OPENING instead of
        // PENDING_OPEN.
        registry.cameraStates["other"] = CameraRegistration(InternalCameraState.CLOSING)
        val camera = TaggedHolder(registry)
        for (state in listOf(InternalCameraState.PENDING_OPEN, InternalCameraState.OPEN, InternalCameraState.RELEASED)) {
            camera.updateState(state, null)
            println("camera $state -> ${(camera.second as LiveValue).getValue()}")
        }
    }
}
