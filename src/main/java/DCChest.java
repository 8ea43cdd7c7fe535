/*
 * Runs a menu-driven scene as a state machine over numbered nodes read from a packed node table.
 * update first performs a staged load, one step per frame: startup, sprites, soft-key commands,
 * fonts, list arrows, then the node table. After that it drives transitions: applyResult turns a
 * result code into nextNode, and the transition loop unloads lists of the old kind, loads the new
 * kind's resources and lists over several frames, and then enters the node. Nodes below listCount
 * are menus built by loadNode, the next range are choice tables from loadChoice, and the last are
 * two-way condition nodes from loadExtra. renderFrame draws a progress bar while busy and
 * otherwise hands painting to ChestLogic, and input goes to the active menu and ChestLogic.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCChest extends Scene
{
	/**
	 * Set by the constructor to the most recently created scene.
	 */
	public static DCChest instance;

	/**
	 * While phase is 3, update adds each frame's delta to phaseTimer and sets phase back to 0 once
	 * the total reaches 2000; phaseTimer itself is not reset there.
	 */
	public static int phase;
	public static int phaseTimer;

	/**
	 * Stays false until every loading step has run; after that update takes the running branch,
	 * and reloadResources checks it before clearing menus.
	 */
	private boolean loaded;
	private ChestLogic chestLogic;
	/**
	 * Resource id of the node table; loadNode, loadChoice and loadExtra fetch the bytes again from
	 * it on each call.
	 */
	private int dataId;
	/**
	 * Maps a non-negative result code to a node id; an entry of -1 means the code moves to no
	 * node.
	 */
	private int[] targetNodes;
	/**
	 * Byte offset of each node's record in the node table, indexed by node id across all three
	 * ranges.
	 */
	private int[] dataOffsets;
	/**
	 * Resource group of each node, with -1 meaning no group; lists of the same kind are built and
	 * dropped together.
	 */
	private int[] nodeKinds;
	/**
	 * Node currently shown, or -1 before the first transition; while a load runs it is still the
	 * node being left.
	 */
	private int lastNode;
	/**
	 * Pending node, or -1 when no transition is pending; the transition loop in update runs while
	 * it is set.
	 */
	private int nextNode;
	/**
	 * Menu of the current list node, or null when the current node is not a list.
	 */
	private MenuList activeItem;
	/**
	 * Links of the current choice node; a result of -2 follows its first entry.
	 */
	private int[] jumpTargets;
	/**
	 * Links of the current extra node: the first is taken when checkCondition passes, the second
	 * when it fails.
	 */
	private int[] altTargets;
	/**
	 * Built menu per list node; null means not yet built or dropped by a kind change.
	 */
	private MenuList[] nodeItems;
	/**
	 * Per list node, flat pairs of soft-key command and result code, or null when the node has
	 * none.
	 */
	private int[][] nodeLinks;
	private int[][] choiceLinks;
	private int[][] extraLinks;
	/**
	 * Sizes of the three node ranges; choiceBase and extraBase are the first ids of the second and
	 * third ranges.
	 */
	private int listCount;
	private int choiceBase;
	private int choiceCount;
	private int extraBase;
	private int extraCount;
	/**
	 * When set, entering a list moves focus to its first item; applyResult sets or clears it.
	 */
	private boolean resetFocus;
	/**
	 * Whether leaving the current node pushes it on history; only list and choice nodes approved
	 * by keepsHistory record.
	 */
	private boolean recording;
	/**
	 * Stack of previously visited nodes for going back, with historyTop as the number of entries.
	 */
	private int[] history;
	private int historyTop;

	public static Image background;

	/**
	 * True while a staged load is running, at startup or during a transition; it blocks pointer
	 * input and the frame sleep.
	 */
	private boolean busy;

	public static Sprite titleSheet;
	public static Sprite buttonSheet;
	public static Font2 titleText;
	public static Font2 bodyText;
	public static Font2 defaultText;

	/**
	 * Staged-load counters: stepIndex runs from 0 up to stepCount, one step per update. In a
	 * transition, stepCount is prefixCount kind steps, then actionCount node steps, then one step
	 * per list in pendingActions.
	 */
	private int stepCount;
	private int stepIndex;
	private int prefixCount;
	private int actionCount;
	/**
	 * List node ids that loadNode builds during the current transition.
	 */
	private int[] pendingActions;

	public DCChest()
	{
		lastNode = -1;
		nextNode = -1;
		instance = this;
	}

	/**
	 * Each frame does the phase timer, then either the next loading step or the running logic,
	 * then sleeps when not busy. Exceptions in the loading or running part are swallowed; a
	 * loading step that throws is not counted and runs again on the next frame.
	 */
	public final void update(int deltaTime)
	{
		if (phase == 3)
		{
			phaseTimer += deltaTime;

			if (phaseTimer >= 2000)
			{
				phase = 0;
			}
		}

		try
		{
			// loading
			if (!loaded)
			{
				// The first frame only queries the screen, runs Startup and plans the loading
				// steps.
				if (!busy)
				{
					Device.getWidth();
					Device.getHeight();

					Startup.run();

					stepCount = 6;
					stepIndex = 0;
					busy = true;
				}
				else if (stepIndex < stepCount)
				{
					switch ((stepIndex))
					{
						// common sprites
						case 0:
							ImageLoader.init();
							titleSheet = new Sprite(ImageLoader.load(327809, true), true);
							buttonSheet = new Sprite(ImageLoader.load(327810, true), true);
							break;

						// soft-key commands
						case 1:
							loadCommands();
							break;

						// fonts
						case 2:
							// An IOException from any font resource leaves the fonts unset and
							// loading goes on with the next step.
							try
							{
								Font systemPlain;
								systemPlain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

								Font systemBold;
								systemBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

								Image titleImg;
								titleImg = Device.loadImage(65540);

								Image bodyImg;
								bodyImg = Device.loadImage(65538);

								titleText = new Font2(titleImg, Device.loadResource(65541), systemPlain, 0x0, 0xffffffff);

								bodyText = new Font2(bodyImg, Device.loadResource(65539), systemBold, 0xffffff, 0x0);
								defaultText = bodyText;
								MenuList.titleFont = defaultText;
								MenuList.itemFont = titleText;
								MenuList.selectedFont = bodyText;
								Device.setFont(bodyText);
							}
							catch (IOException ignored)
							{
							}

							break;

						// list arrows
						case 3:
							int[] ids;
							ids = new int[]{
								327704,
								327706,
								327705
							};

							Sprite2[] tiles;
							tiles = ImageLoader.loadFrames(ids, true);

							ids = new int[]{
								327707,
								327709,
								327708
							};

							Sprite2[] tiles2;
							tiles2 = ImageLoader.loadFrames(ids, true);

							Sprite s;
							s = new Sprite(tiles, true);

							Sprite s2;
							s2 = new Sprite(tiles2, true);
							MenuList.upArrow = s;
							MenuList.downArrow = s2;
							MenuList.topMargin = 0;

							// Each animation is selected in turn and the margin becomes the
							// tallest frame plus 2 pixels; e.g. frames 10 and 12 pixels high give
							// a margin of 14.
							for (int i = 0; i < s.getAnimationCount(); i++)
							{
								s.setAnimation(i, -1, true);
								MenuList.topMargin = Math.max(MenuList.topMargin, s.getHeight() + 2);
							}

							MenuList.bottomMargin = 0;

							for (int i = 0; i < s2.getAnimationCount(); i++)
							{
								s2.setAnimation(i, -1, true);
								MenuList.bottomMargin = Math.max(MenuList.bottomMargin, s2.getHeight() + 2);
							}

							ids = new int[]{
								327710,
								327711
							};

							tiles = ImageLoader.loadFrames(ids, true);

							ids = new int[]{
								327712,
								327713
							};

							tiles2 = ImageLoader.loadFrames(ids, true);
							new Sprite(tiles, true);
							new Sprite(tiles2, true);
							break;

						// logic and node table
						case 4:
							ChestLogic logic;

							logic = new ChestLogic(this, this.defaultText, this.bodyText);
							this.dataId = 0x1001a;
							this.chestLogic = logic;

							byte[] data;
							// Layout read below: count byte n, n 16-bit target nodes, one skipped
							// byte, three range-size bytes, one kind byte per node, one 16-bit
							// offset per node, then the start node.
							data = Device.loadResource(this.dataId);

							int n;
							// The header is a count byte, then that many big-endian 16-bit target
							// nodes.
							n = data[0] & 0xff;

							int k;
							k = 1;
							this.targetNodes = new int[n];

							for (int i = 0; i < n; ++i)
							{
								// The high byte is not masked, so the value is signed: bytes 0xFF
								// 0xFF give (-1 << 8) | 0xFF = -1, the no-target marker.
								this.targetNodes[i] = ((data[k++] << 8) | (data[k++] & 0xff));
							}

							// One byte after the target nodes is skipped.
							++k;

							this.listCount = (data[k++] & 0xff);
							this.choiceBase = this.listCount;

							this.choiceCount = (data[k++] & 0xff);
							this.extraBase = this.choiceBase + this.choiceCount;

							this.extraCount = (data[k++] & 0xff);

							// Total node count across the three ranges, e.g. 40 lists, 10 choice
							// and 5 extra nodes give 55.
							n = this.listCount + this.choiceCount + this.extraCount;

							this.nodeKinds = new int[n];

							for (int j = 0; j < n; ++j)
							{
								// Kinds are signed bytes, so 0xFF reads as -1, the no-kind value.
								this.nodeKinds[j] = data[k++];
							}

							this.dataOffsets = new int[n];

							for (int j = 0; j < n; ++j)
							{
								this.dataOffsets[j] = ((data[k++] << 8) | (data[k++] & 0xff));
							}

							// The final byte is the first node to enter; the running branch picks
							// it up on its first frame.
							this.nextNode = (data[k] & 0xff);

							this.nodeItems = new MenuList[this.listCount];
							this.nodeLinks = new int[this.listCount][];
							this.choiceLinks = new int[this.choiceCount][];
							// extraLinks is sized by extraCount, and loadExtra indexes it from 0.
							this.extraLinks = new int[this.extraCount][];

							int idx;
							idx = this.listCount;

							int i;
							// idx continues across both loops, so choice ids are followed directly
							// by extra ids; these small records are decoded here, while menus are
							// built only when a transition needs them.
							for (i = 0; i < this.choiceCount; ++i, ++idx)
							{
								this.loadChoice(idx);
							}

							for (i = 0; i < this.extraCount; ++i, ++idx)
							{
								this.loadExtra(idx);
							}

							this.history = new int[this.listCount + this.extraCount + this.choiceCount];
							this.historyTop = 0;
							this.recording = false;
							break;
					}

					// progress
					stepIndex++;
				}
				else
				{
					// Loading ends on the frame after the last step; the running branch starts on
					// the next update.
					loaded = true;
					busy = false;

					return;
				}
			}
			// running
			else
			{
				// getTransition is called twice, once to test and once to switch. This relies on it
				// not consuming the command.
				if (this.chestLogic.getTransition() != -1)
				{
					// Transitions 0 and 1 go to node 53 in game mode 1, otherwise to a node picked
					// by chapter: chapter 0 gives 16, chapter 9 gives 17 and so on down to chapter
					// 1 giving 25. A chapter outside 0 to 9 leaves nextNode unchanged. Transition
					// 2 goes to node 15 and 3 to node 30.
					switch ((this.chestLogic.getTransition()))
					{
						case 0:
						case 1:
							if (GameBoard.gameMode == 0x1)
							{
								this.nextNode = 53;
							}
							else
								switch ((this.chestLogic.getChapter()))
								{
									case 0:
										this.nextNode = 16;
										break;

									case 9:
										this.nextNode = 17;
										break;

									case 8:
										this.nextNode = 18;
										break;

									case 7:
										this.nextNode = 19;
										break;

									case 6:
										this.nextNode = 20;
										break;

									case 5:
										this.nextNode = 21;
										break;

									case 4:
										this.nextNode = 22;
										break;

									case 3:
										this.nextNode = 23;
										break;

									case 2:
										this.nextNode = 24;
										break;

									case 1:
										this.nextNode = 25;
										break;
								}

							break;

						case 2:
							this.nextNode = 15;
							break;

						case 3:
							this.nextNode = 30;
							break;
					}
				}

				// apply result
				while (nextNode != -1)
				{
					Device.startTransition();

					// Nodes 11, 31 and 13 skip the transition effect, and node 75 does so only
					// when its condition fails.
					if (nextNode == 11 || nextNode == 31 || nextNode == 13
						|| (nextNode == 75 && !chestLogic.checkCondition(75)))
					{
						Device.skipTransition();
					}

					// Going to node 15 from node 0 or 48 asks the menu to focus the latest
					// chapter.
					if ((lastNode == 0 || lastNode == 48) && nextNode == 15)
					{
						MenuList.focusLatestChapter = true;
					}

					// focus
					if (lastNode == 15
						&& (nextNode == 59 || nextNode == 60 || nextNode == 61 || nextNode == 62
						|| nextNode == 63 || nextNode == 64 || nextNode == 65 || nextNode == 66
						|| nextNode == 67 || nextNode == 68))
					{
						switch ((nextNode))
						{
							case 59:
								MenuList.pendingChapter = 0;
								break;

							case 60:
								MenuList.pendingChapter = 1;
								break;

							case 61:
								MenuList.pendingChapter = 2;
								break;

							case 62:
								MenuList.pendingChapter = 3;
								break;

							case 63:
								MenuList.pendingChapter = 4;
								break;

							case 64:
								MenuList.pendingChapter = 5;
								break;

							case 65:
								MenuList.pendingChapter = 6;
								break;

							case 66:
								MenuList.pendingChapter = 7;
								break;

							case 67:
								MenuList.pendingChapter = 8;
								break;

							case 68:
								MenuList.pendingChapter = 9;
								break;
						}
					}

					// First pass of a transition: free the old kind, plan the loads, and start a
					// staged load if one is needed; later frames take the else branch until the
					// steps are done.
					if (!busy)
					{
						int prevKind;
						// Nodes at or above listCount index nodeKinds too, since nodeKinds
						// covers every node.
						prevKind = lastNode != -1 ? nodeKinds[lastNode] : -1;

						int nextKind;
						nextKind = nodeKinds[nextNode];

						if (lastNode != -1)
						{
							if (prevKind != -1)
							{
								// Lists are dropped only when the kind changes and ChestLogic
								// reports no shared resources; a node with no kind drops only its
								// own list.
								if (prevKind != nextKind && !ChestLogic.sharesResources(prevKind, nextKind))
								{
									chestLogic.unloadKind(prevKind, nextKind);

									// unload all lists of the previous kind
									for (int i = 0; i < this.nodeKinds.length; ++i)
									{
										if (nodeKinds[i] == prevKind
											&& isValidNode(i)
											&& nodeItems[i] != null)
										{
											nodeItems[i] = null;
										}
									}
								}
							}
							else
							{
								if (isValidNode(lastNode) && nodeItems[lastNode] != null)
								{
									// unload
									nodeItems[lastNode] = null;
								}
							}

							// Leaving any node clears the per-node links, and they are set again
							// when the new node is entered below.
							activeItem = null;
							jumpTargets = null;
							altTargets = null;

							Device.startTransition();
						}

						stepCount = 0;
						prefixCount = 0;

						// Same kind or no kind: only the target list is built, and only if it is a
						// list that is not yet built. Otherwise every unbuilt list of the new kind
						// that is the target or keeps history is built, plus the kind's own steps
						// unless its resources are shared with the old kind.
						if (nextKind == -1 || nextKind == prevKind)
						{
							int i;
							i = nextNode;

							if (isValidNode(i) && nodeItems[i] == null)
							{
								pendingActions = new int[]{i};
							}
							else
							{
								pendingActions = new int[0];
							}
						}
						else
						{
							if (!ChestLogic.sharesResources(nextKind, prevKind))
							{
								prefixCount = chestLogic.getKindSteps(nextKind);
							}

							int r;
							r = 0;

							// Two passes with the same test: the first counts to size
							// pendingActions, the second fills it.
							for (int i = 0; i < this.nodeKinds.length; ++i)
							{
								if (nodeKinds[i] == nextKind && isValidNode(i) && nodeItems[i] == null)
								{
									if (i == nextNode || ChestLogic.keepsHistory(i))
									{
										++r;
									}
								}
							}

							pendingActions = new int[r];

							int j;
							j = 0;

							for (int i = 0; i < this.nodeKinds.length; ++i)
							{
								if (nodeKinds[i] == nextKind && isValidNode(i) && nodeItems[i] == null)
								{
									if (i == nextNode || ChestLogic.keepsHistory(i))
									{
										pendingActions[j++] = i;
									}
								}
							}
						}

						actionCount = chestLogic.getNodeSteps(nextNode);

						// E.g. 2 kind steps, 3 node steps and 4 lists give 9 frames of loading.
						stepCount = prefixCount + actionCount + pendingActions.length;

						// With nothing to load, busy stays false and the node is entered in this
						// same frame by the code below.
						if (stepCount > 0)
						{
							// prepare
							Device.showLoading();
							ChestLogic.currentTrack = -1;

							stepIndex = 0;

							busy = true;

							// Leaving node 58 turns GameBoard's loading display off; leaving 48,
							// 37 or 11 turns it on with the background image.
							if (lastNode == 58)
							{
								GameBoard.current.setLoading(false, null);
							}

							if (lastNode == 48 || lastNode == 37 || lastNode == 11)
							{
								GameBoard.current.setLoading(true, background);
							}
							else if (lastNode == 0 && this.nextNode == 2)
							{
								Device.showLoading();
								ChestLogic.currentTrack = -1;
							}

							Device.startTransition();

							return;
						}
					}
					else
					{
						// loading
						if (stepIndex < stepCount)
						{
							// For targets 15 to 25, GameBoard progress starts on the first step.
							if (this.nextNode == 15 || this.nextNode == 16 || this.nextNode == 25
								|| this.nextNode == 24 || this.nextNode == 23 || this.nextNode == 22
								|| this.nextNode == 21 || this.nextNode == 20 || this.nextNode == 19
								|| this.nextNode == 18 || this.nextNode == 17)
							{
								if (stepIndex == 0)
								{
									GameBoard.current.beginProgress();
								}
							}

							// stepIndex selects the phase: kind steps first, then node steps, then
							// list builds. E.g. with prefixCount 2 and actionCount 3, stepIndex 6
							// builds pendingActions[6 - 2 - 3] = pendingActions[1].
							if (stepIndex < prefixCount)
							{
								int m;
								m = stepIndex;

								int kind;
								kind = nodeKinds[nextNode];

								chestLogic.loadKindStep(kind, m);
							}
							else if (stepIndex < prefixCount + actionCount)
							{
								int t;
								t = stepIndex - prefixCount;

								int node;
								node = nextNode;

								chestLogic.loadNodeStep(node, t);
							}
							else
							{
								int kind;
								// Index into pendingActions.
								kind = (stepIndex - prefixCount) - actionCount;

								// load nodes
								loadNode(pendingActions[kind]);
							}

							// progress
							stepIndex++;

							return;
						}

						busy = false;
					}

					int prevNode;
					prevNode = lastNode;

					lastNode = nextNode;

					nextNode = -1;

					// If the entered node is already on the stack, the stack is cut back to below
					// it; e.g. stack [3, 7, 9] and entering 7 leaves [3].
					for (int i = historyTop; --i >= 0;)
					{
						if (history[i] == lastNode)
						{
							historyTop = i;
							break;
						}
					}

					int id;
					id = lastNode;

					// Node ids fall into three contiguous ranges: lists [0, listCount), choice
					// tables [listCount, listCount+choiceCount), and extra two-way nodes after
					// that.
					if (id >= 0 && id < (this.listCount + this.extraCount + this.choiceCount))
					{
						// Entering a list: optional focus reset, then ChestLogic stages 2 and 3
						// around the menu reset.
						if (id < this.listCount)
						{
							activeItem = nodeItems[id];

							if (resetFocus)
							{
								activeItem.focusItem(0);
							}

							chestLogic.onListStage(id, activeItem, 2);

							activeItem.reset();

							chestLogic.onListStage(id, activeItem, 3);

							recording = ChestLogic.keepsHistory(id);
						}
						else if (id < this.listCount + this.choiceCount)
						{
							// choiceBase equals listCount, so choice tables are indexed from 0.
							if (choiceLinks[id - this.choiceBase] == null)
							{
								loadChoice(id);
							}

							jumpTargets = choiceLinks[id - this.choiceBase];
							recording = ChestLogic.keepsHistory(id);
						}
						else if (id < this.listCount + this.choiceCount + this.extraCount)
						{
							if (extraLinks[id - this.extraBase] == null)
							{
								loadExtra(id);
							}

							altTargets = extraLinks[id - this.extraBase];
							// Extra nodes never record history.
							recording = false;
						}
					}

					// ChestLogic is told of every entry, including extra nodes that pass straight
					// on.
					chestLogic.enterState(prevNode, lastNode, activeItem);

					// The chosen link sets nextNode again, which keeps the while loop running.
					if (altTargets != null)
					{
						if (chestLogic.checkCondition(lastNode))
						{
							applyResult(altTargets[0]);
						}
						else
						{
							applyResult(altTargets[1]);
						}
					}
				}

				// ChestLogic's per-frame update and the active menu's command can each queue a
				// result for the next frame.
				applyResult(chestLogic.updateNode(lastNode, deltaTime));

				if (activeItem != null)
				{
					int[] cmd;
					cmd = activeItem.update(deltaTime);

					if (cmd != null)
					{
						if (cmd[0] == 1)
						{
							applyResult(cmd[1]);
						}
						else if (cmd[0] == 0)
						{
							int[] links;
							links = nodeLinks[lastNode];

							// links holds pairs, so the loop header and the test each advance k
							// once: links[k] is compared and links[k + 1] applied on a match.
							if (links != null)
							{
								int k;
								for (k = 0; k < links.length; k++)
								{
									if (links[k++] == cmd[1])
									{
										applyResult(links[k]);
									}
								}
							}

							// Soft key 5 on any node, or 1 on nodes 26, 28 and 34, also goes back
							// through -3.
							if (cmd[1] == 5 || (cmd[1] == 1 && (lastNode == 28 || lastNode == 26 || lastNode == 34)))
							{
								applyResult(-3);
							}
						}
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}

		int physicalsleep;
		// Frame pacing: a 30 ms frame sleeps 50 ms more, so frames take about 80 ms; loading
		// frames are not delayed.
		physicalsleep = 80 - deltaTime;

		if (physicalsleep > 0 && !busy)
		{
			try
			{
				Thread.sleep(physicalsleep);
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public final void renderFrame(Graphics gc)
	{
		try
		{
			// loading
			if (busy && stepCount > 1)
			{
				int cur;
				// Progress percent, e.g. step 3 of 12 gives 25.
				cur = stepIndex * 100 / stepCount;

				Graphics g;
				g = gc;

				// Here lastNode is the node being left, which picks the loading screen's look.
				if (lastNode == 58 || this.lastNode == 75)
				{
					GameBoard.current.paintLoading(gc, false, null, true);
				}
				else
				{
					if (this.lastNode == 48 || this.lastNode == 37 || this.lastNode == 44
						|| this.lastNode == 11)
					{
						g.setColor(0x4f51e8);
					}
					else
					{
						g.setColor(0xffffff);
					}

					g.fillRect(0, 0, Device.getWidth(), Device.getHeight());

					int w;
					// A centred bar half the screen wide and a 64th of its height. E.g. 240x320
					// gives a 120x5 bar at (60, 157), and at 25 percent the fill is (119 * 25) /
					// 100 = 29 pixels.
					w = Device.getWidth() >> 1;

					int rw;
					rw = Device.getWidth();

					int h;
					h = Device.getHeight() >> 6;

					int x;
					x = (Device.getWidth() - w) >> 1;

					int y;
					y = (Device.getHeight() - h) >> 1;

					int w2;
					w2 = ((w - 1) * cur) / 100;

					int rw2;
					rw2 = (rw * cur) / 100;

					// For these nodes GameBoard paints a full-width bar, with rw2 as the percent
					// of the screen width.
					if (this.lastNode == 48 || this.lastNode == 37 || this.lastNode == 44
						|| this.lastNode == 11)
					{
						GameBoard.current.progressWidth = rw2;
						GameBoard.current.progressMax = Device.getWidth();
						GameBoard.current.paintLoading(g, true, background, false);
					}
					else
					{
						g.setColor(0);

						// Bars under 4 pixels high get a frame of h + 3 and a fill of h + 2; e.g.
						// h = 2 gives a 5-pixel frame and a 4-pixel fill.
						if (h < 4)
						{
							g.drawRect(x, y, w, h + 3);
							g.setColor(0xCC6600);
							g.fillRect(x + 1, y + 1, w2, h + 2);
						}
						else
						{
							g.drawRect(x, y, w, h);
							g.setColor(0xCC6600);
							g.fillRect(x + 1, y + 1, w2, h - 1);
						}
					}
				}

				return;
			}

			chestLogic.paint(lastNode, gc);

			if (activeItem != null)
			{
				chestLogic.paintWithMenu(lastNode, gc, activeItem);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	//-- input

	public final void onPointer(int x, int y)
	{
		// Ignored while loading; otherwise the menu sees the point first and ChestLogic second.
		if (busy)
		{
			return;
		}

		if (activeItem != null)
		{
			activeItem.handleKey(x, y);
		}

		if (chestLogic != null)
		{
			chestLogic.handlePointer(lastNode, x, y);
		}
	}

	public final void onAction(int actionId)
	{
		// Ignored until loading step 4 has created the node logic. Action 0 pauses and resets the
		// active menu, 1 flags a music restart and 5 triggers the bonus.
		if (chestLogic == null)
		{
			return;
		}

		if (actionId == 0)
		{
			chestLogic.pause();

			if (activeItem != null)
			{
				if (activeItem.orientation == 1)
				{
					MenuList.rewindOnFocus = false;
				}

				activeItem.reset();

				return;
			}
		}
		else if (actionId == 1)
		{
			ChestLogic.restartMusic = true;
		}
		else if (actionId == 5)
		{
			chestLogic.triggerBonus();
		}
	}

	/**
	 * Reads the soft-key command table: a count byte, then per entry an id byte, a 32-bit text id,
	 * a 32-bit image id and a flags byte, 10 bytes each. Two more commands are registered after
	 * the table.
	 */
	private static void loadCommands()
	{
		byte[] d;
		d = Device.loadResource(0x8003F);

		int k;
		k = 0;

		int n;
		// The count is a signed byte, so a value above 127 reads negative and the loop registers
		// nothing.
		n = d[k++];

		for (int i = 0; i < n; i++)
		{
			byte id;
			id = d[k++];

			// Each entry holds a 32-bit big-endian id; the lower three bytes are masked.
			int textId = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

			int imageId = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

			byte flags;
			flags = d[k++];

			// An entry whose text id reads as -1 is skipped. An image id of -1 registers with no image.
			if (textId != -1)
			{
				Image img;
				img = null;

				// ImageLoader is tried first, and Device.loadImage is used only when it returns
				// null.
				if (imageId != -1 && (img = ImageLoader.loadImage(imageId, 0, 1024)) == null)
				{
					img = Device.loadImage(imageId);
				}

				Device.register(id, textId, img, flags);
			}
		}

		Device.register(0x1046a, -2, null, 0);
		Device.register(0x1a0b, 10, null, 0);
	}

	//-- logic

	private boolean isValidNode(int id)
	{
		// Only list nodes have menus; choice and extra ids fall outside nodeItems and are
		// rejected.
		if (id >= 0 && id < listCount)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds the menu for list node index from its record: item count, two layout bytes, style
	 * byte, 32-bit header text id, one header media entry and its style, two soft keys with
	 * targets, then one record per item. The menu goes in nodeItems and soft-key pairs in
	 * nodeLinks, and ChestLogic is called at stage 0 before filling and stage 1 after.
	 */
	public final void loadNode(int index)
	{
		byte[] d;
		d = Device.loadResource(dataId);

		int k;
		k = dataOffsets[index];

		MenuList result;
		result = new MenuList();
		chestLogic.onListStage(index, result, 0);

		// relations

		Vector relations;
		relations = new Vector();

		// items

		byte itemNum;
		itemNum = d[k++];

		Image[][] image;
		// One-element arrays act as out-parameters for readMedia.
		image = new Image[1][];

		Sprite[] icon;
		icon = new Sprite[1];

		boolean[] multipleIcon;
		multipleIcon = new boolean[1];

		int target = -1;

		byte r;
		r = d[k++];

		byte w;
		w = d[k++];

		// List 15 shows at most 10 items.
		if (index == 0xF)
		{
			if (itemNum > 0xA)
			{
				itemNum = 0xA;
			}
		}

		chestLogic.setupList(index, result, r, itemNum, w);
		ChestLogic.setListStyle(index, result, d[k++]);

		int id;
		id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

		String text;
		text = chestLogic.getLabel(index, id, -1);

		// header icon

		multipleIcon[0] = false;
		k = readMedia(d, k, 1, image, icon, multipleIcon);

		Image headerImage;
		headerImage = image[0] == null ? null : image[0][0];

		Sprite headerIcon;
		headerIcon = icon[0];

		boolean headerSprite;
		headerSprite = multipleIcon[0];

		byte style;
		style = d[k++];

		// set header attributes
		if (headerSprite)
		{
			if (text != null || headerIcon != null)
			{
				ChestLogic.setSpriteHeader(result, text, headerIcon, style);
			}
		}
		else if (text != null || headerImage != null)
		{
			ChestLogic.setImageHeader(result, text, headerImage, style);
		}

		// soft keys

		byte softKey = d[k++];

		// A soft key's target of 0xFF means none.
		int keyTarget = d[k++] & 0xff;

		if (keyTarget != 0xFF)
		{
			relations.addElement(new int[]{softKey, keyTarget});
		}

		// The slot is set for each key even when its target is none.
		chestLogic.setListSlot(result, softKey, 0);

		softKey = d[k++];

		keyTarget = d[k++] & 0xff;

		if (keyTarget != 0xFF)
		{
			relations.addElement(new int[]{softKey, keyTarget});
		}

		chestLogic.setListSlot(result, softKey, 1);

		// load dynamic content
		for (int i = 0; i < itemNum; ++i)
		{
			boolean first;
			first = true;

			byte itemKind;

			// For list 33 only the first record is read, with its kind byte skipped; later items
			// reuse its text id and target.
			if (index == 0x21)
			{
				// only the first item carries its own data
				itemKind = 0;

				if (i > 0)
				{
					first = false;
				}
				else
				{
					k++;
				}
			}
			else
			{
				itemKind = d[k++];
			}

			switch ((itemKind))
			{
				case 0:
				{
					multipleIcon[0] = false;

					if (first)
					{
						id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

						// icon
						k = readMedia(d, k, 3, image, icon, multipleIcon);

						// links
						target = d[k++] & 0xff;

						if (target == 0xFF)
						{
							target = -1;
						}
					}

					Image[] images;
					images = image[0];

					Sprite icons;
					icons = icon[0];

					boolean sprites;
					sprites = multipleIcon[0];

					if (index == 0x21)
					{
						String s;
						// The item number, counted from 1, is filled into the text.
						s = Device.format(Device.getText(id), new String[]{"" + (i + 1)});

						text = s;
					}
					else
					{
						text = chestLogic.getLabel(index, id, i);
					}

					if (index == 0xF)
					{
						// E.g. the third item labelled Foo becomes 3. Foo.
						text = new StringBuffer().append((i + 1)).append(". ").append(text).toString();
					}

					if (sprites)
					{
						chestLogic.addSpriteItem(index, result, i, itemKind, text, icons, target);
					}
					else
					{
						chestLogic.addImageItem(index, result, i, itemKind, text, images, target);
					}

					break;
				}

				// Option item: text id, 4 media entries, option count, one text id per option, one
				// media entry per option, then a target.
				case 1:
				{
					// text

					id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

					text = chestLogic.getLabel(index, id, i);

					multipleIcon[0] = false;

					k = readMedia(d, k, 4, image, icon, multipleIcon);

					Image[] images;
					images = image[0];

					Sprite icons;
					icons = icon[0];

					boolean sprites;
					sprites = multipleIcon[0];

					// options

					int n;
					n = d[k++];
					n &= 0xff;

					String[] options;
					options = new String[n];

					for (int j = 0; j < n; ++j)
					{
						id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

						options[j] = chestLogic.getLabel(index, id, i);
					}

					// readMedia only ORs into this flag, so option media load as sprites whenever
					// the item media did.
					multipleIcon[0] = sprites;

					k = readMedia(d, k, n, image, icon, multipleIcon);

					Image[] optionImages;
					optionImages = image[0];

					Sprite optionIcons;
					optionIcons = icon[0];

					boolean optionSprites;
					optionSprites = multipleIcon[0];

					// links
					target = d[k++] & 0xff;

					if (target == 0xFF)
					{
						target = -1;
					}

					if (optionSprites)
					{
						chestLogic.addSpriteOptionItem(index, result, i, text, icons, options, optionIcons, target);
					}
					else
					{
						chestLogic.addImageOptionItem(index, result, i, text, images, options, optionImages, target);
					}

					break;
				}

				// Range item: text id, 4 media entries, unsigned min and max bytes, then a target.
				case 2:
				{
					// text

					id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

					text = chestLogic.getLabel(index, id, i);

					// image
					multipleIcon[0] = false;

					k = readMedia(d, k, 4, image, icon, multipleIcon);

					Image[] images;
					images = image[0];

					Sprite icons;
					icons = icon[0];

					boolean sprites;
					sprites = multipleIcon[0];

					int min;
					min = d[k++];
					min &= 0xff;

					int max;
					max = d[k++];
					max &= 0xff;

					// links
					target = d[k++] & 0xff;

					if (target == 0xFF)
					{
						target = -1;
					}

					if (sprites)
					{
						chestLogic.addSpriteRangeItem(index, result, i, text, icons, min, max, target);
					}
					else
					{
						chestLogic.addImageRangeItem(index, result, i, text, images, min, max, target);
					}

					break;
				}

				case 3:
				{
					k++;

					id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

					chestLogic.getLabel(index, id, i);

					id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

					chestLogic.getLabel(index, id, i);

					// image
					multipleIcon[0] = false;

					k = readMedia(d, k, 3, image, icon, multipleIcon);

					k++;

					// links
					target = d[k++] & 0xff;

					if (target == 0xFF)
					{
						target = -1;
					}

					break;
				}

				// Plain item with one media entry, added as kind 1 with no target.
				case 4:
				{
					// text

					id = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

					text = chestLogic.getLabel(index, id, i);

					// image
					multipleIcon[0] = false;

					k = readMedia(d, k, 1, image, icon, multipleIcon);

					Image[] images;
					images = image[0];

					Sprite icons;
					icons = icon[0];

					if (multipleIcon[0])
					{
						chestLogic.addSpriteItem(index, result, i, 1, text, icons, -1);
					}
					else
					{
						chestLogic.addImageItem(index, result, i, 1, text, images, -1);
					}

					break;
				}

				default:
					break;
			}
		}

		chestLogic.onListStage(index, result, 1);

		chestLogic.layoutMenu(result);

		// Focus goes to the first item, except list 4 entered from node 9 (item 5) and list 0
		// entered from node 4 (item 7).
		if (index == 0x4 && lastNode == 0x09)
		{
			result.focusItem(0x05);
		}
		else if (index == 0x0 && lastNode == 0x04)
		{
			result.focusItem(0x07);
		}
		else
		{
			result.focusItem(0x00);
		}

		nodeItems[index] = result;

		int[] table;
		table = null;

		// The two soft keys become [key0, target0, key1, target1], leaving out keys with no
		// target; with no pairs the node stores null.
		if (relations.size() > 0)
		{
			table = new int[relations.size() << 1];

			for (int i = 0; i < relations.size(); i++)
			{
				int[] link;
				link = (int[]) relations.elementAt(i);

				table[i << 1] = link[0];
				table[(i << 1) + 1] = link[1];
			}
		}

		nodeLinks[index] = table;
	}

	// Reads n media entries into a sprite (if any entry has type 2 or 3) or an image array; returns the new offset.
	private static int readMedia(byte[] d, int k, int n, Image[][] image, Sprite[] icon, boolean[] multipleIcon)
	{
		// The outputs start cleared but multipleIcon does not, so callers reset it first, and a
		// true value carries into the call.
		image[0] = null;
		icon[0] = null;

		int[] ids;
		ids = new int[n];

		int[] types;
		types = new int[n];

		for (int i = 0; i < n; ++i)
		{
			// Each entry is 5 bytes: a 32-bit id and a type byte.
			ids[i] = d[k++] << 24 | (d[k++] & 0xff) << 16 | (d[k++] & 0xff) << 8 | d[k++] & 0xff;

			types[i] = d[k++];

			multipleIcon[0] |= types[i] == 0x2 || types[i] == 0x3;
		}

		if (multipleIcon[0])
		{
			Sprite2[] tiles;
			tiles = new Sprite2[n];

			for (int i = 0; i < n; i++)
			{
				tiles[i] = ImageLoader.loadTile(ids[i], true);
			}

			icon[0] = new Sprite(tiles, true);
		}
		else
		{
			for (int i = 0; i < n; i++)
			{
				Image img;
				// Ids that fail to load leave null slots, and if none load image[0] stays null.
				if ((img = ImageLoader.loadImage(ids[i], 0, 1024)) != null)
				{
					if (image[0] == null)
					{
						image[0] = new Image[n];
					}

					image[0][i] = img;
				}
			}
		}

		return k;
	}

	private void loadChoice(int id)
	{
		byte[] d;
		d = Device.loadResource(dataId);

		int k;
		// Since choiceBase equals listCount, this offset index is id itself. The record is a count
		// byte and one unsigned target per entry, with 0xFF read as -1.
		k = dataOffsets[listCount + (id - choiceBase)];

		int n;
		n = d[k++];
		n &= 0xff;

		int[] result;
		result = new int[n];

		for (int i = 0; i < n; i++)
		{
			result[i] = d[k++];
			result[i] &= 0xff;

			if (result[i] == 0xFF)
			{
				result[i] = -1;
			}
		}

		choiceLinks[id - choiceBase] = result;
	}

	private void loadExtra(int id)
	{
		byte[] d;
		d = Device.loadResource(dataId);

		int k;
		// The record is two unsigned bytes, the links for a passing and a failing condition, with
		// 0xFF read as -1.
		k = dataOffsets[listCount + choiceCount + (id - extraBase)];

		int[] links;
		links = new int[2];

		links[0] = d[k++];
		links[0] &= 0xff;

		links[1] = d[k];
		links[1] &= 0xff;

		if (links[0] == 0xFF)
		{
			links[0] = -1;
		}

		if (links[1] == 0xFF)
		{
			links[1] = -1;
		}

		extraLinks[id - extraBase] = links;
	}

	//-- run region

	private void applyResult(int result)
	{
		// -1 does nothing, -2 follows the current choice node's first link, -3 pops the history,
		// and 0 or more maps through targetNodes.
		if (result == -1)
		{
			return;
		}

		if (result == -2)
		{
			// Outside a choice node jumpTargets is null, so -2 is ignored.
			if (jumpTargets != null && jumpTargets.length > 0)
			{
				applyResult(jumpTargets[0]);
			}

			return;
		}

		if (result == -3)
		{
			resetFocus = false;
			// Going back takes the last recorded node and leaves focus where it was.
			nextNode = history[--historyTop];

			return;
		}

		if (result >= 0)
		{
			int t;

			// Only non-negative results reach here. The result indexes targetNodes, and an entry
			// of -1 changes no node but still reaches handleCommand.
			if ((t = targetNodes[result]) != -1)
			{
				// resetFocus is set only for target nodes other than 0. It is also cleared when
				// leaving node 12, for node 4 from node 9, and for node 10 from node 11 or 31.
				resetFocus = t != 0 && lastNode != 12 && (t != 4 || lastNode != 9)
					&& (t != 10 || (lastNode != 11 && lastNode != 31));

				nextNode = t;

				// The node being left is pushed only when it records history; e.g. leaving list 5
				// for 8 pushes 5, and a later -3 returns to 5.
				if (recording)
				{
					history[historyTop++] = lastNode;
				}
			}

			chestLogic.handleCommand(result);
		}
	}

	public final MenuList createItem()
	{
		return new MenuList();
	}

	public final void reloadResources(int t)
	{
		// A language change drops every built menu so each is rebuilt with new text on its next
		// entry; nodeItems exists once loaded is set.
		if (loaded)
		{
			for (int i = 0; i < nodeItems.length; i++)
			{
				nodeItems[i] = null;
			}
		}

		// Commands are registered again for the new language, and the background image is
		// reloaded.
		Device.loadLanguage(t);
		loadCommands();

		background = Device.loadImage(0x10008);
	}
}
