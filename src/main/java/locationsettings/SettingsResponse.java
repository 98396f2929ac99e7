/*
 * Wraps the settings states one level deep, so response.settings.states reaches the flags given to
 * the constructor; both levels are final.
 */
package locationsettings;

public final class SettingsResponse {
    public final Settings settings;

    public SettingsResponse(SettingsStates states) {
        this.settings = new Settings(states);
    }

    public static final class Settings {
        public final SettingsStates states;

        Settings(SettingsStates states) {
            this.states = states;
        }
    }
}
