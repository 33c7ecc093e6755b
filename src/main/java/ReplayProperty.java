/*
 * Holds what the list shows for one replay file, read from its header: the 1P and 2P characters,
 * colors, the stored replay name, and where the file lives. ReplayAssort creates one per .rep file
 * via setProperty and filters on the names and colors. It orders instances in a TreeSet through
 * compareTo, which reads the static sortType that is set just before sorting.
 */
import java.io.File;
import java.io.FileInputStream;

///リプレイプロパティ
class ReplayProperty implements Comparable
{
	public String p1Name;
	public int p1Color;
	public String p2Name;
	public int p2Color;
	public String fileName;
	public String filePath;
	public String replayName;
	/**
	 * Shared by every instance: 0 orders by 1P then 2P, and 1 orders by 2P then 1P. Any other
	 * value makes compareTo return 1 for every pair.
	 */
	public static int sortType = 0;
	
	/**
	 * Reads only the first 64 bytes: name at 0–7, 1P character at 10, 2P character at 48. Colors
	 * are always 1. If the file cannot be opened or read, both names are ？, as for an unknown
	 * character, and fileName and filePath are still set.
	 */
	public void setProperty(File file)
	{
		try{
			FileInputStream fis = new FileInputStream(file.getPath());
			// Bytes past the end of a shorter file stay 0, which getCharName reads as its first
			// case.
			byte[] b = new byte[64];
			fis.read(b);
			fis.close();
			//p1キャラ名
			p1Name = getCharName(b[10]);
			//p2キャラ名
			p2Name = getCharName(b[48]);
			//p1カラー
			p1Color = 1;
			//p2カラー
			p2Color = 1;
			// The eight name bytes are translated into character codes before the String is built.
			byte[] c = new byte[8];
			for(int i = 0; i < 8; i++){
				c[i] = byteToChar(b[i]);
			}
			// If reading fails, replayName stays null.
			replayName = new String(c);
		}
		catch (Exception e){
			//読めないファイルは不明キャラ扱い
			p1Name = "？";
			p2Name = "？";
		}
		fileName = file.getName();
		filePath = file.getParent();
	}
	
	//byteをcharに変換
	public byte byteToChar(byte by)
	{
		byte ch = 0x20;
		// Reverses ReplayAssort.charToByte: the ranges become letters and digits, e.g. 0x1b gives
		// 0x61 + 1 = 0x62. Anything unmatched, including negative bytes, stays a space.
		if(0x00 <= by && by < 0x1a){
			ch = (byte) (0x41 + by);
		}else if(0x1a <= by && by < 0x34){
			ch = (byte) (0x61 + by - 0x1a);
		}else if(0x34 <= by && by < 0x3e){
			ch = (byte) (0x30 + by - 0x34);
		}
		
		switch(by){
		case 0x3e: ch = (byte) '+'; break;
		case 0x3f: ch = (byte) '-'; break;
		case 0x40: ch = (byte) '/'; break;
		
		case 0x41: ch = (byte) '*'; break;
		case 0x42: ch = (byte) '='; break;
		case 0x43: ch = (byte) '%'; break;
		case 0x44: ch = (byte) '#'; break;
			
		case 0x45: ch = (byte) '!'; break;
		case 0x46: ch = (byte) '?'; break;
		case 0x47: ch = (byte) '.'; break;
		case 0x48: ch = (byte) ','; break;
		
		case 0x49: ch = (byte) ':'; break;
		case 0x4a: ch = (byte) ';'; break;
		case 0x4b: ch = (byte) '_'; break;
		case 0x4c: ch = (byte) '@'; break;
			
		case 0x4d: ch = (byte) '$'; break;
		case 0x4e: ch = (byte) '('; break;
		case 0x4f: ch = (byte) ')'; break;
		case 0x50: ch = (byte) '{'; break;
		
		case 0x51: ch = (byte) '}'; break;
		case 0x52: ch = (byte) '['; break;
		case 0x53: ch = (byte) ']'; break;
		case 0x54: ch = (byte) '<'; break;
		
		case 0x55: ch = (byte) '>'; break;
		case 0x56: ch = (byte) '&'; break;
		case 0x57: ch = (byte) '\\'; break;
		case 0x58: ch = (byte) '|'; break;
		
		case 0x59: ch = (byte) '~'; break;
		case 0x5a: ch = (byte) '^'; break;
		case 0x5b: ch = (byte) ' '; break;
		}
		return ch;
	}

	//キャラ名
	public String getCharName(byte b)
	{
		// Only codes 0 to 9 have names; any other byte gives "？".
		String charName = "？";
		switch(b)
		{
		case 0: charName = "霊夢"; break;
		case 1: charName = "魔理沙"; break;
		case 2: charName = "咲夜"; break;
		case 3: charName = "アリス"; break;
		case 4: charName = "パチュリー"; break;
		case 5: charName = "妖夢"; break;
		case 6: charName = "レミリア"; break;
		case 7: charName = "幽々子"; break;
		case 8: charName = "紫"; break;
		case 9: charName = "萃香"; break;
		}
		return charName;
	}

	public int compareTo(Object obj)
	{
		ReplayProperty prop = (ReplayProperty)obj;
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
							// Ties return 1 rather than 0, so a TreeSet keeps both replays; two
							// files with the same characters and colors both survive sort().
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
