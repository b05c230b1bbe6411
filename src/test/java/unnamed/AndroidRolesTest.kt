package unnamed

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidRolesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun stringLookupFindsTheAppsStringsAndNothingElse() {
        val holder = TaggedHolder(context)
        assertEquals(context.getString(it.wayup.weteam.it.R.string.common_google_play_services_unknown_issue),
            holder.getString("common_google_play_services_unknown_issue"))
        assertNull(holder.getString("no_such_string"))
    }
}
