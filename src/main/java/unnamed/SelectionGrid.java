/*
 * Draws a framed grid of text items and/or icons, shown a page of rows at a time, and moves a
 * selection through it in response to key codes. The constructors size the grid with init, then
 * reset sets the selection and scroll back to 0. draw runs every frame and advances animTime,
 * which drives a short opening animation and keeps handleKey from acting until the panel has been
 * drawn a few times. Only the grid held in the static focused field shows its selection, so
 * activating one grid takes the highlight from any other. handleKey updates selected and
 * scrollRow, which draw reads, and a confirm key reports the chosen index to GameMidlet.listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 选择框：按行列排列文字或图标，按键移动选择
 */
public class SelectionGrid{
public boolean pressed = false;
public boolean enabled= true;
public boolean dragging = false;
/**
 * Frames drawn since reset, capped at 10000. Values up to 2 draw the opening animation, and values
 * up to 3 make handleKey ignore keys.
 */
public int animTime;
	// 坐标
	public int x, y;
 public String[] items;
public boolean selectable= true;
public boolean frameVisible= true;
public String[] titleLines = null;
public boolean clipping;
/**
 * Subtracted from every item's y in draw. animateScroll advances it, and it rolls over into
 * scrollRow after cellHeight pixels.
 */
int scrollPixel; // 滚动行数像素
public int count; // 数量
/**
 * Static, so shared by all grids. draw and handleKey show the selection only for the grid stored
 * here, and activate replaces it.
 */
static SelectionGrid focused; // 激活的选择框
public byte align;
int textColor = 0xffffff;
boolean shown,stopAtEdges;// 是否显示
int columnGap = 2;
/**
 * Optional anchor points, indexed by row r in draw rather than by item index. They place a 20 by
 * 20 icon box and the selection marker.
 */
int xs[], ys[];
boolean autoLayout= true;
boolean frameHidden;// 隐藏
Image cursorImages[]; // 光标

//////////////////////////////////////
	public Image icons[]; // 图标
	public Image badgeImages[];
	// 行/列/列宽/指针/行高/顶部偏移
	public int rows,cols,cellWidth,pointerIndex,cellHeight,extraTop;
	
	
	/**
	 * selected is -1 until reset sets it to 0. scrollRow is the first visible row, and totalRows
	 * is the number of rows needed for all items, rounded up.
	 */
	int repeatDelay,selected = -1,scrollRow,totalRows;
	public int[] counters = null;
	// 最后一项的颜色方式/不可选的项
	public byte lastItemColorMode,disabledIndex = -2; 

	// 说明
	public String descriptions[];
	
	public final int waveA[] = { 32, 22, 13, 7, 6, 9, 17, 27, 37, 47, 55, 58,
			57, 51, 42 };
	public final int waveB[] = { 125, 127, 134, 143, 153, 164, 172, 177, 177,
			172, 164, 153, 143, 134, 127 };
	public final int offsets[] = { 0, 3, 6, 9, 12 };

	/**
	 * Switches the left and right keys to the locked branch in handleKey; up and down are
	 * unaffected.
	 */
	public boolean locked;

	/**
	 * cellWidth is set after init, which would otherwise reset it to 35. The title lines are wrapped
	 * only after that, because getPanelWidth depends on cellWidth.
	 */
	public SelectionGrid(String title,String[] items,int x,int y,int rowCount,int colCount,int columnWidth){
		this.items=items;
		int itemCount;
		if(this.items==null) itemCount=0;
		else itemCount=this.items.length;
		init(itemCount,x,y,rowCount,colCount);
		this.cellWidth = columnWidth;
		if(title!=null){
		// The title is wrapped to the panel width less 16. For example, cellWidth 35 with 3
		// columns gives 113 - 16 = 97 pixels.
		this.titleLines = GameUtil.wrapText(title,getPanelWidth()-16);
		}
		this.reset();
		// Text grids become focused and shown at once, and are centred horizontally because
		// autoLayout starts true.
		activate();
	}
	public void hideFrame(){
		frameVisible= false;
		frameHidden= true;
	}
	/**
	 * Icon grids are only reset, not activated, so they stay hidden and unfocused until activate
	 * or setActive(true). iconSet must not be null, because its length sizes the grid.
	 */
	public SelectionGrid(Image[] iconSet,int x,int y,int rowCount,int colCount) {
		icons = iconSet;
		init(icons.length,x,y,rowCount,colCount);
		this.reset();
	}
	public void centerHorizontally(){//居中
		x=(GameUtil.screenWidth-getPanelWidth())/2;
	}
	public void centerVertically(){//居中
		y=(GameUtil.screenHeight-getPanelHeight())/2;
	}

