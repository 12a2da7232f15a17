// Stand-in for the push-messaging SDK's Application base, which can't be had here: a plain
// Application that registers for no push messages.
package com.mivorio.dev640835.app669193;

import android.app.Application;

public class AirBopApplication extends Application {
}
