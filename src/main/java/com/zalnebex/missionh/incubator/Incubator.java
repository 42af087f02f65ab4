/*
 * Runs a touch-screen matching game: each draw renders the board via Substrat.affiche and then
 * lets the current stage's eggs follow a pressed finger, while each release handles a shown
 * greeting, may start an animation and drops dragged eggs into or back from the end boxes. Each of
 * four stages has three egg types shuffled over three columns; once all three end boxes hold eggs,
 * a correct set advances the stage and a wrong one shows an error, then sends the wrong eggs home.
 * The third finished animation run on the final screen brings the last greeting. One Timer drives
 * at most one Timable, passing it a start time.
 */
package com.zalnebex.missionh.incubator;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Processing calls setup once, then draw every frame and mouseReleased on each release; the inner
 * classes below reach the running game through the substrat field and draw and load images through
 * the sketch.
 */
public class Incubator extends PApplet {

    /**
     * Whole game state, created in setup and replaced by reinit; Oeuf, Animation and the message
     * classes call back into it through this field.
     */
    Substrat substrat;

    /**
     * Element driven by the Timer each frame; time is the millis() value recorded by the last
     * Timer.initialise, so implementations work from millis() - time.
     */
    interface Timable {
        public void actualise(int time);
    }

    /**
     * Each release first lets a shown greeting react to the tap, then may start an animation under
     * the finger (final screen only), and last unlocks the current stage's eggs and drops each one
     * into an end box or back to its column.
     */
    public void mouseReleased() {
        // checkMsgOK only runs while a greeting is shown; it exits on the last greeting or moves
        // on to the next one.
        if(substrat.flagMsgOK) {
            substrat.checkMsgOK();
        }
        substrat.start_animation();
        substrat.unselect();
    }

    /**
     * The Substrat constructor sets the orientation, reads the display size and loads every image,
     * so the first game is built here once the sketch is running.
     */
    public void setup() {
        substrat = new Substrat();
    }

    /**
     * Drawing comes before dynamise, so an egg moved by the finger in this frame appears at its
     * new place on the next frame.
     */
    public void draw() {
        substrat.affiche();
        substrat.dynamise();
    }

    /**
     * Discards the current game and builds a fresh one: new egg shuffles, open boxes, stage 0 and
     * a new Timer.
     */
    public void reinit() {
        substrat = null;
        substrat = new Substrat();
    }

