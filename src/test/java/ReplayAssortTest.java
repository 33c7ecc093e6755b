/*
 * Drives the ReplayAssort window end to end: each test writes small .rep files into a temporary
 * folder, loads them through the folder chooser, then clicks buttons, sets the combo boxes or
 * selects rows, and checks the table or the copied files. Every UI action runs on the Swing event
 * thread, and modal choosers are answered from the test thread while the click that opened them is
 * still running. start() finds the window, and close() disposes it so the next test's start()
 * cannot pick it up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window that main() opens: its buttons, boxes and table, and the folder choosers it
 * shows, on .rep files written here in the header layout ReplayProperty reads.
 */
public class ReplayAssortTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ReplayAssort window;

	@Before
	public void start()
	{
		ReplayAssort.main(new String[0]);
		// Windows disposed by earlier tests stay in Frame.getFrames(), so only a displayable
		// ReplayAssort counts.
		for(Frame f : Frame.getFrames()){
			if(f instanceof ReplayAssort && f.isDisplayable()){
				window = (ReplayAssort)f;
			}
		}
	}

	@After
	public void close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	@Test
	public void startShowsEmptyTable()
	{
		assertEquals("ReplayAssort", window.getTitle());
		JTable t = table();
		assertEquals(0, t.getRowCount());
		assertEquals("プレイヤー１", t.getColumnName(0));
		assertEquals("プレイヤー２", t.getColumnName(1));
		assertEquals("リプレイ名", t.getColumnName(2));
	}

	@Test
	public void loadReadsRepFilesInSubfoldersAndReplacesList() throws Exception
	{
		File dir = tmp.newFolder("in");
		// name bytes: A, b, 0, then spaces
		rep(dir, "a.rep", new byte[]{0x00, 0x1b, 0x34}, 0, 1);
		// The subfolder checks that loading recurses, and 2P code 77 is expected to show as ？.
		rep(new File(dir, "sub"), "b.rep", new byte[]{0x19}, 9, 77);
		// Neither c.txt nor the upper-case d.REP should give a row: only two rows are expected
		// below.
		rep(dir, "c.txt", new byte[]{0x02}, 2, 2);
		rep(dir, "d.REP", new byte[]{0x03}, 3, 3);

		load(dir);
		// Sorted because the listing order of the loaded files is not fixed.
		assertEquals(Arrays.asList("萃香/？/Z       ", "霊夢/魔理沙/Ab0     "), rows(true));

		File other = tmp.newFolder("other");
		rep(other, "e.rep", new byte[]{0x04}, 2, 3);
		load(other);
		assertEquals(Arrays.asList("咲夜/アリス/E       "), rows(false));
		// The combo boxes are still at their defaults here, and only one row comes back, so the
		// first load's rows are gone.
		click("検索");	// searches everything the last load read
		assertEquals(1, table().getRowCount());
	}

	@Test
	public void searchMatchesEitherSeatOrder() throws Exception
	{
		File dir = tmp.newFolder("in");
		rep(dir, "a.rep", new byte[]{0}, 0, 1);
		rep(dir, "b.rep", new byte[]{1}, 1, 0);
		rep(dir, "c.rep", new byte[]{2}, 2, 1);
		load(dir);

		// Matches a (0,1) and b (1,0) but not c (2,1), so the seats match in either order.
		search("霊夢", "魔理沙");
		assertEquals(Arrays.asList("霊夢/魔理沙/A       ", "魔理沙/霊夢/B       "), rows(true));
		// 全 in a box matches any character in that seat.
		search("全", "咲夜");
		assertEquals(Arrays.asList("咲夜/魔理沙/C       "), rows(false));
		search("全", "全");
		assertEquals(3, table().getRowCount());
	}

	@Test
	public void sortOrdersBy1PThen2POrBy2PThen1P() throws Exception
	{
		File dir = tmp.newFolder("in");
		// by UTF-16 code unit: 咲夜 < 霊夢 < 魔理沙
		rep(dir, "a.rep", new byte[]{0}, 0, 1);
		rep(dir, "b.rep", new byte[]{1}, 1, 0);
		rep(dir, "c.rep", new byte[]{2}, 0, 2);
		rep(dir, "d.rep", new byte[]{3}, 2, 0);
		load(dir);

		click("1Pでソート");
		// Unsorted, because the order under test is the table's own: 1P first, and 2P breaks ties
		// between the two 霊夢 rows.
		assertEquals(Arrays.asList("咲夜/霊夢/D       ", "霊夢/咲夜/C       ",
				"霊夢/魔理沙/A       ", "魔理沙/霊夢/B       "), rows(false));
		click("2Pでソート");
		// The same four rows ordered by 2P first, with 1P breaking ties.
		assertEquals(Arrays.asList("霊夢/咲夜/C       ", "咲夜/霊夢/D       ",
				"魔理沙/霊夢/B       ", "霊夢/魔理沙/A       "), rows(false));
	}

	@Test
	public void copyWritesSelectedRowsInOrderIntoNewFolder() throws Exception
	{
		File dir = tmp.newFolder("in");
		rep(dir, "a.rep", new byte[]{0}, 0, 1);
		File b = rep(dir, "b.rep", new byte[]{1}, 1, 0);
		File c = rep(dir, "c.rep", new byte[]{2}, 2, 1);
		load(dir);
		click("1Pでソート");	// 咲夜(c), 霊夢(a), 魔理沙(b)
		byte[] before = Files.readAllBytes(c.toPath());

		// out/new does not exist yet, so copying must create the folder.
		File out = new File(tmp.getRoot(), "out/new");
		select(0, 2);
		copy(out);
		// Rows 0 and 2 are c and b, and they are numbered in table order, not by source file name.
		assertEquals(Arrays.asList("replay000.rep", "replay001.rep"), names(out));
		assertArrayEquals(before, Files.readAllBytes(new File(out, "replay000.rep").toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(out, "replay001.rep").toPath()));
		// The source file must be left as it was.
		assertArrayEquals(before, Files.readAllBytes(c.toPath()));
	}

	@Test
	public void gunmaCopyRenamesOnlyTheCopy() throws Exception
	{
		File dir = tmp.newFolder("in");
		File src = rep(dir, "a.rep", new byte[]{0x07}, 0, 1);
		byte[] before = Files.readAllBytes(src.toPath());
		load(dir);
		click("リプレイファイル名を群馬形式に変更する");

		File out = tmp.newFolder("out");
		select(0);
		copy(out);
		File copy = new File(out, "replay000.rep");
		ReplayProperty rp = new ReplayProperty();
		rp.setProperty(copy);
		assertEquals("REIvsMAR", rp.replayName);
		byte[] after = Files.readAllBytes(copy.toPath());
		// Only the first 8 bytes (the name) may differ; everything after them must match the
		// source.
		assertArrayEquals(Arrays.copyOfRange(before, 8, before.length), Arrays.copyOfRange(after, 8, after.length));
		assertArrayEquals(before, Files.readAllBytes(src.toPath()));
	}

	@Test
	public void cancelledChooserOrEmptySelectionChangesNothing() throws Exception
	{
		File dir = tmp.newFolder("in");
		rep(dir, "a.rep", new byte[]{0}, 0, 1);
		load(dir);
		choose("フォルダからリプレイを読み込み", null);
		assertEquals(1, table().getRowCount());

		File out = tmp.newFolder("out");
		// With nothing selected the copy button still opens a chooser (choose() fails otherwise),
		// but no file may appear.
		copy(out);
		select(0);
		choose("選択したリプレイをコピー", null);
		assertEquals(0, out.list().length);
	}

	@Test
	public void copyNumbersTenthFileAsReplay010() throws Exception
	{
		File dir = tmp.newFolder("in");
		for(int i = 0; i < 11; i++){
			// i % 10 makes file 10 reuse 1P code 0, so the eleven rows stay valid.
			rep(dir, "r" + i + ".rep", new byte[]{(byte)i}, i % 10, 0);
		}
		load(dir);
		SwingUtilities.invokeAndWait(() -> table().selectAll());
		File out = tmp.newFolder("out");
		copy(out);
		assertEquals(11, names(out).size());
		ReplayProperty rp = new ReplayProperty();
		rp.setProperty(new File(out, "replay010.rep"));
		// replay010 shows three-digit numbering, and its name matches table row 10, so copies
		// follow table row order.
		assertEquals(table().getValueAt(10, 2), rp.replayName);
	}

	/** Writes a 100-byte replay: name codes from byte 0 (rest 0x5b, a space), 1P at 10, 2P at 48. */
	private File rep(File dir, String name, byte[] nameCodes, int p1, int p2) throws Exception
	{
		byte[] b = new byte[100];
		// Bytes 0 to 7 start as spaces, so a short nameCodes leaves trailing spaces in the name,
		// as in "Z       ".
		Arrays.fill(b, 0, 8, (byte)0x5b);
		System.arraycopy(nameCodes, 0, b, 0, nameCodes.length);
		b[10] = (byte)p1;
		b[48] = (byte)p2;
		// A distinct body from byte 64 lets the byte comparisons catch a copy that shifts or drops
		// data.
		for(int i = 64; i < b.length; i++){
			b[i] = (byte)i;
		}
		// Creates subfolders such as "sub" before writing.
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), b);
		return f;
	}

	private void load(File dir) throws Exception
	{
		choose("フォルダからリプレイを読み込み", dir);
	}

	private void copy(File dir) throws Exception
	{
		choose("選択したリプレイをコピー", dir);
	}

	/** Clicks the button, then approves dir in the modal chooser it opens, or cancels for null. */
	private void choose(String button, File dir) throws Exception
	{
		// The click goes through invokeLater inside a FutureTask because doClick blocks in the
		// modal chooser; invokeAndWait here would deadlock.
		FutureTask<Void> click = new FutureTask<>(() -> button(button).doClick(), null);
		SwingUtilities.invokeLater(click);
		JFileChooser chooser = null;
		// Polls every 50 ms for up to 10 seconds until a showing window holds a JFileChooser.
		for(long end = System.currentTimeMillis() + 10000; chooser == null; Thread.sleep(50)){
			assertTrue("no chooser opened", System.currentTimeMillis() < end);
			for(Window w : Window.getWindows()){
				List<JFileChooser> found = find(w, JFileChooser.class);
				if(w.isShowing() && !found.isEmpty()){
					chooser = found.get(0);
				}
			}
		}
		// Copied into a local because chooser is reassigned and a lambda needs an effectively
		// final value.
		JFileChooser fc = chooser;
		SwingUtilities.invokeAndWait(() -> {
			if(dir == null){
				fc.cancelSelection();
			}
			else{
				fc.setSelectedFile(dir);
				fc.approveSelection();
			}
		});
		// Waits until the button's action has finished after the chooser closes, and rethrows any
		// exception it threw.
		click.get(10, TimeUnit.SECONDS);
	}

	private void click(String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> button(text).doClick());
	}

	private void search(String p1, String p2) throws Exception
	{
		// The first two combo boxes in component order are taken as the 1P and 2P boxes.
		List<JComboBox> boxes = find(window, JComboBox.class);
		SwingUtilities.invokeAndWait(() -> {
			boxes.get(0).setSelectedItem(p1);
			boxes.get(1).setSelectedItem(p2);
		});
		click("検索");
	}

	private void select(int... rows) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for(int row : rows){
				// addRowSelectionInterval adds to the selection, so rows that are not next to each
				// other, such as 0 and 2, can be chosen together.
				table().addRowSelectionInterval(row, row);
			}
		});
	}

	private AbstractButton button(String text)
	{
		// Returns the first button whose text equals the label exactly, searching nested
		// containers too.
		for(AbstractButton b : find(window, AbstractButton.class)){
			if(b.getText().equals(text)){
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private JTable table()
	{
		List<JTable> tables = find(window, JTable.class);
		// Fails if the window does not hold exactly one table.
		assertEquals(1, tables.size());
		return tables.get(0);
	}

	/** Rows as "1P/2P/name", sorted when the table's order is not fixed by the test. */
	private List<String> rows(boolean sorted)
	{
		JTable t = table();
		List<String> rows = new ArrayList<>();
		for(int i = 0; i < t.getRowCount(); i++){
			rows.add(t.getValueAt(i, 0) + "/" + t.getValueAt(i, 1) + "/" + t.getValueAt(i, 2));
		}
		if(sorted){
			// A null comparator sorts by String natural order.
			rows.sort(null);
		}
		return rows;
	}

	private static List<String> names(File dir)
	{
		// The list is sorted because the order dir.list() returns is not fixed.
		List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
		names.sort(null);
		return names;
	}

	/**
	 * Depth-first search that collects every component of the type, in component order, including
	 * nested ones such as the chooser inside a dialog.
	 */
	private static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for(Component child : c.getComponents()){
			if(type.isInstance(child)){
				found.add(type.cast(child));
			}
			if(child instanceof Container){
				found.addAll(find((Container)child, type));
			}
		}
		return found;
	}
}
