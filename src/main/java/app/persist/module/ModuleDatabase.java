/*
 * Binds the base-class constructor to the database name "ys_module" and version 1.
 */
package app.persist.module;

import android.content.Context;

public class ModuleDatabase extends h.a.a.b {
    public ModuleDatabase(Context context) {
        super(context, "ys_module", 1);
    }
}
