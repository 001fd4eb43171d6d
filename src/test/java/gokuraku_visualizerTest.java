/*
 * Exercises a Processing sketch end to end: each test launches it on its own thread, then calls
 * its dialog and drop callbacks directly or posts key events, and reads its public state. Because
 * drawing runs on that thread, checks either poll with wait_for until the state appears or use
 * press, which returns only after the key is handled and one more frame is drawn. Input files go
 * into a per-test JUnit temporary folder, and test images are solid blue so that exported JPEGs
 * can be told apart from the red marker.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Each test starts the real sketch as its main does, on the X display, and drives it through
// Processing's key events and the callbacks that the dialogs and the drop listener call.
class gokuraku_visualizerTest {

	// Processing keeps a window at least 128 pixels wide and high, so every frame here is larger.
	static final String Two_lines = "a.png\t0.5\t400\t300\t1\t120\t80\nb.png\t1\t160\t130\t1\t50\t40\n";

	@TempDir
	Path dir;

	gokuraku_visualizer sketch;

	@BeforeEach
	void start_sketch() {
		sketch = new gokuraku_visualizer();
		PApplet.runSketch(new String[] {"gokuraku_visualizer"}, sketch);
		// Waiting for frame 2 ensures setup and at least one draw have finished before any test
		// reads or drives the sketch.
		wait_for(() -> sketch.frameCount >= 2);
	}

	@AfterEach
	void stop_sketch() {
		// noLoop only halts further draw calls; the next test builds a fresh sketch.
		sketch.noLoop();
	}

	@Test
	void start_draws_menu_at_800x640_with_no_data() {
		// The size is polled rather than asserted, since the window may take some frames to
		// settle; the bottom-right pixel shows the grey menu fill.
		wait_for(() -> sketch.width == 800 && sketch.height == 640 && sketch.get(799, 639) == sketch.color(72));
		assertEquals(0, sketch.data.body.length);
	}

	@Test
	void i_import_loads_entries_and_keeps_data_on_bad_file_or_cancel() throws Exception {
		// A data line holds, tab-separated: file name, scale, width, height, a point count, then
		// that many x and y values.
		sketch.fileSelected(write(dir, "merged.txt", Two_lines));
		gokuraku_visualizer.Data data = sketch.data;
		assertEquals(2, data.body.length);
		assertEquals(dir.toString(), data.src_fullpath);
		gokuraku_visualizer.OneData first = data.body[0];
		assertEquals("a.png", first.filename);
		assertEquals(0.5f, first.scale);
		assertEquals(400, first.org_width);
		assertEquals(300, first.org_height);
		assertArrayEquals(new int[] {120}, first.px);
		assertArrayEquals(new int[] {80}, first.py);
		assertEquals("b.png", data.body[1].filename);
		// The export name comes from the data file's base name, with ### later replaced by the
		// frame number, as in merged-001.jpg.
		assertTrue(sketch.ex_file.fullpathname.endsWith("merged-###.jpg"), sketch.ex_file.fullpathname);

		// A zero width and a count of 2 with only one pair are both rejected, and null stands for
		// a cancelled dialog; none of the three replaces the Data object.
		sketch.fileSelected(write(dir, "zero_width.txt", "c.png\t1\t0\t90\t1\t5\t5\n"));
		sketch.fileSelected(write(dir, "few_pairs.txt", "c.png\t1\t90\t90\t2\t5\t5\n"));
		sketch.fileSelected((File) null);
		assertSame(data, sketch.data);
		assertEquals(2, data.body.length);
	}

	@Test
	void drop_of_folder_loads_its_data_file_and_skips_images() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("drop"));
		write(folder, "merged.txt", Two_lines);
		image(folder, "a.png", 400, 300);
		image(folder, "b.png", 160, 130);
		// The drop takes a list of files; only the text file inside the folder is read, and
		// src_fullpath becomes the folder.
		sketch.fileSelected(List.of(folder.toFile()));
		assertEquals(2, sketch.data.body.length);
		assertEquals(folder.toString(), sketch.data.src_fullpath);
	}

	@Test
	void p_preview_plays_every_entry_then_returns_to_menu_needs_data_and_stops_on_import() throws Exception {
		// With no data loaded, p must not start a preview.
		press('p');
		assertFalse(sketch.ci.preview.playing);

		sketch.fileSelected(write(dir, "merged.txt", "a.png\t1\t200\t150\t1\t5\t5\nb.png\t1\t160\t130\t1\t5\t5\n"));
		press('p');
		// Each entry has scale 1, so the window takes each entry's width in turn (200, then 160),
		// then goes back to the 800x640 menu.
		wait_for(() -> sketch.ci.preview.playing && sketch.ci.preview.count == 0 && sketch.width == 200);
		wait_for(() -> sketch.ci.preview.playing && sketch.ci.preview.count == 1 && sketch.width == 160);
		wait_for(() -> !sketch.ci.preview.playing && sketch.width == 800 && sketch.height == 640);

		press('p');
		// Waiting for the second entry proves the preview is mid-play when the new import arrives
		// and stops it.
		wait_for(() -> sketch.ci.preview.count == 1);
		sketch.fileSelected(write(dir, "one_line.txt", "a.png\t1\t200\t150\t1\t5\t5\n"));
		wait_for(() -> !sketch.ci.preview.playing && sketch.width == 800 && sketch.height == 640);
	}

	@Test
	void b_t_c_step_their_setting_and_wrap() {
		// b and c cycle through 3 values and t through 4; for example, from 0 the b presses give
		// 1, 2, 0.
		step_and_wrap('b', () -> sketch.ci.bg_color, 3);
		step_and_wrap('t', () -> sketch.ci.target.mode, 4);
		step_and_wrap('c', () -> sketch.ci.target.t_color, 3);
	}

	@Test
	void l_s_toggle_their_flag() {
		toggle('l', () -> sketch.ci.preview.load_image);
		toggle('s', () -> sketch.ci.preview.enable_scale);
	}

	@Test
	void f_folder_choice_sets_export_name_and_cancel_keeps_it() throws Exception {
		sketch.fileSelected(write(dir, "merged.txt", Two_lines));
		sketch.folderSelected(dir.toFile());
		String name = new File(dir.toFile(), "merged-###.jpg").getAbsolutePath();
		assertEquals(name, sketch.ex_file.fullpathname);
		sketch.folderSelected(null);
		assertEquals(name, sketch.ex_file.fullpathname);
	}

	@Test
	void e_export_writes_every_entry_or_aborts_with_no_data() throws Exception {
		Path out = Files.createDirectory(dir.resolve("out"));
		sketch.folderSelected(out.toFile());
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to read the abort message and restored in finally, so a
		// failing press cannot leave it redirected.
		System.setOut(new PrintStream(printed, true));
		try {
			press('e');
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("Export aborted : No data"), printed.toString());
		assertEquals(0, out.toFile().list().length);

		sketch.fileSelected(write(dir, "merged.txt", Two_lines));
		image(dir, "a.png", 400, 300);
		image(dir, "b.png", 160, 130);
		// l and s flip the two preview flags so that export draws the images and applies each
		// entry's scale.
		press('l');
		press('s');
		press('e');
		// Waiting for the second file and for playback to end means export has gone through every
		// entry.
		wait_for(() -> out.resolve("merged-002.jpg").toFile().isFile() && !sketch.ci.preview.playing);
		// a.png is 400x300 at scale 0.5, so the frame is 200x150 and the point (120, 80) lands at
		// (60, 40).
		assert_frame(out.resolve("merged-001.jpg"), 200, 150, 60, 40);
		assert_frame(out.resolve("merged-002.jpg"), 160, 130, 50, 40);
	}

	// The image is blue; the default marker is a red cross centred on the point.
	static void assert_frame(Path file, int width, int height, int x, int y) throws Exception {
		wait_for(() -> saved(file));
		BufferedImage frame = ImageIO.read(file.toFile());
		assertEquals(width, frame.getWidth(), file.toString());
		assertEquals(height, frame.getHeight(), file.toString());
		// JPEG is lossy, so the colours are checked against loose thresholds rather than exact
		// values.
		Color marker = new Color(frame.getRGB(x, y));
		assertTrue(marker.getRed() > 150 && marker.getRed() > marker.getBlue(), file + " marker " + marker);
		// Pixel (2, 2) lies far from the marker, so it must show the blue image.
		Color image = new Color(frame.getRGB(2, 2));
		assertTrue(image.getBlue() > 100 && image.getRed() < 60, file + " image " + image);
	}

	// Processing saves frames on another thread: a JPEG is whole once its end marker is written.
	static boolean saved(Path jpeg) {
		try {
			byte[] bytes = Files.readAllBytes(jpeg);
			// 0xFF 0xD9 is the JPEG end-of-image marker; a missing or partly written file counts
			// as not yet saved.
			return bytes.length > 2 && bytes[bytes.length - 2] == (byte) 0xFF && bytes[bytes.length - 1] == (byte) 0xD9;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	void press(char letter) {
		// The key code is the upper-case letter, which matches the AWT virtual key code for
		// letters.
		KeyEvent event = new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, letter, Character.toUpperCase(letter));
		sketch.postEvent(event);
		// postEvent only queues the event; keyEvent changes once the sketch thread handles it, and
		// the extra frame lets draw reflect the change.
		wait_for(() -> sketch.keyEvent == event);
		int frame = sketch.frameCount;
		wait_for(() -> sketch.frameCount != frame);
	}

	void step_and_wrap(char letter, IntSupplier setting, int values) {
		int first = setting.getAsInt();
		for (int i = 1; i <= values; i++) {
			press(letter);
			// The final press must land back on the starting value, which proves that the setting
			// wraps.
			assertEquals((first + i) % values, setting.getAsInt(), "[" + letter + "] press " + i);
		}
	}

	void toggle(char letter, BooleanSupplier flag) {
		// The second press restores the flag, so the test leaves the sketch as it found it.
		boolean before = flag.getAsBoolean();
		press(letter);
		assertEquals(!before, flag.getAsBoolean(), "[" + letter + "]");
		press(letter);
		assertEquals(before, flag.getAsBoolean(), "[" + letter + "]");
	}

	static File write(Path folder, String name, String text) throws Exception {
		return Files.writeString(folder.resolve(name), text).toFile();
	}

	static void image(Path folder, String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(0, 0, 160));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "png", folder.resolve(name).toFile());
	}

	static void wait_for(BooleanSupplier condition) {
		// Each condition gets 20 seconds, polled every 10 ms, before the test fails with "timed
		// out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked because wait_for declares no checked
				// exceptions.
				throw new RuntimeException(e);
			}
		}
	}
}
