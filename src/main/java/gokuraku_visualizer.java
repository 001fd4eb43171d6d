/*
 * A Processing sketch that imports tab-separated point data, shows a menu of key commands, and
 * plays each entry back as a window the size of its image with markers at each point. Export
 * reuses the same playback and saves each frame to numbered files. Files arrive through the file
 * picker or a drag-and-drop, pass through ImportFile.read (validate, then parse with CsvStrings
 * into OneData entries stored in Data), and replace the shared data field. Each frame, draw either
 * runs CurrentImage.play while the preview is playing or redraws the menu. Preview holds the
 * playback state that renderer and post_process advance together, and ShortMessage shows status
 * text for a few seconds.
 */
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Holds the state shared by every inner class, which read data, ci, ex_file and shortMessage
 * directly rather than receiving them.
 */
public class gokuraku_visualizer extends PApplet {

	/**
	 * Each successful import builds a new Data and assigns it here, so entries from an earlier
	 * file are not kept.
	 */
	Data			data;
	ImportFile 		im_file;
	CurrentImage 	ci;
	ExportFile 		ex_file;
	ShortMessage	shortMessage;

	/**
	 * Menu window size; draw restores it on every menu frame, which undoes the per-image sizes set
	 * by renderer.
	 */
	final int Scr_w = 800;
	final int Scr_h = 640;

	DropTarget dropTarget;
	Component component;

	/**
	 * The helpers are created before drop_init, because a drop can start an import at once, and
	 * the import touches ex_file, ci and shortMessage.
	 */
	public void setup() {
		data = new Data();
		im_file = new ImportFile();
		ci = new CurrentImage();
		ex_file = new ExportFile();
		shortMessage = new ShortMessage();

		surface.setResizable(true);
		drop_init();
	}

	public void draw() {
		int x = 8;
		int y = 48;
		int dx = 64;
		int dy = 40;
		noStroke();
		// While playing, the menu is not drawn at all, and renderer takes over the window size and
		// background.
		if (ci.preview.playing == true) {
			ci.play(data);
		} else {

			surface.setSize(Scr_w, Scr_h);

			fill(72, 72, 72);
			background(72, 72, 72);
			fill(180, 180, 255);
			textSize(28);
			text("Gokuraku visualizer (@sample_author) Ver."+Version, x, y);

			y += dy;
			textSize(18);
			text("The data file should be sorted in advance using Excel or other tools.", x, y);
			y += dy;

			textSize(24);
			// The key list uses the current marker color, so pressing c shows its effect on the
			// menu straight away.
			fill(Target_color[ci.target.t_color][0], Target_color[ci.target.t_color][1], Target_color[ci.target.t_color][2]);
			text("[i]", x, y); text(": import merged data file", x + dx, y);
			y += dy;
			text("[p]", x, y); text(": preview images", x + dx, y);
			y += dy;
			text("[b]", x, y); text(": change background color", x + dx, y);
			y += dy;
			text("[t]", x, y); text(": change plot type", x + dx, y);
			y += dy;
			text("[c]", x, y); text(": change plot color", x + dx, y);
			y += dy;
			text("[l]", x, y); text(": toggle load image flag (" + (ci.preview.load_image ? "true" : "false") + ")", x + dx, y);
			y += dy;
			text("[s]", x, y); text(": toggle enable scale flag (" + (ci.preview.enable_scale ? "true" : "false") + ")", x + dx, y);
			y += dy;
			text("[f]", x, y); text(": select folder", x + dx, y);
			y += dy;
			text("[e]", x, y); text(": export image files", x + dx, y);
			y += dy;
			text("[ESC]", x, y); text(": quit", x + dx, y);
			y += dy;
			y += 16;
			textSize(16);
			text("Fileformat: " + ex_file.fullpathname, x, y);
			y += 20;
			// num is private to Data but still readable here, because Data is nested in this
			// class.
			if (data.num > 0) {
				text("Imported "+data.num+" files", x, y);
				y += dy;
			} else {
				text("Imported no data", x, y);
				y += dy;
			}
			shortMessage.display_short_message(x, y);
			y += 20;
		}
	}

