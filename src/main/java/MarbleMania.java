/*
 * Runs a marble-rolling game against a computer opponent, with a menu, help pages, a game-over
 * screen and win/loss counts kept in two record stores. startApp loads the images, resets the menu
 * and schedules FieldMover every 50 ms. On each tick, while state is 10 it repaints GameCanvas;
 * otherwise it feeds the flags set by Intro's key handler through scroll1 and repaints the menu.
 * All game state lives in fields of the MIDlet that the nested canvases reach through their app
 * reference. Key handlers only set flags or aim values, and paint advances the simulation: Dash
 * handles collisions, Score runs after each landing, and init launches the computer's roll. Rounds
 * of three marbles per side repeat until either total reaches 1000, when End shows Gameover.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key handlers and paint run on the event thread while FieldMover runs on the Timer's thread, and
 * both read and write these same fields directly.
 */
public class MarbleMania extends MIDlet {

    Display display;
    Intro intro;
    GameCanvas gameCanvas;
    /**
     * intro and gameCanvas are built once in the constructor and reused; gameover is replaced by a
     * new canvas each time End runs.
     */
    Gameover gameover;
    /**
     * Replaced, along with timer, in every startApp call, because a TimerTask can be scheduled
     * only once and a new Timer needs a new task.
     */
    FieldMover mover = new FieldMover (this);
    Timer timer = new Timer();
    
    public Image imgmenu,imgjoy;

    /**
     * rnd holds init's latest random draw. input..input2 and inputc..inputc2 hold the squareroot
     * results for the player's and the computer's three marbles, which Score compares against its
     * point bands.
     */
    int rnd,input,input1,input2,inputc,inputc1,inputc2;
    
    /**
     * state selects what Intro shows: 0 loading bar, 1 blinking joystick, 2 menu, 3 and 4 text
     * pages, 5 totals, 6 exit, 10 play. game is set to 1 by GameCanvas.paint and to 0 by Gameover.
     * gameend is 1 from a game over until state 10 runs PlayAgain. up, down and fire are one-shot
     * flags cleared by scroll1. selectno is the menu row from 1 to 6, and selecty is the top of
     * its highlight.
     */
    int game,gameend,introcnt,width,height,state,score,count,waitCount,selectx,selecty,selectno,up,down,right,left,fire;
    /**
     * 0 means sound on, which the menu shows as Sound(on); 1 keeps both the collision tone and the
     * landing tone from playing.
     */
    int sound=0;
    
    Random random;
    
    /**
     * Every image is assigned in startApp, so none of the canvases can draw until it has run.
     */
    public Image imggameover, imgintro, imgbg;
    public Image imgcm1, imgcm2, imgum1, imgum2, imgpower;
    /**
     * Collision latches that Dash holds at 1 while it pushes a pair apart: uhit1 pairs um1-um2,
     * uhit2 um1-um3 and uhit3 um2-um3, and chit1..chit3 cover the same pairs of computer marbles.
     */
    int chit1,chit2,chit3,uhit1,uhit2,uhit3;
    /**
     * hit1 is the computer's roll phase: 0 waiting, 1 rolling, 2 all three rolled. pos1 counts its
     * landed marbles this round, and scorec is its score for the current board.
     */
    int hit1,pos1,scorec;
    
    /**
     * pos counts the player's landed marbles this round. roll flips the rolling image on each
     * frame. pow drives the power bar: 1 rising, 2 falling, 3 frozen. py is the bar height that
     * FIRE turns into a target row.
     */
    int pos, roll,pow=1,py;
    /**
     * um1 is the player's marble being aimed or rolled; um2 and um3 start in the waiting column
     * and later hold landed marbles. (umx, umy) is the roll target, and (xc, yc) is the centre
     * that scores are measured from. dxu..distu2 are squared offsets from that centre.
     */
    int xc,yc,dxu,dyu,dxu1,dyu1,dxu2,dyu2,distu,distu1,distu2,um1x,um1y,um2x,um2y,um3x,um3y,umx,umy;
    /**
     * Computer counterparts of the player's fields above: cm1 is its rolling marble, (cmx, cmy)
     * its target, and dxc..distc2 the squared offsets of cm1..cm3 from (xc, yc).
     */
    int dxc,dyc,dxc1,dyc1,dxc2,dyc2,distc,distc1,distc2,cm1x,cm1y,cm2x,cm2y,cm3x,cm3y,cmx,cmy;
    /**
     * chance is whose turn it is: 1 for the player, 2 for the computer. hit is the player's roll
     * phase, using the same codes as hit1. ch counts frames before the computer's marble moves.
     * bli times the turn banner's blink. win and lost hold the counts just written. score1 and
     * scorec1 bank the totals of earlier rounds.
     */
    int chance,hit,ch,bli,win,lost,score1,scorec1,cnt1,cnt;
    /**
     * Latches between the teams: cu1, cu2 and cu3 pair um1 with cm1, cm2 and cm3; cu11, cu22 and
     * cu33 pair um2 with them; cu111, cu222 and cu333 pair um3 with them.
     */
    int cu1,cu2,cu3,cu11,cu22,cu33,cu111,cu222,cu333;
    
    /**
     * The win count lives in store DBNAME and the loss count in DBNAME1, each as a single one-byte
     * record with ID 1.
     */
    static final String DBNAME = "Marble"; 
    static final String DBNAME1 = "Marble1";
    /**
     * highscorecheck lets Gameover update a count only on its first paint. GameCanvas's
     * constructor and PlayAgain set it back to true.
     */
    public boolean highscorecheck = true, highscoretext = false,hsloss = false;
    
    /* Tone played when two marbles collide */
    byte tone1[] = decodeHex("024A3A48D0C404000B20A31051880000");
    Sound sound1 = new Sound (tone1, 1);
    /* Tone played when a rolled marble comes to rest */
    byte tone2[] = decodeHex("024A3A61A1DD858585859DA004000B1CB2B4598A8000");
    /**
     * Both Sound objects are built once and reused. Every play call first stops both, so at most
     * one tone sounds at a time.
     */
    Sound sound2 = new Sound (tone2, 1);

      
    /**
     * Builds Intro and GameCanvas once, and GameCanvas's constructor also lays out the starting
     * board in this object's fields. Images are loaded later, in startApp.
     */
    public MarbleMania()
    {
        intro = new Intro(this);
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }
    
    /**
     * Called from GameCanvas.paint when a round ends with either total at 1000 or more. The new
     * Gameover's constructor marks the game as ended, so the menu then offers Play Again.
     */
    public void End()
    {
        gameover = new Gameover(this);
        display.setCurrent(gameover);
    }  
    
    /**
     * Paints the playing field and advances the game by one frame on every paint; FieldMover
     * requests that paint on each tick while state is 10.
     */
    public static class GameCanvas extends FullCanvas
    {
        private final MarbleMania app;
        
        /**
         * Resets the board for a round. The player's waiting slots are at x 155 and the computer's
         * at x 170, 20 px apart vertically, so their squared distances (225 across, 400 down) stay
         * above Dash's 140 trigger. The shooter um1 starts at (50, 198), the player moves first,
         * and pos, pos1 and the power bar are reset. The end of a round and PlayAgain also call
         * this constructor, but the object they build is discarded, because app.gameCanvas still
         * refers to the canvas being shown.
         */
        public GameCanvas(MarbleMania app)
        {
            this.app = app;
            app.highscorecheck = true;
            app.highscoretext = false;
            app.width = getWidth();
            app.height = getHeight();

            app.um1x = 50;
            app.um1y = 198;

            app.um2x = 155;
            app.um2y = 178;

            app.um3x = 155;
            app.um3y = 198;

            app.cm1x = 170;
            app.cm1y = 158;

            app.cm2x = 170;
            app.cm2y = 178;

            app.cm3x = 170;
            app.cm3y = 198;
            app.chance=1;

            app.xc = 85;
            app.yc = 49;
            
            app.hit = 0;
            app.pos=0;
            app.pos1=0;
            app.pow=1;
            app.Hits();
        }

