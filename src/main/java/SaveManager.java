/*
 * Stores game progress in MIDP record stores, with one store per save slot holding a single record
 * and a separate store for shop purchases. A slot record has a header (a length-prefixed thumbnail
 * pixel array, then three UTF strings: time, leader title and level text) followed by the body
 * from buildSaveBytes. readSlotInfo reads only the header for the slot menu, while loadSlot skips
 * the header and restores the body into static fields of GameData, Compound and the current scene.
 * Writer and reader must list fields in the same order and widths, because the byte stream carries
 * no tags. initSlots must run before the other slot methods, since they all index slotNames.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 * 存档系统管理器
 */
public final class SaveManager {

	// 储存插槽
	static String[] slotNames=null;
	/**
	 * Per-slot summary filled by refreshSlotInfo: each entry is {time, leader title, level text}
	 * in header order, or null when the slot's store is missing or unreadable; paintSlots reads
	 * indexes 1 and 2 on the first line and 0 on the second.
	 */
	static String[][] slotInfo=null;

	// 缩略图尺寸
	private static byte thumbWidth=44,thumbHeight=44;
	/**
	 * Per-slot thumbnail pixels, thumbWidth*thumbHeight ints each (44*44 = 1936), used as a
	 * drawRGB buffer; an entry is null when nothing was captured or stored.
	 */
	private static int[][] slotThumbs=null;

	/**
	 * Record store names; slot stores are named slotRecordPrefix plus a 1-based number, so with
	 * the prefix shown slot index 0 uses "r01" and index 2 uses "r03".
	 */
	static String mainRecordName="m0";
	// 商城购买记录
	static String shopRecordName="s0";
	// 插槽基名
	static String slotRecordPrefix="r0";
	// 游戏名（myConfig 的 gameName）
	static String gameName;

	// 初始化存档插槽
	public static void initSlots(int count) {
		// A count of zero or less leaves slotNames and slotThumbs as they were, which may still be
		// null, and every later slot method would then fail when it indexes them.
		if(count>0){
			// Names are built from the 1-based slot number, so the store for array index i carries
			// number i+1, matching the "记录"+(i+1) labels drawn by paintSlots.
			slotNames=new String[count];
			for(int i=0;i<slotNames.length;i++)
				slotNames[i]=slotRecordPrefix+(i+1);
			slotThumbs=new int[slotNames.length][];
		}
	}

	// 刷新存档摘要
	public static void refreshSlotInfo(){
		// Rebuilds both arrays from storage, so thumbnails captured in memory by saveSlot but
		// never written are dropped here; slots whose header cannot be read stay null.
		slotInfo=new String[slotNames.length][];
		slotThumbs = new int[slotNames.length][];
		for(int i=0;i<slotNames.length;i++){
			Object[] info=readSlotInfo(i);
			if(info!=null){
				slotInfo[i]=(String[]) info[0];
				// A stored zero-length thumbnail comes back from readIntArray as null, so the slot
				// keeps a null thumbnail and paintSlots uses the text-only layout.
				if(info[1]!=null) slotThumbs[i]=(int[]) info[1];
			}
		}
	}

	// 绘制存档插槽
	public static void paintSlots(Graphics g, int mode, int sel) {
		// mode picks the header image (0 and 1 choose different pictures); any other mode draws no
		// header, and the slot list is drawn the same way in every mode.
		if(mode == 0){
			g.drawImage(ResourceCache.loadImage("/gf/cc.png",0), GameCanvas.instance.getWidth()/2, 6, Graphics.TOP|Graphics.HCENTER);
		}else if(mode == 1){
			g.drawImage(ResourceCache.loadImage("/gf/dq.png",0), GameCanvas.instance.getWidth()/2, 6, Graphics.TOP|Graphics.HCENTER);
		}
		// Summaries load on first paint only; after a save, refreshSlotInfo has to run again
		// before the new time and level appear here.
		if(slotInfo==null)refreshSlotInfo();
		for(int i=0;i<slotInfo.length;i++){
			// Each slot is a 60-pixel-high panel on a 70-pixel pitch starting at y=56, so slot 2
			// spans y=196..255, leaving a 10-pixel gap under it.
			UiPainter.drawPaperPanel(g, 10, 56+i*70, GameCanvas.instance.getWidth()-20, 60);
			// The thumbnail layout is used only when image saving is on and this slot has pixels;
			// the text then starts 6 pixels right of the 44-pixel image, at x=66.
			if(GameConfig.useRmsImage && slotThumbs[i]!=null){
				short top=(short) (56+i*70+6);
				// Offset 0 and scan length thumbWidth read the buffer row by row as a 44x44 opaque
				// image; alpha is ignored because processAlpha is false.
				g.drawRGB(slotThumbs[i],0,thumbWidth,16,top,thumbWidth,thumbHeight,false);
				UiPainter.drawColorRect(g,16,top,thumbWidth,thumbHeight,0x9F925E);
				g.setColor(0x1E1E1E);
				if(slotInfo[i]!=null){
					g.drawString(slotInfo[i][1]+" "+slotInfo[i][2], 16+thumbWidth+6, top, Graphics.TOP|Graphics.LEFT);
					g.drawString(slotInfo[i][0], 16+thumbWidth+6, top+WidgetUtil.rowHeight, Graphics.TOP|Graphics.LEFT);
				}else{
					g.drawString("记录"+(i+1)+" :空", GameCanvas.instance.getWidth()/2, 56+i*70+6, Graphics.TOP|Graphics.HCENTER);
				}
			}
			else{
				g.setColor(0x1E1E1E);
				if(slotInfo[i]!=null){
					// Second-line offset is one text row plus 4 pixels; the cast to byte assumes
					// rowHeight stays below 124 so the sum fits.
					byte lineSpacing=(byte) (WidgetUtil.rowHeight+4);
					g.drawString("记录"+(i+1)+" :"+slotInfo[i][1]+" "+slotInfo[i][2], GameCanvas.instance.getWidth()/2, 56+i*70+6, Graphics.TOP|Graphics.HCENTER);
					g.drawString(slotInfo[i][0], GameCanvas.instance.getWidth()/2, 56+i*70+6+lineSpacing, Graphics.TOP|Graphics.HCENTER);
				}else{
					g.drawString("记录"+(i+1)+" :空", GameCanvas.instance.getWidth()/2, 56+i*70+6, Graphics.TOP|Graphics.HCENTER);
				}
			}
		}
		// The selection frame is two outlines, the outer one 1 pixel larger on each side, giving a
		// 2-pixel red border around panel sel; sel is not range-checked.
		UiPainter.drawColorRect(g, 10, 56+sel*70, GameCanvas.instance.getWidth()-20-2, 60-2, 0xFF0000);
		UiPainter.drawColorRect(g, 9, 56+sel*70-1, GameCanvas.instance.getWidth()-20-2+2, 60, 0xFF0000);
	}