    /**
     * Starts the sketch by class name; any command-line arguments are appended after it for
     * PApplet.main.
     */
    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "com.zalnebex.missionh.incubator.Incubator" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }

    /* ********************************************************************** */
    /*****************************  CLASS: Timer  *******************************/
    /* ********************************************************************** */

    /* ******************************** METHODS ***************************** */

    class Timer {

        /* *************************** FIELDS ***************************** */

        private Timable __element;

        /**
         * Start time in millis(); set only by initialise and passed unchanged to the registered
         * element on every actualise.
         */
        private int __time;

        /*  ------------------------------------------------------------------
         *  ------------------------- CONSTRUCTOR ----------------------------
         *  ------------------------------------------------------------------
         */

        public Timer() {
        }

        /*  ------------------------------------------------------------------
         *  --------------------------- ACCESSORS ----------------------------
         *  ------------------------------------------------------------------
         */

        public void actualise() {
            // With nothing registered, actualise does nothing, so annule is how an overlay or
            // animation stops being drawn and updated.
            if(__element != null) {
                __element.actualise(__time);
            }
        }

        /**
         * Replaces any element already registered, so only one timed element runs at once; the
         * start time is not reset here, which is why callers follow with initialise.
         */
        public void enregistre(Timable element) {
            __element = element;
        }

        public void annule() {
            __element = null;
        }

        /**
         * Restarting the clock is also how Animation moves on to its next frame every 700 ms.
         */
        public void initialise() {
            __time = millis();
        }

    }

    /* ********************************************************************* */
    /*****************************  CLASS: Zone  *******************************/
    /* ********************************************************************* */

    /* ******************************** METHODS ***************************** */

    class Zone {

        /* *************************** FIELDS ***************************** */

        protected PImage _background;

        /**
         * Position is the top-left corner in screen pixels; width and height are the drawn size,
         * which setBackground resets to the image's own size.
         */
        protected int _id;
        protected int _posX;
        protected int _posY;
        protected int _height;
        protected int _width;


        /*  ------------------------------------------------------------------
         *  ------------------------- CONSTRUCTOR ----------------------------
         *  ------------------------------------------------------------------
         */

        Zone(int id, int posX, int posY,int zWidth, int zHeight) {
            this._id = id;
            this._posX = posX;
            this._posY = posY;
            // The constructor takes width before height, while the fields are assigned height
            // first.
            this._height = zHeight;
            this._width = zWidth;
        }

        /*  ------------------------------------------------------------------
         *  -------------------------- ACTIONS ---------------------------
         *  ------------------------------------------------------------------
         */

        /**
         * Check if another elements is - at least partially - above zone.
         */
        public Boolean intersect(ZoneMovable item) {
            // item x >= _posX - w/2 is the same as the item's point x + w/2 >= _posX, and the
            // second test bounds that same point by the right edge, so this checks that the item's
            // centre lies inside the zone; e.g. a zone spanning x 100 to 300 and an item 100 wide
            // accepts item x from 50 to 250.
            Boolean conditionHorizontale = ((item.getPosX()  >= this._posX - item.getWidth()/2) && (item.getPosX() + item.getWidth()/2 <= this._posX  + this._width));
            // Same centre test on the vertical axis, using the item's height.
            Boolean conditionVerticale   = ((item.getPosY()  >= this._posY - item.getHeight()/2) && (item.getPosY() + item.getHeight()/2 <= this._posY  + this._height));

            return ((conditionVerticale)&&(conditionHorizontale)) ? true : false;
        }

        /**
         * Check if given position (X and Y) is inside zone. This is the heading
         * feature of zones.
         */
        public boolean isBelow(int posX, int posY) {
            // Bounds are inclusive on all four sides, so a touch exactly on an edge counts as
            // inside.
            return posX >= _posX && posX <= _posX + _width
                    && posY >= _posY && posY <= _posY + _height;
        }

        public boolean isBelowFinger() {
            // Uses the last pointer position the sketch received, which on a touch screen is where
            // the finger last was.
            return isBelow(mouseX, mouseY);
        }

        /**
         * Display the zone graphically.
         */
        public void affiche() {
            // Draws the image stretched to the zone's current size rather than its natural size;
            // _background must be loaded first.
            image(_background, _posX, _posY, _width, _height);
        }

        /*  ------------------------------------------------------------------
         *  --------------------------- ACCESSORS ----------------------------
         *  ------------------------------------------------------------------
         */

        public void setBackground(String newImage) {
            // Loading resets width and height to the image's pixel size, so a size set before is
            // lost; the back button therefore sets its size after this call.
            _background = loadImage(newImage);
            _width = _background.width;
            _height = _background.height;
        }

        public void setPosX(int newPosX) {
            this._posX = newPosX;
        }

        public int getPosX() {
            return this._posX;
        }

        public void setPosY(int newPosY) {
            this._posY = newPosY;
        }

        public int getPosY() {
            return this._posY;
        }

        public int getHeight() {
            return this._height;
        }

        public void setHeight(int newHeight) {
            _height = newHeight;
        }

        public int getWidth() {
            return this._width;
        }

        public void setWidth(int newWidth) {
            _width = newWidth;
        }

        public int getId() {
            return this._id;
        }
    }

    /* ********************************************************************* */
    /*********************  CLASS: ZoneMovable  *****************************/
    /* ********************************************************************* */

    /* ******************************** METHODS ***************************** */

    class ZoneMovable extends Zone {

        /* *************************** FIELDS ***************************** */

        /* Statuses */
        final static int STATUS_NEUTRAL     = 1;
        /**
         * NEUTRAL draws _background and ALT draws _backgroundAlt; for eggs ALT also marks an egg
         * already dropped into an end box.
         */
        final static int STATUS_ALT         = 2;

        /**
         * If set to true, object reacts no more to finger
         */
        protected boolean _locked;

        /**
         * Status tell us how object should be displayed.
         */
        protected int _status;

        /**
         * Start position that replace returns to; set by the constructor and changed only by
         * setPosInitX/Y or initPosition.
         */
        private int __posInitX;
        private int __posInitY;

        /**
         * Must be loaded before the status becomes ALT, because affiche then draws it without a
         * null check.
         */
        protected PImage _backgroundAlt;

        /*  ------------------------------------------------------------------
         *  ------------------------- CONSTRUCTOR ----------------------------
         *  ------------------------------------------------------------------
         */

        ZoneMovable(int id, int posX, int posY) {
            // Size starts at zero and is set later from a loaded image.
            super(id, posX, posY, 0, 0);

            __posInitX = posX;
            __posInitY = posY;
            _locked = false;
            _status = STATUS_NEUTRAL;
        }

        /*  ------------------------------------------------------------------
         *  -------------------------- ACTIONS ---------------------------
         *  ------------------------------------------------------------------
         */

        /**
         * Display the zone graphically.
         */
        public void affiche() {
            if(_status == STATUS_ALT) {
                image(_backgroundAlt, _posX, _posY, _width, _height);
            }
            else {
                super.affiche();
            }
        }

        /*  ------------------------------------------------------------------
         *  --------------------------- ACCESSORS ----------------------------
         *  ------------------------------------------------------------------
         */

        public void lock(boolean locked) {
            this._locked = locked;
        }

        public boolean isLocked() {
            return this._locked;
        }

        public void dynamise() {
            // The zone is tested at its current place each frame, so if the finger leaves its
            // bounds between two frames it stops following.
            if(mousePressed && isBelowFinger() && !isLocked()) {
                _followFinger();
            }
        }

        protected void _followFinger() {
            // Centres the zone on the finger: a 100 by 60 zone under a finger at (400, 300) moves
            // to (350, 270). The halves are already ints, so parseInt just passes them through.
            move(mouseX - parseInt(_width / 2) , mouseY - parseInt(_height / 2));
        }

        /**
         * Changes only the current position; the start position kept for replace stays as it was.
         */
        public void move(int posX, int posY) {
            _posX = posX;
            _posY = posY;
        }

        public void replace() {
            move(__posInitX, __posInitY);
        }

        public void setStatus(int newStatus) {
            this._status = newStatus;
        }

        public int getStatus() {
            return this._status;
        }

        public void setBackgroundAlt(String newImage) {
            _backgroundAlt = loadImage(newImage);
        }
        
        public void setPosInitX(int newPosX) {
            this.__posInitX = newPosX;
        }
        
        public void setPosInitY(int newPosY) {
            this.__posInitY = newPosY;
        }
        
        /**
         * Sets the current and the start position together, so a later replace keeps the zone
         * where it is now.
         */
        public void initPosition(int newPosX, int newPosY) {
            this.setPosX(newPosX);
            this.setPosInitX(newPosX);
            this.setPosY(newPosY);
            this.setPosInitY(newPosY);
        }

    }

    /* ********************************************************************* */
    /**************************  CLASS: Bouton  ******************************/
    /* ********************************************************************* */

    /* ******************************** FIELDS ****************************** */

    class Bouton extends ZoneMovable {

        static final int STATUS_INACTIVE    = 3;

        private String __message;

        public boolean isSoluce;

        /* ********************************************************************* */

            /* ****************************** FUNCTIONS ***************************** */

            /*  ------------------------------------------------------------------
             *  ------------------------- CONSTRUCTOR ----------------------------
             *  ------------------------------------------------------------------
             */

        Bouton(int id, int posX, int posY) {
            super(id, posX, posY);

        }

        public void setMessage(String newMessage) {
            __message = newMessage;
        }

        public String getMessage() {
            return __message;
        }

        /**
         * Same as isBelowFinger; Substrat uses it to detect a press on the back button.
         */
        public boolean estDessous() {
            return isBelowFinger();
        }
    }

    /* ********************************************************************* */
    /**************************  CLASS: Oeuf  *******************************/
    /* ********************************************************************* */

    /* ******************************** FIELDS ****************************** */

    class Oeuf extends ZoneMovable {

        /**
         * Egg type.
         */
        private int __type;

        /* *************************************************************** */

        // Constructor

        Oeuf(int id, int column, int posY, int type, int etape, float coeff) {
            // column is passed as the start x here and replaced below by the computed column
            // position; posY stays as given, unscaled by coeff.
            super(id, column, posY);

            __type = type;
            // type must be HUMAIN, CARPE or TORTUE; there is no default branch, so any other value
            // leaves _background unset before its width is read below.
            switch(type) {
                case Substrat.HUMAIN:
                    // The file depends on type and stage, e.g. type CARPE at stage 2 loads
                    // carpe_phase2.png.
                    this._background = loadImage("humain_phase" + etape + ".png");
                    break;
                case Substrat.CARPE:
                    this._background = loadImage("carpe_phase" + etape + ".png");
                    break;
                case Substrat.TORTUE:
                    this._background = loadImage("tortue_phase" + etape + ".png");
                    break;
            }
            // The alt image is the same picture, so switching to STATUS_ALT after a drop changes
            // nothing on screen; the status only serves as the placed marker.
            this._backgroundAlt = _background;
            // Drawn size is the image size scaled by coeff.
            this._width = (int)(this._background.width*coeff);
            this._height = (int)(this._background.height*coeff);
            // displayWidth/(4*coeff) is a quarter of the width in image pixels; subtracting (w -
            // 30)/2 puts the egg's centre 15 image pixels right of the column's quarter line, then
            // the result is scaled. E.g. display 1000, coeff 0.5, image 330 wide, column 2: (500*2
            // - 150)*0.5 = 425.
            this.setPosX((int)(((displayWidth/(4*coeff))*column
                    -(((float)this._background.width - 30)/2))*coeff));
            // The start position gets the same value, so replace returns the egg to its column.
            this.setPosInitX((int)(((displayWidth/(4*coeff))*column - (((float)this._background.width - 30)/2))*coeff));
        }

        public void dynamise() {
            // An egg already placed (STATUS_ALT) or locked by a drag of another type stays put;
            // select locks the eggs of other types, so until the next release they ignore the
            // finger.
            if(!this.isLocked() && this._status != STATUS_ALT && mousePressed && isBelowFinger()) {
                substrat.select(__type);
                _followFinger();
            }
        }

        /*  ------------------------------------------------------------------
         *  --------------------------- ACCESSORS ----------------------------
         *  ------------------------------------------------------------------
         */

        public int getType() {
            return __type;
        }

        public void setPosX(int posX) {
            this._posX = posX;
        }
    }

    /* ********************************************************************* */
    /*********************** CLASS: BoiteFixe  ****************************/
    /* ********************************************************************* */

    class BoiteFixe extends Zone {

        /**
         * Egg currently or last shown in the box; it is drawn by affiche and can stay set after
         * empty(), which clears only the flag.
         */
        private Oeuf __oeuf;

        /**
         * Theme compared by correct(); the start boxes use EMPTY.
         */
        private int __type;
        /**
         * Stage index choosing the background and the label.
         */
        private int __etape;

        /**
         * Whether an egg may be dropped in; kept apart from __oeuf so a box can accept a new egg
         * while still showing the previous stage's egg.
         */
        private boolean __empty;

        /**
         * Backgrounds have one slot per stage plus one, so setEtape(NB_ETAPES) after the last
         * stage still finds an image; labels have one slot per stage, and setLabel only ever fills
         * slot 0.
         */
        private PImage[] __backgrounds;
        private PImage[] __labels;
        private float __coeff;

        /* *************************************************************** */
        /*****************************  CONSTRUCTOR  *****************************/
        /* *************************************************************** */

        BoiteFixe(int id, int column, int posY, int type, float coeff) {
            // Zero size until the background below is loaded.
            super(id, column, posY, 0, 0);

            __type = type;

            __etape = 0;

            __empty = true;

            __backgrounds = new PImage[Substrat.NB_ETAPES+1];
            __labels = new PImage[Substrat.NB_ETAPES];

            __coeff = coeff;

            switch(type) {
                case Substrat.HUMAIN:
                    // Stage 0 has its own picture; every later stage shares the phase1 picture.
                    __backgrounds[0] = loadImage("box_humain_phase0.png");
                    for(int i=1;i<__backgrounds.length;i++) {
                        __backgrounds[i]= loadImage("box_humain_phase1.png");
                    }
                    break;
                case Substrat.CARPE:
                    __backgrounds[0] = loadImage("box_carpe_phase0.png");
                    for(int i=1;i<__backgrounds.length;i++) {
                        __backgrounds[i]= loadImage("box_carpe_phase1.png");
                    }
                    break;
                case Substrat.TORTUE:
                    __backgrounds[0] = loadImage("box_tortue_phase0.png");
                    for(int i=1;i<__backgrounds.length;i++) {
                        __backgrounds[i]= loadImage("box_tortue_phase1.png");
                    }
                    break;
                // Any other type, such as EMPTY for the start boxes, uses the plain box image at
                // every stage.
                default:
                    for(int i=0;i<__backgrounds.length;i++) {
                        __backgrounds[i]= loadImage("box.png");
                    }
                    break;
            }
            _background = __backgrounds[__etape];

            this._width = (int)(_background.width*coeff);
            this._height = (int)(_background.height*coeff);
            // Same column formula as Oeuf; y is kept as given and not scaled.
            this.setPosX((int)(((displayWidth/(4*coeff))*column-(((float)this._background.width - 30)/2))*coeff));
        }

        /**
         * Fills only the stage-0 label, so labels are shown only while the box is at stage 0; an
         * unlisted type sets nothing.
         */
        public void setLabel(int type) {
            switch(type) {
                case Substrat.HUMAIN:
                    __labels[0] = loadImage("label_humain.png");
                    break;
                case Substrat.CARPE:
                    __labels[0] = loadImage("label_carpe.png");
                    break;
                case Substrat.TORTUE:
                    __labels[0] = loadImage("label_tortue.png");
                    break;
            }
        }

        /*  ---------------------------- METHODS ----------------------------- */

        // Display the themable box
        public void affiche() {
            super.affiche();

            // Stages without a label are skipped by this null check.
            if(__labels[__etape] != null) {
                image(__labels[__etape], _posX, _posY, _width, _height);
            }

            // The held egg is drawn over the box; from stage 2 on, next keeps the previous stage's
            // egg here, so it stays visible in the box.
            if(__oeuf != null) {
                __oeuf.affiche();
            }
        }

        /**
         * Resizes the box to the new stage's image scaled by coeff but keeps its position.
         */
        public void setEtape(int etape) {
            __etape = etape;
            _background = __backgrounds[__etape];
            this._width = (int)(_background.width*__coeff);
            this._height = (int)(_background.height*__coeff);
        }

        /**
         * Fill the box with the given egg.
         *
         * @param oeuf egg element
         */
        public void fill(Oeuf oeuf) {
            // Marks the box full and snaps the egg's top-left to the box's top-left; the egg's
            // start position is untouched, so replace can still send it back.
            __empty = false;

            __oeuf = oeuf;
            oeuf.move(this._posX, this._posY);
        }

        public void clean() {
            __oeuf = null;
            this.empty();
        }

        public int getType() {
            return __type;
        }

        /**
         * Check if egg type matches with box theme.
         */
        public boolean correct() {
            // Requires __oeuf to be set; e.g. a CARPE box holding a TORTUE egg gives false.
            return (__type == __oeuf.getType()) ? true : false;
        }

        /*  ------------------------------------------------------------------
      *  --------------------------- ACCESSORS ----------------------------
      *  ------------------------------------------------------------------
         */

        public boolean isEmpty() {
            return __empty;
        }

        /**
         * Clears only the flag, leaving the held egg referenced and drawn.
         */
        public void empty() {
            __empty = true;
        }

        public void setPosX(int posX) {
            this._posX = posX;
        }

        /**
         * Reopens the box, sends the held egg back to its start and makes it draggable again;
         * requires __oeuf to be set.
         */
        public void reInit() {
            this.empty();
            __oeuf.replace();
            __oeuf.setStatus(Oeuf.STATUS_NEUTRAL);
        }
    }

    /**
     * Play-button panel on the final screen: shows frame 0 with a button until started, then,
     * driven by the Timer, steps through NB_FRAMES images one per __delay ms and reports the end
     * to Substrat.
     */
    class Animation implements Timable {

        private PImage[] __frames;

        private PImage __background;
        private PImage __bouton;

        private int __width;
        private int __height;
        private int __posX;
        private int __posY;

        /**
         * Frame count; files anim_<type>_0 up to anim_<type>_9 are loaded, e.g. anim_1_3.png for
         * CARPE frame 3.
         */
        private int NB_FRAMES = 10;

        private int __type;
        /**
         * Milliseconds each frame stays on screen, so a full run of ten frames takes about 7 s.
         */
        private int __delay = 700;
        /**
         * Index of the frame to show; reaching NB_FRAMES means the run is over.
         */
        private int __etape;

        private boolean __start;
        private float __coeff;

        public Animation(int type, int column, int posY, float coeff) {
            __type = type;
            __posY = posY;

            __etape = 0;
            __start = false;

            __coeff = coeff;

            __frames = new PImage[NB_FRAMES];
            for(int i=0;i<NB_FRAMES;i++) {
                __frames[i] = loadImage("anim_" + __type + "_" + i + ".png");
            }

            __bouton = loadImage("bouton_lecture.png");

            // type must be one of the three species; otherwise __background stays null when its
            // width is read below.
            switch(type) {
                case Substrat.HUMAIN:
                    __background = loadImage("box_humain_phase1.png");
                    break;
                case Substrat.CARPE:
                    __background = loadImage("box_carpe_phase1.png");
                    break;
                case Substrat.TORTUE:
                    __background = loadImage("box_tortue_phase1.png");
                    break;
            }

            // Sized from the later-stage box image, so the panel matches an end box after stage 0.
            __width = (int)(__background.width*coeff);
            __height = (int)(__background.height*coeff);

            // Same column formula as the boxes and eggs.
            __posX = (int)(((displayWidth/(4*coeff))*column - (float)(__background.width - 30)/2)*coeff);
        }

        /**
         * Within __delay ms of the Timer's start the current frame is redrawn; once that time has
         * passed the Timer is restarted and the frame is drawn with trigger set, so the index
         * advances one step per 700 ms.
         */
        public void actualise(int time) {

            if(millis() - time < __delay) {
                // true means the run has ended and been reset, so the Timer is released.
                if(affiche(false)) {
                    substrat.annuleTimer();
                }
            }
            else {
                substrat.initialiseTimer();
                affiche(true);
            }
        }

        public int getType() {
            return __type;
        }

        /**
         * Inclusive hit test against the panel's drawn bounds.
         */
        public boolean estDessous() {
            return (mouseX >= __posX && mouseX <= __posX + __width
                    && mouseY >= __posY && mouseY <= __posY + __height);
        }

        public void start() {
            __start = true;
        }

        public boolean is_started() {
            return __start;
        }

        /**
         * Returns true only on the call that finds the run finished; that call draws just the
         * background.
         */
        private boolean affiche(boolean trigger) {
            image(__background, __posX, __posY, __width, __height);

            if(!__start) {
                // Width is the panel width while the height follows the frame's own image scaled
                // by coeff.
                image(__frames[0], __posX, __posY, __width, (int)(__frames[0].height * __coeff));
                image(__bouton, __posX, __posY, __width, __height);
            }
            else {
                // Reached after frame NB_FRAMES-1 was drawn with trigger set; Substrat is told
                // first, then the state is reset so the panel shows the play button again and can
                // be restarted.
                if(__etape == NB_FRAMES) {
                    substrat.stop_animation();
                    __start = false;
                    __etape = 0;
                    return true;
                }
                else {
                    image(__frames[__etape], __posX, __posY, __width, (int) (__frames[__etape].height * __coeff));
                    // Only the Timer's advancing call moves on; Substrat's own per-frame draw
                    // passes false and never advances.
                    if (trigger) {
                        __etape++;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Error image centred on screen for 3000 ms after a wrong set of boxes; when the time is up it
     * releases the Timer and lets Substrat send the wrong eggs back.
     */
    class MessageErreur implements Timable {

        private PImage[] __images;

        private int __etape;
        private int __delay = 3000;

        private float __coeff;

        public MessageErreur(float coeff) {
            // One image per stage: stage 0 has its own, later stages share the phase1 image.
            __images = new PImage[Substrat.NB_ETAPES];
            __images[0] = loadImage("erreur_phase0.png");
            for(int i=1;i<__images.length;i++) {
                __images[i] = loadImage("erreur_phase1.png");
            }
            __coeff = coeff;
        }

        public void actualise(int time) {
            if(millis() - time < __delay) {
                affiche();
            }
            else {
                substrat.annuleTimer();
                // reInit calls correct on each end box, so the eggs dropped in the wrong boxes are
                // still held when it runs.
                substrat.reInit();
            }
        }

        private void affiche() {
            // Centring written in image pixels and then scaled: display 1000, coeff 0.5, image 600
            // wide gives ((2000 - 600)/2)*0.5 = 350, the same as (1000 - 300)/2 on screen.
            int posX = (int)(((displayWidth/__coeff-__images[__etape].width)/2)*__coeff);
            int posY = (int)(((displayHeight/__coeff-__images[__etape].height)/2)*__coeff);

            image(__images[__etape],
                    posX,
                    posY,
                    __images[__etape].width * __coeff,
                    __images[__etape].height * __coeff);
        }

        public void setEtape(int etape) {
            __etape = etape;
        }
    }

    /**
     * Greeting with three images (greetings0 to greetings2) at the top centre; Substrat.checkMsgOK
     * handles taps on it, and when it is registered on the Timer it closes the sketch after
     * __delay ms.
     */
    class MessageOK implements Timable {

        private PImage[] __images;

        private int __etape;

        private int __width;
        private int __height;

        private int __posX;
        private int __posY;

        /**
         * 60 seconds before the sketch closes while this greeting is the Timer's element.
         */
        private int __delay = 60000;

        public MessageOK(float coeff) {
            __etape = 0;
            __images = new PImage[3];
            for(int i=0;i<__images.length;i++) {
                __images[i] = loadImage("greetings" + i + ".png");
            }

            // Size and x come from the first image; next recomputes them for each later image.
            __width = (int) (__images[0].width * coeff);
            __height = (int) (__images[0].height * coeff);

            // Equals (displayWidth - width)/2 before rounding, the same centring that next uses.
            __posX = (int)(((displayWidth/coeff) - __images[0].width)*coeff/2);
            // Fixed 100 screen pixels from the top, not scaled by coeff.
            __posY = 100;
        }

        public boolean estDessous() {
            return (mouseX >= __posX && mouseX <= __posX + __width
                    && mouseY >= __posY && mouseY <= __posY + __height);
        }

        private void affiche() {
            image(__images[__etape], __posX, __posY, __width, __height);
        }

        public void actualise(int time) {
            if(millis() - time < __delay) {
                affiche();
            }
            else {
                substrat.annuleTimer();
                exit();
            }
        }

        public int getEtape() {
            return __etape;
        }

        /**
         * __etape must stay at most 2 for the array; checkMsgOK exits instead of calling next when
         * the third image is shown.
         */
        public void next() {
            __etape++;

            __width = (int)(__images[__etape].width*substrat.coeff);
            __height = (int)(__images[__etape].height*substrat.coeff);

            __posX = (displayWidth - __width)/2;
        }
    }

    /* ********************************************************************* */
    /*******************************  CLASS: Substrat  *******************************/
    /* ********************************************************************* */

    /* ******************************** FIELDS ****************************** */

    class Substrat {

        /* ********************************************************************* */
        /*********************************  CONSTANTS  ********************************/
        /* ********************************************************************* */
        static final int HUMAIN = 0;
        /**
         * Type codes double as indexes into __boxEnd, __boxInit and __anims and as the type number
         * in animation file names; EMPTY is used only for the start boxes.
         */
        static final int CARPE  = 1;
        static final int TORTUE = 2;
        static final int EMPTY  = 3;

        /**
         * Stages are indexed 0 to 3; __etape equal to NB_ETAPES is the final animation screen.
         */
        public static final int NB_ETAPES = 4;
        public static final int NB_TYPES  = 3;

        private int __height;
        private int __width;

        /**
         * Fixed iteration order, so boxes and animations sit in type order, left to right.
         */
        private int[] __types     = {HUMAIN,CARPE,TORTUE};
        /**
         * __oeufs[stage][slot]: slot k is drawn in column k+1 and holds a random type.
         */
        private Oeuf[][] __oeufs;
        /**
         * Start boxes behind the eggs (type EMPTY, labelled at stage 0) and end boxes, one per
         * type in type order.
         */
        private BoiteFixe[] __boxInit;
        private BoiteFixe[] __boxEnd;
        private Animation[] __anims;

        private PImage[] __backgrounds;

        private MessageErreur __erreur;
        private MessageOK     __messagesOK;

        /**
         * Single Timer shared by the animations, the error image and the greeting; registering one
         * replaces the one before.
         */
        private Timer __timer;

        private Bouton __bouton_retour;

        /**
         * flagMsgOK is true while the greeting is shown and reacts to taps; flagAnim is true while
         * an animation runs and blocks starting another.
         */
        public  boolean flagMsgOK;
        public  boolean flagAnim;

        private int __etape;
        /**
         * Drops into open end boxes during the current stage; reaching NB_TYPES triggers the
         * check, and checkSolution lowers it by one per wrong box.
         */
        private int __nbBoxFilled;
        /**
         * Animation starts so far, counting a replay of the same animation again.
         */
        private int __nbAnimRun;

        /**
         * Screen pixels per background-image pixel, used to scale every asset.
         */
        public float coeff;

        /* ********************************************************************* */

        /* ****************************** FUNCTIONS ***************************** */

        /*  ------------------------------------------------------------------
         *  ------------------------- CONSTRUCTOR ----------------------------
         *  ------------------------------------------------------------------
         */

        public Substrat() {
            orientation(LANDSCAPE);

            __height = displayHeight;
            __width = displayWidth;

            __etape = 0;
            flagMsgOK = false;
            flagAnim = false;

            __boxInit = new BoiteFixe[NB_TYPES];
            __boxEnd  = new BoiteFixe[NB_TYPES];
            __anims   = new Animation[NB_TYPES];

            __timer = new Timer();

            __backgrounds = new PImage[NB_ETAPES+1]; //+1 pour le fond des animations

            for(int i=0;i<NB_ETAPES;i++) {
                __backgrounds[i] = loadImage("background_phase" + i + ".png");
            }
            __backgrounds[NB_ETAPES]   = loadImage("background_phase" + NB_ETAPES + ".png");

            // E.g. a 1280 pixel wide display and a 2560 pixel wide background give 0.5.
            coeff  = (float)displayWidth/__backgrounds[0].width;

            __oeufs = new Oeuf[NB_ETAPES][NB_TYPES];

            /* Initialisation des oeufs */
            for(int i=0;i<NB_ETAPES;i++) {
                // Rejection sampling: random types are drawn until an unused one comes up, so each
                // stage gets all three types once in random order; index only marks types already
                // used.
                int compteur = 0;
                int[] index = {-1,-1,-1};
                while(compteur < Substrat.NB_TYPES) {
                    int j = (int) random(Substrat.NB_TYPES);
                    if(index[j] == -1) {
                        index[j] = j;
                        // Id and column come from the slot, type from the draw; every egg starts
                        // at y 290, the row of the start boxes.
                        __oeufs[i][compteur] = new Oeuf(compteur, compteur + 1, 290, j, i, coeff);
                        compteur++;
                    }
                }
            }

            __nbBoxFilled = 0;
            __nbAnimRun = 0;

            __erreur = new MessageErreur(coeff);
            __messagesOK = new MessageOK(coeff);

            // Initialisation des boites
            for(int i : __types) {
                // End boxes sit at y 850 in fixed type order; start boxes at y 290 get the label
                // of the stage-0 egg above them; animations take the end-box columns.
                __boxEnd[i] = new BoiteFixe(i,i+1,850,i,coeff);
                __boxInit[i]= new BoiteFixe(i,i+1,290,EMPTY,coeff);
                __boxInit[i].setLabel(__oeufs[0][i].getType());
                __anims[i]  = new Animation(i,i+1,850,coeff);
            }

            // Bouton de retour au menu
            __bouton_retour = new Bouton(-1, 80, 1325);
            __bouton_retour.setBackground("bouton_retour.png");
            __bouton_retour.setBackgroundAlt("bouton_retour.png");
            // Size is set after setBackground, which would otherwise reset it to the image size.
            __bouton_retour.setWidth(110);
            __bouton_retour.setHeight(110);
        }

        /**
         * Called when an animation finishes. Before the third start it frees the Timer and allows
         * another animation; at the third it shows the next greeting and registers it on the Timer
         * with its 60 s limit, leaving flagAnim true so no further animation starts.
         */
        public void stop_animation() {
            if(__nbAnimRun < NB_TYPES) {
                annuleTimer();
                flagAnim = false;
            }
            if(__nbAnimRun == NB_TYPES) {
                flagMsgOK = true;
                __messagesOK.next();
                __timer.enregistre(__messagesOK);
                __timer.initialise();
            }
        }

        public void start_animation() {
            // Only on the final screen and with no animation running; an animation under the
            // finger that is not running is started, registered on the Timer and counted.
            if(__etape == NB_ETAPES && !flagAnim) {
                for(Animation anim : __anims) {
                    if(anim.estDessous() && !anim.is_started()) {
                        flagAnim = true;
                        anim.start();
                        __timer.enregistre(anim);
                        __timer.initialise();
                        __nbAnimRun++;
                    }
                }
            }
        }

        public void dynamise() {
            // Eggs are dragged only during the stages, while the back button is checked every
            // frame.
            if(__etape < NB_ETAPES) {
                for (Oeuf oeuf : __oeufs[__etape]) {
                    oeuf.dynamise();
                }
            }
            // A press, not a release, on the back button ends the sketch at any stage.
            if(mousePressed && __bouton_retour.estDessous()) {
                exit();
            }
        }

        /**
         * Locks every egg of the current stage whose type differs from the dragged one; unselect
         * releases them all on the next mouse release.
         */
        public void select(int idItem) {
            for(Oeuf oeuf : __oeufs[__etape]) {
                if(oeuf.getType() != idItem) {
                    oeuf.lock(true);
                }
            }
        }

        /**
         * On each release every current-stage egg is unlocked and tested against the end boxes, so
         * an egg dropped anywhere is either placed or sent back.
         */
        public void unselect() {
            if(__etape < NB_ETAPES) {
                for (Oeuf oeuf : __oeufs[__etape]) {
                    oeuf.lock(false);
                    this.intersect(oeuf);
                }
            }
        }

        /**
         * Intersect an egg with boxes to check if put.
         */
        private void intersect(Oeuf oeuf) {

            boolean outsideBoxes = true;

            // Only the first end box under the egg's centre is considered, because of the break
            // below.
            for(BoiteFixe box : __boxEnd) {
                if(box.intersect(oeuf)) {
                    outsideBoxes = false;
                    // A full box sends a loose egg home; an egg already placed (STATUS_ALT) is
                    // left alone, which also keeps a placed egg from being counted again on later
                    // releases.
                    if(!box.isEmpty()) {
                        if(oeuf.getStatus() != Oeuf.STATUS_ALT) {
                            oeuf.replace();
                        }
                    }
                    else {
                        // STATUS_ALT both freezes the egg and marks it as placed.
                        oeuf.setStatus(Oeuf.STATUS_ALT);
                        box.fill(oeuf);
                        __nbBoxFilled++;
                    }
                    break;
                }
            }
            // Dropped outside every end box: a loose egg returns to its column.
            if(outsideBoxes && oeuf.getStatus() != Oeuf.STATUS_ALT) {
                oeuf.replace();
            }
        }

        /**
         * Compares every end box with its egg. The error is registered only for the first wrong
         * box and each wrong box lowers __nbBoxFilled, so with one wrong box the count drops from
         * 3 to 2 and the full-count test in affiche fails on later frames.
         */
        private boolean checkSolution() {
            boolean resultat = true;

            for(BoiteFixe box : __boxEnd) {
                if(!box.correct()) {
                    if(resultat) {
                        __timer.enregistre(__erreur);
                    }
                    resultat = false;
                    __nbBoxFilled--;
                }
            }
            // The start time is reset in both outcomes; on failure this starts the error's 3000
            // ms.
            __timer.initialise();

            return resultat;
        }

        public void initialiseTimer() {
            __timer.initialise();
        }

        public void annuleTimer() {
            __timer.annule();
        }

        /**
         * Display game board
         *
         */
        public void affiche() {
            // Drawing order sets the layering: background, start boxes, end boxes, eggs, messages,
            // back button, and last the Timer's element on top.
            background(0);

            /* Affiche background */
            image(__backgrounds[__etape],0,0,__width,__height);

            if(__etape < NB_ETAPES) {
                /* Affiche les boites d'origines */
                for (BoiteFixe box : __boxInit) {
                    box.affiche();
                }

                /* Affiche les boites d'arrivées */
                for (BoiteFixe box : __boxEnd) {
                    box.affiche();
                }

                /* Affiche les oeufs de l'étape courante */
                for (Oeuf oeuf : __oeufs[__etape]) {
                    oeuf.affiche();
                }

                /* Si l'ensemble des boites est rempli alors il faut vérifier si ordre OK */
                if (__nbBoxFilled == NB_TYPES) {
                    if (checkSolution()) {
                        if (__etape < NB_ETAPES) {
                            // The condition "__etape == NB_ETAPES" cannot hold here because the
                            // enclosing branch requires __etape < NB_ETAPES. In practice only stage 0
                            // waits for a tap on the greeting; stages 1 to 3 advance at once.
                            if (__etape == 0 || __etape == NB_ETAPES) {
                                flagMsgOK = true;
                            } else {
                                next();
                            }
                        }
                        // Resetting the count after a correct set keeps the check from repeating
                        // at stage 0, where the eggs stay in their boxes until the greeting is
                        // tapped.
                        __nbBoxFilled = 0;
                    } else {
                        // Draws the error image on the frame the check fails; the Timer keeps
                        // drawing it for the following 3000 ms.
                        __erreur.affiche();
                    }
                }

                if (flagMsgOK) {
                    __messagesOK.affiche();
                }
            }
            else {

                // Each animation is drawn here with trigger false before the Timer runs, so a
                // finished animation is found by this loop on the frame after its last frame
                // advanced.
                for(Animation anim : __anims) {
                    anim.affiche(false);
                }
                // On the final screen the greeting is always drawn, at whichever image it has
                // reached.
                __messagesOK.affiche();
            }

            __bouton_retour.affiche();

            // Called last so the timed element is drawn over everything else.
            __timer.actualise();
        }

        /**
         * A tap on the third image (step 2) exits; otherwise the greeting is hidden, moved to its
         * next image and, during the stages, the game advances to the next stage.
         */
        public void checkMsgOK() {
            if(__messagesOK.estDessous()) {
                if(__messagesOK.getEtape() == 2) {
                    exit();
                }
                else {
                    flagMsgOK = false;
                    __messagesOK.next();
                    if(__etape < NB_ETAPES) {
                        next();
                    }
                }
            }
        }

        /**
         * Moves to the next stage and updates each box image. On entering stage 1 the end boxes
         * drop the stage-0 eggs; from stage 2 on they are only reopened, keeping the previous
         * stage's egg drawn inside.
         */
        private void next() {
            __etape++;
            __erreur.setEtape(__etape);

            for(int type : __types) {
                __boxEnd[type].setEtape(__etape);
                if(__etape == 1) {
                    __boxEnd[type].clean();
                }
                else {
                    __boxEnd[type].empty();
                }
                __boxInit[type].setEtape(__etape);
            }
        }

        /**
         * Runs when the error's 3000 ms end: every wrong end box is reopened and its egg sent
         * home.
         */
        public void reInit() {
            for(BoiteFixe box : __boxEnd) {
                if(!box.correct()) {
                    box.reInit();
                    // From stage 2 on, the box is refilled with the previous stage's egg of the
                    // box's type, so it shows that egg again and correct holds, and is then
                    // reopened for a new drop.
                    if(__etape > 1) {
                        for(Oeuf oeuf : __oeufs[__etape-1]) {
                            if(oeuf.getType() == box.getType()) {
                                box.fill(oeuf);
                            }
                        }
                        box.empty();
                    }
                }
            }
        }
    }
}