	/**
	 * Handles one command per key. The pickers return at once and later call fileSelected or
	 * folderSelected by name with the chosen File, or with null on cancel.
	 */
	public void keyPressed() {
		switch (keyCode) {
		case 'I':
		case 'i':
			// Processing calls back the fileSelected overload that takes a single File.
			selectInput("Select a file to process:", "fileSelected");
			break;
		case 'P':
		case 'p':
			ci.preview.start_preview();
			break;
		case 'B':
		case 'b':
			ci.change_bg();
			shortMessage.set_message("Change background color");
			break;
		case 'L':
		case 'l':
			ci.preview.switch_load_image();
			shortMessage.set_message("Toggled load image : " + (ci.preview.load_image ? "true" : "false"));
			break;
		case 'S':
		case 's':
			ci.preview.switch_enable_scale();
			shortMessage.set_message("Toggled enable scale : " + (ci.preview.enable_scale ? "true" : "false"));
			break;
		case 'T':
		case 't':
			ci.target.change_shape();
			shortMessage.set_message("Change target shape");
			break;
		case 'C':
		case 'c':
			ci.target.change_color();
			shortMessage.set_message("Change target color");
			break;
		case 'F':
		case 'f':
			// The folder picker opens on the current export folder.
			File fp = new File(ex_file.export_folder);
			selectFolder("Select a folder to process:", "folderSelected", fp);
			break;
		case 'E':
		case 'e':
			ex_file.start_export();
			break;
		}
	}

	/**
	 * A cancelled dialog gives null. read returns null for a file that fails validation, and the
	 * loaded data is then left as it was.
	 */
	public void fileSelected(File selection) {
		if (selection == null) {
			return;
		}
		Data imported = im_file.read(selection.getAbsolutePath(), data);
		if (imported != null) {
			data = imported;
		}
	}

	/**
	 * Rebuilding the export information puts the new folder into the pattern shown on the menu and
	 * used by saveFrame.
	 */
	public void folderSelected(File selection) {
		if (selection == null) {
			return;
		}
		ex_file.export_folder = selection.getAbsolutePath();
		ex_file.set_export_information();
		shortMessage.set_message("User select folder = " + ex_file.export_folder);
	}

	//ドロップ処理 複数ファイル
	public void fileSelected(List<File> selections) {
		// Each read replaces data, so after several files are dropped only the last valid one
		// stays loaded. A folder is read one level deep, and its subfolders are skipped.
		for ( File f : selections ) {
			if ( f.isDirectory() ) {
				// ディレクトリの場合は、その中の全部のファイルを読み込む
				for ( File sf : f.listFiles() ) {
					if ( sf.isFile() ) {
						Data imported = im_file.read(sf.getAbsolutePath(), data);
						if (imported != null) {
							data = imported;
						}
					}
				}
			} else {
				Data imported = im_file.read(f.getAbsolutePath(), data);
				if (imported != null) {
					data = imported;
				}
			}
		}
	}

	public void drop_init() {
		// The cast relies on the surface's native object being an AWT Component, which the drop
		// target needs.
		component = (Component)surface.getNative();
		dropTarget = new DropTarget(component, new DropTargetListener() {

			public void dragEnter(DropTargetDragEvent dtde) {
			};

			// ドロップしたときに呼び出される
			public void drop(DropTargetDropEvent dtde) {
				// ドラッグ＆ドロップ時のエフェクトを設定（COPY_OR_MOVE = 0x0003）
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

				// 情報取得
				Transferable trans = dtde.getTransferable();
				List<File> fileNameList = null;
				// Only file lists are handled. Any other drop leaves the list null and returns
				// without an import.
				if ( trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					try {
						// ドロップした物がファイルの場合
						// データを取得
						fileNameList = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
					} catch (UnsupportedFlavorException e) {
					} catch (IOException e) {
					}
				}

				if (fileNameList == null) {
					return;
				}
				// The import runs on the AWT thread that delivers the drop, not inside draw.
				fileSelected(fileNameList);
			}

			// These empty handlers leave drag feedback at its default.
			public void dragOver(DropTargetDragEvent dtde){};
			public void dropActionChanged (DropTargetDragEvent dtde){};
			public void dragExit(DropTargetEvent dte){};
		});
	}

