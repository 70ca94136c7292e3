/*
 * Registers each constructed MIDlet as GameEngine's static midlet reference.
 */
package com.ea.sdk;

import unnamed.GameEngine;
import unnamed.GameMidlet;

public class SDKMIDlet extends GameMidlet {

	public SDKMIDlet() {
		GameEngine.midlet = this;
	}
}
