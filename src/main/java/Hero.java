/*
 * Drives the player sprite: it loads 14 animation frames from a palette resource and a data
 * resource, then on each update advances timers, animation and movement, and draws the frame with
 * its effects. Attack and effect requests arrive through the static GameScreen.lastAttackType.
 * Update reads that value and resets it to 0, so each request acts in one update only. In map
 * states 90 and 91, update moves the hero only onto positions TileMap reports as passable, and
 * draw places it through the camera. In other states it moves and draws in raw coordinates.
 * knockback reuses update's clamping and passability tests.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
    /**
     * When true, update sets an axis offset to 0 once the hero nears a tile boundary on that axis;
     * the constructor and every blocked move set it to true.
     */
    public boolean stopAtTile;
    /**
     * Counts down by one per update and stops at 0. While it is nonzero, stopped flips on each
     * update, so in the map states draw skips the hero every other update and the hero blinks.
     */
    public int hitTimer=0;
    public int attackTimer;
    /**
     * Set to 1 or 2 by loadFrames and shared by all heroes; it selects stamina regeneration,
     * attack duration and effect slots.
     */
    public static int heroType;
    public int effectTimer;
    public boolean attacking;
    /**
     * Kept at 10 or less by update.
     */
    public int stamina;
    public int actionState;
    /**
     * Frames 0 to 7 form four walking pairs; frames 8 to 11 are the attack frames that update
     * swaps those pairs for.
     */
    public static Image heroFrames[];

    public Hero(){
        super();
    }
    public Hero(int x, int y, int screenWidth, int screenHeight, int life, int attack, int insetX, int insetY){
        super(heroFrames,0,1,2,life,attack,x,y,0,0,12,screenWidth,screenHeight,0,insetX,insetY);
        attacking = false;
        stamina=10;
        stopAtTile=true;
    }
    /**
     * heroFrames must be allocated before loadFrames, which fills all 14 slots.
     */
    public static final void loadDefaultFrames() throws IOException{
        heroFrames=new Image[14];
        loadFrames(1);
    }
    /**
     * Both resources are decoded into 26 by 25 images, one per frame index, with each type passing
     * its own colour count to the decoder.
     */
    public static final void loadFrames(int type) throws IOException{
        String file="";
        int colorCount=0;
        if(type==1){
            file="/Hero1";
            colorCount=21;
            heroType=1;
        }else if(type==2){
            file="/Hero2";
            colorCount=39;
            heroType=2;
        }
        byte palette[]=PngEncoder.readResource(file+".p");
        byte data[]=PngEncoder.readResource(file+".d");
        for(int i=0;i<14;i++){
            heroFrames[i]= PngEncoder.buildImage(26,25,colorCount,data,palette,0,0,i,0);
        }
    }
    /**
     * Returns 1 when GameScreen.inputLocked stops the update after timers and animation but before
     * movement, and 0 otherwise.
     */
    public final int update(){
        if(GameScreen.fullStaminaCheat)stamina=10;
        if(attackTimer!=0)attackTimer--;
        if(effectTimer!=0){
            effectTimer--;
            // Stamina rises at counts 31, 21, 11 and 1. An effect started at 40 by request 3
            // therefore gives a heroType 1 hero four points over 40 updates, capped at 10.
            if((effectTimer==11||effectTimer==21||effectTimer==31||effectTimer==1)&&heroType==1)stamina++;
            if(stamina>10)stamina=10;
        }
        if(hitTimer!=0&&!stopped){
            stopped=true;
        }else{
            stopped=false;}
        hitTimer--;
        if(hitTimer<0)hitTimer=0;
        // While moving, frameIndex switches within its pair (0/1, 2/3, 4/5, 6/7) every delay
        // updates.
        if(offsetX!=0||offsetY!=0){
            if(delay>0){
                if(--delayLeft<=0){
                    delayLeft=delay;
                    if(frameIndex%2==1)frameIndex--;
                    else frameIndex++;
                }
            }
        }
        // Request 1 swaps a walking pair for its attack frame: 0/1 to 8, 2/3 to 9, 4/5 to 10, 6/7
        // to 11. The request is cleared, so the next update with no request turns the attack frame
        // back into the first frame of its pair.
        if(GameScreen.lastAttackType==1){
            if(frameIndex==4||frameIndex==5){frameIndex=10;}
            else if(frameIndex==6||frameIndex==7){frameIndex=11;}
            else if(frameIndex==2||frameIndex==3){frameIndex=9;}
            else if(frameIndex==0||frameIndex==1){frameIndex=8;}
            GameScreen.lastAttackType=0;
        }else if(GameScreen.lastAttackType==2){
            // Type 1 heroes get an 80-update attack effect and others get 10; draw animates it
            // while attackTimer is nonzero.
            if(heroType==1){
                attackTimer=80;
            }else{
                attackTimer=10;
            }
            GameScreen.lastAttackType=0;
        }else if(GameScreen.lastAttackType==3){
            effectTimer=40;
            GameScreen.lastAttackType=0;
        }else if(GameScreen.lastAttackType==0&&(frameIndex==8||frameIndex==9||frameIndex==10||frameIndex==11)){
            if(frameIndex==8){
                frameIndex=0;
            }else if(frameIndex==9){
                frameIndex=2;
            }else if(frameIndex==10){
                frameIndex=4;
            }else{
                frameIndex=6;
            }
        }else if(GameScreen.lastAttackType==4){
            // Works like request 1, but also sets attacking, which the next draw in state 91
            // consumes to place a directional effect.
            if(frameIndex==4||frameIndex==5){frameIndex=10;}
            else if(frameIndex==6||frameIndex==7){frameIndex=11;}
            else if(frameIndex==2||frameIndex==3){frameIndex=9;}
            else if(frameIndex==0||frameIndex==1){frameIndex=8;}
            attacking = true;
            GameScreen.lastAttackType=0;
        }
        if(GameScreen.inputLocked){
            return 1;
        }
        if(GameScreen.gameState==91||GameScreen.gameState==90){
            if(offsetX!=0||offsetY!=0){
                int nx=x;
                int ny=y;
                nx+=offsetX;
                ny+=offsetY;
                // The target is clamped to the map; for example mapWidth 320, width 26 and insetX
                // 6 give a largest x of 320 - 23 = 297.
                if(nx>GameScreen.mapRenderer.mapWidth-(width-insetX/2))nx=GameScreen.mapRenderer.mapWidth-(width-insetX/2);
                else if(nx<minX-insetX/2)nx=minX-insetX/2;
                if(ny>GameScreen.mapRenderer.mapHeight-height)ny=GameScreen.mapRenderer.mapHeight-height;
                else if(ny<minY-insetY)ny=minY-insetY;
                byte ts=GameScreen.mapRenderer.getHitTile(nx,ny,width,height);
                // The tile result is reported even when it is noTile or blockedMarker.
                GameScreen.onTileEvent(ts);
                byte os=GameScreen.mapRenderer.noTile;
                if(GameScreen.mapRenderer.objects!=null){
                    os=GameScreen.mapRenderer.getObjectAt(nx,ny,width,height);
                }
                // A blocked tile or any object cancels the move. The nearby event tile and the
                // touched object are reported instead, and the hero keeps its position.
                if((ts==GameScreen.mapRenderer.blockedMarker)||os!=GameScreen.mapRenderer.noTile){
                    byte ns=GameScreen.mapRenderer.getNearTile(nx,ny,width,height);
                    GameScreen.onTileEvent(ns);
                    GameScreen.onNpcTouched(os);
                    stopAtTile=true;
                }else{
                    setPosition(nx,ny);
                }
                // stopAtTileX and stopAtTileY set an axis offset to 0 while the hero is in the first
                // quarter of a tile on that axis.
                if(stopAtTile){
                    offsetX=GameScreen.mapRenderer.stopAtTileX(x,width,offsetX);
                    offsetY=GameScreen.mapRenderer.stopAtTileY(y,height,offsetY);
                }
            }
        }else{
            // Outside the map states the offset is applied with no clamping or collision tests.
            setPosition(x+offsetX,y+offsetY);
        }
        return 0;
    }
    /**
     * Pushes the hero by dx, dy when a monster hits it. The target is clamped as in update, and a
     * push onto a tile or object that update would refuse leaves the hero where it is.
     */
    public final void knockback(int dx, int dy){
        int nx=x+dx;
        int ny=y+dy;
        if(nx>GameScreen.mapRenderer.mapWidth-(width-insetX/2))nx=GameScreen.mapRenderer.mapWidth-(width-insetX/2);
        else if(nx<minX-insetX/2)nx=minX-insetX/2;
        if(ny>GameScreen.mapRenderer.mapHeight-height)ny=GameScreen.mapRenderer.mapHeight-height;
        else if(ny<minY-insetY)ny=minY-insetY;
        // Unlike update, this method makes no onTileEvent or onNpcTouched calls.
        if(GameScreen.mapRenderer.getHitTile(nx,ny,width,height)==GameScreen.mapRenderer.blockedMarker)return;
        if(GameScreen.mapRenderer.objects!=null&&GameScreen.mapRenderer.getObjectAt(nx,ny,width,height)!=GameScreen.mapRenderer.noTile)return;
        setPosition(nx,ny);
    }
    /**
     * In the map states the hero is placed through the camera and drawn 2 pixels higher. Effects
     * are hidden by moving them to -100,-100.
     */
    public final void draw(Graphics g){
        if(!stopped && !GameScreen.showMountain && (GameScreen.gameState==90 || GameScreen.gameState==91)){
            int dx=GameScreen.mapRenderer.screenX(x,width);
            int dy=GameScreen.mapRenderer.screenY(y,height)-2;
            // The clip limits drawing to the hero's box and is left set, so TileMap.draw resets it
            // after calling this.
            g.setClip(dx,dy,width,height);
            g.drawImage(heroFrames[frameIndex],dx,dy, Graphics.TOP | Graphics.LEFT);
            // Effect slot 0 marks the attack spot: 18 pixels below for frame 8, 25 above for frame
            // 9, 18 to the left for frame 10 and 18 to the right for frame 11.
            if(GameScreen.gameState==91&&(frameIndex==8||frameIndex==9||frameIndex==10||frameIndex==11)){
                if(frameIndex==8)GameScreen.effects.setPosition(x-3,y+18, 0);
                if(frameIndex==9)GameScreen.effects.setPosition(x-3,y-25, 0);
                if(frameIndex==10)GameScreen.effects.setPosition(x-3-18,y,0);
                if(frameIndex==11)GameScreen.effects.setPosition(x-3+18,y,0);
            }else if(GameScreen.gameState==91&&(frameIndex!=8||frameIndex!=9||frameIndex!=10||frameIndex!=11)){
                GameScreen.effects.setPosition(-100,-100,0);
            }
            if(GameScreen.gameState==91&&attackTimer!=0){
                // The parity of attackTimer alternates two effect slots, showing one and hiding
                // the other on each update, which gives a two-image animation. HeroType 1 uses
                // slots 12 and 13 at the hero; others use 17 and 16 placed 25 pixels higher.
                if(attackTimer%2==0){
                    GameScreen.effects.setPosition(x-2,y-4+(heroType==1?0:-25),heroType==1?12:17);
                    GameScreen.effects.setPosition(-100,-100,heroType==1?13:16);
                }else{
                    GameScreen.effects.setPosition(x-2,y-4+(heroType==1?0:-25),heroType==1?13:16);
                    GameScreen.effects.setPosition(-100,-100,heroType==1?12:17);
                }
            }else if(GameScreen.gameState==91){
                GameScreen.effects.setPosition(-100,-100,heroType==1?12:16);
                GameScreen.effects.setPosition(-100,-100,heroType==1?13:17);
            }
            if(GameScreen.gameState==91&&effectTimer!=0){
                // The timed effect alternates the same way, using slots 8 and 9, or 18 and 19.
                if(effectTimer%2==0){
                    GameScreen.effects.setPosition(x-2,y-4,heroType==1?8:18);
                    GameScreen.effects.setPosition(-100,-100,heroType==1?9:19);
                }else{
                    GameScreen.effects.setPosition(x-2,y-4,heroType==1?9:19);
                    GameScreen.effects.setPosition(-100,-100,heroType==1?8:18);
                }
            }else if(GameScreen.gameState==91){
                GameScreen.effects.setPosition(-100,-100,heroType==1?8:18);
                GameScreen.effects.setPosition(-100,-100,heroType==1?9:19);
            }
            // attacking is cleared after one placement, so each request 4 places the directional
            // effect and its 5-pixel offset once; heroType 2 always uses slot 1.
            if(GameScreen.gameState==91&&attacking&&(frameIndex==8||frameIndex==9||frameIndex==10||frameIndex==11)){
                if(frameIndex==8){GameScreen.effects.setPosition(x-3,y+18, heroType==1?10:1);GameScreen.effects.setOffset(0,5, heroType==1?10:1);}
                if(frameIndex==9){GameScreen.effects.setPosition(x-3,y-25, heroType==1?20:1);GameScreen.effects.setOffset(0,-5, heroType==1?20:1);}
                if(frameIndex==10){GameScreen.effects.setPosition(x-3-18,y, heroType==1?21:1);GameScreen.effects.setOffset(-5,0, heroType==1?21:1);}
                if(frameIndex==11){GameScreen.effects.setPosition(x-3+18,y, heroType==1?11:1);GameScreen.effects.setOffset(5,0, heroType==1?11:1);}
                attacking = false;
            }
        }else{
            // Outside the map states the hero is drawn at its raw coordinates even when stopped.
            // In the map states a stopped hero, or any hero while showMountain is set, is not
            // drawn.
            if(GameScreen.gameState!=90&&GameScreen.gameState!=91){
                g.setClip(x,y,width,height);
                g.drawImage(heroFrames[frameIndex],x,y,Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
