/*
 * Keeps a per-package play configuration and a global default play mode. Each package's config is
 * stored under a key built from the package URI and summary id. `PlaySettings` objects are cached
 * by name and hand their `ConfigStore` to the static helpers. Every save goes through
 * `applyConfig`, which persists the config and then notifies the engine whose system owns the
 * package. `defaultPlayMode` is 0 until `loadDefaultPlayMode` or `setDefaultPlayMode` runs, and
 * `modeFromSummary` reads it.
 */
package app.engine;

import android.content.Context;

import com.solrozo.qcm.entities.QPackageConfig;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.concurrent.ConcurrentHashMap;

import app.core.QuasatroApp;
import app.storage.PreferenceStore;
import app.storage.PrefsHelper;
import app.util2.StringUtils;

public abstract class PlayModes {

	public static interface ConfigStore {
		/**
		 * Every entry lives in the single "qp_play_settings_default" store, so `PlaySettings` of
		 * different names that keep this store share the same entries.
		 */
		static final ConfigStore DEFAULT_STORE = new ConfigStore() {

			// Joining URI and summary id with '@' gives the same URI with a different summary id
			// its own entry.
			private String keyFor(QPackage qp) {
				return qp.getUriString() + '@' + qp.getSummary().getId();
			}

			private PreferenceStore defaultStore() {
				return app.core.QuasatroApp.getStorage("qp_play_settings_default");
			}

			@Override
			public boolean hasConfig(QPackage qp) {
				final String key = keyFor(qp);
				if (StringUtils.isEmpty(key))
					return false;
				return defaultStore().contains(key);
			}

			@Override
			public int getEntryCount() {
				return defaultStore().size();
			}

			@Override
			public void saveConfig(QPackage qp, QPackageConfig config) {
				final String key = keyFor(qp);
				if (StringUtils.isEmpty(key))
					return;
				defaultStore().putObject(key, config);
			}

			@Override
			public QPackageConfig loadConfig(QPackage qp) {
				final String key = keyFor(qp);
				if (StringUtils.isEmpty(key))
					return null;
				return (QPackageConfig) defaultStore().getObject(key, QPackageConfig.class);
			}

			@Override
			public boolean remove(QPackage qp) {
				final String key = keyFor(qp);
				if (StringUtils.isEmpty(key))
					return false;
				return defaultStore().remove(key);
			}
		};

		boolean hasConfig(QPackage qp);

		int getEntryCount();

		void saveConfig(QPackage qp, QPackageConfig config);

		QPackageConfig loadConfig(QPackage qp);

		boolean remove(QPackage qp);
	}

	/**
	 * A null config is replaced by a fresh `QPackageConfig`, so saving null resets the entry. The
	 * engines are matched by `==` on their system objects; if neither matches, the config is saved
	 * but no engine is notified.
	 */
	static void applyConfig(QPackage qp, QPackageConfig config, ConfigStore store) {
		if (qp == null || store == null)
			return;

		if (config == null) {
			config = new QPackageConfig();
		}
		store.saveConfig(qp, config);

		if (qp.getSystem() == QuasatroApp.getUserEngine().getSystem()) {
			QuasatroApp.getUserEngine().notifyPackageChanged(qp);
		} else if (qp.getSystem() == QuasatroApp.getAppDirEngine().getSystem()) {
			QuasatroApp.getAppDirEngine().notifyPackageChanged(qp);
		}
	}

	/**
	 * Writes and notifies only when the requested mode differs from the loaded one, and returns
	 * whether that write happened.
	 */
	public static boolean setPlayMode(QPackage qp, int playMode, ConfigStore store) {
		QPackageConfig config = loadConfig(qp, store);
		if (config.getPlayMode() != playMode) {
			config.setPlayMode(playMode);
			applyConfig(qp, config, store);
			return true;
		}
		return false;
	}

	/**
	 * Unlike `loadConfig`, derives nothing from the summary. A missing entry yields the caller's
	 * fallback unchanged.
	 */
	static QPackageConfig resolveConfig(QPackage qp, QPackageConfig defaultConfig, ConfigStore store) {
		if (qp == null || store == null)
			return defaultConfig;
		QPackageConfig config = store.loadConfig(qp);
		if (config == null)
			return defaultConfig;
		return config;
	}

