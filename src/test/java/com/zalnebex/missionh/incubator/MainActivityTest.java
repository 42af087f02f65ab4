/*
 * Drives MainActivity under Robolectric as a user would: touches go through dispatchTouchEvent to
 * the sketch's view, and time passes by running the main looper, where the sketch's frame loop and
 * the activity's timers are posted. Helpers read the game's private state by reflection (stage,
 * boxes, eggs, animations, timer). Most tests therefore check moves by position and field, and
 * only the launch test checks pixels. Each test starts from a fresh activity that has drawn one
 * frame. Helpers that read the current stage must be called before any move that can change it.
 */
package com.zalnebex.missionh.incubator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Each job of the app, run as the app runs it: MainActivity at 2560 x 1600, touches through the
 * activity, time through the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so onCreate has put the sketch on screen and
        // posted its first frame; the 16 ms idle lets that frame draw.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(16);
    }

    /** Lets ms pass, drawing every frame. */
    private void idle(long ms) {
        // idleFor runs every task that falls due within ms, so the 16 ms frame loop keeps
        // reposting and draws about ms / 16 frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets ms pass in one step: what falls due runs once, as after a long frame. */
    private void jump(long ms) {
        // The clock moves first and idle() then runs what is due only once; a frame reposted from
        // there falls due later, so a 30 s jump draws one frame whose millis() sees the whole gap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the frame after each event lets the sketch's
        // draw() see the position and pressed state the view stored.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(16);
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(Incubator.Zone from, Incubator.Zone to) {
        hold(from, to);
        touch(MotionEvent.ACTION_UP, centreX(to), centreY(to));
    }

    /** Presses on from and moves the finger to the centre of to, without letting go. */
    private void hold(Incubator.Zone from, Incubator.Zone to) {
        int x0 = centreX(from), y0 = centreY(from), x1 = centreX(to), y1 = centreY(to);
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Twenty steps with integer division: from x 100 to x 300 the first move lands on 100 +
        // 200 * 1 / 20 = 110 and the last exactly on 300, with a frame after each so the egg can
        // follow.
        for (int i = 1; i <= 20; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
        }
    }

    private static int centreX(Incubator.Zone zone) {
        return zone.getPosX() + zone.getWidth() / 2;
    }

    private static int centreY(Incubator.Zone zone) {
        return zone.getPosY() + zone.getHeight() / 2;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and the test fails with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Incubator.Substrat game() {
        return activity.sketch.substrat;
    }

    private int stage() {
        return field(game(), "__etape");
    }

    private Incubator.BoiteFixe box(int type) {
        return ((Incubator.BoiteFixe[]) field(game(), "__boxEnd"))[type];
    }

    private Incubator.Oeuf egg(int type) {
        // __oeufs holds one row of eggs per stage, and only the current stage's row is searched.
        for (Incubator.Oeuf egg : ((Incubator.Oeuf[][]) field(game(), "__oeufs"))[stage()]) {
            if (egg.getType() == type) {
                return egg;
            }
        }
        throw new AssertionError("no egg of type " + type);
    }

    private Incubator.Animation animation(int i) {
        return ((Incubator.Animation[]) field(game(), "__anims"))[i];
    }

    /** Drops egg type t into box boxes[t]. */
    private void fill(int... boxes) {
        // All three eggs are read before any drag, because a drop that completes a stage moves the
        // game on and egg() would then search the next stage's row.
        Incubator.Oeuf[] row = { egg(0), egg(1), egg(2) };
        for (int type = 0; type < 3; type++) {
            drag(row[type], box(boxes[type]));
        }
    }

    private void tapGreeting() {
        tap(1280, 250);
    }

    private void reachFinalScreen() {
        // At stage 0 a full board only raises the greeting, which must be tapped to move on; from
        // stage 1 each correct fill advances the stage by itself.
        fill(0, 1, 2);
        tapGreeting();
        for (int stage = 1; stage <= 3; stage++) {
            fill(0, 1, 2);
        }
        assertEquals(Incubator.Substrat.NB_ETAPES, stage());
    }

    private void playAnimation(int i) {
        // Animation buttons sit at x 670, 1310 and 1950 for i 0, 1 and 2; 7.5 s is past the end of
        // an animation, which stops between 6.8 and 7.3 s.
        tap(670 + 640 * i, 1090);
        assertTrue(animation(i).is_started());
        idle(7500);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchShowsStageZeroBoard() throws Exception {
        assertEquals(255, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(0, stage());

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(2560, 1600, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap background = activity.sketch.loadImage("background_phase0.png").bitmap;
        // Screen centre must match the background asset at (640, 400), and screen point (90, 1380)
        // the return button at (10, 55); both hold only if each image is drawn at the place and
        // size the game gives it.
        assertEquals(background.getPixel(640, 400), shot.getPixel(1280, 800));
        Bitmap returnButton = activity.sketch.loadImage("bouton_retour.png").bitmap;
        assertEquals(returnButton.getPixel(10, 55), shot.getPixel(90, 1380));
    }

    @Test
    public void eggDraggedOntoItsBoxSnapsInAndStays() {
        Incubator.Oeuf egg = egg(1);
        drag(egg, box(1));
        assertEquals(box(1).getPosX(), egg.getPosX());
        assertEquals(box(1).getPosY(), egg.getPosY());

        // An egg already snapped into its box does not move when dragged again.
        drag(egg, box(0));
        assertEquals(box(1).getPosX(), egg.getPosX());
        assertEquals(box(1).getPosY(), egg.getPosY());
    }

    @Test
    public void eggDroppedOutsideOrOnAFullBoxGoesBackAndLeavesTheOthers() {
        Incubator.Oeuf egg = egg(0), other = egg(1);
        int startX = egg.getPosX(), startY = egg.getPosY(), otherY = other.getPosY();
        hold(egg, other);
        // Holding egg 0 over egg 1 and moving 100 px below its centre leaves egg 1 where it was:
        // only the grabbed egg follows the finger.
        touch(MotionEvent.ACTION_MOVE, centreX(other), centreY(other) + 100);
        assertEquals(otherY, other.getPosY());
        touch(MotionEvent.ACTION_UP, centreX(other), centreY(other) + 100);
        assertEquals(startX, egg.getPosX());
        assertEquals(startY, egg.getPosY());

        drag(other, box(1));
        // Box 1 already holds the other egg, so this drop is refused: the egg goes back to its
        // start and the box keeps the first one.
        drag(egg, box(1));
        assertEquals(startX, egg.getPosX());
        assertEquals(startY, egg.getPosY());
        assertSame(other, field(box(1), "__oeuf"));
    }

    @Test
    public void rightBoxesLeadThroughTheStagesToTheFinalScreen() {
        fill(0, 1, 2);
        // The third correct drop at stage 0 raises flagMsgOK, but the stage changes only on the
        // greeting tap, which also clears the flag.
        assertTrue(game().flagMsgOK);
        assertEquals(0, stage());
        tapGreeting();
        assertEquals(1, stage());
        assertFalse(game().flagMsgOK);
        fill(0, 1, 2);
        assertEquals(2, stage());
        fill(0, 1, 2);
        fill(0, 1, 2);
        assertEquals(4, stage());
    }

    @Test
    public void wrongBoxesShowTheErrorThenSendTheirEggsBack() {
        Incubator.Oeuf human = egg(0), carp = egg(1), turtle = egg(2);
        int humanStartX = human.getPosX();
        // Human into box 1 and carp into box 0 are wrong and turtle into box 2 is right; the
        // game's timer then holds the error element.
        fill(1, 0, 2);
        Incubator.Timer timer = field(game(), "__timer");
        assertSame(field(game(), "__erreur"), field(timer, "__element"));
        // The error lasts between 2.9 and 3.1 s after the last drop's frame: at 2.9 s the wrong
        // eggs still sit in their boxes, by 3.1 s the timer is cleared, both have gone back and
        // only box 2 keeps its egg.
        idle(2900);
        assertEquals(box(1).getPosX(), human.getPosX());
        idle(200);
        assertNull(field(timer, "__element"));
        assertEquals(humanStartX, human.getPosX());
        assertTrue(box(0).isEmpty());
        assertTrue(box(1).isEmpty());
        assertFalse(box(2).isEmpty());
        assertEquals(box(2).getPosX(), turtle.getPosX());

        drag(carp, box(1));
        drag(human, box(0));
        assertTrue(game().flagMsgOK);
    }

    @Test
    public void wrongBoxFromStageTwoShowsThePreviousEggAgain() {
        fill(0, 1, 2);
        tapGreeting();
        Incubator.Oeuf previous = egg(0);
        fill(0, 1, 2);
        // A wrong fill at stage 2 leaves the game at stage 2.
        fill(1, 0, 2);
        idle(3100);
        assertEquals(2, stage());
        // Box 0 then shows the stage-1 egg again at its position while isEmpty() is true, so
        // isEmpty() does not just test whether __oeuf is set.
        assertSame(previous, field(box(0), "__oeuf"));
        assertTrue(box(0).isEmpty());
        assertEquals(box(0).getPosX(), previous.getPosX());
    }

    @Test
    public void finalScreenPlaysEachAnimationThenTheLastGreetingCloses() {
        reachFinalScreen();
        tap(670, 1090);
        Incubator.Animation first = animation(0);
        assertTrue(first.is_started());
        // A second animation does not start while the first is playing.
        tap(1310, 1090);
        assertFalse(animation(1).is_started());
        idle(6800);
        assertTrue(first.is_started());
        idle(500);
        assertFalse(first.is_started());

        playAnimation(1);
        playAnimation(2);
        // Playing the third animation raises the greeting, and tapping it finishes the activity.
        assertTrue(game().flagMsgOK);
        assertFalse(activity.isFinishing());
        tapGreeting();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastGreetingClosesTheAppAfterSixtySeconds() {
        reachFinalScreen();
        for (int i = 0; i < 3; i++) {
            playAnimation(i);
        }
        // Jumps keep the sketch to one frame per step; the close falls due between 59 and 60.1 s
        // after the last playAnimation returns.
        jump(59_000);
        assertFalse(activity.isFinishing());
        jump(1_100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnButtonClosesTheApp() {
        tap(135, 1380);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void comingBackGivesANewGame() {
        fill(0, 1, 2);
        tapGreeting();
        Incubator.Substrat before = game();
        // Going through stop and restart calls onRestart, which replaces the game with a fresh
        // Substrat at stage 0.
        controller.pause().stop().restart().start().resume();
        idle(16);
        assertNotSame(before, game());
        assertEquals(0, stage());
    }

    private int brightness() {
        // Gives -1 when the setting has never been written.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    private void installMotherApp() {
        // Registers a MAIN/LAUNCHER activity in the TimedActivity.MOTHER package, so a launcher
        // intent for that package can resolve in the shadow package manager.
        ComponentName mother = new ComponentName(TimedActivity.MOTHER, TimedActivity.MOTHER + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mother);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mother, launcher);
    }

    @Test
    public void inactivityDimsAndReturnsToTheMotherApp() {
        installMotherApp();
        // The timeout lies between 29.9 and 30.1 s: full brightness before, then 0, and the mother
        // app is launched in a new task with clear-top.
        jump(29_900);
        assertEquals(255, brightness());
        jump(200);
        assertEquals(0, brightness());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimedActivity.MOTHER, started.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        controller.pause().stop().restart().start().resume();
        assertEquals(255, brightness());
    }

    @Test
    public void aTouchRestartsTheThirtySeconds() {
        jump(20_000);
        // A tap anywhere restarts the count: at 40 s the screen is still bright, and it dims only
        // about 30 s after the tap.
        tap(2400, 100);
        jump(20_000);
        assertEquals(255, brightness());
        jump(10_100);
        assertEquals(0, brightness());
    }

    @Test
    public void withoutMotherAppTheScreenOnlyDims() {
        // With no mother app installed the timeout still dims the screen but starts nothing.
        jump(30_100);
        assertEquals(0, brightness());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStoppedScreenDoesNothingLater() {
        installMotherApp();
        // Once stopped, the activity neither dims nor launches anything, even well past the
        // timeout.
        controller.pause().stop();
        jump(31_000);
        assertEquals(255, brightness());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