        /**
         * Called on the timer thread; repaint only queues a paint, which then runs on the event
         * thread.
         */
        public void scroll()
        {
            this.repaint();
        }
        
        
        /**
         * Each call is one frame: Dash moves any colliding marbles first, then the branch for
         * whoever's turn it is draws the marbles, steps the rolling one and handles its landing.
         * Setting game to 1 makes the menu offer Continue2play if the player leaves mid-game.
         */
        public void paint(Graphics gr)
        {          
            app.game=1;
            DirectUtils.getDirectGraphics(gr);

            gr.drawImage(app.imgbg, 0, 0, Graphics.LEFT|Graphics.TOP);
            gr.drawImage(app.imgpower, 4, 190, Graphics.LEFT|Graphics.TOP);

            gr.setColor(0,0,0);
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            gr.drawString("" + (app.score+app.score1), 5,17,Graphics.LEFT|Graphics.TOP);
            gr.drawString(""+ (app.scorec+app.scorec1), 155,17,Graphics.LEFT|Graphics.TOP);

                // Collisions are resolved before anything is drawn, so this frame already shows
                // the pushed positions.
                app.Dash();

                if(app.chance == 1)
                {
                    // The banner shows on frames where bli is not a multiple of 4 (1, 2, 3, 5,
                    // ...) up to 19. bli is then held at 20, so it stays hidden until the next
                    // turn change sets bli back to 0.
                    app.bli++;
                    if((app.bli%4 != 0) && (app.bli<20))
                    {
                        gr.setColor(255,255,255);
                        gr.drawString("Your Turn!!",app.width/2,180,Graphics.TOP|Graphics.HCENTER);
                    }
                    if(app.bli>20)
                    {
                        app.bli = 20;
                    }
                    gr.drawImage(app.imgcm1,app.cm1x,app.cm1y,Graphics.TOP|Graphics.HCENTER);
                    gr.drawImage(app.imgcm1,app.cm2x,app.cm2y,Graphics.TOP|Graphics.HCENTER);
                    gr.drawImage(app.imgcm1,app.cm3x,app.cm3y,Graphics.TOP|Graphics.HCENTER);

                    // hit 0 means aiming and hit 2 means all three marbles have been rolled; in
                    // both cases the player's marbles are drawn at rest.
                    if((app.hit == 0)||(app.hit == 2))
                    {
                        gr.drawImage(app.imgum1,app.um2x,app.um2y,Graphics.TOP|Graphics.HCENTER);
                        gr.drawImage(app.imgum1,app.um3x,app.um3y,Graphics.TOP|Graphics.HCENTER);
                        gr.drawImage(app.imgum1,app.um1x,app.um1y,Graphics.TOP|Graphics.HCENTER);
                    }
                    if(app.hit == 1)
                    {
                        // The roll toggle swaps um1 between imgum1 and imgum2 on each frame to
                        // animate rolling.
                        if( app.roll == 1 )
                        {
                            gr.drawImage(app.imgum1,app.um1x,app.um1y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgum1,app.um2x,app.um2y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgum1,app.um3x,app.um3y,Graphics.TOP|Graphics.HCENTER);
                            app.roll = 0;
                        }
                        else if (app.roll == 0)
                        {
                            gr.drawImage(app.imgum2,app.um1x,app.um1y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgum1,app.um2x,app.um2y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgum1,app.um3x,app.um3y,Graphics.TOP|Graphics.HCENTER);
                            app.roll = 1;
                        }
                        // Integer division moves um1 one fifteenth of its remaining gap toward the
                        // target. From y 198 toward umy 80, the first step is 118/15 = 7, giving
                        // 191. Any gap of 15 or more gives a step of at least 1, so the y gap
                        // always falls below 20 and the landing test is reached.
                        app.um1x = app.um1x - (app.um1x-app.umx)/15;
                        app.um1y = app.um1y - (app.um1y-app.umy)/15;

                        // cnt counts the frames in which any latch touching the player's marbles
                        // is set; it is cleared on landing and by Hits.
                        if((app.uhit1 != 0)||(app.uhit2 != 0)||(app.uhit3 != 0)||(app.cu1 != 0)||(app.cu2 != 0)||(app.cu3 != 0)||(app.cu11 != 0)||(app.cu22 != 0)||(app.cu33 != 0)||(app.cu111 != 0)||(app.cu222 != 0)||(app.cu333 != 0))
                        {
                            app.cnt++;
                        }
                        // Landing is the first frame in which um1 is less than 20 px below its
                        // target row. A shot fired while py is still 0 gives umy 180, and 198 <
                        // 200 already holds, so the marble lands where it stands.
                        if((app.um1y < (app.umy+20)) && app.hit == 1)
                        {
                            app.cnt = 0;
                            // Score recomputes both sides from every marble's current position,
                            // including any marble this roll knocked away.
                            app.Score();
                            if(app.sound == 0)
                            { 
                                app.sound1.stop();
                                app.sound2.stop();
                                app.sound2.play(1);
                            }
                            // pos 1 and 2 park the landed marble in um2 or um3 and move um1 into
                            // the freed waiting slot; the computer's turn later returns um1 to the
                            // shooting row. From pos 3 on, um1 stays on the field as the third
                            // marble, and hit 2 blocks further shots. Every case calls init and
                            // hands the turn to the computer.
                            app.pos++;
                            if(app.pos == 1)
                            {
                                app.um2x = app.um1x;
                                app.um2y = app.um1y;
                                gr.drawImage(app.imgum1,app.um2x,app.um2y,Graphics.TOP|Graphics.HCENTER);
                                app.pow=1;
                                app.um1x = 155;
                                app.um1y = 178;
                                app.hit = 0;
                                app.Hits();
                                // init places the computer's marble a few pixels beside um2x,
                                // which after the first shot is the marble that just landed.
                                app.init();
                                app.bli = 0;
                                app.chance = 2;
                            }
                            else if(app.pos == 2)
                            {
                                app.um3x = app.um1x;
                                app.um3y = app.um1y;
                                gr.drawImage(app.imgum1,app.um3x,app.um3y,Graphics.TOP|Graphics.HCENTER);
                                app.pow=1;
                                app.um1x = 155;
                                app.um1y = 198;
                                app.hit = 0;
                                app.bli = 0;
                                app.Hits();
                                app.init();
                                app.chance=2;
                            }
                            else if(app.pos >=3)
                            {
                                app.hit = 2;
                                // pow 3 freezes the power bar for the rest of the round.
                                app.pow=3;
                                app.bli = 0;
                                app.Hits();
                                app.init();
                                app.chance=2;
                            }
                        }
                    }
                    // The bar's top edge sits at 180 - py. With pow 1, py grows by 5 a frame until
                    // it passes 75, peaking at 80; with pow 2 it shrinks until it drops below 25,
                    // bottoming at 20. FIRE turns py into umy = 180 - 2*py, so py 80 aims at row
                    // 20 and py 20 aims at row 140.
                    gr.setColor(255,0,0);
                    gr.fillRect(10, 180-app.py, 5, 180);
                    if( app.pow == 1 )
                    {
                        app.py+=5;
                        if(app.py>75)
                        {
                            app.pow = 2;
                        }
                    }
                    else if( app.pow == 2 )
                    {
                        app.py-=5;
                        if(app.py<25)
                        {
                            app.pow = 1;
                        }
                    }
                    // The frame image is drawn after the red fill so that it sits on top of the
                    // bar.
                    gr.drawImage(app.imgpower, 4, 190, Graphics.LEFT|Graphics.TOP);
                }
                else if(app.chance == 2)
                {
                    // Same blink as the player's banner; bli is set back to 0 whenever the turn
                    // passes.
                    app.bli ++;
                    if((app.bli%4 != 0) && (app.bli<20))
                    {
                        gr.setColor(255,255,255);
                        gr.drawString("Computer Playing!!",app.width/2,180,Graphics.TOP|Graphics.HCENTER);
                    }
                    if(app.bli>20)
                    {
                        app.bli = 20;
                    }
                    
                    gr.drawImage(app.imgum1,app.um1x,app.um1y,Graphics.TOP|Graphics.HCENTER);
                    gr.drawImage(app.imgum1,app.um2x,app.um2y,Graphics.TOP|Graphics.HCENTER);
                    gr.drawImage(app.imgum1,app.um3x,app.um3y,Graphics.TOP|Graphics.HCENTER);
                    // hit1 0 or 2 draws the computer's marbles at rest.
                    if((app.hit1 == 0)||(app.hit1 == 2)) 
                    {  
                        gr.drawImage(app.imgcm1,app.cm1x,app.cm1y,Graphics.TOP|Graphics.HCENTER);
                        gr.drawImage(app.imgcm1,app.cm2x,app.cm2y,Graphics.TOP|Graphics.HCENTER);
                        gr.drawImage(app.imgcm1,app.cm3x,app.cm3y,Graphics.TOP|Graphics.HCENTER);
                    }
                    if(app.hit1 == 1)
                    {
                        // The computer's marble starts moving only once ch exceeds 10, about
                        // eleven frames after init. It then closes one fifteenth of its gap per
                        // frame, like the player's marble.
                        app.ch++;
                        if(app.ch > 10)
                        {
                            app.cm1x = app.cm1x - (app.cm1x-app.cmx)/15;
                            app.cm1y = app.cm1y - (app.cm1y-app.cmy)/15;
                        }
                        // Same landing rule as the player's. cmy is between 0 and 34, so the
                        // marble stops at some row below cmy + 20, at most 53. The test cannot
                        // pass during the delay, because cm1y is still 198.
                        if((app.cm1y < (app.cmy+20)) && (app.hit1 == 1))
                        {
                            app.ch =0;
                            app.cnt1 = 0;
                            app.Score();
                            if(app.sound == 0)
                            { 
                                app.sound1.stop();
                                app.sound2.stop();
                                app.sound2.play(1);
                            }
                            // pos1 1 and 2 park the landed marble in cm2 or cm3, refill cm1 from
                            // the computer's waiting column, put um1 back on the shooting row and
                            // give the turn to the player.
                            app.pos1++;
                            if(app.pos1 == 1)
                            {
                                app.um1x = 52;
                                app.um1y = 198;
                                app.cm2x = app.cm1x;
                                app.cm2y = app.cm1y;
                                gr.drawImage(app.imgcm1,app.cm2x,app.cm2y,Graphics.TOP|Graphics.HCENTER);
                                app.cm1x = 170;
                                app.cm1y = 178;
                                app.hit1 = 0;
                                app.bli = 0;
                                app.chance = 1;
                                app.Hits();                   
                            }
                            else if(app.pos1 == 2)
                            {
                                app.um1x = 48;
                                app.um1y = 198;
                                app.cm3x = app.cm1x;
                                app.cm3y = app.cm1y;
                                gr.drawImage(app.imgcm1,app.cm3x,app.cm3y,Graphics.TOP|Graphics.HCENTER);
                                app.cm1x = 170;
                                app.cm1y = 198;
                                app.hit1 = 0;
                                app.bli = 0;
                                app.chance= 1;
                                app.Hits();                                          
                            }
                            else if(app.pos1 == 3)
                            {
                                // The round is over: its scores are banked into score1 and scorec1
                                // and zeroed, so the 1000 test below sees the running totals.
                                app.score1 = app.score1 + app.score;
                                app.score = 0;
                                app.scorec1 = app.scorec1+app.scorec;
                                app.scorec = 0;
                                app.bli = 0;
                                app.hit1 = 2;
                                app.Hits();
                                 // While both totals are under 1000, the sleep blocks this paint
                                 // call for two seconds. The GameCanvas constructor then resets
                                 // positions, pos, pos1 and chance on app for another round.
                                 if(((app.score+app.score1) < 1000 ) && ((app.scorec+app.scorec1) <1000))
                                { 
                                         try{Thread.sleep(2000);}catch(Exception e){}
                                    new GameCanvas(app);
                                }
                                else 
                                { 
                                    app.End();               
                                }
                            }
                        }
                        // roll 0 draws the rolling image once and flips to 1. roll returns to 0
                        // only once ch passes 10, so the image alternates only while the marble is
                        // actually moving.
                        if((app.roll == 1))
                        {
                            gr.drawImage(app.imgcm1,app.cm1x,app.cm1y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgcm1,app.cm2x,app.cm2y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgcm1,app.cm3x,app.cm3y,Graphics.TOP|Graphics.HCENTER);
                            if(app.ch >10)
                            {
                                 app.roll = 0;
                            }                                           
                        }
                        else if ((app.roll == 0))
                        {
                            gr.drawImage(app.imgcm2,app.cm1x,app.cm1y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgcm1,app.cm2x,app.cm2y,Graphics.TOP|Graphics.HCENTER);
                            gr.drawImage(app.imgcm1,app.cm3x,app.cm3y,Graphics.TOP|Graphics.HCENTER);
                            app.roll=1;
                        }
                    } 
                }
        }
        
