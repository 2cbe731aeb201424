/*
 * Holds a tile grid and a list of objects, each object row giving a column, a row and a value. It
 * converts map coordinates to screen positions and answers whether a footprint may stand on the
 * map. init must run first: it sets the map size, clamps the view to the map, centres a smaller
 * map on screen and creates the scroll buffer. The camera keeps the hero centred except near the
 * borders; screenX, screenY, the sprite variants and draw all use that same rule. draw keeps
 * lastOffsetX and lastOffsetY between calls so it can reuse the previous image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public int tileWidth;
	public int tileHeight;
	public int rowCount;
	public int colCount;
	public int mapWidth;
	public int mapHeight;
	public int sheetCols;
	public int overlayCols;
	public int viewWidth;
	public int viewHeight;
	public int sheetGapX;
	public int sheetGapY;
	public int overlayGapX;
	public int overlayGapY;
	public int frameBase;
	public int offsetX;
	public int offsetY;
	/**
	 * Holds the scroll of the previous draw; -1 means there was none, which makes draw repaint
	 * every tile.
	 */
	public int lastOffsetX = -1;
	public int lastOffsetY = -1;

	/**
	 * Indexed [row][column]; values of 0 and up index tileImages, and negative values are not
	 * drawn.
	 */
	public byte tiles[][];
	/**
	 * Each row holds a column, a row and a value; the field may be null.
	 */
	public byte objects[][];

	public Image overlayImage;
	public Image buffer;
	public Image tileImages[];

	public byte walkableTiles[];
	public byte eventTiles[];
	/**
	 * These two values are the sentinel results of the collision queries.
	 */
	public byte noTile=-1;
	public byte blockedMarker=-2;

	public Graphics bufferGraphics;

	public final void init(Image images[], int sheetCols, int sheetRows, Image overlay, int overlayCols, int overlayRows, int tileWidth, int tileHeight,
	 byte map[][], byte walkable[], byte events[], byte objects[][], int frameBase, int w, int h) {
		viewWidth = w;
		viewHeight = h;
		tileImages = images;
		this.overlayImage=overlay;
		this.sheetCols = sheetCols;
		this.overlayCols = overlayCols;
		this.tiles = map;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		colCount=tiles[0].length;
		rowCount=tiles.length;
		mapWidth=colCount*this.tileWidth;
		mapHeight=rowCount*this.tileHeight;

		// Extra pixels per sheet cell beyond tileWidth; a 100-pixel sheet of 5 columns of 16-pixel
		// tiles gives (100 - 80) / 5 = 4.
		sheetGapX=(tileImages[0].getWidth()-sheetCols*tileWidth)/sheetCols;
		sheetGapY=(tileImages[0].getHeight()-sheetRows*tileHeight)/sheetRows;
		if(overlay!=null){
			overlayGapX=(overlay.getWidth()-overlayCols*tileWidth)/overlayCols;
			overlayGapY=(overlay.getHeight()-overlayRows*tileHeight)/overlayRows;
		}

		walkableTiles=walkable;
		eventTiles=events;
        this.objects=objects;
        this.frameBase=frameBase;

		viewWidth=mapWidth<viewWidth?mapWidth:viewWidth;
		viewHeight=mapHeight<viewHeight?mapHeight:viewHeight;
		// A map narrower than the screen is centred: screen width 176 and map width 160 give
		// offsetX 8.
		offsetX=(w-viewWidth)>>1;
		offsetY=(h-viewHeight)>>1;


		// The buffer, one tile larger than the view each way, is created on the first init only;
		// later calls keep it.
		if(bufferGraphics==null){
			buffer=Image.createImage(viewWidth+this.tileWidth,viewHeight+this.tileHeight);
			bufferGraphics=buffer.getGraphics();
		}
		lastOffsetX=-1;
		lastOffsetY=-1;
	}

	/**
	 * Inside the middle band the result is the fixed centre (viewWidth - width) / 2. With
	 * viewWidth 176, width 26 and mapWidth 320, the band runs from 75 to 219: x = 250 gives 75 +
	 * 31 = 106, and x = 30 gives 30.
	 */
	public final int screenX(int x, int width) {
		int len=(viewWidth-width)>>1;
        if(x>mapWidth-((viewWidth+width)>>1))
            len+=x-(mapWidth-((viewWidth+width)>>1));
        else if(x<(viewWidth-width)>>1)
            len-=((viewWidth-width)>>1)-x;
		return offsetX+len;
	}

	public final int screenY(int y, int height) {
		int len=(viewHeight-height)>>1;
        if(y>mapHeight-((viewHeight+height)>>1))
            len+=y-(mapHeight-((viewHeight+height)>>1));
        else if(y<(viewHeight-height)>>1)
            len-=((viewHeight-height)>>1)-y;
		return offsetY+len;
	}

    /**
     * Places another sprite relative to the camera target at cameraX, using screenX's rule for the
     * target and adding the sprite's distance from it.
     */
    public final int spriteScreenX(int cameraX, int x, int width) {
		int len=(viewWidth-width)>>1;
        if(cameraX>mapWidth-((viewWidth+width)>>1))
            len+=cameraX-(mapWidth-((viewWidth+width)>>1));
        else if(cameraX<(viewWidth-width)>>1)
            len-=((viewWidth-width)>>1)-cameraX;
		return offsetX+len+(x-cameraX);
	}

	public final int spriteScreenY(int cameraY, int y, int height) {
		int len=(viewHeight-height)>>1;
        if(cameraY>mapHeight-((viewHeight+height)>>1))
            len+=cameraY-(mapHeight-((viewHeight+height)>>1));
        else if(cameraY<(viewHeight-height)>>1)
            len-=((viewHeight-height)>>1)-cameraY;
		return offsetY+len+(y-cameraY);
	}

	/**
	 * maskX is the left edge of the tile-wide footprint within its tile. With tileWidth 16, width
	 * 26 and x 29, (29 + 5) % 16 = 2, which is below 4, so the offset becomes 0.
	 */
	public final int stopAtTileX(int x, int width, int offsetX) {
		int maskX=(x+((width-tileWidth)>>1))%tileWidth;
		if(maskX<tileWidth/4)
			return 0;
		return offsetX;
	}

	/**
	 * The footprint rests on the sprite's bottom edge, so its top, y + height - tileHeight, is
	 * tested.
	 */
	public final int stopAtTileY(int y, int height, int offsetY) {
		int maskY=(y+height-tileHeight)%tileHeight;
		if(maskY<tileHeight/4)
			return 0;
		return offsetY;
	}

	/**
	 * Tests a tile-sized footprint, centred horizontally on the sprite and resting on its bottom
	 * edge. Values listed in walkableTiles let the sprite pass; if any corner holds another value,
	 * the result is blockedMarker. Otherwise the result is the first eventTiles entry found at
	 * points half a tile inward, or noTile. Every corner must lie inside the map, or the array
	 * access throws.
	 */
	public final byte getHitTile(int x, int y, int w, int h) {
		byte status=noTile;

		// tx and tx2 are the columns of the footprint's left and right edges, and ty and ty2 the
		// rows of its top and bottom. With tileWidth 16, w 26 and x 29, the left edge is 34, tx is
		// 2 and tx2 is (33 + 16) / 16 = 3.
		int tx=(x+((w-tileWidth)>>1))/tileWidth;
		int tx2=(x-1+((w-tileWidth)>>1)+tileWidth)/tileWidth;
		int ty=(y+(h-tileHeight))/tileHeight;
		int ty2=(y-1+h)/tileHeight;

		// Each corner check runs only while the earlier ones passed, so the first unwalkable
		// corner ends the test.
		if(status==noTile){
			status=blockedMarker;
			for(int i=0;i<walkableTiles.length;i++){
				if(tiles[ty][tx]==walkableTiles[i]){status=noTile;break;}
			}
		}
		if(status==noTile){
			status=blockedMarker;
			for(int i=0;i<walkableTiles.length;i++){
				if(tiles[ty][tx2]==walkableTiles[i]){status=noTile;break;}
			}
		}

		if(status==noTile){
			status=blockedMarker;
			for(int i=0;i<walkableTiles.length;i++){
				if(tiles[ty2][tx]==walkableTiles[i]){status=noTile;break;}
			}
		}
		if(status==noTile){
			status=blockedMarker;
			for(int i=0;i<walkableTiles.length;i++){
				if(tiles[ty2][tx2]==walkableTiles[i]){status=noTile;break;}
			}
		}

		if(status!=blockedMarker){
			int mx=(x+((w-tileWidth)>>1)+(tileWidth>>1))/tileWidth;
			int mx2=(x-1+((w-tileWidth)>>1)+(tileWidth>>1))/tileWidth;
			int my=(y+(h-(tileHeight>>1)))/tileHeight;
			int my2=(y-1+(h-(tileHeight>>1)))/tileHeight;
			// The outer loop runs over eventTiles, so an earlier entry in that list wins over a
			// later one even when it lies at a later point.
			for(int i=0;i<eventTiles.length;i++){
				if(tiles[my][mx]==eventTiles[i]){return eventTiles[i];}
				if(tiles[my][mx2]==eventTiles[i]){return eventTiles[i];}
				if(tiles[my2][mx]==eventTiles[i]){return eventTiles[i];}
				if(tiles[my2][mx2]==eventTiles[i]){return eventTiles[i];}
			}
		}
		return status;
	}
	/**
	 * Returns the value of the first object, in list order, whose cell lies under a corner of
	 * getHitTile's footprint, or noTile. objects must not be null.
	 */
	public final byte getObjectAt(int x, int y, int w, int h) {
		byte status=noTile;

		int tx=(x+((w-tileWidth)>>1))/tileWidth;
		int tx2=(x-1+((w-tileWidth)>>1)+tileWidth)/tileWidth;
		int ty=(y+(h-tileHeight))/tileHeight;
		int ty2=(y-1+h)/tileHeight;

		if(status==noTile){
			for(int i=0;i<objects.length;i++){
				if(ty==objects[i][1]&&tx==objects[i][0]){status=blockedMarker;break;}
			}
		}
		if(status==noTile){
			for(int i=0;i<objects.length;i++){
				if(ty==objects[i][1]&&tx2==objects[i][0]){status=blockedMarker;break;}
			}
		}

		if(status==noTile){
			for(int i=0;i<objects.length;i++){
				if(ty2==objects[i][1]&&tx==objects[i][0]){status=blockedMarker;break;}
			}
		}
		if(status==noTile){
			for(int i=0;i<objects.length;i++){
				if(ty2==objects[i][1]&&tx2==objects[i][0]){status=blockedMarker;break;}
			}
		}

		// The second pass recomputes the same four cells and fetches the matching object's value.
		if(status==blockedMarker){
			int mx=(x+((w-tileWidth)>>1))/tileWidth;
			int mx2=(x-1+((w-tileWidth)>>1)+tileWidth)/tileWidth;
			int my=(y+(h-tileHeight))/tileHeight;
			int my2=(y-1+h)/tileHeight;
			for(int i=0;i<objects.length;i++){
				if(my==objects[i][1]&&mx==objects[i][0]){return objects[i][2];}
				if(my==objects[i][1]&&mx2==objects[i][0]){return objects[i][2];}
				if(my2==objects[i][1]&&mx==objects[i][0]){return objects[i][2];}
				if(my2==objects[i][1]&&mx2==objects[i][0]){return objects[i][2];}
			}
		}
		return status;
	}
	/**
	 * Returns the first eventTiles entry, in list order, found under a footprint corner. No
	 * passability check is made.
	 */
	public final byte getNearTile(int x, int y, int w, int h) {
		byte status=noTile;

		int tx=(x+((w-tileWidth)>>1))/tileWidth;
		int tx2=(x-1+((w-tileWidth)>>1)+tileWidth)/tileWidth;
		int ty=(y+(h-tileHeight))/tileHeight;
		int ty2=(y-1+h)/tileHeight;

		for(int i=0;i<eventTiles.length;i++){
			if(tiles[ty][tx]==eventTiles[i]){status=eventTiles[i];break;}
			if(tiles[ty][tx2]==eventTiles[i]){status=eventTiles[i];break;}
			if(tiles[ty2][tx]==eventTiles[i]){status=eventTiles[i];break;}
			if(tiles[ty2][tx2]==eventTiles[i]){status=eventTiles[i];break;}
		}

		return status;
	}

	/**
	 * Scrolls so the hero stays centred except at map borders. The previous image is reused,
	 * shifted by the scroll delta. Tiles are drawn again only in these cases: newly exposed edge
	 * columns and rows, the 5 by 5 block around the hero, tiles outside walkableTiles, and every
	 * tile on the first frame or when redrawAll is set.
	 */
	public final void draw(Graphics g, Image backImage, Sprite hero, boolean redrawAll) {

        int w=hero.width;
        int h=hero.height;
        int cx=hero.x;
        int cy=hero.y;

		int scrollX=0;
		int scrollY=0;

		// tx and ty locate the cell under the hero's bottom centre; draw repaints the 5 by 5 block
		// around it and draws the hero after row ty.
		int tx=(cx-1+((w-tileWidth)>>1)+(w>>1))/tileWidth;
		int ty=(cy-1+h)/tileHeight;

		// Uses the same bands as screenX: with viewWidth 176, w 26 and mapWidth 320, scrollX is 0
		// below 75, 144 from 219 on, and cx - 75 in between.
		if(cx<(viewWidth-w)>>1)
		scrollX=0;
		else if(cx>=mapWidth-((viewWidth+w)>>1))
		scrollX=mapWidth-viewWidth;
		else if(cx>=(viewWidth-w)>>1)
		scrollX=cx-((viewWidth-w)>>1);

		if(cy<(viewHeight-h)>>1)
		scrollY=0;
		else if(cy>=mapHeight-((viewHeight+h)>>1))
		scrollY=mapHeight-viewHeight;
		else if(cy>=(viewHeight-h)>>1)
		scrollY=cy-((viewHeight-h)>>1);

		// The range reaches a few tiles past the view and is then clamped to the grid.
		int startRow=(scrollY-tileHeight)/tileHeight-1;
		int startCol=(scrollX-tileWidth)/tileWidth-1;
		int endRow=(scrollY+viewHeight)/tileHeight+2;
		int endCol=(scrollX+viewWidth)/tileWidth+1;

		if(startCol<0)
		startCol=0;
		if(startRow<0)
		startRow=0;
		if(endRow>rowCount)
		endRow=rowCount;
		if(endCol>colCount)
		endCol=colCount;

		// backImage is copied one tile in from the buffer's corner, then the buffer is drawn
		// shifted by the scroll delta. Scrolling from 100 to 102 gives shiftX -2, which moves the
		// old image 2 pixels left, and the right edge columns are repainted.
		int shiftX=lastOffsetX-scrollX;
		int shiftY=lastOffsetY-scrollY;
		bufferGraphics.drawImage(backImage,tileWidth,tileHeight,Graphics.LEFT | Graphics.TOP);
		g.drawImage(buffer,shiftX-tileWidth,shiftY-tileHeight,Graphics.LEFT | Graphics.TOP);

		for (int y = startRow; y < endRow; y++) {
			for (int x = startCol; x < endCol; x++) {
				int px=x*tileWidth-scrollX;
				int py=y*tileHeight-scrollY;
				if(px>-tileWidth&&px<viewWidth&&py>-tileHeight&&py<viewHeight+tileHeight){
					byte tileValue = tiles[y][x];
					// true when the tile is not walkable
					boolean notWalkable = true;
					for(int i=0,l=walkableTiles.length;i<l;i++){
						if(tileValue==walkableTiles[i]){
							notWalkable=false;break;
						}
					}
					// All tiles outside these cases keep the pixels of the shifted old image.
					if(lastOffsetX==-1||(shiftX<0&&(x>=endCol-3))||(shiftX>0&&(x<=startCol+3))||(shiftY<0&&(y>=endRow-3))||(shiftY>0&&(y<=startRow+3))||((x==tx||x==tx-1||x==tx+1||x==tx+2||x==tx-2)&&(y==ty||y==ty-1||y==ty+1||y==ty+2||y==ty-2))||notWalkable||redrawAll){
						if(tileValue>=0){
							g.drawImage(tileImages[tileValue], x*tileWidth-scrollX-(sheetGapX>>1)+offsetX, y*tileHeight-scrollY-sheetGapY+offsetY,Graphics.LEFT | Graphics.TOP);
						}
					}
				}
                // Objects in row y are drawn once, after the row's last column, so they cover that
                // row's tiles and are covered by later rows.
                if(objects!=null){
                    for(int i=0,l=objects.length;i<l;i++){
                        int ox=objects[i][0]*tileWidth-scrollX;
                        int oy=objects[i][1]*tileHeight-scrollY;
                        if(ox>-tileWidth&&ox<viewWidth&&oy>-tileHeight&&oy<viewHeight){
                        if(objects[i][1]==y&&x==endCol-1){
							// The overlay cell is picked by index: overlayCols 4 and value -
							// frameBase = 6 give column 2, row 1. The clip shows only that cell
							// while the whole sheet is offset behind it.
							int value=objects[i][2]-frameBase;
							int valueX=value%overlayCols;
							int valueY=value/overlayCols;
							g.setClip(objects[i][0]*tileWidth-scrollX-(overlayGapX >> 1)+offsetX,y*tileHeight-scrollY-overlayGapY+offsetY,tileWidth+overlayGapX,tileHeight+overlayGapY);
							g.drawImage(overlayImage,objects[i][0]*tileWidth-(overlayGapX >> 1)-scrollX-(tileWidth+overlayGapX)*valueX+offsetX,y*tileHeight-overlayGapY -scrollY-(tileHeight+overlayGapY)*valueY+offsetY,Graphics.LEFT | Graphics.TOP);
							g.setClip(0,0,176,220);
						}
                        }
					}
				}
				// The hero is drawn after its bottom row ty, so tiles and objects in lower rows
				// overlap it.
				if(ty==y&&x==endCol-1){
                    hero.draw(g);
                    g.setClip(0,0,176,220);
				}
			}
		}
		// Stored so the next call can compute its shift.
		lastOffsetX=scrollX;
		lastOffsetY=scrollY;
	}
}