	// 读取存档摘要
	private static Object[] readSlotInfo(int index) {
		// Returns {String[3] {time, place, level}, int[] thumbnail or null}, or null when anything
		// fails, so refreshSlotInfo can treat missing and broken slots alike.
		RecordStore rs=null;
		try{
			byte[] data=null;
			rs=RecordStore.openRecordStore(slotNames[index], false);
			// Only the first enumerated record is read; writeRecord recreates the store on each
			// save, so it holds one record at most.
			RecordEnumeration re=rs.enumerateRecords(null, null, false);
			if(re.hasNextElement()) data=rs.getRecord(re.nextRecordId());
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(bais);
			// Reads just the header fields and ignores the body, so the summary stays cheap even
			// for large saves; the order must match the header written in saveSlot.
			int[] thumb=readIntArray(dis);
			String time=dis.readUTF();
			String place=dis.readUTF();
			String level=dis.readUTF();
			String[] strings=new String[]{time,place,level};
			// A missing store throws RecordStoreNotFoundException, caught silently below because
			// an empty slot is normal; an existing store with no record leaves data null and ends
			// in the general catch, so either way null is returned.
			return new Object[]{strings,thumb};
		}catch(RecordStoreFullException e){e.printStackTrace();
		}catch(RecordStoreNotFoundException e){
		}catch(RecordStoreException e){e.printStackTrace();
		}catch(IOException e){e.printStackTrace();
		}catch(Exception e){e.printStackTrace();
		}finally{
			try{
				if(rs!=null) rs.closeRecordStore();
			}catch(RecordStoreNotOpenException nope){nope.printStackTrace();
			}catch(RecordStoreException e){e.printStackTrace();}
		}return null;
	}

	// 保存存档槽
	public static boolean saveSlot(int index) {
		// With image saving on, the scene is captured at thumbnail size into memory before
		// anything is written, so the capture shows the screen as it was when save was chosen.
		if(GameConfig.useRmsImage&&slotThumbs!=null)
			slotThumbs[index]=GameCanvas.instance.scene.captureScreen(thumbWidth,thumbHeight,GameCanvas.instance.scene.backgroundColor);
		try {
			Calendar cal=Calendar.getInstance();
			int year=cal.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, hence the +1; no field is zero-padded, so a time five
			// minutes and three seconds past nine is written as 9:5:3.
			int month=cal.get(Calendar.MONTH)+1;
			int date=cal.get(Calendar.DATE);
			int hour=cal.get(Calendar.HOUR_OF_DAY);
			int minute=cal.get(Calendar.MINUTE);
			int second=cal.get(Calendar.SECOND);
			String time=""+year+"-"+month+"-"+date+" "+hour+":"+minute+":"+second;
			
			// The body is built first so that a failure while serialising state throws before any
			// header bytes are written or the old record is replaced.
			byte[] data=buildSaveBytes();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// A null thumbnail is written as a zero length, which readSlotInfo turns back into
			// null; with 44x44 pixels the block is 2 + 1936*4 = 7746 bytes.
			writeIntArray(dos, slotThumbs[index]);
			dos.writeUTF(time);
			dos.writeUTF(GameData.getLeader().title);
			dos.writeUTF("LV "+GameData.getLeader().stats[0]);
			dos.write(data);
			data=baos.toByteArray();
			// The returned flag comes from writeRecord; slotInfo is not updated here, so the menu
			// text changes only after refreshSlotInfo.
			return writeRecord(slotNames[index], data);
		} catch (Exception e) {e.printStackTrace();}
		return false;
	}