	static QPackageConfig loadConfig(QPackage qp, ConfigStore store) {
		if (qp == null || store == null) {
			return new QPackageConfig();
		}
		QPackageConfig config = store.loadConfig(qp);
		// With no stored entry, the mode is derived from the package summary. Example: supports
		// "single" gives 1|8 = 9, so mode 1 is chosen and saved. Supports "default" with a default
		// of 0 gives exactly 8, so mode 0 is saved.
		if (config == null) {
			try {
				config = new QPackageConfig();
				int mode = getPackageMode(qp);
				// flag 8 is set by modeFromSummary when the supports list has no comma
				if ((mode & 8) == 8) {
					int i = 0;
					if (mode != 8 && (mode & 1) == 1) {
						i = 1;
					}
					config.setPlayMode(i);
					applyConfig(qp, config, store);
				} else {
					// This derived mode is not persisted, so it is recomputed on each call until
					// something saves a config.
					config.setPlayMode(Math.abs(mode));
				}
			} catch (Exception e) {
				return QPackageConfig.defaultOne();
			}
		}
		return config;
	}

	public static int defaultPlayMode;

	public static int getDefaultPlayMode() {
		return defaultPlayMode;
	}

	/**
	 * "all" returns the default without flag 8. A value starting with "default" uses the default,
	 * anything else uses 1, and a value without a comma adds 8. Example: "default" with a default
	 * of 2 gives 2|8 = 10.
	 */
	public static int modeFromSummary(QSummary summary) {
		final String supports = summary.getStringExtra("supports");
		if ("all".equals(supports)) {
			return getDefaultPlayMode();
		}
		int playMode = supports.startsWith("default") ? getDefaultPlayMode() : 1;
		if (!supports.contains(",")) {
			playMode |= 8;
		}
		return playMode;
	}

	public static int getPackageMode(final QPackage qp) {
		if (qp == null)
			return getDefaultPlayMode();
		return modeFromSummary(qp.getSummary());
	}

	/**
	 * Reports only whether the key exists, not its value.
	 */
	public static boolean getStoredDefaultFlag(Context context) {
		PrefsHelper prefsHelper = new app.storage.PreferenceStore(context);
		prefsHelper.withName("qp_play_settings");
		return prefsHelper.hasKey("default_pla_mode");
	}

	static boolean isConfigured(QPackage qp, ConfigStore store) {
		if (qp == null || store == null)
			return false;
		return store.hasConfig(qp);
	}

	public static void loadDefaultPlayMode(Context context) {
		final PrefsHelper prefsHelper = new app.storage.PreferenceStore(context);
		prefsHelper.withName("qp_play_settings");
		// Falls back to 0 when the key is absent.
		defaultPlayMode = prefsHelper.getInt("default_pla_mode", 0);
	}

	public static void setDefaultPlayMode(int defaultPlayMode) {
		PlayModes.defaultPlayMode = defaultPlayMode;
	}

	public static void saveDefaultPlayMode(int mode, android.content.Context ctx) {
		// The in-memory value is updated before the preference write.
		PlayModes.setDefaultPlayMode(mode);
		final PrefsHelper prefsHelper = new app.storage.PreferenceStore(ctx);
		prefsHelper.withName("qp_play_settings");
		prefsHelper.putInt("default_pla_mode", mode);
	}

	/**
	 * Maps each non-empty name to one lazily created `PlaySettings`.
	 */
	static ConcurrentHashMap settingsCache = new ConcurrentHashMap();

	public static PlaySettings getSettings(String name) {

		if (StringUtils.isEmpty(name))
			return null;

		PlaySettings settings = (PlaySettings) settingsCache.get(name);

		if (settings == null) {
			settingsCache.put(name, settings = new PlaySettings(name));
		}

		return settings;
	}

	public static PlaySettings getDefaultSettings() {
		return getSettings("default");
	}

	public static class PlaySettings {

		/**
		 * Starts as the shared default store. `withStore` can replace it, even with null, which
		 * the methods below check for.
		 */
		ConfigStore store = ConfigStore.DEFAULT_STORE;

		String name;

		PlaySettings(String name) {
			this.name = name;
		}

		public void saveConfig(QPackage qp, QPackageConfig config) {
			applyConfig(qp, config, store);
		}

		public boolean setPlayMode(QPackage qp, int playMode) {
			return PlayModes.setPlayMode(qp, playMode, store);
		}

		public QPackageConfig getConfig(QPackage qp) {
			return loadConfig(qp, store);
		}

		public QPackageConfig resolveConfig(QPackage qp, QPackageConfig defaultConfig) {
			return PlayModes.resolveConfig(qp, defaultConfig, store);
		}

		public boolean hasEntries() {
			// True only when a store is set and holds at least one entry of any package.
			return store != null && store.getEntryCount() > 0;
		}

		public boolean isConfigured(QPackage qp) {
			return PlayModes.isConfigured(qp, store);
		}

		public boolean remove(QPackage qp) {
			return qp != null && store != null && store.remove(qp);
		}

		/**
		 * Returns this for chaining. Because instances are cached by name, the new store applies
		 * to every caller holding this name.
		 */
		public PlaySettings withStore(ConfigStore configStore) {
			store = configStore;
			return this;
		}
	}

}
