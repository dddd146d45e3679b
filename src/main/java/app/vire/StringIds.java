/*
 * Holds string resource ids as constants and implements Module with a small lifecycle: attach
 * stores the event bus, start sets the ready flag, and isReady reads it. ready starts false and no
 * shown code resets it, so isReady stays true once start has run. start does not require attach to
 * be called first.
 */
package app.vire;

import com.gartalin.launcher.R;

public final class StringIds implements Module {
    
    /**
     * Volatile, so a start on one thread is seen by isReady on another without extra locking.
     */
    private volatile boolean ready;
    private EventBus eventBus;
    
    public static final int Build = R.string.Build;
    public static final int Loading___ = R.string.Loading___;
    /**
     * Same name as ApplicationsListener.Settings but taken from R.string, so it is a string id,
     * not a view id.
     */
    public static final int Settings = R.string.Settings;
    public static final int Vire_Life_Engine = R.string.Vire_Life_Engine;
    public static final int General_Settings = R.string.General_Settings;
    public static final int Hide_Status_Bar = R.string.Hide_Status_Bar;
    public static final int Hide_Status_Bar_summary = R.string.Hide_Status_Bar_summary;
    public static final int Select_Wallpaper = R.string.Select_Wallpaper;
    public static final int Theme_Settings = R.string.Theme_Settings;
    public static final int Wallpaper_Settings = R.string.Wallpaper_Settings;
    public static final int choose_file = R.string.choose_file;
    public static final int press_color_to_apply = R.string.press_color_to_apply;
    public static final int already_exists = R.string.already_exists;
    public static final int applying_preset = R.string.applying_preset;
    public static final int applying_profile = R.string.applying_profile;
    public static final int cannot_delete_profile = R.string.cannot_delete_profile;
    public static final int corrupted_file = R.string.corrupted_file;
    public static final int creating_profile = R.string.creating_profile;
    public static final int delete_location = R.string.delete_location;
    public static final int delete_preset = R.string.delete_preset;
    public static final int delete_profile = R.string.delete_profile;
    public static final int deleting_preset = R.string.deleting_preset;
    public static final int deleting_profile = R.string.deleting_profile;
    /**
     * Likewise distinct from ShortcutsListener.dialog_color_picker, which is a layout id from
     * R.layout.
     */
    public static final int dialog_color_picker = R.string.dialog_color_picker;
    public static final int exporting_profile = R.string.exporting_profile;
    public static final int file_exists = R.string.file_exists;
    public static final int importing_profile = R.string.importing_profile;
    public static final int new_filename = R.string.new_filename;
    public static final int new_location_completions = R.string.new_location_completions;
    public static final int new_location_name = R.string.new_location_name;
    public static final int new_preset_name = R.string.new_preset_name;
    public static final int new_profile_name = R.string.new_profile_name;
    public static final int profile_exists = R.string.profile_exists;
    public static final int saving_preset = R.string.saving_preset;
    public static final int search = R.string.search;
    
    @Override
    public void start() {
        // Calling it again leaves ready true.
        ready = true;
    }
    
    @Override
    public boolean isReady() {
        return(ready);
    }
    
    @Override
    public void attach(EventBus eventBus) {
        // A later call replaces the stored bus, so the last one attached wins.
        this.eventBus = eventBus;
    }
    
    public boolean isEnabled() {
        // Always true; no state affects it.
        return(true);
    }
    
}
