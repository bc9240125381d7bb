/*
 * Animates one of four weather overlays chosen by setMode: 1 rain, 2 snow, 3 clouds, 4 birds. The
 * class serves as both controller and particle: setMode fills the particles Vector with new
 * WeatherEffect instances that use their own x, y, life and sway. The controller's speed, gusting,
 * timer and sway are shared by all particles. draw runs each frame, moves and paints every
 * particle, recycles particles in place, and reseeds through setMode when the Vector is empty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 天气效果：下雨、下雪、云、小鸟飞过
 */
public class WeatherEffect {
	int x;
	int y;
	boolean gusting;
	int offsetIndex;
	int frameIndex;
	int pathIndex;
	Image cloudImage;
	Image birdImages[];
	/**
	 * Vertical offsets for each bird path, applied one step per frame. Positive values move the
	 * bird down, and each bird picks one row as its pathIndex.
	 */
	int flightOffsets[][] = { { 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 15, 20, 25, 30, 25, 20, 15, 10, 5, 0, 0, 0, 0 }, { 0, 0, 0, -5, -10, -15, -20, -25, -30, -25, -20, -15, -10, -5, 0, 0, 0, 0, -10, -15, -20, -25, -30 }, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70}, { 0, 0, 0, 0, 0, 0, 0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -50, -55, -60 } };
	int mode, drift, altitude, sway, speed, timer, life;
	Vector particles=new Vector();

	public void setMode(int mode) {
		this.mode = mode;
		particles.removeAllElements();
		int i,count;
		switch (mode) {
		case 1:
			count = 10;
			for(i=0;i<count;i++){
				WeatherEffect wp = new WeatherEffect();
				wp.x = GameUtil.randomRange(0, 240) + GameUtil.randomRange(0, 50);
				wp.y = GameUtil.randomRange(-30, -10);
				wp.life = GameUtil.randomRange(20, 50);
				// The fall speed sits on the controller, so every drop falls 8 pixels per frame.
				speed = 8;
				particles.addElement(wp);
			}
			break;
		case 2:
			count = 15;
			for(i=0;i<count;i++){
				WeatherEffect wp = new WeatherEffect();
				wp.x = GameUtil.randomRange(0, GameConfig.screenWidth);
				wp.y = GameUtil.randomRange(-40, 0);
				wp.life = GameUtil.randomRange(30, 80);
				wp.sway = GameUtil.randomRange(-1, 2);
				gusting = false;
				timer = 0;
				speed = 1;
				particles.addElement(wp);
			}
			break;
		case 3:
			count = 2;
			try {
				// One image is loaded and shared by both clouds. If loading fails, the message is
				// printed and the clouds keep a null image.
				cloudImage = Image.createImage("/Effect/cloud.png");
			} catch (Exception ex) {

				System.out.println("cloud.png not found");
			}
			for(i=0;i<count;i++){
				WeatherEffect wp = new WeatherEffect();
				wp.drift = GameUtil.randomRange(-10, -5);
				wp.altitude = GameUtil.randomRange(0, 100);
				// Clouds are placed relative to mapOffsetX/mapOffsetY, so they move with the view while
				// drift creeps right.
				wp.x = GameUtil.mapOffsetX + wp.drift;
				wp.y = GameUtil.mapOffsetY + (GameUtil.screenHeight - wp.altitude);
				wp.cloudImage = cloudImage;
				particles.addElement(wp);
			}
			break;
		case 4:
			count = 3;
			for(i=0;i<count;i++){
				WeatherEffect wp = new WeatherEffect();
				try {
					wp.birdImages = new Image[2];
					wp.birdImages[0] = Image.createImage("/Effect/Bird" + i
							+ "_A.png");
					wp.birdImages[1] = Image.createImage("/Effect/Bird" + i
							+ "_B.png");
				} catch (Exception ex) {
					System.out.println("bird png not found");
				}
				wp.x = GameUtil.randomRange(GameUtil.screenWidth, GameUtil.screenWidth + 10);
				wp.y = GameUtil.randomRange(20, 100);
				wp.speed = GameUtil.randomRange(5, 10);
				wp.pathIndex = GameUtil.randomRange(0, flightOffsets.length);
				wp.offsetIndex = 0;
				wp.frameIndex = 0;
				wp.life = GameUtil.randomRange(100, 300);
				particles.addElement(wp);
			}
			break;
		default:
			break;
		}

	}

	public void draw(Graphics g) {
		if(particles.size()==0){
			// An empty Vector is refilled from the current mode. For mode 0 or any other unhandled
			// mode, it stays empty and nothing is drawn.
			setMode(this.mode);
		}
		int i;
		WeatherEffect wp=null;
		switch (mode) {
		case 1:// 下雨
			for(i=0;i<particles.size();i++){
				wp=(WeatherEffect)particles.elementAt(i);
				g.setColor(0xffffff);
				if (wp.x < 0 && wp.y > GameConfig.screenHeight) {
					wp.x = GameUtil.randomRange(0, 240) + GameUtil.randomRange(0, 50);
					wp.y = GameUtil.randomRange(-30, -10);
					wp.life = GameUtil.randomRange(20, 50);
				} else {
					// A drop moves 1 pixel left and speed pixels down while its life, cut by 2 per
					// frame, lasts. Then a small splash ellipse is drawn and the drop restarts
					// above the screen.
					if (wp.life >= 0) {
						g.drawLine(wp.x, wp.y, wp.x - 2, wp.y + 10);
						wp.x--;wp.y+=speed;
						
						wp.life-=2;
					} else {
						g.drawArc(wp.x - 4, wp.y + 2, 4, 3, 0, 360);
						wp.x = GameUtil.randomRange(0, 240) + GameUtil.randomRange(0, 50);
						wp.y = GameUtil.randomRange(-30, -10);
						wp.life = GameUtil.randomRange(20, 50);
					}
				}
			}
			
			// Flashes the whole screen in the white set for the drops when the roll hits 5.
			if (GameUtil.randomRange(0, 50) == 5) {// 模拟闪电
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			}
			break;
		case 2: {// 下雪，偶尔起风
			for(i=0;i<particles.size();i++){
				wp=(WeatherEffect)particles.elementAt(i);
				if (wp.x < 0 || wp.x > GameConfig.screenWidth || wp.y > GameConfig.screenHeight) {
					wp.x = GameUtil.randomRange(10, GameConfig.screenWidth);
					wp.y = GameUtil.randomRange(-50, -5);
				}
				// A gust needs two random rolls to match at once, timer at 0 and no gust running.
				// It then sets one speed and direction for all flakes.
				if ((GameUtil.randomRange(0, 100)) == 88
						&& GameUtil.randomRange(100, 200) == 139 && timer == 0) {
					if (!gusting) {
						speed = GameUtil.randomRange(2, 5);
						timer = GameUtil.randomRange(200, 300);
						sway = GameUtil.randomRange(0, 2) == 1 ? 1 : -1;
						gusting = true;
					}
				}

				if (gusting) {
					if (sway == 1) {
						wp.x += speed;
					} else {
						wp.x -= speed;
					}
					if (timer >= 0) {
						// timer counts down once per flake per frame, so with 15 flakes a timer of
						// 300 ends the gust after about 20 frames.
						timer--;
					} else {
						timer = 0;
						gusting = false;
					}
				} else {
					if (wp.life <= 0) {
						wp.sway = GameUtil.randomRange(-1, 2);
						wp.life = GameUtil.randomRange(30, 80);
					}
					wp.x += wp.sway;
					wp.life--;
				}
				wp.y++;
				g.setColor(0xffffff);
				g.drawLine(wp.x, wp.y, wp.x, wp.y);
			}
		
			break;
		}
		case 3: {// 乌云是会动的哦
			for(i=0;i<particles.size();i++){
				wp=(WeatherEffect)particles.elementAt(i);
				// drift grows by 1 each frame, moving the cloud right relative to the map offset.
				// Once x reaches the screen width, the cloud gets a new start offset and a new
				// height.
				if (wp.x >= GameUtil.screenWidth) {
					wp.drift = GameUtil.randomRange(-10, -5);
					wp.altitude = GameUtil.randomRange(0, 100);
				}
				wp.x = GameUtil.mapOffsetX + wp.drift;
				wp.y = GameUtil.mapOffsetY + (GameUtil.screenHeight - wp.altitude);
				wp.drift++;
				g.drawImage(wp.cloudImage, wp.x, wp.y, 0);
			}
			break;
		}
		case 4: {// 小鸟飞过

			for(i=0;i<particles.size();i++){
				wp=(WeatherEffect)particles.elementAt(i);

				if (wp.life <= 0) {
					wp.x = GameUtil.randomRange(GameUtil.screenWidth, GameUtil.screenWidth + 10);
					wp.y = GameUtil.randomRange(20, 100);
					wp.speed = GameUtil.randomRange(5, 10);
					wp.pathIndex = GameUtil.randomRange(0, flightOffsets.length);
					wp.offsetIndex = 0;
					wp.frameIndex = 0;
					wp.life = GameUtil.randomRange(100, 300);
					// Respawning a bird ends the whole draw call, so the birds after it are
					// neither moved nor drawn that frame.
					return;
				} else {
					wp.life--;
					if (wp.offsetIndex < flightOffsets[wp.pathIndex].length - 1) {
						// Removing the old offset and adding the next one keeps y at the base plus
						// the current offset. For example, path 0 stepping from 5 to 10 moves the
						// bird 5 pixels down.
						wp.y -= flightOffsets[wp.pathIndex][wp.offsetIndex];
						wp.offsetIndex++;
						wp.y += flightOffsets[wp.pathIndex][wp.offsetIndex];
					}
					wp.x -= wp.speed;
					g.drawImage(wp.birdImages[wp.frameIndex], wp.x, wp.y, 0);
					if (wp.frameIndex < wp.birdImages.length - 1) {
						wp.frameIndex++;
					} else {
						wp.frameIndex = 0;
					}
				}
			}
		}
		default:
			break;
		}
	}
}