        /**
         * Aiming controls work only on the player's turn while hit is 0. LEFT and RIGHT move um1
         * by 5 px, keeping x between 20 and width - 40.
         */
        public void keyPressed(int key)
        {
            switch(getGameAction(key))
            {
                case LEFT:
                     if(((app.chance == 1) && (app.hit == 0) && (app.um1x >=25)))
                     {
                          app.um1x -= 5;
                     }
                     break;

                case RIGHT:
                     if(((app.chance == 1) && (app.hit == 0) && (app.um1x <=(app.width-45))))
                     {
                      app.um1x +=5;
                     }
                     break;

                // FIRE clears the collision latches and rolls um1 from y 198 toward (um1x, 180 -
                // 2*py), then freezes the bar with pow 3. The target x equals the start x, so the
                // roll goes straight up unless a collision deflects it.
                case FIRE:
                     if(((app.chance == 1) && (app.hit == 0)))
                     {
                        app.Hits();
                        app.hit = 1;
                        app.um1y = 198;
                        app.umx = app.um1x;
                        app.umy = 180-2*app.py;
                        app.pow=3;
                     }
                     break;

                default:
                    // Key code -6 opens the menu without resetting the game. State 2 makes
                    // FieldMover drive Intro again, and because game is 1 the menu offers
                    // Continue2play.
                    if(key == -6)
                    {
                        app.state  = 2;
                        app.display.setCurrent(app.intro);
                    }
                    break;
            }
        }        
    }
    
    /**
     * Clears every collision latch and both frame counters. It runs before each roll, so no latch
     * set during an earlier roll keeps pushing a pair during the next one.
     */
    public void Hits()
    {
        uhit1=0;
        uhit2=0;
        uhit3=0;
        chit1=0;
        chit2=0;
        chit3=0;
        cu1=0;cu2=0;cu3=0;
        cu11=0;cu22=0;cu33=0;
        cu111=0;cu222=0;cu333=0;
        cnt=0;cnt1=0;
    }   
    
