/*
 * Checks that a GameCanvas feeding a client turns an AWT button-3 press into mouseButton 2 on the
 * client.
 */
package com.alnenex.client.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnenex.client.client;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

class GameCanvasTest {

    @Test
    void aRightButtonPressReachesTheGameAsARightClick() {
        GameCanvas canvas = new GameCanvas(false, 765, 503);
        client game = new client();
        canvas.setInputSink(game);
        // The event carries both the BUTTON3_DOWN_MASK modifier and button BUTTON3, at (10, 10),
        // with one click.
        canvas.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, false,
                MouseEvent.BUTTON3));
        assertEquals(2, game.mouseButton);
    }
}