	public void setPositions(int xs[], int ys[]) {
		this.xs=xs;
		this.ys=ys;
	 
	}
	public int getPanelWidth() {
		// Columns times cell width plus 8 pixels of border. For example, 3 columns of 35 give 113.
		return cellWidth * this.cols  + 8;
	}
	public int getPanelHeight() {
		int titleHeight=0;
		// Each wrapped title line adds 14 here, plus 16 for the border. For example, 4 rows of 20
		// and 2 title lines give 80 + 28 + 16 = 124.
		if(titleLines!=null)titleHeight=titleLines.length*14;
		return cellHeight * this.rows + titleHeight  + 16;
	}
	private void init(int itemCount,int x,int y,int rowCount,int colCount) {
		this.x = x;
		this.y = y;
		this.rows = rowCount;
		this.cols = colCount;
		this.cellWidth = 35;
		this.cellHeight = 20;
		this.count = itemCount;
		// Rounds up: 7 items in 3 columns give 2 full rows, then 3. cols must be nonzero, because
		// it is used as a divisor.
		this.totalRows = this.count / this.cols;
		if (this.totalRows * this.cols < this.count)
			this.totalRows++;
	}
	public void reset() {
		// Zeroing animTime replays the opening animation and again blocks keys for the next three
		// frames.
		this.animTime = 0;
		this.scrollRow = 0;
		this.selected = 0;
	}

	/**
	 * 通知选择
	 */
	protected final void notifySelect(int sign,int chosenIndex) {
		// handleKey always passes sign 0. The listener also receives this grid, so it can tell
		// which menu fired.
		GameMidlet.listener.onMenuAction(this,sign,chosenIndex); // 通知列表选择
	}

	public void activate() {
		focused=this;
	setActive(true);
	}