    /**
     * Rebuilds both scores from scratch over all six marbles. Each squared distance to (xc, yc) is
     * raised to at least 5, passed through squareroot and mapped to points. Player bands: under 18
     * gives 50, 18 to 34 gives 30, 35 to 49 gives 10. Computer bands: under 18 gives 50, 18 to 29
     * gives 30, 30 to 49 gives 10. A value of 50 or more scores nothing, so each side gets at most
     * 150.
     */
    public void Score()
    {
        Distu();
        if (distu <= 5)
        {
            distu = 5;
        }
        if(distu1 <= 5)
        {
            distu1 = 5;
        }
        if(distu2 <= 5)
        {
            distu2 = 5;
        }
        
        input = Math.abs(distu);
        input1 = Math.abs(distu1);
        input2 = Math.abs(distu2);
        input = squareroot(input,input);   
        input1 = squareroot(input1,input1);
        input2 = squareroot(input2,input2);
        
        // Zeroed before summing, so score reflects only the current board and no earlier landing.
        score = 0;
        if(input < 18)
        {
            score +=50;
        }
        else if((input >=18) && (input<35 ))
        {
            score +=30;
        }
        else if((input >=35) && (input<50 ))
        {
            score +=10;
        }
        if(input1 < 18)
        {
            score +=50;
        }
        else if((input1 >=18) && (input1<35 ))
        {
            score +=30;
        }
        else if((input1 >=35) && (input1<50 ))
        {
            score +=10;
        }
        if(input2 < 18)
        {
            score +=50;
        }
        else if((input2 >=18) && (input2<35 ))
        {
            score +=30;
        }
        else if((input2 >=35) && (input2<50 ))
        {
            score +=10;
        }
        
        Distc();
        if(distc <= 5)
        {
            distc = 5;
        }
        if(distc1 <= 5)
        {
            distc1 = 5;
        }
        if(distc2 <= 5)
        {
            distc2 = 5;
        }
        
        inputc = Math.abs(distc);
        inputc1 = Math.abs(distc1);
        inputc2 = Math.abs(distc2);
        inputc = squareroot(inputc,inputc);
        inputc1 = squareroot(inputc1,inputc1);
        inputc2 = squareroot(inputc2,inputc2);
        
        // The computer's middle band ends at 30, not at 35 as the player's does, so the same
        // distance can score differently for the two sides.
        scorec = 0;
        if(inputc < 18)
        {
            scorec +=50;
        }
        else if((inputc >=18) && (inputc<30 ))
        {
            scorec +=30;
        }
        else if((inputc >=30) && (inputc<50 ))
        {
            scorec +=10;
        }
        if(inputc1 < 18)
        {
            scorec+=50;
        }
        else if((inputc1 >=18) && (inputc1<30 ))
        {
            scorec +=30;
        }
        else if((inputc1 >=30) && (inputc1<50 ))
        {
            scorec +=10;
        }
        if(inputc2 < 18)
        {
            scorec+=50;
        }
        else if((inputc2 >=18) && (inputc2<30 ))
        {
            scorec +=30;
        }
        else if((inputc2 >=30) && (inputc2<50 ))
        {
            scorec +=10;
        }
    }  
    
    /**
     * Writes highScore as the only record of the win store. The old record is read and dropped,
     * then the store is deleted and recreated so the new record gets ID 1 again, the ID both
     * readers request. The int is cast to a byte, so the count wraps: 127 + 1 is stored as -128.
     * Store errors are caught and ignored, and the method returns true in every case.
     */
    public boolean HighScore(int highScore)
    {
        RecordStore rs = null;
        byte score[] = {0};
        
        try{
        rs = RecordStore.openRecordStore(DBNAME, true);
        try{
         score = rs.getRecord(1);
        }catch(InvalidRecordIDException e)
        {
            score[0]=0;
        }
        rs.closeRecordStore();
        rs = null;
        RecordStore.deleteRecordStore(DBNAME);
        rs = RecordStore.openRecordStore(DBNAME, true);
        byte[] rec = new byte[1];
        rec[0] = (byte)highScore;
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();
        }catch (RecordStoreException RSE){}
        return true;
    }
    
    /**
     * Returns the stored win count, or 0 when the store has no record 1 or cannot be opened.
     */
    public byte HighScoreDisplayDB()
    {
        RecordStore rs = null;
        byte score[] = {0};
        try   
        {
            rs = RecordStore.openRecordStore(DBNAME, true);
            try{
                score = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
                return score[0];
            }catch(InvalidRecordIDException e)
            {
                score[0]=0;
                rs.closeRecordStore();
                rs = null;
                return 0;
            }
        }catch (RecordStoreException RSE){
            return 0;
        }
    }
    
    /**
     * Same delete-and-recreate write as HighScore, for the loss store DBNAME1, with the same byte
     * cast.
     */
    public boolean ScoreLost(int highScore)
    {
        RecordStore rs = null;
        byte score[] = {0};
        
        try{
        rs = RecordStore.openRecordStore(DBNAME1, true);
        try{
         score = rs.getRecord(1);
        }catch(InvalidRecordIDException e)
        {
            score[0]=0;
        }
        rs.closeRecordStore();
        rs = null;
        RecordStore.deleteRecordStore(DBNAME1);
        rs = RecordStore.openRecordStore(DBNAME1, true);
        byte[] rec = new byte[1];
        rec[0] = (byte)highScore;
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();
        }catch (RecordStoreException RSE){}
        return true;
    }
    
    /**
     * Loss-store counterpart of HighScoreDisplayDB; returns 0 when nothing is stored or the store
     * fails to open.
     */
    public byte HScLostDB()
    {
        RecordStore rs = null;
        byte score[] = {0};
        try   
        {
            rs = RecordStore.openRecordStore(DBNAME1, true);
            try{
                score = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
                return score[0];
            }catch(InvalidRecordIDException e)
            {
                score[0]=0;
                rs.closeRecordStore();
                rs = null;
                return 0;
            }
        }catch (RecordStoreException RSE){
            return 0;
        }
    }
    
    /**
     * Shows the final result. End builds a new one each time a game finishes, and it stays current
     * until FIRE or key -6 is pressed.
     */
    public static class Gameover extends FullCanvas
    {
        private final MarbleMania app;
        
        /**
         * gameend 1 with game 0 makes the menu show Play Again, and entering play afterwards runs
         * PlayAgain.
         */
        public Gameover(MarbleMania app)
        {
            this.app=app;
            app.gameend = 1;
            app.game = 0;
        }
        
        public void paint(Graphics gr)
        {
            gr.setColor(0,0,0);
            gr.fillRect(0, 0, app.width, app.height);
            gr.drawImage(app.imggameover, 0, 0, Graphics.LEFT|Graphics.TOP);
            gr.setColor(255,255,255);
            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // A tie matches neither branch, so nothing is shown and neither count changes. The
            // count is stored on the first paint only; a repaint shows the same result again.
            if(app.score+app.score1 > app.scorec+app.scorec1)
            {
                if(app.highscorecheck)
                {
                    // The stored byte is promoted to int before adding 1, then HighScore writes it
                    // back.
                    app.win = app.HighScoreDisplayDB() + 1;
                    app.highscoretext = app.HighScore(app.win);
                    System.out.println(app.win);
                }
                gr.drawString("Great! You Win.", app.width/2, 180, Graphics.TOP|Graphics.HCENTER);
            }
            else if (app.scorec+app.scorec1 > app.score+app.score1)
            {
                if(app.highscorecheck)
                {
                    app.lost = app.HScLostDB() + 1;
                    app.hsloss = app.ScoreLost(app.lost);
                    System.out.println(app.lost);
                }
                gr.drawString ("You Lose!!", app.width/2, 180, Graphics.TOP|Graphics.HCENTER);
                gr.drawString ("Better luck next time.", app.width/2, 195, Graphics.TOP|Graphics.HCENTER);
            }
            app.highscorecheck = false;
        }
        
