/*
 * Exposes three drawable resource ids as constants. Each instance carries a name, id and index,
 * and only the package-private constructor sets its ApplicationManager reference.
 */
package app.vire;

import com.gartalin.launcher.R;

public final class DrawableIds {

    public DrawableIds() {

    }

    DrawableIds(ApplicationManager renderer) {
        this.renderer = renderer;
    }

    /*
    Drawable resource ids
    */
    public static final int external_storage = R.drawable.external_storage;
    public static final int file = R.drawable.file;
    public static final int folder = R.drawable.folder;

    String name;
    int id;
    int index;

    private ApplicationManager renderer;
}
