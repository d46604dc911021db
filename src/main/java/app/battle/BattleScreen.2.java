package app.battle;

import app.data.City;
import app.data.Hero;
import app.data.ParticleSpec;
import app.data2.GameSession;
import app.layout.Particle;
import app.layout.RowLayout;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.Unit;
import java.util.Vector;
import ralrarex.android.i.Easing;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.OffscreenBuffer;

public
final class BattleScreen
	extends BaseForm
{
	private GameCanvas input2;
	public int status;
	private int returnStatus;
	private int activeIndex;
	public int curAction;
	public int frameCounter;
	public int cursorX;
	public int cursorY;
	private Unit hover;
	private boolean busy;
	private int arrivalStep;
	private Hero currentStage;
	private int cityIndex;
	public int battleMode;
	private boolean animating;
	private int animTick;
	private int anchorY;
	private int countB;
	private int countC;
	private int arrangeSeed;
	private Tile focusCell;
	public Vector emptyVector;
	private OffscreenBuffer canvasView;
	private Squad currentTurn;
	private int fieldIndex;
	private int anchorX;
	private static int viewHeight = 216;
	private GameSession gameState;
	public static int bestScore=0;
	public static int bestTurn=0;
	private Dialog pendingDialog;

	private void updateBattle(
		int op) throws Exception
	{
		// hm records the last stage reached, so a wrapped exception reports where the update
		// failed.
		int hm=0;
		try
		{
			gameState.audio.sounds[1].play();
			hm=2;
			// pad the log when it has not changed for a while
			if (gameState.messageLog.size()==countC)
			{
				countB++;
				// After more than 10 calls without a new message, a blank line is added. Because
				// that changes the size, the counter resets, giving about one padding line every
				// 12 calls.
				if (countB>10)
				{
					gameState.messageLog.addElement("");
				}
			}
			else
			{
				countC=gameState.messageLog.size();
				countB=0;
			}
			if (gameState.messageLog.size()>4)
			{
				int i=gameState.messageLog.size()-4;
				for (int j=0;j<i;j++)
				{
					gameState.messageLog.removeElementAt(0);
				}
				// The trimmed log always holds exactly 4 entries, so the trim is not counted as a
				// new message.
				countC=4;
				countB=0;
			}
			hm=3;
			for (int i2=0;i2<gameState.spawnQueue.size();i2++)
			{
				gameState.spawnQueue.elementAt(i2);
			}
			hm=4;
			// Iterates from the end because particles are removed by index inside the loop;
			// removing element i leaves the lower indices that are still to be visited in place.
			for (int i=gameState.particles.size()-1;i>=0;i--)
			{
				Particle p=
					(Particle)gameState.particles.elementAt(i);
				hm=5;
				ParticleSpec k=gameState.tileSpecs[p.kind];
				boolean isSkill=k.column==4;
				hm=6;
				p.x+=p.velX;
				p.y+=p.velY;
				p.height+=p.velH;
				hm=7;
				// Particles below height -15 are removed. Column 3 particles leave an effect where
				// they land.
				if (p.height<-15)
				{
					if ( gameState.tileSpecs[p.kind].column==3 )
					{
						gameState.addEffect(
							-1,
							(int)p.x,
							(int)p.y,
							8,
							(int)p.y+3
						);
					}
					gameState.particles.removeElementAt(i);
				}
				else
				{
					hm=8;
					// Height mode 1 picks the frame from vertical speed. Mode 0 loops through the
					// frames. Mode 2 advances toward the last frame index, which is passed to
					// clampInt.
					if (k.height==1)
					{
						if (p.velH>0.5f)
							p.frame=1;
						else
						if (p.velH<-1.5f)
							p.frame=4;
						else
						if (p.velH<-0.5f)
							p.frame=3;
						else
							p.frame=2;
					}
					else
					if (k.height==0)
					{
						p.frame=(p.frame+1)%
							gameState.sprites.images[
								k.row
							].frameCount();
					}
					else
					if (k.height==2)
					{
						p.frame=GameSession.clampInt(
							p.frame+1,
							gameState.sprites.images[
								k.row
							].frameCount()-1
						);
					}
					hm=9;
					if (
						k.column==1||
						k.column==3
						)
					{
						// Gravity applies only to columns 1 and 3.
						p.velH-=0.35f;
					}
					hm=10;
					if (
						p.x<-240.0f||
						240.0f<p.x
						)
					{
						gameState.particles.
							removeElementAt(i);
					}
					else
					{
						hm=11;
						if (p.power!=0)
						{
							hm=12;
							p.timer=GameSession.maxInt(
								p.timer-1,
								0
							);
							if (p.timer<=0)
							{
								hm=13;
								// The particle targets the row of the opposite side that is in its
								// own lane.
								int side2=
									p.side==1?
										0:1;
								hm=14;
								RowLayout row2=
									gameState.findRowAt(
										side2,
										0,
										p.lane
									);
								if (row2!=null)
								{
									hm=15;
									if (isSkill)
									{
										/* maybe hits multiple units */
										hm=16;
										// Each hit takes a third of the remaining power, or all of
										// it once power is below 3. Power 10 deals 3, 2, 1, 1, 1,
										// 2 across six hits, and the loop stops when power reaches
										// 0.
										for (int j=0;j<row2.entries.size()&&p.power>0;j++)
										{
											Unit e=
												(Unit)row2.entries.
													elementAt(
														j
													);
											boolean isHit=false;
											// Team 1 units are hit within 45 units behind the
											// particle, and team 0 units within 45 units ahead of
											// it. The window is half-open, so a unit exactly at
											// p.x is hit only by the team 0 test.
											if (
												e.team==
												1
												)
												isHit=
													p.x-45.0f<=e.posX&&
													e.posX<p.x;
											if (
												e.team==
												0
												)
												isHit=
													p.x<=e.posX&&
													e.posX<p.x+45.0f;
											if (isHit)
											{
												int dmg=
													p.power/3;
												if (
													dmg==0&&
													p.power>0
													)
												{
													dmg=p.power;
												}
												e.takeDamage(
													dmg,
													null
												);
												p.power=
													GameSession.maxInt(
														p.power-dmg,
														0
													);
											}
										}
										hm=17;
										// The particle stays alive and is checked again three
										// ticks later while it still has power. Once power is 0,
										// the p.power check skips it entirely.
										p.timer=3;
									}
									else
									if (k.column==3)
									{
										hm=18;
										/* splash damage */
										for (int j=0;j<row2.entries.size();j++)
										{
											Unit e=
												(Unit)row2.entries.
													elementAt(
														j
													);
											// A hit needs the unit within 6 units horizontally,
											// and the particle's drawn height (y minus height)
											// must be below the unit's top, meaning posY minus
											// armor minus 5.
											boolean isHit=
												p.x-6.0f<=e.posX&&
												e.posX<p.x+6.0f;
											if (isHit)
											{
												int h2=gameState.armorFor(
													e.getUnitType()
												);
												isHit=
													p.y-p.height>
													e.posY-h2-5.0f;
												if (isHit)
												{
													gameState.addEffect(
														-1,
														(int)e.posX,
														(int)e.posY-8,
														8,
														(int)e.posY+3
													);
													e.takeDamage(
														p.power,
														null
													);
													gameState.particles.
														removeElementAt(
															i
														);
												}
											}
										}
									}
									else
									{
										hm=20;
										// Only the front unit of the row is tested. The particle
										// must have reached or passed it in the direction that
										// unit's team faces.
										Unit u=
											(Unit)row2.entries.firstElement();
										if (
											u.team==1&&
											u.posX<=p.x
											)
										{
											int dmg=p.power;
											if (k.column==3)
											{
												gameState.addEffect(
													-1,
													(int)u.posX,
													(int)u.posY-8,
													8,
													(int)u.posY+3
												);
											}
											u.takeDamage(
												dmg,
												null
											);
											gameState.particles.
												removeElementAt(
													i
												);
										}
										if (
											u.team==0&&
											p.x<=u.posX
											)
										{
											int dmg=p.power;
											if (k.column==3)
											{
												gameState.addEffect(
													-1,
													(int)u.posX,
													(int)u.posY-8,
													8,
													(int)u.posY+3
												);
											}
											u.takeDamage(
												dmg,
												null
											);
											gameState.particles.
												removeElementAt(
													i
												);
										}
									}
								}
								hm=23;
							}
						}
					}
				}
			}
			hm=24;
			// The array is indexed by side, and (siel+1)%2 selects the opposing side.
			Vector s[]={
				gameState.leftRows,
				gameState.rightRows,
			};
			hm=25;
			for (int siel=0;siel<s.length;siel++)
			{
				for (int celi=0;celi<s[siel].size();celi++)
				{
					RowLayout l=
						(RowLayout)s[siel].elementAt(
							celi
						);
					for (int skja=0;skja<l.entries.size();skja++)
					{
						Unit u=(Unit)l.entries.elementAt(
							skja
						);
						// All units think before any front unit is limited and before any unit
						// moves. Keep this order so that decisions are based on positions from the
						// previous tick.
						u.think(skja);
					}
				}
			}
			if (busy)
			{
				for (int i=0;i<gameState.allUnits.size();i++)
				{
					Unit e=
						(Unit) gameState.allUnits.elementAt(
							i
						);
					if (e.halted)
					{
						// Halted units are driven only while busy, with -1 passed in place of a
						// row index.
						e.think(-1);
					}
				}
			}
			hm=26;
			for (int siel=0;siel<s.length;siel++)
			{
				for (int celi=0;celi<s[siel].size();celi++)
				{
					RowLayout l=
						(RowLayout)s[siel].elementAt(celi);
					// Every row must hold at least one entry, because firstElement throws on an
					// empty row.
					Unit e = (Unit)l.entries.firstElement();
					e.limitApproach();
				}
			}
			hm=27;
			for (int siel=0;siel<s.length;siel++)
			{
				for (int celi=0;celi<s[siel].size();celi++)
				{
					RowLayout l=
						(RowLayout)s[siel].elementAt(
							celi
						);
					for (int skja=0;skja<l.entries.size();skja++)
					{
						Unit d=
							(Unit)l.entries.elementAt(
								skja
							);
						d.update(skja);
					}
				}
			}
			if (busy)
			{
				for (int i=0;i<gameState.allUnits.size();i++)
				{
					Unit e=
						(Unit) gameState.allUnits.elementAt(
							i
						);
					if (e.halted)
					{
						e.update(-1);
					}
				}
			}
			hm=28;
			// a row without an opponent joins the nearest row of its side
			for (int siel=0;siel<s.length;siel++)
			{
				// Merging only happens when this side has more than one row and the other side is
				// not empty.
				if (
					s[siel].size()>1&&
					s[(siel+1)%2].size()!=0
					)
				{
					hm=29;
					// Walks backward so that a row removed during a merge does not shift the rows
					// that are still to be visited.
					for (int celi=s[siel].size()-1;celi>=0;celi--)
					{
						hm=30;
						RowLayout row=
							(RowLayout)s[siel].elementAt(
								celi
							);
						hm=31;
						int side2=row.direction==1?
							0:1;
						RowLayout row2=
							gameState.findRowAt(
								side2,
								0,
								row.tilt
							);
						if (row2==null)
						{
							hm=32;
							int val=Integer.MAX_VALUE;
							int dy=-1;
							for (int j=0;j<s[siel].size();j++)
							{
								if (j!=celi)
								{
									RowLayout r2=
										(RowLayout)s[siel].elementAt(j);
									// Scores a candidate row by its entry count plus 10 per lane
									// of distance. A row two lanes away with 3 units scores 23 and
									// wins over an adjacent row with 14 units, which scores 24.
									int xdiff=
										Math.abs(row.tilt-r2.tilt)*10;
									int v=r2.entries.size()+xdiff;
									if (v<val)
									{
										val=v;
										dy=j;
									}
								}
							}
							hm=33;
							if (dy!=-1)
							{
								RowLayout row3=
									(RowLayout)s[siel].elementAt(dy);
								row.entries.size();
								gameState.mergeRows(
									row,
									row3
								);
							}
						}
					}
					hm=35;
				}
			}
			// a row still without an opponent moves to a lane of the other side
			for (int siel=0;siel<s.length;siel++)
			{
				for (int celi=s[siel].size()-1;celi>=0;celi--)
				{
					RowLayout row=
						(RowLayout)s[siel].elementAt(celi);
					int side2=row.direction==1?
						0:1;
					RowLayout row2=
						gameState.findRowAt(side2,0,row.tilt);
					if (row2==null)
					{
						Vector v=s[ (siel+1)%2 ];
						// Takes the first opposing row whose lane has no row of this side. If
						// every lane is taken, row2 ends as the last opposing row. If the other
						// side is empty, row2 stays null and the lane is unchanged.
						for (int j=0;j<v.size();j++)
						{
							row2=(RowLayout)v.elementAt(j);
							RowLayout xxx=gameState.findRowAt(
								row.direction,
								0,
								row2.tilt
							);
							if (xxx==null)
								break;
						}
						if (row2!=null)
						{
							row.tilt=row2.tilt;
						}
					}
				}
			}
			hm=36;
			// The battle ends when either side has no rows left. The prompt is shown once, on the
			// first tick, and the result is resolved after 60 ticks.
			if (
				gameState.leftRows.size()==0||
				gameState.rightRows.size()==0
				)
			{
				if (animTick==0)
				{
					if (gameState.rightRows.size()==0)
					{
						gameState.showPrompt(13);
					}
					else
					{
						gameState.showPrompt(14);
					}
				}
				animTick++;
				if (animTick>=60)
				{
					gameState.pendingMessages.removeAllElements();
					City target=
						gameState.cities[cityIndex];
					// A win is decided only by the spawn queue being empty.
					boolean win=
						gameState.spawnQueue.
							size()==0;
					boolean empty=
						gameState.survivors.size()<
							currentTurn.members.size();
					int[][] itemRecs0={
						{0,48,1},
						{1,102,1},
						{2,101,1},
						{3,45,1},
						{4,100,1},
						{5,97,1},
						{6,58,1},
						{7,99,1},
						{9,59,1},
						{10,96,1},
						{12,46,1},
						{13,98,1},
						{15,66,1},
					};
					int itemRecs[][]=null;
					if (win)
					{
						// level completed
						int multiplier2=
							currentStage.scaledValue(
								gameState.cities[cityIndex].parent.type==
									2
									);
						Hero q=
							currentStage;
						Vector sugg=
							new Vector();
						// Each reward id is the array index minus 2. The amount is interpolated
						// only when baseCost is positive, and amounts of 0 or less are dropped.
						for (int i=0;i<q.bonusAdds.length;i++)
						{
							int points=q.bonusAdds[i];
							if (q.baseCost>0)
							{
								points=
								Easing.interpolate(
									q.bonusAdds[i],
									q.bonusMultipliers[i],
									q.baseCost,
									multiplier2, 0);
							}
							if (points>0)
							{
								sugg.addElement(
									new int[]{i-2,points}
								);
							}
						}
						itemRecs=new int[sugg.size()][];
						for (int i=0;i<itemRecs.length;i++)
						{
							itemRecs[i]=(int[])
								sugg.elementAt(i);
						}
						// In this mode the rewards above are replaced by the table entry matching
						// values[34], plus money. If no table entry matches, only the money is
						// given.
						if (currentStage.hasTier(1))
						{
							int[] bonusRec=null;
							for (int i=0;i<itemRecs0.length;i++)
							{
								if (itemRecs0[i][0]==
									gameState.variables.values[
										34
									])
								{
									bonusRec=new int[]{
										itemRecs0[i][1],
										itemRecs0[i][2],
									};
									break;
								}
							}
							/* money reward grows with the floor */
							int[] mony=new int[]{
								-1,
								gameState.variables.
									values[34]*
									5_000+5_000,
							};
							if (bonusRec==null)
							{
								itemRecs=new int[][]{
									mony
								};
							}
							else
							{
								itemRecs=new int[][]{
									bonusRec,
									mony
								};
							}
						}
					}
					/* take over winners */
					for (int i=0;i<currentTurn.members.size();i++)
					{
						int t=
							((Integer)currentTurn.members.elementAt(
								i
							)).intValue();
						Unit xxx=
							gameState.spawnUnit(
								t,
								emptyVector
							);
						Unit u2=null;
						for (int j=0;j<gameState.survivors.size();j++)
						{
							Unit candidate=(Unit)
								gameState.survivors.
									elementAt(j);
							if (
								candidate.typeIndex!=
									xxx.typeIndex
								)
							{
								u2=candidate;
								break;
							}
						}
						// If no survivor qualifies, the respawned member gets 1 health rather than
						// 0.
						if (u2==null)
						{
							xxx.health=1;
						}
						else
						{
							xxx.health=u2.health;
						}
					}
					for (int i=0;i<gameState.survivors.size();i++)
					{
						Unit xxx=(Unit)gameState.survivors.elementAt(i);
						int t=xxx.typeIndex;
						Unit u=
							gameState.spawnUnit(t,emptyVector);
						u.health=xxx.health;
					}
					/* extras to add */
					for (int i=0;i<currentTurn.extras.size();i++)
					{
						int t=
							((Integer)
								currentTurn.extras.elementAt(
									i
								)).intValue();
						Dialog d=
							new Dialog(40);
						d.unit=
							gameState.unitTemplates[
								t
							];
						findSlotOf(d);
					}
					currentTurn.extras.removeAllElements();
					if (itemRecs!=null&&itemRecs.length>0)
					{
						Dialog d=new Dialog(
							29);
						d.city=target.parent;
						Vector v1=new Vector();
						Vector v2=new Vector();
						for (int i=0;i<itemRecs.length;i++)
						{
							// Negative ids, such as the money record, go to the front of the
							// leading list. All other records keep their order in the trailing
							// list.
							if (itemRecs[i][0]<0)
							{
								v1.insertElementAt(
									itemRecs[i],
									0
								);
							}
							else
								v2.addElement(
									itemRecs[i]
								);
						}
						d.leading=v1;
						d.trailing=v2;
						findSlotOf(d);
					}
					gameState.startTurn(gameState.currentDayNumber());
					String label=gameState.variables.texts[0]+
						"\t"+
						currentStage.title;
					if (win)
					{
						currentTurn.toCommand();
						currentTurn.addOrder(
							target.id,
							1
						);
						// itemRecs is always set on the win path, so it is not null here.
						for (int i=0;i<itemRecs.length;i++)
						{
							currentTurn.orders.addElement(
								(Object)
								new int[]{-1,itemRecs[i][0],
										itemRecs[i][1]}
							);
						}
						if (target.parent.hasFlag(8))
						{
							gameState.variables.values[27]=
								currentTurn.health;
							// The last table key is the highest floor with a table entry, and the
							// event posted depends on whether the floor is at, below or above it.
							if (
								itemRecs0[
									itemRecs0.length-1
								][0]==
								gameState.variables.values[
									34
								]
								)
							{
								gameState.postEvent(182,null);
								gameState.postEvent(180,null);
							}
							else
							if (gameState.variables.values[34]<
								itemRecs0[itemRecs0.length-1][0]
								)
								gameState.postEvent(179,null);
							else
							if (gameState.records.values[17]==0&&
									gameState.variables.values[34]>=39)
							{
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"啊，这次打倒的敌人掉落了一个奇怪的箱子!!",
										null
									)
								);
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"箱子上面有个按钮。\n赶快按下去看看。",
										null
									)
								);
								findSlotOf(
										Dialog.delay(10)
								);
								findSlotOf(
										Dialog.option("附加模式开启")
								);
								findSlotOf(
										Dialog.delay(10)
								);
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"好像发生了什么，可是…\n啊!!仔细看一下，原来箱子上面写了说明。",
										null
									)
								);
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"「按下这个按钮，下次开启\n游戏的时候、就可以选择附加模式了。",
										null
									)
								);
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"在附加模式当中，随着游戏的进行成为同伴的居民们大部分都变成最初的居民的样子了。",
										null
									)
								);
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"还有，附加模式是不会登陆排行榜的，这点请注意」\n箱子上这样写着。",
										null
									)
								);
								findSlotOf(
									Dialog.delay(5)
								);
								findSlotOf(
									Dialog.say(
										currentTurn.health,
										"这样的话，这个深穴还真是无底的呢。\n该怎么办呢。",
										null
									)
								);
								// The record is set and saved so that this sequence is shown only
								// once.
								gameState.records.values[17]=1;
								gameState.saveGame();
							}
							else
							{
								if (gameState.variables.values[38]==0)
								{
									findSlotOf(
										Dialog.say(
											currentTurn.health,
											"啊，这次打倒的敌人掉落了一个奇怪的箱子!!",
											null
										)
									);
									findSlotOf(
										Dialog.say(
											currentTurn.health,
											"箱子上面有个按钮。\n赶快按下去看看。",
											null
										)
									);
									findSlotOf(
											Dialog.delay(10)
									);
									findSlotOf(
										Dialog.option("高速战斗生效了")
									);
									findSlotOf(
											Dialog.delay(10)
									);
									findSlotOf(
										Dialog.say(
											currentTurn.health,
											"好像发生了什么可是…。\n啊!!仔细看一下，原来箱子上面写了说明。",
											null
										)
									);
									findSlotOf(
										Dialog.say(
											currentTurn.health,
											"「按下这个按钮，在无尽深穴战斗时左边的按键就会变成高速键。",
											null
										)
									);
									findSlotOf(
										Dialog.say(
											currentTurn.health,
											"在无尽深穴以外的战斗中是无法使用的，这点请注意」\n箱子上这样写着。",
											null
										)
									);
									findSlotOf(
										Dialog.delay(5)
									);
									// Setting this value keeps the second box sequence from
									// repeating.
									gameState.variables.values[38]=1;
								}
								gameState.postEvent(181,null);
							}
							gameState.variables.values[34]++;
							if (gameState.variables.values[37]==0)
							{
								// The best floor and its name are updated only while values[37] is
								// 0.
								if (gameState.variables.values[34]>gameState.records.
										values[15])
								{
									gameState.records.
										texts[16]=gameState.variables.texts[
										0
									];
									gameState.records.values[15]=
										gameState.variables.
											values[34];
								}
							}
							pendingDialog=Dialog.confirm("去下一层吗？","是\t否");
							pendingDialog.action=103;
							findSlotOf(pendingDialog);
							// Returning here skips the cleanup below, so the battle lists are
							// still filled when the confirm dialog with action 103 is shown.
							return;
						}
						else
						if (empty)
						{
							gameState.postEvent(117,label);
						}
						else
						{
							gameState.postEvent(118,label);
						}
						target.progress++;
						if (target.timeTable!=null )
						{
							gameState.sendMessage(
								target.timeTable,
								false,
								label,
								0
							);
						}
					}
					// This must be read before allUnits is cleared, because it selects the loss
					// event.
					boolean oneHalted=false;
					for (int i=0;i<gameState.allUnits.size();i++)
					{
						Unit e=
							(Unit)gameState.allUnits.
								elementAt(i);
						oneHalted=e.halted|oneHalted;
					}
					gameState.allUnits.removeAllElements();
					gameState.survivors.removeAllElements();
					gameState.spawnQueue.removeAllElements();
					// clear dummy message
					gameState.messageLog.removeAllElements();
					gameState.leftRows.removeAllElements();
					gameState.rightRows.removeAllElements();
					// allUnits now refers to the shared emptyVector instance, the same one passed
					// to spawnUnit above.
					gameState.allUnits=emptyVector;
					if (!win)
					{
						if (oneHalted)
						{
							gameState.postEvent(185,label);
						}
						else
						{
							gameState.postEvent(116,label);
						}
						currentTurn.addOrder(
							target.id,
							0
						);
						currentTurn.reset();
					}
					enterMode(0);
					if (gameState.activeMenu!=null)
						gameState.activeMenu.close();
					gameState.activeMenu=null;
					return;
				}
			}
			hm=37;
			if (op==0)
			{
				// Escaping is offered only while not busy.
				if (
					gameState.isFlagSet(44)&&!busy
					)
				{
					pendingDialog=Dialog.confirm("从战斗中逃跑","是\t否");
					pendingDialog.action=104;
					findSlotOf(pendingDialog);
					return;
				}
				else
				if ( gameState.isFlagSet(45) )
				{
					gameState.variables.values[36]=2;
					setModeLayout(battleMode);
					return;
				}
				else
				if( gameState.isFlagSet(46) )
				{
					gameState.variables.values[36]=1;
					setModeLayout(battleMode);
					return;
				}
			}
		}
		catch (Exception ex)
		{
			// The message keeps the original exception text together with the stage marker.
			throw new Exception(
"(UPD EXCEPTION="+ex.toString()+",err="+hm+")"
				);
		}
	}
}