        /**
         * FIRE or key code -6 returns to the menu; the count was already updated on paint.
         */
        public void keyPressed(int key)
        {
           switch(getGameAction(key))
           {
                case FIRE:
                    app.state  = 2;
                    app.display.setCurrent(app.intro);
                    break;

                default:
                    if(key == -6)
                    {
                        app.state  = 2;
                        app.display.setCurrent(app.intro);
                    }
                    break;
           }
        } 
    }
    
    /**
     * Prepares a new game after Gameover. The GameCanvas constructor lays out the board in this
     * object's fields, and the canvas it builds is discarded. Then the round and banked scores, ch
     * and bli are zeroed, and Gameover's count update is re-armed.
     */
    public void PlayAgain()
    {
        new GameCanvas(this);
        score=0;
        ch =0;
        bli = 0;
        score1=0;
        scorec = 0;
        scorec1 = 0;
        highscorecheck = true;
        highscoretext = false;
    }
    
    // Iterative integer square root of x; the estimate alternates in sign and ends positive after the ten steps
    public int squareroot(int limit,int x){
    
	// Runs exactly ten updates of j = (j - j*j - x) / (2*j) with truncating integer division,
	// starting from j = 1, and only x enters the formula. For any x of at least 3, j never reaches
	// 0, so the division stays defined; Score always passes at least 5. Example: x = 5 steps
	// through -2, 2, -1, 3, -1, 3, -1, 3, -1, 3 and returns 3.
	int j=1,i;
        
	for (i=0;i<10;++i){
            j=(j-j*j-x)/(2*j);
        }
	return j;
    }    
    