	// 读取存档槽
	public static boolean loadSlot(int index) {
		try{
			// A null from readRecord covers both a missing store and a store without records, and
			// leaves all game state untouched.
			byte[] data=readRecord(slotNames[index]);
			if(data==null)return false;
			try{
				ByteArrayInputStream bais=new ByteArrayInputStream(data);
				DataInputStream dis=new DataInputStream(bais);
				// The header written by saveSlot is read and discarded (thumbnail, time, title,
				// level) only to move the stream to the start of the body.
				readIntArray(dis);
				dis.readUTF();
				dis.readUTF();
				dis.readUTF();
				// From here the reads mirror buildSaveBytes field for field; adding, removing or
				// resizing a field on one side shifts every later value on the other.
				GameData.state = dis.readByte();
				GameCanvas.instance.scene.sceneId = dis.readByte();
				GameConfig.musicEnabled = dis.readByte() == 1;
				GameData.defeatedIds = readShortArray(dis);
				GameData.pendingBuffs = readShortArray(dis);
				GameData.unlockedIds = readShortArray(dis);
				GameData.sealedIds = readShortArray(dis);
				GameData.doneEvents = readShortArray(dis);
				GameData.clearedIds = readShortArray(dis);
				GameData.visitedIds = readShortArray(dis);
				GameData.tasks = readShortArray(dis);
				Compound.commonIds = readShortArray(dis);
				Compound.finerIds = readShortArray(dis);
				Compound.perfectIds = readShortArray(dis);
				GameData.teamIds = readByteArray(dis);
				GameData.itemBag = readShortMatrix(dis);
				GameData.stuffBag = readShortMatrix(dis);
				// Exactly eight member bag lists are read here, while buildSaveBytes writes
				// GameData.maxMembers of them, so the two counts must agree for the rest of the
				// stream to line up.
				GameData.bagSlots = new Equipment[8][];
				for(int i=0;i<8;i++){
					short len = dis.readShort();
					// A zero length stands for a member with no bag list (the writer saves null as
					// 0), so that entry stays null.
					if(len > 0){
						GameData.bagSlots[i] = new Equipment[len];
						for(int j=0;j<len;j++){
							short id = dis.readShort();
							// An id of 0 or less marks an empty cell with no further bytes;
							// otherwise 46 bytes follow (3 bytes, 21 shorts, 1 boolean), in the
							// same order buildSaveBytes writes them.
							if(id > 0){
								GameData.bagSlots[i][j] = new Equipment(id);
								GameData.bagSlots[i][j].quality = dis.readByte();
								GameData.bagSlots[i][j].level = dis.readByte();
								GameData.bagSlots[i][j].craftCount = dis.readByte();
								GameData.bagSlots[i][j].attackValue = dis.readShort();
								GameData.bagSlots[i][j].defenseValue = dis.readShort();
								GameData.bagSlots[i][j].powerValue = dis.readShort();
								GameData.bagSlots[i][j].maxHpValue = dis.readShort();
								GameData.bagSlots[i][j].mpValue = dis.readShort();
								GameData.bagSlots[i][j].strength = dis.readShort();
								GameData.bagSlots[i][j].agility = dis.readShort();
								GameData.bagSlots[i][j].intellect = dis.readShort();
								GameData.bagSlots[i][j].vitality = dis.readShort();
								GameData.bagSlots[i][j].maxHpExtra = dis.readShort();
								GameData.bagSlots[i][j].hitValue = dis.readShort();
								GameData.bagSlots[i][j].evadeValue = dis.readShort();
								GameData.bagSlots[i][j].mpExtra = dis.readShort();
								GameData.bagSlots[i][j].fireRes = dis.readShort();
								GameData.bagSlots[i][j].iceRes = dis.readShort();
								GameData.bagSlots[i][j].windRes = dis.readShort();
								GameData.bagSlots[i][j].poisonRes = dis.readShort();
								GameData.bagSlots[i][j].stoneRes = dis.readShort();
								GameData.bagSlots[i][j].darkRes = dis.readShort();
								GameData.bagSlots[i][j].lightRes = dis.readShort();
								GameData.bagSlots[i][j].holyRes = dis.readShort();
								GameData.bagSlots[i][j].restricted = dis.readBoolean();
							}
						}
					}
				}
				GameData.money = dis.readInt();
				// Applies the same negative-money rule as buildSaveBytes, so a negative stored
				// value is replaced as soon as it is loaded.
				if(GameData.money < 0) GameData.money = 99999;
				GameData.compoundExpInit = dis.readInt();
				GameData.itemBoxFlag = dis.readByte();
				// The saved-state count is one signed byte; zero or a negative byte leaves
				// GameData.savedStates as it was before the load.
				byte len = dis.readByte();
				if(len > 0){
					GameData.savedStates = new ShopItemData[len];
					for(int i=0;GameData.savedStates!=null&&i<GameData.savedStates.length;i++){
						GameData.savedStates[i] = new ShopItemData();
						GameData.savedStates[i].roleId = dis.readByte();
						// len is reused as a byte counter for the stats length, the skill count
						// and each skill id; every value is read just before its use, so the reuse
						// does not disturb the outer loop, which tests the array length.
						len = dis.readByte();
						if(len > 0){
							GameData.savedStates[i].stats = new int[len];
							for(int j=0;j<len;j++){
								GameData.savedStates[i].stats[j] = dis.readInt();
							}
						}
						GameData.savedStates[i].potentialPoints = dis.readShort();
						GameData.savedStates[i].skillPoints = dis.readShort();
						len = dis.readByte();
						if(len > 0){
							GameData.savedStates[i].skills = new Skill[len];
							for(int j=0;j<GameData.savedStates[i].skills.length;j++){
								// The first byte of each 50-byte skill entry is the skill id
								// passed to the Skill constructor; the remaining fields overwrite
								// whatever the constructor set.
								len = dis.readByte();
								GameData.savedStates[i].skills[j] = new Skill(len);
								GameData.savedStates[i].skills[j].level = dis.readByte();
								GameData.savedStates[i].skills[j].maxLevel = dis.readByte();
								GameData.savedStates[i].skills[j].element = dis.readByte();
								GameData.savedStates[i].skills[j].bonusOnHeal = dis.readByte();
								GameData.savedStates[i].skills[j].flatBonus = dis.readShort();
								GameData.savedStates[i].skills[j].swordBuff = dis.readShort();
								GameData.savedStates[i].skills[j].iceBuff = dis.readShort();
								GameData.savedStates[i].skills[j].maxMpBuff = dis.readShort();
								GameData.savedStates[i].skills[j].maxHpBuff = dis.readShort();
								GameData.savedStates[i].skills[j].stanceBuff = dis.readShort();
								GameData.savedStates[i].skills[j].poisonBuff = dis.readShort();
								GameData.savedStates[i].skills[j].elementBonus = dis.readShort();
								GameData.savedStates[i].skills[j].swordCounter = dis.readShort();
								GameData.savedStates[i].skills[j].iceCounter = dis.readShort();
								GameData.savedStates[i].skills[j].maxMpCounter = dis.readShort();
								GameData.savedStates[i].skills[j].maxHpCounter = dis.readShort();
								GameData.savedStates[i].skills[j].stanceCounter = dis.readShort();
								GameData.savedStates[i].skills[j].serpentCounter = dis.readShort();
								GameData.savedStates[i].skills[j].fireDamage = dis.readInt();
								GameData.savedStates[i].skills[j].spiritBoost = dis.readInt();
								GameData.savedStates[i].skills[j].defenseBoost = dis.readInt();
								GameData.savedStates[i].skills[j].lifeBoost = dis.readInt();
								GameData.savedStates[i].skills[j].targetType = dis.readByte();
							}
						}
						// The equipment count is a short here but a byte for skills; each present
						// item then uses the same 46-byte layout as the bag entries.
						short count = dis.readShort();
						if(count > 0){
							GameData.savedStates[i].equipment = new Equipment[count];
							for(int j=0;j<GameData.savedStates[i].equipment.length;j++){
								short id = dis.readShort();
								if(id > 0){
									GameData.savedStates[i].equipment[j] = new Equipment(id);
									GameData.savedStates[i].equipment[j].quality = dis.readByte();
									GameData.savedStates[i].equipment[j].level = dis.readByte();
									GameData.savedStates[i].equipment[j].craftCount = dis.readByte();
									GameData.savedStates[i].equipment[j].attackValue = dis.readShort();
									GameData.savedStates[i].equipment[j].defenseValue = dis.readShort();
									GameData.savedStates[i].equipment[j].powerValue = dis.readShort();
									GameData.savedStates[i].equipment[j].maxHpValue = dis.readShort();
									GameData.savedStates[i].equipment[j].mpValue = dis.readShort();
									GameData.savedStates[i].equipment[j].strength = dis.readShort();
									GameData.savedStates[i].equipment[j].agility = dis.readShort();
									GameData.savedStates[i].equipment[j].intellect = dis.readShort();
									GameData.savedStates[i].equipment[j].vitality = dis.readShort();
									GameData.savedStates[i].equipment[j].maxHpExtra = dis.readShort();
									GameData.savedStates[i].equipment[j].hitValue = dis.readShort();
									GameData.savedStates[i].equipment[j].evadeValue = dis.readShort();
									GameData.savedStates[i].equipment[j].mpExtra = dis.readShort();
									GameData.savedStates[i].equipment[j].fireRes = dis.readShort();
									GameData.savedStates[i].equipment[j].iceRes = dis.readShort();
									GameData.savedStates[i].equipment[j].windRes = dis.readShort();
									GameData.savedStates[i].equipment[j].poisonRes = dis.readShort();
									GameData.savedStates[i].equipment[j].stoneRes = dis.readShort();
									GameData.savedStates[i].equipment[j].darkRes = dis.readShort();
									GameData.savedStates[i].equipment[j].lightRes = dis.readShort();
									GameData.savedStates[i].equipment[j].holyRes = dis.readShort();
									GameData.savedStates[i].equipment[j].restricted = dis.readBoolean();
								}
							}
						}
						// Position, direction and state were written last for each saved state,
						// after the leader's live values were copied in by buildSaveBytes.
						GameData.savedStates[i].x = dis.readShort();
						GameData.savedStates[i].y = dis.readShort();
						GameData.savedStates[i].direction = dis.readByte();
						GameData.savedStates[i].state = dis.readByte();
					}
				}
				// The closing fields are read in writer order, and roleNames[0] restores the
				// editable name of the first role.
				GameData.liveBackScene = dis.readShort();
				GameData.liveBackPos = dis.readByte();
				GameData.roleNames[0] = dis.readUTF();
				GameData.dirty = dis.readBoolean();
			}catch(Exception e){e.printStackTrace();}
			// loadedFromSave is set and true returned whenever a record existed, even if the inner
			// catch stopped parsing partway, leaving the fields read up to that point.
			GameData.loadedFromSave=true;
			return true;
		}catch(Exception e){e.printStackTrace();}
		return false;
	}

