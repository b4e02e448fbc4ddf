/*
 * Runs the game in-process under MicroEmulator's headless launcher and gives tests key presses,
 * soft keys, screen navigation and reflective access to private fields. Every wait polls a
 * condition from the test thread every 5 ms for up to 30 s, and frame counts come from
 * GameMidlet.frameCount, so start must run before the other helpers. The reflection helpers take
 * either an instance or a Class, the latter for static fields.
 */
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Hosts the MIDlet in-process in MicroEmulator's headless host (one MIDlet a test JVM) and drives
 * it as a user would: keys through onKeyPressed/onKeyReleased, soft keys through commandAction.
 */
final class GameHost {

    static final int SELECT = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    /**
     * Lets conditions throw checked exceptions, such as those of the reflection helpers; waitFor
     * turns them into AssertionError.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet; a try behind the licence check moves on to the notice (controller 8). */
    static void start(boolean behindCheck) {
        // The system class loader makes the MIDlet's classes the same ones the tests see, so their
        // statics can be read and set directly.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device240/device.xml",
                "--propertiesjad", "stubs/trial.jad", "PuyoDXTrial"});
        if (behindCheck) {
            PuyoDXTrial.controller = 8;
        }
        frames(2);
    }

    static int certPort() throws Exception {
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/trial.jad")) {
            jad.load(in);
        }
        // Keeps the digits between the last colon that is followed by digits and a slash, so
        // ...:8080/... gives 8080; a missing property or no match throws.
        return Integer.parseInt(jad.getProperty("AGES-MNT-URL").replaceAll(".*:(\\d+)/.*", "$1"));
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                // The condition is checked before the deadline, and the timeout message names
                // controller and step to show where the game stopped.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " (controller "
                            + PuyoDXTrial.controller + ", step " + PuyoDXTrial.step + ")");
                }
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static void frames(int count) {
        int end = GameMidlet.frameCount + count;
        // Uses >= rather than == so that frames run past the target still end the wait.
        waitFor(count + " frames", () -> GameMidlet.frameCount >= end);
    }

    static GameMidlet game() {
        return (GameMidlet) GameMidlet.midlet;
    }

    static void press(int keyCode) {
        // Two frames with the key down and two after release let the game take in each event
        // before the next one.
        game().onKeyPressed(keyCode);
        frames(2);
        game().onKeyReleased(keyCode);
        frames(2);
    }

    static void softKey() throws Exception {
        // leftCommand is private, so it is read by reflection and handed in as if it were chosen
        // on the canvas.
        game().commandAction((Command) get(GameMidlet.class, "leftCommand"), GameMidlet.canvas);
        frames(2);
    }

    /** From wherever the game is, the title page 0: through notice and loading the first time. */
    static void title() {
        // A stageTable that is still null is taken as the first run, which goes through notice and
        // loading screen; later runs force controller 2 with step 11.
        if (PuyoDXTrial.stageTable == null) {
            waitFor("the notice", () -> PuyoDXTrial.controller == 8);
            press(SELECT);
            waitFor("the loading screen", () -> PuyoDXTrial.controller == 1);
            press(SELECT);
        } else {
            PuyoDXTrial.step = 11;
            PuyoDXTrial.controller = 2;
            frames(3);
        }
        waitFor("the title", () -> PuyoDXTrial.controller == 2 && PuyoDXTrial.renderStep == 0);
    }

    /** Title, menu, mode select, stage 0's card and scene (cut short), until the pair falls. */
    static void battle() {
        title();
        press(SELECT);
        waitFor("the menu", () -> PuyoDXTrial.renderStep == 4);
        press(SELECT);
        waitFor("mode select", () -> PuyoDXTrial.renderStep == 5);
        press(SELECT);
        waitFor("the stage card", () -> PuyoDXTrial.controller == 3 && PuyoDXTrial.renderStep == 0);
        press(SELECT);
        waitFor("the scene", () -> PuyoDXTrial.renderStep == 1);
        press(SELECT);
        waitFor("the battle", () -> PuyoDXTrial.controller == 4 && PuyoDXTrial.renderStep == 1);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target means a static field, which is read with a null instance.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int number(Object target, String name) throws Exception {
        return (Integer) get(target, name);
    }

    static int[][] cells(PuyoField field) throws Exception {
        return (int[][]) get(field, "cells");
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Class<?> type, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on that class, so an inherited field gives
        // NoSuchFieldException.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