    /**
     * Checks all 15 marble pairs in a fixed order on every frame: three player pairs, three
     * computer pairs and nine cross pairs. Pushes made by an earlier pair change the positions
     * that later pairs test within the same call. A pair latches when its squared distance drops
     * below 140, about 12 px between centres, and plays the hit tone once per contact.
     */
    public void Dash()
    {
        if(uhit1 == 0 && (um1x-um2x)*(um1x-um2x) + (um1y-um2y)*(um1y-um2y)<140)
        { 
            uhit1 = 1;
            Sound();
        }
        // While latched, the pair is pushed on every frame: the second marble moves 2 px sideways
        // away and 1 px up, the first 1 px away and 1 px up. The release test runs before the
        // push, so one extra push happens. Example: um1 (100,60) and um2 (108,60) give 64 and
        // latch, pushing to (99,59) and (110,59). Then 121 pushes to (98,58) and (112,58). Then
        // 196 releases the latch but still pushes to (97,57) and (114,57).
        if(uhit1 == 1)
        {
            if((um1x - um2x)*(um1x - um2x) + (um1y - um2y)*(um1y - um2y) >= 140)
            {
                uhit1 = 0;
            }
            if(um1x<um2x)
            {
                um2x+=2;
                um2y-=1;
                um1x-=1;
                um1y-=1;
            }
            else if(um1x==um2x)
            {
                um2y = um1y-13;
            }
            else if(um1x>um2x)
            {
                um2x-=2;
                um2y-=1;
                um1x+=1;
                um1y-=1;
            }
        }
        if(uhit2 == 0 && (um1x-um3x)*(um1x-um3x) + (um1y-um3y)*(um1y-um3y)<140)
        { 
            uhit2 = 1;
            Sound();
        }
        if(uhit2 == 1)
        {
            if((um1x - um3x)*(um1x - um3x) + (um1y - um3y)*(um1y - um3y) >= 140)
            {
                uhit2 = 0;
            }
            if(um1x<um3x)
            {
                um3x+=2;
                um3y-=1;
                um1x-=1;
                um1y-=1;
            }
            else if(um1x==um3x)
            {
                um3y = um1y-13;
            }
            else if(um1x>um3x)
            {
                um3x-=2;
                um3y-=1;
                um1x+=1;
                um1y-=1;
            }
        }
        if(uhit3 == 0 && (um2x-um3x)*(um2x-um3x) + (um2y-um3y)*(um2y-um3y)<140)
        { 
            uhit3 = 1;
            Sound();
        }
        if(uhit3 == 1)
        {
            if((um2x - um3x)*(um2x - um3x) + (um2y - um3y)*(um2y - um3y) >= 140)
            {
                uhit3 = 0;
            }
            if(um2x<um3x)
            {
                um3x+=2;
                um3y-=1;
                um2x-=1;
                um2y-=1;
            }
            else if(um2x==um3x)
            {
                um3y = um2y-13;
            }
            else if(um2x>um3x)
            {
                um3x-=2;
                um3y-=1;
                um2x+=1;
                um2y-=1;
            }
        }

        // Computer pairs follow the same push rules as the player pairs above.
        if(chit1 == 0 && (cm1x-cm2x)*(cm1x-cm2x) + (cm1y-cm2y)*(cm1y-cm2y)<140)
        { 
            chit1 = 1;
            Sound();
        }
        if(chit1 == 1)
        {
            if((cm1x - cm2x)*(cm1x - cm2x) + (cm1y - cm2y)*(cm1y - cm2y)  >= 140)
            {
                chit1 = 0;
            }
            if(cm1x<cm2x)
            {
                cm2x+=2;
                cm2y-=1;
                cm1x-=1;
                cm1y-=1;
            }
            else if(cm1x==cm2x)
            {
                cm2y = cm1y-13;
            }
            else if(cm1x>cm2x)
            {
                cm2x-=2;
                cm2y-=1;
                cm1x+=1;
                cm1y-=1;
            }
        }
        if(chit2 == 0 && (cm1x-cm3x)*(cm1x-cm3x) + (cm1y-cm3y)*(cm1y-cm3y)<140)
        { 
            chit2 = 1;
            Sound();
        }
        if(chit2 == 1)
        {
            if((cm1x - cm3x)*(cm1x - cm3x) + (cm1y - cm3y)*(cm1y - cm3y)  >= 140)
            {
                chit2 = 0;
            }
            if(cm1x<cm3x)
            {
                cm3x+=2;
                cm3y-=1;
                cm1x-=1;
                cm1y-=1;
            }
            else if(cm1x==cm3x)
            {
                cm3y = cm1y-13;
            }
            else if(cm1x>cm3x)
            {
                cm3x-=2;
                cm3y-=1;
                cm1x+=1;
                cm1y-=1;
            }
        }
        if(chit3 == 0 && (cm2x-cm3x)*(cm2x-cm3x) + (cm2y-cm3y)*(cm2y-cm3y)<140)
        { 
            chit3 = 1;
            Sound();
        }
        if(chit3 == 1)
        {
            if((cm2x - cm3x)*(cm2x - cm3x) + (cm2y - cm3y)*(cm2y - cm3y)  >= 140)
            {
                chit3 = 0;
            }
            if(cm2x<cm3x)
            {
                cm3x+=2;
                cm3y-=1;
                cm2x-=1;
                cm2y-=1;
            }
            else if(cm2x==cm3x)
            {
                cm3y = cm2y-13;
            }
            else if(cm2x>cm3x)
            {
                cm3x-=2;
                cm3y-=1;
                cm2x+=1;
                cm2y-=1;
            }
        }

        // In cross pairs the computer marble takes the larger sideways push. With equal x, both
        // move up, the player's marble by 2 and the computer's by 1.
        if(cu1 == 0 && (um1x-cm1x)*(um1x-cm1x) + (um1y-cm1y)*(um1y-cm1y)<140)
        { 
            cu1 = 1;
            Sound();
        }
        if(cu1 == 1)
        {
            if( (um1x - cm1x)*(um1x - cm1x) + (um1y - cm1y)*(um1y - cm1y)  >= 140)
            {
                cu1 = 0;
            }
            if(um1x<cm1x)
            {
                cm1x+=2;
                cm1y-=1;
                um1x-=1;
                um1y-=1;
            }
            else if(um1x==cm1x)
            {
                cm1y-=1;
                um1y-=2;
            }
            else if(um1x>cm1x)
            {
                cm1x-=2;
                cm1y-=1;
                um1x+=1;
                um1y-=1;
            }
        }
        if(cu2 == 0 && (um1x-cm2x)*(um1x-cm2x) + (um1y-cm2y)*(um1y-cm2y)<140)
        { 
            cu2 = 1;
            Sound();
        }
        if(cu2 == 1)
        {
            if( (um1x - cm2x)*(um1x - cm2x) + (um1y - cm2y)*(um1y - cm2y)  >= 140)
            {
                cu2 = 0;
            }
            if(um1x<cm2x)
            {
                cm2x+=2;
                cm2y-=1;
                um1x-=1;
                um1y-=1;
            }
            else if(um1x==cm2x)
            {
                cm2y-=1;
                um1y-=2;
            }
            else if(um1x>cm2x)
            {
                cm2x-=2;
                cm2y-=1;
                um1x+=1;
                um1y-=1;
            }
        }
        if(cu3 == 0 && (um1x-cm3x)*(um1x-cm3x) + (um1y-cm3y)*(um1y-cm3y)<140)
        { 
            cu3 = 1;
            Sound();
        }
        if(cu3 == 1)
        {
            if( (um1x - cm3x)*(um1x - cm3x) + (um1y - cm3y)*(um1y - cm3y)  >= 140)
            {
                cu3 = 0;
            }
            if(um1x<cm3x)
            {
                cm3x+=2;
                cm3y-=1;
                um1x-=1;
                um1y-=1;
            }
            else if(um1x==cm3x)
            {
                cm3y-=1;
                um1y-=2;
            }
            else if(um1x>cm3x)
            {
                cm3x-=2;
                cm3y-=1;
                um1x+=1;
                um1y-=1;
            }
        }
        if(cu11 == 0 && (um2x-cm1x)*(um2x-cm1x) + (um2y-cm1y)*(um2y-cm1y)<140)
        { 
            cu11 = 1;
            Sound();
        }
        if(cu11 == 1)
        {
            if( (um2x - cm1x)*(um2x - cm1x) + (um2y - cm1y)*(um2y - cm1y)  >= 140)
            {
                cu11 = 0;
            }
            if(um2x<cm1x)
            {
                cm1x+=2;
                cm1y-=1;
                um2x-=1;
                um2y-=1;
            }
            else if(um2x==cm1x)
            {
                cm1y-=1;
                um2y-=2;
            }
            else if(um2x>cm1x)
            {
                cm1x-=2;
                cm1y-=1;
                um2x+=1;
                um2y-=1;
            }
        }
        if(cu22 == 0 && (um2x-cm2x)*(um2x-cm2x) + (um2y-cm2y)*(um2y-cm2y)<140)
        { 
            cu22 = 1;
            Sound();
        }
        if(cu22 == 1)
        {
            if( (um2x - cm2x)*(um2x - cm2x) + (um2y - cm2y)*(um2y - cm2y)  >= 140)
            {
                cu22 = 0;
            }
            if(um2x<cm2x)
            {
                cm2x+=2;
                cm2y-=1;
                um2x-=1;
                um2y-=1;
            }
            else if(um2x==cm2x)
            {
                cm2y-=1;
                um2y-=2;
            }
            else if(um2x>cm2x)
            {
                cm2x-=2;
                cm2y-=1;
                um2x+=1;
                um2y-=1;
            }
        }
        if(cu33 == 0 && (um2x-cm3x)*(um2x-cm3x) + (um2y-cm3y)*(um2y-cm3y)<140)
        { 
            cu33 = 1;
            Sound();
        }
        if(cu33 == 1)
        {
            if( (um2x - cm3x)*(um2x - cm3x) + (um2y - cm3y)*(um2y - cm3y)  >= 140)
            {
                cu33 = 0;
            }
            if(um2x<cm3x)
            {
                cm3x+=2;
                cm3y-=1;
                um2x-=1;
                um2y-=1;
            }
            else if(um2x==cm3x)
            {
                cm3y-=1;
                um2y-=2;
            }
            else if(um2x>cm3x)
            {
                cm3x-=2;
                cm3y-=1;
                um2x+=1;
                um2y-=1;
            }
        }
        if(cu111 == 0 && (um3x-cm1x)*(um3x-cm1x) + (um3y-cm1y)*(um3y-cm1y)<140)
        { 
            cu111 = 1;
            Sound();
        }
        if(cu111 == 1)
        {
            if( (um3x - cm1x)*(um3x - cm1x) + (um3y - cm1y)*(um3y - cm1y)  >= 140)
            {
                cu111 = 0;
            }
            if(um3x<cm1x)
            {
                cm1x+=2;
                cm1y-=1;
                um3x-=1;
                um3y-=1;
            }
            else if(um3x==cm1x)
            {
                cm1y-=1;
                um3y-=2;
            }
            else if(um3x>cm1x)
            {
                cm1x-=2;
                cm1y-=1;
                um3x+=1;
                um3y-=1;
            }
        }
        if(cu222 == 0 && (um3x-cm2x)*(um3x-cm2x) + (um3y-cm2y)*(um3y-cm2y)<140)
        { 
            cu222 = 1;
            Sound();
        }
        if(cu222 == 1)
        {
            if( (um3x - cm2x)*(um3x - cm2x) + (um3y - cm2y)*(um3y - cm2y)  >= 140)
            {
                cu222 = 0;
            }
            if(um3x<cm2x)
            {
                cm2x+=2;
                cm2y-=1;
                um3x-=1;
                um3y-=1;
            }
            else if(um3x==cm2x)
            {
                cm2y-=1;
                um3y-=2;
            }
            else if(um3x>cm2x)
            {
                cm2x-=2;
                cm2y-=1;
                um3x+=1;
                um3y-=1;
            }
        }
        if(cu333 == 0 && (um3x-cm3x)*(um3x-cm3x) + (um3y-cm3y)*(um3y-cm3y)<140)
        { 
            cu333 = 1;
            Sound();
        }
        if(cu333 == 1)
        {
            if( (um3x - cm3x)*(um3x - cm3x) + (um3y - cm3y)*(um3y - cm3y)  >= 140)
            {
                cu333 = 0;
            }
            if(um3x<cm3x)
            {
                cm3x+=2;
                cm3y-=1;
                um3x-=1;
                um3y-=1;
            }
            else if(um3x==cm3x)
            {
                cm3y-=1;
                um3y-=2;
            }
            else if(um3x>cm3x)
            {
                cm3x-=2;
                cm3y-=1;
                um3x+=1;
                um3y-=1;
            }
        }
    }
    