	/**
	 * Master switch: points and images are scaled only when this and Preview.enable_scale are both
	 * true.
	 */
	final boolean Scale_convert = true;
	final int Target_size   = 5;
	/**
	 * Both tables are indexed by TargetMarker.t_color and CurrentImage.bg_color, which cycle
	 * through every row.
	 */
	final int[][] Target_color = {{255,80,80},{255,255,255},{0,0,0}};
	final int[][] BG_color = {{255,255,255},{0,0,0},{128,128,128}};
	/**
	 * set_export_information puts a run of '#' between these two parts, and saveFrame replaces
	 * that run with the zero-padded frameCount.
	 */
	final String Image_filename = "merged-";
	final String Image_type = ".jpg";
	/**
	 * Times in milliseconds that post_process compares against the time elapsed since set_timer.
	 */
	final int Delay_preview_per_image = 500;
	final int Delay_preview_after = 2000;
	final int Delay_export_per_image = 50;
	final int Delay_export_after = 50;
	final int Delay_message = 5000; // 5sec
	final String Version = "2.0";

	/**
	 * A per-entry state machine. With resized false, the next renderer call sets up the entry;
	 * with resized true, post_process waits out the delay and then either moves on or stops.
	 */
	class Preview {
		boolean	playing;  // 再生中フラグ
		int		count;  // 再生中画像の data.body 内における index
		boolean resized;  // リサイズ済みフラグ

		int		delay_time;  // ディレイ時間計測タイマ用
		boolean load_image;  // 画像を読み込むフラグ
		boolean	enable_scale;  // スケール変換を適用するフラグ
		boolean export_enable; // true なら、画像出力をする

		Preview() {
			playing  = false;
			resized  = false;
			load_image = false;
			enable_scale = false;
			count    = 0;
			export_enable = false;
		}

		public void switch_load_image() {
			load_image =! load_image;
		}

		public void switch_enable_scale() {
			enable_scale =! enable_scale;
		}

		public void start_preview() {
			start_preview(false);
		}

		/**
		 * With no data it returns and changes nothing, so playing never starts with an empty body.
		 * A true argument makes post_process save each entry as a frame.
		 */
		public void start_preview(boolean ex) {
			if (data == null) {
				return;
			}
			if (data.num <= 0) {
				return; // no image
			}
			playing = true;
			resized = false;
			count = 0;

			export_enable = ex;
		}

		/**
		 * Once playing is false, draw goes back to the menu on the next frame.
		 */
		public void stop_preview() {
			playing = false;
			count = 0;
			export_enable = false;
		}

		/**
		 * Clearing resized makes renderer load the next entry and restart the timer.
		 */
		public void next_image() {
			count++;
			resized = false;
		}

		public void set_timer() {
			delay_time = millis();
		}

		/**
		 * Runs after renderer on each frame. It waits until the entry has been set up, because
		 * only then has set_timer stored a valid start time.
		 */
		public void post_process(Data data) {
			if (resized == false) {
				return;
			}
			if (playing == false) {
				return;
			}

			// 時間が進んだかをみる
			int past_time = millis() - delay_time;

			// The last entry is the one where count+1 >= num. With num 3, entries 0 and 1 move on
			// after their delay, and entry 2 stops playback.
			if (count+1 >= data.num) {
				// 最後かどうか
				if (export_enable == false) {
					// 次ループまでのウェイト
					if (past_time < Delay_preview_after) {
						return;
					}
				} else {
					if (past_time < Delay_export_after) {
						return;
					}
					// Setting frameCount to count+1 numbers the files 1 to num. For example, count
					// 41 with three digits saves merged-042.jpg in the export folder.
					frameCount = count + 1;
					saveFrame(ex_file.fullpathname);
				}
				stop_preview();
			} else {
				if (export_enable == false) {
					if (past_time < Delay_preview_per_image) {
						return;
					}
				} else {
					if (past_time < Delay_export_per_image) {
						return;
					}
					frameCount = count + 1;
					saveFrame(ex_file.fullpathname);
				}
				next_image();
			}
		};
	}

	/**
	 * img is cached between frames, so the image file is read once per entry, not once per frame.
	 */
	class CurrentImage {
		PImage	img;
		String  fullpathname;
		Preview preview;
		int bg_color;
		int org_width;
		int org_height; // w=-1の場合画像データなし
		File[] files;
		int f_no;
		int filter_no;
		TargetMarker target;

		CurrentImage() {
			img = null;
			fullpathname = null;
			preview = new Preview();
			bg_color = 0;
			org_height = -1;
			org_width  = -1;
			target = new TargetMarker();
		}