	// 构建存档数据
	private static byte[] buildSaveBytes() throws IOException {
		// Builds the slot body from the current in-memory state; the field order defines the
		// format loadSlot reads, and multi-byte values are written big-endian by DataOutputStream.
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		dos.writeByte(GameData.state);
		dos.writeByte(GameCanvas.instance.scene.sceneId);
		dos.writeByte(GameConfig.musicEnabled?1:0);
		writeShortArray(dos, GameData.defeatedIds);
		writeShortArray(dos, GameData.pendingBuffs);
		writeShortArray(dos, GameData.unlockedIds);
		writeShortArray(dos, GameData.sealedIds);
		writeShortArray(dos, GameData.doneEvents);
		writeShortArray(dos, GameData.clearedIds);
		writeShortArray(dos, GameData.visitedIds);
		writeShortArray(dos, GameData.tasks);
		writeShortArray(dos, Compound.commonIds);
		writeShortArray(dos, Compound.finerIds);
		writeShortArray(dos, Compound.perfectIds);
		writeByteArray(dos, GameData.teamIds);
		writeShortMatrix(dos, GameData.itemBag);
		writeShortMatrix(dos, GameData.stuffBag);
		// Each member writes a short count followed by one short id per cell, and 46 more bytes
		// for a filled cell; a null list is written as count 0.
		for(int i=0;i<GameData.maxMembers;i++){
			int len = GameData.bagSlots[i] != null ? GameData.bagSlots[i].length : 0;
			dos.writeShort(len);
			if(len > 0){
				for(int j=0;j<len;j++){
					// A null cell is written as id 0 so the reader keeps the array length and
					// leaves that cell null.
					int id = GameData.bagSlots[i][j] != null ? GameData.bagSlots[i][j].typeId : 0;
					dos.writeShort(id);
					if(id > 0){
						dos.writeByte(GameData.bagSlots[i][j].quality);
						dos.writeByte(GameData.bagSlots[i][j].level);
						dos.writeByte(GameData.bagSlots[i][j].craftCount);
						dos.writeShort(GameData.bagSlots[i][j].attackValue);
						dos.writeShort(GameData.bagSlots[i][j].defenseValue);
						dos.writeShort(GameData.bagSlots[i][j].powerValue);
						dos.writeShort(GameData.bagSlots[i][j].maxHpValue);
						dos.writeShort(GameData.bagSlots[i][j].mpValue);
						dos.writeShort(GameData.bagSlots[i][j].strength);
						dos.writeShort(GameData.bagSlots[i][j].agility);
						dos.writeShort(GameData.bagSlots[i][j].intellect);
						dos.writeShort(GameData.bagSlots[i][j].vitality);
						dos.writeShort(GameData.bagSlots[i][j].maxHpExtra);
						dos.writeShort(GameData.bagSlots[i][j].hitValue);
						dos.writeShort(GameData.bagSlots[i][j].evadeValue);
						dos.writeShort(GameData.bagSlots[i][j].mpExtra);
						dos.writeShort(GameData.bagSlots[i][j].fireRes);
						dos.writeShort(GameData.bagSlots[i][j].iceRes);
						dos.writeShort(GameData.bagSlots[i][j].windRes);
						dos.writeShort(GameData.bagSlots[i][j].poisonRes);
						dos.writeShort(GameData.bagSlots[i][j].stoneRes);
						dos.writeShort(GameData.bagSlots[i][j].darkRes);
						dos.writeShort(GameData.bagSlots[i][j].lightRes);
						dos.writeShort(GameData.bagSlots[i][j].holyRes);
						dos.writeBoolean(GameData.bagSlots[i][j].restricted);
					}
				}
			}
		}
		// Negative money is replaced before writing, so the stored value is never negative and
		// this also changes the live GameData.money.
		if(GameData.money < 0) GameData.money = 99999;
		dos.writeInt(GameData.money);
		dos.writeInt(GameData.compoundExpInit);
		dos.writeByte(GameData.itemBoxFlag);
		// The count is cut to one byte, and the loop below still writes every entry, so the count
		// and the entries match only while there are no more than 127 states.
		dos.writeByte(GameData.savedStates != null ? GameData.savedStates.length : 0);
		for(int i=0;GameData.savedStates!=null&&i<GameData.savedStates.length;i++){
			dos.writeByte(GameData.savedStates[i].roleId);
			// The stats length is written as a byte with no null check, so every saved state must
			// have a non-null stats array.
			dos.writeByte(GameData.savedStates[i].stats.length);
			for(int j=0;j<GameData.savedStates[i].stats.length;j++){
				dos.writeInt(GameData.savedStates[i].stats[j]);
			}
			dos.writeShort(GameData.savedStates[i].potentialPoints);
			dos.writeShort(GameData.savedStates[i].skillPoints);
			int len = GameData.savedStates[i].skills != null ? GameData.savedStates[i].skills.length : 0;
			dos.writeByte(len);
			if(len > 0){
				for(int j=0;j<GameData.savedStates[i].skills.length;j++){
					dos.writeByte(GameData.savedStates[i].skills[j].skillId);
					dos.writeByte(GameData.savedStates[i].skills[j].level);
					dos.writeByte(GameData.savedStates[i].skills[j].maxLevel);
					dos.writeByte(GameData.savedStates[i].skills[j].element);
					dos.writeByte(GameData.savedStates[i].skills[j].bonusOnHeal);
					dos.writeShort(GameData.savedStates[i].skills[j].flatBonus);
					dos.writeShort(GameData.savedStates[i].skills[j].swordBuff);
					dos.writeShort(GameData.savedStates[i].skills[j].iceBuff);
					dos.writeShort(GameData.savedStates[i].skills[j].maxMpBuff);
					dos.writeShort(GameData.savedStates[i].skills[j].maxHpBuff);
					dos.writeShort(GameData.savedStates[i].skills[j].stanceBuff);
					dos.writeShort(GameData.savedStates[i].skills[j].poisonBuff);
					dos.writeShort(GameData.savedStates[i].skills[j].elementBonus);
					dos.writeShort(GameData.savedStates[i].skills[j].swordCounter);
					dos.writeShort(GameData.savedStates[i].skills[j].iceCounter);
					dos.writeShort(GameData.savedStates[i].skills[j].maxMpCounter);
					dos.writeShort(GameData.savedStates[i].skills[j].maxHpCounter);
					dos.writeShort(GameData.savedStates[i].skills[j].stanceCounter);
					dos.writeShort(GameData.savedStates[i].skills[j].serpentCounter);
					dos.writeInt(GameData.savedStates[i].skills[j].fireDamage);
					dos.writeInt(GameData.savedStates[i].skills[j].spiritBoost);
					dos.writeInt(GameData.savedStates[i].skills[j].defenseBoost);
					dos.writeInt(GameData.savedStates[i].skills[j].lifeBoost);
					dos.writeByte(GameData.savedStates[i].skills[j].targetType);
				}
			}
			len = GameData.savedStates[i].equipment != null ? GameData.savedStates[i].equipment.length : 0;
			dos.writeShort(len);
			if(len > 0){
				for(int k=0;k<GameData.savedStates[i].equipment.length;k++){
					int id = GameData.savedStates[i].equipment[k] != null ? GameData.savedStates[i].equipment[k].typeId : 0;
					dos.writeShort(id);
					if(id > 0){
						dos.writeByte(GameData.savedStates[i].equipment[k].quality);
						dos.writeByte(GameData.savedStates[i].equipment[k].level);
						dos.writeByte(GameData.savedStates[i].equipment[k].craftCount);
						dos.writeShort(GameData.savedStates[i].equipment[k].attackValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].defenseValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].powerValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].maxHpValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].mpValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].strength);
						dos.writeShort(GameData.savedStates[i].equipment[k].agility);
						dos.writeShort(GameData.savedStates[i].equipment[k].intellect);
						dos.writeShort(GameData.savedStates[i].equipment[k].vitality);
						dos.writeShort(GameData.savedStates[i].equipment[k].maxHpExtra);
						dos.writeShort(GameData.savedStates[i].equipment[k].hitValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].evadeValue);
						dos.writeShort(GameData.savedStates[i].equipment[k].mpExtra);
						dos.writeShort(GameData.savedStates[i].equipment[k].fireRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].iceRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].windRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].poisonRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].stoneRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].darkRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].lightRes);
						dos.writeShort(GameData.savedStates[i].equipment[k].holyRes);
						dos.writeBoolean(GameData.savedStates[i].equipment[k].restricted);
					}
				}
			}
			// 当前队长的状态以实时数据为准
			if(GameData.savedStates[i].roleId==GameData.getLeader().id){
				GameData.savedStates[i].x = GameData.getLeader().x;
				GameData.savedStates[i].y = GameData.getLeader().y;
				GameData.savedStates[i].direction = GameData.getLeader().direction;
				GameData.savedStates[i].state = GameData.getLeader().state;
			}
			// The leader copy above changes savedStates in memory as well, so after saving, the
			// leader's saved entry already matches its live position and state.
			dos.writeShort(GameData.savedStates[i].x);
			dos.writeShort(GameData.savedStates[i].y);
			dos.writeByte(GameData.savedStates[i].direction);
			dos.writeByte(GameData.savedStates[i].state);
		}
		dos.writeShort(GameData.liveBackScene);
		dos.writeByte(GameData.liveBackPos);
		dos.writeUTF(GameData.roleNames[0]);
		dos.writeBoolean(GameData.dirty);
		// The returned body is appended after the header by saveSlot; the stream is in memory, so
		// its IOException can come only from the field writes above.
		return baos.toByteArray();
	}

	// 写入存档记录
	private static boolean writeRecord(String recordName, byte[] data) {
		RecordStore rs=null;
		try{
			// Opening, closing and deleting the store before reopening it gives an empty store, so
			// after addRecord it holds just this record and readers taking the first record get
			// the newest save.
			rs=RecordStore.openRecordStore(recordName, true);
			rs.closeRecordStore();
			RecordStore.deleteRecordStore(recordName);
			rs=RecordStore.openRecordStore(recordName, true);
		}catch(RecordStoreFullException e){e.printStackTrace();
		}catch(RecordStoreNotFoundException e){e.printStackTrace();
		}catch(RecordStoreException e){e.printStackTrace();
		}
		// If the open or delete block failed, rs may still be null or closed and addRecord throws;
		// that lands in the catch and the method returns false.
		try{
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();			
			return true;
		}catch(Exception e){e.printStackTrace();
		}finally{
			try{
				// On success the store is already closed, so this second close throws
				// RecordStoreNotOpenException, which is ignored on purpose.
				if(rs!=null)rs.closeRecordStore();
			}catch(RecordStoreNotOpenException nope){
			}catch(RecordStoreException e){e.printStackTrace();}
		}
		return false;
	}

	// 读取存档记录
	private static byte[] readRecord(String recordName) {
		RecordStore rs=null;
		try{
			byte[] data=null;
			// Opening with createIfNecessary false means a missing store throws
			// RecordStoreNotFoundException, which is caught silently and turns into a null result.
			rs=RecordStore.openRecordStore(recordName, false);
			if(rs!=null){
				RecordEnumeration re=rs.enumerateRecords(null, null, false);
				if(re.hasNextElement()) data=rs.getRecord(re.nextRecordId());
			}
			// A store that exists but holds no record leaves data null and falls through to return
			// null, the same as a missing store.
			if(data!=null) return data;
		}catch(RecordStoreFullException e){e.printStackTrace();
		}catch(RecordStoreNotFoundException e){
		}catch(RecordStoreException e){e.printStackTrace();
		}finally{
			try{
				if(rs!=null) rs.closeRecordStore();
			}catch(RecordStoreNotOpenException nope){
			}catch(RecordStoreException e){e.printStackTrace();}
		}return null;
	}

	// 保存商店进度
	public static void saveShopState() {
		// Shop progress goes to its own store, separate from the slots, so it is kept across slot
		// saves and loads; loadShopState must read the fields in this order.
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		try {
			dos.writeInt(ShopScreen.spentTotal);
			
			writeShortArray(dos, ShopScreen.luckLevels);
			writeShortArray(dos, ShopScreen.rateLevels);
			dos.writeBoolean(ShopScreen.unlockedFeatureA);
			dos.writeBoolean(ShopScreen.unlockedFeatureB);
			// upgradeCounts is written raw with no length prefix, so the reader has to supply an
			// array of the same length to read it back.
			dos.write(ShopScreen.upgradeCounts);
			dos.writeShort(BuyMoneyScreen.purchaseCount);
			dos.writeShort(ShopScreen.heavenBonusLevel);
			dos.writeBoolean(ShopScreen.extraSkillLevel);
			dos.writeBoolean(ShopScreen.unlockedFeatureC);
			dos.writeBoolean(GameData.musicOn);
			dos.writeBoolean(GameData.leaderActive);
			dos.writeBoolean(ShopScreen.unlockedFeatureD);
			dos.writeBoolean(ShopScreen.eternalLuck);
			dos.writeBoolean(ShopScreen.eternalRate);
			dos.writeByte(ShopScreen.attackDefenseFactor);
			
			writeShortArray(dos, RewardScreen.claimedRewards);
			dos.writeShort(ShopScreen.extraChances);
			dos.writeBoolean(ShopScreen.trainingUnlocked);
			dos.writeBoolean(ShopScreen.battleShopUpgraded);
			writeShortMatrix(dos, ShopScreen.bagItems);
			dos.writeBoolean(ShopScreen.resultReady);
			writeByteArray(dos, ShopScreen.ownedFlags);
			
			byte[] data=baos.toByteArray();
			// The result of writeRecord is ignored, so a failed shop save is only shown in the
			// printed stack traces.
			writeRecord(shopRecordName, data);
		}catch(Exception e){e.printStackTrace();}
	}

	// 读取商店进度
	public static void loadShopState() {
		// Defaults are set before reading, so with no shop record bagItems stays null and
		// ownedFlags keeps this three-entry default.
		ShopScreen.bagItems=null;
		ShopScreen.ownedFlags=new byte[]{1,0,0};
		
		// Without a record, only the two defaults above change; every other shop field keeps its
		// in-memory value.
		byte[] data=readRecord(shopRecordName);
		if(data!=null){
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(bais);
			try {
				ShopScreen.spentTotal=dis.readInt();
				ShopScreen.luckLevels=readShortArray(dis);
				ShopScreen.rateLevels=readShortArray(dis);
				ShopScreen.unlockedFeatureA=dis.readBoolean();
				ShopScreen.unlockedFeatureB=dis.readBoolean();
				// read fills the existing upgradeCounts array and may return fewer bytes than its
				// length without throwing, in which case the later fields come from the wrong
				// offsets.
				dis.read(ShopScreen.upgradeCounts);
				BuyMoneyScreen.purchaseCount=dis.readShort();
				ShopScreen.heavenBonusLevel=dis.readShort();
				ShopScreen.extraSkillLevel=dis.readBoolean();
				ShopScreen.unlockedFeatureC=dis.readBoolean();
				GameData.musicOn=dis.readBoolean();
				GameData.leaderActive=dis.readBoolean();
				ShopScreen.unlockedFeatureD=dis.readBoolean();
				ShopScreen.eternalLuck=dis.readBoolean();
				ShopScreen.eternalRate=dis.readBoolean();
				ShopScreen.attackDefenseFactor=dis.readByte();

				RewardScreen.claimedRewards=readShortArray(dis);
				ShopScreen.extraChances=dis.readShort();
				ShopScreen.trainingUnlocked=dis.readBoolean();
				ShopScreen.battleShopUpgraded=dis.readBoolean();
				ShopScreen.bagItems=readShortMatrix(dis);
				ShopScreen.resultReady=dis.readBoolean();
				// A zero length stored for ownedFlags reads back as null, replacing the default
				// set at the top of this method.
				ShopScreen.ownedFlags=readByteArray(dis);
			}catch(Exception e){e.printStackTrace();}
		}
	}

	// 写入字节数组
	private static void writeByteArray(DataOutputStream dos, byte[] array) throws IOException{
		// Arrays are written as a 16-bit length followed by the elements; null and empty both give
		// length 0, and the read helpers turn that back into null.
		if(array==null){
			dos.writeShort(0);
		}else{
			dos.writeShort(array.length);
			for(int i=0;i<array.length;i++){
				dos.writeByte(array[i]);
			}
		}
	}

	// 写入短数组
	private static void writeShortArray(DataOutputStream dos, short[] array) throws IOException{
		if(array==null){
			dos.writeShort(0);
		}else{
			dos.writeShort(array.length);
			for(int i=0;i<array.length;i++){
				dos.writeShort(array[i]);
			}
		}
	}

	// 写入整数数组
	private static void writeIntArray(DataOutputStream dos, int[] array) throws IOException{
		if(array==null){
			dos.writeShort(0);
		}else{
			dos.writeShort(array.length);
			for(int i=0;i<array.length;i++){
				dos.writeInt(array[i]);
			}
		}
	}

	// 写入短矩阵
	private static void writeShortMatrix(DataOutputStream dos, short[][] matrix) throws IOException {
		// Rows are written one by one through writeShortArray, so a null row and an empty row both
		// come back as null rows.
		if(matrix!=null){
			dos.writeShort(matrix.length);
			for(int i=0;i<matrix.length;i++){
				writeShortArray(dos, matrix[i]);
			}
		}else{dos.writeShort(0);}
	}

	// 读取字节数组
	private static byte[] readByteArray(DataInputStream dis) throws IOException{
		short len=dis.readShort();
		// The length is read as a signed short, so a stored length above 32767 appears negative;
		// 40000, for example, reads as -25536 and gives null, leaving its element bytes unread in
		// the stream.
		if(len<=0)return null;
		byte[] array=new byte[len];
		for(int i=0;i<array.length;i++){
			array[i]=dis.readByte();
		}
		return array;
	}

	// 读取短数组
	private static short[] readShortArray(DataInputStream dis) throws IOException{
		short len=dis.readShort();
		if(len<=0)return null;
		short[] array=new short[len];
		for(int i=0;i<array.length;i++){
			array[i]=dis.readShort();
		}
		return array;
	}

	// 读取整数数组
	private static int[] readIntArray(DataInputStream dis) throws IOException{
		short len=dis.readShort();
		if(len<=0)return null;
		int[] array=new int[len];
		for(int i=0;i<array.length;i++){
			array[i]=dis.readInt();
		}
		return array;
	}

	// 读取短矩阵
	private static short[][] readShortMatrix(DataInputStream dis) throws IOException{
		short[][] matrix=null;
		// A row count of 0 or less gives a null matrix, so an empty matrix saved on one side comes
		// back as null rather than a zero-row array.
		short len=dis.readShort();
		if(len>0){
			matrix=new short[len][];
			for(int i=0;i<matrix.length;i++){
				matrix[i]=readShortArray(dis);
			}
		}
		return matrix;
	}
}
