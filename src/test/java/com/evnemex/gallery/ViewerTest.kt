package com.evnemex.gallery

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evnemex.TestVault
import com.evnemex.ViewIds
import com.evnemex.activities.MainNavActivity
import com.evnemex.adapters.GalleryPagerAdapter
import com.evnemex.awaitDrawn
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.find
import com.evnemex.frame
import com.evnemex.gallery.video.GalleryPagerDialogFragment
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.text.DateFormat
import java.time.Duration
import java.util.Date

/** The full-screen viewer, opened from an album's grid in the vault's home. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    @get:Rule
    val vault = TestVault()
    private lateinit var activity: MainNavActivity
    /**
     * Each byte is its index times 7, cut to a byte (index 37 gives 259, stored as 3). The
     * decrypted copy must match this exactly, so output of all zeros or of ciphertext fails.
     */
    private val video = ByteArray(4096) { (it * 7).toByte() }

    @Test
    fun tappingAGridItemOpensTheViewerOnItAndSwipingShowsTheNext() {
        val viewer = open(1)
        assertEquals("2 / 4", title(viewer))
        val item = (pager(viewer).adapter as GalleryPagerAdapter).getMediaItemAt(1)
        // The grid's stable id for a row is the hash of "<class simple name>.<id>". Matching it
        // shows the viewer opened on the tapped item, not just at the same index.
        assertEquals(grid()!!.adapter!!.getItemId(1), "${item.javaClass.simpleName}.${item.id}".hashCode().toLong())
        pager(viewer).currentItem = 2
        // The toolbar title only changes once a frame has run after the page switch.
        frame()
        assertEquals("3 / 4", title(viewer))
    }

    @Test
    fun aSlideshowWithAOneSecondIntervalAdvances() {
        val viewer = open(0)
        viewer.requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.performIdentifierAction(R.id.slideshow, 0)
        frame()
        val config = ShadowDialog.getLatestDialog() as AlertDialog
        config.findViewById<View>(ViewIds.slideshowIntervalLayout)!!.performClick()
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(R.id.one_sec_interval)) }
        assertEquals("1", config.findViewById<TextView>(ViewIds.slideshowIntervalSecondsNumTxtView)!!.text.toString())
        // the pages the slideshow turns to, with the time each was turned to
        val turns = mutableListOf(-1 to SystemClock.uptimeMillis())
        pager(viewer).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) { turns += position to SystemClock.uptimeMillis() }
        })
        config.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Three entries means the seed plus two turns.
        await("two pages turned") { turns.size == 3 }
        assertEquals(listOf(-1, 1, 2), turns.map { it.first })
        // a second each, not the default three
        turns.zipWithNext { a, b -> assertTrue("${b.second - a.second} ms", b.second - a.second in 1000 until 3000) }
    }

    @Test
    fun theInfoDialogShowsTheItemsNameAndDate() {
        val viewer = open(0)
        val item = (pager(viewer).adapter as GalleryPagerAdapter).getMediaItemAt(0)
        viewer.requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.performIdentifierAction(R.id.info, 0)
        frame()
        val info = ShadowDialog.getLatestDialog()
        val name = info.findViewById<TextView>(R.id.info_name_txt).text.toString()
        assertTrue(name, name.endsWith(item.originalDisplayName!!))
        val added = info.findViewById<TextView>(R.id.info_date_added_txt).text.toString()
        // The label comes before the value, hence endsWith. The date is formatted with the default
        // locale, as MEDIUM date and SHORT time.
        assertTrue(added, added.endsWith(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.addedDate)))
    }

    @Test
    fun deletingFromTheViewerRemovesTheItemAndMovesToTheNext() {
        val viewer = open(1)
        val adapter = pager(viewer).adapter as GalleryPagerAdapter
        val deleted = adapter.getMediaItemAt(1).title!!
        val next = adapter.getMediaItemAt(2).title
        viewer.requireView().findViewById<View>(ViewIds.deleteImageView).performClick()
        frame()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete finishes asynchronously, so wait for the adapter to drop from 4 to 3.
        await("the item gone") { adapter.count == 3 }
        // The index stays at 1, which now holds the former third item.
        assertEquals("2 / 3", title(viewer))
        assertEquals(next, adapter.getMediaItemAt(pager(viewer).currentItem).title)
        assertFalse(PhotoCryptoFile(deleted).exists())
        // Both tables are counted: 3 photos plus 1 video, minus the deleted one, gives 3.
        assertEquals(3, vault.offMain { AppDatabase.getInstance(activity).query("SELECT (SELECT COUNT(*) FROM Photos) + (SELECT COUNT(*) FROM Videos)", null).use { it.moveToFirst(); it.getInt(0) } })
    }

    @Test
    fun aVideoSlideDecryptsAndPlays() {
        val viewer = open(0)
        val adapter = pager(viewer).adapter as GalleryPagerAdapter
        val at = (0 until adapter.count).first { adapter.getMediaItemAt(it) is VideoItem }
        pager(viewer).currentItem = at
        // The view can exist before its page is on screen, so it only counts once shown.
        val player = await("the video player") { viewer.requireView().findViewById<VideoView>(R.id.video_player)?.takeIf { it.isShown } }
        val temp = File(activity.filesDir, "tmp_vid.mp4")
        // The player is given the decrypted copy in filesDir, not the encrypted file.
        await("the decrypted video played") { shadowOf(player).videoURIString == Uri.fromFile(temp).toString() }
        assertArrayEquals(video, temp.readBytes())
        // The shadow never prepares by itself, so the prepared callback is fired by hand before
        // play is tapped.
        shadowOf(player).onPreparedListener.onPrepared(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        viewer.requireView().findViewById<View>(R.id.play_vid_btn).performClick()
        assertTrue(player.isPlaying)
    }

    /** Three photos and a video in "My album", its grid shown, and a tap on the grid's row at [position]. */
    private fun open(position: Int): GalleryPagerDialogFragment {
        // Two albums must exist first. The rows below pass 2 as their third argument.
        val database = vault.awaitAlbums(2)
        vault.offMain {
            for (i in 0 until 3) {
                PhotoCryptoFile("p$i.jpg").encrypt(ByteArray(300) { it.toByte() }.inputStream(), null)
                // The added dates are 1,000,000 ms apart (1,000,000 to 3,000,000 for the photos,
                // 4,000,000 for the video), so no two items tie.
                database.photoDao().insert(PhotoItem(0, Date(1_000_000L * (i + 1)), 2, "p$i.jpg", "image/jpeg", Date(5000L + i), "/sdcard/DCIM/orig$i.jpg", "orig$i.jpg", "Camera"))
            }
            VideoCryptoFile("v.mp4").encrypt(video.inputStream(), null, false)
            database.videoDao().insert(VideoItem(0, Date(4_000_000L), 2, "v.mp4", "video/mp4", Date(6000L), "/sdcard/DCIM/v.mp4", "v.mp4", "Camera", 90000L))
        }
        activity = Robolectric.buildActivity(MainNavActivity::class.java).setup().get()
        await("My album") { find(activity.window.decorView) { (it as? TextView)?.text?.toString() == "My album" } }.let {
            // The label itself may not take clicks, so walk up to its first clickable ancestor.
            generateSequence(it) { v -> v.parent as? View }.first { v -> v.isClickable }.performClick()
        }
        // Four bound rows guarantee a view holder exists for any position from 0 to 3.
        await("the grid's rows") { grid()?.takeIf { it.childCount == 4 } }
        grid()!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The viewer is a child of the fragment in frame_layout. It is ready only once its view
        // exists and the pager holds all four items.
        return await("the viewer") {
            val gallery = activity.supportFragmentManager.findFragmentById(R.id.frame_layout)!!
            (gallery.childFragmentManager.fragments.firstOrNull { it is GalleryPagerDialogFragment } as GalleryPagerDialogFragment?)
                ?.takeIf { it.view != null && (pager(it).adapter?.count ?: 0) == 4 }
        }
    }

    private fun grid() = activity.findViewById<RecyclerView?>(ViewIds.mRecyclerView)

    private fun pager(viewer: GalleryPagerDialogFragment) = viewer.requireView().findViewById<ViewPager>(ViewIds.viewPager)

    private fun title(viewer: GalleryPagerDialogFragment) = viewer.requireView().findViewById<Toolbar>(ViewIds.toolbar).title.toString()

    private fun frame() = frame(activity.window.decorView)

    private fun <T : Any> await(what: String, value: () -> T?) = awaitDrawn(what, activity.window.decorView, value)
}
