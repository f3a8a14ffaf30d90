/*
 * Drives MenuPage through its side menu, PDF lists, bottom bar and email sharing. It checks the
 * lists shown, the files copied to external storage, the intents started and the lifetime of the
 * register reminder's timer. Lists fill asynchronously, so pdfList idles the main looper and waits
 * for an adapter before reading from it.
 */
package com.dordalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The side menu, the PDF guides, the bottom bar and sharing by email. */
public class MenuPageTest extends AppTest {

	/**
	 * Each row is one drawer position: the asset folder first, then the labels its list must show
	 * in sorted order. Labels are file names without the .pdf extension, so "Pump Guide Rev.2.pdf"
	 * shows as "Pump Guide Rev.2" with its inner dot kept.
	 */
	private static final String[][] FOLDERS = { { "pdfs", "Boiler Basics", "Pump Guide Rev.2" },
			{ "ebook extracts", "Heat Transfer" }, { "engineering slides", "Structural Loads" },
			{ "technical papers", "Corrosion Study" } };

	private MenuPage menuPage() {
		return Robolectric.buildActivity(MenuPage.class).setup().get();
	}

	private void clickDrawerItem(MenuPage menuPage, int position) {
		ListView drawer = (ListView) menuPage.findViewById(R.id.list_slidermenu);
		// Clicks with the adapter's own row view, as a user tap would; the position also serves as
		// the id.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
	}

	private ListView pdfList(MenuPage menuPage) throws Exception {
		// Idling first lets the fragment transaction started by the drawer click commit before
		// findFragmentById runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment fragment = menuPage.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		ListView list = fragment.getView().findViewById(R.id.listViewId);
		// The adapter appears only after background work, so the test waits for it instead of
		// reading at once.
		await(() -> list.getAdapter() != null);
		return list;
	}

	private static String[] labels(ListAdapter adapter) {
		String[] labels = new String[adapter.getCount()];
		for (int i = 0; i < labels.length; i++) {
			// PDFListAdapter's getItem returns the label, hence the cast.
			labels[i] = (String) adapter.getItem(i);
		}
		return labels;
	}

	/** The timer threads, not in others, that are still running after a short wait. */
	private static List<Thread> timersBut(Set<Thread> others) throws InterruptedException {
		List<Thread> timers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" followed by a number; leaving out those
			// alive before the test isolates the ones the page started.
			if (thread.getName().startsWith("Timer-") && !others.contains(thread)) {
				// The short join lets timers that are about to end finish, so only long-lived ones
				// are counted.
				thread.join(200);
				if (thread.isAlive()) {
					timers.add(thread);
				}
			}
		}
		return timers;
	}

	@Test
	public void drawerItemsShowTheirFoldersSortedAndContactOpensTheBrowser() throws Exception {
		// Snapshot taken before the page exists, to tell its timers apart from ones left by other
		// code.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MenuPage> controller = Robolectric.buildActivity(MenuPage.class).setup();
		MenuPage menuPage = controller.get();
		for (int position = 0; position < FOLDERS.length; position++) {
			clickDrawerItem(menuPage, position);
			// Drops the folder name in column 0 and keeps the labels, so position 0 expects
			// {"Boiler Basics", "Pump Guide Rev.2"}.
			String[] expected = new String[FOLDERS[position].length - 1];
			System.arraycopy(FOLDERS[position], 1, expected, 0, expected.length);
			assertArrayEquals(expected, labels(pdfList(menuPage).getAdapter()));
		}
		// Position 4, after the four folders, opens the contact page in the browser instead of a
		// list.
		clickDrawerItem(menuPage, 4);
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.publisher.example/contact", intent.getDataString());

		// The register reminder's timer is replaced on each menu change and ends with the page.
		List<Thread> timers = timersBut(before);
		// Exactly one timer after four menu changes shows that each change replaced the previous
		// timer instead of adding another.
		assertEquals(1, timers.size());
		controller.pause().stop().destroy();
		// After destroy the timer must end within 5,000 ms.
		timers.get(0).join(5000);
		assertFalse(timers.get(0).isAlive());
	}

	@Test
	public void pdfsAreCopiedAndATapOpensTheCopy() throws Exception {
		MenuPage menuPage = menuPage();
		ListView list = pdfList(menuPage);
		// Waits for queued AsyncTasks, on which the copy is expected to run, before comparing
		// files.
		drainAsyncTasks();
		File folder = new File(Environment.getExternalStorageDirectory(), "DordaLia/pdfs");
		for (String name : new String[] { "Boiler Basics.pdf", "Pump Guide Rev.2.pdf" }) {
			try (InputStream asset = app.getAssets().open("pdfs/" + name)) {
				// Byte-for-byte equality with the asset proves a full copy, not just a file with
				// the right name.
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(folder, name).toPath()));
			}
		}
		// Position 1 is "Pump Guide Rev.2"; the intent must point at its copy on external storage
		// with the PDF MIME type, not at the asset.
		list.performItemClick(null, 1, 1);
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(folder, "Pump Guide Rev.2.pdf")), intent.getData());
		assertEquals("application/pdf", intent.getType());
	}

	@Test
	public void bottomBarOpensTheWorkshops() {
		for (Class<? extends Activity> screen : new Class[] { SplashPage.class, Registration.class, MenuPage.class }) {
			// The bottom bar uses android.R.id.candidatesArea as its id on all three screens.
			Robolectric.buildActivity(screen).setup().get().findViewById(android.R.id.candidatesArea).performClick();
			Intent intent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://www.training-site.example/workshops", intent.getDataString());
		}
	}

	@Test
	public void emailSharesTheMessageThroughGmailOnly() throws Exception {
		MenuPage menuPage = menuPage();
		shadowOf(menuPage).clickMenuItem(R.id.shareImageView);
		// Item 2 of the share choices is email; with no Gmail activity installed, nothing starts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertNull(nextStarted());

		ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/html");
		// Registers a compose activity that accepts ACTION_SEND with text/html, so the app finds
		// it and builds the chooser.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(gmail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(gmail, filter);
		shadowOf(menuPage).clickMenuItem(R.id.shareImageView);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(menuPage.shareMessage, email.getStringExtra(Intent.EXTRA_TEXT));
		// The package pins the send intent to Gmail, so the chooser offers only that app.
		assertEquals("com.google.android.gm", email.getPackage());
	}
}
