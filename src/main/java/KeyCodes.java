/*
 * Turns raw key codes into the values ChallengeMenu.onKey compares. Arrows, FIRE and keypad digits
 * 2, 4, 5, 6 and 8 become Canvas game actions; SELECT and BACK pass through as their raw codes;
 * other digits return their own character. The static fields are read on every call, so
 * reassigning one remaps that key.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyCodes {

    /**
     * The raw arrow, fire and soft-key codes are negative, so they do not collide with the
     * positive Canvas game-action values toGameKey returns.
     */
    public static byte KEY_UP = -1;
     public static byte KEY_DOWN = -2;

     public static byte KEY_LEFT = -3;

    public static byte KEY_RIGHT = -4;

     public static byte KEY_FIRE = -5;

     public static byte KEY_SELECT = -6;

     public static byte KEY_BACK = -7;


    /**
     * Row i lists the codes that count as digit i. toGameKey decides by the row index, not the
     * stored value, so a code added to row 8 would also mean DOWN.
     */
    public static byte[][] DIGIT_CHARS = {
           {'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};


    /**
     * Stored as the character codes themselves and compared against the raw key code.
     */
    public static byte KEY_STAR = '*';

     public static byte KEY_HASH = '#';

    /**
     * Arrows and FIRE map to the Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE. BACK and
     * SELECT are returned unchanged. Any unrecognised code returns 0.
     */
    public static int toGameKey(int byteKey) {
        if (byteKey == KEY_UP) {
            return Canvas.UP;
        } else if (byteKey == KEY_DOWN) {
            return Canvas.DOWN;
        } else if (byteKey == KEY_LEFT) {
            return Canvas.LEFT;
        } else if (byteKey == KEY_RIGHT) {
            return Canvas.RIGHT;
        } else if (byteKey == KEY_FIRE) {
            return Canvas.FIRE;
        } else if (byteKey == KEY_BACK) {
            return KEY_BACK;
        } else if (byteKey == KEY_SELECT) {
            return KEY_SELECT;
        } else if (byteKey == KEY_STAR) {
            // With allowDebug on, the star and hash keys pass through as characters; otherwise
            // they act as SELECT and BACK.
            if (GameConfig.allowDebug) {
                return '*';
            } else {
                return KEY_SELECT;
            }
        } else if (byteKey == KeyCodes.KEY_HASH) {
            if (GameConfig.allowDebug) {
                return '#';
            } else {
                return KEY_BACK;
            }
        }

        // Reached only when no named code matched. For example, code '8' is found in row 8 and
        // becomes Canvas.DOWN, while code '7' returns '7'.
        for (int i = 0; i < DIGIT_CHARS.length; i++) {
            for (int k = 0; k < DIGIT_CHARS[i].length; k++) {
                if (DIGIT_CHARS[i][k] == byteKey) {
                    if (i == 0) {
                        return '0';
                    } else if (i == 1) {
                        return '1';
                    } else if (i == 2) {
                        return Canvas.UP;
                    } else if (i == 3) {
                        return '3';
                    } else if (i == 4) {
                        return Canvas.LEFT;
                    } else if (i == 5) {
                        return Canvas.FIRE;
                    } else if (i == 6) {
                        return Canvas.RIGHT;
                    } else if (i == 7) {
                        return '7';
                    } else if (i == 8) {
                        return Canvas.DOWN;
                    } else if (i == 9) {
                        return '9';
                    }
                }
            }
        }

        // 0 matches none of the Canvas game actions or the SELECT and BACK codes, so onKey takes
        // no action on it.
        return 0;
    }
}