		/**
		 * On its first call for an entry, it loads the image, resizes the window and clears it.
		 * Each later call draws the cached image, if enabled, and plots every point again.
		 */
		public void renderer(Data data) {
			int index = preview.count;
			// Each body entry was created by store(), so this check does not reject an empty
			// entry; it guards the slot itself. renderer is only reached through play while
			// playing is true, start_preview refuses to start when num <= 0, and each import
			// stops the preview, so count stays within body.
			if (data.body[index] == null) {
				return;
			}
			// w and h hold the original size and change only when a loaded image is scaled. The
			// window therefore takes the scaled size only when images are loaded with scaling on.
			int w = data.body[index].org_width;
			int h = data.body[index].org_height;
			org_width = w;
			org_height = h;
			float scale = data.body[index].scale;

			if (preview.resized == true) {
				if (preview.load_image == true) {
					if (img != null) {
						image(img, 0, 0);
					}
				}
				for (int i = 0; i < data.body[index].num; i++) {
					int x = data.body[index].px[i];
					int y = data.body[index].py[i];
					// A scale of 1 is skipped. With scale 0.5, point (200,100) is plotted at
					// (100,50), and the int cast truncates.
					if ((Scale_convert == true) && (preview.enable_scale == true) && (scale != 1)) {
						x = (int)(x * scale);
						y = (int)(y * scale);
					}
					target.plot(x, y);
				}
			} else {
				// load image
				if (preview.load_image == true) {
					// Images are looked up by the entry's file name, in the folder of the imported
					// data file.
					File fp = new File(data.src_fullpath + File.separator + data.body[index].filename);
					PImage img0 = null;
					if (fp.isFile() == true) {
						img0 = loadImage( fp.getAbsolutePath() );
						if (img0 != null) {
							if ((Scale_convert == true) && (preview.enable_scale == true)) {
								// For example, 1600x1200 at scale 0.5 becomes 800x600 before the
								// window is resized to match.
								if (scale != 1) {
									w = (int)(org_width * scale);
									h = (int)(org_height * scale);
									img0.resize(w,h);
								}
							}
						}
					}
					// img is replaced even when the load failed, so a missing file shows no image
					// instead of the previous entry's.
					img = img0;
				}
				// resize
				surface.setSize(w, h);
				// clear background
				background(BG_color[bg_color][0], BG_color[bg_color][1], BG_color[bg_color][2]);
				preview.resized = true;
				preview.set_timer();
			}
		}

		public void play(Data data) {
			if (preview.playing == true) {
				renderer(data);
				preview.post_process(data);
			}
		}

		/**
		 * Cycles through the BG_color rows, 0, 1, 2 and back to 0. The new color is applied the
		 * next time an entry is set up.
		 */
		public void change_bg() {
			bg_color++;
			if (bg_color >= BG_color.length) {
				bg_color = 0;
			}
			shortMessage.set_message("Change background color to "+bg_color );
		}
	}

	/**
	 * body holds one OneData per imported line, and store keeps num equal to the length of body.
	 */
	class Data {
		OneData[] body;
		String  src_fullpath;
		private int num;

		Data() {
			body = new OneData[0];
			num = 0;
			src_fullpath = "";
		}

		public void allclear() {
			body = null;
			num=0;
			src_fullpath = "";
		}

		/**
		 * Grows body by one empty entry (PApplet.append returns a new array, so the cast is
		 * needed) and then copies src into that last slot.
		 */
		public boolean store(OneData src) {
			OneData d = new OneData();
			body = (OneData[]) append(body, d);
			num++;
			return store(body.length-1, src);
		}

		public boolean store(int index, OneData src) {
			if (index > num) {
				return false;
			}
			// The fields are copied, and the point arrays are rebuilt by appending element by
			// element, so the stored entry does not share arrays with src.
			body[index].filename = src.filename;
			body[index].org_width = src.org_width;
			body[index].org_height = src.org_height;
			body[index].scale = src.scale;
			body[index].num = src.num;
			for (int i=0; i<src.px.length; i++) {
				body[index].px = append(body[index].px, src.px[i]);
				body[index].py = append(body[index].py, src.py[i]);
			}
			return true;
		}
	}

	/**
	 * One data line. append_xy keeps num equal to the number of point pairs.
	 */
	class OneData {
		String filename;
		int org_width;
		int org_height;
		float scale;
		int num;
		int[] px;
		int[] py;

		OneData() {  // init with default
			filename = null;
			org_width  = 0;
			org_height = 0;
			scale = 0;
			px = new int[0];
			py = new int[0];
		}

