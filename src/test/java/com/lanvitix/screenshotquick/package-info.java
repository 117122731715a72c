/** Real pixels in every test: screenshots, crops and the colour picker read them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.lanvitix.screenshotquick;

import org.robolectric.annotation.GraphicsMode;
