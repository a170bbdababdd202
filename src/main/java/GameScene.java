/*
 * Drives one explorable map scene. It reads the scene's row from /bin/scene.txt and builds the
 * cell map, tile map, roles, treasure boxes and script for it. After that it runs all per-frame
 * logic and drawing from paint, choosing between menus, shops, battle and story screens by the
 * static state and subState codes. startLoading must run before enterScene, because enterScene and
 * loadScene write progress into loadingView. Battles are queued by queueBattle, started from paint
 * after a short blink countdown and closed by finishBattle; onPause and onResume let the scene
 * drop images before a battle and restore them through the needsReload path of loadScene. Camera
 * pans, fades, flashes, effects and subtitles call sceneScript.advance when they end, so the
 * shared script is told when each one finishes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

 /**
  * Top-level mode read by paint and keyPressed: 1 shows the loading screen, 2 the map with its
  * sub-screens, 3 the scrolling ending story on black, and 4 the chapter screen. keyPressed sets
  * it to 0 when returning to the cover.
  */
 static byte state;

 /**
  * Screen shown while state is 2: 0 walking on the map, 1 the map with the popup animation, 2 the
  * in-game menu, 3 battle, 4 ShopPanel, 5 UpgradeScreen, 6 the service menu drawn here, 7
  * ShopScreen, 8 RewardScreen, 9 Compound, 10 ShopMenu, 11 BuyMoneyScreen.
  */
 static byte subState;

 /**
  * Resource path of the cell map. It stays null when the scene row's map column is "0"; then no
  * CellMap is loaded and the map size falls back to the canvas size.
  */
 private String mapPath;

 private String buildingPath;

 public short sceneId;

 /**
  * Colour filled behind the map on each drawn frame, parsed from column 2 of the scene row.
  */
 public int backgroundColor;

 public byte[] encounterIds;

 public byte zoneLevel;

 /**
  * When true and the leader's state is 1 or 2, collectRoleSprites resumes the matching flight mode
  * instead of resetting the leader's walk target.
  */
 public boolean hasEntrance;

 /**
  * Chosen at random from column 6 of the scene row. 1 starts rain, 2 and 3 turn on the particle
  * layer with different animations, 4 turns on fog, and any other value adds nothing.
  */
 private byte weatherType;

 public String musicPath;

 public String bgMapPath;

 private String sceneName;

 private Image menuIcon;

 private AnimatedSprite shopAnimation;

 /**
  * Labels of the service menu in subState 6. keyPressed compares the selected label with fixed
  * strings to decide which screen to open.
  */
 String[] menuItems;

 private int menuCursor;

 /**
  * Direction of the letterbox fade: true grows the bars toward fadeMax, false shrinks them back to
  * zero.
  */
 boolean fadingIn;

 /**
  * Current height in pixels of the black bars drawn at the top and bottom of the map. It moves by
  * 4 on each drawn frame while a fade runs.
  */
 static byte fadeLevel = 0;

 /**
  * Bar height at which a growing fade stops. With steps of 4 it takes 20 drawn frames to go from 0
  * to 80.
  */
 static byte fadeMax = 80;

 boolean dialogActive;

 InGameMenu inGameMenu;

 Compound compoundView;

 BattleScene fightScreen;

 RewardScreen giftView;

 ShopPanel shopView;

 UpgradeScreen upgradeView;

 private TipBanner tipBanner;

 /**
  * Set whenever loadScene creates a TipBanner. While it is true, paint skips the collision checks
  * and keyPressed ignores every key.
  */
 static boolean bannerShown = false;

 /**
  * Set by queueBattle. paint then blinks the screen and counts battleCountdown down every second
  * frame before creating the BattleScene.
  */
 boolean battleQueued;

 private byte battleCountdown;
 /**
  * Byte list for a scripted battle, or null for a random one. It is handed to the BattleScene and
  * decides battleMode.
  */
 private byte[] eventData;

 /**
  * Blocks walking and key input from queueBattle until the queued battle has been started or
  * dropped.
  */
 boolean scriptLocked;

 PagedMenu dialogBox;

 AnimatedSprite emotionAnim;

 /**
  * Role other than the leader whose inflated rectangle touches the leader's move bounds, refreshed
  * in paint. Its title is drawn top right unless it is a party member.
  */
 Role hoverRole;

 boolean hasHoverRole;

 boolean hasHitBlocker;

 /**
  * First kind-3 sprite touching the leader's move bounds, refreshed in paint while the leader is
  * not active.
  */
 HitBox hitBlocker;

 boolean hasHitTrigger;

 /**
  * First kind-4 sprite touching the leader's move bounds, refreshed in paint like hitBlocker.
  */
 FrameSprite hitTrigger;

 short mapWidth;

 short mapHeight;

 short cameraX;

 short cameraY;

 /**
  * Margin that centres a map narrower than the screen, 0 otherwise. paint translates by it before
  * drawing the map, and pointer positions subtract it.
  */
 byte offsetX;

 byte offsetY;

 TileMap tileMap;

 CellMap mapView;

 LoadingScreen loadingView;

 /**
  * While true, shakeOffset alternates between 4 and 0 on each frame and is passed to the map and
  * tile layer painters.
  */
 boolean shaking;

 private byte shakeOffset;

 boolean moveLocked;

 /**
  * Set by onPause when images were unloaded. loadScene then only reloads images and keeps the
  * sprites, camera and script, and it clears the flag at the end.
  */
 private boolean needsReload;

 static byte entryPos;

 boolean hasHitTreasureBox;

 /**
  * First frame-0 treasure box touching the leader, refreshed in paint.
  */
 ImageSprite hitTreasureBox;

 /**
  * Drives the blink-out of a role chosen by clearRole. flashTimer counts down every second frame
  * and toggles flashingRole's visibility, then the role is removed.
  */
 private boolean flashing;

 private byte flashTimer;

 private Role flashingRole;

 /**
  * Particles effect built from a removed role's image. paint advances its offset and drops it when
  * finished.
  */
 private Particles screenEffect;

 private boolean blinkOn;

 /**
  * While true, paintSubtitle covers the screen in black and shows textContent split on "|" for
  * textTimer drawn frames.
  */
 boolean showText;

 byte textTimer;

 String textContent;

 /**
  * Two values passed to sceneScript.startScene when the subtitle ends; cleared after use.
  */
 short[] pendingScene;

 /**
  * Number inserted into the story section keys, end<N>Story: to end<N>StoryEnd, which loadStory
  * reads.
  */
 byte endingIndex;

 /**
  * Used after the story finishes in state 3. 1 returns to the cover on the next key, 2 returns to
  * the map, and any other value makes the key do nothing.
  */
 byte confirmChoice;

 private Image storyBackImage;

 private String storyText;

 private String[] storyLines;
 /**
  * Story scroll step: storyY drops by scrollSpeed*2 every second frame. At 1 that is 2 pixels; a
  * key press raises it to 5, giving 10 pixels.
  */
 private byte scrollSpeed = 1;
 private int storyX;
 private int storyY;
 private boolean storyFinished;
 /**
  * World-map labels for scene 1, loaded once from /bin/worldname.txt. mapPositions and
  * mapNameIndices share their indexes with mapNames.
  */
 private String[] mapNames;
 private short[][] mapPositions;
 private short[][] mapNameIndices;
 private Image mapNameImage;
 /**
  * When true, paint eases the camera toward a scripted target instead of the leader. camMode 0
  * uses camTargetX and camTargetY; camMode 1 uses focusSprite.
  */
 boolean camScripted;
 byte camMode;
 Sprite focusSprite;
 short camTargetX;
 short camTargetY;
 /**
  * Scripts clear this to wait for a pan. paint sets it back and calls sceneScript.advance(0) once
  * the camera has stopped on both axes. Walking input is ignored while it is false.
  */
 boolean canMoveCamera = true;
 /**
  * Recreated on each loadScene and ticked at the end of every paint call.
  */
 EffectLayer effectLayer;
 /**
  * Shared by every scene instance. turnSpeakerToLeader and the timed effects in paint reach it
  * statically.
  */
 static ScriptRunner sceneScript;

 /**
  * One-shot flag: the next loadScene shows a fixed banner text and then clears it.
  */
 boolean showRestDone;

 /**
  * Drawn in subState 1. Animation 0 runs once, after which popupState 1 becomes the looping
  * animation.
  */
 static AnimatedSprite popupAnim;

 static byte popupState;

 /**
  * Created lazily and drawn at the bottom centre while walking and idle. It is dropped whenever
  * subState 1 is painted, so it is rebuilt afterwards.
  */
 static AnimatedSprite quickInfoAnim;

 boolean showParticles;
 private boolean showFog;

 /**
  * Script-started animations drawn in map coordinates. effectTimers holds, at the same index, how
  * many more times each one plays.
  */
 AnimatedSprite[] sceneEffects;

 byte[] effectTimers;

 /**
  * One-shot animation such as the disappear effect from clearRole. When it ends, pendingSpawn is
  * applied and the script is advanced.
  */
 AnimatedSprite transitionAnim;

 /**
  * Arguments of spawnRole in order roleId, x, y, dir, mode. They are only applied when exactly
  * five values are present.
  */
 short[] pendingSpawn;

 /**
  * Flips between 0 and 1 every 11 drawn frames through blinkTick, alternating the shadow colour of
  * the map-scroll hint.
  */
 private int blinkFrame;

 private int blinkTick;

 /**
  * Initial camera instruction built from GameData.sceneIds entries 2 onward. Value 0 means a fixed
  * target with x and y following, 1 means follow focusSprite. loadScene uses it once and then
  * clears it.
  */
 short[] cameraSetup;

 /**
  * pointerX/pointerY hold the last press and targetX/targetY the latest drag point, both in map
  * coordinates except during battle. paintDebug outlines the rectangle between them.
  */
 private int pointerX;
 private int pointerY;
 private int targetX;
 private int targetY;

	/**
	 * Drops the shared script before releasing, so no reference to the old scene's events remains
	 * once the tile map and views are freed.
	 */
	public final void reset() {
		sceneScript = null;
		release();
	}

	/**
	 * Must run before enterScene, which writes progress into the LoadingScreen created here.
	 */
	public final void startLoading() {
		GameScene.state = 1;
		loadingView = new LoadingScreen();
		loadingView.start();
	}

	/**
	 * Works out which scene to enter, reads its row and calls loadScene. On a new game with a
	 * pending chapter it shows the chapter screen and skips loading. A new game with
	 * defaultAutoEvent starts in that event's scene; otherwise GameData.sceneIds entries from
	 * index 2 become the initial cameraSetup.
	 */
	public final void enterScene() {
		GameCanvas.instance.scene.fightScreen = null;
		ScreenTransition.createInstance();
		// The chapter is consumed by setting it to 0, so the next enterScene loads the map
		// normally.
		if (Main.self.newGameStarted && GameData.chapter > 0) {
			ChapterScene.show(
					GameData.chapter, false);
			GameData.chapter = 0;
			loadingView = null;
		} else {
			moveLocked = true;
			// musicPath still holds the previous scene's path here, because this scene's path is
			// set further down. Music stops only when something else is playing; loadScene starts
			// the new track.
			if (Main.musicMaster != null && Main.musicMaster.source != null
					&& !Main.musicMaster.source.equals(musicPath)) {
				Main.self.stopMusic();
			}
			loadingView.progress = 8;

			if (Main.self.newGameStarted) {
				GameData.loadGameData();
				sceneId = (byte)
						GameData.sceneIds[0];

				// The auto event replaces the start scene with its first focus value. eventFlag is
				// 1-based, so event 3 reads autoEvents[2]. autoRunning makes collectRoleSprites
				// skip placing the party once.
				if (GameData.defaultAutoEvent > 0) {

					GameData.eventFlag =
							GameData.defaultAutoEvent;
					if (ScriptRunner.autoEvents == null) {
						ScriptRunner.loadAutoEvents("/bin/autoEvent.txt");
					}
					sceneId =
							(short)
									ScriptRunner.autoEvents[GameData.eventFlag - 1].focus[0];
					ScriptRunner.autoRunning = true;
					GameData.defaultAutoEvent =
							0;
				} else if (GameData.sceneIds.length >= 3) {
				// For sceneIds {7, 4, 0, 120, 80} this builds cameraSetup {0, 120, 80}, a fixed
				// camera target at (120, 80).
				for (int i = 2; i < GameData.sceneIds.length; i++) {
					cameraSetup =

							ResourceUtil.appendShort(cameraSetup,
											GameData.sceneIds[i]);
				}
				}
				Main.self.newGameStarted = false;
			} else {

				if (Main.self.loadPending) {
					GameData.loadSavedGame(Main.self.loadSlot);
					Main.self.loadPending = false;
				}
			}
			final short sceneNo = sceneId;
			mapPath = null;
			buildingPath = null;
			final String sceneText = ResourceUtil.readText("/bin/scene.txt");
			// Rows come from between "data:" and "dataEnd", split on tabs. Column 0 holds scene
			// numbers, and the row whose number equals sceneNo is used.
			final String[][] sceneTable =
					ResourceUtil.readStringMatrixBetween(sceneText, "data:",
							"dataEnd", null, "\t");
					final short[] sceneNums =
							WidgetUtil.columnValues(sceneTable,
									0);
					final short index =
							WidgetUtil.indexOfValue(sceneNums, sceneNo);
					final String[] sceneRow = sceneTable[index];
					sceneName = sceneRow[1];
					backgroundColor = ResourceUtil.parseInt(sceneRow[2]);
					// A map column of "0" leaves mapPath null, so the scene has no cell map.
					if (!sceneRow[3].equals("0")) {
						mapPath = new StringBuffer().append("/map/").append(sceneRow[3]).toString();
					}
					buildingPath = new StringBuffer().append("/building/").append(sceneRow[4]).append(".dat").toString();
					hasEntrance = ResourceUtil.parseByte(sceneRow[5]) != 0;
					final byte[] weatherTypes = ResourceUtil.parseBytes(sceneRow[6], ",");
					// Picks an index between 0 and length-1. For "0,1,4" any of the three listed
					// weathers can come up.
					weatherType = weatherTypes[GameData.randomRange(GameCanvas.random, 0, weatherTypes.length - 1)];
					// Weather is forced off on three listed device models.
					if (GameConfig.model.equals("E6") || GameConfig.model.equals("E680") || GameConfig.model.equals("E2")) {
						weatherType = 0;
					}
					// Every weather source is reset before the new one starts, so no effect from
					// the previous scene carries over.
					showParticles = false;
					GameInput.resetParticles();
					showFog = false;
					UiPainter.clearGlowBalls();
					RainEffect.stop();
					// Scene 51 gets no weather, whatever value was picked.
					if (sceneId != 51) {
						if (weatherType == 1) {
							RainEffect.start(100, 0, 0, GameCanvas.instance.getWidth(),
									GameCanvas.instance.getHeight());
						} else if (weatherType == 2) {
							showParticles = true;
							GameInput.particleAnimPath = "/movie/shuye01.av";
						} else if (weatherType == 3) {
							showParticles = true;
							GameInput.particleAnimPath = "/movie/huaban01.av";
						} else if (weatherType == 4) {
							showFog = true;
						}
					}
					musicPath = new StringBuffer().append("/music/").append(sceneRow[7]).append(".mid").toString();
					bgMapPath = new StringBuffer().append("/bmap/").append(sceneRow[8]).append(".jpg").toString();
					encounterIds = ResourceUtil.parseBytes(sceneRow[9], ",");
					zoneLevel = ResourceUtil.parseByte(sceneRow[10]);
					loadingView.progress = 20;
					// Runs with the row's fields set above. battleQueued, blinkOn and fightScreen
					// are cleared afterwards, so a battle queued in the old scene does not start
					// here.
					loadScene();
					battleQueued = false;
					blinkOn = false;
					fightScreen = null;
		}

		Cleaner.collect();
	}

	/**
	 * Runs only on scene 51 and only for five listed device models. It loads eight animation files
	 * in turn into one local AnimatedSprite, which is discarded afterwards. Each file's image
	 * folder is the pics directory beside the .av file.
	 */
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

	/**
	 * Builds or restores everything the scene needs, in a fixed order: release old resources, map,
	 * tile map, script, roles, boxes, role states, camera, effect layer, banner, music and
	 * transition. It reports progress from 30 to 100. With needsReload set it only reloads images
	 * on the existing map and tile map. Any exception is printed and swallowed, which leaves the
	 * scene partly built.
	 */
	private void loadScene() {
		try {
			// A fresh load resets the fade, the scripted camera and the camera position; a reload
			// after a battle keeps them.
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
			// The emotion bubble is kept across fresh loads but nulled by onPause, so it is
			// rebuilt here after a battle.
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
				// For a 240-pixel screen and a 200-pixel map, offsetX = (240 - 200) >> 1 = 20.
				// Subtraction binds tighter than the shift.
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

				// A new TileMap is made on every fresh load; roles and boxes are added to it
				// below.
				tileMap =
						new TileMap();
				if (buildingPath
						!= null) {
					tileMap.loadMap(
									buildingPath, "/sprite/", "/sprite/pics/");
				}
				sceneScript =
						new ScriptRunner();
				// Events come from /bin/s<sceneId>e.txt, filtered by GameData.state; for scene 12
				// that is /bin/s12e.txt.
				sceneScript.loadEvents(
						new StringBuffer().append("/bin/s").append(sceneId).append("e.txt").toString(),
								GameData.state);
				sceneScript.loadLinkEvents(sceneId);
				final Role[] roles =
						loadRoles();

				// loadRoles returns null when there is nothing to add, which the loop condition
				// allows for.
				for (int i = 0; roles != null
								&&
								i < roles.length; i++) {
					tileMap.addSprite(roles[i]);
				}
				loadingView.progress = 80;

				final ImageSprite[] boxes = loadTreasureBoxes();

				for (int i = 0; boxes != null
								&& i < boxes.length; i++) {
					tileMap.addSprite(boxes[i]);
				}
			} else {
				// Reload path: images come back on the surviving map and tile map, and cached
				// resources tagged 0 are released.
				mapView.reloadImages();

				tileMap.restoreResources();

				ResourceCache.releaseByTag(0);
			}
			loadingView.progress = 90;

			// Runs on both paths, so spawned roles outside the party are engaged again after a
			// reload.
			updateRoleStates();

			if (!needsReload) {

				// cameraSetup takes priority over an auto event's focus. Either one sets
				// camScripted, which paint then uses to pick the camera target.
				if (cameraSetup != null) {
					// scripted camera target: mode 0 = fixed point, mode 1 = follow a sprite
					byte mode;
					if ((mode = (byte) cameraSetup[0]) == 0) {
						camTargetX = cameraSetup[1];
						camTargetY = cameraSetup[2];
						camMode = 0;
					} else if (mode == 1) {
						camMode = 1;
					}
					camScripted = true;

					cameraSetup =
							null;
				} else if (GameData.eventFlag > 0) {

					if (ScriptRunner.autoEvents == null) {
						ScriptRunner.loadAutoEvents("/bin/autoEvent.txt");
					}
					byte mode;
					if ((mode =
							ScriptRunner.autoEvents[GameData.eventFlag - 1].focus[1]) == 0) {
						camTargetX =
								(short)
										ScriptRunner.autoEvents[GameData.eventFlag - 1].focus[2];
						camTargetY =
								(short)
										ScriptRunner.autoEvents[GameData.eventFlag - 1].focus[3];
						camMode =
								0;
					} else if (mode == 1) {
						camMode =
								1;
					}
					camScripted =
							true;
				}
				// The starting camera centres on the leader even when a scripted target is set,
				// and is clamped to the map. paint then eases toward the real target.
				if (GameData.getLeader() != null) {
					cameraX =
							(short)
									(GameData.getLeader().x - GameCanvas.instance.getWidth() / 2);
					cameraY =
							(short)
									(GameData.getLeader().y - GameCanvas.instance.getHeight() / 2);
				}
				// With a 240-pixel canvas and an 800-pixel map, a leader at x 780 gives 660,
				// clamped to 560; a leader at x 100 gives -20, clamped to 0. A map narrower than
				// the canvas makes the upper bound negative, so a second check resets it to 0.
				if (cameraX < 0) {
					cameraX = 0;
				} else if (cameraX > mapWidth
						- GameCanvas.instance.getWidth()) {
					cameraX =

							(short) (mapWidth - GameCanvas.instance.getWidth());
					if (cameraX < 0) {
						cameraX = 0;
					}
				}
				if (cameraY < 0) {
					cameraY = 0;
				} else if (cameraY > mapHeight
						- GameCanvas.instance.getHeight()) {
					cameraY =

							(short) (mapHeight - GameCanvas.instance.getHeight());
					if (cameraY < 0) {
						cameraY = 0;
					}
				}
			}
			// A new EffectLayer is made per load, so effects never survive a scene change or
			// reload.
			effectLayer = new EffectLayer();

			// When both apply, the rest banner replaces the scene name banner because it is
			// assigned later. Both set bannerShown, which blocks input and collision checks until
			// it is cleared.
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
			// Set back to -1 after every load.
			entryPos =
					-1;
			if (GameConfig.moreSleep) {
				GameCanvas.sleep(200, true);
			}

			preloadSysAnimations();
			// Starts musicPath unless the player already plays that exact source. When no player
			// exists at all, the track is always started.
			if (Main.musicMaster != null &&
					Main.musicMaster.source != null &&
					!Main.musicMaster.source.equals(musicPath) || Main.musicMaster == null) {
				Main.self.playMusic(musicPath, -1, GameConfig.musicVolume);
			}

			// Starts transition type 0. The scene banner is painted only once this transition is
			// no longer active.
			ScreenTransition.start(
					(byte) 0);
			needsReload =
					false;
			loadingView.progress = 100;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the scene's NPC roles from /bin/s<sceneId>r.txt on top of the party list from
	 * collectRoleSprites. Each id under "roles" has a role<id>: section with "amount" groups, each
	 * holding phase, pos, autoPlay, walk and range. A group spawns a Role when its phase list is
	 * missing or contains GameData.state, and the id is in neither defeatedIds nor teamIds.
	 * Returns null when nothing was collected.
	 */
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

				// Group sections are numbered from 1, so g = 0 reads from group1: to group1End.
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
					// The five arrays grow together, so index g refers to the same group in each
					// of them.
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
					// Several groups of one role can match the current state, and each then spawns
					// its own Role. Example: role 12 with groups of phase {1,2} and {3} spawns
					// only the second group while GameData.state is 3.
					for (byte g = 0; phases != null && g < phases.length; g++) {
						if (phases[g] == null || ResourceUtil.containsByte(phases[g], GameData.state)) {
							if (!ResourceUtil.containsShort(GameData.defeatedIds,
									roleIds[r])) {
								if (!ResourceUtil.containsByte(GameData.teamIds,
										roleIds[r])) {
									short id = roleIds[r];
									// pos holds x, y and facing direction, in that order.
									short px = positions[g][0];
									short py = positions[g][1];
									short dir = positions[g][2];
									byte autoPlay = autoPlays[g];
									byte walk = walks[g];
									short[] range = ranges[g];

									short slot =
											GameData.findRoleSlot(id);
									Role role;
									// Paths ending in .png or .gf are taken as a still image from
									// ResourceCache. Any other path is loaded as an AnimatedSprite
									// with its pics folder alongside.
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
									// kind 1 marks a role for every sprite scan in this class.
									// spawnFlag 2 marks it as spawned from the scene file, which
									// release, updateRoleStates and the patrol update all test.
									role.id = id;
									role.kind = 1;
									role.spawnFlag = 2;
									role.title =
											GameData.roleNames[slot];
									role.setPosition(px, py);

									role.setDirection(dir);
									role.speed =
											1;
									role.pinned = false;

									role.autoPlay =
											autoPlay > 0;

									// Only walking roles get a patrol area; otherwise range is
									// left unused.
									role.enabled =
											walk > 0;
									if (role.enabled &&
											range !=
													null) {
										role.patrolArea =
												range;
									}

									vector.addElement(role);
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

	/**
	 * Adds the party members to vector and prepares the leader's position, body animation, speed
	 * and flight state. The first call after an auto event starts returns vector unchanged and
	 * clears autoRunning, so the party is not placed in that scene. On a reload only the members'
	 * animations are reloaded.
	 */
	private Vector collectRoleSprites(Vector vector) {
		if (ScriptRunner.autoRunning) {
			ScriptRunner.autoRunning = false;
			return vector;
		}
		if (!needsReload) {

			ShopItemData savedState;
			// A position saved with the game takes priority over the scene's entryPosition, but
			// only right after loading a save. loadedFromSave is then cleared, so later scene
			// changes use entryPosition.
			if ((savedState = GameData.findSavedState(GameData.getLeader().id)) != null &&
					GameData.loadedFromSave) {

				GameData.getLeader().setPosition(savedState.x, savedState.y);

				GameData.getLeader().setDirection(savedState.direction);

				GameData.loadedFromSave = false;
			} else if (GameData.entryPosition != null) {

				GameData.getLeader().setPosition(GameData.entryPosition[0], GameData.entryPosition[1]);

				GameData.getLeader().setDirection(GameData.entryPosition[2]);
			}

			for (int i = 0; i < GameData.members.length; i++) {

				vector.addElement(GameData.members[i]);
			}

			// Scene 1 uses the small leader body and hides every other member. Other scenes load
			// each member's normal body and show the members again.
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
			// With an entrance and a non-zero leader state, flight mode 1 or 2 is resumed.
			// Otherwise the walk target is set to where the leader already stands, so the leader
			// does not move on entry.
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
			// Five listed device models get one extra point of leader speed, here and in moveRole.
			if (GameConfig.model.equals("E398") || GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("N6230i")) {
				GameData.getLeader().speed++;
			}

			// recordTrail and refreshMemberSlots run only after the leader's position has been set
			// for this scene.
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

		// A paused leader in state 0 restarts flight from its current position and direction. In
		// scene 1 it uses the small fly body and index 5; elsewhere the normal fly body and index
		// 6.
		if ((GameData.dirty && GameData.getLeader().paused) ||
				GameData.getLeader().paused) {
			if (GameData.getLeader().state ==
					0) {
				boolean pinned;
				String flyBody;
				int flyIndex;
				if (GameCanvas.instance.scene.sceneId == 1) {
					pinned = true;
					flyBody = GameData.smallFlyBody1;
					flyIndex = 5;
				} else {
					pinned = false;
					flyBody = GameData.flyBody1;
					flyIndex = 6;
				}
				Role leader = GameData.getLeader();
				short[] pos = new short[] {
						leader.x, leader.y, (short) leader.direction
				};
				boolean[] flags = new boolean[] {
						pinned, false
				};
				GameData.getLeader().startFlight(pos, flags, 0, flyBody, (byte) flyIndex);
			}
		}
		return vector;
	}

	/**
	 * Builds treasure box sprites for this scene from the "box:" table of /bin/treasureBox.txt,
	 * cached in DataInit.treasureBoxText. A row applies when column 0 equals sceneId and its
	 * column 12 state list is the single value 0 or contains GameData.state. Returns null when the
	 * table is missing or no row applies. It also returns null on screens at most 208 pixels tall,
	 * unless GameData.treasureBox lists the scene.
	 */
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

		Image box1Image =
				null;

		Image box2Image =
				null;

		// Columns: 1 id, 2 type, 3 "x,y" position, 4 visibility flag, 6 money, 7 items, 8
		// equipment, 11 stuff. Column 5 is parsed but its value is not kept.
		for (int i = 0; i < boxRows.length; i++) {
			short boxId =
					ResourceUtil.parseShort(boxRows[i][1]);

			byte boxType =
					ResourceUtil.parseByte(boxRows[i][2]);

			short[] boxPos =
					ResourceUtil.parseShorts(boxRows[i][3], ",");

			boolean visible =
					ResourceUtil.parseByte(boxRows[i][4]) == 1;

			ResourceUtil.parseByte(boxRows[i][5]);

			short money =
					ResourceUtil.parseShort(boxRows[i][6]);

			byte[][] itemDrops =
					null;

			// Drop lists are comma-separated entries, each split on "|" into a byte array;
			// "3|2,7|1" gives {{3,2},{7,1}} and "0" means none.
			if (!boxRows[i][7].equals("0")) {
				String[] parts =
						ResourceUtil.split(boxRows[i][7], ",");
				for (int k = 0; parts != null && k < parts.length; k++) {
					itemDrops =
							ResourceUtil.appendByteArray(itemDrops, ResourceUtil.parseBytes(parts[k], "|"));

				}
			}
			byte[][] equipDrops =
					null;

			if (!boxRows[i][8].equals("0")) {
				String[] parts = ResourceUtil.split(boxRows[i][8], ",");
				for (int k = 0; parts != null && k < parts.length; k++) {
					equipDrops =
							ResourceUtil.appendByteArray(equipDrops, ResourceUtil.parseBytes(parts[k], "|"));

				}
			}
			byte[][] stuffDrops =
					null;

			if (!boxRows[i][11].equals("0")) {
				String[] parts =
						ResourceUtil.split(boxRows[i][11], ",");
				for (int k = 0; parts != null && k < parts.length; k++) {
					stuffDrops =
							ResourceUtil.appendByteArray(stuffDrops, ResourceUtil.parseBytes(parts[k], "|"));

				}
			}
			ImageSprite box =
					null;

			// ImageSprite.mode chooses between an animated box loaded per box (mode 1) and a still
			// image (mode 0). The still image is loaded once per type and shared by every box of
			// that type.
			if (visible) {
				if (boxType == 0) {
					if (ImageSprite.mode == 1) {
						AnimatedSprite anim = new AnimatedSprite();
						String boxPath = "/av/sysAv/box1.av";
						anim.load(boxPath, new StringBuffer().append(WidgetUtil.parentDirectory(boxPath)).append("pics/").toString());
						box = new ImageSprite(anim);
						box.imageType = 1;
					} else if (ImageSprite.mode == 0) {

						if (box1Image == null) {

							box1Image = ResourceCache.getImage("/av/sysAv/box1.img");
						}
						box = new ImageSprite(box1Image);
						box.imageType = 0;
					}
				} else if (boxType == 1) {
					if (ImageSprite.mode == 1) {
						AnimatedSprite anim = new AnimatedSprite();

						String boxPath = "/av/sysAv/box2.av";
						anim.load(boxPath, new StringBuffer().append(WidgetUtil.parentDirectory(boxPath)).append("pics/").toString());
						box = new ImageSprite(anim);
						box.imageType = 1;
					} else if (ImageSprite.mode == 0) {
						if (box2Image == null) {
							box2Image = ResourceCache.getImage("/av/sysAv/box2.img");
						}
						box = new ImageSprite(box2Image);
						box.imageType = 0;
					}
				}
			} else {
				// An invisible box is a bare 16 by 16 sprite. It is still added as kind 2, so
				// findCollidingBox can report it.
				box = new ImageSprite(16, 16);
			}
			box.boxType = boxType;
			box.visible = visible;
			box.id = boxId;

			// Boxes already in GameData.unlockedIds show frame 1 and get no contents.
			// findCollidingBox reports only frame 0 boxes, so these are no longer hit.
			if (ResourceUtil.containsShort(GameData.unlockedIds, boxId)) {
				box.setFrame(1);
			} else {
				box.setFrame(0);
				box.money = money;
				box.items = itemDrops;
				box.equipment = equipDrops;
				box.stuff = stuffDrops;
			}

			box.setPosition(boxPos[0], boxPos[1]);
			// kind 2 is the code findCollidingBox looks for.
			box.kind = 2;
			vector.addElement(box);
		}
		if (vector.size() > 0) {
			boxes = new ImageSprite[vector.size()];
			vector.copyInto(boxes);
		}
		return boxes;
	}

	/**
	 * Frees the current scene. Spawned roles are disengaged, the leader stops, the tile map and
	 * cell map release their resources and are dropped, and the dialog, menu and battle screens
	 * are cleared. The cache is cleared except on one listed device model. Every step null-checks
	 * its reference, so this also runs with nothing loaded.
	 */
	public final void release() {
		for (int i = 0; tileMap != null && tileMap.sprites != null && i < tileMap.sprites.length; i++) {
			if (tileMap.sprites[i] != null && tileMap.sprites[i].kind == 1 && ((Role) tileMap.sprites[i]).spawnFlag == 2) {

				((Role) tileMap.sprites[i]).disengage();
			}
		}
		if (GameData.members != null && GameData.getLeader() != null) {

			GameData.getLeader().moving = false;
		}
		if (tileMap != null) {

			tileMap.releaseResources();
			if (tileMap.sprites != null) {
				tileMap.sprites = null;
			}
			tileMap = null;

			// The static current tile map is cleared together with this scene's reference.
			TileMap.current = null;
		}
		fightScreen = null;
		dialogBox = null;
		inGameMenu = null;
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

	/**
	 * Acts only with GameConfig.unloadBeforeBattle. It unloads map and tile images, drops the
	 * emotion animation and sets needsReload, so the next loadScene restores instead of
	 * rebuilding. Without that setting nothing is released.
	 */
	public final void onPause() {
		if (GameConfig.unloadBeforeBattle) {

			if (mapView != null) {
				mapView.unloadImages();
			}
			if (tileMap != null) {
				tileMap.releaseResources();
			}

			emotionAnim = null;
			needsReload = true;
			if (GameConfig.moreSleep) {
				GameCanvas.sleep(200, true);
			}
		}
	}

	/**
	 * Releases cache entries tagged 1. Then it either restarts loading, when onPause unloaded
	 * images, or resumes the scene's music and returns to subState 0. Called after battles, from
	 * finishBattle, and when leaving the service menu.
	 */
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

	/**
	 * Runs the frame's game logic and then draws it. In state 2 with subState 0 it moves the
	 * camera, refreshes the hover, box, blocker and trigger hits, feeds the leader's rectangle to
	 * the script, steps the roles and reads arrow keys. Every second frame it also runs the battle
	 * countdown. Drawing depends on state and subState, and effectLayer ticks at the end whatever
	 * the state.
	 */
	public final void paint(Graphics graphics) {
		if (GameScene.state == 2) {
			if (GameScene.subState == 0) {
				int stillX;
				GameScene scene = this;
				// Outside map-scroll mode the camera follows the scripted target or the leader,
				// moving by the leader's speed per frame.
				if (!GameConfig.scrollMapMode) {
					short destX = 0;
					short destY = 0;
					byte speedStep = GameData.getLeader().speed;
					if (scene.camScripted) {
						if (scene.camMode == 0) {
							destX = (short)
									(scene.camTargetX - GameCanvas.instance.getWidth() / 2);
							destY = (short)
									(scene.camTargetY - GameCanvas.instance.getHeight() / 2);
						} else if (scene.camMode == 1) {
							destX = (short)
									(scene.focusSprite.x - GameCanvas.instance.getWidth() / 2);
							destY = (short)
									(scene.focusSprite.y - GameCanvas.instance.getHeight() / 2);
						}
					} else {
						destX = (short)
								(GameData.getLeader().x - GameCanvas.instance.getWidth() / 2);
						destY = (short)
								(GameData.getLeader().y - GameCanvas.instance.getHeight() / 2);
					}
					// Clamped to the map the same way as in loadScene, including the extra reset
					// for maps narrower than the canvas.
					if (destX < 0) {
						destX = 0;
					} else if (destX > scene.mapWidth - GameCanvas.instance.getWidth()) {
						destX = (short) (scene.mapWidth - GameCanvas.instance.getWidth());
						if (destX < 0) {
							destX = 0;
						}
					}
					if (destY < 0) {
						destY = 0;
					} else if (destY > scene.mapHeight - GameCanvas.instance.getHeight()) {
						destY = (short) (scene.mapHeight - GameCanvas.instance.getHeight());
						if (destY < 0) {
							destY = 0;
						}
					}
					stillX = 0;
					int stillY = 0;
					// Example with speed 5: cameraX 100 heading for destX 107 becomes 105, then
					// 110, which is clamped back to 107. stillX and stillY record that an axis did
					// not move this frame.
					if (scene.cameraX < destX && scene.cameraX < scene.mapWidth - GameCanvas.instance.getWidth()) {
						scene.cameraX =
								(short)
										(scene.cameraX + speedStep);
						if (scene.cameraX > destX) {
							scene.cameraX =
									destX;
						}
					} else if (scene.cameraX > destX && scene.cameraX > 0) {
						scene.cameraX =
								(short)
										(scene.cameraX - speedStep);
						if (scene.cameraX < destX) {
							scene.cameraX =
									destX;
						}
					} else {
						stillX = 1;
					}
					if (scene.cameraY < destY && scene.cameraY < scene.mapHeight - GameCanvas.instance.getHeight()) {
						scene.cameraY =
								(short)
										(scene.cameraY + speedStep);
						if (scene.cameraY > destY) {
							scene.cameraY =
									destY;
						}
					} else if (scene.cameraY > destY && scene.cameraY > 0) {
						scene.cameraY =
								(short)
										(scene.cameraY - speedStep);
						if (scene.cameraY < destY) {
							scene.cameraY =
									destY;
						}
					} else {
						stillY = 1;
					}
					// A pan requested by a script ends here: once both axes stand still, camera
					// control is handed back and the script is advanced once.
					if (stillX != 0 && stillY != 0 && !scene.canMoveCamera) {

						scene.canMoveCamera = true;
						sceneScript.advance(0);
					}
				}
				// The viewport is the canvas size, or the map size when that is smaller.
				int viewW = GameCanvas.instance.getWidth() <= scene.mapWidth ? GameCanvas.instance.getWidth() : (int) scene.mapWidth;
				int viewH = GameCanvas.instance.getHeight() <= scene.mapHeight ? GameCanvas.instance.getHeight() : (int) scene.mapHeight;
				if (scene.mapView != null) {
					scene.mapView.setViewport(scene.cameraX, scene.cameraY, viewW, viewH);
				}
				if (scene.tileMap != null) {
					scene.tileMap.setViewport(scene.cameraX, scene.cameraY, viewW, viewH);
				}
				if (scene.effectLayer != null) {
					EffectLayer layer = scene.effectLayer;
					short camX = scene.cameraX;
					short camY = scene.cameraY;
					GameCanvas.instance.getWidth();
					GameCanvas.instance.getHeight();
					layer.setPosition(camX, camY);
				}
				// Collision and event checks run only with no banner shown, no pause, the script
				// not running and no battle queued.
				if (!GameCanvas.instance.isPaused() &&
						!bannerShown) {
					if ((sceneScript != null) &&
							(!sceneScript.running) &&
							(!battleQueued)) {
						if ((!sceneScript.busy) &&
								(GameScene.subState == 0)) {
							scene.hoverRole = null;
							scene.hasHoverRole = false;
							// Role hits need the leader neither active nor paused; box, blocker
							// and trigger hits need only an inactive leader.
							if ((GameData.getLeader() != null) && (!GameData.getLeader().active) && (!GameData.getLeader().paused)) {
								scene.hoverRole = scene.findCollidingRole(GameData.getLeader());

								if (scene.hoverRole != null) {
									scene.hasHoverRole = true;
								} else {
									scene.hasHoverRole = false;
								}
							}
						}

						if ((!sceneScript.busy) &&
								(GameScene.subState == 0) &&
								(GameData.getLeader() != null) &&
								(!GameData.getLeader().active)) {
							scene.hitTreasureBox =
									scene.findCollidingBox(GameData.getLeader());
							if (scene.hitTreasureBox != null) {
								scene.hasHitTreasureBox = true;
							} else {
								scene.hasHitTreasureBox = false;
							}
						}

						// A pending auto-event number is turned into link events once and then
						// cleared.
						if (GameData.eventFlag > 0) {
							sceneScript.loadLinkEvents(GameData.eventFlag);

							GameData.eventFlag = 0;
						}

						// Each frame, rect 1 of the leader is passed to the script's event and
						// pending matching, and rect 1 of members[0] to link matching.
						sceneScript.matchEvent(GameData.getLeader().getRect(1));
						sceneScript.matchPending(GameData.getLeader().getRect(1));
						sceneScript.matchLink(GameData.members[0].getRect(1));

						if ((!sceneScript.busy) &&
								(GameScene.subState == 0) &&
								(GameData.getLeader() != null) &&
								(!GameData.getLeader().active)) {
							scene.hitBlocker =
									null;

							scene.hitBlocker =
									scene.findBlockerAt(GameData.getLeader().getMoveBounds());
							if (scene.hitBlocker != null) {
								scene.hasHitBlocker = true;
							} else {
								scene.hasHitBlocker = false;
							}
						}

						if ((!sceneScript.busy) &&
								(GameScene.subState == 0) &&
								(GameData.getLeader() != null) &&
								(!GameData.getLeader().active)) {
							scene.hitTrigger =
									null;
							scene.hitTrigger =
									scene.findTriggerAt(GameData.getLeader().getMoveBounds());
							if (scene.hitTrigger != null) {
								scene.hasHitTrigger = true;
							} else {
								scene.hasHitTrigger = false;
							}
						}
					}
					// Every third frame, tile slots restart their animation. Animated autoPlay
					// roles draw their patrol area and advance a frame whenever the frame count is
					// also a multiple of animStep.
					if ((GameCanvas.instance.frameCount % 3 == 0) && (tileMap != null)) {

						for (int i = 0; (tileMap.slots != null) && (i < tileMap.slots.length); i++) {
							if (tileMap.slots[i] != null) {
								tileMap.slots[i].startAnimation();
							}
						}

						for (int i = 0; (tileMap.sprites != null) && (i < tileMap.sprites.length); i++) {
							if ((tileMap.sprites[i] != null) &&
									(tileMap.sprites[i].kind == 1) &&
									(((Role)
									tileMap.sprites[i]).imageType == 1) &&
									(((Role)
									tileMap.sprites[i]).autoPlay)) {
								((Role)
										tileMap.sprites[i]).paintPatrolArea(graphics);

								if (GameCanvas.instance.frameCount % GameData.animStep == 0) {
									((Role)
											tileMap.sprites[i]).nextFrame(true);
								}
							}
						}
					}

					// Roles with moving set take one step toward their target on every frame, in
					// both the sprite list and the overlay list.
					for (int i = 0; (scene.tileMap != null) && (scene.tileMap.sprites != null) && (i < scene.tileMap.sprites.length); i++) {
						if ((scene.tileMap.sprites[i] != null) &&
								(scene.tileMap.sprites[i].kind == 1) &&
								(((Role)
								scene.tileMap.sprites[i]).moving)) {
							((Role)
									scene.tileMap.sprites[i]).stepTowardTarget();
						}
					}
					for (int i = 0; (scene.tileMap != null) && (scene.tileMap.overlays != null) && (i < scene.tileMap.overlays.length); i++) {
						if ((scene.tileMap.overlays[i] != null) &&
								(scene.tileMap.overlays[i].kind == 1) &&
								(((Role)
								scene.tileMap.overlays[i]).moving)) {
							((Role)
									scene.tileMap.overlays[i]).stepTowardTarget();
						}
					}
					if (GameCanvas.instance.frameCount % 3 == 0) {
						for (int i = 0; (scene.tileMap != null) && (scene.tileMap.sprites != null) &&
								(i < scene.tileMap.sprites.length); i++) {
							if ((scene.tileMap.sprites[i] != null) &&
									(scene.tileMap.sprites[i].kind == 1) &&
									(((Role)
									scene.tileMap.sprites[i]).playingAction)) {
								((Role)
										scene.tileMap.sprites[i]).stepAction();
							}
						}
					}
					// Spawned roles that are engaged update their patrol on every frame.
					if (tileMap != null) {
						Sprite[] sprites = scene.tileMap.sprites;
						for (int i = 0; (sprites != null) && (i < sprites.length); i++) {
							if ((sprites[i] != null) &&
									(sprites[i].kind == 1) &&
									(((Role)
									sprites[i]).spawnFlag == 2) &&
									(((Role)
									sprites[i]).engaged)) {
								((Role)
										sprites[i]).updatePatrol();
							}
						}
					}
					// The script updates every fourth frame.
					if (GameCanvas.instance.frameCount % 4 == 0) {
						sceneScript.update();
					}
					// Input is read only outside the story, and only when movement, the script,
					// pause, dialog and popups all allow it.
					if (!GameData.loaded) {
						if ((!moveLocked) &&
								(!sceneScript.busy) &&
								(!scene.scriptLocked) &&
								(!GameCanvas.instance.isPaused()) &&
								(!scene.dialogActive) &&
								(!GameCanvas.instance.popupOpen)) {
							// Map-scroll mode pans the camera by scrollStep for each held arrow
							// and snaps it back into range after running past an edge. An axis is
							// panned only where the map is at least as large as the screen.
							if (GameConfig.scrollMapMode) {
								if (GameCanvas.instance.scene.mapView.getMapWidth() >= GameCanvas.instance.screenWidth) {
									if (scene.cameraX > 0) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.LEFT)) {
											scene.cameraX =
													(short)
															(scene.cameraX - GameConfig.scrollStep);
										}
									} else {
										scene.cameraX =
												0;
									}
								}
								if (GameCanvas.instance.scene.mapView.getMapWidth() >= GameCanvas.instance.screenWidth) {
									if (scene.cameraX < GameCanvas.instance.scene.mapView.getMapWidth() -
											GameCanvas.instance.screenWidth) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.RIGHT)) {
											scene.cameraX =
													(short)
															(scene.cameraX + GameConfig.scrollStep);
										}
									} else {
										scene.cameraX =
												(short)
														(GameCanvas.instance.scene.mapView.getMapWidth() -
														GameCanvas.instance.screenWidth);
									}
								}
								if (GameCanvas.instance.scene.mapView.getMapHeight() >= GameCanvas.instance.screenHeight) {
									if (scene.cameraY > 0) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.UP)) {
											scene.cameraY =
													(short)
															(scene.cameraY - GameConfig.scrollStep);
										}
									} else {
										scene.cameraY =
												0;
									}
								}
								if (GameCanvas.instance.scene.mapView.getMapHeight() >= GameCanvas.instance.screenHeight) {
									if (scene.cameraY < GameCanvas.instance.scene.mapView.getMapHeight() -
											GameCanvas.instance.screenHeight) {
										if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.DOWN)) {
											scene.cameraY =
													(short)
															(scene.cameraY + GameConfig.scrollStep);
										}
									} else {
										scene.cameraY =
												(short)
														(GameCanvas.instance.scene.mapView.getMapHeight() -
														GameCanvas.instance.screenHeight);
									}
								}
							} else if ((GameScene.state == 2) &&
									(!scene.camScripted) &&
									(scene.canMoveCamera) &&
									(GameScene.subState == 0)) {
								// Only one arrow counts per frame, checked in the order LEFT,
								// RIGHT, UP, DOWN, which set facing codes 2, 3, 1 and 0.
								if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.LEFT)) {
									GameData.getLeader().setDirection(2);
									GameData.getLeader().advance();
								} else if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.RIGHT)) {
									GameData.getLeader().setDirection(3);
									GameData.getLeader().advance();
								} else if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.UP)) {
									GameData.getLeader().setDirection(1);
									GameData.getLeader().advance();
								} else if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.DOWN)) {
									GameData.getLeader().setDirection(0);
									GameData.getLeader().advance();
								} else {
									// With no arrow held, a standing leader resets every member to
									// frame 0, while a paused leader keeps animating every
									// animStep frames.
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

			// battleCountdown starts at 5 and drops every second frame, so the screen blinks white
			// for about ten frames before the battle. Keys are discarded meanwhile.
			if (GameCanvas.instance.frameCount %
					2 == 0) {
				GameScene scene = this;
				if (scene.battleQueued) {

					GameCanvas.instance.keyState = null;

					scene.blinkOn = !scene.blinkOn;

					scene.battleCountdown = (byte)
							(scene.battleCountdown - 1);
					if (scene.battleCountdown <= 0) {

						scene.battleQueued = false;

						scene.blinkOn = false;

						scene.fightScreen = null;

						// The scene unloads through onPause before the BattleScene is built, so
						// when unloadBeforeBattle is set a reload follows the battle.
						GameCanvas.instance.scene.onPause();
						if (!GameConfig.model.equals("N7610")) {
							ResourceCache.clearAll();
						}
						if (GameConfig.moreSleep) {
							GameCanvas.sleep(200, true);
						}

						scene.fightScreen = new BattleScene();

						scene.fightScreen.eventData = scene.eventData;

						BattleScene.heroes =
								GameData.getActiveMembers();
						// A scripted battle keeps a non-zero battleMode and turns 0 into 2; a
						// random battle always uses mode 0.
						if (scene.eventData != null) {
							if (BattleScene.battleMode == 0) {
								BattleScene.battleMode = 2;
							}
						} else {
							BattleScene.battleMode = 0;
						}
						// Without battle data no battle starts and the subState is left as it was.
						// scriptLocked is released in both cases.
						if (scene.fightScreen.hasBattleData()) {
							GameScene.subState = 3;

							scene.fightScreen.start();

							Main.self.stopMusic();
						} else {
							scene.fightScreen = null;
						}
						scene.scriptLocked = false;
					}
				}
			}
			// The offset is reset on every frame without shaking, so the layers return to their
			// rest position as soon as it stops.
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

			// flashTimer starts at 10 from clearRole and drops by one every second frame, toggling
			// visibility each time. The role blinks nine times, then is removed and the script
			// advances.
			if ((flashing) &&
					(GameCanvas.instance.frameCount % 2 == 0)) {

				flashTimer = (byte)
						(flashTimer - 1);
				if (flashTimer > 0) {
					flashingRole.visible = !flashingRole.visible;
				} else {
					flashingRole.visible = false;
					if (tileMap != null) {
						tileMap.removeSprite(flashingRole);
					}
					flashingRole = null;

					flashing = false;

					sceneScript.advance(0);
				}
			}
		}
		GameScene scene = this;
		if (GameScene.state == 1) {
			if (scene.loadingView != null) {
				scene.loadingView.paint(graphics);
			}
		} else if (GameScene.state == 2) {
			graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			if ((GameScene.subState == 0) || (GameScene.subState == 1)) {
				// On touch screens without shaking, the map, effects and interface are redrawn
				// only every second frame.
				int frameStep = 1;
				if ((!scene.shaking) && (GameConfig.useTouchScreen)) {
					frameStep = 2;
				}
				if (GameCanvas.instance.frameCount % frameStep == 0) {

				UiPainter.fillScreen(graphics, scene.backgroundColor);

				short viewW = (short) GameCanvas.instance.getWidth();
				short viewH = (short) GameCanvas.instance.getHeight();
				if (scene.mapView != null) {
					viewW =
							(short)
									Math.min(GameCanvas.instance.getWidth(), scene.mapView.getMapWidth());

					viewH =
							(short)
									Math.min(GameCanvas.instance.getHeight(), scene.mapView.getMapHeight());
				}

				// From here drawing is relative to the map's centring offset. The emotion bubble,
				// scene effects, transition and particles are drawn after translating by the
				// negative camera, and each translation is undone afterwards.
				graphics.setClip(scene.offsetX, scene.offsetY, viewW, viewH);
				graphics.translate(scene.offsetX, scene.offsetY);
				if (scene.mapView != null) {
					scene.mapView.paintLayer(graphics, 0, scene.shakeOffset);
				}
				// Scene 51 draws the same water image under its tiles; three listed device models
				// draw it still instead of animated.
				if (scene.sceneId == 51) {
					Image waterImage =
							ChapterScene.loadImage("/map/pics/bbg00.jpg");
					if (GameConfig.model.equals("E6") || GameConfig.model.equals("E680") || GameConfig.model.equals("E2")) {
						graphics.drawImage(waterImage, 0, 0, 20);
					} else {
						ChapterScene.drawWater(graphics, waterImage, 0, 1, 1);

					}
				} else {
					ChapterScene.resetWater();
				}
				// Scene 1 labels appear only after the screen transition ends. The label data is
				// loaded on first use; with mapname.png loaded each label is a strip of 12 by 12
				// frames given by mapNameIndices, otherwise the text from mapNames.
				if ((scene.sceneId == 1) &&
						(ScreenTransition.instance != null) &&
						(!ScreenTransition.instance.isActive())) {
					if (scene.mapPositions == null) {
						String nameText = ResourceUtil.readText("/bin/worldname.txt");

						scene.mapNameImage =

								ResourceCache.getImage("/gf/mapname.png");

						scene.mapNameIndices =
								ResourceUtil.readShortMatrix(nameText, "nameInBigMap:", "end", "=");

						scene.mapPositions =
								ResourceUtil.readShortMatrix(nameText, "posInBigMap:", "end", "=");

						scene.mapNames =
								ResourceUtil.readStringsBetween(nameText, "name:", "end", "=", ",");
					}

					graphics.translate(-scene.cameraX, -scene.cameraY);
					for (int i = 0; (scene.mapPositions != null) && (i < scene.mapPositions.length); i++) {
						if (scene.mapNameImage != null) {

							ResourceUtil.drawFrames(graphics, scene.mapNameImage, 12, 12, scene.mapNameIndices[i], scene.mapPositions[i][0], scene.mapPositions[i][1], 0, 36);
						} else {

							WidgetUtil.drawShadowedText(graphics, scene.mapNames[i], scene.mapPositions[i][0], scene.mapPositions[i][1], 6995957, 1251882, 36);
						}
					}
					graphics.translate(scene.cameraX, scene.cameraY);
				}
				if (scene.tileMap != null) {
					scene.tileMap.paintLayers(graphics, 0, scene.shakeOffset);
				}
				if (scene.mapView != null) {
					scene.mapView.paintFromSplit(graphics, 0, scene.shakeOffset);
				}
				if (scene.tileMap != null) {
					scene.tileMap.paintForeground(graphics, 0, scene.shakeOffset);
				}
				graphics.translate(-scene.cameraX, -scene.cameraY);
				// The bubble is drawn only while a dialog box exists, in map coordinates.
				if ((scene.emotionAnim != null) && (scene.dialogBox != null)) {
					short speakerId = scene.dialogBox.speakerId;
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
						scene.emotionAnim.paint(graphics);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							scene.emotionAnim.nextFrame(true);
						}
					}
				}
				graphics.translate(scene.cameraX, scene.cameraY);
				if (scene.effectLayer != null) {
					scene.effectLayer.paint(graphics, 0, 0);
				}
				graphics.translate(-scene.cameraX, -scene.cameraY);
				// An effect with timer 3 plays three times: at each last frame the timer drops
				// from 3 to 2 to 1 and the effect restarts, then it is removed and advance(2) is
				// called. When every slot is null, drawn stays 0 and both arrays are freed.
				int drawn = 0;
				for (int i = 0; (scene.sceneEffects != null) && (i < scene.sceneEffects.length); i++) {
					if (scene.sceneEffects[i] != null) {

						scene.sceneEffects[i].paint(graphics);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							if (scene.sceneEffects[i].getFrameIndex() < scene.sceneEffects[i].getCurrentAnimFrameCount() - 1) {
								scene.sceneEffects[i].nextFrame(false);
							} else if (scene.effectTimers[i] <= 1) {

								scene.sceneEffects[i].visible = false;

								scene.sceneEffects[i] = null;

								sceneScript.advance(2);
							} else {
								scene.effectTimers[i] =

										((byte) (scene.effectTimers[i] - 1));
								scene.sceneEffects[i].setFrameIndex(0);
							}
						}
						drawn = 1;
					}
				}
				if ((scene.sceneEffects != null) && (drawn == 0)) {

					scene.effectTimers = null;

					scene.sceneEffects = null;
				}
				// The transition plays once. On its last frame it applies any pendingSpawn and
				// then advances the script.
				if (scene.transitionAnim != null) {

					scene.transitionAnim.paint(graphics);
					if (GameCanvas.instance.frameCount % 2 == 0) {
						if (scene.transitionAnim.getFrameIndex() < scene.transitionAnim.getCurrentAnimFrameCount() - 1) {
							scene.transitionAnim.nextFrame(false);
						} else {
							scene.transitionAnim = null;
							if ((scene.pendingSpawn != null) &&
									(scene.pendingSpawn.length == 5)) {
								scene.spawnRole(scene.pendingSpawn[0], scene.pendingSpawn[1], scene.pendingSpawn[2], scene.pendingSpawn[3], scene.pendingSpawn[4]);

								scene.pendingSpawn = null;
							}
							sceneScript.advance(0);
						}
					}
				}
				// Each active column is clipped to a strip columnStep tall at columnX, and the
				// image is drawn shifted left or right by offset depending on columnSpeed. A
				// column switches off on a random draw below 16 in the range 0 to 100. With
				// followCamera the strip is placed relative to the camera and the centring offset.
				if (scene.screenEffect != null) {
					Particles effect = scene.screenEffect;

					if (effect.active) {
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						for (short col = 0; col < effect.columnCount; col = (short) (col + 1)) {
							if (effect.columnActive[col]) {
								int cx = 0;
								int cy = effect.columnX[col];
								if (effect.followCamera) {
									cx = GameCanvas.instance.scene.cameraX - GameCanvas.instance.scene.offsetX;
									cy =
											GameCanvas.instance.scene.cameraY -
											GameCanvas.instance.scene.offsetY + effect.columnX[col];
								}

								graphics.setClip(
										cx, cy,
										GameCanvas.instance.getWidth(), effect.columnStep);
								if (effect.sprite != null) {
									if (effect.columnSpeed[col] == 0) {
										effect.sprite.setPosition(effect.startX - effect.offset, effect.startY);

										effect.sprite.paint(graphics);

									} else if (effect.columnSpeed[col] == 1) {
										effect.sprite.setPosition(effect.startX + effect.offset, effect.startY);

										effect.sprite.paint(graphics);
									}
								} else if (effect.columnSpeed[col] == 0) {
									graphics.drawImage(effect.image, effect.startX - effect.offset, effect.startY, 33);
								} else if (effect.columnSpeed[col] == 1) {
									graphics.drawImage(effect.image, effect.startX + effect.offset, effect.startY, 33);
								}
							}
							if ((effect.columnActive[col]) &&
									(GameData.randomRange(GameCanvas.random, 0, 100) < 16)) {
								effect.columnActive[col] = false;
							}
						}

						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					short effW;
					if (effect.sprite != null) {
						short[] bounds =
								effect.sprite.getBounds();

						effW = bounds[2];
					} else {
						effW = (short) effect.image.getWidth();
					}
					short limit;
					// The offset grows by 1 per frame up to half the image width, or by spacing up
					// to a fifth when selectedIndex is set. A 40-pixel image with no selection
					// ends after 20 frames.
					if (effect.selectedIndex < 0) {

						effect.offset++;
						limit = (short)
								(effW / 2);
					} else {

						effect.offset += effect.spacing;
						limit = (short)
								(effW / 5);
					}
					if (effect.offset >= limit) {
						effect.active = false;
					}
					if (!scene.screenEffect.active) {

						scene.screenEffect = null;

						sceneScript.advance(0);
					}
				}

				// Back at the centring offset for overlays, weather and debug drawing, then back
				// to the screen origin for the interface.
				graphics.translate(scene.cameraX, scene.cameraY);
				if (scene.tileMap != null) {
					scene.tileMap.paintOverlays(graphics, 0, 0);
				}
				scene.paintWeather(graphics);
				scene.paintDebug(graphics);
				graphics.translate(-scene.offsetX, -scene.offsetY);
				// The map-scroll hint alternates its shadow colour with blinkFrame.
				if (GameConfig.scrollMapMode) {
					int hintColor = 0;
					if (scene.blinkFrame == 0) {
						hintColor = 16356926;
					} else {
						hintColor = 0;
					}
					if (scene.blinkTick < 10) {
						scene.blinkTick++;
					} else {

						scene.blinkTick =

								0;
						scene.blinkFrame++;
						if (scene.blinkFrame >= 2) {
							scene.blinkFrame =
									0;
						}
					}
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
					WidgetUtil.drawShadowedText(graphics, "查看地图中", GameCanvas.instance.screenWidth / 2, 10, 11867911, hintColor, 17);

					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				// Two listed models put the menu icon bottom right and the animation bottom left;
				// all others the reverse. The animation is created on the first idle frame and
				// drawn from the next one on.
				if (scene.isIdle(0)) {
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
					if (scene.menuIcon == null) {
						scene.menuIcon = ResourceCache.loadImage("/gf/menuIcon.png", 0);
					}
					if (GameConfig.model.equals("E2") || GameConfig.model.equals("V8")) {
						graphics.drawImage(scene.menuIcon, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight - 4, 40);
					} else {
						graphics.drawImage(scene.menuIcon, 0, GameCanvas.instance.screenHeight - 4, 36);
					}
					if (scene.shopAnimation == null) {
						scene.shopAnimation =
								new AnimatedSprite();
						String smsPath = "/av/public/smsav.av";
						scene.shopAnimation.loadWithFlags(smsPath,
								new StringBuffer().append(WidgetUtil.parentDirectory(smsPath)).append("pics/").toString(), 2
						);
						if (GameConfig.model.equals("E2") || GameConfig.model.equals("V8")) {
							scene.shopAnimation.setPosition(13, GameCanvas.instance.screenHeight - 13);
						} else {
							scene.shopAnimation.setPosition(GameCanvas.instance.screenWidth - 13, GameCanvas.instance.screenHeight - 13);
						}
					} else {
						scene.shopAnimation.paint(graphics);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							scene.shopAnimation.nextFrame(true);
						}
					}
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				graphics.setColor(16711680);
				String titleText = scene.sceneName;
				// With allowDebug the scene id is appended to the title, e.g. a name followed by
				// "(12)".
				if (GameConfig.allowDebug) {
					titleText =
							new StringBuffer().append(titleText).append("(").append(scene.sceneId).append(")").toString();
				}
				ResourceUtil.drawOutlinedString(graphics, titleText, 5, 6, 16646042, 7739658, 20);
				// A hovered role's title is shown only if it is not a party member.
				if ((scene.hasHoverRole) &&
						(scene.hoverRole != null) &&
						(Role.findById(GameData.members, scene.hoverRole.id) == null)) {
					ResourceUtil.drawOutlinedString(graphics, scene.hoverRole.title, GameCanvas.instance.getWidth() - 4, 6, 12646647, 799831, 24);
				}
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				UiPainter.drawOverlay(graphics);
				graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				if (GameScene.subState == 0) {
					if (scene.isIdle(0)) {
						if (quickInfoAnim == null) {

							quickInfoAnim = new AnimatedSprite();
							String quickPath = "av/sysAv/quickInfo.av";
							quickInfoAnim.loadWithFlags(quickPath, new StringBuffer().append(WidgetUtil.parentDirectory(quickPath)).append("pics/").toString(), 0
							);
							quickInfoAnim.setPosition(GameCanvas.instance.getWidth() / 2, GameCanvas.instance.screenHeight);
						}
						quickInfoAnim.paint(graphics);
						if (GameCanvas.instance.frameCount % 2 == 0) {
							quickInfoAnim.nextFrame(true);
						}
					}
				} else if (GameScene.subState == 1) {
					quickInfoAnim = null;
					if (popupAnim != null) {
						popupAnim.paint(graphics);
						// Animation 0 is played once; on its last frame the sprite switches to the
						// looping animation 1 from frame 0.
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

						GameCanvas.drawLeftSoftKey(graphics);

						GameCanvas.drawRightSoftKey(graphics);
					}
				}
				if (ScrollingText.running) {
					ScrollingText.draw(graphics);
				}
				// Fades run only with no battle screen. Growing by 4 from 0 reaches fadeMax 80
				// after 20 frames, and shrinking back takes as many. Each end calls advance(0)
				// once, on the frame the limit is reached.
				if (scene.fightScreen == null) {

					boolean fade = scene.fadingIn;
					if (fade && fadeLevel < fadeMax &&
							(fadeLevel = (byte) (fadeLevel + 4)) >= fadeMax && sceneScript != null) {
						sceneScript.advance(0);
					}
					if (!fade && fadeLevel > 0 && (fadeLevel = (byte) (fadeLevel - 4)) <= 0 && sceneScript != null) {
						sceneScript.advance(0);
					}
					if (fadeLevel > 0) {
						UiPainter.fillColorRect(graphics, 0, 0, GameCanvas.instance.getWidth(), fadeLevel, 0);
						UiPainter.fillColorRect(graphics, 0, GameCanvas.instance.getHeight() - fadeLevel, GameCanvas.instance.getWidth(), fadeLevel, 0);
					}
				}

				if ((scene.dialogActive) && (scene.dialogBox != null)) {
					scene.dialogBox.paint(graphics);
				}
				}
			}

			else if (GameScene.subState == 2) {
				scene.inGameMenu.paint(graphics);
			}

			else if (GameScene.subState == 3) {
				if (scene.fightScreen != null) {
					scene.fightScreen.paint(graphics);
				}
			}

			else if (GameScene.subState == 6) {
				InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);

				ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage("/gf/smsTopic.png", 0), 89, 18, 0, GameCanvas.instance.screenWidth >> 1, 6, 17, 0);

				// Centres the items vertically. With screenHeight 320, three items and rowHeight
				// 16: (320 - 64 - 20 - 3) / 2 + 16 + 5 = 137, with items 26 pixels apart.
				short menuY = (short)
						((GameCanvas.instance.screenHeight - (scene.menuItems.length + 1) * WidgetUtil.rowHeight - (scene.menuItems.length - 1) * 10 - 3) / 2 +
						WidgetUtil.rowHeight + 5);

				for (int i = 0; i < scene.menuItems.length; i++) {
					if (i == scene.menuCursor) {
						ResourceUtil.drawOutlinedString(graphics, scene.menuItems[i], GameCanvas.instance.screenWidth >> 1, menuY + (WidgetUtil.rowHeight + 10) * i, 15986462, 16738816, 17);
					} else {

						graphics.setColor(5374207);
						graphics.drawString(scene.menuItems[i], GameCanvas.instance.screenWidth >> 1, menuY + (WidgetUtil.rowHeight + 10) * i, 17);
					}
				}

				// A single space is shown when no hint lines are loaded.
				String hint = " ";
				if (DataInit.hintLines != null) {
					hint = DataInit.hintLines[0];
				}
				short hintW = (short)
						(GameCanvas.instance.getWidth() - 6);
				short hintH = (short)
						(WidgetUtil.rowHeight << 1);

				WidgetUtil.drawScrollingText(graphics, hint, 1973790, 19, (short) (GameCanvas.instance.getHeight() - hintH - 3), hintW - 32, hintH, 10, 1, false);

				GameCanvas.drawLeftSoftKey(graphics);

				GameCanvas.drawRightSoftKey(graphics);
			} else if (GameScene.subState == 7) {

				if (ShopScreen.instance != null) {

					ShopScreen.instance.paint(graphics);
				}
			} else if (GameScene.subState == 8) {
				if (scene.giftView != null) {
					RewardScreen gift = scene.giftView;

					// Reward state 0 shows the menu and spending total over the footer; state 1
					// shows the selected entry's title and info page over a tiled background.
					if (gift.state == 0) {
						InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
					} else {
						UiPainter.drawTiledBackground(graphics, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, (byte) 0);
					}

					if (gift.state == 0) {
						ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage("/gf/smsTopic.png", 0), 89, 18, 3, GameCanvas.instance.screenWidth >> 1, 6, 17, 0);

						gift.menu.paint(graphics, (byte) 0, true);

						String costText = new StringBuffer().append("当前消费").append(ShopScreen.spentTotal).append("元").toString();
						short costW = (short)
								(GameCanvas.instance.getWidth() - 6);
						short costH = (short)
								(WidgetUtil.rowHeight << 1);
						WidgetUtil.drawScrollingText(graphics, costText, 1973790, 19, (short) (GameCanvas.instance.getHeight() - costH - 3), costW - 32, costH, 10, 1, false);
					} else if (gift.state == 1) {
						graphics.setColor(255);
						graphics.drawString(gift.menuItems[gift.selectedIndex][0], GameCanvas.instance.screenWidth / 2, 7, 17);

						RichText.drawPage(graphics, gift.infoPanel, gift.left, gift.top, gift.width, gift.height, gift.scrollOffset, gift.visibleRows, false);
					}
					if ((gift.dialogOpen) && (gift.dialog != null)) {
						gift.dialog.paint(graphics);
					}
					GameCanvas.drawLeftSoftKey(graphics);

					GameCanvas.drawRightSoftKey(graphics);
				}
			} else if (GameScene.subState == 4) {
				if (scene.shopView != null) {

					scene.shopView.drawShop(graphics);
				}
			} else if (GameScene.subState == 5) {
				if (scene.upgradeView != null) {

					scene.upgradeView.draw(graphics);
				}
			} else if (GameScene.subState == 9) {
				if (scene.compoundView != null) {

					scene.compoundView.paint(graphics);
				}
			} else if (GameScene.subState == 10) {
				if (ShopMenu.instance != null) {
					ShopMenu shop = ShopMenu.instance;

					// ShopMenu states 0 and 1 show the menu; 2 and 3 show a message page on a
					// tiled background under a fixed title.
					if (ShopMenu.state == 0 || ShopMenu.state == 1) {
						InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
					} else {

						UiPainter.drawTiledBackground(graphics, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, (byte) 0);
					}

					if (ShopMenu.state == 0 || ShopMenu.state == 1) {
						ResourceUtil.drawImageTile(graphics, ResourceCache.loadImage("/gf/smsTopic.png", 0), 89, 18, 2, GameCanvas.instance.screenWidth >> 1, 6, 17, 0);

						shop.menu.paint(graphics, true);
					} else if (ShopMenu.state ==
							2) {
						graphics.setColor(255);
						graphics.drawString("购买确认", GameCanvas.instance.screenWidth / 2, 6, 17);

						if (shop.messageBox !=
								null) {
							RichText.drawPage(graphics, shop.messageBox, shop.padding,
									shop.menuTop, shop.menuWidth, shop.menuHeight, shop.scrollIndex, shop.visibleRows, false);
						}
					} else if (ShopMenu.state ==
							3) {
						graphics.setColor(255);
						graphics.drawString("购买成功", GameCanvas.instance.screenWidth / 2, 6, 17);

						if (shop.messageBox !=
								null) {
							RichText.drawPage(graphics, shop.messageBox, shop.padding,
									shop.menuTop, shop.menuWidth, shop.menuHeight, shop.scrollIndex, shop.visibleRows, false);
						}
					}

					shop.paint(graphics);
				}
			} else if (GameScene.subState == 11) {
				if (BuyMoneyScreen.instance != null) {

					BuyMoneyScreen.instance.paint(graphics);
				}
			}

			graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

			// The story is drawn over the current screen while GameData.loaded is set.
			if (GameData.loaded) {

				scene.paintStory(graphics);
			}
			if (ScreenTransition.instance != null) {

				ScreenTransition.instance.paint(graphics);
			}
			// The scene banner waits until the screen transition is no longer active.
			if (ScreenTransition.instance != null &&
					!ScreenTransition.instance.isActive() && scene.tipBanner != null) {
				scene.tipBanner.paint(graphics);
			}
			scene.paintSubtitle(graphics);
			// The battle countdown toggles blinkOn, which fills the whole screen white on
			// alternate frames.
			if (scene.blinkOn) {
				UiPainter.fillScreen(graphics, 16777215);
			}
		} else if (GameScene.state == 3) {

			graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			UiPainter.fillScreen(graphics, 0);
			scene.paintStory(graphics);
		} else if (GameScene.state == 4) {
			if (ChapterScene.instance != null) {

				ChapterScene.instance.paint(graphics);
			}
			if (ScreenTransition.instance != null) {

				ScreenTransition.instance.paint(graphics);
			}
		}
		// Ticks whatever state is shown.
		if (effectLayer != null) {

			effectLayer.tick();
		}
	}

	/**
	 * True when no popup, dialog or busy script is present, no transition is active, the game is
	 * not paused and the subState is not 1; with unloadBeforeBattle the subState check is ignored.
	 * Controls whether the menu icon and quick info animation are drawn.
	 */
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

	/**
	 * Draws weather in map coordinates over an area starting 40 pixels left of and 30 above the
	 * camera and 80 by 60 larger than the canvas. Rain is drawn after translating back. A layer
	 * that is off has its state reset on every frame.
	 */
	public final void paintWeather(Graphics graphics) {
		graphics.translate(-cameraX, -cameraY);
		if (showParticles) {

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

	/**
	 * With GameConfig.debug on, draws map rectangles, the tile map, spawned roles' patrol areas,
	 * the script's debug view and the pointer rectangle. Exceptions are printed and ignored.
	 */
	private void paintDebug(Graphics graphics) {
		try {
			if (GameConfig.debug) {
				graphics.translate(-cameraX, -cameraY);
				if (mapView != null) {
					mapView.paintRects(graphics);
				}

				if (tileMap != null) {

					tileMap.paint(graphics);
				}

				if (tileMap != null) {
					Sprite[] sprites = tileMap.sprites;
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
				// The rectangle is normalised from its two corners: pointer (50,40) and target
				// (20,90) give left 20, top 40, width 30, height 50.
				int left = pointerX < targetX ? pointerX : targetX;
				int top = pointerY < targetY ? pointerY : targetY;
				int right = targetX > pointerX ? targetX : pointerX;
				int bottom = targetY > pointerY ? targetY : pointerY;

				graphics.translate(-cameraX, -cameraY);

				graphics.drawRect(left, top, right - left, bottom - top);
				graphics.setColor(0);
				// The label is drawn twice, once in colour 0 one pixel down and right and once in
				// white on top, which gives it a shadow.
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes a key to whichever screen is active. All input is ignored while movement or the
	 * script is locked, the game is paused or a banner is shown. In scene 51 while walking, keys
	 * 0, 1, 3, 7 and 9 are ignored. While the story runs a key only matters once it has finished,
	 * and then it returns to the cover.
	 */
	protected final void keyPressed(int key) {
		if (!moveLocked &&
				!scriptLocked && !GameCanvas.instance.isPaused() && !bannerShown) {
			int[] blocked =
					new int[] {
					Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9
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
					inGameMenu.handleKey(key);
					return;
				}
				if (GameScene.subState == 3) {
					BattleController.handleKey(key);
					return;
				}
				// FIRE or the left soft key clears caches, opens the screen matching the selected
				// label and resets the cursor. The right soft key leaves the menu, restores role
				// states and calls onResume.
				if (GameScene.subState == 6) {
					if (key == Canvas.FIRE ||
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
					// The cursor wraps: UP from 0 goes to the last item, and DOWN from the last
					// item goes to 0.
					if (key == Canvas.UP) {

						menuCursor -= 1;
						if (menuCursor < 0) {

							menuCursor = menuItems.length - 1;
							return;
						}
					} else if (key == Canvas.DOWN) {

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
							upgradeView.onKey(key);
							return;
						}
						if (GameScene.subState == 9) {
							if (compoundView !=
									null) {
								compoundView.handleKey(key);
								return;
							}
						} else if (GameScene.subState == 10) {
							if (ShopMenu.instance != null) {
								ShopMenu.instance.handleKey(key);
								return;
							}
						} else {
							// Any subState without its own screen, including 0 and 1, passes the
							// key to GameInput.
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
				// A key while the story still scrolls speeds it up instead of ending it.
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

	/**
	 * Turns a press into a soft-key press or forwards it to the active screen, then records it for
	 * the debug rectangle.
	 */
	public final void pointerPressed(int px, int py) {
		if (GameScene.state == 2) {
			if (GameScene.subState == 2) {
				InGameMenu menu = inGameMenu;
				// A press counts as a soft key when a zero-size rectangle at that point collides
				// with the soft key area.
				if (ResourceUtil.collidesWith(new short[] {
						(short) px, (short) py, 0, 0
				}, GameCanvas.leftSoftArea)) {
					menu.handleKey(KeyCodes.leftSoftKey);
				} else if (ResourceUtil.collidesWith(new short[] {
						(short) px, (short) py, 0, 0
				}, GameCanvas.rightSoftArea)) {
					menu.handleKey(KeyCodes.rightSoftKey);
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

				if (ResourceUtil.collidesWith(new short[] {
						(short) px, (short) py, 0, 0
				}, GameCanvas.leftSoftArea)) {

					shop.handleKey(KeyCodes.leftSoftKey);
				} else if (ResourceUtil.collidesWith(new short[] {
						(short) px, (short) py, 0, 0
				}, GameCanvas.rightSoftArea)) {

					shop.handleKey(KeyCodes.rightSoftKey);
				}
			} else if (GameScene.subState == 5) {
				upgradeView.onPointer(px, py);
			} else if (GameScene.subState == 9) {
				if (compoundView != null) {
					compoundView.handlePointer(px, py);
				}
			} else if (GameScene.subState == 10) {
				if (ShopMenu.instance != null) {
					ShopMenu shop = ShopMenu.instance;
					if (ResourceUtil.collidesWith(new short[] {
							(short) px, (short) py, 0, 0
					}, GameCanvas.leftSoftArea)) {

						shop.handleKey(KeyCodes.leftSoftKey);
					} else if (ResourceUtil.collidesWith(new short[] {
							(short) px, (short) py, 0, 0
					}, GameCanvas.rightSoftArea)) {

						shop.handleKey(KeyCodes.rightSoftKey);
					}
				}
			} else if (GameScene.subState == 11) {
				if (BuyMoneyScreen.instance != null) {

					BuyMoneyScreen.instance.pointerPressed(px, py);
				}
			} else {
				GameInput.handlePointer(px, py);
			}
		} else if (GameScene.state == 4) {
			if (ChapterScene.instance != null) {
				ChapterScene.instance.pointerPressed(px, py);
			}
		}
		// Outside battle the press is stored in map coordinates: px 50 with cameraX 100 and
		// offsetX 20 gives pointerX 130. The drag target starts at the same point.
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

	/**
	 * Moves the drag end of the debug rectangle, converting screen to map coordinates as
	 * pointerPressed does.
	 */
	public final void setMouseTarget(int px, int py) {
		targetX =
				(px + cameraX - offsetX);
		targetY =
				(py + cameraY - offsetY);
	}

	/**
	 * Same conversion as setMouseTarget, for touch drags.
	 */
	public final void setTouchTarget(int px, int py) {
		targetX =
				(px + cameraX - offsetX);
		targetY =
				(py + cameraY - offsetY);
	}

	/**
	 * Returns the first frame-0 kind-2 sprite whose rectangle, grown by 5 pixels on every side,
	 * meets the role's move bounds, or null; a rectangle {10,10,16,16} is tested as {5,5,26,26}.
	 * Any exception, such as a null tileMap, is printed and also gives null.
	 */
	private ImageSprite findCollidingBox(Role role) {
		try {
			for (int i = 0; (tileMap.sprites != null) && (i < tileMap.sprites.length); i++) {
				if ((tileMap.sprites[i] != null) && (role != tileMap.sprites[i]) &&
						(tileMap.sprites[i].kind == 2)) {
					short[] box =
							role.getMoveBounds();
					short[] other;
					if ((other = tileMap.sprites[i].getRect(1)) != null) {
						other[0] = ((short)
								(other[0] - 5));
						other[1] = ((short)
								(other[1] - 5));
						other[2] = ((short)
								(other[2] + 10));
						other[3] = ((short)
								(other[3] + 10));
						if (ResourceUtil.intersects(box[0], box[1], box[2], box[3], other[0], other[1], other[2], other[3]) && ((ImageSprite)
								tileMap.sprites[i]).frame == 0) {
							return (ImageSprite)
									tileMap.sprites[i];
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same grown-rectangle test against kind-3 sprites. Returns the first HitBox that meets box,
	 * or null.
	 */
	private HitBox findBlockerAt(short[] box) {
		try {
			for (int i = 0; (tileMap != null) && (tileMap.sprites != null) && (i < tileMap.sprites.length); i++) {
				short[] other;
				if ((tileMap.sprites[i] != null) &&
						(tileMap.sprites[i].kind == 3) && ((other =
						tileMap.sprites[i].getRect(1)) != null)) {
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
								tileMap.sprites[i];
					}
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same grown-rectangle test against kind-4 sprites. Returns the first FrameSprite that meets
	 * box, or null.
	 */
	private FrameSprite findTriggerAt(short[] box) {
		try {
			for (int i = 0; (tileMap != null) && (tileMap.sprites != null) && (i < tileMap.sprites.length); i++) {
				short[] other;
				if ((tileMap.sprites[i] != null) &&
						(tileMap.sprites[i].kind == 4) && ((other =
						tileMap.sprites[i].getRect(1)) != null)) {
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
								tileMap.sprites[i];
					}
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same grown-rectangle test against kind-1 sprites other than role itself, party members
	 * included. Returns the first match in list order.
	 */
	private Role findCollidingRole(Role role) {
		try {
			for (int i = 0; (tileMap.sprites != null) && (i < tileMap.sprites.length); i++) {
				if ((tileMap.sprites[i] != null) && (role != tileMap.sprites[i]) &&
						(tileMap.sprites[i].kind == 1)) {
					short[] box =
							role.getMoveBounds();
					short[] other;
					if ((other = tileMap.sprites[i].getRect(1)) != null) {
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
									tileMap.sprites[i];
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads texts from index start into the dialog box as pages. It skips texts[start] when that
	 * text begins with "0" and replaces each "&" with the leader's title, writing the result back
	 * into the caller's array. With no pages left, pages is null. The speaker is turned toward the
	 * leader before the first entry loads.
	 */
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
		dialogBox.pages = result;

		dialogBox.pageIndex = 0;
		turnSpeakerToLeader();

		dialogBox.loadEntry();

		dialogBox.active = true;

		dialogActive = true;
	}

	/**
	 * Also clears the hover and GameInput's selected role, so the role that was talked to is not
	 * reported again until the next collision check finds it.
	 */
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

	/**
	 * Turns the NPC of the current script event toward the leader along the larger axis. Before
	 * that it disengages the NPC and, if none is stored yet, keeps its facing in pendingDirection.
	 * Example: a leader 30 above and 10 right of the NPC gives dy -30 and dx 10, so the NPC faces
	 * 1, the code UP sets. Only NPCs with spawnFlag up to 2 turn.
	 */
	public static void turnSpeakerToLeader() {
		if (sceneScript.current != null && sceneScript.current.npc != null) {

			sceneScript.current.npc.disengage();
			if (sceneScript.current.npc.spawnFlag <= 2) {
				if (sceneScript.current.npc.pendingDirection < 0) {

					sceneScript.current.npc.pendingDirection = sceneScript.current.npc.direction;
				}
				int dy =
						GameData.getLeader().y - sceneScript.current.npc.y;

				int dx =
						GameData.getLeader().x - sceneScript.current.npc.x;
				if (Math.abs(dy) > Math.abs(dx)) {
					if (dy < 0) {

						sceneScript.current.npc.setDirection(1);
					} else {
						sceneScript.current.npc.setDirection(0);
					}
				} else {
					if (dx < 0) {
						sceneScript.current.npc.setDirection(2);
					} else {
						sceneScript.current.npc.setDirection(3);
					}
				}
			}
		}
	}

	/**
	 * Parses every text from start onward as a byte: {"x","3","12"} with start 1 gives {3,12}. A
	 * non-numeric or out-of-range text throws NumberFormatException.
	 */
	public final void startScriptBattle(String[] texts, int start) {
		byte[] data = new byte[texts.length -
				start];
		for (int i = 0; i < data.length; i++) {
			data[i] = Byte.parseByte(texts[(i + start)]);
		}
		queueBattle(data);
	}

	public final void startRandomBattle() {
		queueBattle((byte[]) null);
	}

	/**
	 * Locks the script and input, stops music and arms a five-step countdown; paint starts the
	 * battle when it runs out.
	 */
	private void queueBattle(byte[] data) {
		scriptLocked = true;

		Main.self.stopMusic();

		eventData = data;

		battleCountdown = 5;

		battleQueued = true;
	}

	/**
	 * After battle modes 3 and 4 every member is healed to its maximum stats[3] and stats[5], and
	 * the mode resets to 0. Any member left with stats[3] at or below 0 is set to 1. The battle is
	 * then released, members other than the leader are hidden again in scene 1 or when the leader
	 * is paused, and onResume restores the scene.
	 */
	public final void finishBattle() {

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

	/**
	 * Places role roleId at (x, y) facing dir. An existing kind-1 sprite with that id is reloaded
	 * from the team data and moved; otherwise a new member is created and added to the tile map.
	 * mode 1 turns on autoPlay, and the role is disengaged in both cases.
	 */
	public final void spawnRole(int roleId, int x, int y, int dir, int mode) {
		int found = 0;
		int idx = 0;
		while (idx < tileMap.sprites.length) {
			if ((tileMap.sprites[idx] != null) && (tileMap.sprites[idx].id == roleId) &&
					(tileMap.sprites[idx].kind == 1)) {

				found = 1;

				DataInit.loadTeam();
				GameData.loadMemberData((Role)
						tileMap.sprites[idx],
						DataInit.teamText);
				((Role)
						tileMap.sprites[idx]).x = ((short) x);
				((Role)
						tileMap.sprites[idx]).y = ((short) y);
				((Role)
						tileMap.sprites[idx]).setDirection((short) dir);
				if (mode == 1) {

					((Role)
							tileMap.sprites[idx]).autoPlay = true;
				}

				((Role)
						tileMap.sprites[idx]).disengage();
				break;
			}

			idx++;
		}

		if (found == 0) {
			DataInit.loadTeam();
			Role role;
			GameData.loadMemberData(
					role = GameData.createMember(roleId, DataInit.teamText),
					DataInit.teamText);

			role.x = ((short) x);
			role.y = ((short) y);
			role.setDirection((short) dir);
			if (mode == 1) {

				role.autoPlay = true;
			}

			role.disengage();
			tileMap.addSprite(role);
		}
	}

	/**
	 * Marks roleId defeated without adding it twice, then removes it from the scene in one of
	 * three ways: action 1 plays the disappear animation as transitionAnim, -1 turns it into a
	 * Particles effect, and anything else blinks it out through flashing. Each way ends with
	 * sceneScript.advance(0) from paint. If the role is not on the map, advance(0) is called at
	 * once.
	 */
	public final void clearRole(int roleId, int action) {
		if (!ResourceUtil.containsShort(GameData.defeatedIds, roleId)
				) {
			GameData.defeatedIds =

					ResourceUtil.appendShort(GameData.defeatedIds, roleId);
		}
		Role role;
		if ((role = (Role) tileMap.findSprite(1, roleId)) != null) {
			if (action == 1) {
				tileMap.removeSprite(role);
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
					if (tileMap != null) {

						tileMap.removeSprite(role);
					}
				}
			}
		} else {
			sceneScript.advance(0);
		}
	}

	/**
	 * Takes the id out of defeatedIds, so a later loadRoles can spawn that role again.
	 */
	public static void reviveRole(int roleId) {
		GameData.defeatedIds = ResourceUtil.removeShort(GameData.defeatedIds, roleId);
	}

	/**
	 * Directions 0 to 3 move the role x pixels down, up, left or right from where it stands; any
	 * other dir sends it to (x, y) facing targetDir. A positive speed replaces the role's speed
	 * first, plus one on five listed models. Example: dir 2 with x 32 from (100, 50) targets (68,
	 * 50).
	 */
	public static void moveRole(Role role, int dir, int speed, int x, int y, int targetDir) {
		if (role != null) {

			if (speed > 0) {
				role.speed =
						((byte)
						speed);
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

					role.setTarget(x, y, targetDir);
			}
		}
	}

	/**
	 * Engages every spawned kind-1 role that is not in the team; party members are left alone.
	 */
	public final void updateRoleStates() {
		for (int i = 0; (tileMap != null) && (tileMap.sprites != null) && (i < tileMap.sprites.length); i++) {
			if ((tileMap.sprites[i] != null) &&
					(tileMap.sprites[i].kind == 1) &&
					(((Role)
					tileMap.sprites[i]).spawnFlag == 2) && (!ResourceUtil.containsByte(GameData.teamIds,
					((Role)
					tileMap.sprites[i]).id)))
			{
				((Role)
						tileMap.sprites[i]).engage();
			}
		}
	}

	/**
	 * Unloads the scene and frees caches before the upgrade screen is built, so its images load
	 * into the freed memory.
	 */
	public final void openUpgradeScreen(int category) {
		GameCanvas.instance.scene.onPause();
		if (!GameConfig.model.equals("N7610")) {
			ResourceCache.clearAll();
		}
		Cleaner.collect();
		if (GameConfig.moreSleep) {
			GameCanvas.sleep(200, true);
		}
		upgradeView = new UpgradeScreen();
		upgradeView.openCategory(category);
	}

	/**
	 * Unloads the scene, saves the current subState in ShopPanel.lastState and switches to
	 * subState 4. Types 0 and 1 fill itemIds from the itemShop<id>: or equipShop<id>: section of
	 * /bin/shop.txt, joining the comma lists of every key=value line up to "end"; type 1 also
	 * loads rankRate<id>. Types 2 to 4 only set mode 2.
	 */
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

		shop.shopId = ((byte) shopId);

		shop.category = ((byte) shopType);
		ShopPanel.lastState = GameScene.subState;
		GameScene.subState =
				4;
		if (shopType == 0 || shopType == 1) {
			shop.mode = 0;
			if (DataInit.shopText == null) {

				DataInit.shopText =

						ResourceUtil.readText("/bin/shop.txt");
			}
			if (shopType == 1) {

				shop.itemIds = null;

				shop.rankRates =

						ResourceUtil.getShortArrayValue(DataInit.shopText,
								new StringBuffer().append("rankRate").append(shopId).toString());
				String[] rows =

						ResourceUtil.readStrings(DataInit.shopText,
								new StringBuffer().append("equipShop").append(shopId).append(":").toString(),
								"end", "=");
				for (int i = 0; rows != null && i < rows.length; i++) {
					short[] row =
							ResourceUtil.parseShorts(rows[i], ",");

					shop.itemIds =

							ResourceUtil.concatShorts(shop.itemIds, row);
				}
			} else if (shopType == 0) {

				shop.itemIds = null;

				shop.rankRates = null;
				String[] rows =

						ResourceUtil.readStrings(DataInit.shopText,
								new StringBuffer().append("itemShop").append(shopId).append(":").toString(),
								"end", "=");
				for (int i = 0; rows != null && i < rows.length; i++) {
					short[] row =

							ResourceUtil.parseShorts(rows[i], ",");

					shop.itemIds =

							ResourceUtil.concatShorts(shop.itemIds, row);
				}
			}
			shop.populateList(shopType);
		} else if (shopType == 2 || shopType == 3 || shopType == 4) {
			shop.mode = 2;
		}
		Cleaner.collect();
	}

	/**
	 * Reads the text for ending endingIndex, wraps it to the screen width minus 10 and places the
	 * first line just below the bottom edge. The background image is loaded only when
	 * GameData.loaded is not set.
	 */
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

	/**
	 * Draws the wrapped lines from storyY downward and scrolls them up every second frame until
	 * the last line is more than 10 pixels above the top. For 20 lines of 16 pixels it finishes
	 * once storyY + 320 is at most -10.
	 */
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

	/**
	 * Looks for a kind-1 role with this id and spawnFlag 1 or 2 in the sprites, keeping the last
	 * match. The overlays are searched only when the sprites hold none, and the result is null
	 * when neither list has one.
	 */
	public final Role findRoleById(int roleId) {
		Role found = null;
		for (short i = 0; (tileMap != null) && (tileMap.sprites != null) &&
				(i < tileMap.sprites.length); i = (short) (i + 1)) {
			if ((tileMap.sprites[i] != null) &&
					(tileMap.sprites[i].kind == 1) &&
					((((Role)
					tileMap.sprites[i]).spawnFlag == 1) ||
					(((Role)
					tileMap.sprites[i]).spawnFlag == 2)) && (((Role)
					tileMap.sprites[i]).id == roleId)) {
				found = (Role)
						tileMap.sprites[i];
			}
		}
		if (found == null) {
			for (short i = 0; (tileMap != null) && (tileMap.overlays != null) &&
					(i < tileMap.overlays.length); i = (short) (i + 1)) {
				if ((tileMap.overlays[i] != null) &&
						(tileMap.overlays[i].kind == 1) &&
						((((Role)
						tileMap.overlays[i]).spawnFlag == 1) ||
						(((Role)
						tileMap.overlays[i]).spawnFlag == 2)) && (((Role)
						tileMap.overlays[i]).id == roleId)) {
					found = (Role)
							tileMap.overlays[i];
				}
			}
		}
		return found;
	}

	/**
	 * Lines are split on "|", wrapped 20 pixels narrower than the canvas and centred vertically.
	 * textTimer drops by one per drawn frame; when it reaches zero any pendingScene is started,
	 * the text is hidden and the script advanced.
	 */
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
				if (pendingScene != null) {
					sceneScript.startScene((byte) pendingScene[0], (byte) pendingScene[1], false);

					pendingScene =

							null;
				}

				showText = false;

				sceneScript.advance(0);
			}
		}
	}

	/**
	 * Needs a loaded map and tile map. Renders their layers, without effects or interface, into a
	 * new width by height image filled with color, shifted by the first member's offset from the
	 * camera minus half the width and three quarters of the height. Returns the ARGB pixels row by
	 * row; for example, member x 300, cameraX 200 and width 64 give offX 68.
	 */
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

		tileMap.paintLayers(graphics, 0, shakeOffset);

		mapView.paintFromSplit(graphics, 0, shakeOffset);

		tileMap.paintOverlays(graphics, 0, 0);
		graphics.translate(offX, offY);
		int[] pixels = new int[width * height];

		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}
}
