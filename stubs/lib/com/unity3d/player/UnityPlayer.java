package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player (Unity's classes.jar is on no registry here, and the
 * engine is not rebuilt): UnitySendMessage, which hands a message to a method of a game object in
 * the game's scripts, prints the call and keeps it for a reader.
 */
public class UnityPlayer {
    /** The messages sent, oldest first: game object, method, message. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Unlike Unity, no game object receives this.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