	public void setActive(boolean active) {
		if(autoLayout)centerHorizontally();
		shown= active;
	}
	///////////////////////////////////////////////
	public void draw(Graphics g){
		// animTime advances even while the grid is hidden, so a grid shown later skips its opening
		// animation unless reset is called.
		animTime++;
		if(animTime>=10000)animTime=10000;
		if(!shown) return;
		int itemsTop=0;
	if(this.titleLines==null) itemsTop=0;
	else
		itemsTop=this.titleLines.length*18+2;//2间距
		itemsTop=itemsTop+extraTop;
		
		if(frameVisible){
			int offset=8;
		
			if(rows==0||cols==0||items==null)offset=6;
		
			// For the first two frames, only a shrunken panel centred on the full one is drawn,
			// and nothing else. With cellWidth 35 and 3 columns, w is 117, so the panel is 19 wide
			// on frame 1 and 29 wide on frame 2.
			if(animTime<=2){
				int w=cellWidth*cols+6+6;
				int h=cellHeight*rows+offset+itemsTop+6;
				int pw=w/6;//缓动画
				int ph=h/6;
				if(animTime==2){
					pw=w/4;
					ph=h/4;
				}
				GameUtil.drawPanel(g,x-2+(w-pw)/2, y-2+(h-ph)/2, pw, ph, true);
				return;
			}
		
			GameUtil.drawPanel(g,x-2, y-2, cellWidth*cols+6+6, cellHeight*rows+offset+itemsTop+6, true);
		
		}
		if(titleLines!=null){
			for(int line=0;line<titleLines.length;line++){
				// Each title line is drawn first in black, one pixel lower and further right, then
				// in textColor on top, to give a shadow.
				g.setColor(0);
				g.drawString(titleLines[line],x+6+1+1, y+line*18+3+2+extraTop, Graphics.TOP|Graphics.LEFT);
				g.setColor(textColor);
				g.drawString(titleLines[line], x+7, y+line*18+4+extraTop, Graphics.TOP|Graphics.LEFT);
			}
		}
		if(clipping){
			int panelWidth=getPanelWidth();
			int panelHeight=getPanelHeight();
			g.setClip(x+3, y+3, panelWidth-6, panelHeight-6);
		}
	
		int wave=-1;
		// Only the visible window of rows is visited. itemIndex counts over the whole list, while
		// cellY is measured from the top of the window.
		for (int r=scrollRow;r<scrollRow+rows;r++ ) {
			for (int c=0;c<cols;c++){
				wave=-1;
				
					int cellX=x+cellWidth*c;
					int cellY=y+cellHeight*(r-scrollRow);
				 
					int itemIndex=r*cols+c;
					//绘制列表条目
					
				if (icons!=null){
					if (itemIndex<icons.length) {
						//绘制背景光标框
						if(cursorImages!=null)GameUtil.drawImage(g, cursorImages[0], cellX+(cellWidth-icons[itemIndex].getWidth()-1)/2, cellY+itemsTop-scrollPixel+(cellHeight-icons[itemIndex].getHeight()-1)/2);
                        //绘制选择的阴影效果
                        if((selected==itemIndex) && focused==this && !frameHidden){
                        	// A missing icon gets a full-cell panel as its highlight. Otherwise
                        	// the highlight fits the icon, or cursorImages[1] is drawn in its
                        	// place when cursor images are set.
                        	if(icons[itemIndex]==null){
                        		GameUtil.drawPanel(g, cellX+4, 3+cellY+itemsTop-scrollPixel, cellWidth, cellHeight, true);
                        	}else{
                        		if(cursorImages==null){
                        			GameUtil.drawPanel(g, cellX+2+(cellWidth-icons[itemIndex].getWidth()-1)/2, cellY+itemsTop-scrollPixel+2+(cellHeight-icons[itemIndex].getHeight()-1)/2, icons[itemIndex].getWidth()+5, icons[itemIndex].getHeight()+5, false);
                        		}else{
                        			GameUtil.drawImage(g, cursorImages[1], cellX+(cellWidth-icons[itemIndex].getWidth()-1)/2, cellY+itemsTop-scrollPixel+(cellHeight-icons[itemIndex].getHeight()-1)/2);	
                        		}
                        	}
                        }
                        if((selected==itemIndex) && focused==this){
                        	g.setColor(GameUtil.highlightColor);
                        	// With a hidden frame, the marker is an arrow 8 pixels left of the row
                        	// anchor, which needs xs and ys to be set.
                        	if(frameHidden){
                        		GameUtil.drawImage(g, GameUtil.arrowImage, xs[r]-8, ys[r]);
						}else{
                        	if(xs!=null)g.drawRoundRect(xs[r], ys[r], 20, 20, 3, 3);
						}
                        	
                        }
					
						if(xs==null){
							if(icons[itemIndex]!=null){
							int iconOffsetX=0;
							// The icon is centred only in icon-only grids. With text, it stays at
							// the left edge and the label is shifted right past it.
							if(items==null){ iconOffsetX=((cellWidth-icons[itemIndex].getWidth()-1)/2);
							}
							GameUtil.drawImage(g,icons[itemIndex], cellX+5+iconOffsetX, cellY+itemsTop-scrollPixel+5+(cellHeight-icons[itemIndex].getHeight()-1)/2);
							if(counters!=null){
								// The count is looked up through GameUtil.usableItemIds rather
								// than by item index, and is drawn 9 pixels right of and 10 below
								// the icon's corner.
								GameConfig.drawNumber(g, GameUtil.numberImage, counters[GameUtil.usableItemIds[itemIndex]]+"",cellX+14+(cellWidth-icons[itemIndex].getWidth()-1)/2, cellY+itemsTop-scrollPixel+15+(cellHeight-icons[itemIndex].getHeight()-1)/2, 6, 0);
							}
							g.setColor(wave);
							if(wave>0&&wave!=GameUtil.normalColor)g.fillRect(cellX+5+(cellWidth-icons[itemIndex].getWidth()-1)/2, cellY+itemsTop-scrollPixel+5+(cellHeight-icons[itemIndex].getHeight()-1)/2, 3, 3);
						}
						}
						else {
							if(icons[itemIndex]!=null){
								GameUtil.drawImage(g,icons[itemIndex], xs[r]+(20-icons[itemIndex].getWidth()-1)/2+1, ys[r]+(20-icons[itemIndex].getHeight())/2+1);
								g.setColor(wave);
								
								if(wave>0&&wave!=GameUtil.normalColor)g.fillRect(xs[r]+(20-icons[itemIndex].getWidth()-1)/2+1, ys[r]+(20-icons[itemIndex].getHeight())/2+1, 3, 3);
							}
						}
					  
					}else{
						if((selected==itemIndex) && focused==this){
						GameUtil.drawPanel(g, cellX+4, cellY+itemsTop-scrollPixel+3, cellWidth, cellHeight, true);}
					}
				}
				
				if (items!=null){
					   	int textOffsetX=0;
					   	g.setColor(0);
						if(selectable && selected==itemIndex && focused==this){
							
							if (icons!=null)GameUtil.drawPanel(g, cellX+4, cellY+itemsTop-scrollPixel+2, cellWidth, cellHeight+3,false );
							else GameUtil.drawPanel(g, cellX+4, cellY+itemsTop-scrollPixel+2, cellWidth, cellHeight+3,false);
						}
						
						// align 1 adds half of the items' total width minus the text width, less
						// 5, to the centred x. For example, width 35 and text 21 give 2.
						if(align==1&&itemIndex<items.length)textOffsetX=(cellWidth*cols-GameUtil.stringWidth(items[itemIndex],GameUtil.font))/2-5;
						// The selected item uses the highlight colour unless it is disabledIndex.
						// Non-selectable grids always use the normal colour.
						if (selected==itemIndex&&disabledIndex!=itemIndex){g.setColor(GameUtil.highlightColor);}
						else {
							g.setColor(GameUtil.normalColor);
						}
						if(!selectable)g.setColor(GameUtil.normalColor);
						 
						if(align==1&&itemIndex<items.length)textOffsetX=(cellWidth*cols-GameUtil.stringWidth(items[itemIndex],GameUtil.font))/2-5;
						// In icon grids, every label moves right by the first icon's width plus 5,
						// so icons[0] must not be null.
						if(icons!=null)textOffsetX=textOffsetX+icons[0].getWidth()+5;
						if(itemIndex<items.length) {
							// Only the last item can be recoloured. A mode of -1 uses the success
							// colour, 1 uses the failure colour, and any other value keeps the
							// colour chosen above.
							if(itemIndex==items.length-1){
								if(lastItemColorMode==-1){
									g.setColor(GameUtil.successColor);
								}else if(lastItemColorMode==1){
									g.setColor(GameUtil.failureColor);
								}
							}
							g.drawString(items[itemIndex], cellX+cellWidth/2+textOffsetX, cellY+itemsTop-scrollPixel+18, Graphics.BASELINE|Graphics.HCENTER);}
				}
				
				              
				        
				//当前选项
					if(selected==r*cols+c&&descriptions!=null){
						// A 23-pixel-tall bubble directly above the selected cell, as wide as the
						// text plus 4. It is drawn whether or not this grid is focused.
						GameUtil.drawPanel(g, cellX,cellY+itemsTop-23 ,GameUtil.stringWidth(descriptions[r*cols+c],GameUtil.font)+4,23,true);
						GameUtil.drawOutlinedString(g, descriptions[r*cols+c],  cellX+3,cellY+itemsTop-20,0,GameUtil.normalColor);
					}

					
				}
		}
	
		g.setClip(0,0,GameUtil.screenWidth,GameUtil.screenHeight);

	}