    /**
     * Stores squared distances only; no root is taken here. Example: um2 at its start slot
     * (155,178) with centre (85,49) gives 70*70 + 129*129 = 4900 + 16641 = 21541.
     */
    public void Distu()
    {
        dxu = (um1x - xc)*(um1x - xc);
        dyu = (um1y - yc)*(um1y - yc);
        distu = dxu + dyu;

        dxu1 = (um2x - xc)*(um2x - xc);
        dyu1 = (um2y - yc)*(um2y - yc);
        distu1 = dxu1 + dyu1;

        dxu2 = (um3x - xc)*(um3x - xc);
        dyu2 = (um3y - yc)*(um3y - yc);
        distu2 = dxu2 + dyu2;
    }

    /**
     * Computer counterpart of Distu, covering cm1..cm3 against the same centre.
     */
    public void Distc()
    {
        dxc = (cm1x - xc)*(cm1x - xc);
        dyc = (cm1y - yc)*(cm1y - yc);
        distc = dxc + dyc;

        dxc1 = (cm2x - xc)*(cm2x - xc);
        dyc1 = (cm2y - yc)*(cm2y - yc);
        distc1 = dxc1 + dyc1;

        dxc2 = (cm3x - xc)*(cm3x - xc);
        dyc2 = (cm3y - yc)*(cm3y - yc);
        distc2 = dxc2 + dyc2;
    }
    
    /**
     * Sets up the computer's roll: clears the latches, puts cm1 on row 198 just beside um2x, and
     * picks a target straight above it.
     */
    public void init()
    {
        Hits();
        random = new Random();
        // nextInt can be negative and % keeps the sign, so rnd is -4 to 4. A negative rnd puts
        // cm1x 8 to 11 px left of um2x, and 0 to 4 puts it 7 to 11 px right. For example, -2 gives
        // um2x - 9 and 3 gives um2x + 10.
        rnd = random.nextInt()%5;
        
        if(rnd<0)
        {
            cm1x = um2x + rnd - 7;
        }
        else
        {
            cm1x = um2x + rnd + 7;
        }
        
        cm1y = 198;
        cmx = cm1x;
        
        // The target row is |nextInt() % 35|, from 0 to 34, and cmx equals cm1x, so the roll goes
        // straight up.
        rnd = random.nextInt()%35;
        if(rnd<0)
        {
         rnd *= -1;
        }
        cmy = rnd;
        // hit1 = 1 starts the roll on the computer's painted frames once chance is 2.
        hit1 = 1;
    }  
    
    /**
     * Plays the collision tone only while sound is 0. Both sounds are stopped first so the tones
     * never overlap.
     */
    public void Sound(){
        if (sound == 0)
        {
            sound1.stop();
            sound2.stop();
            sound1.play(1);
        }
    }
    
    /**
     * Draws the loading bar, the joystick prompt, the menu, the text pages and the totals
     * according to state. keyPressed records flags, and scroll1 turns them into state changes on
     * the timer ticks.
     */
    public static class Intro extends FullCanvas
    {
            private final MarbleMania app;
            
            public Intro(MarbleMania app)
            {
                this.app=app;
            }
    
