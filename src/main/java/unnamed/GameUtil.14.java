package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.smarch.smartge.engin.msm.SmsRecord;
import com.smarch.smartge.engin.msm.SmsResourceProvider;
import com.smarch.smartge.engin.msm.SmsResultListener;
import com.smarch.smartge.engin.msm.SmsSender;

/**
 * Serves as canvas, command handler, game listener and SMS resource provider and result listener,
 * so sendSms can pass itself to the sender.
 */
public class GameUtil extends BaseCanvas
	implements Runnable, CommandListener, GameListener, SmsResultListener, SmsResourceProvider 
{
	Command nextPageCommand = new Command("下一页", 4, 0);

	SelectionGrid armyMenu;

	static byte nextState;

	static int brownColor = 9389824;
	int enemyDefense;
	static Sprite2 hero;
	static ObjectList effectPool = new ObjectList(3);
	static Sprite2[] allies;
	static Sprite2[] enemies;
	byte bytesPerCell;
	static boolean loading;
	boolean blocked;
	public static Random random = new Random();
	int gold;

	static int[] attackCurrent = new int[3];
	static int[] maxHp = new int[3]; 
	static int[] curMp = new int[3];
	static int[] currentMp = new int[3];
	int[] agility;
	int[] critBonus;
	
	

	SelectionGrid currentMenu;
	SelectionGrid bottomAnim;

	public boolean active2;


	public int boxLeft;


	public int centerX2;
	
	public int timer;
	
	public boolean isAnimDone;
   
    public boolean isFlipped;
	
 
    public int hpBarLength;
    
 
    public int cloudOffsetX;
    
 
    public int expBarLength;
   
    public int barWidth;
    
 
    public Image battleBg;
    
 
    public Image bottomBarImage;
    
 
    public Image cloudImage;
    
 
    public Image mpIcon;
    
 
    public Image cursorImage2;
    
 
    public Image buttonImageB;
    
 
    public Image cursorImage;
    
 
    public Image buttonImageD;
    
 
    public Image[] listImages;
    
 
    public Image[] borderImages;
    
 
    public byte action;
    
 
    public Image cursorBg;
    
 
    public boolean closing;
    
	public void paintPanel(Graphics noName) {
		// Number of 16-pixel tile rows in the top and bottom bands. For example, a height of 320
		// gives 320/5/16 = 4 rows, so each band is 64 pixels.
		int i = screenHeight / 5 / 16;
		// Two copies of the cloud sit side by side and shift left by one pixel per frame. The
		// offset wraps at the image width so the strip appears to scroll without end.
		noName.drawImage(cloudImage, (screenWidth >> 1) - cloudOffsetX, screenHeight >> 1, 3);
		noName.drawImage(cloudImage, (screenWidth >> 1) + cloudImage.getWidth() - cloudOffsetX, screenHeight >> 1, 3);
		
		if (cloudOffsetX < cloudImage.getWidth()){
			cloudOffsetX++;
		} else {
			cloudOffsetX = 0;
		}
	
		noName.drawImage(cursorImage2, screenWidth - screenWidth / 3, 16 * i + (screenHeight - 16 * i * 2) / 20, 0);

		noName.drawImage(buttonImageB, screenWidth - screenWidth / 5, 16 * i + (screenHeight - 16 * i * 2) / 3, 0);
		
		noName.drawImage(cursorImage, screenWidth - screenWidth / 3, 16 * i + (screenHeight - 16 * i * 2) / 2, 0);

		noName.drawImage(buttonImageD, screenWidth - screenWidth / 5, screenHeight - 16 * i - (screenHeight - 16 * i * 2) / 4, 0);
		noName.drawImage(battleBg, screenWidth - screenWidth / 5 - battleBg.getWidth(), screenHeight - 16 * i - battleBg.getHeight(), 0);
		// offset into the border image set used while animating
		int frameOffset = 0;
	    // Every third step of either animation switches to the alternate tile set, 3 entries
	    // further on in borderImages.
	    if (isAnimDone && expBarLength % 3 == 0) {
	        frameOffset = 3;
	     }

	    if (isFlipped && hpBarLength % 3 == 0) {
	         frameOffset = 3;
	    }
		
		// Clip height is 2*expBarLength+4. It grows with the opening frame and reaches 76 pixels
		// at the cap of 36.
		noName.setClip(screenWidth / 3 - 36, (screenHeight >> 1) - 4 - expBarLength, 72, expBarLength * 2 + 12 - 8);

		// Fills the frame body with 12-pixel tiles, four rows above and four below the centre
		// line. The clip hides whatever is not yet opened.
		for (int i1 = 0; i1 < 4; i1++) {
			noName.drawImage(borderImages[6 + frameOffset], screenWidth / 3 - 36, (screenHeight >> 1) - 12 - 12 * i1, 0);
			noName.drawImage(borderImages[8 + frameOffset], screenWidth / 3 + 24, (screenHeight >> 1) - 12 - 12 * i1, 0);
			noName.drawImage(borderImages[6 + frameOffset], screenWidth / 3 - 36, (screenHeight >> 1) + 12 * i1, 0);
			noName.drawImage(borderImages[8 + frameOffset], screenWidth / 3 + 24, (screenHeight >> 1) + 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3 - 24, (screenHeight >> 1) - 12 - 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3 + 12, (screenHeight >> 1) - 12 - 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3 - 12, (screenHeight >> 1) - 12 - 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3, (screenHeight >> 1) - 12 - 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3 - 24, (screenHeight >> 1) + 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3 + 12, (screenHeight >> 1) + 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3 - 12, (screenHeight >> 1) + 12 * i1, 0);
			noName.drawImage(borderImages[7 + frameOffset], screenWidth / 3, (screenHeight >> 1) + 12 * i1, 0);
		}
		
	    noName.setClip(0, 0, screenWidth, screenHeight);
		// Corners and top and bottom edges are drawn without a clip, expBarLength above and below
		// the centre, so they move outward as the frame opens.
		noName.drawImage(borderImages[0 + frameOffset], screenWidth / 3 - 48, (screenHeight >> 1) - 12 - expBarLength, 0);
	    noName.drawImage(borderImages[2 + frameOffset], screenWidth / 3 + 36, (screenHeight >> 1) - 12 - expBarLength, 0);
	    noName.drawImage(borderImages[12 + frameOffset], screenWidth / 3 - 48, (screenHeight >> 1) + expBarLength, 0);
	    noName.drawImage(borderImages[14 + frameOffset], screenWidth / 3 + 36, (screenHeight >> 1) + expBarLength, 0);
	    
	    for (int idx = 0; idx < 6; ++idx) {
	         noName.drawImage(borderImages[1 + frameOffset], screenWidth / 3 - 36 + 12 * idx, (screenHeight >> 1) - 12 - expBarLength, 0);
	         noName.drawImage(borderImages[13 + frameOffset], screenWidth / 3 - 36 + 12 * idx, (screenHeight >> 1) + expBarLength, 0);
	      }

	    // The opening grows by 2 per frame up to 36, then the flag clears so it stops.
	    if (isAnimDone) {
	         if (expBarLength < 36) {
	            expBarLength += 2;
	         } else {
	            expBarLength = 36;
	            isAnimDone = false;
	         }
	      }

	    // One 24-pixel row window centred on the panel, through which the list scrolls.
	    noName.setClip(screenWidth / 3 - 38, (screenHeight >> 1) - 12, 76, 24);
	    
	    // Moves by 2 toward zero and clears isFlipped at zero. It settles only from an even start
	    // value.
	    if (hpBarLength > 0) {
	         hpBarLength -= 2;
	      } else if (hpBarLength < 0) {
	         hpBarLength += 2;
	      } else {
	         hpBarLength = 0;
	         isFlipped = false;
	      }


		for (int item = 0; item < listImages.length; ++item) {
				// Each list image is drawn twice, one full list height apart. With 3 images, the
				// first copy starts 72 pixels above centre and the second at centre.
				noName.drawImage(listImages[item], screenWidth / 3, (screenHeight >> 1) - 24 * listImages.length + 24 * item + barWidth - hpBarLength, 3);
				noName.drawImage(listImages[item], screenWidth / 3, (screenHeight >> 1) + 24 * item + barWidth - hpBarLength, 3);
		}
	    noName.setClip(0, 0, screenWidth, screenHeight);
		// Tiles mpIcon across the same number of rows at the top and bottom edges.
		for (int row = 0; row < i; ++row) {
			for (int col = 0; col < screenWidth / 16; ++col) {
				noName.drawImage(mpIcon, 16 * col, 16 * row, 0);
				noName.drawImage(mpIcon, 16 * col, screenHeight - 16 - 16 * row, 0);
			}
		}
		noName.drawImage(bottomBarImage, screenWidth >> 1, screenHeight - 16, 3);

	}

	
	// reads the colour of a fresh blank image to use as clear colour
	public void readBackgroundColor() {
		try {
			Image img = Image.createImage(1, 1);
			int[] pixels = new int[img.getWidth() * img.getHeight()];
			img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
					img.getHeight());
			clearColor = pixels[0];
			// Opaque black (0xFF000000) is replaced with -1, opaque white. On any exception
			// clearColor keeps its previous value.
			if (clearColor == -16777216)
				clearColor = -1;
		} catch (Exception ignored) {
		}

	}
	
	public void updateEnemyStats() {
		int hpSum = 0;
		int agilitySum = 0;
		int critSum = 0;

		int index;
		// maxHp, agility and critBonus are read by ally index, so each must be at least
		// allies.length long. An empty allies array makes the later divisions by allies.length
		// throw.
		for (index = 0; index < allies.length; ++index) {
			hpSum += maxHp[index];
			agilitySum += agility[index];
			critSum += critBonus[index];
		}

		for (index = 0; index < enemies.length; ++index) {
			// Enemy HP becomes the allies' average plus its own base, then a nextInt()%20 term in
			// -19..19. For example, allies with 100, 120 and 140 give an average of 120.
			enemies[index].maxHp = hpSum / allies.length
					+ enemies[index].maxHp + random.nextInt() % 20;
			enemies[index].hp = enemies[index].maxHp;
			enemies[index].agility = agilitySum / allies.length
					- randomRange(20, 30) + enemies[index].agility - 10;
			enemies[index].critBonus = critSum / allies.length
					- randomRange(25, 30) + enemies[index].critBonus - 10;
		}

	}
	
	 public void openWebsite() {
		      try {
		    	 GameMidlet.instance.platformRequest("http://game-site.example/");

		      } catch(Exception ex) {
		         System.out.println("e=" + ex.toString());
		      }

		   }

	
	public void performAction() {
		SmsSender sender = new SmsSender();
		switch (action) {
		case 0:
			// Each reward is applied only when check(106) passes. Otherwise a failure dialog is
			// shown, or a state change for cases 10 and 11.
			if (sender.check(106)) {
				showDialog("攻击力防御力增加5", 1000);
				agility[0] += 5;
				critBonus[0] += 5;
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 1:
			if (sender.check(106)) {
				showDialog("主角等级提升贰级", 1000);
				int count = 0;
				// Runs twice, raising unit 0 by two levels.
				for (; count <= 1; ++count) {
					upgradeUnit(0);
				}
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 2:
			if (sender.check(106)) {
				showDialog("全体等级提升壹级", 1000);
				int count = 0;
				for (; count < effectPool.size(); ++count) {
					Sprite2 unit = (Sprite2) effectPool.get(count);
					upgradeUnit(unit.unitIndex);
				}
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 3:
			if (sender.check(106)) {
				showDialog("金钱增加1000", 1000);
				gold += 1000;
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 4:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 2, false);
				showDialog("掌握魔法圣光弹", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 5:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 3, false);
				showDialog("掌握魔法火雨术", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 6:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 6, false);
				showDialog("掌握魔法流星斩", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 7:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 8, false);
				showDialog("掌握魔法水晶之星", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 8:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 10, false);
				showDialog("掌握魔法陨落术", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 9:
			if (sender.check(106)) {
				learnSkill((byte) 0, (byte) 12, false);
				showDialog("掌握魔法玄异光环", 1000);
			} else {
				showDialog("短信发送失败", 1000);
			}
			break;
		case 10:
			if (sender.check(106)) {
				restoreTowers();
				nextState = 11;
				GameMidlet.display.setCurrent(GameMidlet.mainScreen);
			} else {
				unloadScreen(0);
			}
			break;
		case 11:
			if (sender.check(106)) {
				// Writes attackCurrent and curMp by pool position. These arrays hold 3 entries, so
				// the pool must not exceed 3 units.
				for (int count = 0; count < effectPool.size(); ++count) {
					Sprite2 unit = (Sprite2) effectPool.get(count);
					attackCurrent[count] = maxHp[count];
					curMp[count] = currentMp[count];
				}
			} else {
				nextState = 19;
			}
			break;
		default:
			break;
		}

	}

	public void sendSms() {
		SmsSender sender = new SmsSender();
		sender.setCode(107);
		sender.setResourceProvider((SmsResourceProvider) this);
		sender.setListener((SmsResultListener) this);
		// loading is set only when the send is accepted. onResourceLoaded clears it on success.
		if (sender.send(0)) {
			loading = true;
			setScrollText("短信发送中，请稍后", 4);
		} else {
			showDialog("短信发送失败", 1000);
		}

	}

	public void onResourceLoaded(byte[] data) {
		cursorBg = Image.createImage(data, 0, data.length);
		if (cursorBg != null) {
			// Selections 0 to 29 grant the chosen item and close the menu. Any other selection
			// shows the failure dialog.
			switch (armyMenu.getSelected()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				addItem(armyMenu.getSelected(), true);
				closing = true;
				loading = false;
				break;
			default:
				showDialog("短信发送失败", 1000);
			}
		} else {
			showDialog("资源获取失败", 1000);
		}

	}

	public void onSmsEvent(int code, SmsRecord[] records) {
	}

	public String getResourcePath(int index) {
		// Only index 0 has a resource. Every other index returns null.
		switch (index) {
		case 0:
			return "/sms.i";
		default:
			return null;
		}
	}

}