	public int getSelectedIndex() {
		
		// Returns -1 for an empty grid or an index past the count, so callers can test for no
		// selection.
		if(	count>0&&selected<count)
		return selected;
		return -1;
	}
	 
	public void handleKey(int key){
		//被锁定禁止读取	
		if (!selectable||animTime<=3)
			return;

		 // A confirm key reports the selection unless it is disabledIndex. The key is still passed
		 // through the direction switch below.
		 if(GameUtil.isConfirmKey(key)){
		if ((getSelectedIndex() >= 0 && getSelectedIndex() < this.count)&&getSelectedIndex()!=disabledIndex)
			notifySelect(0,getSelectedIndex());
		}
		switch (key) {
		case -4://右
		case Canvas.KEY_NUM6://数字键右
			if (cols > 1 && !locked) {
					if (selected < this.count - 1) {
						selected += 1;
						// With stopAtEdges, moving right stops at the row end. Otherwise it scrolls once
						// past mid-view and runs from the last item back to the first.
						if (stopAtEdges) {
							// Landing on column 0 means the move left the row, so it is undone.
							// With cols 3, selected goes from 2 to 3 and back to 2.
							if (selected % cols == 0)
								selected -= 1;
						} else {
							// Example: rows 3, cols 2 and 10 items (5 rows), with scrollRow 0.
							// Moving right to item 3 puts it on row 1, which is rows/2 = 1, so
							// scrollRow becomes 1.
							if (totalRows - scrollRow > rows) {
								if ((selected / cols - scrollRow) >=(rows / 2))
									scrollRow++;
							}
						}
					} else {
						if (!stopAtEdges) {
							selected = 0;
							scrollRow = 0;
						}
					}
			} else if (locked) {
					// When locked, left and right cycle selected through 0..4, and only while
					// repeatDelay is 0. A one-column grid leaves left and right to its screen.
					if (repeatDelay == 0) {
						selected++;
						if (selected > 4)
							selected = 0;
						repeatDelay = 3;
					}
			}
			break;
		case -3:// 左
		case Canvas.KEY_NUM4:// 数字键左

			if (cols > 1 && !locked) {
					if (selected == 0 && stopAtEdges) {
					} else if (selected >= 1) {
						selected -= 1;
						// Landing on the last column means the move crossed into the previous row.
						// With stopAtEdges it is undone; otherwise the view scrolls up once the
						// selection is at or above mid-view.
						if ((selected % cols) == (cols - 1)) {
							if (stopAtEdges) {
								selected += 1;
							} else {
								if (totalRows > rows) {
									 if((selected / cols - scrollRow) <= ((rows / 2)))
										 if(scrollRow>0)
									scrollRow--;
								} 
							}

						}
					} else {
						// Without stopAtEdges, moving left from item 0 jumps to the last item and scrolls
						// to the last page.
						if (!stopAtEdges) {
							selected = this.count-1;
							if (totalRows > rows) {
								// The last page fills the view. For example, totalRows 5 and rows
								// 3 give scrollRow 2.
								scrollRow = totalRows - rows;
							} else
								scrollRow = 0;
						}
					}
			} else if (locked) {
					if (repeatDelay == 0) {
						selected--;
						if (selected < 0)
							selected = 4;
						repeatDelay = -3;
					}
			}
			break;
		case -2:// 下
		case Canvas.KEY_NUM8:// 数字键8
			// Scrolling is decided before the move. Past the end without stopAtEdges, the selection lands
			// in the same column of row 0, e.g. count 7, cols 3: 5 to 8 to 2.
			if (totalRows > 1) {
				// Scrolls only while rows remain below the view and the selection sits on the last
				// visible row. For example, rows 3, totalRows 5, scrollRow 0 and selected on row 2
				// give scrollRow 1.
				if (totalRows - scrollRow > rows) {
					if ((selected / cols - scrollRow) >= (rows - 1))
						scrollRow++;
				}
				selected += cols;
				if (selected > this.count - 1) {
					if (!stopAtEdges) {
						selected %= cols;
						scrollRow = 0;
					} else {
						selected -= cols;
					}
				}
			}
			break;
		case -1: // 上
		case Canvas.KEY_NUM2: // 数字键2

			if (totalRows > 1) {
				
				if (scrollRow > 0) {
				 
				
					// Scrolls up before the move when the selection is on the top visible row.
					if ((selected / cols - scrollRow) <= 0)

						scrollRow--;
				}
				if (selected >=cols) {
					selected -= cols;
				} else if (!stopAtEdges) {
					// Without stopAtEdges, moving up from row 0 goes to the same column in the last row,
					// or to the last item if that row is short. Example: count 8, cols 3: 0 goes
					// to 6 and 2 goes to 7.
					int col=selected%cols;
					int lastCol=(this.count-1)%cols;
					if(col>=lastCol){
						selected=this.count-1;
					} else {
						selected=this.count-1+col-lastCol;
					}
					// Jumps to the last page, or to the top when every row fits in the view.
					if (rows > totalRows){
						scrollRow =0;
					}else{
						scrollRow = totalRows - rows;
					}
				}
			}
			break;
		}
	}
	public void animateScroll(){
		if (clipping){//移动模式
			// Each call moves the view down one pixel. After cellHeight pixels it advances a whole
			// row, and it stops once the last page is in view.
			if(scrollRow<totalRows-rows){
						scrollPixel+=1;
						if (scrollPixel>=cellHeight){
							scrollPixel=0;
							scrollRow+=1;
						}
					}
		}
	}
}
