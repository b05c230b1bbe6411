/*
 * Checks, under Robolectric, the roles TaggedHolder takes on when built over an Android object:
 * string lookup by name, the persisted installation file, the keyset preferences editor, work
 * dependency queries, camera state publishing, surface release, seek bar drawable loading and
 * tiling, and the text field watcher factory. Each test builds its own holders over the
 * application context or objects it makes. Results are checked through the platform objects, files
 * and preferences themselves, with storage read back through fresh holders.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.preference.PreferenceManager
import android.view.Surface
import android.widget.EditText
import android.widget.SeekBar
import androidx.work.SystemClock
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.Dependency
import androidx.work.impl.model.WorkSpec
import it.wayup.weteam.it.R
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AndroidRolesTest {
    /**
     * The Robolectric application; its files dir and shared preferences are where the installation
     * and keyset tests look for what the holder wrote.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun stringLookupFindsTheAppsStringsAndNothingElse() {
        val holder = TaggedHolder(context)
        // The expected text comes through the generated R id, so the lookup by name must reach
        // that same resource.
        assertEquals(context.getString(R.string.common_google_play_services_unknown_issue),
            holder.getString("common_google_play_services_unknown_issue"))
        assertNull(holder.getString("no_such_string"))
    }

    /**
     * Sets every field, so the equality check in the round trip covers all seven; a fresh but
     * equal entry comes back on each call, since InstallationEntry is a data class.
     */
    private fun entry(): InstallationEntry {
        val builder = InstallationEntryBuilder()
        builder.fid = "fid"
        builder.setRegistrationStatus(RegistrationStatus.REGISTERED)
        builder.authToken = "auth"
        builder.refreshToken = "refresh"
        builder.tokenCreationEpochInSecs = 100
        builder.expiresInSecs = 3600
        builder.fisError = "error"
        builder.setFlags = 3
        return builder.build()
    }

    @Test
    fun installationRecordRoundTripsThroughItsDataFile() {
        val holder = TaggedHolder(AppInstance(context, "abc"))
        val file = holder.getDataFile()
        // The name is "PersistedInstallation." plus the persistence key plus ".json": key "abc"
        // gives PersistedInstallation.abc.json in filesDir.
        assertEquals(File(context.filesDir, "PersistedInstallation.abc.json"), file)
        // assertSame requires one File object, made once and then reused.
        assertSame(file, holder.getDataFile())
        holder.writeInstallation(entry())
        val inode = Files.getAttribute(file.toPath(), "unix:ino")
        holder.writeInstallation(entry())
        // A new inode after the second write means the file was replaced by a rename and not
        // rewritten in place; the "unix:ino" attribute needs a Unix file system view.
        assertNotEquals("replaced by a rename", inode, Files.getAttribute(file.toPath(), "unix:ino"))
        // Only the data file is left, so no temporary file from the write remains.
        assertEquals(listOf(file.name), context.filesDir.list()!!.toList())
        assertEquals(entry(), TaggedHolder(AppInstance(context, "abc")).readInstallation())
    }

    @Test
    fun installationRecordFallsBackToDefaults() {
        // ATTEMPT_MIGRATION with null strings and zero times is what a read gives with no file
        // (1041) and with a file that is not JSON (1043).
        val defaults = InstallationEntry(null, RegistrationStatus.ATTEMPT_MIGRATION, null, null, 0, 0, null)
        val holder = TaggedHolder(AppInstance(context, "abc"))
        assertEquals(defaults, holder.readInstallation())
        holder.getDataFile().writeText("{ not json")
        assertEquals(defaults, holder.readInstallation())
        val incomplete = InstallationEntryBuilder()
        incomplete.setRegistrationStatus(RegistrationStatus.REGISTERED)
        // 1 sets only the expiresInSecs bit, so build throws even though the status is set.
        incomplete.setFlags = 1
        assertThrows(IllegalStateException::class.java) { incomplete.build() }
    }

    @Test
    fun keysetPreferencesWriteToTheNamedOrDefaultFile() {
        val named = TaggedHolder(context, "keyset", "prefs")
        // second keeps the keyset name; first is the editor of the named preferences file.
        assertEquals("keyset", named.second)
        (named.first as SharedPreferences.Editor).putString("a", "1").apply()
        assertEquals("1", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("a", null))
        (TaggedHolder(context, "keyset", null).first as SharedPreferences.Editor).putString("b", "2").apply()
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("b", null))
        // The file name may be null, but a null keyset name is refused with this message.
        val refused = assertThrows(NullPointerException::class.java) { TaggedHolder(context, null, "prefs") }
        assertEquals("keysetName cannot be null", refused.message)
    }

    @Test
    fun workDependenciesListTheDependentIds() {
        // Runnable::run runs queries on the calling thread; true asks for the test database.
        val database = WorkDatabase.create(context, Runnable::run, SystemClock(), true) as WorkDatabase_Impl
        listOf("a", "b", "c").forEach { database.workSpecDao().insertWorkSpec(WorkSpec(it, "W")) }
        // Dependency takes the dependent id first: b and c both wait on a.
        database.dependencyDao().insertDependency(Dependency("b", "a"))
        database.dependencyDao().insertDependency(Dependency("c", "a"))
        val holder = TaggedHolder(database)
        assertEquals(listOf("b", "c"), holder.getDependentWorkIds("a"))
        assertEquals(emptyList<String>(), holder.getDependentWorkIds("b"))
        // b has no dependents and null names none, and both give an empty list.
        assertEquals(emptyList<String>(), holder.getDependentWorkIds(null))
        database.close()
    }

    @Test
    fun cameraStateMapsInternalStates() {
        val registry = CameraRegistry()
        val camera = TaggedHolder(registry)
        val published = camera.second as LiveValue
        // Before any update the holder publishes CLOSED with no error.
        assertEquals(PublicCameraState(CameraStateType.CLOSED, null), published.getValue())
        val error = CameraStateError(1)
        // Several internal states share a public type: CONFIGURED shows as OPEN, RELEASING as
        // CLOSING, RELEASED as CLOSED, and the error passes through each time.
        val expected = mapOf(
            InternalCameraState.OPENING to CameraStateType.OPENING,
            InternalCameraState.OPEN to CameraStateType.OPEN,
            InternalCameraState.CONFIGURED to CameraStateType.OPEN,
            InternalCameraState.CLOSING to CameraStateType.CLOSING,
            InternalCameraState.RELEASING to CameraStateType.CLOSING,
            InternalCameraState.CLOSED to CameraStateType.CLOSED,
            InternalCameraState.RELEASED to CameraStateType.CLOSED
        )
        for ((state, type) in expected) {
            camera.updateState(state, error)
            assertEquals(PublicCameraState(type, error), published.getValue())
        }
        camera.updateState(InternalCameraState.PENDING_OPEN, error)
        // PENDING_OPEN drops the error; with no other camera in the registry it shows as
        // PENDING_OPEN.
        assertEquals(PublicCameraState(CameraStateType.PENDING_OPEN, null), published.getValue())
        registry.cameraStates["other"] = CameraRegistration(InternalCameraState.CLOSING)
        camera.updateState(InternalCameraState.PENDING_OPEN, error)
        // Once another camera is CLOSING, the same update shows as OPENING.
        assertEquals(PublicCameraState(CameraStateType.OPENING, null), published.getValue())
        camera.updateState(InternalCameraState.OPEN, CameraStateError(8))
        // With that camera still closing, OPEN with error code 8 is published as CLOSED carrying
        // the error.
        assertEquals(PublicCameraState(CameraStateType.CLOSED, CameraStateError(8)), published.getValue())
    }

    @Test
    fun cameraStatePublishesOnlyChanges() {
        val camera = TaggedHolder(CameraRegistry())
        camera.updateState(InternalCameraState.OPEN, null)
        val open = (camera.second as LiveValue).getValue()
        camera.updateState(InternalCameraState.CONFIGURED, null)
        // OPEN and CONFIGURED both map to OPEN, and the same object stays, so an equal state
        // publishes nothing new.
        assertSame(open, (camera.second as LiveValue).getValue())
    }

    @Test
    fun surfaceReleaseReleasesSurfaceThenTexture() {
        val order = ArrayList<String>()
        // The overrides record the order of release while still releasing for real.
        val texture = object : SurfaceTexture(0) {
            override fun release() {
                order.add("texture")
                super.release()
            }
        }
        val surface = object : Surface(texture) {
            override fun release() {
                order.add("surface")
                super.release()
            }
        }
        // Built over the surface, the texture and 0; success must release the surface before its
        // texture.
        TaggedHolder(surface, texture, 0).onSuccess(null)
        assertEquals(listOf("surface", "texture"), order)
        assertFalse(surface.isValid)
    }

    @Test
    fun seekBarLoadsAndTilesItsDrawables() {
        val bar = SeekBar(context)
        // Kept to show that attributes without progressDrawable leave the progress drawable as it
        // was.
        val progress = bar.progressDrawable
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.indeterminateDrawable, "@android:drawable/progress_indeterminate_horizontal").build()
        TaggedHolder(bar).loadFromAttributes(attrs, 0)
        assertSame(progress, bar.progressDrawable)
        val source = context.getDrawable(android.R.drawable.progress_indeterminate_horizontal) as AnimationDrawable
        val tiled = bar.indeterminateDrawable as AnimationDrawable
        // The tiled animation copies the frame count, one-shot flag and each duration, and wraps
        // each frame in a ClipDrawable at level 10000, the top of a ClipDrawable's range.
        assertEquals(source.numberOfFrames, tiled.numberOfFrames)
        assertEquals(source.isOneShot, tiled.isOneShot)
        for (index in 0 until source.numberOfFrames) {
            assertEquals(source.getDuration(index), tiled.getDuration(index))
            assertTrue(tiled.getFrame(index) is ClipDrawable)
            assertEquals(10000, tiled.getFrame(index).level)
        }

        val withProgress = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.progressDrawable, "@android:drawable/ic_media_play").build()
        TaggedHolder(bar).loadFromAttributes(withProgress, 0)
        // The bitmap drawable comes back as a ShapeDrawable, the form tileify gives a bitmap, and
        // the indeterminate drawable from the first load stays.
        assertTrue(bar.progressDrawable is ShapeDrawable)
        assertSame(tiled, bar.indeterminateDrawable)
    }

    @Test
    fun tileifyRepeatsBitmapsAndClipsOnlyProgressLayers() {
        val holder = TaggedHolder(SeekBar(context))
        val first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val bitmap = BitmapDrawable(context.resources, first)
        val filter = PorterDuffColorFilter(0xff00ff00.toInt(), PorterDuff.Mode.SRC_IN)
        bitmap.colorFilter = filter
        // false asks for no clipping; the bitmap becomes a shape whose paint repeats it through a
        // BitmapShader and keeps its color filter, with holder.second set to the bitmap.
        val shape = holder.tileify(bitmap, false) as ShapeDrawable
        assertTrue(shape.paint.shader is BitmapShader)
        assertSame(filter, shape.paint.colorFilter)
        assertSame(first, holder.second)

        val plain = ColorDrawable()
        // A background color layer and two bitmap layers, so the one call covers both the layers
        // that are wrapped and the one left as it is.
        val layers = LayerDrawable(arrayOf(plain, BitmapDrawable(context.resources, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)),
            BitmapDrawable(context.resources, first)))
        layers.setId(0, android.R.id.background)
        layers.setId(1, android.R.id.progress)
        layers.setId(2, android.R.id.secondaryProgress)
        // Insets are left, top, right, bottom; the check at 1183 expects them copied to the tiled
        // layer in that order.
        layers.setLayerInset(1, 1, 2, 3, 4)
        layers.setLayerGravity(2, 5)
        val tiled = holder.tileify(layers, false) as LayerDrawable
        // The background layer is passed through as the same object; only the progress and
        // secondaryProgress layers are wrapped in ClipDrawable.
        assertSame(plain, tiled.getDrawable(0))
        assertTrue(tiled.getDrawable(1) is ClipDrawable)
        assertTrue(tiled.getDrawable(2) is ClipDrawable)
        assertEquals(android.R.id.progress, tiled.getId(1))
        assertEquals(listOf(1, 2, 3, 4), listOf(tiled.getLayerInsetLeft(1), tiled.getLayerInsetTop(1),
            tiled.getLayerInsetRight(1), tiled.getLayerInsetBottom(1)))
        assertEquals(5, tiled.getLayerGravity(2))
        // first is the bitmap of both the earlier call and layer 2.
        assertSame(first, holder.second)
    }

    @Test
    fun textFieldsShareTheWatcherFactory() {
        val field = EditText(context)
        val holder = TaggedHolder(field)
        val second = EditText(context)
        TaggedHolder(second)
        // mEditableFactory and mListeners are private TextView fields, so they are read by
        // reflection.
        val factory = ReflectionHelpers.getField<Any>(field, "mEditableFactory")
        assertTrue(factory is WatcherEditableFactory)
        // The second field gets the very same factory object, not an equal one.
        assertSame(factory, ReflectionHelpers.getField<Any>(second, "mEditableFactory"))
        // holder.second is the watcher the holder added to the first field.
        assertTrue(ReflectionHelpers.getField<List<*>>(field, "mListeners").contains(holder.second))
    }
}