            public void paint(Graphics gr)
            {
                DirectUtils.getDirectGraphics(gr);

                // count rises on every paint. The black fill grows 5 px a frame over the 105 px
                // red track, and at count 21 (width 105) state moves to 1.
                app.count++;
                if(app.state == 0)
                {
                    gr.drawImage(app.imgintro, 0, 0, Graphics.LEFT|Graphics.TOP);
                    app.waitCount++;
                    gr.setColor(255,0,0);
                    gr.fillRect(39, 162, 105, 8);
                    gr.setColor(0,0,0);
                    gr.fillRect(39, 162, (5*app.count), 8);
                    // waitCount stays 0 during loading. A FIRE pressed now stays pending in
                    // app.fire and takes effect as soon as state 1 sets waitCount to 5.
                    app.waitCount = 0;
                    if(app.count>20)
                    {
                        app.state  = 1;
                        app.count = 0;
                        app.waitCount = 0;
                    }
                }
                else if(app.state == 1)
                {
                    gr.drawImage(app.imgintro, 0, 0, Graphics.LEFT|Graphics.TOP );
        
                    gr.setColor(0,0,0);
                    gr.fillRect(39, 162, 105, 8);
        
                    gr.setColor(255,255,255);
                // introcnt cycles through 1 to 11 at draw time, and the joystick image is hidden
                // at 5 and 10, which makes it blink.
                app.introcnt++;
                if(app.introcnt%5 != 0)
                {
                    gr.drawImage(app.imgjoy, 42, 162, Graphics.LEFT|Graphics.TOP );
                }
                if(app.introcnt > 10)
                {
                    app.introcnt=0;
                }
                    // waitCount 5 marks the prompt as showing; scroll1 checks this before any menu
                    // action.
                    app.waitCount = 5;
                }
                else if(app.state == 2)
                {
                    gr.drawImage(app.imgmenu, 0, 0, Graphics.LEFT|Graphics.TOP);
        
                    gr.setColor(16763904);
                    // The highlight starts at y 83 and moves 15 px per row, so row n sits just
                    // above the text at 85 + 15*(n - 1); row 6 at 158 backs Exit at 160.
                    gr.fillRect(app.selectx, app.selecty, 145, 14);
        
                    gr.setColor(0);
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // game 1 gives Continue2play whatever gameend is. Otherwise the label is Play
                    // Again after a game over, or Start2play before the first game.
                    if(app.gameend == 1)
                    {
                        if(app.game == 1)
                        {
                            gr.drawString("Continue2play", 40, 85, Graphics.LEFT|Graphics.TOP);
                        }
                        else{gr.drawString("Play Again", 40, 85, Graphics.LEFT|Graphics.TOP);}
                    }
                    if(app.gameend != 1)
                    {
                        if(app.game == 1)
                        {
                             gr.drawString("Continue2play", 40, 85, Graphics.LEFT|Graphics.TOP);
                        }
                        else{gr.drawString("Start2play", 40, 85, Graphics.LEFT|Graphics.TOP);}
                    }
                    
                        gr.drawString("Game2play", 40, 100, Graphics.LEFT|Graphics.TOP);
                        gr.drawString("How2play", 40, 115, Graphics.LEFT|Graphics.TOP);
                    if(app.sound == 0)
                    {
                    gr.drawString("Sound(on)", 40, 130, Graphics.LEFT|Graphics.TOP);
                    }
                else
                    {
                     gr.drawString("Sound(off)", 40, 130, Graphics.LEFT|Graphics.TOP);
                    }
                       gr.drawString("Top Score", 40, 145, Graphics.LEFT|Graphics.TOP);
                       gr.drawString("Exit", 40, 160, Graphics.LEFT|Graphics.TOP);
                }
        
                else if(app.state == 3)
                {
                    gr.drawImage(app.imgmenu, 0, 0, Graphics.LEFT|Graphics.TOP);
        
                    gr.setColor(0);
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    gr.drawString("Game2play ", app.width/2, 40, Graphics.TOP|Graphics.HCENTER);
        
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    gr.drawString("You have 3 marbles to roll over", 5, 60, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("onto the circled area. The closer",5, 72, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("you are to the centre, the more", 5, 84, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("points you get.Your marbles can", 5, 96, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("be knocked over by the ", 5, 108, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("opponent and you can do the", 5, 120, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("same.", 5, 132, Graphics.LEFT|Graphics.TOP);
                }
        
                else if(app.state == 4)
                {
                    gr.drawImage(app.imgmenu, 0, 0, Graphics.LEFT|Graphics.TOP);
        
                    gr.setColor(0);
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    gr.drawString("How2play", app.width/2, 40, Graphics.TOP|Graphics.HCENTER);
        
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    gr.drawString("To move left: LEFT or Key 4", 5, 60, Graphics.LEFT|Graphics.TOP);
                    gr.drawString("To move right: RIGHT or Key 6", 5, 72,Graphics.LEFT|Graphics.TOP);
                    gr.drawString("To deploy marble:"+" "+"FIRE or Key 5"  ,5, 84,Graphics.LEFT|Graphics.TOP);
                }
                else if(app.state == 5)
                {
        
                    gr.drawImage(app.imgmenu, 0, 0, Graphics.LEFT|Graphics.TOP);
        
                    gr.setColor(0);
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // Each read reopens its store, and the total is the two byte counts added as
                    // ints.
                    gr.drawString("Total Game Played: "+((app.HScLostDB())+(app.HighScoreDisplayDB())), getWidth()/2,85, Graphics.TOP|Graphics.HCENTER);
                    gr.drawString("You Won: "+(app.HighScoreDisplayDB()), getWidth()/2,100, Graphics.TOP|Graphics.HCENTER);
                    gr.drawString("You Lost: "+(app.HScLostDB()), getWidth()/2,115, Graphics.TOP|Graphics.HCENTER);
                }
                else if(app.state  == 6)
                {
                    // State 6 ends the MIDlet: destroyApp cancels the timer, and then
                    // notifyDestroyed is called.
                    app.destroyApp(false);
                    app.notifyDestroyed();
                }
                else if(app.state  == 10)
                {
                    // Entering play: after a finished game, PlayAgain first resets the board and
                    // the scores; otherwise the game continues as it was left.
                    if(app.gameend==1)
                    {
                        app.PlayAgain();
                        app.gameend=0;
                    }
                    app.display.setCurrent(app.gameCanvas);
                }
            }

        /**
         * Runs on each tick outside play. It applies one pending up or down move within rows 1 to
         * 6, acts on a pending fire according to state and row, and repaints. The fire checks form
         * an else-if chain, so each tick makes at most one transition.
         */
        public void scroll1()
        {
		if((app.up == 1) && (app.state  == 2))
                {
                    app.up = 0;
                    if(app.selectno>1)
                    {
                        app.selectno--;
                        app.selecty-=15;
                    }
                }
                if((app.down == 1) && (app.state  == 2))
                {
                    app.down = 0;
                    if(app.selectno<6)
                    {
                        app.selectno++;
                        app.selecty+=15;
                    }
                }
                // The prompt check comes first, so while waitCount is 5 any fire opens the menu
                // whatever row is selected.
                if((app.fire == 1) && (app.waitCount == 5))
                {
                    app.state  = 2;
                    app.waitCount = 0;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 1))
                {
                    app.state  = 10;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 2))
                {
                    app.state  = 3;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 3) && (app.selectno == 2))
                {
                    app.state  = 2;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 3))
                {
                    app.state  = 4;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 4) && (app.selectno == 3))
                {
                    app.state  = 2;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 4) && (app.sound == 0))
                {
                    app.sound = 1;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 4) && (app.sound == 1))
                {
                    app.sound = 0;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 5))
                {
                    app.state  = 5;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 5) && (app.selectno == 5))
                {
                    app.state  = 2;
                    app.fire = 0;
                }
                else if((app.fire == 1) && (app.state  == 2) && (app.selectno == 6))
                {
                    // Exit leaves fire set; the repaint below runs paint in state 6, which ends
                    // the app.
                    app.state  = 6;
                }
		repaint();
	 }
        
        /**
         * Only records intent, which scroll1 acts on at the next tick. A flag is set only while it
         * is clear, so extra presses before that tick are dropped. UP and DOWN count only on the
         * menu; FIRE and key code -6 count in any state.
         */
        public void keyPressed(int key)
        {
           switch(getGameAction(key))
           {
                case UP:
                    if(app.up == 0 && app.state == 2){app.up = 1;}
                    break;

                case DOWN:
                    if(app.down == 0 && app.state == 2){app.down = 1;}
                    break;

                case FIRE:
                    if(app.fire == 0){app.fire = 1;}
                    break;

                default:
                    if(key == -6 && app.fire == 0){app.fire = 1;}
                    break;
           }
        }
    }
    
    // Converts a hex string into bytes, two digits per byte
    public static byte[] decodeHex(final String inputValue){
        // Only digits and uppercase A to F map to their hex values; any other character goes
        // through the letter branch. The loop runs length/2 times, so an odd last character is
        // ignored.
        byte[] bytes = new byte[inputValue.length() / 2];
        int i = 0;
        int j = 0;
        for(int k = inputValue.length() / 2; k > 0; k--)
        {
          int value;
          if((inputValue.charAt(i) >= '0') && (inputValue.charAt(i) <= '9'))
            value = (inputValue.charAt(i) - '0') * 16;
          else
            value = (inputValue.charAt(i) - 'A' + 10) * 16;
          if((inputValue.charAt(i + 1) >= '0') && (inputValue.charAt(i + 1) <= '9'))
            value += inputValue.charAt(i + 1) - '0';
          else
            value += inputValue.charAt(i + 1) - 'A' + 10;
          bytes[j] = (byte)value;
          i += 2;
          j++;
         }
        return bytes;
    }  

    /**
     * Runs on the first start and on each resume. It loads the images, resets the menu with row 1
     * highlighted and shows Intro from state 0, so a resume replays the loading bar while the game
     * fields keep their values.
     */
    public void startApp() 
    {
        // If one createImage fails, that image and every image after it in this list stay
        // unassigned, and the exception is discarded.
        try
        {
                imgintro = Image.createImage("/intro.png");
                imgbg = Image.createImage("/bg.png");
                imggameover = Image.createImage("/gameover.png");
                imgjoy = Image.createImage("/joystick.png");
                imgmenu = Image.createImage("/bgmenu.png");
                imgcm1 = Image.createImage("/cm1.png");
                imgcm2 = Image.createImage("/cm2.png"); 
                imgum1 = Image.createImage("/um1.png"); 
                imgum2 = Image.createImage("/um2.png");
                imgpower = Image.createImage("/power.png");
        }catch(Exception e){}

        state  = 0;
        count = 0;
        
        up = 0;
        down = 0;
        right = 0;
        left = 0;
        fire = 0;
        sound = 0;
        selectx = 15;
        selecty = 83;
        selectno = 1;
        sound1.setGain(255);
        sound2.setGain(255);
        // First tick at once, then one every 50 ms, about 20 frames a second. A resume runs
        // startApp again, so the timer of the previous start is cancelled first.
        timer.cancel();
        timer = new Timer();
        mover = new FieldMover(this);
        timer.schedule(mover, 0,50);
        
        display.setCurrent(intro);
    }

    /**
     * Nothing is released on pause; the timer keeps ticking until startApp replaces it or
     * destroyApp cancels it.
     */
    public void pauseApp() {

    }

    /**
     * Cancelling the timer stops FieldMover. The state 6 path calls this before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        timer.cancel();
    }
    
    /**
     * The per-tick driver that startApp schedules on the Timer's own thread every 50 ms.
     */
    static class FieldMover extends TimerTask
    {
        private final MarbleMania app;
        
        FieldMover(MarbleMania app)
        {
            this.app = app;
        }
		
            /**
             * State 10 stays set while Gameover is shown, so only play ticks here; every other
             * state goes through scroll1, so pending menu flags are handled before Intro repaints.
             */
            public void run()
            {
                if(app.state  == 10)
                {
                    app.gameCanvas.scroll();
                }
                else
                {
                    app.intro.scroll1();
                }
            }
    }
}
