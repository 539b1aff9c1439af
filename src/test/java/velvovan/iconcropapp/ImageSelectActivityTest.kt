/*
 * Runs ImageSelectActivity end to end under Robolectric on PNGs whose left half is red and right
 * half blue, so a cut can be found from single pixels. Images come in through the open and share
 * entry activities, the explorer, the native picker, the in-app chooser and the recent files
 * screen. They are then cropped, scaled, rounded, saved and removed through buttons, row popups
 * and dialogs. Results from started activities are handed back with receiveResult, using the codes
 * the screen expects. Background jobs are awaited by idling the main looper until a condition
 * holds or the finished toast appears.
 */
package velvovan.iconcropapp

import adapter.ImageAdapter
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.settings.SettingsStore
import billing.BillingService
import model.CropItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import renvarex.RecentImagesStore
import velvovan.iconcropapp.cropper.CropImageActivity
import java.io.File

/** The main screen's jobs, driven through its buttons, menus, dialogs and activity results. */
@RunWith(RobolectricTestRunner::class)
class ImageSelectActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var out: File

    @Before
    fun setUp() {
        // Every save, and every crop or scale that writes output, goes into this folder, which
        // outFiles reads.
        out = File(app.filesDir, "out")
        SettingsStore.create(app).setAppDirectory(out.path)
        // Every test starts unpaid, so gold shapes are locked until buyGold pays.
        BillingService.setPaid(false)
    }

    /** A PNG whose left half is red and right half blue. */
    private fun png(name: String, w: Int, h: Int): Uri {
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The colour switches at w / 2. For width 40, columns 0 to 19 are red and 20 to 39 are
        // blue, so checking one pixel on each side shows where a crop or scale cut.
        for (x in 0 until w) for (y in 0 until h) bm.setPixel(x, y, if (x < w / 2) Color.RED else Color.BLUE)
        val f = File(app.cacheDir, name)
        // PNG is lossless, so the colours read back exactly and pixel checks compare equal.
        f.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /**
     * This decodes the URI path, so it only works for file URIs, and a null URI fails at the !!.
     */
    private fun decode(uri: Uri?): Bitmap = BitmapFactory.decodeFile(uri!!.path)

    private fun await(cond: () -> Boolean) {
        // Gives background work up to 20 seconds. Each round runs queued main-looper tasks, fails
        // with timed out once the deadline passes, then sleeps 10 ms so worker threads can
        // progress.
        val end = System.currentTimeMillis() + 20000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        // A last idle runs anything the job posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup runs the activity through create, start and resume, so the views and any dialogs shown
     * on creation exist when it returns.
     */
    private fun launch(intent: Intent = Intent(app, ImageSelectActivity::class.java)): ActivityController<ImageSelectActivity> =
        Robolectric.buildActivity(ImageSelectActivity::class.java, intent).setup()

    /** Waits for a batch or crop to report "finished" on the main thread. */
    private fun awaitFinished() {
        // Resetting the toast record lets the next awaitFinished wait for a new toast instead of
        // matching the old one.
        await { ShadowToast.showedToast(app.getString(R.string.finished_successfully)) }
        ShadowToast.reset()
    }

    private fun images(a: Activity) = adapter(a).listOfImages
    private fun adapter(a: Activity) = a.findViewById<RecyclerView>(R.id.image_list).adapter as ImageAdapter
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks a button on the newest dialog, then idles so the work its handler posted runs.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun menu(a: Activity, id: Int) { a.onOptionsItemSelected(RoboMenuItem(id)); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * A missing output folder reads as an empty list, not null.
     */
    private fun outFiles() = out.listFiles()?.toList() ?: emptyList()

    /** Waits until the preview shows a bitmap of about the given width to height ratio. */
    private fun awaitPreview(a: Activity, ratio: Int) = await {
        (a.findViewById<ImageView>(R.id.image_file).drawable as? BitmapDrawable)?.bitmap?.let { Math.round(it.width.toFloat() / it.height) == ratio } == true
    }

    /** The file explorer answers 567 with its selected files. */
    private fun explorerResult(a: Activity, vararg uris: Uri) {
        // Opens the explorer from the menu, then answers that request with result code 567 and the
        // URIs in selected_files.
        menu(a, R.id.file_explorer)
        val started = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(started, 567, Intent().putParcelableArrayListExtra("selected_files", ArrayList(uris.toList())))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The list's row at position, once the list is laid out. */
    private fun row(a: Activity, position: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.image_list)
        // A RecyclerView creates no rows until it is measured and laid out. At 1000 by 200, only
        // positions that fit that height get a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 200)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun more(a: Activity, position: Int, action: Int) {
        row(a, position).findViewById<View>(R.id.image_more).performClick()
        // The row's more button opens a popup menu, and the popup's click listener is then called
        // directly with the item for the action.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(a: Activity, position: Int) {
        row(a, position).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The multiple crop button opens the crop types dialog, which holds the shape buttons and the
     * gold purchase button.
     */
    private fun openCropTypes(a: Activity) {
        a.findViewById<View>(R.id.multiple_crop_files).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openWithReplacesTheListAndStartsTheCrop() {
        val uri = png("open.png", 8, 6)
        val open = Robolectric.buildActivity(OpenActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        // OpenActivity forwards the viewed URI in a new intent, and the main screen is launched
        // with that forwarded intent.
        val a = launch(shadowOf(open).nextStartedActivity).get()
        assertEquals(listOf(uri), images(a).map { it.originalUri })
        // Several activities may be started for a result on launch, so this takes them in order
        // until the crop activity appears. first throws if it never does.
        val crop = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }
            .first { it.component?.className == CropImageActivity::class.java.name }
        // The crop activity receives the image as a CropItem under this extra.
        assertEquals(uri, crop.getParcelableExtra<CropItem>("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM")!!.originalUri)
    }

    @Test
    fun sharedImagesAreListedWithTheFirstSelected() {
        val u1 = png("s1.png", 4, 4)
        val u2 = png("s2.png", 6, 6)
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
        send.clipData = ClipData.newRawUri("", u1).apply { addItem(ClipData.Item(u2)) }
        val share = Robolectric.buildActivity(ShareActivity::class.java, send).setup().get()
        val forwarded = shadowOf(share).nextStartedActivity
        // The forwarded intent keeps read permission on the shared URIs.
        assertTrue(forwarded.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val controller = launch(forwarded)
        val a = controller.get()
        assertEquals(listOf(u1, u2), images(a).map { it.originalUri })
        // The first shared image is selected and the rest are not.
        assertEquals(listOf(true, false), images(a).map { it.isSelected })
        // Images added after the share survive recreation.
        val u3 = png("s3.png", 8, 8)
        explorerResult(a, u3)
        // recreate rebuilds the activity, so the list, including the later pick, has to come back
        // from saved state.
        assertEquals(listOf(u1, u2, u3), controller.recreate().get().let { images(it) }.map { it.originalUri })
    }

    @Test
    fun addedImagesAreAppendedAndRecentFilesReplaceTheList() {
        val (u1, u2, u3) = listOf(png("a1.png", 4, 4), png("a2.png", 5, 5), png("a3.png", 6, 6))
        val a = launch().get()
        explorerResult(a, u1, u2)
        // A native pick of one image is appended and selected; picking it again only warns.
        repeat(2) {
            menu(a, R.id.add_single_photo)
            val pick = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(u3))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(u1, u2, u3), images(a).map { it.originalUri })
        assertEquals(listOf(false, false, true), images(a).map { it.isSelected })
        assertEquals(app.getString(R.string.present_images_warning), ShadowToast.getTextOfLatestToast())
        // A new image handed back with a listed one is selected and shown.
        val u4 = png("a4.png", 9, 3)
        // u1 is already listed, so only u4 is appended. It becomes the only selected image, and
        // the preview loads it: 9 by 3 gives a ratio of 3.
        explorerResult(a, u4, u1)
        assertEquals(listOf(false, false, false, true), images(a).map { it.isSelected })
        awaitPreview(a, 3)

        menu(a, R.id.recent_files)
        val recent = shadowOf(a).nextStartedActivityForResult.intent
        // Recent files answers with code 123 and a bundle under recent_files holding a CropItem
        // list under result. That list replaces the current one, and its first item is selected.
        val bundle = Bundle().apply { putParcelableArrayList("result", arrayListOf(CropItem(u2.toString(), u2, null, null, false, false, null))) }
        shadowOf(a).receiveResult(recent, 123, Intent().putExtra("recent_files", bundle))
        assertEquals(listOf(u2), images(a).map { it.originalUri })
        assertTrue(images(a)[0].isSelected)
    }

    @Test
    fun inAppChooserFilesReplaceTheList() {
        val root = files.FileUtils.getRootDirectory(app)
        root.mkdirs()
        val picked = File(root, "chosen.png")
        File(png("chosen.png", 4, 4).path!!).copyTo(picked, true)
        // The in-app chooser dialog opens only while skipping the file picker is turned off.
        SettingsStore.create(app).setSkipFilePicker(false)
        val a = launch().get()
        a.findViewById<View>(R.id.add_files).performClick()
        val chooser = ShadowDialog.getLatestDialog()
        val rv = chooser.findViewById<RecyclerView>(R.id.file_chooser_list)
        // The chooser is laid out tall so every entry of the root folder gets a row, and the
        // wanted row is found by its shown name.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 2000)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.file_name).text == "chosen.png" }
        row.findViewById<CheckBox>(R.id.file_checkbox).performClick()
        chooser.findViewById<View>(R.id.file_chooser_select).performClick()
        // The chooser's selection replaces the list instead of being appended.
        assertEquals(listOf(Uri.fromFile(picked)), images(a).map { it.originalUri })
    }

    @Test
    fun cropResultIsAttachedAndCropNextOpensTheNextImage() {
        val uris = listOf(png("c1.png", 4, 4), png("c2.png", 5, 5), png("c3.png", 6, 6))
        val a = launch().get()
        explorerResult(a, *uris.toTypedArray())
        tap(a, 0)
        a.findViewById<View>(R.id.crop_file).performClick()
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        val cropped = png("cropped.png", 2, 2)
        // The crop result uses code 203, the cropped image as data and file_saved set. The crop is
        // attached to the first image and marks it cropped.
        shadowOf(a).receiveResult(crop, 203, Intent().setData(cropped).putExtra("file_saved", true))
        assertEquals(cropped, images(a)[0].croppedUri)
        assertTrue(images(a)[0].isCropped)
        // The positive button of the dialog shown after the crop opens the crop for the next image
        // and selects that image.
        press(DialogInterface.BUTTON_POSITIVE)
        val next = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(uris[1], next.getParcelableExtra<CropItem>("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM")!!.originalUri)
        assertTrue(images(a)[1].isSelected)
        // A result for a new image adds it with its crop.
        val added = png("added.png", 3, 3)
        // With added_new_uri, the result appends a new item at index 3, after the three listed
        // images, with the cropped data as its crop.
        shadowOf(a).receiveResult(next, 203, Intent().setData(cropped).putExtra("added_new_uri", added))
        assertEquals(added, images(a)[3].originalUri)
        assertEquals(cropped, images(a)[3].croppedUri)
    }

    @Test
    fun resizeMakesAScaledFileOfThePercentage() {
        val a = launch().get()
        explorerResult(a, png("r1.png", 40, 20), png("r2.png", 8, 8))
        tap(a, 0)
        more(a, 0, R.id.action_resize_image)
        // 50 percent of 40 by 20 gives 20 by 10.
        dialog().findViewById<EditText>(R.id.scaleFactor)!!.setText("50")
        // Here the negative button starts the resize, and scaledUri is set once the work finishes.
        press(DialogInterface.BUTTON_NEGATIVE)
        await { images(a)[0].scaledUri != null }
        val scaled = decode(images(a)[0].scaledUri)
        assertEquals(20, scaled.width)
        assertEquals(10, scaled.height)
    }

    @Test
    fun roundCornersReplaceTheImageWithAPngOfItsSize() {
        val a = launch().get()
        explorerResult(a, png("o1.png", 30, 20), png("o2.png", 8, 8))
        tap(a, 0)
        more(a, 0, R.id.action_round_crop)
        // Sets the corner factor on the seek bar before confirming.
        dialog().findViewById<SeekBar>(R.id.round_factor_seek_bar)!!.progress = 5
        press(DialogInterface.BUTTON_POSITIVE)
        awaitFinished()
        val file = File(images(a)[0].croppedUri!!.path!!)
        // Bytes 1 to 3 of any PNG file spell PNG, so this checks the output format.
        assertEquals("PNG", String(file.readBytes(), 1, 3))
        val round = decode(images(a)[0].croppedUri)
        // Rounding the corners keeps the 30 by 20 size.
        assertEquals(listOf(30, 20), listOf(round.width, round.height))
    }

    @Test
    fun saveWritesTheSelectedImageInTheChosenFormat() {
        // Format 1 writes JPEG files named with .jpeg, as the name check below shows.
        SettingsStore.create(app).setSelectedFormat(1)
        val a = launch().get()
        explorerResult(a, png("v1.png", 12, 10), png("v2.png", 8, 8))
        // Only one file is written, and its name starts with v2, the image left selected by the
        // explorer result.
        a.findViewById<View>(R.id.save_file).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        await { outFiles().isNotEmpty() }
        val saved = outFiles().single()
        assertTrue(saved.name, saved.name.startsWith("v2") && saved.name.endsWith(".jpeg"))
        // Width 8 shows that the original pixels were written.
        assertEquals(8, BitmapFactory.decodeFile(saved.path).width)
        // An image with only a scaled output is marked saved too.
        images(a)[1].isSaved = false
        // With no crop but a scaled URI set, saving still runs and marks the item saved.
        images(a)[1].scaledUri = png("v3.png", 6, 6)
        a.findViewById<View>(R.id.save_file).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        await { images(a)[1].isSaved }
    }

    @Test
    fun batchSquareCropCutsTheCentreOfEachImage() {
        val a = launch().get()
        explorerResult(a, png("b1.png", 40, 20), png("b2.png", 10, 30))
        openCropTypes(a)
        dialog().findViewById<View>(R.id.square_crop)!!.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        awaitFinished()
        // One output file per image.
        assertEquals(2, outFiles().size)
        // Square crop cuts a centred square whose side is the shorter edge. 40 by 20 gives 20 by
        // 20 from columns 10 to 29, so crop x 9 is original x 19, red, and crop x 10 is original x
        // 20, blue. 10 by 30 gives a height of 10.
        val first = decode(images(a)[0].croppedUri)
        assertEquals(listOf(20, 20), listOf(first.width, first.height))
        assertEquals(Color.RED, first.getPixel(9, 5))
        assertEquals(Color.BLUE, first.getPixel(10, 5))
        assertEquals(10, decode(images(a)[1].croppedUri).height)
    }

    @Test
    fun everyCropTypeGivesItsSize() {
        // The custom size type reads these stored settings: 12 wide and 6 high.
        SettingsStore.create(app).setCustomWidth(12)
        SettingsStore.create(app).setCustomHeight(6)
        val a = launch().get()
        explorerResult(a, png("t1.png", 40, 20), png("t2.png", 10, 30))
        // Gold is bought first, since some of these types stay locked without it.
        buyGold(a, paid = true)
        // square, circle, rounded corners, rounded square, custom size, heart
        val expected = listOf(20 to 10, 20 to 10, 40 to 10, 20 to 10, 12 to 10, 20 to 10)
        for ((type, size) in expected.withIndex()) {
            // Clearing the crops stops each round from reading the output of the type before it.
            images(a).forEach { it.croppedUri = null }
            // Calls the crop type callback directly with the type index, skipping the dialog.
            a.onCropTypeSelected(type, false)
            awaitFinished()
            assertEquals("type $type", size, decode(images(a)[0].croppedUri).width to decode(images(a)[1].croppedUri).width)
        }
    }

    @Test
    fun customAlignmentCropTakesTheChosenCorner() {
        val a = launch().get()
        explorerResult(a, png("l1.png", 40, 20), png("l2.png", 30, 30))
        buyGold(a, paid = true)
        openCropTypes(a)
        dialog().findViewById<View>(R.id.custom_crop_alignment)!!.performClick()
        dialog().findViewById<EditText>(R.id.width_info)!!.setText("10")
        dialog().findViewById<EditText>(R.id.height_info)!!.setText("10")
        // A 10 by 10 crop anchored top right lies in the blue half of both images: columns 30 to
        // 39 of the first and 20 to 29 of the second. So pixel (0, 9) is blue.
        dialog().findViewById<View>(R.id.top_right)!!.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        awaitFinished()
        for (item in images(a)) {
            val crop = decode(item.croppedUri)
            assertEquals(listOf(10, 10), listOf(crop.width, crop.height))
            assertEquals(Color.BLUE, crop.getPixel(0, 9))
        }
        openCropTypes(a)
        dialog().findViewById<View>(R.id.custom_crop_alignment)!!.performClick()
        // A bare minus sign in the x field is rejected with the invalid_data toast, and no crop
        // runs.
        dialog().findViewById<EditText>(R.id.x_axis_info)!!.setText("-")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun batchScaleScalesEveryImageAndSavesOnlyWhenAsked() {
        val a = launch().get()
        explorerResult(a, png("k1.png", 40, 20), png("k2.png", 10, 30))
        // The neutral button scales without saving, giving 0 files. The positive button also
        // saves, giving 2 files.
        for ((button, files) in listOf(DialogInterface.BUTTON_NEUTRAL to 0, DialogInterface.BUTTON_POSITIVE to 2)) {
            images(a).forEach { it.scaledUri = null }
            menu(a, R.id.multiple_scale)
            val bar = dialog().findViewById<SeekBar>(R.id.scaleSeekBar)!!
            // The label reads the resize_image_label text, then the current percentage, then a
            // space and a percent sign.
            assertEquals(app.getString(R.string.resize_image_label) + bar.progress + " %", dialog().findViewById<TextView>(R.id.scale_info)!!.text.toString())
            bar.progress = 50
            press(button)
            awaitFinished()
            assertEquals(files, outFiles().size)
        }
        // 50 percent of 40 by 20 gives 20 by 10, with the red to blue change still between x 9 and
        // x 10. 10 by 30 becomes 15 high.
        val first = decode(images(a)[0].scaledUri)
        assertEquals(listOf(20, 10), listOf(first.width, first.height))
        assertEquals(Color.RED, first.getPixel(9, 0))
        assertEquals(Color.BLUE, first.getPixel(10, 0))
        assertEquals(15, decode(images(a)[1].scaledUri).height)
    }

    @Test
    fun listActionsAndRecreation() {
        val uris = listOf(png("m1.png", 4, 4), png("m2.png", 5, 5), png("m3.png", 6, 6))
        val controller = launch()
        var a: ImageSelectActivity = controller.get()
        explorerResult(a, *uris.toTypedArray())
        tap(a, 0)
        assertEquals(listOf(true, false, false), images(a).map { it.isSelected })
        // Saves every image, not only the selected one: three files, all marked saved.
        menu(a, R.id.save_all_selected_files)
        await { outFiles().size == 3 && images(a).all { it.isSaved } }
        images(a)[0].croppedUri = uris[2]
        // Clear cache drops every image's crop and its saved mark.
        menu(a, R.id.clear_cache)
        assertNull(images(a)[0].croppedUri)
        assertFalse(images(a)[0].isSaved)
        // The image's own "Clear crops" shows the original again.
        images(a)[0].croppedUri = png("wide.png", 8, 2)
        tap(a, 0)
        // The 8 by 2 crop gives a preview ratio of 4. After the row's own clear, the 4 by 4
        // original gives 1.
        awaitPreview(a, 4)
        more(a, 0, R.id.clear_cache)
        assertNull(images(a)[0].croppedUri)
        awaitPreview(a, 1)
        // Delete removes the tapped first image, and the removal survives recreation.
        more(a, 0, R.id.action_delete)
        assertEquals(uris.drop(1), images(a).map { it.originalUri })
        a = controller.recreate().get()
        assertEquals(uris.drop(1), images(a).map { it.originalUri })
        menu(a, R.id.remove_all_images)
        assertTrue(images(a).isEmpty())
        // With no images left, the crop button is disabled.
        assertFalse(a.findViewById<View>(R.id.crop_file).isEnabled)
    }

    @Test
    fun backAndHomeShowTheTitleOfTheEntryLeftOnTop() {
        val a = launch().get()
        // Three back stack entries named a, b and c. The action bar title follows the name of the
        // entry on top.
        for (name in listOf("a", "b", "c")) a.supportFragmentManager.beginTransaction().add(Fragment(), name).addToBackStack(name).commit()
        a.supportFragmentManager.executePendingTransactions()
        // Back pops c, leaving b. Home then pops b, leaving a.
        a.onBackPressed()
        assertEquals("b", a.supportActionBar!!.title)
        menu(a, android.R.id.home)
        assertEquals("a", a.supportActionBar!!.title)
    }

    @Test
    fun addedImagesAreStoredOnceInRecentFiles() {
        val (u1, u2) = listOf(png("d1.png", 4, 4), png("d2.png", 5, 5))
        val a = launch().get()
        explorerResult(a, u1, u2)
        // Adding u1 again does not store it twice, and entries keep the order in which they were
        // first added.
        explorerResult(a, u1)
        assertEquals(listOf(u1, u2).map { it.toString() }, RecentImagesStore(app).queryAll().blockingFirst().map { it.originalUri.toString() })
    }

    private fun buyGold(a: Activity, paid: Boolean) {
        // setPaid decides how the purchase turns out. The gold button in the crop types dialog
        // starts that purchase.
        BillingService.setPaid(paid)
        openCropTypes(a)
        dialog().findViewById<View>(R.id.buy_golden_app)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun goldShapesStayLockedUntilThePurchaseIsPaid() {
        val a = launch().get()
        explorerResult(a, png("g1.png", 4, 4), png("g2.png", 5, 5))
        for (paid in listOf(false, true)) {
            buyGold(a, paid)
            openCropTypes(a)
            // Round crop is enabled, and the gold flag is stored, only after a paid purchase.
            assertEquals(paid, dialog().findViewById<View>(R.id.round_crop)!!.isEnabled)
            assertEquals(paid, SettingsStore.create(app).isGoldApp())
            press(DialogInterface.BUTTON_NEGATIVE)
        }
    }

    @Test
    fun permissionPromptsAskOrAreSkippedForGood() {
        for (permission in listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)) {
            // With a rationale due for both permissions, launching shows a storage prompt and then
            // a phone prompt.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        }
        val a = launch().get()
        val (storage, phone) = ShadowDialog.getShownDialogs().map { it as AlertDialog }
        assertEquals(app.getString(R.string.storage_permission), storage.findViewById<TextView>(android.R.id.message)!!.text)
        // Accepting the phone prompt requests only that one permission.
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        // Ticking skip and declining the storage prompt stops it for good. The next launch shows
        // only the phone prompt, the third dialog shown overall.
        storage.findViewById<CheckBox>(R.id.skip)!!.isChecked = true
        storage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        launch()
        assertEquals(app.getString(R.string.phone_state_permission),
            (ShadowDialog.getShownDialogs().drop(2).single() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
    }
}
