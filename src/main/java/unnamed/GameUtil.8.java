package unnamed;

import com.smarch.smartge.engin.msm.EngineCallback;
import com.smarch.smartge.engin.msm.EngineListener;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil extends GameConfig implements Runnable, CommandListener, GameListener,
		EngineListener, EngineCallback {
	
	static final String[] accessModeNames={"使用wap","使用net"};
	Command nextPageCommand = new Command("下一页", Command.OK, 0);
	int pageIndex = 0;
	static byte[] buffer;
	static byte attackRange = 10;
	Image cursorImage;
	Image[][] cachedImages;
	int tick;
	static ResourceLoader altLoader;
	static ResourceLoader resourceLoader;
	static int colorHighlight = 0xff0000;
	static int colorLight = 0xffffff;
	static int backgroundColor = 0;
	static int brownColor = 0x8f4700;
	boolean attacking;
	boolean defeatFlag;
	static boolean bossFlag;
	boolean enemyTurn;
	static boolean enemyAttacking;
	boolean isDead;
	boolean isBoss;
	int damage;
	int attackTicks;
	int currentWave;
	static Sprite2 hero;
	static ObjectList entityList = new ObjectList(30);
	static ObjectList effectPool = new ObjectList(3);
	static Sprite2[] allies;
	static Sprite2[] enemies;
	String[] labelNames;
	int animStep;
	int currentLevel;
	static Image[] effectImages = new Image[3];
	static Image cursorIcon;
	int lastTile; // 前一个tile的索引
	public static Random random = new Random();
	static int[] itemCounts = new int[slotCount];
	int[][] gridStats;
	SelectionGrid currentMenu;
	SelectionGrid bottomAnim;
	String currentText;
	public static int drawMode;
	public int[] animFrames;
	public int[] enemyTargets;
	public int activeUnitIndex;
	public int currentEnemy;
	public final int[] enemyX;
	public final int[] enemyY;
	public int baseX2;
	public int baseY;
	public int offsetX;
	public int deltaY;
	public int frameY;
	public int delayFrames;
	public ObjectList effectLayer;
	int[] spriteX;
	int[] spriteY;
	public boolean autoRetreat;
	public int[] itemIds2;
	public int[] damageTable;
	public int flashColor;
	public int mechCount;
	public int playerCount;
	public int timer;
	public int battleRound;
	public boolean healing;
	WeatherEffect cgScreen;
	public byte flagByte;
	public Image screenImage;

	public void drawScene(Graphics g) {
		g.setFont(font);
		if (isDead || enemyTurn) {
			switch (currentWave) {
			case 5:
				// 闪烁
				if (tick % 3 == 1) {
					// The screen is filled on one frame in three.
					g.setColor(colorHighlight);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			case 7:
				// 闪烁
				if (tick % 3 == 1) {
					g.setColor(backgroundColor);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			default:
				break;
			}

		}
		drawFbg(g);
		drawStatusBars(g);
		if (defeatFlag) {
			String str = "-" + attackTicks;
			Sprite2[] sprites = enemies;
			int originX = Sprite2.enemyOriginX, originY = Sprite2.enemyOriginY;
			if (healing) {
				str = "+" + attackTicks;
				sprites = allies;
				originX = Sprite2.allyOriginX;
				originY = Sprite2.allyOriginY - cursorIcon.getHeight() - 10;
			} else {
				enemies[activeUnitIndex].draw(g, enemyX[activeUnitIndex],enemyY[activeUnitIndex]);
			}

			if (isBoss) {
				switch (currentWave) {
				case 1:
				case 3:
				case 6:
				case 7:
				case 10:
					// Area skills put the number over every sprite not shown as an icon. Other
					// skills put it only over the active unit.
					for (int i = 0; i < sprites.length; i++) {
						if (!sprites[i].iconOnly) {
							if (animStep == 1 && !healing) {
								sprites[i].blink(3);
							}
							// enemyX and enemyY hold per-slot offsets shared by both sides, added
							// to that side's origin.
							drawOutlinedString(g, str, originX + enemyX[i] + 5,
									originY + enemyY[i] - 5 - animStep * 2,
									0, colorLight);
						}
					}
					break;
				default:
					if (animStep == 1 && !healing) {
						sprites[activeUnitIndex].blink(3);
					}
					drawOutlinedString(g, str,
							originX + enemyX[activeUnitIndex] + 5,originY + enemyY[activeUnitIndex]- 5 - animStep * 2, 0,colorLight);
					break;
				}
			} else {

				if (animStep == 1) {
					enemies[activeUnitIndex].blink(3);
				}
				drawOutlinedString(g, "-" + attackTicks, Sprite2.enemyOriginX
						+ enemyX[activeUnitIndex] + 5, Sprite2.enemyOriginY
						+ enemyY[activeUnitIndex] - 5 - animStep * 2,
						0, colorLight);
			}
			// 避免重绘被打中的敌方
			for (int i = 0; i < enemies.length; i++) {
				// Unless healing, this skips the hit enemy, because it was already drawn in the
				// damage branch, even at zero hp.
				if (healing || (!healing && i != activeUnitIndex)) {
					if (enemies[i].hp > 0) {
						enemies[i].draw(g, enemyX[i], enemyY[i]);
					}
				}
			}
		} else {
			if (bossFlag && animStep >= 6) {
				// 避免重绘被打中的敌方
				for (int i = 0; i < enemies.length; i++) {
					if (i == enemyTargets[0] || enemies[i].hp <= 0) {
						if (animStep == 8) {
							enemies[enemyTargets[0]].pose = 1;
						}
						// While delayFrames is positive, step 6 is pulled back to 5 and one delay
						// frame is spent, so the pose at heroMoveX 5 repeats. Step 9 refills
						// delayFrames to 2 for the next throw.
						if (animStep == 6 && delayFrames > 0) {
							animStep--;
							delayFrames--;
						}
						int heroMoveX = (animStep >= 7) ? 7 : animStep;
						// This is the vertical arc for the thrown enemy. heroMoveX runs 5 to 7,
						// giving offsetY of -26, -19 and 0, so the enemy rises and lands level at
						// step 7. The horizontal shift is zero at step 5 and 52 plus two thirds of
						// offsetX at step 7.
						int offsetY = (heroMoveX - 4) * (heroMoveX - 4) * (heroMoveX - 4) - 27;
						enemies[enemyTargets[0]].yOffset = offsetY;
						enemies[enemyTargets[0]].draw(g,
								baseX2 + (heroMoveX - 5) * 26 + (heroMoveX - 5)* offsetX / 3,
								baseY + (heroMoveX - 5) * 13 + (heroMoveX - 5)* deltaY / 3+ offsetY);
						if (animStep == 9) {
							enemies[enemyTargets[0]].pose = 0;
							delayFrames = 2;
						}
					} else {
						enemies[i].draw(g, enemyX[i], enemyY[i]);
					}
				}
			} else {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						enemies[i].draw(g, enemyX[i], enemyY[i]);
					}
				}
			}
		}
		if (attacking) {
			for (int i = 0; i < allies.length; i++) {
				if (i != animFrames[0]) {
					if (!allies[i].iconOnly) {
						allies[i].draw(g, enemyX[i], enemyY[i]);
					} else {
						// Icons load on first use from "/" plus the slot number plus one, so slot
						// 0 reads "/1.i". They stay on the sprite afterwards.
						if (allies[i].icon == null) {
							allies[i].icon = resourceLoader.loadImage("/" + (i+1)
									+ ".i");
						}
						drawImage(g, allies[i].icon, Sprite2.allyOriginX
								+ enemyX[i], Sprite2.allyOriginY + enemyY[i]+ 10);
					}
				} else {
					// This hold works like the thrown enemy's. Step 4 is pulled back to 3 while
					// delayFrames lasts, and step 8 sets delayFrames back to 2.
					if (animStep == 4 && delayFrames > 0) {
						animStep--;
						delayFrames--;
					}
					// heroMoveX stops at 5. The hop arc for steps 1 to 5 gives offsetY of 0, -31,
					// -32, -31 and 0, so the ally peaks at step 3. At step 0 offsetY is 211.
					int heroMoveX = (animStep >= 5) ? 5 : animStep;

					// 计算英雄的动作坐标
					int offsetY = Math.abs((heroMoveX - 3) * (heroMoveX - 3) * (heroMoveX - 3) * (heroMoveX - 3) * (heroMoveX - 3))- 32;
					allies[animFrames[0]].yOffset = offsetY;
					// The ally slides up and left with each step. At heroMoveX 5 it sits 55 plus
					// offsetX left of baseX2 and 30 plus deltaY above baseY.
					allies[animFrames[0]].draw(g, baseX2 - heroMoveX * 11 - heroMoveX * offsetX / 5, baseY- heroMoveX * 6 - heroMoveX * deltaY / 5 + offsetY);
					if (animStep == 8) {
						delayFrames = 2;
					}
				}
			}

		} else if (enemyAttacking) {

			if (enemyTurn) {
				switch (currentWave) {
				case 3:
				case 6:
				case 7:
				case 10:
					for (int i = 0; i < allies.length; i++) {
						if (animStep == 1) {
							allies[i].blink(3);
						}
						drawOutlinedString(g, "-" + damage, Sprite2.allyOriginX
								+ enemyX[i], Sprite2.allyOriginY + enemyY[i]
								- cursorIcon.getHeight() - 10 - animStep * 2,
								0, colorLight);
					}
					break;
				default:
					if (animStep == 1) {
						allies[currentEnemy].blink(3);
					}
					drawOutlinedString(g, "-" + damage, Sprite2.allyOriginX
							+ enemyX[currentEnemy], Sprite2.allyOriginY
							+ enemyY[currentEnemy] - cursorIcon.getHeight()
							- 10 - animStep * 2, 0, colorLight);
					break;
				}
			} else {
				if (animStep == 1) {
					allies[currentEnemy].blink(3);
				}
				drawOutlinedString(g, "-" + damage, Sprite2.allyOriginX
						+ enemyX[currentEnemy], Sprite2.allyOriginY
						+ enemyY[currentEnemy] - cursorIcon.getHeight() - 10
						- animStep * 2, 0, colorLight);
			}
			for (int i = 0; i < allies.length; i++) {
				if (!allies[i].iconOnly) {
					allies[i].draw(g, enemyX[i], enemyY[i]);
				} else {
					if (allies[i].icon == null) {
						allies[i].icon = resourceLoader.loadImage("/" + (i+1)
								+ ".i");
					}
					drawImage(g, allies[i].icon, Sprite2.allyOriginX + enemyX[i]
							, Sprite2.allyOriginY + enemyY[i]+10);
				}
			}
		} else {
			for (int i = 0; i < allies.length; i++) {
				if (!allies[i].iconOnly) {
					allies[i].draw(g, enemyX[i], enemyY[i]);
				} else {
					if (allies[i].icon == null) {
						allies[i].icon = resourceLoader.loadImage("/" + (i+1)
								+ ".i");
					}
					drawImage(g, allies[i].icon, Sprite2.allyOriginX + enemyX[i]
							, Sprite2.allyOriginY + enemyY[i]+10);
				}
			}
		}

		if (isDead || enemyTurn) {
			// Every effect hands l to setState2 once animStep passes that effect's final step.
			int l = 58;
			if (enemyTurn) {
				l = 59;
			}
			drawOutlinedString(g, skillNames[currentWave], 5, 5, backgroundColor, colorHighlight);
			int l1;
			switch (currentWave) {
			case 0:
				// 随机光点
				if (animStep == 1) {
					l1 = 30;
					Animator anm = new Animator(effectImages, l1, 1);
					for (int i = 0; i < l1; i++) {
						// Java's remainder keeps the sign of nextInt, so abs is needed to get 0 up
						// to screenWidth - 1.
						int randX = Math.abs(random.nextInt() % screenWidth);
						int randY = Math.abs(random.nextInt() % screenHeight);
						// The fourth and fifth arguments are a tenth of the distance from each
						// random point to the active unit's ally-side position.
						anm.setParticle(i,
								randX, randY,
								(Sprite2.allyOriginX + enemyX[activeUnitIndex] - randX) / 10,
								(Sprite2.allyOriginY + enemyY[activeUnitIndex] - randY) / 10, 15);
					}
					effectLayer.add(anm);
				}
				if (animStep > 16) {
					setState2(l);
				}
				break;
			case 1:
				// 随机闪光
				l1 = (animStep - 1) % 4;
				for (int i = 0; i < 6; i++) {
					int l9 = Math.abs(random.nextInt() % 3);
					int randX = 0;
					for (int j = 0; j < allies.length; j++) {
						if (!allies[j].iconOnly) {
							// The ally frame must be wider than the effect image, because an equal
							// width makes this remainder divide by zero.
							randX = Math.abs(random.nextInt()
									% (allies[j].frameWidth - effectImages[l9].getWidth()));
							drawImage(g, effectImages[l9], Sprite2.allyOriginX
									+ enemyX[j] + randX, Sprite2.allyOriginY
									+ enemyY[j] + allies[j].frameHeight - effectImages[l9].getHeight() - l1 * 8);
						}
					}
				}

				if (animStep > 20) {
					setState2(l);
				}
				break;

			case 2:
				l1 = Sprite2.enemyOriginX;
				int l7 = activeUnitIndex;
				if (enemyTurn) {
					l1 = Sprite2.allyOriginX;
					l7 = currentEnemy;
				}
				int l10 = 2;

				int l12 = (tick % 3);
				Animator anm = new Animator(cachedImages[0][0], l10, 1);
				// Without abs, the offsets run from -29 to 29 around the target.
				for (int i = 0; i < l10; i++) {
					anm.setParticle(i, l1 + enemyX[l7] + random.nextInt() % 30,
							0, 0, random.nextInt() % 30, 10);
				}
				effectLayer.add(anm);
				if (animStep > 9) {
					setState2(l);
				}
				break;
			case 3:
				l1 = Sprite2.allyOriginX;
				int l8 = Sprite2.allyOriginY;
				int l13 = animFrames[0];
				int l17 = -1;
				if (enemyTurn) {
					l1 = Sprite2.enemyOriginX;
					l8 = Sprite2.enemyOriginY;
					l13 = enemyTargets[0];
					l17 = 1;
				}
				if (animStep == 4) {
					int l18 = 10;
					Animator anm1 = new Animator(effectImages[1], l18, 1);
					for (int i = 0; i < l18; i++) {
						anm1.setParticle(i, l1 + enemyX[l13],
								l8 + enemyY[l13] - 85,
								l17 * (Math.abs(random.nextInt() % 10) + 10),
								Math.abs(random.nextInt() % 10) + 5, 10);
					}
					effectLayer.add(anm1);
				}
				if (animStep > 13) {
					setState2(l);
				}
				break;
			case 4:
				l1 = Sprite2.enemyOriginX;
				int k7 = Sprite2.enemyOriginY;
				l13 = activeUnitIndex;
				if (enemyTurn) {
					l1 = Sprite2.allyOriginX;
					k7 = Sprite2.allyOriginY;
					l13 = currentEnemy;
				}
				for (int i = 0; i < 20; i++) {
					// The screen must be larger than effect image 0 in both directions, or the
					// remainder divides by zero.
					int l14 = Math.abs(random.nextInt()
							% (screenWidth - effectImages[0].getWidth()));
					int m = Math.abs(random.nextInt()
							% (screenHeight - effectImages[0].getHeight()));
					drawImage(g, effectImages[0], l14, m);
				}
				if (animStep == 7 || animStep == 8) {
					// Four images form a two-by-two block, 16 across and 8 up. Step 7 uses image 1
					// and step 8 uses image 2.
					int ai[] = { 0, 16, 0, 16 };
					int ai5[] = { 0, 0, -8, -8 };
					int dx = 1;
					if (animStep == 8) {
						dx = 2;
					}
					for (int i = 0; i < ai.length; i++) {
						drawImage(g, effectImages[dx], l1 + enemyX[l13] + ai[i], k7 + enemyY[l13] + ai5[i]);
					}
				}
				if (animStep > 8) {
					setState2(l);
				}
				break;
			case 5:
				l1 = Sprite2.allyOriginX;
				l8 = Sprite2.allyOriginY;
				l13 = animFrames[0];
				l17 = 1;
				if (enemyTurn) {
					l1 = Sprite2.enemyOriginX;
					l8 = Sprite2.enemyOriginY;
					l13 = enemyTargets[0];
					l17 = -1;
				}
				int l15;
				// Even steps pass 0 and odd steps pass alpha, so the image alternates each step.
				if (animStep % 2 == 0) {
					l15 = 0;
				} else {
					l15 = alpha;
				}
				if (animStep <= 4) {
					drawImage(g, effectImages[0], l1 + enemyX[l13], l8
							+ enemyY[l13] - 10, l15);
				} else {
					// After step 4 the image travels 16 across and 6 vertically per step from the
					// base point. l17 flips the direction on the enemy's turn.
					drawImage(g, effectImages[0], baseX2 - l17
							* (animStep - 4) * 16 - (animStep - 4) * offsetX
							/ 5, baseY - 10 - l17 * (animStep - 4) * 6
							- (animStep - 4) * deltaY / 5, l15);
				}
				if (animStep > 9) {
					setState2(l);
				}
				break;
			case 6:
				if (isDead) {
					// This is the trail for the dying side. Every point shifts one slot toward the
					// tail, the head moves 6 left and takes the old tail's y, so y values cycle.
					// spriteX and spriteY must have the same length.
					int l5 = spriteY[spriteY.length - 1];
					for (int i = spriteX.length - 1; i > 0; i--) {
						spriteX[i] = spriteX[i - 1];
						spriteY[i] = spriteY[i - 1];
					}
					spriteX[0] = spriteX[0] - 6;
					spriteY[0] = l5;
					for (int i = 0; i < spriteX.length; i++) {
						int l16 = 1;
						int l3 = 0;
						int j3 = 0;
						if (i == 0) {
							l3 -= 40;
							l16 = 0;
						}

						drawImage(g, effectImages[0], baseX2 + spriteX[i] + l3,
								baseY + spriteY[i] + j3);
					}
				}
				if (enemyTurn) {
					// This mirrors the trail above. Points shift toward the head, and the tail
					// moves 6 right and takes the old head's y.
					int l6 = spriteY[0];
					for (int i = 0; i < spriteX.length - 1; i++) {
						spriteX[i] = spriteX[i + 1];
						spriteY[i] = spriteY[i + 1];
					}
					spriteX[spriteX.length - 1] = spriteX[spriteX.length - 1] + 6;
					spriteY[spriteX.length - 1] = l6;

					for (int i = 0; i < spriteX.length; i++) {
						int l16 = 1;
						int l3 = 0;
						int j3 = 0;
						if (i == spriteX.length - 1) {
							l16 = 0;
							int l4 = 40;
						}
						drawImage(g, effectImages[0], baseX2 + spriteX[i],
								baseY + spriteY[i] + j3);
					}
				}
				if (animStep > 20) {
					setState2(l);
				}
				break;
			case 7:
				l1 = Sprite2.enemyOriginX;
				l8 = Sprite2.enemyOriginY;

				if (enemyTurn) {
					l1 = Sprite2.allyOriginX;
					l8 = Sprite2.allyOriginY;
				}

				int k11;
				// Steps 1, 4, 7 and 10 show frame 0 and the others show frame 1, while the image
				// drifts 5 left per step.
				if ((animStep - 1) % 3 != 0) {
					k11 = 1;
				} else {
					k11 = 0;
				}
				int mj = -animStep * 5;
				drawImage(g, cachedImages[0][k11], l1 + mj + 50, l8 - 40);
				if (tick % 3 == 1) {
					for (int i = 2; i >= 0; i--) {
						k11 = 1;
						int fireX = random.nextInt() % 10;
						int fireY = random.nextInt() % 10;
						int fireOffsetX[] = { fireX, fireX, fireX, fireX };
						int fireOffsetY[] = { fireY, fireY, fireY, fireY };

						if ((animStep - 1) % 3 == 2) {
							k11 = 1;
						}
						for (int j = 0; j < fireOffsetX.length; j++) {
							drawImage(g, effectImages[2],
									l1 - 10 + enemyX[i] + fireOffsetX[j] + mj + 50,
									l8 - 10 + enemyY[i] + fireOffsetY[j]);
						}
					}
				}

				if (animStep > 12) {
					setState2(l);
				}
				break;
			case 8:
				l1 = Sprite2.enemyOriginX;
				l8 = Sprite2.enemyOriginY;

				l17 = 1;
				if (enemyTurn) {
					l1 = Sprite2.allyOriginX;
					l8 = Sprite2.allyOriginY;
					l17 = -1;
				}
				int l20 = 0;
				if (animStep <= 5) {
					int fireOffsetX[] = { 0, 16, -16 };
					int fireOffsetY[] = { 0, -8, 8 };
					l20 = animStep % 2;
					for (int i = 0; i < fireOffsetX.length; i++) {
						drawImage(g, effectImages[l20],
								baseX2 - l17 * animStep * 16 - l17 * (animStep * offsetX)
										/ 5 + fireOffsetX[i], baseY - 5 - l17
										* animStep * 4 - l17 * (animStep * deltaY)
										/ 5 + fireOffsetY[i]);
					}
				}
				else if (animStep <= 7) {
					for (int i = enemies.length - 1; i >= 0; i--) {
						l20 = 1;
						int fireOffsetX[] = { 0, 16 };
						int fireOffsetY[] = { 0, 8 };

						if (animStep % 2 == 0) {
							l20 = 0;
						}
						for (int j = 0; j < fireOffsetX.length; j++) {
							drawImage(g, effectImages[l20], l1 + enemyX[i] + fireOffsetX[j],
									l8 + enemyY[i] + fireOffsetY[j]);
						}
					}
				} else {
					l20 = 1;
					if (animStep % 2 == 0) {
						l20 = 0;
					}
					int[] fireOffsetX = new int[] { 32, 32, -32, -32 };
					int[] fireOffsetY = new int[] { 16, -16, 16, -16 };
					for (int j = 0; j < fireOffsetX.length; j++) {
						// Indices 0 and 1 move right and 2 and 3 move left; even indices move down
						// and odd ones up, by 16 and 8 per step past 7. At step 9 the four images
						// sit at (64,32), (64,-32), (-64,32) and (-64,-32) from the origin.
						if (j / 2 == 0) {
							fireOffsetX[j] += (animStep - 7) * 16;
						} else {
							fireOffsetX[j] -= (animStep - 7) * 16;
						}
						if (j % 2 == 0) {
							fireOffsetY[j] += (animStep - 7) * 8;
						} else {
							fireOffsetY[j] -= (animStep - 7) * 8;
						}
						drawImage(g, effectImages[l20], l1 + fireOffsetX[j], l8
								+ fireOffsetY[j]);
					}

				}

				if (animStep > 16) {
					setState2(l);
				}
				break;
			case 9:
				l1 = Sprite2.enemyOriginX;
				l8 = Sprite2.enemyOriginY;
				l13 = activeUnitIndex;
				int dx = -9;
				if (enemyTurn) {
					l1 = Sprite2.allyOriginX;
					l8 = Sprite2.allyOriginY;
					l13 = currentEnemy;
				}
				// The image starts 90 right of the target and moves 9 left and 9 down per step, so
				// at step 10 its x meets the target, where the burst is spawned.
				drawImage(g, effectImages[0], l1 + dx * animStep + enemyX[l13] + 90,
						9 * animStep + enemyY[l13]);
				if (animStep == 10) {
					Image oImage = resourceLoader.loadImage("/b1.i");
					int particleCount = 15;
					Animator anim = new Animator(oImage, particleCount, 1);
					for (int i = 0; i < particleCount; i++) {
						anim.setParticle(i, l1 + enemyX[l13], l8 + enemyY[l13],
								(random.nextInt() % 20), (random.nextInt() % 20), 20);
					}
					effectLayer.add(anim);
				}

				if (animStep > 10) {
					setState2(l);
				}
				break;
			default:
				break;
			}

		}
		// Particles go last so they cover the units and effects drawn above.
		for (int i = 0; i < effectLayer.size(); i++) {
			((Animator) effectLayer.get(i)).draw(g);
		}
	}

	
	/**
	 * Returns the index of the first sprite whose id equals i, or -1 if none matches. It searches
	 * effectPool when i2 is 0 and entityList otherwise.
	 */
	public int findSlot(int i, int i2) {
		int o = -1;
		ObjectList list = entityList;
		if (i2 == 0)
			list = effectPool;
		for (int j = 0; j < list.size(); j++) {
			if (i == ((Sprite2) list.get(j)).id) {
				o = j;
				break;
			}
		}
		return o;
	}
	/**
	 * Returns the value, not the index, of the first entity named s, or -1. s and each checked
	 * name must be non-null.
	 */
	public int idOfName(String s) {
		int i = -1;
		int j = 0;
		for (;;) {
			if (j >= entityList.size())
				break;
			if (s.compareTo(((Sprite2) entityList.get(j)).name) == 0) {
				i = ((Sprite2) entityList.get(j)).value;
				break;
			}
			j++;
		}
		return i;
	}

	public void moveTo(int i) {
		hero.move(i);

		int l = tileIndexAt(hero.x + hero.baseX + hero.width / 2, hero.y
				+ hero.baseY + hero.height / 2);
		int i1 = findLabelIndex(l);
		// lastTile is updated only after this check, so a label script loads once on entering a
		// labelled tile, and only while drawMode is 5.
		if (i1 != -1 && lastTile != l && drawMode == 5) {
			loadScriptFile( altLoader, "/" + labelNames[i1]);
			drawMode = 3;
		}
		lastTile = l;
		hero.direction = i;
		int k = -1;
		flashColor = 0;
		// currentLevel becomes -1 when the hero can move. When blocked, a non-zero value is kept
		// and 0 turns into -1.
		if (canEntityMoveTo(hero)) {
			stepPlayerDirection(hero.facing);
		} else if (currentLevel != 0) {
			k = currentLevel;
		}
		hero.move(hero.facing);
		currentLevel = k;
		// This is the position history, newest first. Each row moves down one and the oldest row
		// is dropped.
		int j = gridStats.length - 1;
		while (j > 0) {
			gridStats[j][0] = gridStats[j - 1][0];
			gridStats[j][1] = gridStats[j - 1][1];
			gridStats[j][2] = gridStats[j - 1][2];
			j--;
		}
		gridStats[0][0] = hero.x;
		gridStats[0][1] = hero.y;
		gridStats[0][2] = hero.facing;
		battleRound++;
		// battleRound counts every step. Once it passes playerCount with timer positive, each step
		// has about a 1 in 70 chance to call enterMap.
		if (autoRetreat && battleRound > playerCount && timer > 0
				&& Math.abs(random.nextInt() % 70) == 0) {
			enterMap(null);
		}
	}
}