		/**
		 * Each append returns a new array one element longer, and num counts the pairs added.
		 */
		public boolean append_xy(int x, int y) {
			px = append(px, x);
			py = append(py, y);
			if ((px == null) || (py == null)) {
				return false;
			}
			num++;
			return true;
		}
	}

	/**
	 * A tokenizer over tab-separated fields. set adds a trailing tab so that the last field is
	 * also ended by a tab.
	 */
	class CsvStrings {
		String text;
		String str;
		float value;

		CsvStrings(String text) {
			set(text);
		}

		public void set(String text) {
			this.text = text + "\t";
			value = parseFloat("NaN");
		}

		/**
		 * For "a\t1.5", text becomes "a\t1.5\t". The first call gives str "a" and value NaN, the
		 * second gives "1.5" and 1.5, and the third finds "" and returns false. On false, str and
		 * value keep their earlier contents.
		 */
		public boolean next() {
			if (text.indexOf("\t") == -1) {
				return false;
			}
			if (text.length() == 0) {
				return false;
			}
			if (text.equals("\t") == true) {
				return false;
			}
			str = text.substring(0, text.indexOf("\t") );
			// Processing's parseFloat returns NaN for text that is not a number, which is what
			// is_float detects.
			value = parseFloat(str);
			text = text.substring(text.indexOf("\t")+1);
			return true;
		}

		public boolean is_float() {
			// NaN is the only float that is not equal to itself.
			if (value != value) {
				return false;  // NaN
			}
			return true;
		}
	}

	class ImportFile {
		String fullpathname;

		ImportFile() {
			fullpathname = null;
		}

