import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

 static byte state;

 static byte subState;

 private String mapPath;

 private String buildingPath;

 public short sceneId;

 public int sceneKind;

 public byte[] triggerIds;

 public byte zoneLevel;

 public boolean hasEntrance;

 private byte movieType;

 public String musicPath;

 public String bgMapPath;

 private String sceneName;

 private Image menuIcon;

 private AnimatedSprite menuAnimation;

 String[] menuItems;

 private int menuCursor;

 boolean fadingIn;

 static byte fadeLevel = 0;

 static byte fadeMax = 80;

 boolean dialogActive;

 InGameMenu miniGameView;

 Compound panelView;

 BattleScene fightScreen;

 RewardScreen giftView;

 ShopPanel shopView;

 UpgradeScreen skillView;

 private TipBanner tipBanner;

 static boolean bannerShown = false;

 boolean eventQueued;

 private byte fadeCounter;
 private byte[] eventData;

 boolean scriptLocked;

 PagedMenu dialogBox;

 AnimatedSprite emotionAnim;

 Role hoverRole;

 boolean hasHoverRole;

 boolean hasHitNpc;

 HitBox hitNpc;

 boolean hasHitTrigger;

 FrameSprite hitTrigger;

 short mapWidth;

 short mapHeight;

 short cameraX;

 short cameraY;

 byte offsetX;

 byte offsetY;

 TileMap spriteGroup;

 CellMap mapView;

 LoadingScreen loadingView;

 boolean shaking;

 private byte shakeOffset;

 boolean moveLocked;

 private boolean needsReload;

 static byte lastKey;

 boolean hasHitRole;

 ImageSprite hitBox;

 private boolean flashing;

 private byte flashTimer;

 private Role flashingRole;

 private Particles screenEffect;

 private boolean blinkOn;

 boolean showText;

 byte textTimer;

 String textContent;

 short[] pendingEvent;

 byte endingIndex;

 byte confirmChoice;

 private Image storyBackImage;

 private String storyText;

 private String[] storyLines;
 private byte scrollSpeed = 1;
 private int storyX;
 private int storyY;
 private boolean storyFinished;
 private String[] mapNames;
 private short[][] mapPositions;
 private short[][] mapNameIndices;
 private Image mapNameImage;
 boolean camScripted;
 byte camMode;
 Sprite focusSprite;
 short camTargetX;
 short camTargetY;
 boolean canMoveCamera = true;
 EffectLayer effectLayer;
 static ScriptRunner sceneScript;

 boolean showRestDone;

 static AnimatedSprite popupAnim;

 static byte popupState;

 static AnimatedSprite quickInfoAnim;

 boolean showMovie;
 private boolean showFog;

 AnimatedSprite[] sceneEffects;

 byte[] effectTimers;

 AnimatedSprite transitionAnim;

 short[] pendingCoords;

 private int blinkFrame;

 private int blinkTick;

 short[] scriptEvent;

 private int pointerX;
 private int pointerY;
 private int targetX;
 private int targetY;

	public final void reset() {
		sceneScript = null;
		release();
	}

	public final void startLoading() {
		GameScene.state = 1;
		loadingView = new LoadingScreen();
		loadingView.start();
	}

	public final void enterScene() {
		GameCanvas.instance.scene.fightScreen = null;
		ScreenTransition.createInstance();
		if (Main.self.newGameStarted && GameData.chapter > 0) {
			ChapterScene.show(
					GameData.chapter, false);
			GameData.chapter = 0;
			loadingView = null;
		} else {
			final GameScene scene = this;
			scene.moveLocked = true;
			if (Main.musicMaster != null && Main.musicMaster.source != null
					&& !Main.musicMaster.source.equals(scene.musicPath)) {
				Main.self.stopMusic();
			}
			scene.loadingView.progress = 8;

			if (Main.self.newGameStarted) {
				GameData.loadGameData();
				scene.sceneId = (byte)
						GameData.sceneIds[0];

				if (GameData.defaultAutoEvent > 0) {

					GameData.eventFlag =
							GameData.defaultAutoEvent;
					if (ScriptRunner.autoEvents == null) {
						ScriptRunner.loadAutoEvents("/bin/autoEvent.txt");
					}
					scene.sceneId =
							(short)
									ScriptRunner.autoEvents[GameData.eventFlag - 1].speeds[0];
					ScriptRunner.autoRunning = true;
					GameData.defaultAutoEvent =
							0;
				} else if (GameData.sceneIds.length >= 3) {
				for (int i = 2; i < GameData.sceneIds.length; i++) {
					scene.scriptEvent =

							ResourceUtil.appendShort(scene.scriptEvent,
											GameData.sceneIds[i]);
				}
				}
				Main.self.newGameStarted = false;
			} else {

				if (Main.self.soundOn) {
					GameData.switchTeam(Main.self.pauseState);
					Main.self.soundOn = false;
				}
			}
			final short sceneNo = scene.sceneId;
			final GameScene selfRef = scene;
			scene.mapPath = null;
			selfRef.buildingPath = null;
			final String sceneText = ResourceUtil.readText("/bin/scene.txt");
			final String[][] sceneTable =
					ResourceUtil.readStringMatrixBetween(sceneText, "data:",
							"dataEnd", null, "\t");
					final short[] sceneNums =
							WidgetUtil.columnValues(sceneTable,
									0);
					final short index =
							WidgetUtil.indexOfValue(sceneNums, sceneNo);
					final String[] sceneRow = sceneTable[index];
					selfRef.sceneName = sceneRow[1];
					selfRef.sceneKind = ResourceUtil.parseInt(sceneRow[2]);
					if (!sceneRow[3].equals("0")) {
						selfRef.mapPath = new StringBuffer().append("/map/").append(sceneRow[3]).toString();
					}
					selfRef.buildingPath = new StringBuffer().append("/building/").append(sceneRow[4]).append(".dat").toString();
					selfRef.hasEntrance = ResourceUtil.parseByte(sceneRow[5]) != 0;
					final byte[] triggers = ResourceUtil.parseBytes(sceneRow[6], ",");
					selfRef.movieType = triggers[GameData.randomRange(GameCanvas.random, 0, triggers.length - 1)];
					if (GameConfig.model.equals("E6") || GameConfig.model.equals("E680") || GameConfig.model.equals("E2")) {
						selfRef.movieType = 0;
					}
					GameScene selfRef2 = selfRef;
					selfRef.showMovie = false;
					GameInput.resetParticles();
					selfRef2.showFog = false;
					UiPainter.clearGlowBalls();
					RainEffect.stop();
					if (selfRef2.sceneId != 51) {
						if (selfRef2.movieType == 1) {
							RainEffect.start(100, 0, 0, GameCanvas.instance.getWidth(),
									GameCanvas.instance.getHeight());
						} else if (selfRef2.movieType == 2) {
							selfRef2.showMovie = true;
							GameInput.particleAnimPath = "/movie/shuye01.av";
						} else if (selfRef2.movieType == 3) {
							selfRef2.showMovie = true;
							GameInput.particleAnimPath = "/movie/huaban01.av";
						} else if (selfRef2.movieType == 4) {
							selfRef2.showFog = true;
						}
					}
					selfRef.musicPath = new StringBuffer().append("/music/").append(sceneRow[7]).append(".mid").toString();
					selfRef.bgMapPath = new StringBuffer().append("/bmap/").append(sceneRow[8]).append(".jpg").toString();
					selfRef.triggerIds = ResourceUtil.parseBytes(sceneRow[9], ",");
					selfRef.zoneLevel = ResourceUtil.parseByte(sceneRow[10]);
					scene.loadingView.progress = 20;
					scene.loadScene();
					scene.eventQueued = false;
					scene.blinkOn = false;
					scene.fightScreen = null;
		}

		Cleaner.collect();
	}

	private static void preloadSysAnimations() {
		if (GameCanvas.instance.scene.sceneId == 51
				&& (GameConfig.model.equals("N73") || GameConfig.model.equals("N7370")
						|| GameConfig.model.equals("N95") || GameConfig.model.equals("N5800") || GameConfig.model
						.equals("U5"))) {
			final AnimatedSprite anim = new AnimatedSprite();
			String path1 = "/av/sysAv/appear.av";
			anim.loadWithFlags(path1, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path1)).append("pics/").toString(), 1);
			String path2 = "/skill/ji.av";
			anim.loadWithFlags(path2, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path2)).append("pics/").toString(), 1);
			String path3 = "/skill/16.av";
			anim.loadWithFlags(path3, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path3)).append("pics/").toString(), 1);
			String path4 = "/skill/13.av";
			anim.loadWithFlags(path4, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path4)).append("pics/").toString(), 1);
			String path5 = "/skill/10.av";
			anim.loadWithFlags(path5, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path5)).append("pics/").toString(), 1);
			String path6 = "/skill/31.av";
			anim.loadWithFlags(path6, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path6)).append("pics/").toString(), 1);
			String path7 = "/pub/guangquan.av";
			anim.loadWithFlags(path7, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path7)).append("pics/").toString(), 1);
			String path8 = "/skill/25.av";
			anim.loadWithFlags(path8, new StringBuffer()
					.append(WidgetUtil.parentDirectory(path8)).append("pics/").toString(), 1);
		}
	}

	private void loadScene() {
		try {
			if (!needsReload) {
				release();
				UiPainter.stopOverlay();
				if (GameCanvas.instance.scene != null) {
					GameCanvas.instance.scene.fadingIn = false;
				}
				fadeLevel =
						0;
				camScripted =
						false;
				focusSprite =
						null;
				cameraX =
						0;
				cameraY =
						0;
			}
			if (emotionAnim == null) {
				emotionAnim = new AnimatedSprite();
				String emotionPath = "/av/public/emotion1.av";
				emotionAnim.loadWithFlags(emotionPath, new
						StringBuffer().append(WidgetUtil.parentDirectory(emotionPath)).append("pics/").toString(), 0
				);
				emotionAnim.visible = false;
			}
			loadingView.progress = 30;
			if (!needsReload) {

				if (mapPath !=
						null) {
					if (mapView != null) {
						mapView.reset();
						if (GameConfig.moreSleep) {
							GameCanvas.sleep(
									200, true);
						}
					} else {
						mapView =
								new CellMap();
					}
					mapView.load(mapPath);
					mapView.loadImages("/map/pics/", 0);
				}
				loadingView.progress = 40;
				if (mapView != null) {
					mapWidth = mapView.getMapWidth();
					mapHeight = mapView.getMapHeight();
				} else {
					mapWidth = (short) GameCanvas.instance.getWidth();
					mapHeight = (short) GameCanvas.instance.getHeight();
				}
				offsetX = 0;
				if (mapWidth < GameCanvas.instance.screenWidth) {
					offsetX =
							(byte)
									(GameCanvas.instance.screenWidth
											- mapWidth >> 1);
				}
				offsetY = 0;
				if (mapHeight < GameCanvas.instance.screenHeight) {
					offsetY =
							(byte)
									(GameCanvas.instance.screenHeight
											- mapHeight >> 1);
				}
				loadingView.progress = 60;

				spriteGroup =
						new TileMap();
				if (buildingPath
						!= null) {
					spriteGroup.loadMap(
									buildingPath, "/sprite/", "/sprite/pics/");
				}
				sceneScript =
						new ScriptRunner();
				sceneScript.loadEvents(
						new StringBuffer().append("/bin/s").append(sceneId).append("e.txt").toString(),
								GameData.state);
				sceneScript.loadLinkEvents(sceneId);
				final Role[] roles =
						loadRoles();

				for (int i = 0; roles != null
								&&
								i < roles.length; i++) {
					spriteGroup.addSprite(roles[i]);
				}
				loadingView.progress = 80;

				final ImageSprite[] boxes = loadTreasureBoxes();

				for (int i = 0; boxes != null
								&& i < boxes.length; i++) {
					spriteGroup.addSprite(boxes[i]);
				}
			} else {
				mapView.reloadImages();

				spriteGroup.restoreResources();

				ResourceCache.releaseByTag(0);
			}
			loadingView.progress = 90;

			updateRoleStates();

			if (!needsReload) {
				GameScene scene = this;

				if (scene.scriptEvent != null) {
					// scripted camera target: mode 0 = fixed point, mode 1 = follow a sprite
					byte mode;
					if ((mode = (byte) scene.scriptEvent[0]) == 0) {
						scene.camTargetX = scene.scriptEvent[1];
						scene.camTargetY = scene.scriptEvent[2];
						scene.camMode = 0;
					} else if (mode == 1) {
						scene.camMode = 1;
					}
					scene.camScripted = true;

					scene.scriptEvent =
							null;
				} else if (GameData.eventFlag > 0) {

					if (ScriptRunner.autoEvents == null) {
						ScriptRunner.loadAutoEvents("/bin/autoEvent.txt");
					}
					byte mode;
					if ((mode =
							ScriptRunner.autoEvents[GameData.eventFlag - 1].speeds[1]) == 0) {
						scene.camTargetX =
								(short)
										ScriptRunner.autoEvents[GameData.eventFlag - 1].speeds[2];
						scene.camTargetY =
								(short)
										ScriptRunner.autoEvents[GameData.eventFlag - 1].speeds[3];
						scene.camMode =
								0;
					} else if (mode == 1) {
						scene.camMode =
								1;
					}
					scene.camScripted =
							true;
				}
				final GameScene selfRef = this;
				if (GameData.getLeader() != null) {
					selfRef.cameraX =
							(short)
									(GameData.getLeader().x - GameCanvas.instance.getWidth() / 2);
					selfRef.cameraY =
							(short)
									(GameData.getLeader().y - GameCanvas.instance.getHeight() / 2);
				}
				if (selfRef.cameraX < 0) {
					selfRef.cameraX = 0;
				} else if (selfRef.cameraX > selfRef.mapWidth
						- GameCanvas.instance.getWidth()) {
					selfRef.cameraX =

							(short) (selfRef.mapWidth - GameCanvas.instance.getWidth());
					if (selfRef.cameraX < 0) {
						selfRef.cameraX = 0;
					}
				}
				if (selfRef.cameraY < 0) {
					selfRef.cameraY = 0;
				} else if (selfRef.cameraY > selfRef.mapHeight
						- GameCanvas.instance.getHeight()) {
					selfRef.cameraY =

							(short) (selfRef.mapHeight - GameCanvas.instance.getHeight());
					if (selfRef.cameraY < 0) {
						selfRef.cameraY = 0;
					}
				}
			}
			effectLayer = new EffectLayer();

			if (sceneName != null && !sceneName.equals("")) {
				tipBanner =

						TipBanner.create(sceneName, false, TipBanner.font, 1973790);
				bannerShown = true;
			}

			if (showRestDone) {
				tipBanner =

						TipBanner.create("休养完毕", false, TipBanner.font, 1973790);
				bannerShown = true;

				showRestDone = false;
			}
			moveLocked =
					false;
			lastKey =
					-1;
			if (GameConfig.moreSleep) {
				GameCanvas.sleep(200, true);
			}

			preloadSysAnimations();
			if (Main.musicMaster != null &&
					Main.musicMaster.source != null &&
					!Main.musicMaster.source.equals(musicPath) || Main.musicMaster == null) {
				Main.self.playMusic(musicPath, -1, GameConfig.musicVolume);
			}

			ScreenTransition.start(
					(byte) 0);
			needsReload =
					false;
			loadingView.progress = 100;
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
	}

	private Role[] loadRoles() {
		Role[] roles = null;

		Vector vector = collectRoleSprites(new Vector());

		String roleText;

		if ((roleText = ResourceUtil.readText(new StringBuffer().append("/bin/s").append(sceneId).append("r.txt").toString())) !=
				null) {
			short[] roleIds = ResourceUtil.getShortArrayValue(roleText, "roles");

			for (byte r = 0; roleIds != null && r < roleIds.length; r++) {
				String roleBody;
				byte groupCount =
						ResourceUtil.getByteValue(roleBody =
								ResourceUtil.extractSection(roleText,
										new StringBuffer().append("role").append(roleIds[r]).append(":")
												.toString(),
										new StringBuffer().append("role").append(roleIds[r])
												.append("End").toString()), "amount");

				byte[][] phases = null;
				short[][] positions = null;
				byte[] autoPlays = null;
				byte[] walks = null;
				short[][] ranges = null;

				for (byte g = 0; g < groupCount; g++) {
					String groupBody;
					byte[] groupPhase =
							ResourceUtil.getBytesValue(
									groupBody =
											ResourceUtil.extractSection(roleBody,
													new StringBuffer().append("group")
															.append(g + 1).append(":").toString(),
													new StringBuffer().append("group").append(g + 1)
															.append("End").toString()), "phase");

					short[] groupPos = ResourceUtil.getShortArrayValue(groupBody, "pos");

					byte groupAuto =
							ResourceUtil.getByteValue(groupBody, "autoPlay");
					byte groupWalk = ResourceUtil.getByteValue(groupBody, "walk");
					short[] groupRange =
							ResourceUtil.getShortArrayValue(groupBody, "range");
					phases =
							ResourceUtil.appendByteArray(phases, groupPhase);
					positions =
							ResourceUtil.appendShortArray(positions, groupPos);
					autoPlays =
							ResourceUtil.appendByte(autoPlays, groupAuto);
					walks =
							ResourceUtil.appendByte(walks, groupWalk);
					ranges =
							ResourceUtil.appendShortArray(ranges, groupRange);
				}

				if (phases != null) {
					for (byte g = 0; phases != null && g < phases.length; g++) {
						if (phases[g] == null || ResourceUtil.containsByte(phases[g], GameData.state)) {
							if (!ResourceUtil.containsShort(GameData.defeatedIds,
									roleIds[r])) {
								if (!ResourceUtil.containsByte(GameData.teamIds,
										roleIds[r])) {
									short id = roleIds[r];
									short px = positions[g][0];
									short py = positions[g][1];
									short pz = positions[g][2];
									byte autoPlay = autoPlays[g];
									byte walk = walks[g];
									short[] range = ranges[g];
									byte walkFlag = walk;
									byte autoFlag = autoPlay;
									short zz = pz;
									short yy = py;
									short xx = px;
									short idCopy = id;
									Vector vector1 = vector;

									short slot =
											GameData.findRoleSlot(idCopy);
									Role role;
									if (!GameData.rolePaths[slot].toLowerCase().endsWith(".png") &&
											!GameData.rolePaths[slot].toLowerCase().endsWith(".gf")) {
										AnimatedSprite anim;
										(anim = new AnimatedSprite())
												.loadWithFlags(GameData.rolePaths[slot], new StringBuffer().
														append(
														WidgetUtil.parentDirectory(GameData.rolePaths[slot]))
														.append("pics/")
														.toString(), 0);
										role = new Role(anim);
									} else {
										role = new Role(ResourceCache.getImage(GameData.rolePaths[slot]), GameData.rolePaths[slot]);
									}
									role.id = idCopy;
									role.kind = 1;
									role.spawnFlag = 2;
									role.title =
											GameData.roleNames[slot];
									role.setPosition(xx, yy);

									role.setDirection(zz);
									role.speed =
											1;
									role.pinned = false;

									role.autoPlay =
											autoFlag > 0;

									role.enabled =
											walkFlag > 0;
									if (role.enabled &&
											range !=
													null) {
										role.patrolArea =
												range;
									}

									vector1.addElement(role);
									vector = vector1;
								}
							}
						}
					}
				}
			}
		}
		if (vector.size() > 0) {
			roles = new Role[vector.size()];
			vector.copyInto(roles);
		}
		return roles;
	}

	private Vector collectRoleSprites(Vector vector) {
		if (ScriptRunner.autoRunning) {
			ScriptRunner.autoRunning = false;
			return vector;
		}
		if (!needsReload) {

			ShopItemData savedState;
			if ((savedState = GameData.findSavedState(GameData.getLeader().id)) != null &&
					GameData.paused) {

				GameData.getLeader().setPosition(savedState.minLevel, savedState.maxLevel);

				GameData.getLeader().setDirection(savedState.category);

				GameData.paused = false;
			} else if (GameData.sceneList != null) {

				GameData.getLeader().setPosition(GameData.sceneList[0], GameData.sceneList[1]);

				GameData.getLeader().setDirection(GameData.sceneList[2]);
			}

			for (int i = 0; i < GameData.members.length; i++) {

				vector.addElement(GameData.members[i]);
			}

			if (sceneId == 1) {

				GameData.getLeader().animation.loadWithFlags(GameData.smallBody,
						"/role/pics/", 0);
				GameData.getLeader().speed = 5;

				for (int i = 0; i < GameData.members.length; i++) {
					if (i != 0) {
						((Role) GameData.members[i]).visible = false;
					}
				}
			} else {

				GameData.getLeader()
						.animation
						.loadWithFlags(GameData.rolePaths[GameData.findRoleSlot(GameData.getLeader().id)], "/role/pics/", 0);
				GameData.getLeader().speed = 5;

				for (int i = 0; i < GameData.members.length; i++) {
					if (i != 0) {
						GameData.members[i]
								.animation
								.loadWithFlags(
										GameData.rolePaths[GameData.findRoleSlot(GameData.members[i].id)],
										"/role/pics/", 0);
						((Role) GameData.members[i]).visible = true;
					}
				}
			}
			if (hasEntrance && GameData.getLeader().state !=
					0) {
				if (GameData.getLeader().state ==
						1) {
					GameInput.toggleFlight(true);
				} else if (GameData.getLeader().state ==
						2) {
					GameInput.toggleSecondFlight(true);
				}
			} else {
				GameData.getLeader().setTarget(GameData.getLeader().x, GameData.getLeader().y,

						GameData.getLeader().direction);
			}
			if (GameConfig.model.equals("E398") || GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("N6230i")) {
				GameData.getLeader().speed++;
			}

			GameData.getLeader().recordTrail();

			GameData.refreshMemberSlots();
		} else {
			for (int i = 0; i < GameData.members.length; i++) {
				GameData.members[i]
						.animation
						.loadWithFlags(
								GameData.rolePaths[GameData.findRoleSlot(GameData.members[i].id)], "/role/pics/",
								0);
				vector.addElement(GameData.members[i]);
			}
		}

		if ((GameData.dirty && GameData.getLeader().paused) ||
				GameData.getLeader().paused) {
			if (GameData.getLeader().state ==
					0) {
				boolean z1;
				String flyBody;
				int flyIndex;
				if (GameCanvas.instance.scene.sceneId == 1) {
					z1 = true;
					flyBody = GameData.smallFlyBody1;
					flyIndex = 5;
				} else {
					z1 = false;
					flyBody = GameData.flyBody1;
					flyIndex = 6;
				}
				Role leader = GameData.getLeader();
				short[] pos = new short[] {
						leader.x, leader.y, (short) leader.direction
				};
				boolean[] flags = new boolean[] {
						z1, false
				};
				GameData.getLeader().startFlight(pos, flags, 0, flyBody, (byte) flyIndex);
			}
		}
		return vector;
	}

	private ImageSprite[] loadTreasureBoxes() {
		if (GameCanvas.instance.screenHeight <= 208 && !ResourceUtil.containsShort(GameData.treasureBox, sceneId)) {
			return null;
		}

		ImageSprite[] boxes = null;

		byte sceneState =
				GameData.state;

		if (DataInit.treasureBoxText == null) {
			DataInit.treasureBoxText = ResourceUtil.readText("/bin/treasureBox.txt");
		}

		String[][] boxTable;

		if ((boxTable =
				ResourceUtil.readStringMatrixBetween(DataInit.treasureBoxText,
						"box:", "end", null, "\t")) == null) {
			return null;

		}

		String[][] boxRows = null;

		for (int i = 0; i < boxTable.length; i++) {
			short boxScene =
					ResourceUtil.parseShort(boxTable[i][0]);

			byte[] boxStates =
					ResourceUtil.parseBytes(boxTable[i][12], ",");

			if (boxScene == sceneId && (boxStates.length == 1 &&
					boxStates[0] == 0 || ResourceUtil.containsByte(boxStates, sceneState))) {

				boxRows = ResourceUtil.appendStringArray(boxRows, boxTable[i]);
			}
		}

		if (boxRows == null) {
			return null;

		}

		Vector vector = new Vector();

		Image image =
				null;

		Image image1 =
				null;

		for (int i = 0; i < boxRows.length; i++) {
			short boxId =
					ResourceUtil.parseShort(boxRows[i][1]);

			byte boxType =
					ResourceUtil.parseByte(boxRows[i][2]);

			short[] boxPos =
					ResourceUtil.parseShorts(boxRows[i][3], ",");

			boolean z1 =
					ResourceUtil.parseByte(boxRows[i][4]) == 1;

			ResourceUtil.parseByte(boxRows[i][5]);

			short boxFlag =
					ResourceUtil.parseShort(boxRows[i][6]);

			byte[][] slot1 =
					null;

			if (!boxRows[i][7].equals("0")) {
				String[] parts =
						ResourceUtil.split(boxRows[i][7], ",");
				for (int k = 0; parts != null && k < parts.length; k++) {
					slot1 =
							ResourceUtil.appendByteArray(slot1, ResourceUtil.parseBytes(parts[k], "|"));

				}
			}
			byte[][] slot2 =
					null;

			if (!boxRows[i][8].equals("0")) {
				String[] parts = ResourceUtil.split(boxRows[i][8], ",");
				for (int k = 0; parts != null && k < parts.length; k++) {
					slot2 =
							ResourceUtil.appendByteArray(slot2, ResourceUtil.parseBytes(parts[k], "|"));

				}
			}
			byte[][] slot3 =
					null;

			if (!boxRows[i][11].equals("0")) {
				String[] parts =
						ResourceUtil.split(boxRows[i][11], ",");
				for (int k = 0; parts != null && k < parts.length; k++) {
					slot3 =
							ResourceUtil.appendByteArray(slot3, ResourceUtil.parseBytes(parts[k], "|"));

				}
			}
			ImageSprite box =
					null;

			if (z1) {
				if (boxType == 0) {
					if (ImageSprite.mode == 1) {
						AnimatedSprite anim = new AnimatedSprite();
						String boxPath = "/av/sysAv/box1.av";
						anim.load(boxPath, new StringBuffer().append(WidgetUtil.parentDirectory(boxPath)).append("pics/").toString());
						box = new ImageSprite(anim);
						box.imageType = 1;
					} else if (ImageSprite.mode == 0) {

						if (image == null) {

							image = ResourceCache.getImage("/av/sysAv/box1.img");
						}
						box = new ImageSprite(image);
						box.imageType = 0;
					}
				} else if (boxType == 1) {
					if (ImageSprite.mode == 1) {
						Object o1 = null;
						AnimatedSprite anim = new AnimatedSprite();

						String boxPath = "/av/sysAv/box2.av";
						anim.load(boxPath, new StringBuffer().append(WidgetUtil.parentDirectory(boxPath)).append("pics/").toString());
						box = new ImageSprite(anim);
						box.imageType = 1;
					} else if (ImageSprite.mode == 0) {
						if (image1 == null) {
							image1 = ResourceCache.getImage("/av/sysAv/box2.img");
						}
						box = new ImageSprite(image1);
						box.imageType = 0;
					}
				}
			} else {
				box = new ImageSprite(16, 16);
			}
			box.boxType = boxType;
			box.visible = z1;
			box.id = boxId;

			if (ResourceUtil.containsShort(GameData.unlockedIds, boxId)) {
				box.setFrame(1);
			} else {
				box.setFrame(0);
				box.money = boxFlag;
				box.items = slot1;
				box.equipment = slot2;
				box.stuff = slot3;
			}

			box.setPosition(boxPos[0], boxPos[1]);
			box.kind = 2;
			vector.addElement(box);
		}
		if (vector.size() > 0) {
			boxes = new ImageSprite[vector.size()];
			vector.copyInto(boxes);
		}
		return boxes;
	}

	public final void release() {
		GameScene scene = this;
		for (int i = 0; scene.spriteGroup != null && scene.spriteGroup.sprites != null && i < scene.spriteGroup.sprites.length; i++) {
			if (scene.spriteGroup.sprites[i] != null && scene.spriteGroup.sprites[i].kind == 1 && ((Role) scene.spriteGroup.sprites[i]).spawnFlag == 2) {

				((Role) scene.spriteGroup.sprites[i]).disengage();
			}
		}
		if (GameData.members != null && GameData.getLeader() != null) {

			GameData.getLeader().moving = false;
		}
		if (spriteGroup != null) {

			spriteGroup.releaseResources();
			if (spriteGroup.sprites != null) {
				spriteGroup.sprites = null;
			}
			spriteGroup = null;

			TileMap.current = null;
		}
		fightScreen = null;
		dialogBox = null;
		miniGameView = null;
		if (mapView != null) {

			mapView.reset();
			mapView = null;
		}
		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.clearAll();
		}

		Cleaner.collect();

		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
	}

	public final void onPause() {
		if (GameConfig.unloadBeforeBattle) {

			if (mapView != null) {
				mapView.unloadImages();
			}
			if (spriteGroup != null) {
				spriteGroup.releaseResources();
			}

			emotionAnim = null;
			needsReload = true;
			if (GameConfig.moreSleep) {
				GameCanvas.sleep(200, true);
			}
		}
	}

	void onResume() {
		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.releaseByTag(1);
		}

		Cleaner.collect();

		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
		if (GameConfig.unloadBeforeBattle) {
			startLoading();
			return;
		}
		if (Main.musicMaster != null && Main.musicMaster.source != null &&
				!Main.musicMaster.source.equals(musicPath) || Main.musicMaster == null) {
			Main.self.playMusic(musicPath, -1, GameConfig.musicVolume);
		}
		subState =
				0;
	}

	public final void paint(Graphics graphics) {
		if (GameScene.state == 2) {
			if (GameScene.subState == 0) {
				int stillX;
				GameScene scene = this;
				if (!GameConfig.scrollMapMode) {
					short targetXs = 0;
					short targetYs = 0;
					byte speedStep = GameData.getLeader().speed;
					if (scene.camScripted) {
						if (scene.camMode == 0) {
							targetXs = (short)
									(scene.camTargetX - GameCanvas.instance.getWidth() / 2);
							targetYs = (short)
									(scene.camTargetY - GameCanvas.instance.getHeight() / 2);
						} else if (scene.camMode == 1) {
							targetXs = (short)
									(scene.focusSprite.x - GameCanvas.instance.getWidth() / 2);
							targetYs = (short)
									(scene.focusSprite.y - GameCanvas.instance.getHeight() / 2);
						}
					} else {
						targetXs = (short)
								(GameData.getLeader().x - GameCanvas.instance.getWidth() / 2);
						targetYs = (short)
								(GameData.getLeader().y - GameCanvas.instance.getHeight() / 2);
					}
					if (targetXs < 0) {
						targetXs = 0;
					} else if (targetXs > scene.mapWidth - GameCanvas.instance.getWidth()) {
						targetXs = (short) (scene.mapWidth - GameCanvas.instance.getWidth());
						if (targetXs < 0) {
							targetXs = 0;
						}
					}
					if (targetYs < 0) {
						targetYs = 0;
					} else if (targetYs > scene.mapHeight - GameCanvas.instance.getHeight()) {
						targetYs = (short) (scene.mapHeight - GameCanvas.instance.getHeight());
						if (targetYs < 0) {
							targetYs = 0;
						}
					}
					stillX = 0;
					int stillY = 0;
					if (scene.cameraX < targetXs && scene.cameraX < scene.mapWidth - GameCanvas.instance.getWidth()) {
						scene.cameraX =
								(short)
										(scene.cameraX + speedStep);
						if (scene.cameraX > targetXs) {
							scene.cameraX =
									targetXs;
						}
					} else if (scene.cameraX > targetXs && scene.cameraX > 0) {
						scene.cameraX =
								(short)
										(scene.cameraX - speedStep);
						if (scene.cameraX < targetXs) {
							scene.cameraX =
									targetXs;
						}
					} else {
						stillX = 1;
					}
					if (scene.cameraY < targetYs && scene.cameraY < scene.mapHeight - GameCanvas.instance.getHeight()) {
						scene.cameraY =
								(short)
										(scene.cameraY + speedStep);
						if (scene.cameraY > targetYs) {
							scene.cameraY =
									targetYs;
						}
					} else if (scene.cameraY > targetYs && scene.cameraY > 0) {
						scene.cameraY =
								(short)
										(scene.cameraY - speedStep);
						if (scene.cameraY < targetYs) {
							scene.cameraY =
									targetYs;
						}
					} else {
						stillY = 1;
					}
					if (stillX != 0 && stillY != 0 && !scene.canMoveCamera) {

						scene.canMoveCamera = true;
						sceneScript.advance(0);
					}
				}
				int viewW = GameCanvas.instance.getWidth() <= scene.mapWidth ? GameCanvas.instance.getWidth() : (int) scene.mapWidth;
				int viewH = GameCanvas.instance.getHeight() <= scene.mapHeight ? GameCanvas.instance.getHeight() : (int) scene.mapHeight;
				if (scene.mapView != null) {
					scene.mapView.setViewport(scene.cameraX, scene.cameraY, viewW, viewH);
				}
				if (scene.spriteGroup != null) {
					scene.spriteGroup.setViewport(scene.cameraX, scene.cameraY, viewW, viewH);
				}
				if (scene.effectLayer != null) {
					EffectLayer layer = scene.effectLayer;
					short camX = scene.cameraX;
					short camY = scene.cameraY;
					GameCanvas.instance.getWidth();
					GameCanvas.instance.getHeight();
					layer.setPosition(camX, camY);
				}
				if (!GameCanvas.instance.isPaused() &&
						!bannerShown) {
					GameScene s1;
					GameScene s2;
					GameScene s3;
					GameScene s4;
					if ((sceneScript != null) &&
							(!sceneScript.running) &&
							(!eventQueued)) {
						s1 = this;
						if ((!sceneScript.busy) &&
								(GameScene.subState == 0)) {
							s1.hoverRole = null;
							s1.hasHoverRole = false;
							if ((GameData.getLeader() != null) && (!GameData.getLeader().active) && (!GameData.getLeader().paused)) {
								s1.hoverRole = s1.findCollidingRole(GameData.getLeader());

								if (s1.hoverRole != null) {
									s1.hasHoverRole = true;
								} else {
									s1.hasHoverRole = false;
								}
							}
						}

						s2 = this;
						if ((!sceneScript.busy) &&
								(GameScene.subState == 0) &&
								(GameData.getLeader() != null) &&
								(!GameData.getLeader().active)) {
							s2.hitBox =
									s2.findCollidingBox(GameData.getLeader());
							if (s2.hitBox != null) {
								s2.hasHitRole = true;
							} else {
								s2.hasHitRole = false;
							}
						}

						if (GameData.eventFlag > 0) {
							sceneScript.loadLinkEvents(GameData.eventFlag);

							GameData.eventFlag = 0;
						}

						sceneScript.matchEvent(GameData.getLeader().getRect(1));
						sceneScript.matchPending(GameData.getLeader().getRect(1));
						sceneScript.matchSelected(GameData.members[0].getRect(1));

						s3 = this;
						if ((!sceneScript.busy) &&
								(GameScene.subState == 0) &&
								(GameData.getLeader() != null) &&
								(!GameData.getLeader().active)) {
							s3.hitNpc =
									null;

							s3.hitNpc =
									s3.findNpcAt(GameData.getLeader().getMoveBounds());
							if (s3.hitNpc != null) {
								s3.hasHitNpc = true;
							} else {
								s3.hasHitNpc = false;
							}
						}

						s4 = this;
						if ((!sceneScript.busy) &&
								(GameScene.subState == 0) &&
								(GameData.getLeader() != null) &&
								(!GameData.getLeader().active)) {
							s4.hitTrigger =
									null;
							s4.hitTrigger =
									s4.findTriggerAt(GameData.getLeader().getMoveBounds());
							if (s4.hitTrigger != null) {
								s4.hasHitTrigger = true;
							} else {
								s4.hasHitTrigger = false;
							}
						}
					}
					if ((GameCanvas.instance.frameCount % 3 == 0) && (spriteGroup != null)) {

						TileMap mg = spriteGroup;
						for (int i = 0; (mg.slots != null) && (i < mg.slots.length); i++) {
							if (mg.slots[i] != null) {
								mg.slots[i].startAnimation();
							}
						}

						for (int i = 0; (spriteGroup.sprites != null) && (i < spriteGroup.sprites.length); i++) {
							if ((spriteGroup.sprites[i] != null) &&
									(spriteGroup.sprites[i].kind == 1) &&
									(((Role)
									spriteGroup.sprites[i]).imageType == 1) &&
									(((Role)
									spriteGroup.sprites[i]).autoPlay)) {
								((Role)
										spriteGroup.sprites[i]).paintPatrolArea(graphics);

								if (GameCanvas.instance.frameCount % GameData.animStep == 0) {
									((Role)
											spriteGroup.sprites[i]).nextFrame(true);
								}
							}
						}
					}
					GameScene s5 = this;

					for (int i = 0; (s5.spriteGroup != null) && (s5.spriteGroup.sprites != null) && (i < s5.spriteGroup.sprites.length); i++) {
						if ((s5.spriteGroup.sprites[i] != null) &&
								(s5.spriteGroup.sprites[i].kind == 1) &&
								(((Role)
								s5.spriteGroup.sprites[i]).moving)) {
							((Role)
									s5.spriteGroup.sprites[i]).stepTowardTarget();
						}
					}
					for (int i = 0; (s5.spriteGroup != null) && (s5.spriteGroup.overlays != null) && (i < s5.spriteGroup.overlays.length); i++) {
						if ((s5.spriteGroup.overlays[i] != null) &&
								(s5.spriteGroup.overlays[i].kind == 1) &&
								(((Role)
								s5.spriteGroup.overlays[i]).moving)) {
							((Role)
									s5.spriteGroup.overlays[i]).stepTowardTarget();
						}
					}
					GameScene s6 = this;
					if (GameCanvas.instance.frameCount % 3 == 0) {
						for (int i = 0; (s6.spriteGroup != null) && (s6.spriteGroup.sprites != null) &&
								(i < s6.spriteGroup.sprites.length); i++) {
							if ((s6.spriteGroup.sprites[i] != null) &&
									(s6.spriteGroup.sprites[i].kind == 1) &&
									(((Role)
									s6.spriteGroup.sprites[i]).playingAction)) {
								((Role)
										s6.spriteGroup.sprites[i]).stepAction();
							}
						}
					}
					s5 = this;
					if (spriteGroup != null) {
						Sprite[] sprite = s5.spriteGroup.sprites;
						for (int i = 0; (sprite != null) && (i < sprite.length); i++) {
							if ((sprite[i] != null) &&
									(sprite[i].kind == 1) &&
									(((Role)
									sprite[i]).spawnFlag == 2) &&
									(((Role)
									sprite[i]).engaged)) {
								((Role)
										sprite[i]).updatePatrol();
							}
						}
					}
					if (GameCanvas.instance.frameCount % 4 == 0) {
						sceneScript.update();
					}
					if (!GameData.loaded) {
						GameScene s8 = this;
						if ((!moveLocked) &&
								(!sceneScript.busy) &&
								(!s8.scriptLocked) &&
								(!GameCanvas.instance.isPaused()) &&
								(!s8.dialogActive) &&
								(!GameCanvas.instance.popupOpen)) {
							if (GameConfig.scrollMapMode) {
								if (GameCanvas.instance.scene.mapView.getMapWidth() >= GameCanvas.instance.screenWidth) {
									if (s8.cameraX > 0) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 2)) {
											s8.cameraX =
													(short)
															(s8.cameraX - GameConfig.scrollStep);
										}
									} else {
										s8.cameraX =
												0;
									}
								}
								if (GameCanvas.instance.scene.mapView.getMapWidth() >= GameCanvas.instance.screenWidth) {
									if (s8.cameraX < GameCanvas.instance.scene.mapView.getMapWidth() -
											GameCanvas.instance.screenWidth) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 5)) {
											s8.cameraX =
													(short)
															(s8.cameraX + GameConfig.scrollStep);
										}
									} else {
										s8.cameraX =
												(short)
														(GameCanvas.instance.scene.mapView.getMapWidth() -
														GameCanvas.instance.screenWidth);
									}
								}
								if (GameCanvas.instance.scene.mapView.getMapHeight() >= GameCanvas.instance.screenHeight) {
									if (s8.cameraY > 0) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 1)) {
											s8.cameraY =
													(short)
															(s8.cameraY - GameConfig.scrollStep);
										}
									} else {
										s8.cameraY =
												0;
									}
								}
								if (GameCanvas.instance.scene.mapView.getMapHeight() >= GameCanvas.instance.screenHeight) {
									if (s8.cameraY < GameCanvas.instance.scene.mapView.getMapHeight() -
											GameCanvas.instance.screenHeight) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 6)) {
											s8.cameraY =
													(short)
															(s8.cameraY + GameConfig.scrollStep);
										}
									} else {
										s8.cameraY =
												(short)
														(GameCanvas.instance.scene.mapView.getMapHeight() -
														GameCanvas.instance.screenHeight);
									}
								}
							} else if ((GameScene.state == 2) &&
									(!s8.camScripted) &&
									(s8.canMoveCamera) &&
									(GameScene.subState == 0)) {
								if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 2)) {
									GameData.getLeader().setDirection(2);
									GameData.getLeader().advance();
								} else if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 5)) {
									GameData.getLeader().setDirection(3);
									GameData.getLeader().advance();
								} else if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 1)) {
									GameData.getLeader().setDirection(1);
									GameData.getLeader().advance();
								} else if (ResourceUtil.containsInt(GameCanvas.instance.keyState, 6)) {
									GameData.getLeader().setDirection(0);
									GameData.getLeader().advance();
								} else {
									Role leader;
									if (!(leader = GameData.getLeader()).paused && !leader.moving) {
										for (int i = 0; (GameData.members != null) && (i < GameData.members.length); i++) {
											GameData.members[i].resetFrame(0);
										}
									} else if ((leader.paused) &&
											(GameCanvas.instance.frameCount % GameData.animStep == 0)) {
										GameData.getLeader().nextFrame(true);
									}
								}
							}
						}
					}
				}
			} else if (GameScene.subState == 3) {
				GameCanvas.instance.scene.fightScreen.updateDead();
			}

			if (GameCanvas.instance.frameCount %
					2 == 0) {
				GameScene s9 = this;
				if (s9.eventQueued) {

					GameCanvas.instance.keyState = null;

					s9.blinkOn = !s9.blinkOn;

					s9.fadeCounter = (byte)
							(s9.fadeCounter - 1);
					if (s9.fadeCounter <= 0) {

						s9.eventQueued = false;

						s9.blinkOn = false;

						s9.fightScreen = null;

						GameCanvas.instance.scene.onPause();
						if (!GameConfig.model.equals("N7610")) {
							ResourceCache.clearAll();
						}
						if (GameConfig.moreSleep) {
							GameCanvas.sleep(200, true);
						}

						s9.fightScreen = new BattleScene();

						s9.fightScreen.eventData = s9.eventData;

						BattleScene.heroes =
								GameData.getActiveMembers();
						if (s9.eventData != null) {
							if (BattleScene.battleMode == 0) {
								BattleScene.battleMode = 2;
							}
						} else {
							BattleScene.battleMode = 0;
						}
						if (s9.fightScreen.hasBattleData()) {
							GameScene.subState = 3;

							s9.fightScreen.start();

							Main.self.stopMusic();
						} else {
							s9.fightScreen = null;
						}
						s9.scriptLocked = false;
					}
				}
			}
			if (shaking) {
				if (GameCanvas.instance.frameCount %
						2 == 0) {
					shakeOffset = 4;
				} else {
					shakeOffset = 0;
				}
			} else {
				shakeOffset = 0;
			}

			if ((flashing) &&
					(GameCanvas.instance.frameCount % 2 == 0)) {

				flashTimer = (byte)
						(flashTimer - 1);
				if (flashTimer > 0) {
					flashingRole.visible = !flashingRole.visible;
				} else {
					flashingRole.visible = false;
					if (spriteGroup != null) {
						spriteGroup.removeSprite(flashingRole);
					}
					flashingRole = null;

					flashing = false;

					sceneScript.advance(0);
				}
			}
		}
		Graphics graphics1 = graphics;
		GameScene s1 = this;
		if (GameScene.state == 1) {
			if (s1.loadingView != null) {
				s1.loadingView.paint(graphics1);
			}
		} else if (GameScene.state == 2) {
			graphics1.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			if ((GameScene.subState == 0) || (GameScene.subState == 1)) {
				int frameStep = 1;
				if ((!s1.shaking) && (GameConfig.useTouchScreen)) {
					frameStep = 2;
				}
				if (GameCanvas.instance.frameCount % frameStep == 0) {

				UiPainter.fillScreen(graphics1, s1.sceneKind);

				short viewW = (short) GameCanvas.instance.getWidth();
				short viewH = (short) GameCanvas.instance.getHeight();
				if (s1.mapView != null) {
					viewW =
							(short)
									Math.min(GameCanvas.instance.getWidth(), s1.mapView.getMapWidth());

					viewH =
							(short)
									Math.min(GameCanvas.instance.getHeight(), s1.mapView.getMapHeight());
				}

				graphics1.setClip(s1.offsetX, s1.offsetY, viewW, viewH);
				Graphics graphics2 = graphics1;
				GameScene s2 = s1;
				graphics2.translate(s2.offsetX, s2.offsetY);
				if (s2.mapView != null) {
					s2.mapView.paintLayer(graphics2, 0, s2.shakeOffset);
				}
				if (s2.sceneId == 51) {
					Image bbg =
							ChapterScene.loadImage("/map/pics/bbg00.jpg");
					if (GameConfig.model.equals("E6") || GameConfig.model.equals("E680") || GameConfig.model.equals("E2")) {
						graphics2.drawImage(bbg, 0, 0, 20);
					} else {
						ChapterScene.drawWater(graphics2, bbg, 0, 1, 1);

					}
				} else {
					ChapterScene.resetWater();
				}
				Graphics graphics3 = graphics2;
				GameScene s3 = s2;
				if ((s2.sceneId == 1) &&
						(ScreenTransition.instance != null) &&
						(!ScreenTransition.instance.isActive())) {
					if (s3.mapPositions == null) {
						String s = ResourceUtil.readText("/bin/worldname.txt");

						s3.mapNameImage =

								ResourceCache.getImage("/gf/mapname.png");

						s3.mapNameIndices =
								ResourceUtil.readShortMatrix(s, "nameInBigMap:", "end", "=");

						s3.mapPositions =
								ResourceUtil.readShortMatrix(s, "posInBigMap:", "end", "=");

						s3.mapNames =
								ResourceUtil.readStringsBetween(s, "name:", "end", "=", ",");
					}

					graphics3.translate(-s3.cameraX, -s3.cameraY);
					for (int i = 0; (s3.mapPositions != null) && (i < s3.mapPositions.length); i++) {
						if (s3.mapNameImage != null) {

							ResourceUtil.drawFrames(graphics3, s3.mapNameImage, 12, 12, s3.mapNameIndices[i], s3.mapPositions[i][0], s3.mapPositions[i][1], 0, 36);
						} else {

							WidgetUtil.drawShadowedText(graphics3, s3.mapNames[i], s3.mapPositions[i][0], s3.mapPositions[i][1], 6995957, 1251882, 36);
						}
					}
					graphics3.translate(s3.cameraX, s3.cameraY);
				}
				if (s3.spriteGroup != null) {
					s3.spriteGroup.paintLayers(graphics3, 0, s3.shakeOffset);
				}
				if (s3.mapView != null) {
					s3.mapView.paintFromSplit(graphics3, 0, s3.shakeOffset);
				}
				if (s3.spriteGroup != null) {
					s3.spriteGroup.paintForeground(graphics3, 0, s3.shakeOffset);
				}
				graphics3.translate(-s3.cameraX, -s3.cameraY);
				if ((s3.emotionAnim != null) && (s3.dialogBox != null)) {
					short speakerId = s3.dialogBox.pageId;
					// the emotion bubble is hidden while an effect belongs to the speaker
					boolean found = false;
					for (int i = 0; (GameCanvas.instance.scene.effectLayer.sprites != null) && (i < GameCanvas.instance.scene.effectLayer.sprites.length); i++) {
						if (((TimedAnimation)
								GameCanvas.instance.scene.effectLayer.sprites[i]).owner.id == speakerId) {
							found = true;
							break;
						}
					}
					if (!found) {
						s3.emotionAnim.paint(graphics3);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							s3.emotionAnim.nextFrame(true);
						}
					}
				}
				graphics3.translate(s3.cameraX, s3.cameraY);
				if (s3.effectLayer != null) {
					s3.effectLayer.paint(graphics3, 0, 0);
				}
				graphics3.translate(-s3.cameraX, -s3.cameraY);
				Graphics graphics4 = graphics3;
				GameScene s4 = s3;
				int drawn = 0;
				for (int i = 0; (s4.sceneEffects != null) && (i < s4.sceneEffects.length); i++) {
					if (s4.sceneEffects[i] != null) {

						s4.sceneEffects[i].paint(graphics4);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							if (s4.sceneEffects[i].getFrameIndex() < s4.sceneEffects[i].getCurrentAnimFrameCount() - 1) {
								s4.sceneEffects[i].nextFrame(false);
							} else if (s4.effectTimers[i] <= 1) {

								s4.sceneEffects[i].visible = false;

								s4.sceneEffects[i] = null;

								sceneScript.advance(2);
							} else {
								s4.effectTimers[i] =

										((byte) (s4.effectTimers[i] - 1));
								s4.sceneEffects[i].setFrameIndex(0);
							}
						}
						drawn = 1;
					}
				}
				if ((s4.sceneEffects != null) && (drawn == 0)) {

					s4.effectTimers = null;

					s4.sceneEffects = null;
				}
				Graphics graphics5 = graphics4;
				GameScene s5 = s4;
				if (s4.transitionAnim != null) {

					s5.transitionAnim.paint(graphics5);
					if (GameCanvas.instance.frameCount % 2 == 0) {
						if (s5.transitionAnim.getFrameIndex() < s5.transitionAnim.getCurrentAnimFrameCount() - 1) {
							s5.transitionAnim.nextFrame(false);
						} else {
							s5.transitionAnim = null;
							if ((s5.pendingCoords != null) &&
									(s5.pendingCoords.length == 5)) {
								s5.spawnRole(s5.pendingCoords[0], s5.pendingCoords[1], s5.pendingCoords[2], s5.pendingCoords[3], s5.pendingCoords[4]);

								s5.pendingCoords = null;
							}
							sceneScript.advance(0);
						}
					}
				}
				Graphics graphics6 = graphics5;
				GameScene s6 = s5;
				if (s5.screenEffect != null) {
					Particles effect = s6.screenEffect;

					Graphics graphics7 = graphics6;
					Particles lp = effect;
					if (effect.active) {
						int clipX = graphics7.getClipX();
						int clipY = graphics7.getClipY();
						int clipWidth = graphics7.getClipWidth();
						int clipHeight = graphics7.getClipHeight();
						for (short col = 0; col < lp.columnCount; col = (short) (col + 1)) {
							if (lp.columnActive[col]) {
								int cx = 0;
								int cy = lp.columnX[col];
								if (lp.followCamera) {
									cx = GameCanvas.instance.scene.cameraX - GameCanvas.instance.scene.offsetX;
									cy =
											GameCanvas.instance.scene.cameraY -
											GameCanvas.instance.scene.offsetY + lp.columnX[col];
								}

								graphics7.setClip(
										cx, cy,
										GameCanvas.instance.getWidth(), lp.columnStep);
								if (lp.sprite != null) {
									if (lp.columnSpeed[col] == 0) {
										lp.sprite.setPosition(lp.startX - lp.offset, lp.startY);

										lp.sprite.paint(graphics7);

									} else if (lp.columnSpeed[col] == 1) {
										lp.sprite.setPosition(lp.startX + lp.offset, lp.startY);

										lp.sprite.paint(graphics7);
									}
								} else if (lp.columnSpeed[col] == 0) {
									graphics7.drawImage(lp.image, lp.startX - lp.offset, lp.startY, 33);
								} else if (lp.columnSpeed[col] == 1) {
									graphics7.drawImage(lp.image, lp.startX + lp.offset, lp.startY, 33);
								}
							}
							if ((lp.columnActive[col]) &&
									(GameData.randomRange(GameCanvas.random, 0, 100) < 16)) {
								lp.columnActive[col] = false;
							}
						}

						graphics7.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					Particles effect2;
					short effW;
					if ((effect2 = s6.screenEffect).sprite != null) {
						short[] bounds =
								effect2.sprite.getBounds();

						effW = bounds[2];
					} else {
						effW = (short) effect2.image.getWidth();
					}
					short limit;
					if (effect2.selectedIndex < 0) {

						effect2.offset++;
						limit = (short)
								(effW / 2);
					} else {

						effect2.offset += effect2.spacing;
						limit = (short)
								(effW / 5);
					}
					if (effect2.offset >= limit) {
						effect2.active = false;
					}
					if (!s6.screenEffect.active) {

						s6.screenEffect = null;

						sceneScript.advance(0);
					}
				}

				graphics6.translate(s6.cameraX, s6.cameraY);
				if (s6.spriteGroup != null) {
					s6.spriteGroup.paintOverlays(graphics6, 0, 0);
				}
				s6.paintBackground(graphics6);
				s6.paintDebug(graphics6);
				graphics6.translate(-s6.offsetX, -s6.offsetY);
				Graphics graphics7 = graphics6;
				GameScene s7 = s6;
				if (GameConfig.scrollMapMode) {
					int hintColor = 0;
					if (s7.blinkFrame == 0) {
						hintColor = 16356926;
					} else {
						hintColor = 0;
					}
					if (s7.blinkTick < 10) {
						s7.blinkTick++;
					} else {

						s7.blinkTick =

								0;
						s7.blinkFrame++;
						if (s7.blinkFrame >= 2) {
							s7.blinkFrame =
									0;
						}
					}
					int clipX = graphics7.getClipX();
					int clipY = graphics7.getClipY();
					int clipWidth = graphics7.getClipWidth();
					int clipHeight = graphics7.getClipHeight();
					graphics7.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
					WidgetUtil.drawShadowedText(graphics7, "查看地图中", GameCanvas.instance.screenWidth / 2, 10, 11867911, hintColor, 17);

					graphics7.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				if (s7.isIdle(0)) {
					int clipX = graphics7.getClipX();
					int clipY = graphics7.getClipY();
					int clipWidth = graphics7.getClipWidth();
					int clipHeight = graphics7.getClipHeight();
					graphics7.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					if (s7.menuIcon == null) {
						s7.menuIcon = ResourceCache.loadImage("/gf/menuIcon.png", 0);
					}
					if (GameConfig.model.equals("E2") || GameConfig.model.equals("V8")) {
						graphics7.drawImage(s7.menuIcon, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight - 4, 40);
					} else {
						graphics7.drawImage(s7.menuIcon, 0, GameCanvas.instance.screenHeight - 4, 36);
					}
					if (s7.menuAnimation == null) {
						s7.menuAnimation =
								new AnimatedSprite();
						String smsPath = "/av/public/smsav.av";
						s7.menuAnimation.loadWithFlags(smsPath,
								new StringBuffer().append(WidgetUtil.parentDirectory(smsPath)).append("pics/").toString(), 2
						);
						if (GameConfig.model.equals("E2") || GameConfig.model.equals("V8")) {
							s7.menuAnimation.setPosition(13, GameCanvas.instance.screenHeight - 13);
						} else {
							s7.menuAnimation.setPosition(GameCanvas.instance.screenWidth - 13, GameCanvas.instance.screenHeight - 13);
						}
					} else {
						s7.menuAnimation.paint(graphics7);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							s7.menuAnimation.nextFrame(true);
						}
					}
					graphics7.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				int clipX = graphics7.getClipX();
				int clipY = graphics7.getClipY();
				int clipWidth = graphics7.getClipWidth();
				int clipHeight = graphics7.getClipHeight();
				graphics7.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				graphics7.setColor(16711680);
				String titleText = s7.sceneName;
				if (GameConfig.allowDebug) {
					titleText =
							new StringBuffer().append(titleText).append("(").append(s7.sceneId).append(")").toString();
				}
				ResourceUtil.drawOutlinedString(graphics7, titleText, 5, 6, 16646042, 7739658, 20);
				if ((s7.hasHoverRole) &&
						(s7.hoverRole != null) &&
						(Role.findById(GameData.members, s7.hoverRole.id) == null)) {
					ResourceUtil.drawOutlinedString(graphics7, s7.hoverRole.title, GameCanvas.instance.getWidth() - 4, 6, 12646647, 799831, 24);
				}
				graphics7.setClip(clipX, clipY, clipWidth, clipHeight);
				UiPainter.drawOverlay(graphics1);
				graphics1.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				if (GameScene.subState == 0) {
					if (s1.isIdle(0)) {
						if (quickInfoAnim == null) {

							quickInfoAnim = new AnimatedSprite();
							String quickPath = "av/sysAv/quickInfo.av";
							quickInfoAnim.loadWithFlags(quickPath, new StringBuffer().append(WidgetUtil.parentDirectory(quickPath)).append("pics/").toString(), 0
							);
							quickInfoAnim.setPosition(GameCanvas.instance.getWidth() / 2, GameCanvas.instance.screenHeight);
						}
						quickInfoAnim.paint(graphics1);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							quickInfoAnim.nextFrame(true);
						}
					}
				} else if (GameScene.subState == 1) {
					quickInfoAnim = null;
					if (popupAnim != null) {
						popupAnim.paint(graphics1);
						if (GameScene.popupAnim.getAnimIndex() == 0) {
							if (GameScene.popupAnim.getFrameIndex() == GameScene.popupAnim.getCurrentAnimFrameCount() - 1) {
								GameScene.popupState = 1;
								GameScene.popupAnim.setAnimIndex(GameScene.popupState);
								GameScene.popupAnim.setFrameIndex(0);
							} else {
								GameScene.popupAnim.nextFrame(false);
							}
						} else {
							GameScene.popupAnim.nextFrame(true);
						}
					}

					if (GameConfig.alwaysWalkBattle) {

						GameCanvas.drawLeftSoftKey(graphics1);

						GameCanvas.drawRightSoftKey(graphics1);
					}
				}
				if (ScrollingText.running) {
					ScrollingText.draw(graphics1);
				}
				if (s1.fightScreen == null) {

					boolean fade = s1.fadingIn;
					Graphics graphics8 = graphics1;
					if (fade && fadeLevel < fadeMax &&
							(fadeLevel = (byte) (fadeLevel + 4)) >= fadeMax && sceneScript != null) {
						sceneScript.advance(0);
					}
					if (!fade && fadeLevel > 0 && (fadeLevel = (byte) (fadeLevel - 4)) <= 0 && sceneScript != null) {
						sceneScript.advance(0);
					}
					if (fadeLevel > 0) {
						UiPainter.fillColorRect(graphics8, 0, 0, GameCanvas.instance.getWidth(), fadeLevel, 0);
						UiPainter.fillColorRect(graphics8, 0, GameCanvas.instance.getHeight() - fadeLevel, GameCanvas.instance.getWidth(), fadeLevel, 0);
					}
				}

				if ((s1.dialogActive) && (s1.dialogBox != null)) {
					s1.dialogBox.paint(graphics1);
				}
				}
			}

			else if (GameScene.subState == 2) {
				s1.miniGameView.paint(graphics1);
			}

			else if (GameScene.subState == 3) {
				if (s1.fightScreen != null) {
					s1.fightScreen.paint(graphics1);
				}
			}

			else if (GameScene.subState == 6) {
				InGameMenu.drawFooter(graphics1, GameCanvas.footerHeight, true);

				ResourceUtil.drawImageTile(graphics1, ResourceCache.loadImage("/gf/smsTopic.png", 0), 89, 18, 0, GameCanvas.instance.screenWidth >> 1, 6, 17, 0);

				short menuY = (short)
						((GameCanvas.instance.screenHeight - (s1.menuItems.length + 1) * WidgetUtil.rowHeight - (s1.menuItems.length - 1) * 10 - 3) / 2 +
						WidgetUtil.rowHeight + 5);

				for (int i = 0; i < s1.menuItems.length; i++) {
					if (i == s1.menuCursor) {
						ResourceUtil.drawOutlinedString(graphics1, s1.menuItems[i], GameCanvas.instance.screenWidth >> 1, menuY + (WidgetUtil.rowHeight + 10) * i, 15986462, 16738816, 17);
					} else {

						graphics1.setColor(5374207);
						graphics1.drawString(s1.menuItems[i], GameCanvas.instance.screenWidth >> 1, menuY + (WidgetUtil.rowHeight + 10) * i, 17);
					}
				}

				String hint = " ";
				if (DataInit.hintLines != null) {
					hint = DataInit.hintLines[0];
				}
				short hintW = (short)
						(GameCanvas.instance.getWidth() - 6);
				short hintH = (short)
						(WidgetUtil.rowHeight << 1);

				WidgetUtil.drawScrollingText(graphics1, hint, 1973790, 19, (short) (GameCanvas.instance.getHeight() - hintH - 3), hintW - 32, hintH, 10, 1, false);

				GameCanvas.drawLeftSoftKey(graphics1);

				GameCanvas.drawRightSoftKey(graphics1);
			} else if (GameScene.subState == 7) {

				if (ShopScreen.instance != null) {

					ShopScreen.instance.paint(graphics1);
				}
			} else if (GameScene.subState == 8) {
				if (s1.giftView != null) {
					RewardScreen giftRef = s1.giftView;

					Graphics graphics2 = graphics1;
					RewardScreen gift = giftRef;
					if (giftRef.state == 0) {
						InGameMenu.drawFooter(graphics2, GameCanvas.footerHeight, true);
					} else {
						UiPainter.drawTiledBackground(graphics2, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, (byte) 0);
					}

					if (gift.state == 0) {
						ResourceUtil.drawImageTile(graphics2, ResourceCache.loadImage("/gf/smsTopic.png", 0), 89, 18, 3, GameCanvas.instance.screenWidth >> 1, 6, 17, 0);

						gift.menu.paint(graphics2, (byte) 0, true);

						String costText = new StringBuffer().append("当前消费").append(ShopScreen.spentTotal).append("元").toString();
						short costW = (short)
								(GameCanvas.instance.getWidth() - 6);
						short costH = (short)
								(WidgetUtil.rowHeight << 1);
						WidgetUtil.drawScrollingText(graphics2, costText, 1973790, 19, (short) (GameCanvas.instance.getHeight() - costH - 3), costW - 32, costH, 10, 1, false);
					} else if (gift.state == 1) {
						graphics2.setColor(255);
						graphics2.drawString(gift.menuItems[gift.selectedIndex][0], GameCanvas.instance.screenWidth / 2, 7, 17);

						RichText.drawPage(graphics2, gift.infoPanel, gift.left, gift.menuHeight, gift.width, gift.menuY, gift.scrollOffset, gift.visibleRows, false);
					}
					RewardScreen giftCheck = gift;
					if ((gift.dialogOpen) && (giftCheck.dialog != null)) {
						giftCheck.dialog.paint(graphics2);
					}
					GameCanvas.drawLeftSoftKey(graphics2);

					GameCanvas.drawRightSoftKey(graphics2);
				}
			} else if (GameScene.subState == 4) {
				if (s1.shopView != null) {

					s1.shopView.drawShop(graphics1);
				}
			} else if (GameScene.subState == 5) {
				if (s1.skillView != null) {

					s1.skillView.draw(graphics1);
				}
			} else if (GameScene.subState == 9) {
				if (s1.panelView != null) {

					s1.panelView.paint(graphics1);
				}
			} else if (GameScene.subState == 10) {
				if (ShopMenu.instance != null) {
					ShopMenu shopA = ShopMenu.instance;
					Graphics graphics2 = graphics1;

					ShopMenu shop = shopA;
					if (ShopMenu.state == 0 || ShopMenu.state == 1) {
						InGameMenu.drawFooter(graphics2, GameCanvas.footerHeight, true);
					} else {

						UiPainter.drawTiledBackground(graphics2, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, (byte) 0);
					}

					if (ShopMenu.state == 0 || ShopMenu.state == 1) {
						ResourceUtil.drawImageTile(graphics2, ResourceCache.loadImage("/gf/smsTopic.png", 0), 89, 18, 2, GameCanvas.instance.screenWidth >> 1, 6, 17, 0);

						shop.menu.paint(graphics2, true);
					} else if (ShopMenu.state ==
							2) {
						graphics2.setColor(255);
						graphics2.drawString("购买确认", GameCanvas.instance.screenWidth / 2, 6, 17);

						if (shop.messageBox !=
								null) {
							RichText.drawPage(graphics2, shop.messageBox, shop.padding,
									shop.menuTop, shop.menuWidth, shop.menuHeight, shop.scrollIndex, shop.visibleRows, false);
						}
					} else if (ShopMenu.state ==
							3) {
						graphics2.setColor(255);
						graphics2.drawString("购买成功", GameCanvas.instance.screenWidth / 2, 6, 17);

						if (shop.messageBox !=
								null) {
							RichText.drawPage(graphics2, shop.messageBox, shop.padding,
									shop.menuTop, shop.menuWidth, shop.menuHeight, shop.scrollIndex, shop.visibleRows, false);
						}
					}

					shop.paint(graphics2);
				}
			} else if (GameScene.subState == 11) {
				if (BuyMoneyScreen.instance != null) {

					BuyMoneyScreen.instance.paint(graphics1);
				}
			}

			graphics1.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

			if (GameData.loaded) {

				s1.paintStory(graphics1);
			}
			if (ScreenTransition.instance != null) {

				ScreenTransition.instance.paint(graphics1);
			}
			if (ScreenTransition.instance != null &&
					!ScreenTransition.instance.isActive() && s1.tipBanner != null) {
				s1.tipBanner.paint(graphics1);
			}
			s1.paintSubtitle(graphics1);
			if (s1.blinkOn) {
				UiPainter.fillScreen(graphics1, 16777215);
			}
		} else if (GameScene.state == 3) {

			graphics1.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			UiPainter.fillScreen(graphics1, 0);
			s1.paintStory(graphics1);
		} else if (GameScene.state == 4) {
			if (ChapterScene.instance != null) {

				ChapterScene.instance.paint(graphics1);
			}
			if (ScreenTransition.instance != null) {

				ScreenTransition.instance.paint(graphics1);
			}
		}
		if (effectLayer != null) {

			effectLayer.tick();
		}
	}

	private boolean isIdle(int i) {
		int busyFlag = !GameCanvas.instance.popupOpen && !dialogActive && !sceneScript.busy ? 0 : 1;
		int transFlag = ScreenTransition.instance != null && ScreenTransition.instance.isActive() || GameCanvas.instance.isPaused() ? 1 : 0;
		int subFlag = GameScene.subState == 1 ? 1 : 0;
		if (GameConfig.unloadBeforeBattle) {
			subFlag = 0;
		}
		if ((busyFlag == 0) && (transFlag == 0) && (subFlag == 0)) {
			return true;
		}
		return false;
	}

	public final void paintBackground(Graphics graphics) {
		graphics.translate(-cameraX, -cameraY);
		if (showMovie) {

			GameInput.drawParticles(graphics,

					cameraX - 40, cameraY - 30,

					GameCanvas.instance.getWidth() + 80, GameCanvas.instance.getHeight() + 60, true);
		} else {

			GameInput.resetParticles();
		}
		if (showFog) {

			UiPainter.updateGlowBalls(graphics, cameraX - 40, cameraY - 30, GameCanvas.instance.getWidth() + 80, GameCanvas.instance.getHeight() + 60, 200, 1, GameData.randomRange(GameCanvas.random, 0, 3)

			);
		} else {

			UiPainter.clearGlowBalls();
		}
		graphics.translate(cameraX, cameraY);

		RainEffect.draw(graphics);
	}

	private void paintDebug(Graphics graphics) {
		try {
			if (GameConfig.debug) {
				graphics.translate(-cameraX, -cameraY);
				if (mapView != null) {
					mapView.paintRects(graphics);
				}

				if (spriteGroup != null) {

					spriteGroup.paint(graphics);
				}

				GameScene scene = this;
				if (scene.spriteGroup != null) {
					Sprite[] sprites = scene.spriteGroup.sprites;
					for (int i = 0; (sprites != null) &&
							(i < sprites.length); i++) {
						if ((sprites[i] != null) &&
								(sprites[i].kind == 1) &&
								(((Role)
								sprites[i]).spawnFlag == 2)) {
							((Role)
									sprites[i]).paintPatrolArea(graphics);
						}
					}
				}
				if (sceneScript != null) {

					sceneScript.draw(graphics);
				}
				graphics.translate(cameraX, cameraY);
			}
			if (GameConfig.debug) {
				graphics.setColor(16777215);
				int left = pointerX < targetX ? pointerX : targetX;
				int top = pointerY < targetY ? pointerY : targetY;
				int right = targetX > pointerX ? targetX : pointerX;
				int bottom = targetY > pointerY ? targetY : pointerY;

				graphics.translate(-cameraX, -cameraY);

				graphics.drawRect(left, top, right - left, bottom - top);
				graphics.setColor(0);
				graphics.drawString(
						new StringBuffer().append("(").append(left).append(",").append(top).append(",").
						append(right - left).append(",").append(bottom - top).append(")").toString(),
						left + 1, bottom + 1, 20);

				graphics.setColor(16777215);
				graphics.drawString(
						new StringBuffer().append("(").append(left).append(",").append(top).append(",").
						append(right - left).append(",").append(bottom - top).append(")").toString(),
						left, bottom, 20);

				graphics.translate(cameraX, cameraY);
			}
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
	}

	protected final void keyPressed(int key) {
		if (!moveLocked &&
				!scriptLocked && !GameCanvas.instance.isPaused() && !bannerShown) {
			int[] blocked =
					new int[] {
					48, 49, 51, 55, 57
			};
			if (sceneId == 51 && GameScene.subState == 0 && ResourceUtil.containsInt(blocked, key)) {
				return;
			}
			if (GameData.loaded) {
				if (storyFinished) {
					GameData.loaded = false;
					storyFinished = false;
					GameCanvas.phase = 0;
					GameScene.state = 0;
					GameData.resetState();

					DataInit.clearCache();

					Main.self.showCover();
				}
				return;
			}
			if (GameScene.state == 2) {
				if (GameScene.subState == 2) {
					miniGameView.handleKey(key);
					return;
				}
				if (GameScene.subState == 3) {
					BattleController.handleKey(key);
					return;
				}
				if (GameScene.subState == 6) {
					if (key == 8 ||
							key == KeyCodes.leftSoftKey) {
						if (!GameConfig.model.equals("N7610")) {
							ResourceCache.clearAll();
						}
						Cleaner.collect();
						if (GameConfig.moreSleep) {
							GameCanvas.sleep(200, true);
						}

						if (menuItems[menuCursor].equals("超值服务")) {
							ShopScreen.open(-1);
						} else if (menuItems[menuCursor].equals("随身商店")) {

							ShopMenu.instance = new ShopMenu();

							ShopMenu.instance.open();
						} else if (menuItems[menuCursor].equals("领取礼品")) {

							giftView = new RewardScreen();

							giftView.loadConfig();

							GameScene.subState = 8;
						}

						menuCursor =
								0;
						return;
					}
					if (key == 1) {

						menuCursor -= 1;
						if (menuCursor < 0) {

							menuCursor = menuItems.length - 1;
							return;
						}
					} else if (key == 6) {

						menuCursor += 1;
						if (menuCursor > menuItems.length - 1) {

							menuCursor = 0;
							return;
						}
					} else if (key ==
							KeyCodes.rightSoftKey) {

						menuItems = null;

						GameData.clearScroll();

						DataInit.hintLines = null;
						GameCanvas.instance.scene.updateRoleStates();
						GameCanvas.instance.scene.onResume();
						return;
					}
				} else {
					if (GameScene.subState == 7) {
						ShopScreen.instance.handleKey(key);
						return;
					}
					if (GameScene.subState == 8) {
						if (giftView !=
								null) {
							giftView.handleKey(key);
							return;
						}
					} else {
						if (GameScene.subState == 4) {
							shopView.handleKey(key);
							return;
						}
						if (GameScene.subState == 5) {
							skillView.onKey(key);
							return;
						}
						if (GameScene.subState == 9) {
							if (panelView !=
									null) {
								panelView.handleKey(key);
								return;
							}
						} else if (GameScene.subState == 10) {
							if (ShopMenu.instance != null) {
								ShopMenu.instance.handleKey(key);
								return;
							}
						} else {
							if (GameScene.subState != 11) {
								GameInput.handleKey(key);
								return;
							}
							if (BuyMoneyScreen.instance != null) {
								BuyMoneyScreen.instance.handleKey(key);
							}
						}
					}
				}
			} else if (GameScene.state == 3) {
				if (!storyFinished) {
					scrollSpeed =
							5;
					return;
				}
				if (confirmChoice == 1) {
					GameCanvas.phase = 0;

					storyBackImage = null;

					GameScene.state = 0;
					GameData.resetState();

					DataInit.clearCache();

					Main.self.showCover();
					return;
				}
				if (confirmChoice == 2) {
					GameCanvas.phase = 5;
					GameScene.state = 2;
					GameScene.subState =
							0;

					storyBackImage = null;

					storyLines =
							null;
					return;
				}
			} else if (GameScene.state == 4) {
				if (ChapterScene.instance != null) {
					ChapterScene.instance.handleKey(key);
				}
			}
		}
	}

	public final void pointerPressed(int px, int py) {
		if (GameScene.state == 2) {
			if (GameScene.subState == 2) {
				InGameMenu miniGame = miniGameView;
				int row = py;
				int col = px;
				InGameMenu lq = miniGame;
				if (ResourceUtil.collidesWith(new short[] {
						(short) col, (short) row, 0, 0
				}, GameCanvas.leftSoftArea)) {
					lq.handleKey(KeyCodes.leftSoftKey);
				} else if (ResourceUtil.collidesWith(new short[] {
						(short) col, (short) row, 0, 0
				}, GameCanvas.rightSoftArea)) {
					lq.handleKey(KeyCodes.rightSoftKey);
				}
			} else if (GameScene.subState == 3) {
				BattleController.handlePointerPress(px, py);
			} else if (GameScene.subState == 6) {
				if (ResourceUtil.collidesWith(new short[] {
						(short) px, (short) py, 0, 0
				}, GameCanvas.leftSoftArea)) {
					keyPressed(KeyCodes.leftSoftKey);
				} else if (ResourceUtil.collidesWith(new short[] {
						(short) px, (short) py, 0, 0
				}, GameCanvas.rightSoftArea)) {
					keyPressed(KeyCodes.rightSoftKey);
				}
			} else if (GameScene.subState == 7) {
				ShopScreen.instance.pointerPressed(px, py);
			} else if (GameScene.subState == 8) {
				if (giftView != null) {

					giftView.handlePointer(px, py);
				}
			} else if (GameScene.subState == 4) {
				ShopPanel shop = shopView;
				int row = py;
				int col = px;
				ShopPanel lw = shop;

				if (ResourceUtil.collidesWith(new short[] {
						(short) col, (short) row, 0, 0
				}, GameCanvas.leftSoftArea)) {

					lw.handleKey(KeyCodes.leftSoftKey);
				} else if (ResourceUtil.collidesWith(new short[] {
						(short) col, (short) row, 0, 0
				}, GameCanvas.rightSoftArea)) {

					lw.handleKey(KeyCodes.rightSoftKey);
				}
			} else if (GameScene.subState == 5) {
				skillView.onPointer(px, py);
			} else if (GameScene.subState == 9) {
				if (panelView != null) {
					panelView.handlePointer(px, py);
				}
			} else if (GameScene.subState == 10) {
				if (ShopMenu.instance != null) {
					ShopMenu shopA = ShopMenu.instance;
					int row = py;
					int col = px;
					ShopMenu lad = shopA;
					if (ResourceUtil.collidesWith(new short[] {
							(short) col, (short) row, 0, 0
					}, GameCanvas.leftSoftArea)) {

						lad.handleKey(KeyCodes.leftSoftKey);
					} else if (ResourceUtil.collidesWith(new short[] {
							(short) col, (short) row, 0, 0
					}, GameCanvas.rightSoftArea)) {

						lad.handleKey(KeyCodes.rightSoftKey);
					}
				}
			} else if (GameScene.subState == 11) {
				if (BuyMoneyScreen.instance != null) {

					BuyMoneyScreen.instance.handleKeyEvent(px, py);
				}
			} else {
				GameInput.handlePointer(px, py);
			}
		} else if (GameScene.state == 4) {
			if (ChapterScene.instance != null) {
				ChapterScene.instance.pointerPressed(px, py);
			}
		}
		if (GameScene.subState == 3) {
			pointerX = px;
			pointerY = py;
		} else {
			pointerX =
					(px + cameraX - offsetX);
			pointerY =
					(py + cameraY - offsetY);
		}
		targetX = pointerX;
		targetY = pointerY;
	}

	public final void setMouseTarget(int px, int py) {
		targetX =
				(px + cameraX - offsetX);
		targetY =
				(py + cameraY - offsetY);
	}

	public final void setTouchTarget(int px, int py) {
		targetX =
				(px + cameraX - offsetX);
		targetY =
				(py + cameraY - offsetY);
	}

	private ImageSprite findCollidingBox(Role role) {
		try {
			for (int i = 0; (spriteGroup.sprites != null) && (i < spriteGroup.sprites.length); i++) {
				if ((spriteGroup.sprites[i] != null) && (role != spriteGroup.sprites[i]) &&
						(spriteGroup.sprites[i].kind == 2)) {
					short[] box =
							role.getMoveBounds();
					short[] other;
					if ((other = spriteGroup.sprites[i].getRect(1)) != null) {
						other[0] = ((short)
								(other[0] - 5));
						other[1] = ((short)
								(other[1] - 5));
						other[2] = ((short)
								(other[2] + 10));
						other[3] = ((short)
								(other[3] + 10));
						if (ResourceUtil.intersects(box[0], box[1], box[2], box[3], other[0], other[1], other[2], other[3]) && ((ImageSprite)
								spriteGroup.sprites[i]).frame == 0) {
							return (ImageSprite)
									spriteGroup.sprites[i];
						}
					}
				}
			}
			return null;
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
		return null;
	}

	private HitBox findNpcAt(short[] box) {
		try {
			for (int i = 0; (spriteGroup != null) && (spriteGroup.sprites != null) && (i < spriteGroup.sprites.length); i++) {
				short[] other;
				if ((spriteGroup.sprites[i] != null) &&
						(spriteGroup.sprites[i].kind == 3) && ((other =
						spriteGroup.sprites[i].getRect(1)) != null)) {
					other[0] = ((short)
							(other[0] - 5));
					other[1] = ((short)
							(other[1] - 5));
					other[2] = ((short)
							(other[2] + 10));
					other[3] = ((short)
							(other[3] + 10));
					if (ResourceUtil.intersects(other[0], other[1], other[2], other[3], box[0], box[1], box[2], box[3])) {
						return (HitBox)
								spriteGroup.sprites[i];
					}
				}
			}
			return null;
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
		return null;
	}

	private FrameSprite findTriggerAt(short[] box) {
		try {
			for (int i = 0; (spriteGroup != null) && (spriteGroup.sprites != null) && (i < spriteGroup.sprites.length); i++) {
				short[] other;
				if ((spriteGroup.sprites[i] != null) &&
						(spriteGroup.sprites[i].kind == 4) && ((other =
						spriteGroup.sprites[i].getRect(1)) != null)) {
					other[0] = ((short)
							(other[0] - 5));
					other[1] = ((short)
							(other[1] - 5));
					other[2] = ((short)
							(other[2] + 10));
					other[3] = ((short)
							(other[3] + 10));
					if (ResourceUtil.intersects(other[0], other[1], other[2], other[3], box[0], box[1], box[2], box[3])) {
						return (FrameSprite)
								spriteGroup.sprites[i];
					}
				}
			}
			return null;
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
		return null;
	}

	private Role findCollidingRole(Role role) {
		try {
			for (int i = 0; (spriteGroup.sprites != null) && (i < spriteGroup.sprites.length); i++) {
				if ((spriteGroup.sprites[i] != null) && (role != spriteGroup.sprites[i]) &&
						(spriteGroup.sprites[i].kind == 1)) {
					short[] box =
							role.getMoveBounds();
					short[] other;
					if ((other = spriteGroup.sprites[i].getRect(1)) != null) {
						other[0] = ((short)
								(other[0] - 5));
						other[1] = ((short)
								(other[1] - 5));
						other[2] = ((short)
								(other[2] + 10));
						other[3] = ((short)
								(other[3] + 10));
						if (ResourceUtil.intersects(box[0], box[1], box[2], box[3], other[0], other[1], other[2], other[3])) {
							return (Role)
									spriteGroup.sprites[i];
						}
					}
				}
			}
			return null;
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
		return null;
	}

	public final void showDialog(String[] texts, int start) {
		if (dialogBox == null) {
			dialogBox = new PagedMenu();
		}

		boolean startsWithZero = texts[start].startsWith("0");

		int from = start;
		if (startsWithZero) {
			from = start + 1;
		}
		Vector vector = new Vector();

		String[] result = null;
		for (int i = from; i < texts.length; i++) {
			if (texts[i].indexOf("&") != -1) {
				texts[i] =
						GameInput.replaceAll(texts[i], "&", GameData.getLeader().title);
			}

			vector.addElement(texts[i]);
		}
		if (vector.size() > 0) {

			result = new String[vector.size()];
			vector.copyInto(result);
		}
		dialogBox.pageNames = result;

		dialogBox.pageIndex = 0;
		steerSpriteToward();

		dialogBox.loadEntry();

		dialogBox.active = true;

		dialogActive = true;
	}

	public final void closeDialog() {
		if (dialogBox != null) {

			dialogBox.reset();
			dialogBox = null;
		}

		hoverRole = null;
		GameInput.selectedRole = null;

		hasHoverRole = false;

		dialogActive = false;
		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
	}

	public static void steerSpriteToward() {
		if (sceneScript.current != null && sceneScript.current.config != null) {

			sceneScript.current.config.disengage();
			if (sceneScript.current.config.spawnFlag <= 2) {
				if (sceneScript.current.config.pendingDirection < 0) {

					sceneScript.current.config.pendingDirection = sceneScript.current.config.direction;
				}
				int dy =
						GameData.getLeader().y - sceneScript.current.config.y;

				int dx =
						GameData.getLeader().x - sceneScript.current.config.x;
				if (Math.abs(dy) > Math.abs(dx)) {
					if (dy < 0) {

						sceneScript.current.config.setDirection(1);
					} else {
						sceneScript.current.config.setDirection(0);
					}
				} else {
					if (dx < 0) {
						sceneScript.current.config.setDirection(2);
					} else {
						sceneScript.current.config.setDirection(3);
					}
				}
			}
		}
	}

	public final void runByteEvent(String[] texts, int start) {
		byte[] data = new byte[texts.length -
				start];
		for (int i = 0; i < data.length; i++) {
			data[i] = Byte.parseByte(texts[(i + start)]);
		}
		startEvent(data);
	}

	public final void startIdleEvent() {
		startEvent((byte[]) null);
	}

	private void startEvent(byte[] data) {
		scriptLocked = true;

		Main.self.stopMusic();

		eventData = data;

		fadeCounter = 5;

		eventQueued = true;
	}

	public final void finishEvent() {

		GameCanvas.instance.keyState = null;
		if (BattleScene.battleMode == 3 || BattleScene.battleMode == 4) {
			for (int i = 0; i < GameData.members.length; i++) {
				Role member;
				(member = (Role) GameData.members[i]).stats[3] = member.getMaxHp();

				member.stats[5] = member.getMaxMp();
			}

			BattleScene.battleMode = 0;
		}

		for (int i = 0; i < GameData.members.length; i++) {
			if (((Role) GameData.members[i]).stats[3] <= 0) {

				((Role) GameData.members[i]).stats[3] = 1;
			}
		}

		Main.self.stopMusic();

		fightScreen.releaseBattle();

		fightScreen = null;
		if ((sceneId == 1) ||
				GameData.getLeader().paused) {

			for (int i = 0; i < GameData.members.length; i++) {
				if (i != 0) {

					((Role) GameData.members[i]).visible = false;
				}
			}
		}

		onResume();

		preloadSysAnimations();
	}

	public final void spawnRole(int roleId, int x, int y, int dir, int mode) {
		int found = 0;
		int idx = 0;
		while (idx < spriteGroup.sprites.length) {
			if ((spriteGroup.sprites[idx] != null) && (spriteGroup.sprites[idx].id == roleId) &&
					(spriteGroup.sprites[idx].kind == 1)) {

				found = 1;

				DataInit.loadTeam();
				GameData.loadMemberData((Role)
						spriteGroup.sprites[idx],
						DataInit.teamText);
				((Role)
						spriteGroup.sprites[idx]).x = ((short) x);
				((Role)
						spriteGroup.sprites[idx]).y = ((short) y);
				((Role)
						spriteGroup.sprites[idx]).setDirection((short) dir);
				if (mode == 1) {

					((Role)
							spriteGroup.sprites[idx]).autoPlay = true;
				}

				((Role)
						spriteGroup.sprites[idx]).disengage();
				break;
			}

			idx++;
		}

		if (found == 0) {
			DataInit.loadTeam();
			Role role;
			GameData.loadMemberData(
					(Role) (role = GameData.createMember(roleId, DataInit.teamText)),
					DataInit.teamText);

			role.x = ((short) x);
			role.y = ((short) y);
			role.setDirection((short) dir);
			if (mode == 1) {

				role.autoPlay = true;
			}

			role.disengage();
			spriteGroup.addSprite(role);
		}
	}

	public final void onRoleHit(int roleId, int action) {
		if (!ResourceUtil.containsShort(GameData.defeatedIds, roleId)
				) {
			GameData.defeatedIds =

					ResourceUtil.appendShort(GameData.defeatedIds, roleId);
		}
		Role role;
		if ((role = (Role) spriteGroup.findSprite(1, roleId)) != null) {
			if (action == 1) {
				spriteGroup.removeSprite(role);
				String disappearPath = null;
				if (action == 1) {
					disappearPath = "/av/sysAv/disappear.av";
				}
				AnimatedSprite anim;
				(anim = new AnimatedSprite()).loadWithFlags(disappearPath, new StringBuffer().append(WidgetUtil.parentDirectory(disappearPath)).append("pics/").toString(), 0
				);
				anim.setPosition(role.x, role.y);
				GameCanvas.instance.scene.transitionAnim = anim;
			} else {
				if (action != -1) {

					flashingRole = role;

					flashTimer = 10;

					flashing = true;
				} else {
					if (role.animation != null) {
						screenEffect =
								new Particles(role.animation, -1,

										role.x, role.y, true);
					} else {

						screenEffect =

								new Particles(role.image, -1, role.x, role.y, true);
					}
					if (spriteGroup != null) {

						spriteGroup.removeSprite(role);
					}
				}
			}
		} else {
			sceneScript.advance(0);
		}
	}

	public static void clearFlag(int flag) {
		GameData.defeatedIds = ResourceUtil.removeShort(GameData.defeatedIds, flag);
	}

	public static void moveRole(Role role, int dir, int dist, int x, int y, int speed) {
		if (role != null) {

			if (dist > 0) {
				role.speed =
						((byte)
						dist);
				if (GameConfig.model.equals("E398") || GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("N6230i")) {
					role.speed++;
				}

			}

			switch (dir) {
				case 0:
					role.setTarget(role.x, role.y + x, dir);
					break;
				case 1:
					role.setTarget(role.x, role.y - x, dir);
					break;
				case 2:
					role.setTarget(role.x - x, role.y, dir);
					break;
				case 3:
					role.setTarget(role.x + x, role.y, dir);
					break;

				default:

					role.setTarget(x, y, speed);
			}
		}
	}

	public final void updateRoleStates() {
		for (int i = 0; (spriteGroup != null) && (spriteGroup.sprites != null) && (i < spriteGroup.sprites.length); i++) {
			if ((spriteGroup.sprites[i] != null) &&
					(spriteGroup.sprites[i].kind == 1) &&
					(((Role)
					spriteGroup.sprites[i]).spawnFlag == 2) && (!ResourceUtil.containsByte(GameData.teamIds,
					((Role)
					spriteGroup.sprites[i]).id)))
			{
				((Role)
						spriteGroup.sprites[i]).engage();
			}
		}
	}

	public final void enterBattleScreen(int slot) {
		GameCanvas.instance.scene.onPause();
		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.clearAll();
		}
		Cleaner.collect();
		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
		skillView = new UpgradeScreen();
		skillView.openCategory(slot);
	}

	public final void openShop(int shopType, int shopId) {
		GameCanvas.instance.scene.onPause();
		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.clearAll();
		}

		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
		shopView = new ShopPanel();
		ShopPanel shop = shopView;
		int type = shopType;
		int id = shopId;
		ShopPanel lw = shop;

		shop.discountLevel = ((byte) id);

		lw.category = ((byte) type);
		ShopPanel.lastState = GameScene.subState;
		GameScene.subState =
				4;
		if (type == 0 || type == 1) {
			lw.mode = 0;
			if (DataInit.shopText == null) {

				DataInit.shopText =

						ResourceUtil.readText("/bin/shop.txt");
			}
			if (type == 1) {

				lw.itemIds = null;

				lw.itemSlots =

						ResourceUtil.getShortArrayValue(DataInit.shopText,
								new StringBuffer().append("rankRate").append(id).toString());
				String[] rows =

						ResourceUtil.readStrings(DataInit.shopText,
								new StringBuffer().append("equipShop").append(id).append(":").toString(),
								"end", "=");
				for (int i = 0; rows != null && i < rows.length; i++) {
					short[] row =
							ResourceUtil.parseShorts(rows[i], ",");

					lw.itemIds =

							ResourceUtil.concatShorts(lw.itemIds, row);
				}
			} else if (type == 0) {

				lw.itemIds = null;

				lw.itemSlots = null;
				String[] rows =

						ResourceUtil.readStrings(DataInit.shopText,
								new StringBuffer().append("itemShop").append(id).append(":").toString(),
								"end", "=");
				for (int i = 0; rows != null && i < rows.length; i++) {
					short[] row =

							ResourceUtil.parseShorts(rows[i], ",");

					lw.itemIds =

							ResourceUtil.concatShorts(lw.itemIds, row);
				}
			}
			lw.populateList(type);
		} else if (type == 2 || type == 3 || type == 4) {
			lw.mode = 2;
		}
		Cleaner.collect();
	}

	public final void loadStory() {
		String storyFile =
				ResourceUtil.readText("/bin/story.txt");

		storyText =

				ResourceUtil.extractSection(storyFile,
						new StringBuffer().append("end").append(endingIndex).append("Story:").toString(),
						new StringBuffer().append("end").append(endingIndex).append("StoryEnd").toString());
		String backPath;
		if (!GameData.loaded &&

				(backPath = ResourceUtil.getValue(storyFile, new StringBuffer().append("end").append(endingIndex).append("Back").toString())) != null && !backPath.equals("")) {

			storyBackImage = ResourceCache.getImage(backPath);
		}

		storyLines =
				ResourceUtil.splitAndWrap(storyText, "\r\n", GameCanvas.instance.screenWidth - 10);

		storyText = null;

		storyX =

				5;

		storyY =

				(GameCanvas.instance.screenHeight + 5);
	}

	private void paintStory(Graphics graphics) {
		if (storyLines !=
				null) {
			if (storyBackImage != null) {
				graphics
						.drawImage(storyBackImage, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 3
						);
			}

			for (int i = 0; (storyLines != null) && (i < storyLines.length); i++) {

				WidgetUtil.drawShadowedText(graphics, storyLines[i], storyX, storyY + WidgetUtil.rowHeight * i, 0, 16777215, 36);
			}

			if (GameCanvas.instance.frameCount % 2 == 0) {
				if (storyY + WidgetUtil.rowHeight * storyLines.length > -10) {

					storyY -=

							(scrollSpeed << 1);
				} else {

					storyFinished = true;
				}
			}
		}
	}

	public final Role findRoleById(int roleId) {
		Role found = null;
		for (short i = 0; (spriteGroup != null) && (spriteGroup.sprites != null) &&
				(i < spriteGroup.sprites.length); i = (short) (i + 1)) {
			if ((spriteGroup.sprites[i] != null) &&
					(spriteGroup.sprites[i].kind == 1) &&
					((((Role)
					spriteGroup.sprites[i]).spawnFlag == 1) ||
					(((Role)
					spriteGroup.sprites[i]).spawnFlag == 2)) && (((Role)
					spriteGroup.sprites[i]).id == roleId)) {
				found = (Role)
						spriteGroup.sprites[i];
			}
		}
		if (found == null) {
			for (short i = 0; (spriteGroup != null) && (spriteGroup.overlays != null) &&
					(i < spriteGroup.overlays.length); i = (short) (i + 1)) {
				if ((spriteGroup.overlays[i] != null) &&
						(spriteGroup.overlays[i].kind == 1) &&
						((((Role)
						spriteGroup.overlays[i]).spawnFlag == 1) ||
						(((Role)
						spriteGroup.overlays[i]).spawnFlag == 2)) && (((Role)
						spriteGroup.overlays[i]).id == roleId)) {
					found = (Role)
							spriteGroup.overlays[i];
				}
			}
		}
		return found;
	}

	private void paintSubtitle(Graphics graphics) {
		if (showText) {

			graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			UiPainter.fillScreen(graphics, 0);
			String[] lines = ResourceUtil.splitAndWrap(
					textContent, "|", GameCanvas.instance.getWidth() -
							20);
			short lineCount = 0;
			if (lines != null) {
				lineCount = (short) lines.length;
			}
			short lineH = WidgetUtil.rowHeight;
			short startY =

					(short) ((GameCanvas.instance.getHeight() - lineH * lineCount) / 2);
			graphics.setColor(16777215);
			for (int i = 0; (lines != null) &&
					(i < lines.length); i++) {
				graphics.drawString(lines[i], GameCanvas.instance.screenWidth / 2, startY + lineH * i, 17);
			}

			textTimer = (byte)
					(textTimer - 1);
			if (textTimer <= 0) {
				if (pendingEvent != null) {
					sceneScript.startScene((byte) pendingEvent[0], (byte) pendingEvent[1], false);

					pendingEvent =

							null;
				}

				showText = false;

				sceneScript.advance(0);
			}
		}
	}

	public final int[] captureScreen(int width, int height, int color) {
		Image image;

		Graphics graphics;

		UiPainter.fillColorRect(graphics = (image = Image.createImage(width, height)).getGraphics(), 0, 0, width, height, color);
		short offX =

				(short) (GameData.members[0].x - cameraX - width / 2);
		short offY =

				(short) (GameData.members[0].y - cameraY - height * 3 / 4);
		graphics.translate(-offX, -offY);
		mapView.paintLayer(graphics, 0, shakeOffset);

		spriteGroup.paintLayers(graphics, 0, shakeOffset);

		mapView.paintFromSplit(graphics, 0, shakeOffset);

		spriteGroup.paintOverlays(graphics, 0, 0);
		graphics.translate(offX, offY);
		int[] pixels = new int[width * height];

		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}
}
