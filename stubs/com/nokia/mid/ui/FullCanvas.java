// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package on Maven Central
// serves. On a Nokia phone a FullCanvas is a Canvas that takes the whole screen; this one turns on
// MIDP 2.0 full-screen mode and does nothing else, which is all that GameCanvas asks of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