		/**
		 * Checks every line: any name, then a scale > 0, then width, height and point count, each
		 * positive once truncated to int, then that many x,y pairs, each positive. Extra fields
		 * are ignored. A blank line gives NaN and rejects the whole file.
		 */
		public boolean validation(String fname) {
			String[] lines;
			lines = loadStrings(fname);
			if (lines == null) {
				return false;
			}
			CsvStrings csv;
			int num;
			for (int i = 0; i < lines.length; i++) {
				csv = new CsvStrings(lines[i]);
				csv.next();
				csv.next();
				if (csv.is_float() == false) {
					return false;
				}
				if (csv.value <= 0) {
					return false;
				}
				csv.next();
				if (csv.is_float() == false) {
					return false;
				}
				// parseInt truncates the float, so a value such as 0.7 becomes 0 and is rejected.
				if (parseInt(csv.value) <= 0) {
					return false;
				}
				csv.next();
				if (csv.is_float() == false) {
					return false;
				}
				if (parseInt(csv.value) <= 0) {
					return false;
				}
				csv.next();
				if (csv.is_float() == false) {
					return false;
				}
				if (parseInt(csv.value) <= 0) {
					return false;
				}
				// The count taken from the fifth field sets how many coordinate pairs must follow.
				num = parseInt(csv.value);
				for (int j = 0; j < num; j++) {
					if (csv.next() == false) {
						return false;
					}
					if (csv.is_float() == false) {
						return false;
					}
					if (parseInt(csv.value) <= 0) {
						return false;
					}
					if (csv.next() == false) {
						return false;
					}
					if (csv.is_float() == false) {
						return false;
					}
					if (parseInt(csv.value) <= 0) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Validates, then reads the file a second time. Because a fresh Data is built, the result
		 * never includes entries from the Data passed in.
		 */
		public Data read(String fname, Data data) {
			if (validation(fname) == false) {
				return null;
			}
			String[] lines;
			lines = loadStrings(fname);
			if (lines == null) {
				return null;
			}
			fullpathname = fname;

			data = new Data();
			for (int i = 0; i < lines.length; i++) {
				OneData onedata = new OneData();
				CsvStrings csv = new CsvStrings(lines[i]);
				// No checks are made here, because validation has already accepted every field
				// this loop reads.
				csv.next();
				onedata.filename = csv.str;
				csv.next();
				onedata.scale = csv.value;
				csv.next();
				onedata.org_width = parseInt( csv.value );
				csv.next();
				onedata.org_height = parseInt( csv.value );
				csv.next();
				int num = parseInt( csv.value );
				for (int j = 0; j < num; j++) {
					csv.next();
					int x = parseInt(csv.value);
					csv.next();
					int y = parseInt(csv.value);
					onedata.append_xy(x, y);
				}
				if (data.store(onedata) == false) {
					shortMessage.set_message("Error: データのメモリへの格納に失敗しました");
					fullpathname = null;
					return null;
				}
			}

			File fp = new File(fullpathname);
			// renderer looks up each image in this parent folder.
			data.src_fullpath = fp.getParent();
			// This sets the number of digits in exported file names. For 250 entries, log10(250)
			// is about 2.4, which truncates to 2, plus 1 gives 3. set_export_information hands it
			// on to the export file name at once.
			ex_file.order10 = parseInt(log(data.num) / log(10)) + 1;
			ex_file.set_export_information();
			// A preview or export of the data loaded before stops here, as its count may lie past
			// the end of the new data.
			ci.preview.stop_preview();

			shortMessage.set_message("Data imported: " + fullpathname + " " + data.num + " lines");
			return data;
		}
	}

	/**
	 * Keeps the export folder and the digit count, and from them builds the saveFrame pattern
	 * shown on the menu. order10 starts at 4 until an import sets it.
	 */
	class ExportFile {
		String export_folder;
		int order10;
		String fullpathname;

		ExportFile() {
			export_folder = sketchPath();
			order10 = 4;
			set_export_information();
		}

		/**
		 * For example, order10 3 and folder /out give /out/merged-###.jpg. A 9-line import gives
		 * order10 1, which is raised to 3 here.
		 */
		public void set_export_information() {
			if (order10 < 3) {
				order10 = 3; // 最小桁数を決めておく
			}

			String format = "";
			for (int i = 0; i < order10; i++) {
				format += "#";
			}
			File f = new File(export_folder, Image_filename + format + Image_type);
			fullpathname = f.getAbsolutePath();
		}

		/**
		 * Export is a preview run with saving turned on, so it shares the same timing and the same
		 * stop after the last entry.
		 */
		public void start_export() {
			if (data.num == 0) {
				shortMessage.set_message("Export aborted : No data");
			} else {
				ci.preview.start_preview(true);
			}
		}
	}

	/**
	 * mode is a char that holds a small number, and t_color starts at 0, the first Target_color
	 * row.
	 */
	class TargetMarker {
		char mode;
		int size;
		int t_color;

		TargetMarker() {
			mode = 1; // 0:none, 1:cross, 2:ellipse, 3:rect
			size = Target_size;
		}

		/**
		 * Cycles cross, ellipse, square, none, and back to cross.
		 */
		public void change_shape() {
			mode++;
			if (mode > 3) {
				mode = 0;
			}
		}

		public void change_color() {
			t_color++;
			if (t_color > Target_color.length-1) {
				t_color = 0;
			}
		}


		/**
		 * The stroke is set on every call, because renderer and the menu change drawing state
		 * between markers.
		 */
		public void plot(int x, int y) {
			stroke(Target_color[t_color][0], Target_color[t_color][1], Target_color[t_color][2]);
			noFill();
			switch (mode) {
			case 0:  // NONE
				break;
			case 1:  // CROSS mark
				line(x - size, y, x + size, y);
				line(x, y - size, x, y + size);
				break;
			case 2:  // ELLIPSE
				ellipse(x , y, size*2, size*2);
				break;
			case 3:
				// rectMode stays CENTER for all later drawing, and this square is 3 pixels
				// whatever the size.
				rectMode(CENTER);
				rect(x , y, 3, 3);
				break;
			default:
				// fail-safe
				mode = 0;
			}
		}
	}

	/**
	 * Keeps one message and the time it was set, and draw checks that time on each menu frame.
	 */
	class ShortMessage
	{
		private int start;
		private String message;

		ShortMessage()
		{
			start = millis();
			message = "";
		}

		public void set_message(String str)
		{
			// println also writes each message to the console.
			message = str;
			println(str);
			start = millis();
		}

		public void display_short_message(int x, int y)
		{
			// For example, a message set at 10000 ms stays on the menu until 15000 ms.
			if (millis() - start < Delay_message) {
				fill(200, 200, 200);
				textSize(16);
				text(message, x, y);
			}
		}
	}

	static public void main(String[] passedArgs) {
		// The sketch class name goes first, so PApplet.main knows which class to start, and any
		// arguments given are appended after it.
		String[] appletArgs = new String[]{"gokuraku_visualizer"};
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
