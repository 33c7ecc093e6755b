/*
 * A Swing window that loads replay files from anywhere under a chosen folder and lists each one's
 * 1P and 2P characters and stored name in a table. It can filter and sort that list and copy the
 * selected replays to another folder. loadDialog clears both vectors and calls load, which walks
 * the folder tree and fills orgReplay (everything loaded) and replay (what the table shows).
 * search rebuilds replay from orgReplay, and sort reorders replay using the static
 * ReplayProperty.sortType; each button handler then calls paintTable. copyDialog relies on table
 * rows matching replay's order, and it may rewrite each copy's leading name bytes through
 * convertName and charToByte.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.commons.io.CopyUtils;

@SuppressWarnings("serial")
public class ReplayAssort extends JFrame
{
	/**
	 * Rows currently shown, in display order; table row i is element i, so copyDialog can index it
	 * with selected row numbers. search and sort replace it with a new Vector rather than editing
	 * it.
	 */
	private Vector replay = new Vector();	
	/**
	 * Every replay found by the last load. search always filters from this list, so a second
	 * search does not narrow the result of the first.
	 */
	private Vector orgReplay = new Vector();	

	private JScrollPane listScroll = null;
	private JTable listTable = null;
	private JPanel mainPanel = new JPanel();		
	private JPanel listPanel = new JPanel();		
	private JTextField inputFolder = new JTextField(20);		
	private JTextField outputFolder = new JTextField(20);		
	private JComboBox p1CharBox = null;		
	private JComboBox p1ColorBox = null;		
	private JComboBox p2CharBox = null;		
	private JComboBox p2ColorBox = null;		
	private JCheckBox gunmaCheckBox = null;
	
	public ReplayAssort()
	{
		super("ReplayAssort");
		
		setBounds(30, 0, 100, 200);
		Container c = getContentPane();
		//メインパネル
		mainPanel = new JPanel();
		// GridLayout ignores the "Center"/"North" names passed to add, so the list panel and the
		// control panel share the window side by side, in the order they are added.
		mainPanel.setLayout(new GridLayout(1, 2, 0, 0));
		c.add("Center", mainPanel);
		
		//リスト表示用
		listPanel = new JPanel();
		listPanel.setPreferredSize(new Dimension(300, 400));
		mainPanel.add("Center", listPanel);
		
		//操作パネル
		JPanel northPanel = new JPanel();
		// Four rows, filled in add order: load button, copy controls, character filter, sort
		// buttons.
		northPanel.setLayout(new GridLayout(4, 1, 0, 0));
		mainPanel.add("North", northPanel);
		
		JPanel inputFolderPanel = new JPanel();
		northPanel.add(inputFolderPanel);
		JButton inputFolderButton = new JButton("フォルダからリプレイを読み込み");
		inputFolderPanel.add(inputFolderButton);
		
		//コピーパネル
		JPanel copyPanel = new JPanel();
		copyPanel.setLayout(new GridLayout(2, 1, 0, 0));
		//コピーボタン
		JButton copyButton = new JButton("選択したリプレイをコピー");
		JPanel copyButtonPanel = new JPanel();
		copyButtonPanel.add(copyButton);
		//ファイル名変更チェックボックス
		gunmaCheckBox = new JCheckBox("リプレイファイル名を群馬形式に変更する");
		JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.add(gunmaCheckBox);
		//パネルに付け足す
		copyPanel.add(checkBoxPanel);
		copyPanel.add(copyButtonPanel);
		//northPanelに付け足す
		northPanel.add(copyPanel);
		
		inputFolderButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				//入力
				loadDialog();
			}
		});
		
		copyButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				//コピー
				copyDialog();
			}
		});
		
		JPanel selectPanel = new JPanel();
		northPanel.add(selectPanel);
		p1CharBox = new JComboBox();
		p1CharBox.addItem("全");
		p1CharBox.addItem("霊夢");
		p1CharBox.addItem("魔理沙");
		p1CharBox.addItem("咲夜");
		p1CharBox.addItem("アリス");
		p1CharBox.addItem("パチュリー");
		p1CharBox.addItem("妖夢");
		p1CharBox.addItem("レミリア");
		p1CharBox.addItem("幽々子");
		p1CharBox.addItem("紫");
		p1CharBox.addItem("萃香");
		p1ColorBox = new JComboBox();
		p1ColorBox.addItem("全");
		p1ColorBox.addItem("1P");
		p1ColorBox.addItem("2P");
		p1ColorBox.addItem("3P");
		p1ColorBox.addItem("4P");
		p1ColorBox.addItem("5P");
		p1ColorBox.addItem("6P");

		p2CharBox = new JComboBox();
		p2CharBox.addItem("全");
		p2CharBox.addItem("霊夢");
		p2CharBox.addItem("魔理沙");
		p2CharBox.addItem("咲夜");
		p2CharBox.addItem("アリス");
		p2CharBox.addItem("パチュリー");
		p2CharBox.addItem("妖夢");
		p2CharBox.addItem("レミリア");
		p2CharBox.addItem("幽々子");
		p2CharBox.addItem("紫");
		p2CharBox.addItem("萃香");
		p2ColorBox = new JComboBox();
		p2ColorBox.addItem("全");
		p2ColorBox.addItem("1P");
		p2ColorBox.addItem("2P");
		p2ColorBox.addItem("3P");
		p2ColorBox.addItem("4P");
		p2ColorBox.addItem("5P");
		p2ColorBox.addItem("6P");
		selectPanel.add(p1CharBox);
		selectPanel.add(new JLabel("VS"));
		selectPanel.add(p2CharBox);
		
		JButton searchButton = new JButton("検索");
		selectPanel.add(searchButton);
		searchButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				//検索
				ReplayProperty.sortType = 0;
				// search replaces replay, and paintTable then rebuilds the rows so that row
				// numbers match replay again.
				search();
				paintTable();
			}
		});
		
		JPanel sortPanel = new JPanel();
		northPanel.add(sortPanel);

		//ソートボタン
		JButton sortP1Button = new JButton("1Pでソート");
		JButton sortP2Button = new JButton("2Pでソート");
		sortPanel.add(sortP1Button);
		sortPanel.add(sortP2Button);

		// Both sort buttons set the static key first, because ReplayProperty.compareTo reads it
		// while sort fills the TreeSet.
		sortP1Button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				//ソート1P
				ReplayProperty.sortType = 0;
				sort();
				paintTable();
			}
		});

		sortP2Button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				//ソート2P
				ReplayProperty.sortType = 1;
				sort();
				paintTable();
			}
		});
		
		//画面を閉じる
		addWindowListener(new WindowAdapter() {
			// Closing the window ends the whole process.
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		// Builds an empty table with headers before any load, so listTable is non-null and the
		// copy dialog can run.
		paintTable();
		pack();
		setVisible(true);
	}

	/**
	 * Same shape as ReplayProperty, but it reads a 12-byte header: names come from bytes 0 and 2,
	 * and colors from bytes 8 and 10 plus one, so a stored 0 becomes color 1. Its compareTo uses
	 * its own instance sortType rather than the static key.
	 */
	class InnerReplayProperty implements Comparable
	{
		public String p1Name;
		public int p1Color;
		public String p2Name;
		public int p2Color;
		public String fileName;
		public String filePath;
		private int sortType = 0;
		
		public void setProperty(File file)
		{
			try{
				FileInputStream fis = new FileInputStream(file.getPath());
				// On a short file, read may fill fewer than 12 bytes; the untouched bytes stay 0
				// and are decoded as if they were data.
				byte[] b = new byte[12];
				fis.read(b);
				fis.close();
				//p1キャラ名
				p1Name = getCharName(b[0]);
				//p2キャラ名
				p2Name = getCharName(b[2]);
				//p1カラー
				p1Color = b[8] + 1;
				//p2カラー
				p2Color = b[10] + 1;
			}
			catch (Exception e){
				//読めないファイルは不明キャラ扱い
				p1Name = "？";
				p2Name = "？";
			}
			// These are set after the try, so even an unreadable file keeps its name and folder
			// for copying.
			fileName = file.getName();
			filePath = file.getParent();
		}

		//キャラ名
		public String getCharName(byte b)
		{
			String charName = "？";
			switch(b)
			{
				case 0: charName = "七瀬"; break;
				case 1: charName = "あゆ"; break;
				case 2: charName = "舞"; break;
				case 3: charName = "真琴"; break;
				case 4: charName = "茜"; break;
				case 5: charName = "繭"; break;
				case 6: charName = "瑞佳"; break;
				case 7: charName = "みさき"; break;
				case 8: charName = "栞"; break;
				case 9: charName = "佐祐理"; break;
				case 10: charName = "名雪"; break;
				case 11: charName = "澪"; break;
				case 12: charName = "ドッペル七瀬"; break;
				case 13: charName = "香里"; break;
				case 14: charName = "郁未"; break;
				case 15: charName = "美汐"; break;
				case 18: charName = "EXみずか"; break;
				case 19: charName = "神奈"; break;
				case 20: charName = "佳乃"; break;
				case 21: charName = "美凪"; break;
				case 23: charName = "観鈴"; break;
			}
			return charName;
		}

		/**
		 * Orders by 1P name, 1P color, 2P name, then 2P color (or the 2P side first when sortType
		 * is 1). A full tie returns 1, so a TreeSet keeps both entries instead of dropping one as
		 * a duplicate.
		 */
		public int compareTo(Object obj)
		{
			InnerReplayProperty prop = (InnerReplayProperty)obj;
			int ret = 1;
			if(sortType == 0){
				ret = (this.p1Name.compareTo(prop.p1Name));
				if(ret == 0){
					ret = (this.p1Color - prop.p1Color);
					if(ret == 0){
						ret = (this.p2Name.compareTo(prop.p2Name));
						if(ret == 0){
							ret = (this.p2Color - prop.p2Color);
							if(ret == 0){
								ret = 1;
							}
						}
					}
				}
			}
			else if(sortType == 1){
				ret = (this.p2Name.compareTo(prop.p2Name));
				if(ret == 0){
					ret = (this.p2Color - prop.p2Color);
					if(ret == 0){
						ret = (this.p1Name.compareTo(prop.p1Name));
						if(ret == 0){
							ret = (this.p1Color - prop.p1Color);
							if(ret == 0){
								ret = 1;
							}
						}
					}
				}
			}
			return ret;
		}
	}

	/**
	 * A replay passes if it matches the chosen pair in either seat order, so A VS B also finds
	 * files recorded as B vs A. "全" is a wildcard for each field, and colors are compared as the
	 * int plus "P", e.g. 2 becomes "2P".
	 */
	public void search()
	{
		String p1Char = (String)p1CharBox.getSelectedItem();
		String p2Char = (String)p2CharBox.getSelectedItem();
		String p1Color = (String)p1ColorBox.getSelectedItem();
		String p2Color = (String)p2ColorBox.getSelectedItem();

		// Starts over from orgReplay each time, discarding any earlier filter or sort order.
		replay = new Vector();
		for(int i = 0; i < orgReplay.size(); i++){
			ReplayProperty rp = (ReplayProperty)orgReplay.elementAt(i);

			//1P/2Pどちらの並びでも一致すれば対象
			boolean replayOK1 = false, replayOK2 = false;
			if(p1Char.equals("全") || p1Char.equals(rp.p1Name)){
				if(p2Char.equals("全") || p2Char.equals(rp.p2Name)){
					if(p1Color.equals("全") || p1Color.equals(rp.p1Color + "P")){
						if(p2Color.equals("全") || p2Color.equals(rp.p2Color + "P")){
							replayOK1 = true;
						}
					}
				}
			}
			if(p1Char.equals("全") || p1Char.equals(rp.p2Name)){
				if(p2Char.equals("全") || p2Char.equals(rp.p1Name)){
					if(p1Color.equals("全") || p1Color.equals(rp.p2Color + "P")){
						if(p2Color.equals("全") || p2Color.equals(rp.p1Color + "P")){
							replayOK2 = true;
						}
					}
				}
			}
			if(replayOK1 || replayOK2){
				//リプレイ出力
				replay.add(rp);
			}
		}

	}
	
	/**
	 * Copies replay into a TreeSet ordered by ReplayProperty.compareTo and back into a new Vector.
	 * That compareTo never returns 0, so no entries are lost on the way.
	 */
	public void sort(){
		TreeSet sorted = new TreeSet();
		int i;
		for(i = 0; i < replay.size(); i++){
			sorted.add(replay.elementAt(i));
		}
		replay = new Vector(sorted);
	}

	public void loadDialog()
	{
			JFileChooser jfchooser = new JFileChooser();
			jfchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = jfchooser.showDialog(this, "読み込み");
			if(result == JFileChooser.APPROVE_OPTION){
				File file = jfchooser.getSelectedFile();
				if(file.exists()){
					// Both lists are cleared first, so loading a folder replaces the previous set
					// rather than appending to it. A cancelled dialog or a missing folder leaves
					// the current list untouched.
					orgReplay = new Vector();
					replay = new Vector();
					load(file);
					paintTable();
				}
			}
	}

	public void load(File dir)
	{
		File[] f = dir.listFiles();
		// listFiles returns null when dir cannot be listed as a directory; this ends that branch
		// of the recursion.
		if(f == null){
			return;
		}
		int i;
		for(i = 0; i < f.length; i++){
			// Subfolders are walked depth-first, and each path is printed to standard output.
			if(f[i].isDirectory()){
				System.out.println(f[i].getPath() + " ");
				load(f[i]);
			}
			else{
				// Only names ending exactly in ".rep" count, so the match is case-sensitive. Each
				// replay goes into both vectors, so it shows at once without a search.
				if(f[i].getName().endsWith(".rep"))
				{
					//リプレイファイル
					//リプレイプロパティ入力
					ReplayProperty rp = new ReplayProperty();
					
					//キャラ名・カラー取得
					rp.setProperty(f[i]);
					//ベクタに入れる
					orgReplay.add(rp);
					replay.add(rp);
				}
			}
		}

	}

	public void copyDialog()
	{
			JFileChooser jfchooser = new JFileChooser();
			jfchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = jfchooser.showDialog(this, "コピー");
			if(result == JFileChooser.APPROVE_OPTION && listTable != null){
				File file = jfchooser.getSelectedFile();
				// Creates the target folder and any missing parents; if that fails, each copy
				// reports its own error.
				file.mkdirs();

				int[] selectedRowNum = listTable.getSelectedRows();
				for(int i = 0; i < selectedRowNum.length; i++)
				{
					String copyName;
					String number = "";
					// Pads the index to three digits: i = 7 gives replay007.rep, i = 42 gives
					// replay042.rep, and from 100 on nothing is added, e.g. replay100.rep. Names
					// follow the selection order, so files of the same name already in the folder
					// are overwritten.
					if (i < 10) {
						//数字2つ目付加
						number = "00";
					} else if (i < 100) {
						//数字1つ目付加
						number = "0";
					}
					copyName = file.getPath() + "/" + "replay" + number + i + ".rep";
					// Selected row numbers index replay directly; this works because paintTable
					// built the rows from replay in the same order.
					ReplayProperty rp = (ReplayProperty)replay.elementAt(selectedRowNum[i]);
					// When a copy fails the rename is skipped, so convertName never edits a
					// missing or partial file.
					if(!fileCopy(rp.filePath + "/" + rp.fileName, copyName)){
						continue;
					}
					// Rewrites the name stored inside the copy, not its file name. For example,
					// codes REI and MAR give "REIvsMAR", exactly the eight bytes convertName
					// writes.
					if(gunmaCheckBox.isSelected())
					{
						convertName(copyName, convertGunma(rp.p1Name) + "vs" + convertGunma(rp.p2Name));
						System.out.println("gunma");
					}
				}
			}
	}
	
	public void paintTable()
	{
		listPanel.setLayout(new BorderLayout());
		
		// Three columns per row: 1P name, 2P name, and the replay name decoded from the file
		// header.
		String[][] tableString = new String[replay.size()][3];
		String header[] = new String[3];
		header[0] = "プレイヤー１";
		header[1] = "プレイヤー２";
		header[2] = "リプレイ名";
		int i;
		for(i = 0; i < replay.size(); i++){
			ReplayProperty rp = (ReplayProperty)replay.elementAt(i);
			tableString[i][0] = rp.p1Name;
			tableString[i][1] = rp.p2Name;
			tableString[i][2] = rp.replayName;
		}
		
		//Table
		if(listScroll != null){
			// The old scroll pane is removed before a new one is added, so the panel never holds
			// two tables.
			listPanel.remove(listScroll);
		}
		// A fresh JTable replaces listTable each time, so any selection is cleared whenever the
		// list changes.
		listTable = new JTable(tableString, header);
		listScroll = new JScrollPane(listTable);
		listTable.setPreferredScrollableViewportSize(listPanel.getSize());
		listTable.setVisible(true);
		
		listPanel.add(listScroll, BorderLayout.CENTER);
		listPanel.doLayout();
		listPanel.revalidate();
		listPanel.repaint();
	}
	
	//群馬風
	public String convertGunma(String charName)
	{
		// Names outside the ten listed return an empty string, so an unknown "？" adds nothing and
		// the name shrinks, e.g. "REIvs".
		String code="";
		if(charName.equals("霊夢")) code = "REI";
		if(charName.equals("魔理沙")) code = "MAR";
		if(charName.equals("咲夜")) code = "SAK";
		if(charName.equals("アリス")) code = "ALI";
		if(charName.equals("パチュリー")) code = "PAT";
		if(charName.equals("妖夢")) code = "YOU";
		if(charName.equals("レミリア")) code = "REM";
		if(charName.equals("幽々子")) code = "YUY";
		if(charName.equals("紫")) code = "YUK";
		if(charName.equals("萃香")) code = "SUI";
		return code;
	}
	
	//リプレイファイルの名前を変更する
	public void convertName(String filePath, String name)
	{
		try{
			byte b[];
			try(FileInputStream fis = new FileInputStream(filePath)){
				// The whole file is buffered so that it can be written back with only its first
				// eight bytes changed.
				b = new byte[fis.available()];
				fis.read(b);
			}
			
			int i;
			// Writes exactly eight encoded bytes: longer names are cut at eight characters and
			// shorter ones are padded with the space code. A file shorter than eight bytes throws
			// here, and the dialog below reports it.
			for(i = 0; i < 8; i++){
				if(i < name.length()){
					b[i] = charToByte(name.charAt(i));
				}
				else{
					b[i] = charToByte(' ');
				}
			}
			
			try(FileOutputStream fos = new FileOutputStream(filePath)){
				fos.write(b);
			}

		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(this, "名前を変更できませんでした: " + filePath + "\n" + e.getMessage(),
					"ReplayAssort", JOptionPane.ERROR_MESSAGE);
	    }
	}
	
	public byte charToByte(char ch)
	{
		// Characters not matched below fall back to 0x5b, the same code used for space.
		byte by=0x5b;
		
		// Letters and digits map by offset into consecutive ranges: 'A' is 0, 'b' is 0x1a + 1 =
		// 0x1b, and '3' is 3 + 0x34 = 0x37. ReplayProperty.byteToChar reverses these ranges.
		if(0<=ch - 'A' && ch - 'A' < 0x1a){
			by = (byte) (ch - 'A');
		}else if(0<=ch - 'a' && ch - 'a' < 0x1a){
			by = (byte) (0x1a + (ch - 'a') & 0xff);
		}else if(0<=ch - '0' && ch - '0' < 0xa){
			by = (byte) ((ch - '0' + 0x34) & 0xff);
		}
		
		// Punctuation is mapped one by one after the ranges. None of the listed symbols is a
		// letter or digit, so no range result is overridden.
		switch(ch){
		case ' ': by = (byte) 0x5b;	break;
		case '!': by = (byte) 0x45;	break;
		case '#': by = (byte) 0x44;	break;
		case '$': by = (byte) 0x4d;	break;
		case '%': by = (byte) 0x43;	break;
		case '&': by = (byte) 0x56;	break;
		case '(': by = (byte) 0x4e; break;
		case ')': by = (byte) 0x4f; break;
		case '*': by = (byte) 0x41;	break;
		case '+': by = (byte) 0x3e;	break;
		case ',': by = (byte) 0x48; break;
		case '-': by = (byte) 0x3f;	break;
		case '.': by = (byte) 0x47;	break;
		case '/': by = (byte) 0x40;	break;
		case ':': by = (byte) 0x49;	break;
		case ';': by = (byte) 0x4a;	break;
		case '>': by = (byte) 0x55; break;
		case '=': by = (byte) 0x42; break;
		case '<': by = (byte) 0x54; break;
		case '?': by = (byte) 0x46; break;
		case '@': by = (byte) 0x4c; break;
		case '[': by = (byte) 0x52; break;
		case ']': by = (byte) 0x53; break;
		case '\\':by = (byte) 0x57; break;
		case '^': by = (byte) 0x5a; break;
		case '{': by = (byte) 0x50; break;
		case '}': by = (byte) 0x51; break;
		case '|': by = (byte) 0x58; break;
		case '~': by = (byte) 0x59; break;
		case '_': by = (byte) 0x4b; break;
		}
		
		return by;
	}

	/**
	 * A failed copy may leave no file or a partial one; it is shown in a message and false is
	 * returned.
	 */
	public boolean fileCopy(String fromFile, String toFile)
	{
		// try-with-resources closes both streams whether or not the copy succeeds.
		try(FileInputStream fis = new FileInputStream(fromFile);
			FileOutputStream fos = new FileOutputStream(toFile)){
			CopyUtils.copy(fis, fos);
			return true;
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, "コピーできませんでした: " + fromFile + "\n" + e.getMessage(),
					"ReplayAssort", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	/**
	 * Building the frame is enough, because the constructor calls setVisible itself.
	 */
	public static void main(String[] args)
	{
		new ReplayAssort();
	}
}
